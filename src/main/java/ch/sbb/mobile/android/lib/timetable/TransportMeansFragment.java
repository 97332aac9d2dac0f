package ch.sbb.mobile.android.lib.timetable;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;

/**
 * Lists the ten means of transport with checkboxes. The adapter toggles bit n of the int
 * preference named by EXTRA_PREF_TRANSPORTMEANS_ID and commits at once, so the next search (and
 * the calling screen on resume) reads the new mask; this fragment stores nothing itself.
 */
public class TransportMeansFragment extends Fragment {

	/**
	 * Argument key that names the preference to edit; when it is absent, the fragment edits
	 * "meansPref".
	 */
	private static final String EXTRA_PREF_TRANSPORTMEANS_ID = "EXTRA_PREF_TRANSPORTMEANS_ID";

	/**
	 * "meansPref" for the timetable search, "meansPrefAbfahrt" for departures.
	 */
	String mPrefId = "meansPref";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate. A missing argument bundle or a null value keeps the default
		// preference name.
		if (getArguments() != null && getArguments().getString(EXTRA_PREF_TRANSPORTMEANS_ID) != null) {
			mPrefId = getArguments().getString(EXTRA_PREF_TRANSPORTMEANS_ID);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_view_layout, container, false);

		((TextView) v.findViewById(R.id.screenTitle)).setText(R.string.transportMeansTitle);

		// Row n of the array is bit n of the mask, in the order of the HAFAS product classes.
		String[] means = getResources().getStringArray(R.array.transport_means);
		ListView list = (ListView) v.findViewById(R.id.tableList);
		// The adapter gets the preference name, because it reads and writes the mask itself.
		list.setAdapter(new TransportMeansAdapter(getActivity(), R.layout.advanced_search_item, means, mPrefId));

		// Without this call onCreateOptionsMenu is never called, and the done item does not
		// appear.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.transport_means_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// The selection is already saved by the adapter, so done only leaves the screen.
		if (item.getItemId() == R.id.menu_done) {
			// Leaves through the activity's back handling, the same way as the back key.
			getActivity().onBackPressed();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
