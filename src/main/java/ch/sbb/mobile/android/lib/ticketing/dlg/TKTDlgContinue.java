/*
 * Display item that shows one labelled row; a tap on it shows a progress dialog and advances the
 * screen flow. The label is resolved through TKTVariables each time the view is built. On click,
 * it gets the PROGRESS dialog from the activity's screen builder and shows it. It then calls the
 * fragment's onProcessScreenControl and asks the screen builder to process the screen control with
 * true. It is always rendered, reads no input, and holds only the label as state.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTScreenBuilder;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

import java.util.Arrays;
import java.util.List;

public class TKTDlgContinue implements TKTIFDisplayItem {
    /**
     * Raw label, which may contain variable references; getTranslatedLabel resolves it.
     */
    private final String label;

    public TKTDlgContinue(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Continue binds no variable, so it reports the empty string.
     */
    public String getVariable() {
        return "";
    }

    public String getTranslatedLabel(Context context) {
        return TKTVariables.getValue(label, context);
    }

    public void readUserInput() {
    }

    public List<View> getView(LayoutInflater inflater, TicketingFragment containerFragment) {
        final AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();
        View convertView = inflater.inflate(R.layout.ticketing_item_continue, null);
        TextView twContinue = (TextView) convertView.findViewById(R.id.text);
        twContinue.setText(getTranslatedLabel(containingActivity));

        // The progress dialog is shown before the fragment hook and the screen-control processing
        // run, so it is visible while they work.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show progress dialog here
                GenericDialogFragment dialog = containingActivity.getScreenBuilder().getDialog(TKTScreenBuilder.DialogEnum.PROGRESS, containingActivity);
                containingActivity.showDialog(dialog);
                v.setPressed(false);
                // The fragment is notified before the screen builder processes the control.
                containerFragment.onProcessScreenControl();

                containingActivity.getScreenBuilder().processScreenControl(true, containingActivity);
            }
        });

        // Fixed-size one-element list; callers must copy it before adding views.
        List<View> viewList = Arrays.asList(convertView);

        return viewList;
    }

    public void onResume(Context context) {
    }

    /**
     * Always true, because this item has no rendered expression.
     */
    public boolean isRendered(Context context) {
        return true;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
    }

    /**
     * Reads the single label written by writeToParcel; CREATOR uses this constructor.
     */
    TKTDlgContinue(Parcel src) {
        label = src.readString();
    }

    public static final Parcelable.Creator<TKTDlgContinue> CREATOR = new Parcelable.Creator<TKTDlgContinue>() {
        public TKTDlgContinue createFromParcel(Parcel source) {
            return new TKTDlgContinue(source);
        }

        public TKTDlgContinue[] newArray(int size) {
            return new TKTDlgContinue[size];
        }
    };

    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        return null;
    }

    @Override
    public boolean isIterationSupported(String iterVar) {
        return false;
    }

    @Override
    public void setVariable(String var) {
        // nothing to do here
    }

    @Override
    public TKTDlgContinue clone() {
        // The label is the only state, so a new instance is a full copy.
        return new TKTDlgContinue(label);
    }
}
