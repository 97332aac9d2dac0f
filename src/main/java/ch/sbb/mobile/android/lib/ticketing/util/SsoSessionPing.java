/*
 * Renews a single sign-on session by asking the user, then sending a ping request and reacting to
 * its outcome. checkSSOSession shows a yes/no dialog; "yes" creates an SsoSessionPing whose
 * doSsoPing starts a GenericServerRequestTask behind a progress dialog. The task reports back
 * through this object's success or failure callbacks, which close the dialog and then show a toast
 * or open the stored login URL in a browser. The session ID lives in one static field shared by
 * every instance and is set from outside through setSessionId.
 */
package ch.sbb.mobile.android.lib.ticketing.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.dlg.FTSoapCallbackInterface;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

public class SsoSessionPing implements FTSoapCallbackInterface {

	/**
	 * Activity used to show and dismiss dialogs, read preferences and start the browser.
	 */
	final AbstractTabFragmentActivity mActivity;
	/**
	 * Read only through getSessionId, which turns null into an empty string.
	 */
	private static String SSO_SESSION_ID;

	public SsoSessionPing(AbstractTabFragmentActivity activity) {
		mActivity = activity;
	}

	public void doSsoPing() {
		String sessionID = getSessionId();
		
		// An empty ID skips the server call and goes straight to the failure path, so the login
		// URL is still offered.
		if (sessionID.length() > 0) {
			String requestElement = "<request sessionID=\"" + sessionID + "\">";
			String urlextension = "benutzerservice/services/benutzerverwaltenServiceSOAP";
			// The task passes this object as its callback, so its result comes back to
			// onServerRequestSuccess or onServerRequestFailed.
			final GenericServerRequestTask task = new GenericServerRequestTask(urlextension, "", "", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://mcs.example/fasttrack/v1-0/benutzerverwalten/service\"><soapenv:Header/><soapenv:Body><ser:ssoSessionPing>" + requestElement + "<requestInfo name=\"IPHONE\" kanal=\"MOBILE\" isB2B=\"true\"/></request></ser:ssoSessionPing></soapenv:Body></soapenv:Envelope>", true, this, mActivity);
			GenericDialogFragment dialogFragment = getDialog(DialogEnum.SSO_PING_PROGRESS, mActivity);
			// Cancelling the progress dialog cancels the task; the task's onPostExecute then skips
			// both callbacks, so no toast appears and no browser opens.
			dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
			mActivity.showDialog(dialogFragment);
			// Started only after the progress dialog is shown; the callbacks below close that
			// dialog.
			task.execute();
		} else {
			onServerRequestFailed(null);
		}
	}

	/**
	 * Reached only after the task's own check finds the ssoSessionIDValid variable true.
	 */
	@Override
	public void onServerRequestSuccess(final AbstractTicketingFragmentActivity ticketingActivity) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			String sessionIDValid = TKTVariables.getValue("$(ssoSessionIDValid)", mActivity);
			Log.d("SsoPing.sucess", sessionIDValid);
		}
		mActivity.dismissDialog();
		Toast.makeText(mActivity, mActivity.getString(R.string.sso_session_success), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onServerRequestFailed(final AbstractTicketingFragmentActivity ticketingActivity) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			String sessionIDValid = TKTVariables.getValue("$(ssoSessionIDValid)", mActivity);
			Log.d("SsoPing.failed", sessionIDValid);
		}
		mActivity.dismissDialog();
		// Without a stored login URL, failure only closes the dialog and nothing else is shown.
		String loginUrl = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(
				"ch.sbb.mobile.android.loginUrlSSO", "");
		
		if(loginUrl.length() > 0){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
			mActivity.startActivity(browserIntent);
			mActivity.dismissDialog();
		}
	}

	/**
	 * Offers the ping only in B2B mode, when SSO was used before and the app was not opened from a
	 * link. The method returns false on every path.
	 */
	public static boolean checkSSOSession(boolean appStartedWithLink, AbstractTabFragmentActivity activity) {
		if (EnvironmentUtil.isB2B(activity)) {
			boolean isSSO = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ch.sbb.mobile.android.hasUsedSSO", false);
			String loginUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString(
					"ch.sbb.mobile.android.loginUrlSSO", "");
			if (isSSO && !appStartedWithLink) {
				if(loginUrl.length() > 0){
					GenericDialogFragment dialog = getDialog(DialogEnum.SSO_PING_ASK, activity);
					activity.showDialog(dialog);
				} else {
					GenericDialogFragment dialog = getDialog(DialogEnum.SSO_PING_ASK, activity);
					activity.showDialog(dialog);
				}
			}
		}
		return false;
	}

	/**
	 * Each call builds a new dialog fragment. For SSO_PING_PROGRESS the dialog is a ProgressDialog
	 * with no buttons, so it can only be left by cancelling it or by a callback dismissing it.
	 */
	public static GenericDialogFragment getDialog(final DialogEnum id, final AbstractTabFragmentActivity activity) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d("SsoSessionPing.getDialog", "ID: " + id);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final Dialog dialog;
		switch (id) {
		case SSO_PING_ASK:
			builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.dismissDialog();
					SsoSessionPing pinger = new SsoSessionPing(activity);
					pinger.doSsoPing();
				}
			});
			builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.dismissDialog();
				}
			});
			builder.setMessage(activity.getString(R.string.sso_ask_buy));
			dialog = builder.create();
			break;
		case SSO_PING_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.sso_session_renew));
			dialog = progressDialog;
			break;
		case SSO_PING_NOURL:
			builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					activity.dismissDialog();
				}
			});
			builder.setTitle(activity.getString(R.string.error))
			.setMessage(activity.getString(R.string.sso_no_login_url));
			dialog = builder.create();
			break;
		// An id that matches no case leaves the fragment wrapping a null dialog.
		default:
			dialog = null;
			break;
		}
		GenericDialogFragment dialogFragment = new GenericDialogFragment();
		dialogFragment.setDialog(dialog);
		return dialogFragment;
	}

	/**
	 * All Dialogs that need to be shown from a static context 
	 *
	 */
	public static enum DialogEnum {
		SSO_PING_ASK, SSO_PING_PROGRESS, SSO_PING_NOURL;
	}

	/**
	 * Never returns null: after setSessionId(null), the next call stores and returns "" instead.
	 */
	public static String getSessionId() {
		if(SSO_SESSION_ID == null){
			SSO_SESSION_ID = "";
		}
		return SSO_SESSION_ID;
	}

	public static void setSessionId(String sessionId) {
		SSO_SESSION_ID = sessionId;
	}
	
}
