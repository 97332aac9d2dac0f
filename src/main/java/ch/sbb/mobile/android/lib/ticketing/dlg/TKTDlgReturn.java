/*
 * Screen-flow step that, when evaluated, logs the current screen id and tells the activity to
 * return from the current subscreen. It holds no state, so parcelling writes nothing, and both the
 * creator and clone simply make new instances.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

/**
 * Class to handle return statement of screenflow definition.
 */
public class TKTDlgReturn implements TKTIFControlExec, TKTIFConditionalExec {

    @Override
    public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
        if (Log.isLoggable("sbbmobile", Log.DEBUG))
            Log.d("TKTDlgReturn", "Return from screen " + ticketingActivity.getScreenBuilder().getScreenId());
        // Triggers the return and then always reports false to the caller.
        ticketingActivity.returnFromSubscreen();
        return false;
    }

    @Override
    public String toString() {
        return "(Return)";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<TKTDlgReturn> CREATOR = new Parcelable.Creator<TKTDlgReturn>() {
        @Override
        public TKTDlgReturn createFromParcel(Parcel source) {
            return new TKTDlgReturn();
        }

        @Override
        public TKTDlgReturn[] newArray(int size) {
            return new TKTDlgReturn[size];
        }
    };

    @Override
    public TKTDlgReturn clone() {
        return new TKTDlgReturn();
    }


}
