/*
 * Sends one SOAP request off the UI thread and turns its result into UI reactions on the ticketing
 * activity. The constructor builds the request from the URL extension and credentials, and it
 * either registers the task with the activity as abortable or clears that slot. doInBackground
 * turns shaking off and sends the data. Unless the task was cancelled, onPostExecute clears the
 * abortable slot, turns shaking back on and branches on the result to the callback, an update
 * dialog, an error message or the error screen.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.FTSoapRequest;
import ch.sbb.mobile.android.lib.soap.SoapRequest;
import ch.sbb.mobile.android.lib.ticketing.dlg.FTSoapCallbackInterface;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

/**
 * Klasse fuer den Request an den Server fuer alle FT Anfragen
 * 
 */
public class TKTServerRequestTask extends AsyncTask<Void, Void, SoapRequest.RequestResult> {

	private final FTSoapRequest request;
	private final String data;
	final AbstractTicketingFragmentActivity mTicketingActivity;
	private final FTSoapCallbackInterface mCallback;

	Context context;

	/**
	 * Instantiates a new TKT server request task.
	 * 
	 * @param urlextension
	 *            the urlextension
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param soapRequestData
	 *            the soap request data
	 * @param abortable the abortable
	 * @param ticketingActivity the activity
	 * @param callback the callback
	 */
	public TKTServerRequestTask(String urlextension, String username, String password, String soapRequestData,
			boolean abortable, AbstractTicketingFragmentActivity ticketingActivity, FTSoapCallbackInterface callback) {
		this.request = new FTSoapRequest(urlextension, username, password, ticketingActivity.getApplicationContext());
		this.data = soapRequestData;
		this.mTicketingActivity = ticketingActivity;
		this.mCallback = callback;
		this.context = ticketingActivity.getApplicationContext();

		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			// Only the password is masked here; the user name and the full request data go to the
			// debug log.
			Log.d("TKTDlgSoaprequest.evaluate", "SoapRequest with user: " + username + ", PW: ****, data: " + "\n"
					+ soapRequestData);
		}

		// A non-abortable request still overwrites the activity's slot with null, so the slot
		// never keeps a task from an earlier request.
		if (abortable) {
			mTicketingActivity.setAbortableTask(this);
		} else {
			mTicketingActivity.setAbortableTask(null);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected SoapRequest.RequestResult doInBackground(Void... params) {
		// Shaking stays off for the whole request and is turned back on only in onPostExecute, and
		// only when the task was not cancelled.
		mTicketingActivity.enableShake(false);
		return this.request.sendSoapRequest(this.data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(SoapRequest.RequestResult requestResult) {

		// do not further process if task has been cancelled
		if (!isCancelled()) {

			mTicketingActivity.setAbortableTask(null);
			// reenable shaking
			mTicketingActivity.enableShake(true);

			switch (requestResult) {
			case SUCCESS:
				// A successful request shows the favorite toast only when the request reports a
				// saved favorite, then hands control to the callback if one was given.
				if (request.addedFavorite()) {
					Toast.makeText(this.context, this.context.getString(R.string.favoriteTicketSaved), Toast.LENGTH_SHORT).show();
				}
				if (this.mCallback != null) {
					this.mCallback.onServerRequestSuccess(mTicketingActivity);
				}
				break;
			case UPDATE_NOTWENDIG:
				GenericDialogFragment dialog = mTicketingActivity.getScreenBuilder().getDialog(TKTScreenBuilder.DialogEnum.UPDATE_NOTWENDIG, mTicketingActivity);

				mTicketingActivity.showDialog(dialog);

				break;
			case UPDATE_VERFUEGBAR:

				// The optional update dialog is shown at most once per day. A stored time of 0
				// (never shown) lets any current time pass the check. The day is 1000*60*60*24 =
				// 86,400,000 ms, which still fits in int before it is widened to long.
				long lastMillis = PreferenceManager.getDefaultSharedPreferences(this.context).getLong("lastUpdateCheck", 0);
				long nowMillis = System.currentTimeMillis();
				long oneDayBeforeMillis = nowMillis - (1000 * 60 * 60 * 24);

				if (oneDayBeforeMillis > lastMillis) {
					dialog = mTicketingActivity.getScreenBuilder().getDialog(TKTScreenBuilder.DialogEnum.UPDATE_VERFUEGBAR, request.getErrorMsg(),
							mTicketingActivity);

					mTicketingActivity.showDialog(dialog);

					// update last display screen
					SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
					e.putLong("lastUpdateCheck", nowMillis);
					e.commit();

				} else {
					if (this.mCallback != null) {
						this.mCallback.onServerRequestSuccess(mTicketingActivity);
					}
				}
				break;

			// All three error kinds share one message dialog that shows the request's error text
			// under the generic error title.
			case ERROR_SERVICE:
			case ERROR_CONNECTION:
			case ERROR_UNKNOWN:
				// Fehlermeldung in Dialogfenster ohne
				// Fehlermeldungsschaltflaeche
				mTicketingActivity.showNonDialogException(this.context.getString(R.string.error), request.getErrorMsg());
				break;

			// Any result not listed above closes the open dialog first and then switches to the
			// error screen.
			default:
				// Unbehandeltes Resultat: Fehlerscreen anzeigen
				mTicketingActivity.dismissDialog();
				mTicketingActivity.showErrorScreen();

				break;
			}
		}

	}
}
