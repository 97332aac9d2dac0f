/*
 * Holds an assignment step for dialog control flow. When evaluated, it turns its expression into a
 * string against the running ticketing activity and stores the result as a screen variable under a
 * fixed name. It is carried as a Parcelable: the variable name is written first, then the
 * expression. evaluate always returns true.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;

public class TKTDlgAssign implements TKTIFConditionalExec, TKTIFControlItems {
    private static final long serialVersionUID = -2006065382160975356L;
    public static final Parcelable.Creator<TKTDlgAssign> CREATOR = new Parcelable.Creator<TKTDlgAssign>() {
        @Override
        public TKTDlgAssign createFromParcel(final Parcel source) {
            return new TKTDlgAssign(source);
        }

        @Override
        public TKTDlgAssign[] newArray(final int size) {
            return new TKTDlgAssign[size];
        }
    };
    private static final String TAG = "TKTDlgAssign";

    private String variable;
    private TKTIFExpression expr;

    /**
     * Reads the fields in the order writeToParcel writes them. The expression's class loader lets
     * the concrete parceled expression type be resolved.
     */
    public TKTDlgAssign(final Parcel src) {
        super();
        variable = src.readString();
        expr = src.readParcelable(TKTIFExpression.class.getClassLoader());
    }

    public TKTDlgAssign(final String variable) {
        // This constructor leaves expr null, so setExpr must be called before evaluate or toString
        // is used.
        this.variable = variable;
    }

    public void setVariable(final String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    public void setExpr(final TKTIFExpression expr) {
        this.expr = expr;
    }

    public TKTIFExpression getExpr() {
        return expr;
    }

    @Override
    public boolean evaluate(final AbstractTicketingFragmentActivity ticketingActivity) {
        // The expression is resolved against the activity at evaluation time. The resulting string
        // is stored as is, even if it is empty.
        final String exprValue = expr.stringOfExpression(ticketingActivity);
        TKTVariables.addScreenVariable(variable, exprValue);
        if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
            Log.v(TAG, "ASSIGNED: [" + variable + "]: " + exprValue);
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("ASSIGN: [" + variable + "]: " + expr.toString());
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(variable);
        dest.writeParcelable(expr, flags);
    }

    @Override
    public TKTDlgAssign clone() {
        // Makes a deep copy: the expression is cloned, so changing the copy does not reach this
        // instance. A null expression stays null.
        final TKTDlgAssign assign = new TKTDlgAssign(this.variable);
        assign.setExpr(this.expr == null ? null : this.expr.clone());
        return assign;
    }
}
