/*
 * Represents a tappable button on a ticketing screen. It is rendered either as a full row with
 * label, optional sublabel and optional background color, or as an equally weighted button in a
 * button bar. Both views first clear the button's variable and send taps to onClickInternal.
 * There, a non-empty translated URL is opened; otherwise the progress dialog is shown, the
 * button's value is stored in its variable and the screen builder processes the screen controls
 * again. Visibility comes from the rendered expression. The item supports no iteration, and its
 * setVariable and readUserInput do nothing.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTScreenBuilder;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

import java.util.Arrays;
import java.util.List;

public class TKTDlgButton implements TKTIFDisplayItem {
    public static final Parcelable.Creator<TKTDlgButton> CREATOR = new Parcelable.Creator<TKTDlgButton>() {
        @Override
        public TKTDlgButton createFromParcel(final Parcel source) {
            return new TKTDlgButton(source);
        }

        @Override
        public TKTDlgButton[] newArray(final int size) {
            return new TKTDlgButton[size];
        }
    };

    /**
     * label, sublabel, url and rendered are raw strings resolved through TKTVariables when used.
     * value is stored unchanged into the button variable on a tap.
     */
    private final String label;
    private final String sublabel;
    private final String value;
    private final String layout;
    /**
     * buttonvar is not a constructor argument, so clone and the parcel carry it separately.
     */
    private String buttonvar;
    private final String background;
    private final String rendered;
    private String url = null;

    /**
     * Reads in writeToParcel's order: label, sublabel, value, url, layout, buttonvar, background,
     * rendered. Here url comes before layout, while the public constructor takes layout before
     * url.
     */
    TKTDlgButton(final Parcel src) {
        super();
        label = src.readString();
        sublabel = src.readString();
        value = src.readString();
        url = src.readString();
        layout = src.readString();
        buttonvar = src.readString();
        background = src.readString();
        rendered = src.readString();
    }

    public TKTDlgButton(final String label, final String sublabel, final String value,
            final String layout, final String url, final String background, final String rendered) {
        this.label = label;
        this.sublabel = sublabel;
        this.value = value;
        this.layout = layout;
        this.url = url;
        this.background = background;
        this.rendered = rendered;
    }

    public void setButtonvar(final String buttonvar) {
        this.buttonvar = buttonvar;
    }

    /**
     * internal name of variable to store button press
     * 
     * @return internal name of variable
     */
    @Deprecated
    public String getButtonvar() {
        return buttonvar;
    }

    /**
     * Returns buttonvar. setVariable below is empty, so this name changes only through
     * setButtonvar.
     */
    @Override
    public String getVariable() {
        return buttonvar;
    }

    public String getLabel() {
        return label;
    }

    public String getTranslatedLabel(final Context context) {
        return TKTVariables.getValue(label, context);
    }

    public String getSubLabel() {
        return sublabel;
    }

    public String getTranslatedSubLabel(final Context context) {
        return TKTVariables.getValue(sublabel, context);
    }

    public String getTranslatedUrl(final Context context) {
        return TKTVariables.getValue(url, context);
    }

    public String getValue() {
        return value;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * this is the www location to open in browser
     * 
     * @return www location
     */
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append("Button mit label: " + label + ", sublabel:" + sublabel + ", value: " + value
                + ", buttonvar: " + buttonvar + ", url: " + url + ", layout: " + layout
                + ", background: " + background + " \n");
        return result.toString();
    }

    /**
     * Sets the variable to an empty string each time a view is built. A value from an earlier tap
     * is then not seen as a current choice until the user presses again.
     */
    private void initLocalVariables() {
        TKTVariables.addScreenVariable(getVariable(), "");
    }

    @Override
    public List<View> getView(final LayoutInflater inflater,
            final TicketingFragment containerFragment) {
        // initialize local variable to avoid using old choices
        initLocalVariables();

        final AbstractTicketingFragmentActivity containingActivity = containerFragment
                .getConatinerActivity();

        final View convertView = inflater.inflate(R.layout.ticketing_item_button, null);
        final TextView mainLine = ((TextView) convertView.findViewById(R.id.mainLine));
        mainLine.setText(getTranslatedLabel(containingActivity));
        final String subLabel = getTranslatedSubLabel(containingActivity);
        // The sublabel line stays hidden unless the translated sublabel has text.
        if (subLabel.length() > 0) {
            final TextView subLine = ((TextView) convertView.findViewById(R.id.subLine));
            subLine.setText(getTranslatedLabel(containingActivity));
            subLine.setText(subLabel);
            subLine.setVisibility(View.VISIBLE);
        }
        // With a background color, the row gets a state list: pressed or focused shows the grey
        // pressed color, and any other state shows the parsed color. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse. The main line text turns white.
        if (background != null) {
            final LinearLayout layout = ((LinearLayout) convertView.findViewById(R.id.layout));
            final Drawable drawablePress = new ColorDrawable(containingActivity.getResources()
                    .getColor(R.color.background_pressed_grey));
            final Drawable drawableActive = new ColorDrawable(Color.parseColor(background));
            final StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_pressed }, drawablePress);
            states.addState(new int[] { android.R.attr.state_focused }, drawablePress);
            // The empty state set matches every state. StateListDrawable uses the first matching
            // entry, so this default must be added last.
            states.addState(new int[] {}, drawableActive);
            layout.setBackgroundDrawable(states);

            mainLine.setTextColor(containingActivity.getResources().getColor(R.color.text_white));
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickInternal(containingActivity, containerFragment);
                // Clears the pressed state after handling, so the row does not stay highlighted.
                v.setPressed(false);
            }
        });
        // Returns a fixed-size list holding the single row view.
        final List<View> viewList = Arrays.asList(convertView);
        return viewList;
    }

    public Button getButtonbarView(final LayoutInflater inflater,
            final TicketingFragment containerFragment) {
        // initialize local variable to avoid using old choices
        initLocalVariables();
        final AbstractTicketingFragmentActivity containingActivity = containerFragment
                .getConatinerActivity();

        final Button button = (Button) inflater.inflate(R.layout.buttonbar_item, null);
        // Width and height match the parent with weight 1, so buttons in the same bar share its
        // space equally.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        button.setLayoutParams(layoutParams);
        button.setText(getTranslatedLabel(containingActivity));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickInternal(containingActivity, containerFragment);
            }
        });
        return button;
    }

    /**
     * A null or empty translated url leads to the progress path. Any non-empty url is opened, and
     * the variable and screen are left untouched.
     */
    final void onClickInternal(final AbstractTicketingFragmentActivity containingActivity,
            final TicketingFragment containerFragment) {
        final String buttonvar = getVariable();
        final String value = getValue();
        final String url = getTranslatedUrl(containingActivity);
        if (url != null && url.length() > 0) {
            // open the translated url
            TKTUtils.openURL(url, containingActivity);
        } else {
            // get the progress dialog and show it
            final GenericDialogFragment dialog = containingActivity.getScreenBuilder().getDialog(
                    TKTScreenBuilder.DialogEnum.PROGRESS, containingActivity);
            // The progress dialog is shown before the value is stored and processing starts.
            containingActivity.showDialog(dialog);

            // store the pressed value and process the screen
            TKTVariables.addScreenVariable(buttonvar, value);
            // The fragment is notified first, then the builder processes with true. The password
            // alert's OK path passes false instead.
            containerFragment.onProcessScreenControl();
            containingActivity.getScreenBuilder().processScreenControl(true, containingActivity);
        }
    }

    @Override
    public boolean isRendered(final Context context) {
        // The rendered string is resolved through TKTVariables first and then tested with
        // TKTUtils.isExpressionTrue.
        final String renderedExpression = TKTVariables.getValue(rendered, context);
        return TKTUtils.isExpressionTrue(renderedExpression);
    }

    @Override
    public void onResume(final Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(label);
        dest.writeString(sublabel);
        dest.writeString(value);
        dest.writeString(url);
        dest.writeString(layout);
        dest.writeString(buttonvar);
        dest.writeString(background);
        dest.writeString(rendered);
    }

    /**
     * Returns null. isIterationSupported is false, so callers that check it first never reach
     * this.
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

    @Override
    public void setVariable(final String var) {
    }

    @Override
    public void readUserInput() {
    }

    /**
     * The constructor copies the final fields, then buttonvar is set separately because the
     * constructor does not take it.
     */
    @Override
    public TKTDlgButton clone() {
        final TKTDlgButton button = new TKTDlgButton(label, sublabel, value, layout, url,
                background, rendered);
        button.setButtonvar(buttonvar);
        return button;
    }
}
