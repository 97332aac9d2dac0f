/*
 * Builds the on-screen form for a single-choice field from parsed item definitions, in one of
 * three styles picked by the choicebox code: a tappable row that opens a list dialog (one or two
 * text lines), or an inline radio group. getItems expands and filters the parsed items once into
 * an inflated list, and getLabelList, getPresetItem, getView and the dialog all index into that
 * list, so positions must line up across them. The selected value is not kept in a field here; it
 * is pushed into TKTVariables screen variables when the view is built and whenever the user picks
 * another item. Instances can be parcelled, cloned and copied once per iteration path.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Handles radio like element (Choicebox). Rendered depending on parameter
 * choicebox resp. for none style choicebox, using group controller as
 * radiohandler.
 * 
 * INFO: Selected value for iteration items is just temporarily in
 * "addScreenVariables" and held by the radiogroup element. Until then, only
 * the radiogroup (and the hosted radio buttons) hold the current
 * value/variablemapping.
 * 
 */
public class TKTDlgRadio implements TKTIFDisplayItem {
    private String label;
    private final String sublabel;
    private final String choicebox;
    private String variable;
    /**
     * Index of the preset item within the inflated list, used as the initially checked row of the
     * list dialog; getLabelList updates it as a side effect.
     */
    private int presetPosition = 0;
    private String preset;
    private final String iterate;
    private final String iterateindex;
    /**
     * itemsAsParsed holds the item templates as read from the definition; itemsInflated caches the
     * expanded, rendered-only items that getItems builds from them on first use.
     */
    private final List<TKTDlgItem> itemsAsParsed;
    private final List<TKTDlgItem> itemsInflated;
    private final String rendered;

    /**
     * Maps the choicebox string to a display style: "0" gives inline radio buttons, "1" a one-line
     * dialog row, "2" a row with an optional subtitle line.
     */
    enum Choicebox {
        NONE(0), SINGLE(1), DOUBLE(2);

        String value;

        Choicebox(int val) {
            this.value = String.valueOf(val);
        }

        /**
         * Compares against the string form of each constant's number; null or any unmatched string
         * falls back to NONE, so getView always takes one of its three branches.
         */
        public static Choicebox byValue(String val) {
            for (Choicebox figure : Choicebox.values()) {
                if (figure.getValue().equals(val))
                    return figure;
            }
            return Choicebox.NONE;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Strings are stored unresolved; label, sublabel, preset and rendered are resolved through
     * TKTVariables only when read with a Context.
     */
    public TKTDlgRadio(String lbl, String sublbl, String chbox, String var, String pres, String iter, String iterIndex,
            String render) {
        this.label = lbl;
        this.sublabel = sublbl;
        this.choicebox = chbox;
        this.variable = var;
        this.preset = pres;
        this.iterate = iter;
        this.iterateindex = iterIndex;
        this.itemsAsParsed = new ArrayList<TKTDlgItem>();
        this.itemsInflated = new ArrayList<TKTDlgItem>();
        this.rendered = render;
    }

    public void addItem(TKTDlgItem item) {
        itemsAsParsed.add(item);
    }

    private void addItemInflated(TKTDlgItem item) {
        itemsInflated.add(item);
    }

    public void addAllItemAsParsed(List<TKTDlgItem> items) {
        itemsAsParsed.addAll(items);
    }

    public void setPreset(String pres) {
        this.preset = pres;
    }

    private void setPresetPosition(int pos) {
        this.presetPosition = pos;
    }

    public String getPreset(Context context) {
        return TKTVariables.getValue(preset, context);
    }

    @Override
    public String getVariable() {
        return variable;
    }

    public void setLabel(String lbl) {
        this.label = lbl;
    }

    public String getLabel() {
        return label;
    }

    public String getSubLabel() {
        return this.sublabel;
    }

    public String getTranslatedLabel(Context context) {
        return TKTVariables.getValue(label, context);
    }

    public String getTranslatedSubLabel(Context context) {
        return TKTVariables.getValue(this.sublabel, context);
    }

    private Choicebox getChoicebox() {
        return Choicebox.byValue(this.choicebox);
    }

    private List<TKTDlgItem> getItemsAsParsed() {
        return itemsAsParsed;
    }

    /**
     * Lazily builds the inflated list. Each parsed item that reports iteration support for
     * $(_iter) is expanded into one copy per path returned for the iterate expression, so two
     * paths give two items. Other items are reused after being given this radio's variable. Only
     * items rendered in the given context are kept. The cache is filled once and then reused, but
     * if nothing was rendered the list stays empty and the expansion runs again on the next call.
     */
    List<TKTDlgItem> getItems(Context context) {
        if (itemsInflated.size() == 0) {
            for (TKTDlgItem itemAsParsed : this.itemsAsParsed) {
                // check if this item is iteration item
                if (itemAsParsed.isIterationSupported("$(_iter)")) {
                    List<String> iterVars = TKTVariables.getIterationPaths(this.iterate, context);
                    // get variable var for every item in variable iterate
                    for (String iterVar : iterVars) {
                        // new item
                        TKTDlgItem newItem = (TKTDlgItem) itemAsParsed.createIterationItem(iterVar, "$(_iter)",
                                variable, context);
                        if (Log.isLoggable("sbbmobile", Log.VERBOSE))
                            Log.v("TKTDlgRadio.getItems", "newItem with var: " + newItem.toString());
                        if (newItem.isRendered(context)) {
                            itemsInflated.add(newItem);
                        }
                    }
                } else {
                    // The parsed item itself, not a copy, is given the radio's variable and placed
                    // in the inflated list.
                    itemAsParsed.setVariable(this.variable);
                    if (itemAsParsed.isRendered(context)) {
                        itemsInflated.add(itemAsParsed);
                    }
                }
            }
        }

        return itemsInflated;
    }

    /**
     * Returns the translated labels of the inflated items in list order for the dialog. As a side
     * effect it updates presetPosition when an item matches the resolved preset by raw value,
     * resolved value or resolved label, which is why getRadioDialog calls it before reading
     * getPresetPosition.
     */
    public CharSequence[] getLabelList(Context context) {
        List<CharSequence> labelList = new ArrayList<CharSequence>();
        int i = 0;
        for (TKTDlgItem item : getItems(context)) {
            labelList.add(item.getTranslatedLabel(context));
            String presetValue = TKTVariables.getValue(preset, context);
            if (presetValue.equals(item.getValue())
                    || presetValue.equals(TKTVariables.getValue(item.getValue(), context))
                    || presetValue.equals(TKTVariables.getValue(item.getLabel(), context)))

                presetPosition = i;
            else
                i++;
        }
        return labelList.toArray(new CharSequence[labelList.size()]);
    }

    /**
     * Resolves the preset through TKTVariables and returns the first inflated item matching it by
     * raw value, resolved value or resolved label. For example, with a preset resolving to "2nd"
     * and item values "1st" and "2nd", the second item is returned. A blank preset or no match
     * yields the first item, and null is returned only when no item is rendered.
     */
    public TKTDlgItem getPresetItem(Context context) {
        TKTDlgItem item = null;
        String presetValue = TKTVariables.getValue(preset, context);
        List<TKTDlgItem> items = getItems(context);

        if (items.size() < 1)
            return null;

        // only try to find the corresponding value
        if (TKTUtils.isNotBlank(presetValue)) {
            for (TKTDlgItem i : items) {
                item = i;
                // look both for the variable (ChoiceDialogbox) or value
                // (ChoiceBox NONE), which value is needed for search
                if (presetValue.equals(item.getValue())
                        || presetValue.equals(TKTVariables.getValue(item.getValue(), context))
                        || presetValue.equals(TKTVariables.getValue(item.getLabel(), context)))
                    return item;

            }
        }

        // return the first (and therefore default selected) value, if no match
        // could be found
        return items.get(0);
    }

    public int getPresetPosition() {
        return this.presetPosition;
    }

    /*
     * visual representation of radio, depending on the choicebox style.
     */
    @Override
    public List<View> getView(LayoutInflater inflater, TicketingFragment containerFragment) {

        // Builds one row in the chosen style; the result is null when no item is rendered,
        // otherwise a single-element list.
        final AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();
        View convertView = null;

        // In both dialog styles the preset item, or the first item when nothing matches, is shown
        // and immediately written as the screen variable, so the default counts as chosen even if
        // the row is never tapped.
        if (Choicebox.SINGLE.equals(getChoicebox())) {
            TKTDlgItem presetItem = getPresetItem(containingActivity);
            if (presetItem != null) {
                convertView = inflater.inflate(R.layout.ticketing_item_radio_choicebox, null);

                final TextView twRadio = (TextView) convertView.findViewById(R.id.text);
                final TextView twRadioTitle = (TextView) convertView.findViewById(R.id.title);
                twRadio.setText(presetItem.getTranslatedLabel(containingActivity));
                twRadioTitle.setText(getTranslatedLabel(containingActivity));

                TKTVariables.addScreenVariable(presetItem.getVariable(), presetItem.getValue());

                // create a new dialog with a list of radiobuttons
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refreshes the row text from the current preset before opening the
                        // dialog; getRadioDialog builds a new dialog on each tap, so its labels
                        // and checked position reflect the latest preset.
                        updateView(v, containingActivity);
                        // Important: Otherwise the visible button is not
                        // changed to non pressed
                        v.setPressed(false);
                        GenericDialogFragment dialog = getRadioDialog(containingActivity, v);
                        containingActivity.showDialog(dialog);
                    }
                });
            }

        } else if (Choicebox.DOUBLE.equals(getChoicebox())) {
            TKTDlgItem presetItem = getPresetItem(containingActivity);
            if (presetItem != null) {

                // Two-line layout; the subtitle view is made visible only when the translated
                // sublabel is non-blank.
                convertView = inflater.inflate(R.layout.ticketing_item_radio_choicebox_multiline, null);
                final TextView twRadio = (TextView) convertView.findViewById(R.id.text);
                final TextView twRadioTitle = (TextView) convertView.findViewById(R.id.title);

                final TextView twRadioSubTitle = (TextView) convertView.findViewById(R.id.subTitle);
                twRadio.setText(presetItem.getTranslatedLabel(containingActivity));
                twRadioTitle.setText(getTranslatedLabel(containingActivity));

                String subTitle = getTranslatedSubLabel(containingActivity);
                if (!TKTUtils.isBlank(subTitle)) {
                    twRadioSubTitle.setText(subTitle);
                    twRadioSubTitle.setVisibility(View.VISIBLE);
                }

                TKTVariables.addScreenVariable(presetItem.getVariable(), presetItem.getValue());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateView(v, containingActivity);
                        v.setPressed(false);
                        GenericDialogFragment dialog = getRadioDialog(containingActivity, v);
                        containingActivity.showDialog(dialog);
                    }
                });

            }

        } else if (Choicebox.NONE.equals(getChoicebox())) {
            // Inline style: one radio button per inflated item inside a RadioGroup.
            int itemSize = getItems(containingActivity).size();
            if (itemSize > 0) {

                convertView = inflater.inflate(R.layout.ticketing_item_radio_no_choicebox, null);

                RadioGroup rg = ((RadioGroup) convertView.findViewById(R.id.radiobuttons));

                // get the changed value, if we are "returning" from a
                // sub-screen

                int prioSetter = 0;
                // Value recorded for this variable on the newest screen; it is set when the user
                // comes back to this screen after choosing here earlier.
                String newestValue = TKTVariables.getVariableOfNewestScreen(getVariable());

                // Exactly one radio button is checked at the end of the loop,
                // chosen by priority:
                // PRIO 3: new dialog selection/select during change of page
                // (from screen 2 to 1 to 2 again) (call from subdialog,
                // getValue)
                // PRIO 2: preselection from meta-data (getPreset)
                // PRIO 1: First item has to be default selected.

                // INFO: Order reverse, because added to the HEAD
                for (int i = itemSize - 1; i >= 0; i--) {
                    TKTDlgItem item = getItems(containingActivity).get(i);
                    final DlgRadioButton rb = new DlgRadioButton(containingActivity);
                    rb.setText(item.getTranslatedLabel(containingActivity));

                    // Overwrite theme color "holo dark" to black, because
                    // otherwise invisible on class light devices
                    rb.setTextColor(Color.BLACK);
                    rb.setValue(item.getValue());
                    rb.setVariable(item.getVariable());

                    rg.addView(rb, 0, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                            RadioGroup.LayoutParams.WRAP_CONTENT));

                    boolean userHasAlreadyChosen = false;
                    boolean presetWasSet = false;
                    boolean noOtherItemHasBeenChosen = false;

                    if (newestValue != null && TKTUtils.isNotBlank(newestValue)) {
                        if (item.getValue().equals(newestValue))
                            userHasAlreadyChosen = true;
                    }

                    if (TKTUtils.isNotBlank(item.getValue())) {
                        if (item.getValue().equals(this.getPreset(containingActivity)))
                            presetWasSet = true;
                    }

                    // Because the loop runs backwards, i == 0 is the first list item and the last
                    // one visited, serving as the fallback when nothing of higher priority has
                    // been checked.
                    if (i == 0)
                        noOtherItemHasBeenChosen = true;

                    // The change listener is attached only after this loop, so each branch records
                    // the screen variable itself. The user's earlier choice always wins, and among
                    // equal priorities the lowest index wins because it is visited last.
                    if (userHasAlreadyChosen) {
                        // Overwritten everytime, because last occurence will
                        // be
                        // the currently selected one
                        rg.clearCheck();
                        // force checking by just setting checked id (with
                        // listener)
                        rg.check(rb.getId());
                        prioSetter = 3;
                        TKTVariables.addScreenVariable(item.getVariable(), item.getValue());

                    } else if (presetWasSet && prioSetter < 3) {
                        // Overwritten everytime, because last occurence
                        // will be
                        // the newest and therefore relevant preset
                        rg.clearCheck();
                        // force checking by just setting checked id (with
                        // listener)
                        rg.check(rb.getId());
                        prioSetter = 2;
                        TKTVariables.addScreenVariable(item.getVariable(), item.getValue());

                    } else if (noOtherItemHasBeenChosen && prioSetter < 2) {
                        // only first item has to be selected
                        rg.clearCheck();
                        // force checking by just setting checked id (with
                        // listener)
                        rg.check(rb.getId());
                        prioSetter = 1;
                        TKTVariables.addScreenVariable(item.getVariable(), item.getValue());
                    }
                }

                // onCheckListener to set internal variable for the screenvars.
                // The radiogroup supports "iteration" itself in that way, that
                // always one variable is set to a radiogroup. This value is
                // then
                // used for "return" values.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    // Finds the checked button by id among the group's children and writes that
                    // button's own variable and value, so each button carries the variable of the
                    // item it came from, which can differ between iteration items.
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        for (int i = 0; i < group.getChildCount(); i++) {
                            DlgRadioButton btn = (DlgRadioButton) group.getChildAt(i);
                            if (btn.getId() == checkedId) {
                                String value = btn.getValue();
                                String variable = btn.getVariable();
                                TKTVariables.addScreenVariable(variable, value);
                                break;
                            }
                        }
                    }
                });
            }
        }

        return convertView == null ? null : Arrays.asList(convertView);
    }

    /**
     * Get items from radio to add them to dialog box of radio list.
     */
    GenericDialogFragment getRadioDialog(final AbstractTicketingFragmentActivity containingActivity,
            final View clickedView) {
        // getLabelList must run before getPresetPosition, since it is what sets that position.
        CharSequence[] items = getLabelList(containingActivity);

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(containingActivity);
        aBuilder.setTitle(getTranslatedLabel(containingActivity));
        aBuilder.setSingleChoiceItems(items, getPresetPosition(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index maps straight to the inflated list, because getLabelList built the
                // labels in the same order. The chosen item's value is stored, then its translated
                // label becomes the new preset, which getPresetItem compares against each item's
                // resolved label when updateView refreshes the row.
                TKTDlgItem itemClicked = getItems(containingActivity).get(which);

                // store new variable
                TKTVariables.addScreenVariable(itemClicked.getVariable(), itemClicked.getValue());

                // Update preset
                setPreset(itemClicked.getTranslatedLabel(containingActivity));
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                    Log.d("TKTScreenBuilder.getDialog",
                            "Clicked on " + itemClicked.getValue() + " var: " + itemClicked.getVariable()
                                    + " ; preset is: " + TKTDlgRadio.this.getPreset(containingActivity) + " pos:"
                                    + TKTDlgRadio.this.getPresetPosition() + " Label: "
                                    + itemClicked.getTranslatedLabel(containingActivity));
                    Log.d("TKTScreenBuilder.getDialog", "Found for preset: "
                            + TKTDlgRadio.this.getPreset(containingActivity));
                }
                // Update view
                updateView(clickedView, containingActivity);

                // dismiss dialog of radio list
                containingActivity.dismissDialog();
            }
        });
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setDialog(aBuilder.create());
        return dialogFragment;
    }

    /**
     * Shows the label of the preset item in the clicked view.
     */
    void updateView(final View clickedView, Context context) {
        // The text view is looked up inside the clicked row; a row without one is left unchanged.
        TextView twRadio = (TextView) clickedView.findViewById(R.id.text);
        if (twRadio != null)
            twRadio.setText(getPresetItem(context).getTranslatedLabel(context));
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public boolean isRendered(Context context) {
        // The rendered expression is first resolved through TKTVariables, then evaluated as a
        // condition.
        String renderedExpression = TKTVariables.getValue(rendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the reads in the Parcel constructor field by field;
        // reordering either side assigns values to the wrong fields. Both item lists are written,
        // so a restored radio keeps its inflated cache.
        dest.writeString(label);
        dest.writeString(sublabel);
        dest.writeString(choicebox);
        dest.writeString(variable);
        dest.writeInt(presetPosition);
        dest.writeString(preset);
        dest.writeString(iterate);
        dest.writeString(iterateindex);
        dest.writeTypedList(itemsAsParsed);
        dest.writeTypedList(itemsInflated);
        dest.writeString(rendered);
    }

    public static final Parcelable.Creator<TKTDlgRadio> CREATOR = new Parcelable.Creator<TKTDlgRadio>() {
        @Override
        public TKTDlgRadio createFromParcel(Parcel source) {
            return new TKTDlgRadio(source);
        }

        @Override
        public TKTDlgRadio[] newArray(int size) {
            return new TKTDlgRadio[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    public TKTDlgRadio(Parcel src) {
        label = src.readString();
        sublabel = src.readString();
        choicebox = src.readString();
        variable = src.readString();
        presetPosition = src.readInt();
        preset = src.readString();
        iterate = src.readString();
        iterateindex = src.readString();
        itemsAsParsed = new ArrayList<TKTDlgItem>();
        src.readTypedList(itemsAsParsed, TKTDlgItem.CREATOR);
        itemsInflated = new ArrayList<TKTDlgItem>();
        src.readTypedList(itemsInflated, TKTDlgItem.CREATOR);
        rendered = src.readString();
    }

    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
        // Builds a per-path copy by replacing the pattern in every string field except rendered.
        // The new radio holds the same parsed item objects in its own list and starts with an
        // empty inflated list, so it expands its items against its own iterate value on first use.
        String newLabel = StringUtil.replace(this.label, iterVarpattern, iterVar);
        String newSubLabel = StringUtil.replace(this.sublabel, iterVarpattern, iterVar);
        String newChoiceBox = StringUtil.replace(this.choicebox, iterVarpattern, iterVar);
        String newVar = StringUtil.replace(this.variable, iterVarpattern, iterVar);
        String newPreset = StringUtil.replace(this.preset, iterVarpattern, iterVar);
        String newIterate = StringUtil.replace(this.iterate, iterVarpattern, iterVar);
        String newIterateIndex = StringUtil.replace(this.iterateindex, iterVarpattern, iterVar);
        TKTDlgRadio newRadio = new TKTDlgRadio(newLabel, newSubLabel, newChoiceBox, newVar, newPreset, newIterate,
                newIterateIndex, this.rendered);
        newRadio.addAllItemAsParsed(this.getItemsAsParsed());

        return newRadio;
    }

    @Override
    public boolean isIterationSupported(String iterVar) {
        // True only when the variable is non-null and contains the given pattern.
        return variable != null && variable.contains(iterVar);
    }

    @Override
    public void setVariable(String var) {
        this.variable = var;
    }

    @Override
    public void readUserInput() {
    }

    @Override
    public TKTDlgRadio clone() {
        // Copies every string field and the preset position; parsed and inflated items are cloned
        // one by one, and null entries are dropped.
        TKTDlgRadio radio = new TKTDlgRadio(label, sublabel, choicebox, variable, preset, iterate, iterateindex,
                rendered);
        radio.setPresetPosition(this.presetPosition);
        for (TKTDlgItem item : this.itemsAsParsed)
            if (item != null)
                radio.addItem(item.clone());
        for (TKTDlgItem item : this.itemsInflated)
            if (item != null)
                radio.addItemInflated(item.clone());

        return radio;
    }
}
