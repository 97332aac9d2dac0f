/*
 * Builds a group of checkboxes, one per option item. Each box's checked state is kept in a screen
 * variable keyed by the group variable plus the item's value. getItems expands the parsed items
 * into a cached list: items that support iteration are copied once per path from the iterate
 * expression, other items get the group variable, and only rendered items are kept. getView lays
 * out a label and a box per item and prefers the newest stored user input over the item's default
 * selection. Each click then updates the variable. Both item lists are parceled and cloned, so an
 * expanded group is carried along.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TKTDlgCheckbox implements TKTIFDisplayItem {
    public static final Parcelable.Creator<TKTDlgCheckbox> CREATOR = new Parcelable.Creator<TKTDlgCheckbox>() {
        @Override
        public TKTDlgCheckbox createFromParcel(final Parcel source) {
            return new TKTDlgCheckbox(source);
        }

        @Override
        public TKTDlgCheckbox[] newArray(final int size) {
            return new TKTDlgCheckbox[size];
        }
    };

    private final String label;
    private final String variable;
    private final String iterate;
    private final String iterateindex;
    private final String rendered;

    /**
     * itemsAsParsed holds items as added. itemsInflated caches the expansion done by getItems and
     * is empty until first use.
     */
    private final List<TKTDlgItem> itemsAsParsed;
    private final List<TKTDlgItem> itemsInflated;

    /**
     * The two typed lists and the strings are read in the same order writeToParcel writes them.
     */
    TKTDlgCheckbox(final Parcel src) {
        super();
        label = src.readString();
        variable = src.readString();
        iterate = src.readString();
        iterateindex = src.readString();
        itemsAsParsed = new ArrayList<>();
        src.readTypedList(itemsAsParsed, TKTDlgItem.CREATOR);
        itemsInflated = new ArrayList<>();
        src.readTypedList(itemsInflated, TKTDlgItem.CREATOR);
        rendered = src.readString();
    }

    public TKTDlgCheckbox(final String label, final String variable, final String iterate,
            final String iterateindex, final String rendered) {
        this.label = label;
        this.variable = variable;
        this.iterate = iterate;
        this.iterateindex = iterateindex;
        this.itemsAsParsed = new ArrayList<>();
        this.itemsInflated = new ArrayList<>();
        this.rendered = rendered;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getVariable() {
        return variable;
    }

    public String getTranslatedLabel(final Context context) {
        return TKTVariables.getValue(label, context);
    }

    public void addItem(final TKTDlgItem item) {
        itemsAsParsed.add(item);
    }

    private void addItemInflated(final TKTDlgItem item) {
        itemsInflated.add(item);
    }

    public List<TKTDlgItem> getItems(final Context context) {
        // Expansion runs only while the cache is empty. If no item passes the rendered checks, the
        // list stays empty and expansion is tried again on the next call.
        if (itemsInflated.size() == 0) {
            for (final TKTDlgItem itemAsParsed : itemsAsParsed) {
                if (itemAsParsed.isIterationSupported("$(_iter)")) {
                    // create fields in memory
                    final List<String> iterVars = TKTVariables.getIterationPaths(iterate, context);
                    for (final String iterVar : iterVars) {
                        final TKTDlgItem newItem = (TKTDlgItem) itemAsParsed.createIterationItem(
                                iterVar, "$(_iter)", variable, context);
                        if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
                            Log.v("TKTDlgCheckbox.getItems", "newItem with var: " + newItem.toString());
                        }
                        // The rendered check is made on the template item, not on each copy, so
                        // either all copies of one template are kept or none are.
                        if (itemAsParsed.isRendered(context)) {
                            itemsInflated.add(newItem);
                        }
                    }
                } else {
                    // Items that do not iterate are changed in place: they take the group
                    // variable, so their keys share its prefix with the other boxes.
                    itemAsParsed.setVariable(variable);
                    if (itemAsParsed.isRendered(context)) {
                        itemsInflated.add(itemAsParsed);
                    }
                }
            }
        }
        return itemsInflated;
    }

    @Override
    public List<View> getView(final LayoutInflater inflater,
            final TicketingFragment containerFragment) {
        final AbstractTicketingFragmentActivity containingActivity = containerFragment
                .getConatinerActivity();

        // the rows are built programmatically into the inflated container
        final View convertView = inflater.inflate(R.layout.ticketing_item_checkbox, null);
        final LinearLayout ll = ((LinearLayout) convertView
                .findViewById(R.id.LinearLayoutForCheckbox));
        // LinearLayoutParams apply to all items
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        // Now iterate through the items
        final List<TKTDlgItem> items = getItems(containingActivity);
        for (final TKTDlgItem item : items) {
            // label
            final TextView tv = new TextView(containingActivity);
            tv.setText(item.getValue());
            tv.setText(item.getTranslatedLabel(containingActivity));
            tv.setTextAppearance(containingActivity, R.style.TextButton);

            final DlgCheckBox cb = new DlgCheckBox(containingActivity);
            cb.setVariable(item.getVariable());
            cb.setValue(item.getValue());
            cb.setGravity(Gravity.RIGHT);
            cb.setLayoutParams(layoutParams);

            // initialize with user input > defaultIsSelected
            final String key = item.getVariable() + "." + item.getValue();
            final String newestValue = TKTVariables.getVariableOfNewestScreen(key);
            // A non-blank value from the newest screen wins over the default, so an earlier choice
            // survives a return to this screen. It is also written again as a variable of the
            // current screen.
            if (TKTUtils.isNotBlank(newestValue)) {
                // keep the newest user input
                cb.setChecked(TKTUtils.booleanOfString(newestValue));
                TKTVariables.addScreenVariable(key, newestValue);
            } else {
                // The default from isSelected is both shown and stored, so the key exists even if
                // the user never taps.
                cb.setChecked(item.isSelected(containingActivity));
                final String value = TKTUtils.stringOfBoolen(item.isSelected(containingActivity));
                TKTVariables.addScreenVariable(key, value);
            }
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The key is rebuilt from the clicked box in the same "variable.value" form
                    // used for initialization, so it is not captured from the loop.
                    final String key = ((DlgCheckBox) v).getVariable() + "."
                            + ((DlgCheckBox) v).getValue();
                    final String value = TKTUtils.stringOfBoolen(((DlgCheckBox) v).isChecked());
                    TKTVariables.addScreenVariable(key, value);
                    v.setPressed(false);
                }
            });

            // now add to view
            layoutParams.setMargins(8, 0, 2, 0);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            ll.addView(tv, layoutParams);

            layoutParams.setMargins(0, 0, 8, 0);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            ll.addView(cb, layoutParams);
        }

        final List<View> viewList = Arrays.asList(convertView);
        return viewList;
    }

    @Override
    public void onResume(final Context context) {
        // nothing to do for checkboxes;
    }

    @Override
    public boolean isRendered(final Context context) {
        final String renderedExpression = TKTVariables.getValue(rendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(label);
        dest.writeString(variable);
        dest.writeString(iterate);
        dest.writeString(iterateindex);
        dest.writeTypedList(itemsAsParsed);
        dest.writeTypedList(itemsInflated);
        dest.writeString(rendered);
    }

    /**
     * Returns null. isIterationSupported is false, so a checkbox group is never copied per
     * iteration path.
     */
    @Override
    public TKTIFDisplayItem createIterationItem(final String iterVar, final String iterVarpattern,
            final String var, final Context context) {
        return null;
    }

    @Override
    public boolean isIterationSupported(final String iterVar) {
        return false;
    }

    /**
     * Does nothing: the group variable is final and is set only by the constructor or the parcel.
     */
    @Override
    public void setVariable(final String var) {
    }

    @Override
    public void readUserInput() {
    }

    @Override
    public TKTDlgCheckbox clone() {
        final TKTDlgCheckbox checkBox = new TKTDlgCheckbox(label, variable, iterate, iterateindex,
                rendered);
        // Both lists are copied, skipping null entries. A clone of an already-expanded group keeps
        // its inflated items, so its getItems returns them without expanding again.
        for (final TKTDlgItem item : this.itemsAsParsed) {
            if (item != null) {
                checkBox.addItem(item.clone());
            }
        }
        for (final TKTDlgItem item : this.itemsInflated) {
            if (item != null) {
                checkBox.addItemInflated(item.clone());
            }
        }
        return checkBox;
    }
}
