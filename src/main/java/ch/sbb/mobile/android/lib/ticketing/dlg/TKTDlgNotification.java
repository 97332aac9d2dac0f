/*
 * Describes a notification dialog on a ticketing page. Its title, text, button labels, action url
 * and render condition are stored as raw strings and resolved through TKTVariables with a Context
 * each time they are read. When a page is laid out, getView builds an AlertDialog, wraps it in a
 * GenericDialogFragment and hands it to the containing activity to show; no inline views are
 * produced. A mShownOnce flag keeps the dialog from reappearing for the same instance, and
 * parcelling and cloning carry that flag along. The iteration and input hooks of TKTIFDisplayItem
 * do nothing here.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

import java.util.List;

public class TKTDlgNotification implements TKTIFDisplayItem {
    private final String title;
    private final String text;
    private final String okButton;
    private final String actionButton;
    private final String actionUrl;
    private final String rendered;
    /**
     * Set once the dialog has been handed to the activity. It is written to the parcel as a byte
     * and copied by clone, so a restored or copied item will not show the dialog again.
     */
    private boolean       mShownOnce = false;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    TKTDlgNotification(Parcel src) {
        this.title = src.readString();
        this.text = src.readString();
        this.okButton = src.readString();
        this.actionButton = src.readString();
        this.actionUrl = src.readString();
        this.rendered = src.readString();
        this.mShownOnce = src.readByte() == 1;
    }

    /**
     * Values may contain variable references and are resolved only when read, so the same item
     * reflects current variable values each time; mShownOnce starts false.
     */
    public TKTDlgNotification(String title, String text, String okButton, String actionButton, String actionUrl, String rendered) {
        this.title = title;
        this.text = text;
        this.okButton = okButton;
        this.actionButton = actionButton;
        this.actionUrl = actionUrl;
        this.rendered = rendered;
    }

    public String getText(Context context) {
        return TKTVariables.getValue(text, context);
    }

    public String getTitle(Context context) {
        return TKTVariables.getValue(title, context);
    }

    /**
     * Falls back to the app's generic OK label when the resolved text is blank.
     */
    private String getOkButton(Context context) {
        String ok = TKTVariables.getValue(okButton, context);
        if (TKTUtils.isBlank(ok)) {
            ok = context.getString(R.string.ok);
        }
        return ok;
    }

    /**
     * A blank resolved label becomes null rather than an empty string.
     */
    private String getActionButton(Context context) {
        String label = TKTVariables.getValue(actionButton, context);
        if (TKTUtils.isBlank(label)) {
            label = null;
        }
        return label;
    }

    /**
     * A blank resolved url becomes the empty string rather than null.
     */
    private String getActionUrl(Context context) {
        String url = TKTVariables.getValue(actionUrl, context);
        if (TKTUtils.isBlank(url)) {
            url = "";
        }
        return url;
    }

    /**
     * Both the label and the url must be present and resolve to non-blank text; a null raw value
     * short-circuits before any variable lookup.
     */
    private boolean showActionButton(Context context) {
        boolean result = false;
        if (actionButton == null || actionUrl == null) {
            result = false;
        } else {
            String label = TKTVariables.getValue(actionButton, context);
            String action = TKTVariables.getValue(actionUrl, context);
            if (TKTUtils.isNotBlank(label) && TKTUtils.isNotBlank(action)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Without a raw okButton value no positive button is added at all; otherwise its resolved text
     * must be non-blank.
     */
    private boolean showOkButton(Context context) {
        boolean result;
        if (okButton == null) {
            result = false;
        } else {
            String ok = TKTVariables.getValue(okButton, context);
            result = TKTUtils.isNotBlank(ok);
        }
        return result;
    }

    /**
     * Notifications bind no variable, so an empty name is reported.
     */
    @Override
    public String getVariable() {
        return "";
    }

    /**
     * The rendered expression is resolved first and then judged by TKTUtils.isExpressionTrue.
     */
    @Override
    public boolean isRendered(Context context) {
        String value = TKTVariables.getValue(rendered, context);
        return TKTUtils.isExpressionTrue(value);
    }

    @Override
    public String toString() {
        // Prints the raw, unresolved text.
        StringBuffer result = new StringBuffer();
        result.append("(Content: ");
        result.append(text);
        result.append(")");
        return result.toString();
    }

    private void setShowOnce(boolean result) {
        this.mShownOnce = result;
    }

    /**
     * Methode wird beim Layout einer Seite aufgerufen für die Bildung der View
     */
    @Override
    public List<View> getView(final LayoutInflater layoutInflater, final TicketingFragment fragment) {
        final AbstractTicketingFragmentActivity containingActivity = fragment.getConatinerActivity();
        // getView can run on every layout of the page; the flag lets only the first pass show the
        // dialog.
        if (!mShownOnce) {
            GenericDialogFragment notificationDialog = getNotificationDialog(containingActivity);
            containingActivity.showDialog(notificationDialog);
            mShownOnce = true;
        }
      // Returns null because the dialog is shown on its own and nothing is added to the page
      // layout.
      return null;
    }

    /**
     * Resolves all texts with the activity as Context. The OK label becomes the positive button,
     * which only dismisses; the action label becomes the negative button, which opens the resolved
     * url through TKTUtils.openURL.
     */
    private GenericDialogFragment getNotificationDialog(final AbstractTabFragmentActivity containingActivity) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(containingActivity);
        aBuilder.setMessage(getText(containingActivity));
        aBuilder.setTitle(getTitle(containingActivity));
        if (showOkButton(containingActivity)) {
            aBuilder.setPositiveButton(getOkButton(containingActivity), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    containingActivity.dismissDialog();
                }
            });
        }
        if (showActionButton(containingActivity)) {
            // Label and url are resolved once here and captured by the listener, so later variable
            // changes do not alter the url that is opened.
            final String actionButton = getActionButton(containingActivity);
            final String actionUrl = getActionUrl(containingActivity);
            aBuilder.setNegativeButton(actionButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (actionUrl != null) {
                        TKTUtils.openURL(actionUrl, containingActivity);
                    } else {
                        containingActivity.dismissDialog();
                    }
                }
            });
        }
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
       
        // Wrapping the built AlertDialog lets the activity's showDialog handle it as a fragment.
        dialogFragment.setDialog(aBuilder.create());
        return dialogFragment;
    }

    @Override
    public TKTIFDisplayItem createIterationItem(String variable, String pattern, String index, Context context) {
        return null;
    }

    @Override
    public boolean isIterationSupported(String var) {
        return false;
    }

    @Override
    public void setVariable(String name) {
    }

    @Override
    public void readUserInput() {
    }

    @Override
    public void onResume(Context context) {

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
        dest.writeString(rendered);
        // The boolean is stored as one byte, 1 for shown, and the Parcel constructor reads it back
        // by comparing with 1.
        dest.writeByte((byte) (mShownOnce ? 1 : 0));
    }


    public static final Parcelable.Creator<TKTDlgNotification> CREATOR = new Parcelable.Creator<TKTDlgNotification>() {
        public TKTDlgNotification createFromParcel(Parcel pc) {
            return new TKTDlgNotification(pc);
        }

        public TKTDlgNotification[] newArray(int size) {
            return new TKTDlgNotification[size];
        }
    };

    @Override
    public TKTDlgNotification clone() {
        // Copies the shown flag too, so a clone of an already shown notification will not show it
        // again.
        TKTDlgNotification clone = new TKTDlgNotification(title, text, okButton, actionButton, actionUrl, rendered);
        clone.setShowOnce(mShownOnce);
        return clone;
    }
}
