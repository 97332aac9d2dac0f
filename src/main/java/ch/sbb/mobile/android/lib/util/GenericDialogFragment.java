/*
 * Hosts a prebuilt Dialog in a support DialogFragment; setDialog must be called before the
 * fragment is shown. setDialog stores a progress flag and cancelability and stops outside touches
 * from cancelling the dialog. The cancel callback and the parent's dismiss handling run only while
 * the fragment is cancelable.
 */
package ch.sbb.mobile.android.lib.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class GenericDialogFragment extends DialogFragment {

	Dialog mDialog;
	boolean mIsProgress = false;
	private DialogInterface.OnCancelListener mOnCancelListener;

	public void setDialog(final Dialog dialog) {
		// Defaults to a cancelable dialog that is not a progress dialog.
		this.setDialog(dialog, false, true);
	}

	public void setDialog(final Dialog dialog, final boolean isProgress, final boolean isAbortable) {
		mIsProgress = isProgress;
		this.setCancelable(isAbortable);
		if (dialog == null) {
			this.mDialog = null;
		} else {
			mDialog = dialog;
			mDialog.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// With no stored dialog, it creates the default one and dismisses the fragment at once, so
		// nothing stays on screen.
		if (this.mDialog == null) {
			mDialog = super.onCreateDialog(savedInstanceState);
			dismiss();
		}
		return mDialog;
	}

	public void setOnCancelListener(final DialogInterface.OnCancelListener oncancelListener) {
		mOnCancelListener = oncancelListener;

	}

	public DialogInterface.OnCancelListener getOnCancelListener() {

		return mOnCancelListener;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		if (mOnCancelListener != null && this.isCancelable()) {
			mOnCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// When not cancelable, the parent's dismiss handling is skipped.
		if (this.isCancelable()) {
			super.onDismiss(dialog);
		}
	}

	public boolean isPorgressDialog() {
		return mIsProgress;
	}

}
