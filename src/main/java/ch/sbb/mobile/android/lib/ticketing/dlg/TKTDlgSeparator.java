/*
 * Display item that draws a separator. Its only state is the rendered expression, which isRendered
 * resolves through TKTVariables and tests with TKTUtils.isExpressionTrue. The view comes from
 * inflating one fixed layout, and the other item hooks do nothing.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.Arrays;
import java.util.List;

public class TKTDlgSeparator implements TKTIFDisplayItem {

    /**
     * Set by the String or Parcel constructor; the no-argument constructor leaves it null.
     */
    String mRendered;

    public TKTDlgSeparator() {
    }

    TKTDlgSeparator(Parcel src) {
        mRendered = src.readString();
    }

    public TKTDlgSeparator(String rendered) {
        mRendered = rendered;
    }

    @Override
    public String getVariable() {
        return "";
    }

    @Override
    public void setVariable(String var) {
    }

    @Override
    public List<View> getView(final LayoutInflater inflater, TicketingFragment containerFragment) {
        // Inflated without a parent. Arrays.asList returns a fixed-size list, so callers cannot
        // add views to it or remove views from it.
        View convertView = inflater.inflate(R.layout.ticketing_item_separator, null);

        List<View> viewList = Arrays.asList(convertView);

        return viewList;
    }

    @Override
    public void readUserInput() {
        // nothing to do
    }

    @Override
    public boolean isRendered(Context context) {
        String renderedExpression = TKTVariables.getValue(mRendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    @Override
    public void onResume(Context context) {
        // nothing to do
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel holds only the rendered expression, which is what the Parcel constructor reads
     * back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRendered);
    }

    /**
     * Separators take no part in iteration: support is reported as false and createIterationItem
     * returns null.
     */
    @Override
    public boolean isIterationSupported(String iterVar) {
        return false;
    }

    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        return null;
    }


    public static final Parcelable.Creator<TKTDlgSeparator> CREATOR = new Parcelable.Creator<TKTDlgSeparator>() {

        public TKTDlgSeparator createFromParcel(Parcel source) {
            return new TKTDlgSeparator(source);
        }

        public TKTDlgSeparator[] newArray(int size) {
            return new TKTDlgSeparator[size];
        }
    };

    public TKTDlgSeparator clone() {
        return new TKTDlgSeparator(mRendered);
    }

}
