/*
 * Lets the user pick or type a station name and stores the result as a ticketing screen variable.
 * The label, preset text, filter and station type come from the fragment arguments in onCreate,
 * and onCreateView overwrites them from saved state when there is any. As the user types, the text
 * goes to a TicketingStationAdapter that fills the list. Pressing Enter or Back, or tapping a list
 * row, writes the text with "&" escaped into TKTVariables under mVariable and calls back() on the
 * host activity. onResume opens the soft keyboard and onPause closes it.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.util.TicketingStationAdapter;

public class HaltestellenListFragment extends Fragment {
    /**
     * These keys serve both the arguments bundle and the saved-state bundle, so a caller must
     * build the arguments with these same names.
     */
    public static final String BUNDLE_VARIABLE = "bundle_variable";
    public static final String BUNDLE_LABEL = "bundle_label";
    public static final String BUNDLE_PRESET = "bundle_preset";
    public static final String BUNDLE_FILTER = "bundle_filter";
    public static final String BUNDLE_STATION_TYPE = "bundle_station_type";

    /**
     * Name of the TKTVariables entry the chosen text is written to; it stays null if neither the
     * arguments nor the saved state supplied it.
     */
    String mVariable;
    String mLabel;
    String mPreset;
    String mFilter;
    String mStationType;
    /**
     * The views are kept as fields so onResume and onPause can reach them; they are null until
     * onCreateView runs, which is why those methods check for null.
     */
    TextView mTextView;
    EditText mEditText;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the five strings so that onCreateView can restore them after the fragment is
        // recreated.
        outState.putString(BUNDLE_VARIABLE, mVariable);
        outState.putString(BUNDLE_LABEL, mLabel);
        outState.putString(BUNDLE_PRESET, mPreset);
        outState.putString(BUNDLE_FILTER, mFilter);
        outState.putString(BUNDLE_STATION_TYPE, mStationType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fragment created without arguments keeps all five fields null.
        if (getArguments() != null) {
            mVariable = getArguments().getString(BUNDLE_VARIABLE);
            mLabel = getArguments().getString(BUNDLE_LABEL);
            mPreset = getArguments().getString(BUNDLE_PRESET);
            mFilter = getArguments().getString(BUNDLE_FILTER);
            mStationType = getArguments().getString(BUNDLE_STATION_TYPE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes priority over arguments: each field that onCreate filled is
        // overwritten here, and a key missing from the bundle gives null.
        if (savedInstanceState != null) {
            mVariable = savedInstanceState.getString(BUNDLE_VARIABLE);
            mLabel = savedInstanceState.getString(BUNDLE_LABEL);
            mPreset = savedInstanceState.getString(BUNDLE_PRESET);
            mFilter = savedInstanceState.getString(BUNDLE_FILTER);
            mStationType = savedInstanceState.getString(BUNDLE_STATION_TYPE);
        }
        View view = inflater.inflate(R.layout.haltestellen_list_layout, container, false);

        final ListView stationList = (ListView) view.findViewById(R.id.autoCompleteStationList);

        mTextView = (TextView) view.findViewById(R.id.inputLabel);
        mTextView.setText(mLabel);

        mEditText = (EditText) view.findViewById(R.id.inputEditText);
        // The preset is set before the TextWatcher is attached below, so filling it in does not
        // trigger an adapter update.
        mEditText.setText(mPreset);

        // The adapter receives the EditText itself along with the filter and station type; how
        // these narrow the list is decided inside the adapter.
        final TicketingStationAdapter stationAdapter = new TicketingStationAdapter(getActivity(), mEditText, mFilter, mStationType);
        stationList.setAdapter(stationAdapter);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit passes the whole current text to the adapter, not just the changed
                // part.
                stationAdapter.update(s.toString(), false, getActivity());
            }
        });

        // listen for enter and back key
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // only react to key-down events
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Log.isLoggable("sbbmobile", Log.VERBOSE)) {
                        Log.v("HaltestellenListFragment", "Key pressed: " + keyCode);
                    }
                    // Enter and Back both commit whatever is in the field, so leaving with Back
                    // still stores the typed text. Returning true consumes the key, so the default
                    // back handling does not also run.
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) {
                        String value = mEditText.getText().toString();
                        TKTVariables.addScreenVariable(mVariable, readTextFromUi(value));
                        // The cast throws ClassCastException if the host is not an
                        // AbstractTicketingFragmentActivity.
                        AbstractTicketingFragmentActivity activity = (AbstractTicketingFragmentActivity) getActivity();
                        activity.back();
                        return true;
                    }
                }
                // Key-up events and all other keys return false, so normal typing still reaches
                // the EditText.
                return false;
            }
        });

        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without an Item tag are ignored; for a tagged row, the stored value is the
                // Item's toString() text.
                if (view.getTag() != null && view.getTag() instanceof TicketingStationAdapter.Item) {
                    String value = ((TicketingStationAdapter.Item) view.getTag()).toString();
                    TKTVariables.addScreenVariable(mVariable, readTextFromUi(value));
                    AbstractTicketingFragmentActivity activity = (AbstractTicketingFragmentActivity) getActivity();
                    activity.back();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // open virtual Keyboard
        if (mEditText != null) {
            // Focus is requested first because showSoftInput acts on the focused view.
            mEditText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // close soft keyboard if not already closed
        if (mEditText != null && mTextView != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_IMPLICIT_ONLY closes the keyboard only if the user did not open it explicitly.
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            mTextView.requestFocus(); // move focus from edit text, otherwise this does not happen when going back
        }

        super.onPause();
    }

    /**
     * Escapes "&" as "&amp;", so "A & B" is stored as "A &amp; B"; null stays null.
     */
    String readTextFromUi(String uiText) {
        return uiText != null ? uiText.replace("&", "&amp;") : null;
    }
}
