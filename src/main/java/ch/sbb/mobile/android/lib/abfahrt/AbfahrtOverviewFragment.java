/*
 * Renders the departure or arrival board held in one AbfahrtResultSuccess. The result comes in as
 * a serializable argument and is re-read from saved state in onCreateView. onCreateView fills the
 * header and then adds one row per journey through createRow, which takes either the departure or
 * the arrival fields of the main stop; setUtilization sets the two load icons. A row tap starts
 * QueryLineInformationTaskSTB with the host cast to AbstractTabFragmentActivity, so the fragment
 * works only inside such an activity. The options menu saves the board as a favourite through
 * FavoritesJourneyDatabase.
 */
package ch.sbb.mobile.android.lib.abfahrt;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.journey.AbfahrtResultSuccess;
import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.WrappedDateTime;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows the departure or arrival board of one STB query: one row per journey with time, train,
 * direction, platform and delay. Tapping a row loads the line information of that journey.
 */
public class AbfahrtOverviewFragment extends Fragment {

	/**
	 * The name of the {@link AbfahrtResultSuccess} in the arguments bundle.
	 */
	private static final String BUNDLE_JOURNEYS = "journeys";

	/**
	 * Null when there is neither an argument nor a saved value; the view then stays unfilled and
	 * the options menu is never enabled.
	 */
	AbfahrtResultSuccess mResult;

	public AbfahrtOverviewFragment() {
	}

	@Override
	public void onCreate(Bundle savedState) {
		// The arguments are only the first source; a value in the saved state replaces this one
		// later in onCreateView.
		if (getArguments() != null) {
			mResult = (AbfahrtResultSuccess) getArguments().getSerializable(BUNDLE_JOURNEYS);
		}
		super.onCreate(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Saved under the argument key so onCreateView finds it. A null mResult is saved as null,
		// and onCreateView then keeps the value from the arguments.
		savedState.putSerializable(BUNDLE_JOURNEYS, mResult);
		super.onSaveInstanceState(savedState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// The saved state wins over the arguments, but only when it actually holds a result.
		if (savedState != null && savedState.getSerializable(BUNDLE_JOURNEYS) != null) {
			mResult = (AbfahrtResultSuccess) savedState.getSerializable(BUNDLE_JOURNEYS);
		}
		View view = inflater.inflate(R.layout.abfahrt_overview, container, false);

		TextView title = (TextView) view.findViewById(R.id.abfahrtOverviewTitle);
		TextView direction = (TextView) view.findViewById(R.id.abfahrtOverviewDirection);
		TextView date = (TextView) view.findViewById(R.id.abfahrtOverviewDate);
		TextView empty = (TextView) view.findViewById(R.id.abfahrtOverviewEmpty);
		LinearLayout table = (LinearLayout) view.findViewById(R.id.abfahrtOverviewTable);

		// The layout is returned unfilled and setHasOptionsMenu is skipped, so the favourite item,
		// which reads mResult, is never offered.
		if (mResult == null) {
			return view;
		}
		setHasOptionsMenu(true);

		// Declared final because every row's click listener captures it, together with that row's
		// journey.
		final boolean isDeparture = mResult.isDepartue();
		String station = mResult.getAbAn() != null ? mResult.getAbAn().getName() : "";
		title.setText(getString(isDeparture ? R.string.abfahrt_overview_departures : R.string.abfahrt_overview_arrivals, station));

		// The direction line is only shown when the board was filtered by a direction.
		if (mResult.getRichtung() != null && mResult.getRichtung().getName().length() > 0) {
			direction.setText(getString(R.string.abfahrt_overview_direction, mResult.getRichtung().getName()));
			direction.setVisibility(View.VISIBLE);
		} else {
			direction.setVisibility(View.GONE);
		}

		date.setText(DateFormatUtil.formatDateWithLongWeekdayAndTime(mResult.getInitialDateTime(), mResult.getInitialDateTime(), getActivity()));

		List<JourneyTransportSTB> journeys = mResult.getJourneys();
		// getJourneys must not return null. An empty list shows the empty text and adds no rows.
		empty.setVisibility(journeys.isEmpty() ? View.VISIBLE : View.GONE);
		for (final JourneyTransportSTB journey : journeys) {
			View row = createRow(inflater, table, journey, isDeparture);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap builds and runs a new task for that row's journey. The cast throws
					// if the host is not an AbstractTabFragmentActivity.
					QueryLineInformationTaskSTB.createInstance(journey, isDeparture,
							(AbstractTabFragmentActivity) getActivity()).execute(new Void[0]);
				}
			});
			table.addView(row);
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.abfahrt_overview_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Saves the board (station, direction, means of transport, departure or arrival) as a
	 * favourite; the favourites tab opens the departures form with these values.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than the favourite go on to the default handling.
		if (item.getItemId() != R.id.menu_favorite) {
			return super.onOptionsItemSelected(item);
		}
		String richtung = mResult.getRichtung() != null ? mResult.getRichtung().convertToString() : "";
		// The means filter comes from the current preference, not from the shown result; 1023 is
		// the value used when the preference was never written.
		int means = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("meansPrefAbfahrt", 1023);
		String abAn = mResult.getAbAn() != null ? mResult.getAbAn().convertToString() : "";
		// Both calendars are the moment of saving, since the board itself keeps no chosen time in
		// the favourite.
		FavoritesJourneyDatabase.getInstance(getActivity()).insertFavoriteAbfahrt(abAn,
				richtung, new GregorianCalendar(), new GregorianCalendar(), means, mResult.isDepartue());
		Toast.makeText(getActivity(), getString(R.string.favoriteBoardSaved), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Builds the row of one journey. For an arrival board the arrival time, platform and delay of
	 * the main stop are shown, otherwise the departure ones.
	 */
	private View createRow(LayoutInflater inflater, ViewGroup parent, JourneyTransportSTB journey, boolean isDeparture) {
		View row = inflater.inflate(R.layout.abfahrt_overview_item, parent, false);

		ImageView icon = (ImageView) row.findViewById(R.id.abfahrtItemIcon);
		TextView time = (TextView) row.findViewById(R.id.abfahrtItemTime);
		TextView train = (TextView) row.findViewById(R.id.abfahrtItemTrain);
		TextView direction = (TextView) row.findViewById(R.id.abfahrtItemDirection);
		TextView platform = (TextView) row.findViewById(R.id.abfahrtItemPlatform);
		TextView delay = (TextView) row.findViewById(R.id.abfahrtItemDelay);
		TextView info = (TextView) row.findViewById(R.id.abfahrtItemInfo);
		ImageView utilFirst = (ImageView) row.findViewById(R.id.abfahrtItemUtilFirst);
		ImageView utilSecond = (ImageView) row.findViewById(R.id.abfahrtItemUtilSecond);

		Stop mainStop = journey.getMainStop();

		icon.setImageResource(ResourceUtil.getTransportIcon(journey, false));
		time.setText(journey.getBaseDate() != null ? DateFormatUtil.formatTime(journey.getBaseDate()) : "");
		train.setText(journey.getTrainText(JourneyTransportSTB.FORMATTED_NAME_VMAKURZ));
		direction.setText(journey.getDirectionAttribute() != null ? journey.getDirectionAttribute().getNormal() : "");

		// A changed platform is preferred and shown in red.
		String plannedPlatform = isDeparture ? mainStop.getDeparturePlatform() : mainStop.getArrivalPlatform();
		String changedPlatform = isDeparture ? mainStop.getChangedDeparturePlatform() : mainStop.getChangedArrivalPlatform();
		// The changed platform takes precedence and turns red. With neither platform the text is
		// cleared. The row is freshly inflated, so the colour needs no reset in the other
		// branches.
		if (changedPlatform != null) {
			platform.setText(getString(R.string.abfahrt_overview_platform, changedPlatform));
			platform.setTextColor(ResourceUtil.RED_COLOR);
		} else if (plannedPlatform != null) {
			platform.setText(getString(R.string.abfahrt_overview_platform, plannedPlatform));
		} else {
			platform.setText("");
		}

		WrappedDateTime planned = isDeparture ? mainStop.getDepartureDate() : mainStop.getArrivalDate();
		WrappedDateTime changed = isDeparture ? mainStop.getChangedDepartureDate() : mainStop.getChangedArrivalDate();
		// A failure of the whole journey, or at the shown side of the main stop, replaces any
		// delay. The delay line is hidden unless both the planned and the changed time exist.
		if (journey.isFailure() || (isDeparture ? mainStop.isFailureAtDep() : mainStop.isFailureAtArr())) {
			delay.setText(R.string.failure);
		} else if (planned != null && changed != null) {
			delay.setText(ResourceUtil.getFormattedDelay(planned, changed, getActivity(), false));
		} else {
			delay.setVisibility(View.GONE);
		}

		// The most important message of the journey is shown below the train.
		List<Info> infos = journey.getInfoListPrioritySorted();
		// Only the header of the first info in the priority-sorted list is shown. The line is
		// hidden when the list is null or empty, or that header is null.
		if (infos != null && !infos.isEmpty() && infos.get(0).getHeader() != null) {
			info.setText(infos.get(0).getHeader());
		} else {
			info.setVisibility(View.GONE);
		}

		setUtilization(utilFirst, journey.getUtilizationFirst());
		setUtilization(utilSecond, journey.getUtilizationSecond());

		return row;
	}

	private void setUtilization(ImageView view, Stop.Utilization utilization) {
		// A null utilization and a resource lookup returning -1 both hide the icon. For example, a
		// null utilization gives res = -1, so the view is set to GONE.
		int res = utilization != null ? ResourceUtil.getUtilizationResource(utilization) : -1;
		if (res != -1) {
			view.setImageResource(res);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
