/*
 * Pairs a boolean expression with an action and runs the action only when the expression holds.
 * evaluate asks the expression for its value against the ticketing activity. If the value is true,
 * it returns the action's result; if false, it returns true without running the action. Both parts
 * are set through setters after construction and are carried through Parcel and clone. Verbose
 * logs under the "sbbmobile" tag trace each step.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;

public class TKTDlgConditional implements TKTIFControlItems {
    private static final long serialVersionUID = 5741662589640909491L;
    /**
     * Must be set before evaluate, which calls it without a null check. execution is needed only
     * when this expression is true.
     */
    private TKTIFExpression expr;
    private TKTIFConditionalExec execution;
    private static final String TAG = "TKTDlgConditional";

    public void setExpr(TKTIFExpression expr) {
        this.expr = expr;
    }

    public void setExecution(TKTIFConditionalExec execution) {
        this.execution = execution;
    }


    /**
     * Returns the result of the execution if the expression is true, otherwise true.
     */
    public boolean evaluate(AbstractTicketingFragmentActivity ticketingActivity) {
        // Expression false gives true; expression true and an action returning false gives false.
        boolean returnBool = true;
        boolean expressionBool = expr.boolOfExpression(ticketingActivity);
        if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
            Log.v(TAG, "EXPRESSION : " + expr.toString() + " RETURNED: " + expressionBool);
        }
        if (expressionBool) {
            if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
                Log.v(TAG, "EXECUTION : " + execution.toString());
            }
            returnBool = execution.evaluate(ticketingActivity);
            if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
                Log.v(TAG, "EXECUTION : " + execution.toString() + " RETURNED: " + returnBool);
            }
        }
        return returnBool;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Conditional: \n");
        if (expr != null)
            result.append("\tEXPR: " + expr.toString() + "\n");
        if (execution != null)
            result.append("\tEXEC: " + execution.toString() + "\n");
        return result.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Written as expr, then execution, the order the Parcel constructor reads them.
        dest.writeParcelable(expr, flags);
        dest.writeParcelable(execution, flags);
    }

    public TKTDlgConditional() {

    }

    TKTDlgConditional(Parcel src) {
        // A null written by writeParcelable reads back as null, so an unset part stays unset.
        expr = (TKTIFExpression) src.readParcelable(TKTIFExpression.class.getClassLoader());
        execution = (TKTIFConditionalExec) src.readParcelable(TKTIFConditionalExec.class.getClassLoader());
    }

    public static final Parcelable.Creator<TKTDlgConditional> CREATOR = new Parcelable.Creator<TKTDlgConditional>() {
        public TKTDlgConditional createFromParcel(Parcel source) {
            return new TKTDlgConditional(source);
        }

        public TKTDlgConditional[] newArray(int size) {
            return new TKTDlgConditional[size];
        }
    };

    @Override
    public TKTDlgConditional clone() {
        TKTDlgConditional cond = new TKTDlgConditional();

        // The cast to TKTIFExec gives access to clone, so any execution stored here must also be a
        // TKTIFExec, or a ClassCastException is thrown.
        cond.setExecution(execution == null ? null : (TKTIFConditionalExec) ((TKTIFExec) execution).clone());
        cond.setExpr(expr != null ? expr.clone() : null);
        return cond;
    }
}
