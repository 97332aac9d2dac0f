/*
 * Evaluates one string function over a nested expression for the ticketing expression tree. The
 * operation name is matched to an Operation constant, the optional pattern is used only by
 * TODAYDATE, and evaluateExpression computes a single string that the boolean, integer and string
 * accessors each reinterpret. The operation, pattern and nested expression go to a Parcel and come
 * back in the same order, and clone builds a new func from the operation name, a clone of the
 * expression and the same pattern.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.ZoneMapFragment;

import java.util.GregorianCalendar;

public class TKTDlgFunc implements TKTIFExpression {

    /**
     * Hier werden die konkreten Operationen abgebildet bzw. zur Verfügung gestellt.
     * 
     */
    public static enum Operation implements Parcelable {
        STRLEN, TRIM, LOWCASE, CONVDATE, TODAYDATE, HASICON;

        /**
         * Matching ignores case, so "strlen" and "StrLen" both give STRLEN. An unknown or null
         * name matches nothing and yields null.
         */
        public static Operation byName(final String name) {
            Operation result = null;

            for (Operation op : values()) {
                if (op.name().equalsIgnoreCase(name)) {
                    result = op;
                    break;
                }
            }

            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so parcels read back correctly only while the constants
            // keep their declaration order.
            dest.writeInt(ordinal());
        }

        public static final Parcelable.Creator<Operation> CREATOR = new Parcelable.Creator<Operation>() {
            @Override
            public Operation createFromParcel(Parcel source) {
                // Indexes values() with the ordinal that writeToParcel stored, which restores the
                // same constant.
                return values()[source.readInt()];
            }

            @Override
            public Operation[] newArray(int size) {
                return new Operation[size];
            }
        };
    }

    private Operation operation;
    private String pattern;
    private TKTIFExpression expr;

    public TKTDlgFunc(final String operation) {
        super();

        setOperation(operation);
    }

    /**
     * Setzt die Operation des Dlg Func.
     * 
     * @param operation
     *            Operation. Die Operation was mit dem Func Element ausgeführt werden soll.
     */
    public void setOperation(final String operation) {
        // A name that matches no constant leaves operation null. evaluateExpression, getOperation
        // and clone all need it to be non-null.
        this.operation = Operation.byName(operation);
    }

    /**
     * Setzt welches Format verwendet wird
     * 
     * @param pattern
     *            Datumsformat, das für TODAYDATE verwendet wird
     */
    public void setFormat(final String pattern) {
        this.pattern = pattern;
    }

    /**
     * Gibt die im Dlg Func gewählte Operation wieder.
     * 
     * @return Operation, welche ausgeführt werden soll.
     */
    public String getOperation() {
        return this.operation.toString();
    }

    /**
     * @param expr
     *            der Ausdruck, auf den die Operation angewendet wird
     */
    public void setExpr(final TKTIFExpression expr) {
        this.expr = expr;
    }

    /**
     * @return der gesetzte Ausdruck
     */
    public TKTIFExpression getExpr() {
        return this.expr;
    }

    private String evaluateExpression(final Context context) {
        String s;
        // STRLEN, TRIM, LOWCASE and HASICON read expr, so it must be set for them, while TODAYDATE
        // uses only pattern. For example, STRLEN on " Abc " gives "5", TRIM gives "Abc" and
        // LOWCASE gives " abc ".
        switch (operation) {
            case STRLEN:
                s = String.valueOf(expr.stringOfExpression(context).length());
                break;
            case TRIM:
                s = expr.stringOfExpression(context).trim();
                break;
            case LOWCASE:
                s = expr.stringOfExpression(context).toLowerCase();
                break;

            case CONVDATE:
                // noch nicht implementiert
                s = "nyi!";
                break;
            case TODAYDATE:
                // A new GregorianCalendar holds the current date and time, which is formatted with
                // the pattern passed to setFormat.
                final GregorianCalendar cal = new GregorianCalendar();
                s = DateFormatUtil.formatDate(cal, pattern);
                break;
            case HASICON:
                // Upper-cases the value before looking it up among the validNetworks keys, so
                // lower-case input still matches. The result is "1" or "0", which suits the
                // boolean and integer accessors.
                s = (ZoneMapFragment.validNetworks.containsKey(expr.stringOfExpression(context).toUpperCase())) ? "1" : "0";
                break;
            default:
                s = "";
        }

        return s;
    }

    @Override
    public boolean boolOfExpression(final Context context) {
        String evaluatedExpr = evaluateExpression(context);
        return TKTUtils.booleanOfString(evaluatedExpr);
    }

    @Override
    public int intOfExpression(final Context context) {
        try {
            // Any result that does not parse as an integer, such as the TRIM of "abc" or the
            // CONVDATE placeholder, yields 0 instead of throwing. STRLEN results always parse.
            return Integer.parseInt(evaluateExpression(context));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String stringOfExpression(final Context context) {
        final String result = evaluateExpression(context);
        return result;
    }

    @Override
    public String toString() {
        return "(Func Operation: " + this.operation + " mit expression: "
                + (this.expr != null ? this.expr.toString() : "NULL") + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of operation, pattern and expr must match the read order in the Parcel
        // constructor below.
        dest.writeParcelable(operation, flags);
        dest.writeString(pattern);
        dest.writeParcelable(expr, flags);
    }

    TKTDlgFunc(Parcel src) {
        operation = src.readParcelable(Operation.class.getClassLoader());
        pattern = src.readString();
        expr = src.readParcelable(TKTIFExpression.class.getClassLoader());
    }

    public static final Parcelable.Creator<TKTDlgFunc> CREATOR = new Parcelable.Creator<TKTDlgFunc>() {
        @Override
        public TKTDlgFunc createFromParcel(Parcel source) {
            return new TKTDlgFunc(source);
        }

        @Override
        public TKTDlgFunc[] newArray(int size) {
            return new TKTDlgFunc[size];
        }
    };

    /**
     * The clone method for TKTDlgFunc.
     * 
     * @return A clone of this TKTDlgFunc.
     */
    public TKTDlgFunc clone() {
        // Passing operation.name() back through byName resolves to the same constant. The
        // expression is cloned only when it is present, so a null expr stays null.
        TKTDlgFunc func = new TKTDlgFunc(operation.name());
        func.setExpr(expr == null ? null : expr.clone());
        func.setFormat(pattern);
        return func;
    }

}
