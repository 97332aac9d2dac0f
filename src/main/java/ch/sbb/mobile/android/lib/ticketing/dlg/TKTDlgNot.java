/*
 * Wraps one inner expression and negates it in each of the three evaluation forms. The inner
 * expression is supplied after construction through setExpr or read from a parcel. Boolean
 * evaluation negates the inner boolean, integer evaluation maps 0 to 1 and any other value to 0,
 * and string evaluation returns "1" or "0" from the negated boolean.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class TKTDlgNot implements TKTIFExpression {

    private TKTIFExpression expr;


    public TKTDlgNot() {

    }

    TKTDlgNot(Parcel src) {
        // The inner expression is read as a Parcelable using TKTIFExpression's class loader.
        this.expr = src.readParcelable(TKTIFExpression.class.getClassLoader());
    }

    public void setExpr(TKTIFExpression expr) {
        this.expr = expr;
    }

    public TKTIFExpression getExpr() {
        return expr;
    }

    @Override
    public boolean boolOfExpression(Context context) {
        boolean boolExpr = expr.boolOfExpression( context);
        return !boolExpr;
    }

    @Override
    public int intOfExpression(Context context) {
        int intExpr = expr.intOfExpression(context);
        // Example: inner 5 gives 0, inner 0 gives 1, and inner -2 gives 0.
        return intExpr == 0 ? 1 : 0;
    }

    @Override
    public String stringOfExpression(Context context) {
        // The result is built from the inner boolean, not from the inner string form.
        boolean boolExpr = expr.boolOfExpression(context);
        return !boolExpr ? "1" : "0";
    }

    @Override
    public String toString() {
        return "(NOT " + expr.toString() + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TKTDlgNot> CREATOR = new Parcelable.Creator<TKTDlgNot>() {

        @Override
        public TKTDlgNot createFromParcel(Parcel source) {
            return new TKTDlgNot(source);
        }

        @Override
        public TKTDlgNot[] newArray(int size) {
            return new TKTDlgNot[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable(this.expr, flags);

    }

    @Override
    public TKTDlgNot clone(){
        TKTDlgNot not = new TKTDlgNot();
        // A deep copy: the inner expression is cloned, and null stays null.
        not.setExpr(expr == null ? null : expr.clone());
        return not;
    }
}
