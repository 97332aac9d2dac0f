package ch.sbb.mobile.android.lib.ticketing.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.sbb.mobile.android.lib.soap.FTSoapRequest;
import ch.sbb.mobile.android.lib.soap.SoapRequest;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.dlg.FTSoapCallbackInterface;

/**
 * AsyncTask which executes SOAP request to the server
 */
public class GenericServerRequestTask extends AsyncTask<Void, Void, SoapRequest.RequestResult> { // <Params, Progress, Result>

	/** Callback after communication with server */
	private final FTSoapCallbackInterface mCallback;
	
	/** Data to send to server */
	private final String data;
	/** Object to communicate with server */
	private final FTSoapRequest request;
	Context context;
	
	/**
	 * Constructor of request class
	 * 
	 * @param urlextension Url extension of the server service
	 * @param username Username for login
	 * @param password Password for login
	 * @param data Data to send to server
	 * @param abortable Whether user can abort communication or not
	 * @param callback Callback after communication with server
	 * @param context Context
	 */
	public GenericServerRequestTask(String urlextension, String username, String password, String data, boolean abortable, final FTSoapCallbackInterface callback, Context context) {
		request = new FTSoapRequest(urlextension, username, password, context);
		this.data = data;
		this.mCallback = callback;
		this.context = context;
		
		// Only logs when the "sbbmobile" tag is enabled for DEBUG; the log line then holds the
		// username and the full request body.
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d("TKTDlgSoaprequest.evaluate", "SoapRequest with user: " + username + ", data: \n" + data);
		}
	}
	
	@Override
	protected SoapRequest.RequestResult doInBackground(final Void... params) {
		return request.sendSoapRequest(data);
	}
	
	@Override
	protected void onPostExecute(final SoapRequest.RequestResult requestResult) {
		// A cancelled task gets onCancelled instead of this method, so this guard is a second
		// check that no callback runs after cancel.
		if(!isCancelled()) { // do not execute this if task was cancelled
			switch (requestResult) {
			case SUCCESS:
				if(mCallback != null){
					// A SUCCESS transport result is not enough: the server must also have set
					// $(ssoSessionIDValid) to an expression that evaluates true.
					String valid = TKTVariables.getValue("$(ssoSessionIDValid)", context);
					// A blank value counts as failure here, although isExpressionTrue alone would
					// treat blank as true.
					if (TKTUtils.isBlank(valid) || !TKTUtils.isExpressionTrue(valid)) {
						mCallback.onServerRequestFailed(null);
					} else {
						mCallback.onServerRequestSuccess(null);
					}
				}
				break;
			// Every result other than SUCCESS is reported as a failure, always with a null
			// activity.
			default:
				if(mCallback != null){
					mCallback.onServerRequestFailed(null);
				}
				break;
			}
		}
	}

}
