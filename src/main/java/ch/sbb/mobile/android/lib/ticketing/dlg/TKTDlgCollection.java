/*
 * Groups child display items under one variable name and expands them into the items actually
 * shown. Children are added as parsed through addItem. On the first getDisplayItems call, each
 * child that supports the "$(_c_iter)" pattern is copied once per path that
 * TKTVariables.getIterationPaths returns for the iterate expression. Every other child is kept
 * only if its own rendered expression is true. The expanded list is cached in itemsInflated, and
 * getView builds views from it by delegating to each child, while parcelling and clone carry both
 * lists, so a restored or copied collection keeps any expansion already done.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.List;

public class TKTDlgCollection implements TKTIFDisplayItem {
    /**
     * Expression passed to TKTVariables.getIterationPaths to get one path per generated child.
     */
    private final String iterate;
    /**
     * Name set on each non-iterating child; it is also the screen variable that receives the
     * joined variables of the generated children.
     */
    private final String variable;
    /**
     * Expression resolved through TKTVariables and tested by isRendered for the collection itself.
     */
    private final String rendered;

    /**
     * Cache of the expanded children; while it is empty, getDisplayItems rebuilds it from
     * itemsAsParsed.
     */
    private final List<TKTIFDisplayItem> itemsInflated;
    /**
     * Children in parse order, used as templates for expansion.
     */
    private final List<TKTIFDisplayItem> itemsAsParsed;

    public TKTDlgCollection(String iterate, String var, String rendered) {
        this.iterate = iterate;
        variable = var;
        this.rendered = rendered;
        itemsInflated = new ArrayList<TKTIFDisplayItem>();
        itemsAsParsed = new ArrayList<TKTIFDisplayItem>();
    }

    /**
     * Adds an item as it was parsed, before inflation.
     */
    public void addItem(TKTIFDisplayItem displayItemAsParsed) {
        itemsAsParsed.add(displayItemAsParsed);
    }

    /**
     * Used internally by clone() to copy the inflated items.
     */
    private void addItemInflated(TKTIFDisplayItem displayItemInflated) {
        itemsInflated.add(displayItemInflated);
    }

    /**
     * Returns the cached list itself, not a copy. If expansion adds nothing (no children, no
     * paths, nothing rendered), the cache stays empty and the whole expansion runs again on the
     * next call.
     */
    public List<TKTIFDisplayItem> getDisplayItems(Context context) {
        /** Only inflate if not already done. */
        if (itemsInflated.size() == 0) {
            for (TKTIFDisplayItem itemAsParsed : itemsAsParsed) {
                if (itemAsParsed.isIterationSupported("$(_c_iter)")) {
                    // Paths are fetched separately for each iterating child, so two iterating
                    // children each loop over the paths of the same iterate expression.
                    List<String> iterVars = TKTVariables.getIterationPaths(iterate, context);
                    StringBuilder cVar = new StringBuilder();
                    for (String iterVar : iterVars) {
                        // create a new element for the current variable
                        TKTIFDisplayItem newIterItem = itemAsParsed.createIterationItem(iterVar, "$(_c_iter)",
                                                                                       variable, context);
                        // With generated children whose variables are a and b, the text becomes
                        // "$(a)$(b)", so the whole set can be referenced through one variable.
                        cVar.append("$(" + newIterItem.getVariable() + ")");
                        itemsInflated.add(newIterItem);
                    }
                    // Also runs when the path list is empty, in which case the variable is set to
                    // the empty string.
                    TKTVariables.addScreenVariable(variable, cVar.toString());
                } else {
                    // The child takes the collection's variable name before its render check.
                    itemAsParsed.setVariable(variable);
                    // The render check is made on the child's own expression, and only for
                    // non-iterating children.
                    if (itemAsParsed.isRendered(context))
                        itemsInflated.add(itemAsParsed);
                }

            }
        }

        return itemsInflated;
    }

    public String getIterate() {
        return iterate;
    }

    public String getVariable() {
        return variable;
    }

    public String toString() {
        return "(Collection: Iterate = " + iterate + "; Variable = " + variable + ")";
    }

    public void readUserInput() {
    }

    /**
     * Concatenates, in order, the views of every displayed child, and each child may add zero or
     * more views.
     */
    public List<View> getView(LayoutInflater inflater, TicketingFragment containerFragment) {
        AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();

        List<View> collectionView = new ArrayList<View>();
        // the collection only contains other view items which are resolved as well
        for (TKTIFDisplayItem item : getDisplayItems(containingActivity))
            collectionView.addAll(item.getView(inflater, containerFragment));
        return collectionView;
    }

    public void onResume(Context context) {
    }

    /**
     * The collection's own flag; getDisplayItems does not consult it, so the caller must check it
     * separately.
     */
    public boolean isRendered(Context context) {
        String renderedExpression = TKTVariables.getValue(rendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: three strings, then the inflated list, then the
     * parsed list.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iterate);
        dest.writeString(variable);
        dest.writeString(rendered);
        dest.writeList(itemsInflated);
        dest.writeList(itemsAsParsed);
    }

    /**
     * Restoring a non-empty inflated list means getDisplayItems will not expand again.
     */
    public TKTDlgCollection(Parcel src) {
        iterate = src.readString();
        variable = src.readString();
        rendered = src.readString();

        itemsInflated = new ArrayList<TKTIFDisplayItem>();
        src.readList(itemsInflated, TKTDlgMenuitem.class.getClassLoader());

        itemsAsParsed = new ArrayList<TKTIFDisplayItem>();
        src.readList(itemsAsParsed, TKTDlgMenuitem.class.getClassLoader());
    }

    public static final Parcelable.Creator<TKTDlgCollection> CREATOR = new Parcelable.Creator<TKTDlgCollection>() {
        public TKTDlgCollection createFromParcel(Parcel source) {
            return new TKTDlgCollection(source);
        }

        public TKTDlgCollection[] newArray(int size) {
            return new TKTDlgCollection[size];
        }
    };

    /**
     * Returns null because isIterationSupported is false, so a collection is never used as an
     * iteration template.
     */
    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        return null;
    }

    @Override
    public boolean isIterationSupported(String iterVar) {
        return false;
    }

    @Override
    public void setVariable(String var) {
        // nothing to do here
    }

    /**
     * Each non-null child in both lists is cloned, so the copy keeps the current expansion; null
     * entries are dropped.
     */
    @Override
    public TKTDlgCollection clone() {
        TKTDlgCollection collection = new TKTDlgCollection(iterate, variable, rendered);
        for (TKTIFDisplayItem item : itemsAsParsed) {
            if (item != null)
                collection.addItem(item.clone());
        }
        for (TKTIFDisplayItem item : itemsInflated) {
            if (item != null)
                collection.addItemInflated(item.clone());
        }
        return collection;
    }
}
