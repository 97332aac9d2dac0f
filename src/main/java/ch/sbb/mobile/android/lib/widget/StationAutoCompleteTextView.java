/*
 * Station input field that offers suggestions from a StationAdapter and accepts only text that was
 * chosen from the suggestions or replaced by the first one. The mEdited flag links the listeners:
 * typing while enabled sets it, and picking a suggestion or disabling the field clears it. The
 * validator treats edited text as invalid, so when focus leaves after free typing, the text is
 * replaced with the adapter's first item. initialize must run once the view has a parent view,
 * because the adapter receives that parent; the field then starts disabled.
 */
package ch.sbb.mobile.android.lib.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import ch.sbb.mobile.android.lib.timetable.StationAdapter;
import ch.sbb.mobile.android.lib.util.view.StationInputView;

public class StationAutoCompleteTextView extends StationInputView {
    /**
     * True while typed text has not yet been confirmed by a pick or by validation.
     */
    protected boolean mEdited = false;

    public StationAutoCompleteTextView(Context context) {
        super(context);
    }

    public StationAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StationAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(String text) {
        StationAdapter adapter =
                new StationAdapter(this.getContext(), (View) this.getParent(),
                        true, false);
        this.setAdapter(adapter);
        this.setValidator(new StationValidator(adapter));
        this.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // When focus arrives with no pending edit, the soft keyboard is hidden.
                    if (!isEdited()) {
                        InputMethodManager imm = (InputMethodManager)getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                        mEdited = false;
                    }
                } else {
                    ((AutoCompleteTextView) v).performValidation();
                }
            }
        });
        this.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes while disabled, such as the initial setText in initialize, do not
                // count as edits.
                if (StationAutoCompleteTextView.this.isEnabled()) {
                    StationAutoCompleteTextView.this.mEdited = true;
                } else {
                    StationAutoCompleteTextView.this.mEdited = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing;
            }

            public void afterTextChanged(Editable s) {
                // do nothing;
            }
        });
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager)getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                StationAutoCompleteTextView.this.mEdited = false;
            }
        });
        // Disabling the field before setText keeps the initial text from being marked as edited. A
        // threshold of 1 shows suggestions after one typed character, and dismissDropDown closes
        // any list that setText opened.
        this.setEnabled(false);
        this.setThreshold(1);
        this.setText(text);
        this.dismissDropDown();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the field always discards the pending-edit state, even when the field is
        // enabled again later.
        if (!enabled) {
            mEdited = false;
        }
        super.setEnabled(enabled);
    }

    public boolean isEdited() {
        return mEdited;
    }

    public void setEdited(boolean edited) {
        this.mEdited = edited;
    }

    private class StationValidator implements Validator {
        private StationAdapter mAdapter;

        public StationValidator(StationAdapter stationAdapter) {
            mAdapter = stationAdapter;
        }

        @Override
        public boolean isValid(CharSequence charSequence) {
            // Valid exactly when no unconfirmed typing is pending. For example, typing "Zue" and
            // leaving the field makes this false, so fixText runs.
            return !StationAutoCompleteTextView.this.isEdited();
        }

        @Override
        public CharSequence fixText(CharSequence charSequence) {
            StationAutoCompleteTextView.this.setEdited(false);
            // Takes the first item the adapter holds at that moment; a null item gives empty text.
            Object item = mAdapter.getItem(0);
            return item == null ? "" : (CharSequence)item.toString();
        }
    }
}
