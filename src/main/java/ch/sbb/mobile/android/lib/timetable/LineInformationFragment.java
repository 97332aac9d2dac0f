/*
 * Shows one train run as a table of its stops with a header, message rows and a legend, and moves
 * a marker for the train's current position along those stops in a progress view. The line, the
 * journey, the boarding and alighting station names and their locations come from the fragment
 * arguments in onCreate, or from saved state in onCreateView. updateLineInfo turns them into the
 * pass list, the start and end indices, the header and the table. While the fragment is resumed, a
 * chain of one-second TrainPositionUpdater tasks recomputes the position from the stop times. The
 * refresh menu item starts an UpdateLineInformationTask that queries the line again behind a
 * progress dialog, then either rebuilds the view from the new Line or shows an error dialog built
 * by getDialog.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyAttribute;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.Line;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;
import ch.sbb.mobile.android.lib.util.BackgroundTask;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;
import ch.sbb.mobile.android.lib.util.WrappedDateTime;
import ch.sbb.mobile.android.lib.util.WrappedLocation;
import ch.sbb.mobile.android.lib.util.view.LineProgressView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LineInformationFragment extends Fragment {

	/**
	 * The same keys are used for the fragment arguments read in onCreate and for the saved state
	 * written in onSaveInstanceState and read in onCreateView.
	 */
	public static final String BUNDLE_LINE = "line";
    public static final String BUNDLE_JOURNEY = "journey";
    public static final String BUNDLE_FROM = "from";
    public static final String BUNDLE_TO = "to";
    public static final String BUNDLE_FROM_LOCATION = "from_loc";
    public static final String BUNDLE_TO_LOCATION = "to_loc";

	/**
	 * Passed to ResourceUtil.addMessageView with each message row that updateHeader adds.
	 */
	private static final int ITEMS_AFTER_MSGS = 1; // messagelayout has textview "Gültigkeit" at the bottom
	
	/**
	 * While this is null, updateLineInfo skips the header and the table, and generatePassList
	 * leaves mPassList as it was.
	 */
	private Line mLine;
	private JourneyTransport mJourney;
	
	/**
	 * The stops of mLine's journey, in order. Its indices are shared by _startIndex/_endIndex, the
	 * ServiceDays from/to values, the JourneyAttribute from/to values and the position math in
	 * calculateTrainPosition.
	 */
	private List<Stop> mPassList;
	private LinearLayout mTable;
	LineProgressView mLineProgress;
	/**
	 * -1 means no name was given or no stop matched it. Only when both indices are found does
	 * updateTable grey out the stops outside the range.
	 */
	private int _startIndex = -1, _endIndex = -1;
	private String mFrom = null;
	private String mTo = null;
	private WrappedLocation mFromLocation = null;
	private WrappedLocation mToLocation = null;
	/**
	 * Reset and recomputed by each updateTable run. It becomes true as soon as any stop has a
	 * known first or second class utilization, and is then passed to the legend.
	 */
	private boolean mHasOccupancy = false;

	View mView = null;
	/**
	 * Holds the most recent task in the position chain. Each finished run replaces it with its
	 * successor, so onPause always cancels the pending one.
	 */
	TrainPositionUpdater mUpdater;
	/**
	 * Holds at most one reload at a time. refresh cancels the previous task first, and the field
	 * is cleared when a task finishes or when its progress dialog is cancelled.
	 */
	UpdateLineInformationTask mUpdateLineTask;
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putSerializable(BUNDLE_LINE, mLine);
		outState.putSerializable(BUNDLE_JOURNEY, mJourney);
		outState.putString(BUNDLE_FROM, mFrom);
		outState.putString(BUNDLE_TO, mTo);
		outState.putSerializable(BUNDLE_FROM_LOCATION, mFromLocation);
		outState.putSerializable(BUNDLE_TO_LOCATION, mToLocation);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(final Bundle bundle) {
		// The arguments give the initial values. onCreateView runs later and overwrites them with
		// any saved state.
		if (getArguments() != null) {
            mLine = (Line) getArguments().getSerializable(BUNDLE_LINE);
            mJourney = (JourneyTransport) getArguments().getSerializable(BUNDLE_JOURNEY);
            mFrom = getArguments().getString(BUNDLE_FROM);
            mTo = getArguments().getString(BUNDLE_TO);
            mFromLocation = (WrappedLocation) getArguments().getSerializable(BUNDLE_FROM_LOCATION);
            mToLocation = (WrappedLocation) getArguments().getSerializable(BUNDLE_TO_LOCATION);
        }
		super.onCreate(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Saved state takes priority over the arguments, so values set through setLine after
		// creation survive a recreation.
		if (savedInstanceState != null) {
			// Restore last state.
			mLine = (Line) savedInstanceState.getSerializable(BUNDLE_LINE);
			mJourney = (JourneyTransport) savedInstanceState.getSerializable(BUNDLE_JOURNEY);
			mFrom = savedInstanceState.getString(BUNDLE_FROM);
			mTo = savedInstanceState.getString(BUNDLE_TO);
			mFromLocation = (WrappedLocation) savedInstanceState.getSerializable(BUNDLE_FROM_LOCATION);
			mToLocation = (WrappedLocation) savedInstanceState.getSerializable(BUNDLE_TO_LOCATION);
		}

		mView = inflater.inflate(R.layout.line_information, container, false);
		mTable = (LinearLayout) mView.findViewById(R.id.segmentTable);
		mLineProgress = (LineProgressView) mView.findViewById(R.id.lineProgress);
		((TextView)mView.findViewById(R.id.legendTitleText)).setText(R.string.bemerkungen);
		// Must run after mTable and mLineProgress are looked up, because updateTable fills both
		// views.
		updateLineInfo();

        // Without this the fragment's onCreateOptionsMenu would not be called, and the refresh
        // item would not appear.
        setHasOptionsMenu(true);
		return mView;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_refresh) {
            refresh();
            return true;
        } else {
            // Every other item goes to the hosting activity. The cast assumes the host is an
            // AbstractTabFragmentActivity.
            return ((AbstractTabFragmentActivity) getActivity()).onOptionsItemSelected(item);
        }
    }

    public void refresh() {
        // Cancelling first keeps at most one reload running. The new task queries the same
        // mJourney and is executed with the window's decor view.
        if(mUpdateLineTask != null) {
            mUpdateLineTask.cancel();
        }

        mUpdateLineTask = new UpdateLineInformationTask(mJourney, (AbstractTabFragmentActivity) getActivity());
        mUpdateLineTask.execute(getActivity().getWindow().getDecorView());
    }

	/**
	 * The order matters. findStopIndex searches mPassList, so the list must be generated first,
	 * and the header and table need both the list and the indices. An index is only recomputed
	 * when its station name is set; otherwise it keeps its earlier value.
	 */
	public void updateLineInfo() {
		generatePassList();
		
		if (mFrom != null) 
			_startIndex = findStopIndex(mFrom);
		
		if (mTo != null) 
			_endIndex = findStopIndex(mTo);
		
		if (mLine != null) {
			updateHeader();
			updateTable();
			if (mLineProgress != null) {
				mLineProgress.invalidate();
				mLineProgress.requestLayout();
			}
		}
	}
	
	/**
	 * Switches the header labels by orientation and screen density, and rebuilds the table and
	 * progress view only below 140 dpi or when refresh is true. For example, portrait at 120 dpi
	 * gives the short occupancy label and a rebuild, while portrait at 240 dpi with refresh false
	 * gives the medium label and leaves the table untouched.
	 */
	public void refreshView(boolean isPortrait, boolean refresh) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("LineInformation", "Density (dpi): " + metrics.densityDpi);
		
		if (isPortrait) {
			((TextView)mView.findViewById(R.id.platformHeaderText)).setText(R.string.platform_medium);

			if(metrics.densityDpi < 140) {
				((TextView)mView.findViewById(R.id.occHeaderText)).setText(R.string.occupancy_short);
			} else {
				((TextView)mView.findViewById(R.id.occHeaderText)).setText(R.string.occupancy_medium);
			}
		} else {
			((TextView)mView.findViewById(R.id.occHeaderText)).setText(R.string.occupancy);
			((TextView)mView.findViewById(R.id.platformHeaderText)).setText(R.string.platform_long);
		}
		if (metrics.densityDpi < 140 || refresh) {
			updateTable();
			mLineProgress.invalidate();
			mLineProgress.requestLayout();
		}
	}

	/**
	 * Only stores the line. The caller must run updateLineInfo to rebuild the view, as
	 * UpdateLineInformationTask does.
	 */
	public void setLine(final Line line) {
		mLine = line;
	}

	@Override
	public void onStart() {
		// Registers a page view under "routeinformation" each time the fragment starts.
		Netmetrix.registerView("routeinformation", getActivity());
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Draws the current position at once, then starts the one-second update chain, so the
		// marker does not wait for the first tick.
		mLineProgress.setProgress(calculateTrainPosition());
		mUpdater = new TrainPositionUpdater((AbstractTabFragmentActivity) getActivity());
		mUpdater.execute(getActivity().getWindow().getDecorView());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the chain and drops the reference; onResume starts a fresh updater.
		if (mUpdater != null) {
			mUpdater.cancel();
			mUpdater = null;
		}
	}
	
	private void generatePassList() {
		if(mLine != null) {
			mPassList = mLine.getJourney().getPassList();
		}
	}
	
	/**
	 * Linear search comparing each stop's connection point name exactly. With duplicate names the
	 * first match wins, and -1 means no match. For example, with a pass list A, B, C, the name "B"
	 * gives 1.
	 */
	private int findStopIndex(final String connectionPoint) {
		int index = 0;
		for(Stop stop : mPassList) {
			if (stop.getConnectionPoint().getName().equals(connectionPoint)) {
				if (Log.isLoggable("sbbmobile", Log.DEBUG))
					Log.i("LineInfo", "Station " + connectionPoint + " has index " + index);
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * Fills the from/to fields and their map listeners, the date, the train text and the service
	 * days, then rebuilds the message rows and sets the accessibility description of the header.
	 */
	private void updateHeader() {
		
		String serviceDaysString;
		TextView fromValue = (TextView) mView.findViewById(R.id.connectionOverviewFrom);
		TextView toValue = (TextView) mView.findViewById(R.id.connectionOverviewTo);
		TextView dateValue = (TextView) mView.findViewById(R.id.connectionOverviewDate);
		TextView timeValue = (TextView) mView.findViewById(R.id.connectionOverviewTime);
		TextView timeText = (TextView) mView.findViewById(R.id.Time);
		TextView durationValue = (TextView) mView.findViewById(R.id.durationServiceDaysText);
		RelativeLayout fromLayout = (RelativeLayout) mView.findViewById(R.id.FromLayout);
		RelativeLayout toLayout = (RelativeLayout) mView.findViewById(R.id.ToLayout);
		RelativeLayout headerLayout = (RelativeLayout) mView.findViewById(R.id.connectionsHeader);
		
		fromValue.setText(mFrom + "  ");
		toValue.setText(mTo);
		// Both stored locations must be set here, because get() is called on them directly to
		// build the map click listeners.
		fromLayout.setOnClickListener(TimetableUtils.getMapClickListener(mFromLocation.get(), mFrom, TimetableFragment.StationInputType.FROM, fromLayout, (AbstractTabFragmentActivity) getActivity()));
		toLayout.setOnClickListener(TimetableUtils.getMapClickListener(mToLocation.get(), mTo, TimetableFragment.StationInputType.TO, toLayout, (AbstractTabFragmentActivity) getActivity()));

		dateValue.setText(DateFormatUtil.formatDate(mLine.getJourney().getDeparture().getDepartureDate().get()));
		
		timeText.setText(R.string.fahrt);
		timeValue.setText(mLine.getJourney().getTrainText(JourneyTransport.FORMATTED_NAME_VMAKURZ_LINIE));
		serviceDaysString = getServiceDays();
		durationValue.setText(serviceDaysString);
		
		LinearLayout messageLayout = (LinearLayout) mView.findViewById(R.id.messageLayout);
		// Remove messages View independent durationServiceDays
		int childCount = messageLayout.getChildCount();
		// Walks backwards so that removing a child does not shift the children still to be
		// visited. Every row except the service days text is removed, so repeated calls do not
		// duplicate messages.
		for (int index = childCount-1; index >= 0; index--) {
			View child = messageLayout.getChildAt(index);
			if (child.getId() != R.id.durationServiceDaysText) {
				messageLayout.removeViewAt(index);
			}
		}

        // Message rows are added in a fixed order: extraordinary passages, extraordinary stops,
        // delay, platform change, then one row per info entry.
        if (mLine.hasPassageStops()) {
            String passage = StringUtil.listToString(mLine.getPassageStops(), ",");
            String message = getString(R.string.ausserordentlicheDurchfahrtIn) + " " + passage;
            ResourceUtil.addMessageView(R.drawable.sbb_rt_durchfahrt, message, null, messageLayout, ITEMS_AFTER_MSGS, getActivity());
        }
        
        if (mLine.hasNewStops()) {
        	String newStops = StringUtil.listToString(mLine.getNewStops(), ",");
        	String message = getString(R.string.ausserordentlicherHaltIn) + " " + newStops;
        	ResourceUtil.addMessageView(R.drawable.sbb_rt_halt, message, null, messageLayout, ITEMS_AFTER_MSGS, getActivity());
        }
        
        if (mLine.isDelayed()) {
        	ResourceUtil.addMessageView(R.drawable.sbb_rt_gleiswechsel, R.string.messageDelayed, messageLayout, ITEMS_AFTER_MSGS, getActivity());
        }
        
        if (mLine.hasPlatformChange()) {
        	ResourceUtil.addMessageView(R.drawable.sbb_rt_gleiswechsel, R.string.messagePlatformChange, messageLayout, ITEMS_AFTER_MSGS, getActivity());
        }
        	
		for (Info info : mLine.getInfoList()) {
			// Each info view is inserted at childCount-1, just before the current last child, so
			// the infos keep their list order above that final row.
			messageLayout.addView(ResourceUtil.getHimMessageView(info, getActivity()), messageLayout.getChildCount()-1);
		}
		
		// Joins label/value pairs into a single content description for screen readers. The from
		// value still carries the two trailing spaces set above.
		StringBuilder sb = new StringBuilder();
		sb.append(this.getString(R.string.from)).append(" ").append(fromValue.getText()).append(" ");
		sb.append(this.getString(R.string.to)).append(" ").append(toValue.getText()).append(" ");
		sb.append(this.getString(R.string.date)).append(" ").append(dateValue.getText()).append(" ");
		sb.append(this.getString(R.string.time)).append(" ").append(timeValue.getText());
		headerLayout.setContentDescription(sb);
		
	}
	
	/**
	 * Returns an empty string when the line has no service days. Otherwise each entry starts with
	 * two newlines. Regular days are preferred, with any irregular days on the next line; if only
	 * irregular days exist, they take the regular position. For example, regular "Mo-Fr" with from
	 * 0 and to 3 on a five-stop list A..E gives "\n\n" + runs text + " Mo-Fr A -> D".
	 */
	private String getServiceDays() {
		String result;
		if(mLine.getServiceDays() == null){
			result = "";
		} else {
			StringBuilder sb = new StringBuilder();
			for (Line.ServiceDays serviceDays : mLine.getServiceDays()) {
				sb.append("\n\n");
				if (serviceDays.regularServiceDays != null && serviceDays.regularServiceDays.length() != 0) {
					sb.append(this.getString(R.string.runs)).append(" ").append(serviceDays.regularServiceDays);
					// The stop range is appended only when both indices fall inside the pass list,
					// which keeps get() from going out of bounds.
					if (serviceDays.from >= 0 && serviceDays.to >= 0 
							&& serviceDays.from < mPassList.size()
							&& serviceDays.to < mPassList.size()) {
						sb.append(" ").append(mPassList.get(serviceDays.from).getConnectionPoint().getName()).append(" -> ").append(mPassList.get(serviceDays.to).getConnectionPoint().getName());
					}
					if (serviceDays.irregularServiceDays != null && serviceDays.irregularServiceDays.length() > 0) {
						sb.append("\n").append(serviceDays.irregularServiceDays);
					}
				} else if (serviceDays.irregularServiceDays != null && serviceDays.irregularServiceDays.length() > 0) {
					sb.append(this.getString(R.string.runs)).append(" ").append(serviceDays.irregularServiceDays);
					if (serviceDays.from >= 0 && serviceDays.to >= 0
							&& serviceDays.from < mPassList.size()
							&& serviceDays.to < mPassList.size()) {
						sb.append(" ").append(mPassList.get(serviceDays.from).getConnectionPoint().getName()).append(" -> ").append(mPassList.get(serviceDays.to).getConnectionPoint().getName());
					}
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Clears the table and the progress view's station points, then adds one row and one divider
	 * per stop. Each row is registered with the progress view, and the legend is updated at the
	 * end.
	 */
	private void updateTable() {
		mTable.removeAllViews();
		
		mHasOccupancy = false;
		mLineProgress.removeAllViews();
	
		int index = 0;
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Stop stop : mPassList) {
			boolean disabled = false;
			boolean isStartOrEnd = false;
			
			// A stop is greyed out only when both indices are known and it lies outside them. For
			// example, with start 2 and end 5, stops 1 and 6 are grey and stops 2 to 5 stay
			// normal.
			if ((_startIndex != -1 && _endIndex != -1)
					&& (index < _startIndex || index > _endIndex)) {
				disabled = true;
			}
			
			// The from stop and the to stop are both shown in bold.
			if (index == _startIndex || index == _endIndex) {
				isStartOrEnd = true;
			}
			
			LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.line_information_item, null);
			TextView stationField = (TextView) itemLayout.findViewById(R.id.stationText);
			TextView arrField = (TextView) itemLayout.findViewById(R.id.arrText);
			TextView arrLateField = (TextView) itemLayout.findViewById(R.id.arrLateText);
			TextView depField = (TextView) itemLayout.findViewById(R.id.depText);
			TextView depLateField = (TextView) itemLayout.findViewById(R.id.depLateText);
			
			TextView platformField = (TextView) itemLayout.findViewById(R.id.platformText);
			LinearLayout occLayout = (LinearLayout) itemLayout.findViewById(R.id.occupancyLayout);
			LinearLayout lateLayout = (LinearLayout) itemLayout.findViewById(R.id.lateRow);
			
			if (disabled) {
				stationField.setTextColor(Color.GRAY);
				arrField.setTextColor(Color.GRAY);
				depField.setTextColor(Color.GRAY);
				platformField.setTextColor(Color.GRAY);
			}
			
			if (isStartOrEnd) {
				stationField.setTypeface(Typeface.DEFAULT_BOLD);
				arrField.setTypeface(Typeface.DEFAULT_BOLD);
				depField.setTypeface(Typeface.DEFAULT_BOLD);
				platformField.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			String stationText = stop.getConnectionPoint().getName();
			String arrivalText = "";
			String departureText = "";
			String platform = "";
			
			if (stop.getDepartureDate() != null)
				departureText = DateFormatUtil.formatTime(stop.getDepartureDate().get());
			
			if (stop.getArrivalDate() != null)
				arrivalText = DateFormatUtil.formatTime(stop.getArrivalDate().get());
			
			// The departure platform is preferred over the arrival platform. A changed platform
			// below overrides both and is shown in red bold.
			if(stop.getDeparturePlatform() != null) {
				platform = stop.getDeparturePlatform();
			} else if (stop.getArrivalPlatform() != null) {
				platform = stop.getArrivalPlatform();
			}
			
			boolean highlightPlatform = false;
			if(stop.getChangedDeparturePlatform() != null ) {
				platform = stop.getChangedDeparturePlatform();
				highlightPlatform = true;
			} else if(stop.getChangedArrivalPlatform() != null) {
				platform = stop.getChangedArrivalPlatform();
				highlightPlatform = true;
			}
			
			if (highlightPlatform) {
				platformField.setTextColor(ResourceUtil.RED_COLOR);
				platformField.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			// New stops show all four fields in red bold, which overrides the grey of a disabled
			// stop because the colour is set later.
			if(stop.isNew()) {
				stationField.setTextColor(ResourceUtil.RED_COLOR);
				stationField.setTypeface(Typeface.DEFAULT_BOLD);
				arrField.setTextColor(ResourceUtil.RED_COLOR);
				arrField.setTypeface(Typeface.DEFAULT_BOLD);
				depField.setTextColor(ResourceUtil.RED_COLOR);
				depField.setTypeface(Typeface.DEFAULT_BOLD);
				platformField.setTextColor(ResourceUtil.RED_COLOR);
				platformField.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			// A row is enabled only when the stop has at least one planned time. Disabled rows
			// later hide their times, platform and occupancy.
			if (stop.getDepartureDate() != null ||
					stop.getArrivalDate() != null) {
				itemLayout.setEnabled(true); 
			} else {
				itemLayout.setEnabled(false);
			}
			
			stationField.setText(stationText);
			arrField.setText(arrivalText);
			depField.setText(departureText);
			platformField.setText(platform);
			
			TextView utilFirstText = (TextView) itemLayout.findViewById(R.id.utilFirstText);
			ImageView utilFirst = (ImageView) itemLayout.findViewById(R.id.utilFirst);
			TextView utilSecondText = (TextView) itemLayout.findViewById(R.id.utilSecondText);
			ImageView utilSecond = (ImageView) itemLayout.findViewById(R.id.utilSecond);
			
			// INVISIBLE rather than GONE keeps the icon's space, so the occupancy columns stay
			// aligned across rows.
			if(stop.getUtilizationFirstClass() != Stop.Utilization.UNKNOWN) {
				mHasOccupancy = true;
				utilFirst.setImageResource(ResourceUtil.getUtilizationResource(stop.getUtilizationFirstClass()));
			} else {
				// hide icon and label when the occupancy is unknown
				utilFirst.setVisibility(View.INVISIBLE);
				utilFirstText.setVisibility(View.INVISIBLE);
			}
			
			if(stop.getUtilizationSecondClass() != Stop.Utilization.UNKNOWN){
				mHasOccupancy = true;
				utilSecond.setImageResource(ResourceUtil.getUtilizationResource(stop.getUtilizationSecondClass()));
			} else {
				// hide icon and label when the occupancy is unknown
				utilSecond.setVisibility(View.INVISIBLE);
				utilSecondText.setVisibility(View.INVISIBLE);
			}
			
			// TODO hard to understand, refactor
			if(stop.isPassage()) {
				// A passage stop shows the failure text for both departure and arrival, before any
				// per-side failure or delay check.
				depLateField.setText(R.string.failure);
			} else if(stop.isFailureAtDep()) {
				depLateField.setText(R.string.failure);
			} else if (stop.getChangedDepartureDate() != null) {
				// The delay text is derived from the planned and the changed departure time.
				String formattedDelayString = ResourceUtil.getFormattedDelay(stop.getDepartureDate(), stop.getChangedDepartureDate(), getActivity(), true);
				depLateField.setText(formattedDelayString);
			} else
				depLateField.setVisibility(View.INVISIBLE);
			
			if(stop.isPassage()) {
				arrLateField.setText(R.string.failure);
			} else if(stop.isFailureAtArr()) {
				arrLateField.setText(R.string.failure);
			} else if (stop.getChangedArrivalDate() != null) {
				String formattedDelayString = ResourceUtil.getFormattedDelay(stop.getArrivalDate(), stop.getChangedArrivalDate(), getActivity(), true);
				arrLateField.setText(formattedDelayString);
			} else
				arrLateField.setVisibility(View.INVISIBLE);
			
			
			// The whole late row is removed from the layout only when neither delay field has
			// anything to show.
			if (arrLateField.getVisibility() == View.INVISIBLE
					&& depLateField.getVisibility() == View.INVISIBLE){
				lateLayout.setVisibility(View.GONE);
			}
			
			if (!itemLayout.isEnabled()) {
				arrField.setVisibility(View.GONE);
				depField.setVisibility(View.GONE);
				platformField.setVisibility(View.GONE);
				occLayout.setVisibility(View.GONE);
			}
			
			mTable.addView(itemLayout);
			// The same row view goes into both the table and the progress view, so the progress
			// view gets one station point per stop, in pass-list order.
			mLineProgress.addStationPoint(itemLayout);

			index++;
			
			View divider = View.inflate(getActivity(), R.layout.divider, null);
			// Each divider is a full-width view one pixel high, added after its stop's row.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			mTable.addView(divider, lp);
		}
		// The legend gets the occupancy flag computed in the loop above and the attribute entries
		// from getAttributes.
		ConnectionDetailFragment.updateLegend(mView, mHasOccupancy, getAttributes(), false, false, false, getActivity());
	}

	/**
	 * Builds one legend entry per additional journey attribute. A stop range is appended unless
	 * either index is NOT_APPLICABLE or the range spans the whole pass list. For example, with six
	 * stops A..F, from 0 to 5 gives the plain name, and from 1 to 3 gives "name (B --> D)".
	 */
	private List<LegendEntry> getAttributes() {
		List<LegendEntry> usedIcons = new ArrayList<LegendEntry>();
		for(JourneyAttribute ja : mLine.getJourney().getAdditionalAttributes()) {
			String code = ja.getCode();
			StringBuilder name = new StringBuilder(ja.getNormal());
			
			boolean fromIndexIsBeginning = (ja.getFrom() == 0);
			boolean toIndexIsEnd = (ja.getTo() == mPassList.size()-1);
			boolean aboutTrip = (fromIndexIsBeginning && toIndexIsEnd) ? true : false;

			// If no (or a trip-related) start and endpoint indices are present, don't write them in the Legende.
			if ((ja.getFrom() != JourneyAttribute.NOT_APPLICABLE && ja.getTo() != JourneyAttribute.NOT_APPLICABLE) && !aboutTrip) {
				name.append(" (")
					.append(mPassList.get(ja.getFrom()).getConnectionPoint().getName())
					.append(" --> ")
					.append(mPassList.get(ja.getTo()).getConnectionPoint().getName())
					.append(")");
			}
			
			LegendEntry entry = new LegendEntry(code, name.toString());
			usedIcons.add(entry);
		}
		return usedIcons;
	}

	/**
	 * Returns 0 when there is no pass list. TrainPositionUpdater compares the position against
	 * this size to decide whether to continue.
	 */
	int getPassListSize() {
		return mPassList == null ? 0 : mPassList.size();
	}
	
	/**
	 * Returns a stop index, possibly fractional, and a failure flag. Before the first departure
	 * the result is 0, after the last arrival it is the last index, and otherwise the loop finds
	 * the stop the train is at or the segment it is on.
	 */
	LineProgressView.TrainPositionInfo calculateTrainPosition() {
		long now = DateFormatUtil.getCurrentTime();
		
		if (now < getDepMilis(0)) { // Not started yet
			return new LineProgressView.TrainPositionInfo(0, false);
		} 
		
		int passListSize = mPassList.size();
		if (now > getArrMilis(passListSize-1)) { // Already arrived
			return new LineProgressView.TrainPositionInfo(passListSize -1, false);
		}
		
		// Calculate
		int blind = 0; // Used for blind stops
		for (int currentPos = 0; currentPos < passListSize-1; ++currentPos) {
			long currDep = getDepMilis(currentPos);
			long currArr = getArrMilis(currentPos);
			
			// A missing departure yields 0 and a missing arrival yields Long.MIN_VALUE, so both
			// read as below 1 here.
			if (currDep < 1 && currArr < 1) // Stop is blind
				blind ++;

			// A stop without an arrival has Long.MIN_VALUE, so the lower bound always holds there.
			// For such a stop only the departure decides.
			if (now >= currArr && now <= currDep) { // Currently at this stop
				Stop stop = mPassList.get(currentPos);
				// && binds tighter than ||, so the flag is isFailure, or failure at both departure
				// and arrival.
				boolean inFailure = stop == null ? false : stop.isFailure() || stop.isFailureAtDep() && stop.isFailureAtArr(); 
				return new LineProgressView.TrainPositionInfo(currentPos - blind, inFailure);
			} else { // We are somehow between two stops
				int nextPos = currentPos;
				long nextArr;
				Stop currStop, nextStop;
				// Skips forward over stops with no arrival time so the interpolation spans to the
				// next real stop. The loop reads mPassList.get(nextPos) before it checks nextPos <
				// passListSize.
				do { // Find next stop where the train stops
					nextPos++;
					nextArr = getArrMilis(nextPos);
					
					nextStop = mPassList.get(nextPos);
				} while ((nextArr < 1) && nextPos < passListSize);
				
				// The train is on this segment when now lies between the current departure and the
				// next stop that has an arrival. Otherwise the outer loop moves on to the next
				// stop.
				if (now >= currDep && now <= nextArr) {
					// We are between current and next stop
					long diffTime = nextArr - currDep;
					
					currStop = mPassList.get(currentPos);
					boolean isCurrInFailure = currStop == null ? false : currStop.isFailure() || currStop.isFailureAtDep(); 
					boolean isNextInFailure = nextStop == null ? false : nextStop.isFailure() || nextStop.isFailureAtArr();
					
					// Equal times would divide by zero, so the current stop index is returned
					// instead.
					if(diffTime == 0) { // Error: times seem to be equal
						boolean anyInFailure = isCurrInFailure || isNextInFailure;
						return new LineProgressView.TrainPositionInfo(currentPos, anyInFailure);
					}
					
					// Example: currDep 10:00, nextArr 10:10, now 10:04, currentPos 2 and blind 0
					// give progress 0.4 and position 2.4.
					float progress = (float) (now - currDep) / diffTime;
					
					float pos = currentPos + progress;
					pos -= blind;
					
					boolean anyInFailure = isCurrInFailure || isNextInFailure;
					return new LineProgressView.TrainPositionInfo(pos, anyInFailure);
				}
			}
		}
		// last stop this should never be reached
		Stop stop = mPassList.get(passListSize-1);
		boolean inFailure = stop == null ? false : stop.isFailure() || stop.isFailureAtDep() && stop.isFailureAtArr(); 

		return new LineProgressView.TrainPositionInfo(passListSize-1 - blind, inFailure);
	}
	/**
	 * Prefers the changed departure time over the planned one, and returns 0 when neither exists.
	 * getArrMilis uses Long.MIN_VALUE for a missing arrival instead, which the comparisons in
	 * calculateTrainPosition depend on.
	 */
	private long getDepMilis(final int passIndex) {
		Stop s = mPassList.get(passIndex);
		WrappedDateTime planned = s.getDepartureDate();
		WrappedDateTime changed = s.getChangedDepartureDate();
		return changed != null ? changed.get().getTimeInMillis() : 
			planned != null ? planned.get().getTimeInMillis() : 0;
	}
	
	/**
	 * Because a missing arrival returns Long.MIN_VALUE, the "already arrived" check in
	 * calculateTrainPosition holds whenever the last stop has no arrival time.
	 */
	private long getArrMilis(final int passIndex) {
		Stop s = mPassList.get(passIndex);
		WrappedDateTime planned =  s.getArrivalDate();
		WrappedDateTime changed =  s.getChangedArrivalDate();
		return changed != null ? changed.get().getTimeInMillis() :
			planned != null ? planned.get().getTimeInMillis() : Long.MIN_VALUE;
	}
	
	/**
	 * Selects which dialog getDialog builds.
	 */
	enum DialogEnum {
		PROGRESS, 
		CONNECTION_ERROR, 
		ERROR;
	}

    /**
     * Message of the last SBBServiceException, shown by the ERROR dialog.
     */
    String mErrorMessage;

    /**
     * Cancelling the progress dialog cancels the running reload; the connection error dialog
     * offers to reload again.
     */
    public GenericDialogFragment getDialog(DialogEnum id) {
        // Stays null for any value not handled below, and GenericDialogFragment is then given a
        // null dialog.
        Dialog dialog = null;
        DialogInterface.OnCancelListener onCancelListener = null;
        // Shared by the cancel button of the connection error dialog and the OK button of the
        // error dialog.
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
            }
        };
        switch (id) {
        case CONNECTION_ERROR:
            AlertDialog.Builder builderConnectError = new AlertDialog.Builder(getActivity());
            builderConnectError.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
            // "Try again" dismisses the dialog and calls refresh, which starts a new reload.
            builderConnectError.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                    refresh();
                }
            });
            builderConnectError.setNegativeButton(getString(R.string.cancel), dismissListener);
            dialog = builderConnectError.create();
            break;
        case ERROR:
            AlertDialog.Builder builderError = new AlertDialog.Builder(getActivity());
            builderError.setMessage(mErrorMessage);
            builderError.setPositiveButton(getString(R.string.ok), dismissListener);
            dialog = builderError.create();
            break;
        case PROGRESS:
            ProgressDialog pdialog = new ProgressDialog(getActivity());
            pdialog.setMessage(getString(R.string.loading));
            dialog = pdialog;
            // Only the progress dialog gets a cancel listener. It cancels and clears the running
            // reload, and dismisses the dialog only when a task was running.
            onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mUpdateLineTask != null){
                        mUpdateLineTask.cancel();
                        mUpdateLineTask = null;
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                    }
                }
            };
            break;
        default:
        }

        GenericDialogFragment genericDialogFragment = new GenericDialogFragment();
        genericDialogFragment.setOnCancelListener(onCancelListener);
        genericDialogFragment.setDialog(dialog);
        return genericDialogFragment;
    }
	/**
	 * Sleeps one second in the background, then recomputes and draws the position on completion.
	 * It starts a successor while the position is below the last stop index, so with five stops
	 * the chain ends once the position reaches 4.
	 */
	class TrainPositionUpdater extends BackgroundTask<Void> {
		
		private final AbstractTabFragmentActivity mActivity;

		public TrainPositionUpdater(AbstractTabFragmentActivity activity) {
			mActivity = activity;
		}
		
		@Override
		protected Void onBackgroundExecute() {
			try {
				// An interruption is ignored, and the result is always null.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Do nothing
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LineProgressView.TrainPositionInfo newPos = calculateTrainPosition();
			mLineProgress.setProgress(newPos);
			if (newPos.getPosition() < getPassListSize() - 1) {
				// Storing the successor in mUpdater lets onPause cancel the newest task in the
				// chain.
				mUpdater = new TrainPositionUpdater(mActivity);
				mUpdater.execute(mActivity.getWindow().getDecorView());
			}
		}
	}

    /**
     * Queries the journey's line information in the background and hands back either a Line or the
     * caught exception as a plain object. onPostExecute then branches on the type.
     */
    private class UpdateLineInformationTask extends BackgroundTask<Object> {

        private final JourneyTransport _journey;

        private final AbstractTabFragmentActivity mActivity;

        public UpdateLineInformationTask(final JourneyTransport journey, final AbstractTabFragmentActivity activity) {
            _journey = journey;
            mActivity = activity;
        }

        @Override
        protected Object onBackgroundExecute() {
            try {
                // Exceptions are returned rather than thrown so that onPostExecute can choose the
                // matching dialog.
                return _journey.queryLineInformation(mActivity);
            } catch (final IOException e) {
                return e;
            } catch (final SBBServiceException e) {
                return e;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog comes from getDialog, so cancelling it cancels this task through
            // the listener set there.
            final GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS);
            if (mActivity != null)
                mActivity.showDialog(dialog);
        }

        @Override
        protected void onPostExecute(final Object result) {
            if (mActivity != null)
                mActivity.dismissDialog();

            if (result instanceof SBBServiceException) {
                // The message must be stored before getDialog builds the ERROR dialog, because
                // that dialog reads mErrorMessage.
                mErrorMessage = ((SBBServiceException) result).getMessage();
                GenericDialogFragment dialog = getDialog(DialogEnum.ERROR);
                if (mActivity != null)
                    mActivity.showDialog(dialog);
            } else if (result instanceof IOException) {
                GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR);
                if (mActivity != null)
                    mActivity.showDialog(dialog);
            } else if (result instanceof Line) {
                // Stores the new line and rebuilds the pass list, indices, header and table.
                // mJourney is unchanged, so a later refresh queries the same journey.
                setLine((Line) result);
                updateLineInfo();
            }
            // Cleared in every outcome, so a later refresh or progress cancel finds no running
            // task.
            mUpdateLineTask = null;
        }
    }
}
