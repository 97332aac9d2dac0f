/*
 * Wraps a single raw string as an expression leaf: each evaluation resolves it through
 * TKTVariables against the given Context, and the boolean and int forms are derived from that
 * resolved string.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TKTDlgOperand implements TKTIFExpression {
    private String value;

    public TKTDlgOperand(Parcel src) {
        this.value = src.readString();
    }

    public TKTDlgOperand(String value) {
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean boolOfExpression(Context context) {
        String result = stringOfExpression(context);
        return TKTUtils.booleanOfString(result);
    }

    @Override
    public int intOfExpression(Context context) {
        String s = stringOfExpression(context);
        int resultInt = 0;
        try {
         
            resultInt = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
          
        }
        return resultInt;
    }

    @Override
    public String stringOfExpression(Context context) {
        String result = TKTVariables.getValue(value, context);
        return result;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("(");
        result.append(value);
        result.append(")");
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Parcelable.Creator<TKTDlgOperand> CREATOR = new Parcelable.Creator<TKTDlgOperand>() {
        public TKTDlgOperand createFromParcel(Parcel pc) {
            return new TKTDlgOperand(pc);
        }

        public TKTDlgOperand[] newArray(int size) {
            return new TKTDlgOperand[size];
        }
    };

    /**
     * Only the raw value is copied; it is resolved anew on each evaluation.
     */
    @Override
    public TKTDlgOperand clone() {
        TKTDlgOperand clone = new TKTDlgOperand(value);
        return clone;
    }

}
