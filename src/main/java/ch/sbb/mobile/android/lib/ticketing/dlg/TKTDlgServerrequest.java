/*
 * Control step that sends a server request. evaluate resolves the user name, password and contract
 * from dialog variables and builds the user id. It then shows the activity's progress dialog and
 * starts a TKTServerRequestTask, passing this object to it. On success, onServerRequestSuccess has
 * the activity's screen builder process screen control; failure does nothing here.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTServerRequestTask;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

public class TKTDlgServerrequest implements TKTIFControlItems,
		TKTIFConditionalExec, FTSoapCallbackInterface {

	private static final long serialVersionUID = 6408309943126735362L;

	private final String urlextension;
	private final String usernameVar;
	private final String contractVar;
	private final String passwordVar;
	private boolean abortable;
	private String requestdata;

	private TKTServerRequestTask _currentServerRequestTask;

	/**
	 * Reads in writeToParcel's order: url extension, then the username, contract and password
	 * variables, the abortable byte, and the request data. The other constructor takes password
	 * before contract, so the two orders differ.
	 */
	public TKTDlgServerrequest(Parcel src) {
		this.urlextension = src.readString();
		this.usernameVar = src.readString();
		this.contractVar = src.readString();
		this.passwordVar = src.readString();
		this.abortable = src.readByte() == 1;
		this.requestdata = src.readString();
	}

	public TKTDlgServerrequest(String urlextension, String usernameVar,
			String passwordVar, String contractVar, String abortable) {
		this.urlextension = urlextension;
		this.usernameVar = usernameVar;
		this.passwordVar = passwordVar;
		this.contractVar = contractVar;
		setAbortable(abortable);
	}

	public void setRequestdata(String requestdata) {
		this.requestdata = requestdata;
	}

	public void setAbortable(String abortable) {
		// A null argument is read as "1"; any other value is judged by TKTUtils.booleanOfString.
		if (TKTUtils.booleanOfString(abortable==null?"1":abortable)) {
			this.abortable = true;
		} else {
			this.abortable = false;
		}
	}

	@Override
	public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
		boolean success = false;

		String password = TKTVariables.getValue(passwordVar, ticketingActivity);
		String username = this.getUsername(ticketingActivity);
		String contract = TKTVariables.getValue(contractVar, ticketingActivity);

		String userId = "";
		// The contract is appended after a pipe only in B2B with a non-blank contract: user "u"
		// and contract "c" give "u|c". Otherwise the user name alone is used.
		if (EnvironmentUtil.isB2B(ticketingActivity)
				&& !TKTUtils.isBlank(contract)) {
			userId = username + "|" + contract;
		} else {
			userId = username;
		}

		this._currentServerRequestTask = new TKTServerRequestTask(
				this.urlextension, userId, password, this.requestdata,
				this.abortable, ticketingActivity, this);

		GenericDialogFragment dialogFragment = ticketingActivity
				.getProgressDialogFragment(this.abortable);

		ticketingActivity.showDialog(dialogFragment);
		// The progress dialog is shown before the task starts. The method returns false in every
		// case, whatever the request does.
		this._currentServerRequestTask.execute();
		success = false;

		return success;
	}

	private String getUsername(Context context) {
		// If the variable $(isSSO) resolves to "1" and a user name is present, the name sent
		// becomes "sso"; a blank name stays unchanged.
		String username = TKTVariables.getValue(usernameVar, context);
		// Handelt es sich um ein SSO Erfassungsprozess, dann Username = sso
		if ("1".equals(TKTVariables.getValue("$(isSSO)", context))
				&& !TKTUtils.isBlank(username)) {
			username = "sso";
		}
		return username;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Serverrequest to: " + this.urlextension + " with User: "
				+ this.usernameVar + " and PW: " + this.passwordVar
				+ " and data: \n" + this.requestdata);
		return result.toString();
	}

	/**
	 * Passes false to processScreenControl on the activity's screen builder.
	 */
	public void onServerRequestSuccess(
			AbstractTicketingFragmentActivity ticketingActivity) {
		ticketingActivity.getScreenBuilder().processScreenControl(false, ticketingActivity);
	}

	public void onServerRequestFailed(
			AbstractTicketingFragmentActivity ticketingActivity) {
		// Do nothing
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.urlextension);
		dest.writeString(this.usernameVar);
		dest.writeString(this.contractVar);
		dest.writeString(this.passwordVar);
		dest.writeByte((byte) (this.abortable ? 1 : 0));
		dest.writeString(this.requestdata);
	}

	public static final Parcelable.Creator<TKTDlgServerrequest> CREATOR = new Parcelable.Creator<TKTDlgServerrequest>() {

		public TKTDlgServerrequest createFromParcel(Parcel source) {
			return new TKTDlgServerrequest(source);
		}

		public TKTDlgServerrequest[] newArray(int size) {
			return new TKTDlgServerrequest[size];
		}
	};

	/**
	 * Rebuilds through the public constructor, turning the flag back into "1" or "0" for
	 * setAbortable. The request data is set afterwards because the constructor does not take it.
	 */
	public TKTDlgServerrequest clone() {
		TKTDlgServerrequest req = new TKTDlgServerrequest(
				this.urlextension,
				this.usernameVar,
				this.passwordVar,
				this.contractVar,
				this.abortable ? "1"
						: "0");
		req.setRequestdata(this.requestdata);

		return req;
	}

}
