/*
 * Holds one dialog menu: a target variable name, an iteration expression, a rendered expression
 * and the display items in the order they were added. getDisplayItems turns these parsed items
 * into the items actually shown. Any item whose value contains "$(_iter)" is copied once per
 * iteration path resolved from the iterate expression. Every other item gets the menu's variable
 * set on it. Only items whose rendered check passes are kept. The Parcelable methods write and
 * read the same fields in one fixed order, and clone copies each item as well.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * TKTDlgMenu alle notwendigen Informationen eines Menüs
 * der Dialog4-Schnittstelle SBB mobile for Android
 */

public class  TKTDlgMenu implements Parcelable {

    private final String variable;
    private final String iterate;
    private final String iterateIndex;
    private final String rendered;


    /**
     * Items in insertion order; getMenuitemsAsParsed hands out this same list, so changes a caller
     * makes to it change the menu.
     */
    private final List<TKTIFDisplayItem> itemsAsParsed;

    public TKTDlgMenu(String variable, String iterate, String iterateIndex, String rendered) {


        this.variable = variable;
        this.iterate = iterate;
        this.iterateIndex = iterateIndex;
        this.rendered = rendered;
        this.itemsAsParsed = new ArrayList<TKTIFDisplayItem>();

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side requires
     * the same change on the other.
     */
    public TKTDlgMenu(Parcel src) {

        this.variable = src.readString();
        this.iterate = src.readString();
        this.iterateIndex = src.readString();
        this.rendered =src.readString();
        this.itemsAsParsed = new ArrayList<TKTIFDisplayItem>();
        src.readList(itemsAsParsed, TKTIFDisplayItem.class.getClassLoader());

    }

    /**
     * Stores the content as an ordinary display item, the same as addItem.
     */
    @Deprecated
    public void setTktContent(TKTDlgContent tktContent) {
        itemsAsParsed.add(tktContent);
    }


    public void addItem(TKTIFDisplayItem menuitem) {
        itemsAsParsed.add(menuitem);
    }

    /**
     * Builds a new result list on each call. Non-iterating items are changed in place by
     * setVariable and returned themselves, while iterating items yield new objects. Example: one
     * item whose value contains "$(_iter)" and three resolved paths gives up to three items, minus
     * those whose rendered check fails.
     */
    public List<TKTIFDisplayItem> getDisplayItems(Context context){
        List<TKTIFDisplayItem> inflatedItems = new ArrayList<TKTIFDisplayItem>();
        for (TKTIFDisplayItem itemAsParsed : itemsAsParsed) {
            if(itemAsParsed.isIterationSupported("$(_iter)")) {
                // Paths come from the menu's iterate expression and are resolved again for each
                // iterating item.
                List<String> iterVars = TKTVariables.getIterationPaths(iterate,context);
                for (String iterVar : iterVars) {
                    // Each copy gets the menu's variable, so selecting it writes to the same
                    // variable as the non-iterating items.
                    TKTIFDisplayItem newItem = itemAsParsed.createIterationItem(iterVar, "$(_iter)", variable, context);
                    if(Log.isLoggable("sbbmobile",Log.VERBOSE)){
                        Log.v("TKTDlgRadio.getItems","newItem with var: " + newItem.toString());
                    }
                    if(newItem.isRendered(context)) {
                        inflatedItems.add(newItem);
                    }
                }
            } else {
                itemAsParsed.setVariable(variable);
                if(itemAsParsed.isRendered(context)) {
                    inflatedItems.add(itemAsParsed);
                }
            }
        }
        return inflatedItems;
    }

    public List<TKTIFDisplayItem> getMenuitemsAsParsed() {
        return itemsAsParsed;
    }

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();
        result.append("Displaying Menu with following displayItems: ");
        for (TKTIFDisplayItem menuitem : itemsAsParsed) {
            result.append("\n\t" + menuitem.toString());
        }

        return result.toString();
    }

    /**
     * The rendered string is first resolved through TKTVariables, and the result is then tested by
     * TKTUtils.isExpressionTrue.
     */
    public boolean isRendered(Context context) {
        String renderedExpression = TKTVariables.getValue(rendered,context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TKTDlgMenu> CREATOR = new Parcelable.Creator<TKTDlgMenu>() {

        @Override
        public TKTDlgMenu createFromParcel(Parcel source) {
            return new TKTDlgMenu(source);
        }

        @Override
        public TKTDlgMenu[] newArray(int size) {
            return new TKTDlgMenu[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.variable);
        dest.writeString(this.iterate);
        dest.writeString(this.iterateIndex);
        dest.writeString(this.rendered);
        // The item list is written last, matching the read order in the Parcel constructor.
        dest.writeList(this.itemsAsParsed);

    }

    /**
     * Null items are skipped, so the copy can hold fewer items than the original. Each kept item
     * is cloned, so setVariable calls on the copy leave the original's items untouched.
     */
    @Override
    public TKTDlgMenu clone(){
        TKTDlgMenu menu = new TKTDlgMenu(variable,iterate,iterateIndex,rendered);
        for (TKTIFDisplayItem item : itemsAsParsed) {
            if (item != null) {
                menu.addItem(item.clone());
            }
        }
        return menu;

    }
}
