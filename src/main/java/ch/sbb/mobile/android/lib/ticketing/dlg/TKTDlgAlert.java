/*
 * Alert definition whose title, text, button labels and action URL are templates resolved through
 * TKTVariables.getValue. evaluate builds an AlertDialog, wraps it in a GenericDialogFragment,
 * shows it through the ticketing activity, and returns false. OK dismisses the dialog and
 * reprocesses screen control. The action button returns to the last visible screen and opens the
 * URL. Cancel, and dismissing the dialog by cancelling it, both return to the last visible screen.
 * The strings are parcelled in field order, which differs from the constructor's parameter order.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

public class TKTDlgAlert implements TKTIFControlItems, TKTIFConditionalExec, TKTIFControlExec {

	private static final long serialVersionUID = -7195183963458916925L;
	
	public static final Parcelable.Creator<TKTDlgAlert> CREATOR = new Parcelable.Creator<TKTDlgAlert>() {
        public TKTDlgAlert createFromParcel(Parcel in) {
            return new TKTDlgAlert(in);
        }

        public TKTDlgAlert[] newArray(int size) {
            return new TKTDlgAlert[size];
        }
    };

	private final String title;
	private final String text;
	private final String okButton;
	private final String actionButton;
	private final String actionUrl;
	private final String cancelButton;

	/**
	 * The read order (title, text, ok, action, action URL, cancel) must match writeToParcel, not
	 * the public constructor's parameter order.
	 */
	TKTDlgAlert(Parcel src) {
		title = src.readString();
		text = src.readString();
		okButton = src.readString();
		actionButton = src.readString();
		actionUrl = src.readString();
		cancelButton = src.readString();
	}

	public TKTDlgAlert(String title, String text, String cancelButton, String actionButton, String actionUrl, String okButton) {
		this.title = title;
		this.text = text;
		this.okButton = okButton;
		this.actionButton = actionButton;
		this.actionUrl = actionUrl;
		this.cancelButton = cancelButton;
	}

	public String getTitle(Context context) {
		return TKTVariables.getValue(title, context);
	}

	public String getText(Context context) {
		return TKTVariables.getValue(text, context);
	}

	private String getCancelButton(Context context) {
		// A null cancel template falls back to the localized "ok" string, so the fallback cancel
		// button still has a label.
		return cancelButton == null ? context.getString(R.string.ok) : TKTVariables.getValue(cancelButton, context);
	}

	private String getOkButton(Context context) {
		String button = TKTVariables.getValue(okButton, context);
		if (button == null) {
			button = "";
		}
		return button;
	}

	private String getActionButton(Context context) {
		String button = TKTVariables.getValue(actionButton, context);
		if (button == null) {
			button = "";
		}
		return button;
	}

	String getActionUrl(Context context) {
		String url = TKTVariables.getValue(actionUrl, context);
		if (url == null) {
			url = "";
		}
		return url;
	}

	private boolean showCancelButton(Context context) {
		// The cancel button shows when its label resolves non-blank, or when none of the cancel,
		// ok and action labels resolve non-blank. For example, with all three null the dialog
		// shows only a cancel button labelled with the "ok" string.
		boolean hasCancel = (cancelButton != null && TKTUtils.isNotBlank(TKTVariables.getValue(cancelButton, context)));

		boolean hasOk = (okButton != null && TKTUtils.isNotBlank(TKTVariables.getValue(okButton, context)));

		boolean hasAction = (actionButton != null && TKTUtils.isNotBlank(TKTVariables.getValue(actionButton, context)));
		return hasCancel || (!hasCancel && !hasOk && !hasAction);
	}

	private boolean showOkButton(Context context) {
		return okButton != null && TKTUtils.isNotBlank(TKTVariables.getValue(okButton, context));
	}

	private boolean showActionButton(Context context) {
		// Both the URL and the label must resolve non-blank; a null template for either hides the
		// button.
		if (actionUrl != null && actionButton != null) {
			String url = TKTVariables.getValue(actionUrl, context);
			String label = TKTVariables.getValue(actionButton, context);
			return TKTUtils.isNotBlank(url) && TKTUtils.isNotBlank(label);
		} else {
			return false;
		}
	}

	@Override
	public boolean evaluate(final AbstractTicketingFragmentActivity ticketingActivity) {
		GenericDialogFragment df = this.getDialogFragment(ticketingActivity);
		ticketingActivity.showDialog(df);

		// Always false: the dialog's buttons drive the next step instead of the caller.
		return false;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Alert. " + title + " " + text);
		return result.toString();
	}

	private GenericDialogFragment getDialogFragment(final AbstractTicketingFragmentActivity ticketingActivity) {

		AlertDialog.Builder aBuilder = new AlertDialog.Builder(ticketingActivity);
			
		aBuilder.setMessage(this.getText(ticketingActivity));
		aBuilder.setTitle(this.getTitle(ticketingActivity));
		
		if (this.showOkButton(ticketingActivity)) {
			aBuilder.setPositiveButton(this.getOkButton(ticketingActivity), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ticketingActivity.dismissDialog();
					// Passes false to processScreenControl on the screen builder after the dialog
					// is dismissed.
					ticketingActivity.getScreenBuilder().processScreenControl(false,ticketingActivity);
				}
			});
		}
		if (this.showActionButton(ticketingActivity)) {
			aBuilder.setNeutralButton(this.getActionButton(ticketingActivity), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ticketingActivity.dismissDialog();
					// Returns to the last visible screen before opening the URL.
					ticketingActivity.goToLastVisibleScreen();
					TKTUtils.openURL(TKTDlgAlert.this.getActionUrl(ticketingActivity), ticketingActivity);
				}
			});
		}
		if (this.showCancelButton(ticketingActivity)) {
			aBuilder.setNegativeButton(this.getCancelButton(ticketingActivity), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ticketingActivity.dismissDialog();
					ticketingActivity.goToLastVisibleScreen();
				}
			});
		}
		GenericDialogFragment df = new GenericDialogFragment();
		df.setDialog(aBuilder.create());
		// The cancel listener covers dismissal without a button press and also goes back to the
		// last visible screen.
		df.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				ticketingActivity.goToLastVisibleScreen();
			}
		});
		
		return df;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(okButton);
		dest.writeString(actionButton);
		dest.writeString(actionUrl);
		dest.writeString(cancelButton);
		
	}
	
	@Override
	public TKTDlgAlert clone() {
		// Arguments follow the constructor's order, so okButton is passed last.
		return new TKTDlgAlert(title, text, cancelButton, actionButton, actionUrl, okButton);
	}
}
