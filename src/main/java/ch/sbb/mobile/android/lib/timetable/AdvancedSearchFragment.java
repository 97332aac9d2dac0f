/*
 * Shows the advanced search options and saves them: a transport means summary, four check boxes
 * and a group of four radio buttons whose index is saved as an int. Each control takes its state
 * from the default SharedPreferences before any listener is attached, and each later change is
 * written back at once through persistValue. The show check box and the radio buttons keep one
 * rule between them: a non-zero radio index turns the check box on, and turning the check box off
 * moves the selection back to index 0. The transport means label is refreshed from the stored
 * value when the view is created and on each resume.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;

/**
 * The Fragment for the settings page.
 */
public class AdvancedSearchFragment extends AbstractFragment {

	/**
	 * Assigned in onCreateView and written by updateTransportMeans, so that method can only run
	 * once the view exists, which holds for both of its callers.
	 */
	TextView mTransportMeansText;
	
	@Override
	public void onResult(int requestCode, Bundle data) { }
	
	@Override
	public void onResume() {
		// The label is read again on every resume, so it shows whatever is stored under
		// "meansPref" when this fragment returns to the foreground, for example after coming back
		// from the transport means screen it opens.
		updateTransportMeans();
		
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.advanced_search_layout, null);
		
		View transportMeansLayout = view.findViewById(R.id.transportMeansLayout);
		View veloLayout = view.findViewById(R.id.veloLayout);
		View bfrShowLayout = view.findViewById(R.id.bfrShowLayout);
		View alternativeServiceLayout = view.findViewById(R.id.alternativeServiceLayout);
		View alternativeStopsLayout = view.findViewById(R.id.alternativeStopsLayout);
		mTransportMeansText = (TextView) view.findViewById(R.id.meansTextViewSelected);
		
		final CheckBox veloCheck = (CheckBox) view.findViewById(R.id.veloCheck);
		final CheckBox alternativeServiceCheck = (CheckBox) view.findViewById(R.id.alternativeServiceCheck);
		final CheckBox alternativeStopsCheck = (CheckBox) view.findViewById(R.id.alternativeStopsCheck);
		final CheckBox bfrShowCheck = (CheckBox) view.findViewById(R.id.bfrShowheck);
		final RadioButton bfr0Radio = (RadioButton) view.findViewById(R.id.bfr0Check);
		final RadioButton bfr1Radio = (RadioButton) view.findViewById(R.id.bfr1Check);
		final RadioButton bfr2Radio = (RadioButton) view.findViewById(R.id.bfr2Check);
		final RadioButton bfr3Radio = (RadioButton) view.findViewById(R.id.bfr3Check);
		
		// Checked states are set here, before any change listener is attached, so loading the
		// stored values does not write anything back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean selectedVelo = prefs.getBoolean("PREF_MEANS_VELO", false);
		veloCheck.setChecked(selectedVelo);
		
		boolean showBfr = prefs.getBoolean("PREF_ADVANCEDSEARCH_BFR_SHOW", false);
		bfrShowCheck.setChecked(showBfr);
		
		boolean showAlternativeService = prefs.getBoolean("PREF_ALTERNATIVE_SERVICE", false);
		alternativeServiceCheck.setChecked(showAlternativeService);
		
		boolean showAlternativeStops = prefs.getBoolean("PREF_ALTERNATIVE_STOPS", false);
		alternativeStopsCheck.setChecked(showAlternativeStops);
		
		int bfrCheckIndex = prefs.getInt("PREF_MEANS_BFR", 0);
		// Any stored index other than 1, 2 or 3 selects the first radio button, whether it is the
		// default 0 or an out-of-range value such as 7.
		if (bfrCheckIndex == 1)
			bfr1Radio.setChecked(true);
		else if (bfrCheckIndex == 2)
			bfr2Radio.setChecked(true);
		else if (bfrCheckIndex == 3)
			bfr3Radio.setChecked(true);
		else
			bfr0Radio.setChecked(true);
		
		// Called here as well as in onResume so the label is filled as soon as the view is built.
		updateTransportMeans();
		
		transportMeansLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TransportMeansFragment fragment = new TransportMeansFragment();
				Bundle bundle = new Bundle();
		        // The opened fragment receives the key name "meansPref" as its argument, the same
		        // key that updateTransportMeans reads.
		        bundle.putString("EXTRA_PREF_TRANSPORTMEANS_ID", "meansPref");
		        fragment.setArguments(bundle);
		        
		        ((AbstractTabFragmentActivity)getActivity()).startFragment(fragment);
			}
		});
		
		veloLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row toggles the check box, and the box's own listener
				// then persists the new state; the other three rows follow the same pattern.
				veloCheck.toggle();
			}
		});
		veloCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				persistValue(isChecked, "PREF_MEANS_VELO");
			}
		});
		
		bfrShowLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bfrShowCheck.toggle();
			}
		});
		bfrShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				persistValue(isChecked, "PREF_ADVANCEDSEARCH_BFR_SHOW");
				// Turning the check box off forces the radio selection back to index 0, which
				// fires the first radio button's listener, and that listener stores 0.
				if (!isChecked && !bfr0Radio.isChecked())
					bfr0Radio.setChecked(true);
			}
		});
		
		alternativeServiceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alternativeServiceCheck.toggle();
			}
		});
		alternativeServiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				persistValue(isChecked, "PREF_ALTERNATIVE_SERVICE");
			}
		});
		
		alternativeStopsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alternativeStopsCheck.toggle();
			}
		});
		alternativeStopsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				persistValue(isChecked, "PREF_ALTERNATIVE_STOPS");
			}
		});
		
		bfr0Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A listener writes only when its button becomes checked, so the key holds the
				// index of the button just selected.
				if (isChecked)
					persistValue(0, "PREF_MEANS_BFR");
			}
		});
		
		bfr1Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					persistValue(1, "PREF_MEANS_BFR");
					// Choosing a non-zero index switches the show check box on if it is off. The
					// check box listener then stores true and, because the box is now checked,
					// leaves the radio selection alone, so the two listeners do not call each
					// other in a loop.
					if (!bfrShowCheck.isChecked())
						bfrShowCheck.setChecked(true);
				}
			}
		});
		
		bfr2Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					persistValue(2, "PREF_MEANS_BFR");
					if (!bfrShowCheck.isChecked())
						bfrShowCheck.setChecked(true);
				}
			}
		});
		
		bfr3Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					persistValue(3, "PREF_MEANS_BFR");
					if (!bfrShowCheck.isChecked())
						bfrShowCheck.setChecked(true);
				}	
			}
		});
		
		// Without this the fragment's onCreateOptionsMenu would not be called and the done item
		// would not appear.
		setHasOptionsMenu(true);
		
		Netmetrix.registerView("transportfilter", getActivity());
		
		return view;
	}
	
	/**
	 * Maps the stored value to a label. 1023, which is also the default when nothing is stored,
	 * shows the "all" text in the normal typeface. 0 shows "none", 303 shows the train-only text,
	 * and any other value, such as 5, shows the limited text. Each of these is bold, so only the
	 * unrestricted setting appears plain.
	 */
	void updateTransportMeans() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int result = prefs.getInt("meansPref", 1023);
		
		if (result == 1023) {
			mTransportMeansText.setText(getResources().getString(R.string.all));
			mTransportMeansText.setTypeface(Typeface.DEFAULT);
		} else if (result == 0) {
			mTransportMeansText.setText(getResources().getString(R.string.none));
			mTransportMeansText.setTypeface(Typeface.DEFAULT_BOLD);
		} else if (result == 303) {
			mTransportMeansText.setText(getResources().getString(R.string.transportMeansTrainOnly));
			mTransportMeansText.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			mTransportMeansText.setText(getResources().getString(R.string.transportMeansLimited));
			mTransportMeansText.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
	
	void persistValue(int value, String persistenceId) {
		
		// Both overloads write a single key and call commit, which saves synchronously on the
		// calling thread before it returns.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(persistenceId, value);
		editor.commit();
	}
	
	void persistValue(boolean value, String persistenceId) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(persistenceId, value);
		editor.commit();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.transport_means_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {   	
        boolean returnValue = true;
        // The done item behaves like the back button and reports the event as handled; every other
        // item is passed to the superclass.
        if (item.getItemId() == R.id.menu_done) {
        	getActivity().onBackPressed();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }
}
