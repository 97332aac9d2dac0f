/*
 * Looks up one entry in an iterated collection of variables and records a path into the matching
 * entry as a screen variable. evaluate walks the iteration paths of iterate; for each path it
 * builds a key from refattr by replacing the placeholder $(_iter) with that path and compares the
 * key's resolved value with the resolved search value. Parcelling and cloning copy the five raw
 * strings unchanged.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.util.List;

public class TKTDlgPick implements TKTIFConditionalExec, TKTIFControlItems {
    private static final long serialVersionUID = -466862112639499600L;
    private final String      variable;
    private final String      iterate;
    private final String      search;
    private final String      refattr;
    private final String      result;
    public static final Parcelable.Creator<TKTDlgPick> CREATOR = new Parcelable.Creator<TKTDlgPick>() {
        public TKTDlgPick createFromParcel(Parcel pc) {
            return new TKTDlgPick(pc);
        }

        public TKTDlgPick[] newArray(int size) {
            return new TKTDlgPick[size];
        }
    };

    public TKTDlgPick(String variable, String iterate, String search, String refattr, String result) {
        this.variable = variable;
        this.iterate = iterate;
        this.search = search;
        this.refattr = refattr;
        this.result = result;
    }

    public TKTDlgPick(Parcel src) {
        this.variable = src.readString();
        this.iterate = src.readString();
        this.search = src.readString();
        this.refattr = src.readString();
        this.result = src.readString();
    }

    /**
     * Only the first matching path is used; when none matches, no variable is written, and the
     * method returns true in every case. Example: for a path p, a refattr of "$(_iter).code" is
     * looked up as "p.code", and on a match a result of "$(_iter).name" is passed to
     * addScreenVariable as the string "p.name" under variable.
     */
    @Override
    public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
        List<String> itPaths = TKTVariables.getIterationPaths(iterate, ticketingActivity);
        // The search value is resolved once before the loop, while the refattr side is resolved
        // anew for each path.
        String search = TKTVariables.getValue(this.search, ticketingActivity);
        for (String iter : itPaths) {
            String searchKey = StringUtil.replace(refattr, "$(_iter)", iter);
            String searchValue = TKTVariables.getValue(searchKey, ticketingActivity);
            // The match is an exact, case-sensitive equals comparison.
            if (searchValue.equals(search)) {
                String result = StringUtil.replace(this.result, "$(_iter)", iter);
                TKTVariables.addScreenVariable(variable, result);
                if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
                    Log.v("TKTDlgPick.evaluate", "Found the Value " + result + " for variable" + variable);
                }
                break;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Pick (" + search + ") of refattr (" + refattr + ") and save into var: " + variable);
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them.
        dest.writeString(this.variable);
        dest.writeString(this.iterate);
        dest.writeString(this.search);
        dest.writeString(this.refattr);
        dest.writeString(this.result);
    }

    @Override
    public TKTDlgPick clone() {
        TKTDlgPick clone = new TKTDlgPick(variable, iterate, search, refattr, result);
        return clone;
    }
}
