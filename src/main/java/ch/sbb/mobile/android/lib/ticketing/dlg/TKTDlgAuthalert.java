/*
 * Asks the user for a password in an alert when evaluated. The typed text is stored as a screen
 * variable, and then screen processing runs again. evaluate shows the dialog and returns false. OK
 * stores the input, replaces the alert with the progress dialog and calls
 * processScreenControl(false, ...). Cancel, or cancelling the dialog any other way, hides the
 * keyboard and returns to the last visible screen. The title, button labels and message are
 * resolved through TKTVariables when the dialog is built, and all four fields are parceled as
 * strings in a fixed order.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTScreenBuilder;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

public class TKTDlgAuthalert implements TKTIFControlItems, TKTIFConditionalExec {
    private static final long serialVersionUID = -4758088292068962942L;
    public static final Parcelable.Creator<TKTDlgAuthalert> CREATOR = new Parcelable.Creator<TKTDlgAuthalert>() {
        @Override
        public TKTDlgAuthalert createFromParcel(final Parcel source) {
            return new TKTDlgAuthalert(source);
        }

        @Override
        public TKTDlgAuthalert[] newArray(final int size) {
            return new TKTDlgAuthalert[size];
        }
    };

    private String variable;
    private String title;
    private String cancel;
    private String ok;

    /**
     * Reads the fields in the same order writeToParcel writes them: variable, title, cancel, ok.
     */
    public TKTDlgAuthalert(final Parcel src) {
        super();
        variable = src.readString();
        title = src.readString();
        cancel = src.readString();
        ok = src.readString();
    }

    public TKTDlgAuthalert(final String varKey, final String errtitle, final String txCancel,
            final String txOk) {
        setVariable(varKey);
        setTitle(errtitle);
        setCancel(txCancel);
        // A null OK label falls back to "ok". The title and cancel label are stored as given, even
        // when null.
        setOk(txOk == null ? "ok" : txOk);
    }

    public void setVariable(final String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * If the $(isSSO) lookup evaluates as true, the stored title is ignored and a fixed text is
     * returned. Otherwise the title is resolved through TKTVariables.
     */
    public String getTitle(final Context context) {
        // compute SSO title
        final boolean isSSO = TKTUtils.isExpressionTrue(TKTVariables.getValue(
                "$(isSSO)", context));
        return isSSO ? "SSO LOGIN!" : TKTVariables.getValue(title, context);
    }

    public void setCancel(final String cancel) {
        this.cancel = cancel;
    }

    public String getCancel(final Context context) {
        return TKTVariables.getValue(cancel, context);
    }

    public void setOk(final String ok) {
        this.ok = ok;
    }

    public String getOk(final Context context) {
        return TKTVariables.getValue(ok, context);
    }

    @Override
    public boolean evaluate(final AbstractTicketingFragmentActivity ticketingActivity) {
        // Returns false after showing the dialog, so this step reports that it is not finished.
        // The OK handler later starts processing again itself.
        ticketingActivity.showDialog(getDialogFragment(ticketingActivity));
        return false;
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("Authalert. Save PW into: " + variable);
        return result.toString();
    }

    /**
     * Builds a new dialog on every call. The three exit paths all hide the soft keyboard before
     * acting, so it does not stay open after the dialog is gone.
     */
    @TargetApi(8)
    private GenericDialogFragment getDialogFragment(
            final AbstractTicketingFragmentActivity ticketingActivity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ticketingActivity);
        builder.setTitle(getTitle(ticketingActivity));
        // add user name
        builder.setMessage(TKTVariables.getValue("$(userinfo.name)", ticketingActivity));

        final LayoutInflater inflater = (LayoutInflater) ticketingActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent view. The content is then handed to the builder as the
        // dialog's custom view.
        final View content = inflater.inflate(R.layout.m_dialog_password_view, null);
        builder.setView(content);

        final EditText passwordInput = (EditText) content.findViewById(R.id.password);

        // Set up the buttons
        builder.setPositiveButton(getOk(ticketingActivity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final InputMethodManager mgr = (InputMethodManager) ticketingActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                // Save PW into variable
                final String value = passwordInput.getText().toString();
                final String var = getVariable();
                // Stores the raw typed text, which may be empty, under the configured variable
                // before the screen controls are processed again.
                TKTVariables.addScreenVariable(var, value);
                // Dismiss Dialog
                ticketingActivity.dismissDialog();
                // switch to progress dialog
                final GenericDialogFragment progressDialog = ticketingActivity.getScreenBuilder()
                        .getDialog(TKTScreenBuilder.DialogEnum.PROGRESS, ticketingActivity);
                ticketingActivity.showDialog(progressDialog);
                // process the screen controls again
                ticketingActivity.getScreenBuilder().processScreenControl(false, ticketingActivity);
            }
        });
        // Cancel does not store anything. The variable keeps whatever value it had before.
        builder.setNegativeButton(getCancel(ticketingActivity),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final InputMethodManager mgr = (InputMethodManager) ticketingActivity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        // Dismiss Dialog
                        ticketingActivity.dismissDialog();
                        // return to the last visible screen
                        ticketingActivity.goToLastVisibleScreen();
                    }
                });

        // This cancel listener sits on the fragment, not on the builder. It covers closing by back
        // press, which uses neither button. It only hides the keyboard and navigates back.
        final GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                final InputMethodManager mgr = (InputMethodManager) ticketingActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                // return to the last visible screen
                ticketingActivity.goToLastVisibleScreen();

            }
        });

        final AlertDialog alertDialog = builder.create();
        // On API 8 and later, a show listener focuses the password field and requests the soft
        // keyboard once the dialog is visible. On older versions this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    passwordInput.requestFocus();
                    final InputMethodManager mgr = (InputMethodManager) ticketingActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        // The built AlertDialog is wrapped in the fragment, so the activity's showDialog and
        // dismissDialog manage it.
        dialogFragment.setDialog(alertDialog);
        return dialogFragment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the Parcel constructor.
        dest.writeString(variable);
        dest.writeString(title);
        dest.writeString(cancel);
        dest.writeString(ok);
    }

    @Override
    public TKTDlgAuthalert clone() {
        // The copy is built from the raw strings. ok already holds "ok" when it was passed as
        // null, so the fallback carries over.
        return new TKTDlgAuthalert(variable, title, cancel, ok);
    }
}
