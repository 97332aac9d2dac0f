package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * enthaelt alle Auswahlen in einem Dialog. Wird auf dem User Interface als
 * Auswahlliste dargestellt. Ergaenzt mit der evaluate Methode (implementiert
 * das Template Pattern, allerdings nur Gerueste ohne eigene Implementation)
 */
public class TKTDlgControl implements Parcelable {

    /**
     * Liste der Auswahlmöglichkeiten
     */
    private final List<TKTIFControlItems> tktCtrlItems = new ArrayList<TKTIFControlItems>();
    /**
     * HandlungsTyp des Controls
     */
    private TKTIFControlExec tktCtrlExec;

    /**
     * Position in tktCtrlItems where the next evaluate call resumes; it is parcelled and cloned so
     * a paused evaluation continues after restore.
     */
    private int nextIndexToEvaluate;

    public TKTDlgControl() {
        super();
        resetStartIndexToEvaluate();
    }

    /**
     * diverse TKTDlgControlItems hinzufügen
     * 
     * @param tktCtrlItem
     */
    public void addTktCtrlItem(final TKTIFControlItems tktCtrlItem) {
        tktCtrlItems.add(tktCtrlItem);
    }

    /**
     * HandlungsTyp des Controls setzen
     * 
     * @param tktCtrlExec
     */
    public void setTktCtrlExec(final TKTIFControlExec tktCtrlExec) {
        this.tktCtrlExec = tktCtrlExec;
    }

    public void setNextIndexToEvaluate(final int nextIndexToEvaluate) {
        this.nextIndexToEvaluate = nextIndexToEvaluate;
    }

    public void resetStartIndexToEvaluate() {
        nextIndexToEvaluate = 0;
    }

    /**
     * gibt den HandlungsTyp zurück, wenn die Auswahl getätigt wurde Implementiert das Template Pattern.
     */
    public boolean evaluate(final AbstractTicketingFragmentActivity ticketingActivity) {
        boolean evaluateNextItem = true;
        // Resumes at nextIndexToEvaluate; with an empty list or an index at or past the size the
        // loop is skipped and the exec runs directly.
        for (int i = nextIndexToEvaluate; i < tktCtrlItems.size(); i++) {
            // Advanced before the item runs, so an item that stops the loop is not evaluated again
            // on the next call; the logged index is therefore one-based.
            nextIndexToEvaluate = i + 1;

            TKTIFControlItems ctrlItem = tktCtrlItems.get(i);
            if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
                Log.v("TKTDlgControl.evaluate", "Index: " + nextIndexToEvaluate + " \t" + ctrlItem.toString());
            }
            evaluateNextItem = ctrlItem.evaluate(ticketingActivity);
            if (!evaluateNextItem) {
                break;
            }
        }

        // Control Exec
        boolean noUiTaskStarted = false;
        // The exec only runs once every remaining item returned true; tktCtrlExec must be set by
        // then, as it is not checked for null here.
        if (evaluateNextItem) {
            noUiTaskStarted = tktCtrlExec.evaluate(ticketingActivity);
        }

        // False both when an item stopped the loop and when the exec returned false.
        return noUiTaskStarted;
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();

        result.append("Control Items: \n");
        for (final TKTIFControlItems ctrlItem : tktCtrlItems) {
            result.append("\t" + ctrlItem.toString() + "\n");
        }

        result.append("Control Exec: \n");
        if (tktCtrlExec != null) {
            result.append("\t" + tktCtrlExec.toString() + "\n");
        }

        return result.toString();
    }

    TKTDlgControl(final Parcel src) {
        // Read order must match writeToParcel: items, exec, index.
        src.readList(tktCtrlItems, TKTIFControlItems.class.getClassLoader());
        tktCtrlExec = (TKTIFControlExec) src.readParcelable(TKTIFControlExec.class.getClassLoader());
        nextIndexToEvaluate = src.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeList(tktCtrlItems);
        dest.writeParcelable(tktCtrlExec, flags);
        dest.writeInt(nextIndexToEvaluate);
    }

    public static final Parcelable.Creator<TKTDlgControl> CREATOR = new Parcelable.Creator<TKTDlgControl>() {
        @Override
        public TKTDlgControl createFromParcel(final Parcel source) {
            return new TKTDlgControl(source);
        }

        @Override
        public TKTDlgControl[] newArray(final int size) {
            return new TKTDlgControl[size];
        }
    };

    /**
     * The clone method for TKTDlgControl. The cloned object contains clones of all children,
     * so changing it won't affect the original TKTDlgControl.
     * 
     * @return A clone of this TKTDlgControl.
     */
    public TKTDlgControl clone() {
        TKTDlgControl control = new TKTDlgControl();
        for (TKTIFControlItems item : tktCtrlItems) {
            // Null items are dropped, so the clone's list can be shorter than the original while
            // keeping the same resume index.
            if (item != null) {
                control.addTktCtrlItem(item.clone());
            }
        }
        // The exec is cloned through the TKTIFExec cast, so any exec must also implement TKTIFExec
        // or this throws ClassCastException.
        control.setTktCtrlExec(tktCtrlExec == null ? null : (TKTIFControlExec) ((TKTIFExec) tktCtrlExec).clone());
        control.setNextIndexToEvaluate(nextIndexToEvaluate);

        return control;
    }
}
