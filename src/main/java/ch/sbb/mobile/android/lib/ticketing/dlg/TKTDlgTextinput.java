/*
 * Describes a labelled text-input item bound to a screen variable and builds its view. getView
 * inflates the layout, sets keyboard type, length limit and initial text, and stores mEditText,
 * which onResume and readUserInput later use. The initial text is the value stored for the
 * variable if there is one, otherwise the preset. When the filter resolves to a non-blank value,
 * tapping the field opens a HaltestellenListFragment instead of plain typing. readUserInput
 * XML-escapes the typed text and stores it through TKTVariables, and writeTextOnUi reverses that
 * escaping for display. Parcelling and clone copy the configuration fields but not the EditText.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.HaltestellenListFragment;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.Arrays;
import java.util.List;

public class TKTDlgTextinput implements TKTIFDisplayItem {

    private final String label;
    private final String variable;
    /**
     * Null when the type name matched no Type constant; the field then gets neither the number nor
     * the password setup.
     */
    private Type type;
    /**
     * -1 when the constructor string was not a number; getView applies a length limit only when
     * this is above zero.
     */
    private int maxlen;
    private String preset;
    final String mFilter;
    final String mStationType;
    /**
     * Set by each getView call; onResume throws and readUserInput fails if getView has not run.
     */
    EditText mEditText;

    private final String rendered;

    /**
     * Field order must match writeToParcel exactly, because the Parcel holds no field names.
     */
    TKTDlgTextinput(Parcel src) {
        this.label = src.readString();
        this.variable = src.readString();
        this.type = src.readParcelable(Type.class.getClassLoader());
        this.maxlen = src.readInt();
        this.preset = src.readString();
        this.mFilter = src.readString();
        this.mStationType = src.readString();
        this.rendered = src.readString();
    }

    public TKTDlgTextinput(String label, String variable, String type, String maxlen, String preset, String mFilter,
                           String mStationType, String rendered) {
        this.label = label;
        this.variable = variable;
        this.setType(type);
        this.setMaxlen(maxlen);
        this.preset = preset;
        this.mFilter = mFilter;
        this.mStationType = mStationType;
        this.rendered = rendered;
    }

    public String getLabel() {
        return this.label;
    }

    public String getTranslatedLabel(Context context) {
        return TKTVariables.getValue(this.label, context);
    }

    public String getPreset(Context context) {
        return TKTVariables.getValue(this.preset, context);
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    @Override
    public String getVariable() {
        return this.variable;
    }

    /**
     * Does nothing: variable is final and is set only by the constructors.
     */
    @Override
    public void setVariable(String var) {
    }

    public void setMaxlen(String maxlen) {
        // The field is set to -1 before parsing, so null or non-numeric input such as "abc" leaves
        // -1, while "20" gives 20.
        this.maxlen = -1;
        try {
            this.maxlen = Integer.parseInt(maxlen);
        } catch (NumberFormatException e) {
            // lassen...
        }
    }

    public int getMaxlen() {
        return this.maxlen;
    }

    public void setType(String type) {
        this.type = Type.byName(type);
    }

    public Type getType() {
        return this.type;
    }

    @Override
    public List<View> getView(LayoutInflater inflater, TicketingFragment containerFragment) {
        final AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();
        View convertView = inflater.inflate(R.layout.ticketing_item_textinput, null);
        TextView twTextinput = (TextView) convertView.findViewById(R.id.text);
        twTextinput.setText(this.getTranslatedLabel(containingActivity));

        mEditText = (EditText) convertView.findViewById(R.id.edittext);
        // On key-down of ENTER or TAB, the listener hides the soft keyboard and moves focus down,
        // or right if nothing lies below. It returns true so the key is consumed; every other key
        // returns false and is handled normally.
        mEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
                boolean result = false;
                if (paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (paramInt) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_TAB:
                            InputMethodManager mgr = (InputMethodManager) containingActivity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(paramView.getWindowToken(), 0);
                            result = true;
                            View nextView = paramView.focusSearch(View.FOCUS_DOWN);
                            if (nextView == null) {
                                nextView = paramView.focusSearch(View.FOCUS_RIGHT);
                            }
                            if (nextView != null) {
                                nextView.requestFocus();
                            }
                            break;
                    }
                }

                return result;
            }
        });

        // The filter is resolved once when the view is built, and the touch listener captures that
        // value.
        final String filter = TKTVariables.getValue(this.mFilter, containingActivity);
        if (!TKTUtils.isBlank(filter)) {
            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;
					Log.i("TicketingActivity", "TextInput.onClick");
					// Only ACTION_UP starts the station list, so one tap opens it once. The bundle
					// carries the variable name, the translated label, the current text, the
					// filter and the station type. The listener returns true to consume the touch.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						HaltestellenListFragment fragment = new HaltestellenListFragment();
						
						Bundle bundle = new Bundle();
						bundle.putString("bundle_variable", getVariable());
						bundle.putString("bundle_label", getTranslatedLabel(containingActivity));
						bundle.putString("bundle_preset", mEditText.getText().toString());
						bundle.putString("bundle_filter", filter);
						bundle.putString("bundle_station_type", mStationType);

						fragment.setArguments(bundle);

						containingActivity.putScreenToStack(true, null, null, false);
						containingActivity.startFragment(fragment);
						result = true;
					}
					return result;
				}

			});
        }

        String presetText = getPreset(containingActivity);

        // NUMBER sets a decimal numeric keyboard and replaces a preset that TKTUtils.isNumeric
        // rejects with "".
        if (this.getType() == Type.NUMBER) {
            this.mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (!TKTUtils.isNumeric(presetText)) {
                presetText = "";
            }
        } else if (this.getType() == Type.PASSWORD) {
            // PASSWORD masks the typed characters and sets the password text variation.
            this.mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // A LengthFilter replaces any filters already on the field, and a longer preset is cut to
        // fit: with maxlen 4, "Zürich" becomes "Züri".
        if (this.getMaxlen() > 0) {
            int maxlen = this.getMaxlen();
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxlen);
            this.mEditText.setFilters(FilterArray);
            if (presetText != null && presetText.length() > maxlen) {
                presetText = presetText.substring(0, maxlen);
            }
        }

        //restore value from TKTVariables
        final String latestVar = TKTVariables.getVariableOfNewestScreen(getVariable());
        // A value stored for the variable takes priority over the preset and is shown as stored.
        // Otherwise the preset is shown and also stored, so a later getView finds it as the stored
        // value.
        if (latestVar != null) {
            writeTextOnUi(latestVar, mEditText);
        } else {
            writeTextOnUi(presetText, mEditText);
            TKTVariables.addScreenVariable(getVariable(), presetText);
        }
        final List<View> viewList = Arrays.asList(convertView);

        return viewList;
    }

    @Override
    public void onResume(Context context) {
        if (mEditText == null) {
            throw new IllegalStateException("Cannot call onResume w/o calling getView. mEditText is null");
        }
        //restore value from TKTVariables
        final String latestVar = TKTVariables.getVariableOfNewestScreen(getVariable());
        if (latestVar != null) {
            // Unlike getView, this resolves the stored value through TKTVariables.getValue before
            // display; when nothing is stored, the field is left unchanged.
            final String value = TKTVariables.getValue(latestVar, context);
            writeTextOnUi(value, mEditText);
        }
    }

    @Override
    public boolean isIterationSupported(String iterVar) {
        // Iteration is not supported, which matches createIterationItem returning null.
        return false;
    }

    @Override
    public boolean isRendered(Context context) {
        // The rendered expression is resolved against the variables first, then evaluated, so
        // visibility can change at run time.
        String expr = TKTVariables.getValue(this.rendered, context);
        return TKTUtils.isExpressionTrue(expr);
    }

    @Override
    public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var,
                                                Context context) {
        return null;
    }

    // Unescapes XML entities before showing the text
    private void writeTextOnUi(String value, EditText edittext) {
        value = value.replace("&amp;", "&");
        value = value.replace("&quot;", "\"");
        value = value.replace("&apos;", "'");
        value = value.replace("&gt;", ">");
        value = value.replace("&lt;", "<");
        edittext.setText(value);
    }

    // Escapes XML special characters of the entered text
    String readTextFromUi(final String value) {
        String result = value;
        if (result != null) {
            // "&" is escaped first so the ampersands added by later replacements are not escaped
            // again; "a<b" becomes "a&lt;b".
            result = result.replace("&", "&amp;");
            result = result.replace("\"", "&quot;");
            result = result.replace("'", "&apos;");
            result = result.replace(">", "&gt;");
            result = result.replace("<", "&lt;");
        }
        return result;
    }

    public void readUserInput() {
        // The typed text is escaped before storing, so the variable holds the escaped form. preset
        // is updated only when addSafeScreenVariable reports the value as added.
        final String rawValue = mEditText.getText().toString();
        final String key = getVariable();
        final String value = readTextFromUi(rawValue);
        final boolean added = TKTVariables.addSafeScreenVariable(key, value);
        if (added) {
            this.setPreset(value);
        }
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            // Password values are logged as "***", and logging happens only when the "sbbmobile"
            // tag is loggable at DEBUG.
            Log.d("TKTDlgTextinput", "Found value: " + (this.getType() == Type.PASSWORD ? "***" : value) + " for key: " + key);
        }
    }

    public TKTDlgTextinput clone() {
        // Goes through the string constructor: type is passed by name, with null kept as null, and
        // maxlen via String.valueOf, so -1 becomes "-1" and parses back to -1.
        return new TKTDlgTextinput(this.label, this.variable, (this.type == null ? null : this.type.name()),
                String.valueOf(this.maxlen), this.preset, this.mFilter, this.mStationType, this.rendered);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.variable);
        dest.writeParcelable(this.type, flags);
        dest.writeInt(this.maxlen);
        dest.writeString(this.preset);
        dest.writeString(this.mFilter);
        dest.writeString(this.mStationType);
        dest.writeString(this.rendered);
    }

    public static final Parcelable.Creator<TKTDlgTextinput> CREATOR = new Parcelable.Creator<TKTDlgTextinput>() {

        @Override
        public TKTDlgTextinput createFromParcel(Parcel source) {
            return new TKTDlgTextinput(source);
        }

        @Override
        public TKTDlgTextinput[] newArray(int size) {
            return new TKTDlgTextinput[size];
        }
    };

    /**
     * Field kinds, matched case-insensitively by byName, which returns null for an unknown name.
     * Parcelling stores the ordinal, so reordering the constants changes what parcelled data
     * decodes to.
     */
    public static enum Type implements Parcelable {
        TEXT, NUMBER, PASSWORD;

        public static Type byName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * android.os.Parcelable implementation
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {

            @Override
            public Type createFromParcel(Parcel source) {
                return values()[source.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
    }
}
