/*
 * Drives a search form for departures or arrivals at a station, made of two station fields
 * (_abAnText and _richtungText), a date and time held in _dateTime, a departure/arrival toggle and
 * a transport-means preference. Editing a station field swaps the whole form for an inflated
 * station input view, moves the edited field into that view's input row and feeds a StationAdapter
 * suggestion list; commitStationInput reverses the swap and records the chosen StationAdapter.Item
 * in _abAnItem or _richtungItem. A search builds an AbfahrtQuery, runs it in SearchConnectionTask,
 * and then opens AbfahrtOverviewFragment, shows an error dialog, or walks through
 * ClarifyStationFragment once per ambiguous station before querying again. Other fragments report
 * picked points back through setConnectionPoint, which also saves them under lastAbAn and
 * lastRichtung in the default shared preferences that seed the form on a later start.
 */
package ch.sbb.mobile.android.lib.abfahrt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.journey.AbfahrtQuery;
import ch.sbb.mobile.android.lib.abfahrt.journey.AbfahrtResultSuccess;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.ClarifyStationFragment;
import ch.sbb.mobile.android.lib.timetable.StationAdapter;
import ch.sbb.mobile.android.lib.timetable.StationInputInterface;
import ch.sbb.mobile.android.lib.timetable.StationsAroundMeFragment;
import ch.sbb.mobile.android.lib.timetable.TimetableFragment;
import ch.sbb.mobile.android.lib.timetable.TransportMeansFragment;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder;
import ch.sbb.mobile.android.lib.util.BackgroundTask;
import ch.sbb.mobile.android.lib.util.ConnectionUtil;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.LocationUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.WrappedLocation;
import ch.sbb.mobile.android.lib.util.maps.MapsChooser;
import ch.sbb.mobile.android.lib.util.view.DatePickerDialog;
import ch.sbb.mobile.android.lib.util.view.StationInputView;
import ch.sbb.mobile.android.lib.util.view.TimePickerDialog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements StationInputInterface so that map, stations-around and clarify fragments, which
 * receive this instance under "bundle_callback" through putFragment, can hand a chosen point back
 * through setConnectionPoint.
 */
public class AbfahrtFragment extends Fragment implements StationInputInterface {
	/**
	 * Key used both for the fragment arguments and for the saved instance state; in both places it
	 * holds mData, the intent whose extras can prefill the form.
	 */
	public static final String BUNDLE_INTENT = "bundle_intent";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mData is written here so that onCreateView can read it back from savedInstanceState
		// after the fragment is recreated.
		outState.putParcelable(BUNDLE_INTENT, mData);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments give the first value of mData; onCreateView replaces it with the saved copy
		// when there is saved state.
		if ( getArguments() != null ) {
			mData = getArguments().getParcelable(BUNDLE_INTENT);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The saved copy wins over the arguments, so the intent survives recreation even if the
		// arguments were not kept.
		if (savedInstanceState != null) {
			mData = savedInstanceState.getParcelable(BUNDLE_INTENT);
		}
		
		// Order matters: initMainView finds the form widgets that updateDepArrButtons and the
		// listeners use, initStationInputView creates _stationList and _stationAdapter, and only
		// then can initListView attach its long-click listener to _stationList.
		_mainView = initMainView(inflater, container);
		
		_inputStationView = initStationInputView();
		
		initListView();
		
		// Fills _currentLocation while registered with the LocationManager; onPause unregisters
		// it.
		_locationListener = new MyLocationListener();
		_stationFinder = new StationLocationFinder();
		
		// we only want to set current time, iff there is none set (otherwise we 
		//   jump back to current time on activity resume).
		if (_abAnItem == null && _richtungItem == null) {
			// Both items are null only on a first build. When the view is rebuilt after returning
			// from another fragment, the kept items and time are reused instead of being reset.
			setDateTimeToCurrent();
			// init from the intent bundle or the preferences
			updateSearchMaskValues();
		}
		
		// These run on every view build because the newly inflated buttons and label start empty
		// even when _dateTime and the preference already hold values.
		updateTransportMeans();
		updateDateTimeUI();
		
		LinearLayout bannerLayout = (LinearLayout) _mainView.findViewById(R.id.bannerLayout);
		// The banner controller is kept in mAds so that onStart can call loadAndShowAd on it.
		mAds = new AdserverController((AbstractTabFragmentActivity) getActivity(), AdserverController.AdPlacement.BANNER_ABFAHRT, bannerLayout);
		
		return _mainView;
	}
	
	/**
	 * Enables searchfield for new entry in views.
	 * 
	 * @param directionView
	 * @param result
	 */
	void switchToStationInput(TextView directionView, EditText result) {
		// _inputFromStationInput is a one-shot guard. Setting a station text programmatically
		// (setStationItem, commitStationInput) fires the text watcher, which calls here; the flag
		// makes that call only clear itself instead of reopening the input view. _inStationInput
		// stops a second open while the view is already shown.
		if (!_inStationInput && !_inputFromStationInput) {
			_inStationInput = true;
			
			if (Log.isLoggable("sbbmobile", Log.VERBOSE))
				Log.v("AbfahrtActivity.swicthToStationInput", "init");

			// The form and the input view take turns in the same parent; commitStationInput
			// performs the reverse swap, so the two calls must stay paired.
			ViewGroup viewgroup = (ViewGroup) _mainView.getParent();
			viewgroup.removeView(_mainView);
			viewgroup.addView(_inputStationView);
			_directionText.setText(directionView.getText().toString());

			_stationResultText = result;
			// While editing, Enter or Back on a key-down closes the input view through
			// commitStationInput and consumes the key; every other key passes through.
			result.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (Log.isLoggable("sbbmobile", Log.VERBOSE))
							Log.v("AbfahrtActivity.swicthToStationInput", "Key pressed: " + keyCode);

						if (keyCode == KeyEvent.KEYCODE_ENTER
								|| keyCode == KeyEvent.KEYCODE_BACK) {
							commitStationInput();
							return true;
						}
					}
					return false;
				}
			});

			// move the result field into the input row
			_stationResultParams = result.getLayoutParams();
			// The field's layout params and original parent are kept so that commitStationInput
			// can put it back at index 2 of that parent with its old layout.
			_stationResultParent = (ViewGroup) result.getParent();
			_stationResultParent.removeView(result);
			// Index 2 in _inputRow is the slot left free when initStationInputView removed the
			// layout's own stationInput field.
			_inputRow.addView(result, 2);
			result.requestFocus();

			// Requesting focus alone does not raise the keyboard, so it is shown explicitly for
			// the moved field.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(result, 0);
			
			_inStationInput = true;
		} else {
			_inputFromStationInput = false;
		}

	}

	/**
	 * commits the currently inputed station to the classic inputfield and
	 * deletes result of lastAdapter
	 */
	void commitStationInput() {
		// Precondition: switchToStationInput has run, because _stationResultText,
		// _stationResultParent and _stationResultParams are set only there. The key listener is
		// removed so that Enter or Back on the restored form no longer commits.
		_stationResultText.setOnKeyListener(null);
		// Set before setStationItem below changes the text, so the text watcher's call to
		// switchToStationInput is swallowed and the input view does not reopen at once.
		_inputFromStationInput = true;

		_inputRow.removeView(_stationResultText);
		// The field is re-added at index 2 of its old parent only if removing it from _inputRow
		// actually detached it.
		if (_stationResultText.getParent() == null)
			_stationResultParent.addView(_stationResultText, 2);

		_stationResultText.setLayoutParams(_stationResultParams);

		ViewGroup viewgroup = (ViewGroup) _inputStationView.getParent();
		viewgroup.removeView(_inputStationView);

		viewgroup.addView(_mainView);
		_stationResultText.requestFocus();
		// Whatever was typed becomes an unknown item. Callers that already have a concrete item (a
		// list click, setConnectionPoint) call this first and then overwrite the field with their
		// own item.
		setStationItem(StationAdapter.createUnknownItem(_stationResultText.getText().toString()));

		// Drops any suggestion lookup still pending in the adapter for the text typed so far.
		_stationAdapter.cancelQuery();
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_stationResultText.getWindowToken(), 0);
		
		_inStationInput = false;
	}

	/**
	 * Sets date and time to current system date and time
	 */
	void setDateTimeToCurrent() {
		setDateTime(DateFormatUtil.getCurrentTime());
	}
	
	/**
	 * Setter for date and time. Updates the UI afterwards.
	 * 
	 * @param time
	 */
	void setDateTime(long time) {
		// The date and time buttons are only derived from _dateTime, so every change goes through
		// here to keep them in step.
		_dateTime.setTimeInMillis(time);
		updateDateTimeUI();
	}
	
	/**
	 * Updates the UI from elements _dateTime object.
	 */
	void updateDateTimeUI() {
		// Both button labels are formatted from the same calendar by DateFormatUtil.
		mDateButton.setText(DateFormatUtil.formatDate(_dateTime));
		mTimeButton.setText(DateFormatUtil.formatTime(_dateTime));
	}
	
	/**
	 * Builds a new Dialog for the given id each time and wraps it in a GenericDialogFragment,
	 * which callers pass to the activity's showDialog. Only PROGRESS gets a cancel listener; every
	 * other id passes a null listener. An id with no matching case leaves the dialog null.
	 */
	GenericDialogFragment getDialog(DialogEnum id) {
			if (Log.isLoggable("sbbmobile", Log.VERBOSE))
				Log.v("AbfahrtActivity.onCreateDialog", "ID: " + id);
			
			Dialog dialog = null;
			DialogInterface.OnCancelListener onCancelListener = null;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			switch (id) {
			case PROGRESS:
				ProgressDialog searchDialog = new ProgressDialog(getActivity());
				searchDialog.setMessage(getString(R.string.loading));
				// Cancelling the progress dialog stops the running search and clears
				// _currentSearchTask, so a later startSearch or onPause does not cancel it again.
				onCancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (_currentSearchTask != null) {
							_currentSearchTask.cancel();
							_currentSearchTask = null;
							((AbstractTabFragmentActivity) getActivity()).dismissDialog();
						}
					}
				};
				dialog = searchDialog;
				break;
			case CONNECTION_ERROR:
				// Retry calls startSearch, which builds a new query from the form's current values
				// rather than repeating the failed one.
				builder.setPositiveButton(getString(R.string.try_again),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((AbstractTabFragmentActivity) getActivity()).dismissDialog();
								startSearch();
							}
						});

				builder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((AbstractTabFragmentActivity) getActivity()).dismissDialog();
							}
						});

				builder.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
				dialog = builder.create();
				break;
			case ERROR:
				// The message is read when the dialog is built, so mDialogErrorMessage must be set
				// before getDialog(ERROR) is called, as onPostExecute does.
				builder.setMessage(mDialogErrorMessage);
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((AbstractTabFragmentActivity) getActivity()).dismissDialog();
							}
						});
				dialog = builder.create();
				break;
			case TRANSPORTMEANS_ERROR:
				builder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((AbstractTabFragmentActivity) getActivity()).dismissDialog();
							}
						});

				builder.setMessage(getString(R.string.transportMeansNo));
				dialog = builder.create();
				break;
			case DATE_PICKER:
				// The picker starts at the calendar's current date. MONTH is zero-based in both
				// GregorianCalendar and the picker callback, so it is passed through unchanged;
				// only year, month and day change, and the time of day is kept.
				DatePickerDialog datePickDialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
	
								_dateTime.set(GregorianCalendar.YEAR, year);
								_dateTime.set(GregorianCalendar.MONTH, monthOfYear);
								_dateTime.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);

								updateDateTimeUI();
							}
						}, _dateTime.get(GregorianCalendar.YEAR),
						_dateTime.get(GregorianCalendar.MONTH),
						_dateTime.get(GregorianCalendar.DAY_OF_MONTH));
				dialog =  datePickDialog;
				break;
			case TIME_PICKER:
				// The picker runs in 24-hour mode and sets only hour and minute. For example,
				// choosing 14:05 keeps the date and sets HOUR_OF_DAY to 14 and MINUTE to 5.
				TimePickerDialog timePickDialog = new TimePickerDialog(getActivity(),
						new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								_dateTime.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
								_dateTime.set(GregorianCalendar.MINUTE, minute);
								
								updateDateTimeUI();
							}
						}, _dateTime.get(GregorianCalendar.HOUR_OF_DAY),
						_dateTime.get(GregorianCalendar.MINUTE), true);
				
				dialog = timePickDialog;
				break;
			case STATION:
				// Title, menu entries and target item come from the long-click listener in
				// initListView, which sets _stationContextTitle, _stationContextItems and
				// _stationContextItem right before requesting this dialog.
				builder.setTitle(_stationContextTitle);
	
				builder.setItems(_stationContextItems.toArray(new String[0]),
						new DialogInterface.OnClickListener() {
				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Entry 0 is always the favorite toggle. Any other index can only
								// be the map entry, which the long-click menu adds as entry 1 when
								// the item has a connection point.
								if (which == 0) {
									// fav <-> rm
									if (_stationContextItem instanceof StationAdapter.StationItem) {
										StationAdapter.StationItem item = (StationAdapter.StationItem) _stationContextItem;
										FavoritesDatabase.getInstance(getActivity())
											.addToFavoriteIfNotExisting(item.getConnectionPoint(), getActivity());
										_stationAdapter.markAsFavorite(item.toString());
									} else {
										StationAdapter.FavoriteItem item = (StationAdapter.FavoriteItem) _stationContextItem;
										FavoritesDatabase.getInstance(getActivity())
												.removeFavorite(item.toString());
										_stationAdapter.markAsNormal(item.toString());
									}
								} else {
									// The map is opened only when ResourceUtil reports OpenGL ES 2
									// support and no Play Services error; in the error case that
									// error is shown instead.
									if (!ResourceUtil.isGlESV2Supported(getActivity())) return;
									if (ResourceUtil.isPlayServiceError((AbstractTabFragmentActivity) getActivity())) {
										ResourceUtil.showPlayServicesError((AbstractTabFragmentActivity) getActivity());
										return;
									}
										
									
									ConnectionPoint cp;
									if (_stationContextItem instanceof StationAdapter.StationItem) {
										cp = ((StationAdapter.StationItem) _stationContextItem).getConnectionPoint();
									} else {
										cp = ((StationAdapter.FavoriteItem) _stationContextItem).getConnectionPoint();
									}
									Fragment stationsMapFragment = null;
									// The field being edited decides the callback type. The map
									// fragment gets this fragment as callback together with ABAN
									// or RICHTUNG, so a point picked on the map comes back through
									// setConnectionPoint for the matching field.
									if (_stationResultText == _abAnText) {
										stationsMapFragment = MapsChooser.getStationsMapFragment((AbstractTabFragmentActivity) getActivity());

										Bundle args = new Bundle(); 
										// The map entry is offered only when getConnectionPoint()
										// was non-null, which is why the location is read here
										// without a null check.
										args.putParcelable("bundle_center", cp.getLocation().get());
										args.putSerializable("bundle_center_focus", cp.getName());
										args.putBoolean("bundle_show_position", true);
										args.putBoolean("bundle_load_nearby", false);
										
										getFragmentManager().putFragment(args, "bundle_callback", AbfahrtFragment.this);
										args.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.ABAN.ordinal());
										
										stationsMapFragment.setArguments(args);
									} else if (_stationResultText == _richtungText) {
										stationsMapFragment = MapsChooser.getStationsMapFragment((AbstractTabFragmentActivity) getActivity());
										Bundle args = new Bundle(); 
										args.putParcelable("bundle_center", cp.getLocation().get());
										args.putSerializable("bundle_center_focus", cp.getName());
										args.putBoolean("bundle_show_position", true);
										args.putBoolean("bundle_load_nearby", false);

										getFragmentManager().putFragment(args, "bundle_callback", AbfahrtFragment.this);
										args.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.RICHTUNG.ordinal());
										
										stationsMapFragment.setArguments(args);
									}
									if (stationsMapFragment != null)
										((AbstractTabFragmentActivity) getActivity()).startFragment(stationsMapFragment);
								}
								
								((AbstractTabFragmentActivity) getActivity()).dismissDialog();
							}
						});
	
				dialog = builder.create();
				break;
			}
			
			GenericDialogFragment fDialog = new GenericDialogFragment();
			fDialog.setOnCancelListener(onCancelListener);
			fDialog.setDialog(dialog);
			return fDialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (Log.isLoggable("sbbmobile", Log.VERBOSE))
			Log.v("AbfahrtActivity.onConfigurationChanged", "---------------------------");
	}
	
	/**
	 * Both station items are turned into connection points. The toggle picks the time type, for
	 * example _departureOrArrival false gives Query.TimeType.ARRIVAL, and the time is taken from
	 * _dateTime in milliseconds.
	 */
	private Query generateQuery() {
		ConnectionPoint abAn = ConnectionUtil.generateConnectionPoint(_abAnItem, false);
		ConnectionPoint richtung = ConnectionUtil.generateConnectionPoint(_richtungItem, false);

		AbfahrtQuery query = new AbfahrtQuery(getActivity(), abAn, richtung, _dateTime
				.getTimeInMillis(), _departureOrArrival ? Query.TimeType.DEPARTURE : Query.TimeType.ARRIVAL);
		return query;
	}
	
	void startNextSpecify() {
		// Works through the open choices of _currentSpecifyResult one at a time;
		// setConnectionPoint advances _specifyIndex and onResume calls back here. With two open
		// choices, indexes 0 and 1 each open a ClarifyStationFragment, and at index 2, which is
		// not below size 2, a new query built from the resolved choices is run.
		if (_specifyIndex >= _currentSpecifyResult.getOpenChoices().size()) {
			// generate new query
			_currentSearchTask = new SearchConnectionTask(_currentSpecifyResult.generateNewQuery(), getActivity());

			// The progress dialog is shown before the task starts, so the user sees loading while
			// the follow-up query runs.
			GenericDialogFragment dialog = getDialog(AbfahrtFragment.DialogEnum.PROGRESS);
			((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
			
			_currentSearchTask.execute(_mainView);
		} else {
			List<LocationQueryAnswer.ResultElement> stationList = _currentSpecifyResult
				.getOpenChoices().get(_specifyIndex).getList();

			// The clarify screen gets the candidate list for the current choice and this fragment
			// as callback. The progress dialog is dismissed before switching screens.
			ClarifyStationFragment clarifyStationFragment = new ClarifyStationFragment();

			Bundle args = new Bundle(); 
			args.putSerializable("bundle_stations", (Serializable) stationList);
			getFragmentManager().putFragment(args, "bundle_callback", this);
			clarifyStationFragment.setArguments(args);
			
			((AbstractTabFragmentActivity) getActivity()).dismissDialog();
			((AbstractTabFragmentActivity) getActivity()).startFragment(clarifyStationFragment);
		}
	}

	/**
	 * Latest location fix from MyLocationListener, with GPS fixes preferred; onResume clears it
	 * when it is older than two minutes. It is passed as is, possibly null, to
	 * StationsAroundMeFragment.
	 */
	Location				_currentLocation;
	AdserverController 		mAds;
	
	/**
	 * Intent whose extras can prefill the form; it comes from the arguments or the saved state and
	 * is read by updateSearchMaskValues.
	 */
	Intent			mData;
	
	private View 			_mainView;
	private View 			_inputStationView;

	/**
	 * Set to CLARIFY after a clarify pick so that onResume continues startNextSpecify. While it is
	 * not NONE, onStart skips tracking and ad loading.
	 */
	private TimetableFragment.OnResumeAction 			mOnResumeAction = TimetableFragment.OnResumeAction.NONE;
	/**
	 * Text for the ERROR dialog; it must be assigned before getDialog(ERROR) builds that dialog.
	 */
	String 				mDialogErrorMessage;
	
	StationAdapter	 	_stationAdapter;
	StationLocationFinder _stationFinder;
	
	/**
	 * Non-null while a search runs. It is cleared by onPostExecute, by the progress cancel
	 * listener and by onPause.
	 */
	SearchConnectionTask _currentSearchTask;
	
	// all objects for the new StationInput
	private TextView 	_directionText;
	/**
	 * Field currently being edited. It is compared by identity with _abAnText and _richtungText to
	 * decide which item, callback type or map target applies.
	 */
	EditText 			_stationResultText;
	private LinearLayout _inputRow;
	private ListView 	_stationList;
	private ViewGroup.LayoutParams _stationResultParams;
	private ViewGroup 	_stationResultParent;
	private ImageButton _abAnLocateButton;
	private ImageButton _richtungLocateButton;
	
	// if last input of station was done from clicking (ListView or locating)
	// -- no need to reopen inputMask
	boolean 			_inputFromStationInput = false;
	private Button 		_depButton;
	private Button 		_arrButton;
	/**
	 * True selects departure time, false arrival time; generateQuery and updateDepArrButtons both
	 * read it.
	 */
	boolean 			_departureOrArrival = true;

	/**
	 * Result that lists ambiguous stations. Together with _specifyIndex it drives the clarify loop
	 * across startNextSpecify, setConnectionPoint and onResume.
	 */
	ResultSpecify 		_currentSpecifyResult;
	int 				_specifyIndex;

	// Datum/Zeit OBJECTS
	Button 				mDateButton;
	Button 				mTimeButton;
	private ImageButton _nowButton;
	/**
	 * date and time object do a lot of conversations. Therefore we 
	 *   do them all using a GregorianCalendar
	 */
	GregorianCalendar 	_dateTime = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
	
	
	
	private Button 		_searchButton;
	TextView 			_abAnTextView;
	StationInputView 	_abAnText;
	TextView 			_richtungTextView;
	StationInputView 	_richtungText;
	
	
	MyLocationListener 	_locationListener;
	
	TextView 			_meansTextViewSelected;
	RelativeLayout 		_meansLayout;
	
	StationAdapter.Item	_stationContextItem;
	/**
	 * True while the station input view replaces the form; set in switchToStationInput and cleared
	 * in commitStationInput.
	 */
	boolean				_inStationInput;
	String				_stationContextTitle;
	ArrayList<String>	_stationContextItems;
	/**
	 * contains the item which is currently selected in From and To because we can't just use an enter query
	 * to commitStationInput() (could be lastClicking on StationViewList or something else)
	 */
	StationAdapter.Item _abAnItem;
	/**
	 * Null means no direction is chosen. The direction field's change listener sets it to null
	 * when called with a null view.
	 */
	StationAdapter.Item _richtungItem;
	
	/**
	 * Keeps the best known fix in _currentLocation. A GPS fix always replaces it; a fix from
	 * another provider replaces it only when no fix is stored or the stored one is not from GPS.
	 * For example, after a GPS fix a later network fix is ignored, but a later GPS fix is taken.
	 */
	class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if (Log.isLoggable("sbbmobile", Log.VERBOSE))
				Log.v("MyLocationListener.onLocationChanged", "fired");
			
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				_currentLocation = location;
			} else {
				// only set location from another provider if no gps location is known
				boolean doNotSet = _currentLocation != null && _currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER);
				
				if (!doNotSet) 
					_currentLocation = location;
			}
		}
	
		@Override
		public void onProviderDisabled(String provider) {
		}
	
		@Override
		public void onProviderEnabled(String provider) {
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Ids that getDialog turns into concrete dialogs.
	 */
	enum DialogEnum {
		PROGRESS,
		DATE_PICKER,
		TIME_PICKER,
		STATION,
		CONNECTION_ERROR,
		TRANSPORTMEANS_ERROR,
		ERROR,
	}
	
	/**
	 * Runs one query away from the UI thread and returns either the query result or the caught
	 * exception as a plain Object; onPostExecute then dispatches on its runtime type.
	 */
	private class SearchConnectionTask extends BackgroundTask<Object> {

		private final Query 	_query;
		private final Context 	mContext;

		public SearchConnectionTask(Query query, Context context) {
			_query = query;
			mContext = context;

			// we show the progress only on the search activity and not in
			// background
			GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS);
			((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
		}
		
		@Override
		protected Object onBackgroundExecute() {
			// An IOException, InputInvalidException or SBBServiceException is not rethrown; it is
			// returned as the result so onPostExecute can pick the matching dialog.
			Object o = null;
			try {
				o = _query.queryResult(mContext);
			} catch (IOException e) {
				o = e;
			} catch (InputInvalidException e) {
				o = e;
			} catch (SBBServiceException e) {
				o = e;
			}
			
			return o;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cleared first so that a later cancel in onPause or startSearch does not target this
			// finished task.
			_currentSearchTask = null;

			((AbstractTabFragmentActivity) getActivity()).dismissDialog();

			// A success opens the overview with the result under "journeys". A ResultSpecify
			// restarts the clarify loop at index 0. The three exception types show dialogs. A
			// result of any other type, including null, matches no branch and only dismisses the
			// progress dialog.
			if (result instanceof AbfahrtResultSuccess) {
				// Abfahrt!
				AbfahrtOverviewFragment abfahrtOverviewFragment = new AbfahrtOverviewFragment();
				Bundle args = new Bundle(); 
				args.putSerializable("journeys", (AbfahrtResultSuccess) result);
				abfahrtOverviewFragment.setArguments(args );
				((AbstractTabFragmentActivity) getActivity()).startFragment(abfahrtOverviewFragment);
			} else if (result instanceof ResultSpecify) {
				// station has to be clarified -> ask and requery
				_currentSpecifyResult = (ResultSpecify) result;
				_specifyIndex = 0;

				startNextSpecify();
			} else if (result instanceof IOException) {
				GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR);
				((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				((IOException) result).printStackTrace();
			} else if (result instanceof InputInvalidException) {
				InputInvalidException e = (InputInvalidException) result;
				
				// The exception message becomes the text of the ERROR dialog and must be set
				// before that dialog is built.
				mDialogErrorMessage = e.getMessage();
				GenericDialogFragment dialog = getDialog(DialogEnum.ERROR);
				((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				((InputInvalidException) result).printStackTrace();
			} else if (result instanceof SBBServiceException) {
				SBBServiceException e = (SBBServiceException) result;
				
				mDialogErrorMessage = e.getMessage();
				GenericDialogFragment dialog = getDialog(DialogEnum.ERROR);
				((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				((SBBServiceException) result).printStackTrace();
			}
		}
	}
	
	@Override
	public void setConnectionPoint(ConnectionPoint cp, TimetableFragment.StationInputType type, Context context) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		
		switch (type) {
		case CLARIFY:
			// The pick resolves the current open choice. A FromChoice fills _abAnItem and a
			// ToChoice fills _richtungItem; the index then moves on, and the loop continues in
			// onResume because mOnResumeAction is CLARIFY.
			ResultSpecify.OpenChoice o = _currentSpecifyResult.getOpenChoices().get(_specifyIndex);

			o.setSelectedPoint(cp);

			String name;
			if (o instanceof ResultSpecify.FromChoice) {
				name = o.getSelectedPoint().getName();
				
				_abAnItem = StationAdapter.createFavoriteItem(name, getActivity());
				e.putString("lastAbAn", 
						cp.convertToString());
			} else if (o instanceof ResultSpecify.ToChoice) {
				name = o.getSelectedPoint().getName();
				
				_richtungItem = StationAdapter.createFavoriteItem(name, getActivity());
				e.putString("lastRichtung", 
						cp.convertToString());
			}
			_specifyIndex++;

			mOnResumeAction = TimetableFragment.OnResumeAction.CLARIFY;
			break;
		case ABAN:
			// If the input view is still open, it is closed first. commitStationInput stores the
			// typed text as an unknown item, which the assignment below then overwrites with the
			// picked point.
			if (_inStationInput) {
				commitStationInput();
			}
			// A StationConnectionPoint becomes a station item; any other point becomes a
			// coordinate item built from its location. The flag makes the next
			// switchToStationInput call only clear itself.
			if (cp instanceof StationConnectionPoint) {
				_abAnItem = StationAdapter.createStationItem(cp);
				_inputFromStationInput = true;
			} else {
				_abAnItem = StationAdapter.createCoordItem(cp.getLocation());
				_inputFromStationInput = true;
			}

			e.putString("lastAbAn", 
					cp.convertToString());
			break;
		case RICHTUNG:
			if (_inStationInput) {
				commitStationInput();
			}
			if (cp instanceof StationConnectionPoint) {
				_richtungItem = StationAdapter.createStationItem(cp);
				_inputFromStationInput = true;
			} else {
				_richtungItem = StationAdapter.createCoordItem(cp.getLocation());
				_inputFromStationInput = true;
			}
			e.putString("lastRichtung", 
					cp.convertToString());
			break;
		default:
			break;
		}
		
		e.commit();
	}

	private void initListView() {
		// A long click offers remove or add to favorites for FavoriteItem and StationItem, plus a
		// map entry when the item has a connection point. Other item types get a toast instead.
		// The click is always consumed, so no normal item click follows.
		_stationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> l, View v, int index, long id) {
				ArrayList<String> menuItems = new ArrayList<String>();
		
				StationAdapter.Item item = ((StationAdapter.Item) _stationAdapter.getItem(index));
				boolean add = false;
				if (item instanceof StationAdapter.FavoriteItem) {
					menuItems.add(getString(R.string.rm_from_favorites)); 
					if (((StationAdapter.FavoriteItem) item).getConnectionPoint() != null) 
						menuItems.add(getString(R.string.map));
					add = true;
				} else if (item instanceof StationAdapter.StationItem) {
					menuItems.add(getString(R.string.add_to_favorites)); 
					if (((StationAdapter.StationItem) item).getConnectionPoint() != null) 
						menuItems.add(getString(R.string.map));
					add = true;
				}
		
				if (add) {
					_stationContextItem = item;
					_stationContextTitle = item.toString();
					_stationContextItems = menuItems;
					
					GenericDialogFragment dialog = getDialog(DialogEnum.STATION);
					((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
				} else {
					Toast.makeText(getActivity(), 
						getString(R.string.element_non_favoritable), Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
	}

	private View initStationInputView() {
		// Inflated without a parent; switchToStationInput later adds it to the parent the form
		// view sits in.
		View inputView = LayoutInflater.from(getActivity()).inflate(R.layout.inputstation, null);
		
		_directionText = (TextView) inputView.findViewById(R.id.directionText);
		ImageButton gpsButton = (ImageButton) inputView.findViewById(R.id.directionLocateButton);
		
		EditText stationInputText = (EditText) inputView.findViewById(R.id.stationInput);
		((ViewGroup) stationInputText.getParent()).removeView(stationInputText);
		
		_inputRow = (LinearLayout) inputView.findViewById(R.id.inputRow);
		_stationList = (ListView) inputView.findViewById(R.id.autoCompleteStationList);
		_stationAdapter = new StationAdapter(getActivity(), inputView,  true);
		_stationList.setAdapter(_stationAdapter);
		// Clicks count only while the input view is open. commitStationInput runs first so that
		// setStationItem can then replace the unknown item built from the typed text with the
		// clicked item.
		_stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if (_inStationInput) {
					StationAdapter.Item item = ((StationAdapter.Item) _stationAdapter.getItem(index));
					if (item != null) {
						commitStationInput();
						setStationItem(item);
					}
				}
			}
		});
		
		_stationList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Adapter updates are paused while a finger is down so the list does not change
				// under it, and resumed 200 ms after the touch ends or is cancelled.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					// suspend update
					_stationAdapter.pauseUpdate();
				} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
					getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							_stationAdapter.resumeUpdate();
						}
					}, 200);
				}
				
				//rm keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Any touch on the list hides the keyboard. Returning false leaves scrolling and
				// item clicks to the list.
				imm.hideSoftInputFromWindow(_stationResultText.getWindowToken(), 0);
				
				return false;
			}
		});
		
		gpsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the stations-around screen for whichever field is being edited, with the
				// matching callback type, so the picked station returns through
				// setConnectionPoint.
				if (_stationResultText == _abAnText) {
					StationsAroundMeFragment stationsAroundMeFragment = new StationsAroundMeFragment();
					
					Bundle args = new Bundle();
					args.putParcelable("bundle_location", _currentLocation);
					args.putBoolean("bundle_show_position", false);
					getFragmentManager().putFragment(args, "bundle_callback", AbfahrtFragment.this);
					
					args.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.ABAN.ordinal());
					stationsAroundMeFragment.setArguments(args);
					
					// HACK /!\
					((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);
					((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);
				} else if (_stationResultText == _richtungText) {
					StationsAroundMeFragment stationsAroundMeFragment = new StationsAroundMeFragment();
					
					Bundle args = new Bundle();
					args.putParcelable("bundle_location", _currentLocation);
					args.putBoolean("bundle_show_position", false);
					getFragmentManager().putFragment(args, "bundle_callback", AbfahrtFragment.this);
					
					args.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.RICHTUNG.ordinal());
					stationsAroundMeFragment.setArguments(args);
					
					// HACK /!\
					((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);
					((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);
				}
			}
		});
		
		return inputView;
	}
	
	void updateTransportMeans() {
		// Reads the key that TransportMeansFragment receives in its arguments. The default 1023
		// shows the transportMeansAll text in normal type; any other value shows
		// transportMeansLimited in bold.
		int result = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getInt("meansPrefAbfahrt", 1023);
		
		if (result == 1023) {
			_meansTextViewSelected.setText(getResources().getString(R.string.transportMeansAll));
			_meansTextViewSelected.setTypeface(Typeface.DEFAULT);
		} else {
			_meansTextViewSelected.setText(getResources().getString(R.string.transportMeansLimited));
			_meansTextViewSelected.setTypeface(Typeface.DEFAULT_BOLD);
		}
		
		if (Log.isLoggable("sbbmobile", Log.VERBOSE))
			Log.v("AbfahrtActivity.updateTransportMeans", result + " ");
	}
	
	void startStationListUpdate(CharSequence constraint, boolean noContacts) {
		// Feeds the current text to the adapter; both text watchers pass true for noContacts.
		_stationAdapter.update(constraint, noContacts);
	}
	
	/**
	 * Initiates StationInput from a given Point
	 * 
	 * @param item
	 */
	void setStationItem(StationAdapter.Item item) {
		// The target item is chosen by which field is being edited; if it is neither field, only
		// the text changes. The guard flag is set before setText so that the text watcher does not
		// reopen the input view.
		if (_stationResultText == _abAnText) {
			_abAnItem = item;
		} else if (_stationResultText == _richtungText) {
			_richtungItem = item;
		}
		_inputFromStationInput = true;
		_stationResultText.setText(item.toString());
	}
	
	/**
	 * Item-Getter for home element. Implicit this will deliver
	 * everything it needs to create the home item.
	 * 
	 * @return Home item if home pref exists. Else null.
	 */
	StationAdapter.Item getHomeItem() {
		// Returns null for a missing or empty homePref; otherwise the stored name becomes a
		// favorite item.
		String result = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("homePref", null);
		
		if (result == null || result.length() < 1) {
			return null;
		} else {
			return StationAdapter.createFavoriteItem(result, getActivity());
		}
	}
	
	void updateDepArrButtons() {
		// The selected button is disabled so it cannot be chosen again, and the styles swap. For
		// example, with _departureOrArrival true the departure button is disabled with
		// ButtonSelected, and the arrival button is enabled with ButtonUnSelected.
		_depButton.setEnabled(!_departureOrArrival);
		_arrButton.setEnabled(_departureOrArrival);


		_depButton.setTextAppearance(getActivity(), _departureOrArrival ? R.style.ButtonSelected : R.style.ButtonUnSelected);
		_arrButton.setTextAppearance(getActivity(), _departureOrArrival ? R.style.ButtonUnSelected : R.style.ButtonSelected);
	}
	
	@Override
	public void onStart() {
		// Tracking and the banner ad run only when no resume action is pending, so coming back
		// from a clarify pick (CLARIFY) skips them.
		if ( TimetableFragment.OnResumeAction.NONE.equals(mOnResumeAction) ) {
			Netmetrix.registerView("stb-search",getActivity());
			Calnenix.register(Calnenix.EVENT.V_ABAN,getActivity());
			mAds.loadAndShowAd();
		}
	    super.onStart();
	}
	
	@Override
	public void onResume() {
		// don't show location which is older than 2 minutes
		if (_currentLocation != null) {
			long locTime = _currentLocation.getTime();
			
			// Fixes more than two minutes (120000 ms) away from now in either direction are
			// dropped; for example, a fix taken 150 s ago is cleared.
			if (Math.abs(System.currentTimeMillis() - locTime) > 1000 * 60 * 2) {
				_currentLocation = null;
			}
		}
		
		// The text is set before the watcher is attached, so restoring it does not open the
		// station input view. onPause removes the watchers, so each resume attaches them only
		// once.
		if (_abAnText != null && _abAnItem != null) {
			_abAnText.setText(_abAnItem.toString());
			_abAnText.addTextChangedListener(mAbAnTextWatcher);
		}
		
		if (_richtungText != null && _richtungItem != null) {
			_richtungText.setText(_richtungItem.toString());
			_richtungText.addTextChangedListener(mRichtungTextWatcher);
		}
		
		// Resets the action and continues the clarify loop after a clarify pick, if a specify
		// result is still held.
		if (mOnResumeAction.equals(TimetableFragment.OnResumeAction.CLARIFY)) {
			mOnResumeAction = TimetableFragment.OnResumeAction.NONE;
			if (_currentSpecifyResult != null) startNextSpecify();
		}
		
		updateTransportMeans();
		updateDepArrButtons();
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i("TimetableActivity", "onPause called *****************************");
		LocationManager locManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Stops location updates for this listener while the fragment is not visible.
		locManager.removeUpdates(_locationListener);
		
		// A search still running is cancelled, so its result never arrives while the fragment is
		// paused.
		if (_currentSearchTask != null) {
			_currentSearchTask.cancel();
			_currentSearchTask = null;
		}
		
		_abAnText.removeTextChangedListener(mAbAnTextWatcher);
		_richtungText.removeTextChangedListener(mRichtungTextWatcher);
		super.onPause();
	}
	
	/**
	 * Typing into the form's origin field opens the station input view; switchToStationInput
	 * ignores the call while the view is already open or the guard flag is set. After each change
	 * the suggestion list is refreshed.
	 */
	TextWatcher mAbAnTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switchToStationInput(_abAnTextView, _abAnText);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			startStationListUpdate(s.toString(), true);
		}
	};
	
	/**
	 * Same behaviour as mAbAnTextWatcher for the direction field.
	 */
	TextWatcher mRichtungTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switchToStationInput(_richtungTextView, _richtungText);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			startStationListUpdate(s.toString(), true);
		}
	};
	
	@Override
	public void onDestroy() {
		// The form view may sit in a container that is not the fragment's own, because of the swap
		// with the input view, so it is detached from whatever parent it has.
		if ( _mainView != null && _mainView.getParent() != null ) {
			ViewGroup vg = (ViewGroup)_mainView.getParent();
			vg.removeView(_mainView);
	    }
		super.onDestroy();
	}
	
	/**
	 * Load ui
	 * 
	 * @return
	 */
	private View initMainView(LayoutInflater infl, ViewGroup container) {
		// Inflated without attaching; the returned view is handed back from onCreateView.
		View mainView = infl.inflate(R.layout.abfahrt, container, false);
		
		_abAnText = (StationInputView) mainView.findViewById(R.id.abAn);
		_richtungText = (StationInputView) mainView.findViewById(R.id.richtung);

		_abAnTextView = (TextView) mainView.findViewById(R.id.abAnTextView);
		_richtungTextView = (TextView) mainView.findViewById(R.id.richtungTextView);
		
		mDateButton = (Button) mainView.findViewById(R.id.dateButton);
		mTimeButton = (Button) mainView.findViewById(R.id.timeButton);
		
		_nowButton = (ImageButton) mainView.findViewById(R.id.nowButton);
		
		_depButton = (Button) mainView.findViewById(R.id.depButton);
		_arrButton = (Button) mainView.findViewById(R.id.arrButton);
		_searchButton = (Button) mainView.findViewById(R.id.searchButton);
		
		_abAnLocateButton = (ImageButton) mainView.findViewById(R.id.abAnLocateButton);
		_richtungLocateButton = (ImageButton) mainView.findViewById(R.id.richtungLocateButton);

		_meansTextViewSelected = (TextView) mainView.findViewById(R.id.meansTextViewSelected);
		_meansLayout = (RelativeLayout) mainView.findViewById(R.id.transportMeansLayout);
		
		// Only the direction field gets this setting. Its listener below treats a null view as
		// clearing _richtungItem.
		_richtungText.setJustDeleteOnClick(true);
		
		/*
		 * Event listeners:
		 *  * switch to station input [station fields]
		 *  * time picker [button]
		 *  * date picker [button]
		 *  * now [button]
		 *  * search [button]
		 *  * locate abAn / richtung [buttons]
		 *  * transport means [layout]
		 *  * departure / arrival [buttons]
		 */
		
		_abAnText.setChangeToInputListener(new StationInputView.ChangeToInputStationListener() {
			
			@Override
			public void onChangeToInput(View v) {
				// Opens the input view for this field unless the input view is already shown.
				if (!_inStationInput)
					switchToStationInput(_abAnTextView, _abAnText);
			}
		});
		
		_richtungText.setChangeToInputListener(new StationInputView.ChangeToInputStationListener() {

			@Override
			public void onChangeToInput(View v) {
				// A null view clears the chosen direction; otherwise the input view opens for the
				// direction field.
				if (v == null) {
					_richtungItem = null;
				} else if (!_inStationInput) {
					switchToStationInput(_richtungTextView, _richtungText);
				}
			}
		});

		// time picker
		mTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GenericDialogFragment dialog = getDialog(DialogEnum.TIME_PICKER);
				((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
			}
		});
		
		// date picker
		mDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GenericDialogFragment dialog = getDialog(DialogEnum.DATE_PICKER);
				((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
			}
		});
		
		// now button
		_nowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets _dateTime and the buttons to the current time.
				setDateTimeToCurrent();
				
				((AbstractTabFragmentActivity) getActivity()).dismissDialog();
			}
		});
		
		_searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		
		// Focus goes to the search button rather than to one of the station fields.
		_searchButton.requestFocus();
		
		_abAnLocateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the stations-around screen with the last known location (possibly null)
				// and the ABAN callback type.
				StationsAroundMeFragment stationsAroundMeFragment = new StationsAroundMeFragment();
				
				Bundle args = new Bundle();
				args.putParcelable("bundle_location", _currentLocation);
				args.putBoolean("bundle_show_position", false);
				getFragmentManager().putFragment(args, "bundle_callback", AbfahrtFragment.this);
				
				args.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.ABAN.ordinal());
				stationsAroundMeFragment.setArguments(args);
				
				((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);
			}
		});
		
		_richtungLocateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same as the origin locate button, but with the RICHTUNG callback type.
				StationsAroundMeFragment stationsAroundMeFragment = new StationsAroundMeFragment();
				
				Bundle args = new Bundle();
				args.putParcelable("bundle_location", _currentLocation);
				args.putBoolean("bundle_show_position", false);
				getFragmentManager().putFragment(args, "bundle_callback", AbfahrtFragment.this);

				args.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.RICHTUNG.ordinal());
				stationsAroundMeFragment.setArguments(args);
				
				((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);
			}
		});

		_meansLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final TransportMeansFragment fragment = new TransportMeansFragment();
				
				Bundle args = new Bundle();
				// The preference key tells TransportMeansFragment where to store the selection;
				// onResume re-reads it through updateTransportMeans.
				args.putString("EXTRA_PREF_TRANSPORTMEANS_ID", "meansPrefAbfahrt");
				
				fragment.setArguments(args);
				
				((AbstractTabFragmentActivity) getActivity()).startFragment(fragment);
				_meansLayout.setPressed(false);
			}
		});

		View.OnClickListener depClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the flag changes here; generateQuery reads it when the next search starts.
				_departureOrArrival = true;
				updateDepArrButtons();
			}
		};
		
		View.OnClickListener arrClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_departureOrArrival = false;
				updateDepArrButtons();
			}
		};
		
		_depButton.setOnClickListener(depClickListener);
		_arrButton.setOnClickListener(arrClickListener);
		
		updateDepArrButtons();
		return mainView;
	};
	
	void startSearch() {
		// A running search is cancelled before a new one starts, so only the newest task reports a
		// result.
		if (_currentSearchTask != null) {
			_currentSearchTask.cancel();
		}
		
		// if no transport means are selected, we don't even execute the query
		int means = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
				"meansPrefAbfahrt", 1023);
		// A stored value of 0 stops the search and shows TRANSPORTMEANS_ERROR; any other value,
		// including the default 1023, runs the query.
		if (means == 0) {

			GenericDialogFragment dialog = getDialog(DialogEnum.TRANSPORTMEANS_ERROR);
			((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
		} else {
			// generate a new search query

			_currentSearchTask = new SearchConnectionTask(generateQuery(), getActivity());
			_currentSearchTask.execute(_mainView);
			Calnenix.register(Calnenix.EVENT.C_SEARCH_ABAN,getActivity());
		}
	}
	
	/**
	 * Loads parameters to search mask from the Intent-Bundle if it links to
	 *   abfahrt, otherwise from the preferences.
	 */
	private void updateSearchMaskValues() {
		// mData must be non-null here. Its extras are used only when the "link" extra equals
		// "abfahrt" ignoring case; otherwise the last values saved in the preferences fill the
		// form.
		if (mData.hasExtra("link") 
				&& mData.getStringExtra("link")
				.equalsIgnoreCase("abfahrt")) { 
			updateSearchMaskValuesFromIntent(mData);
		} else {
			updateSearchMaskValuesFromPreferences();
		}
	}
	
	/**
	 * Loads parameters to search mask from the given Intent. Will start the query
	 *   automatically if the intent requests a direct search.
	 * 
	 * @param data
	 */
	private void updateSearchMaskValuesFromIntent(Intent data) {
		SharedPreferences.Editor e = PreferenceManager
		.getDefaultSharedPreferences(getActivity())
		.edit();
		
		// A station name wins over a coordinate string; with neither extra the item is set to
		// null. Either value is also saved as lastAbAn.
		if (data.hasExtra("abAn")) {
			String abAn = data.getStringExtra("abAn");
			_abAnItem = StationAdapter.createFavoriteItem(abAn, getActivity());
			e.putString("lastAbAn", abAn);
		} else if (data.hasExtra("abanll")) {
			String abanll = data.getStringExtra("abanll");
			
			WrappedLocation wloc = new WrappedLocation(abanll);
			_abAnItem = StationAdapter.createCoordItem(wloc);
			e.putString("lastAbAn", wloc.getCoordinateString());
		} else {
			_abAnItem = null;
		}

		// Same rules as for the origin, saved as lastRichtung.
		if (data.hasExtra("richtung")) {
			String richtung = data.getStringExtra("richtung");
			
			_richtungItem = StationAdapter.createFavoriteItem(richtung, getActivity());
			e.putString("lastRichtung", richtung);
		} else if (data.hasExtra("richtungll")) {
			String richtungll = data.getStringExtra("richtungll");
			
			WrappedLocation wloc = new WrappedLocation(richtungll);
			_richtungItem = StationAdapter.createCoordItem(wloc);
			e.putString("lastRichtung", wloc.getCoordinateString());
		} else {
			_richtungItem = null;
		}
		
		// Date and time strings together are parsed by DateFormatUtil. A lone "time" extra is read
		// as seconds and scaled to milliseconds, so 1,000,000 becomes 1,000,000,000 ms. Without
		// either extra, the current time is used.
		if (data.hasExtra("date") && data.hasExtra("time")) {
			String date = data.getStringExtra("date");
			String time = data.getStringExtra("time");
			
			setDateTime(DateFormatUtil.parseDateTime(date, time).getTimeInMillis());
		} else if (data.hasExtra("time")) {
			long seconds = data.getLongExtra("time", 0);
			
			setDateTime(seconds * 1000);
		} else {
			setDateTimeToCurrent();
		}
		
		if (data.hasExtra("timemode")) {
			// Only the exact value "arrival" selects arrival time; any other value, or no extra at
			// all, selects departure.
			_departureOrArrival = !"arrival".equals(data.getStringExtra("timemode"));
		} else {
			_departureOrArrival = true;
		}
		updateDepArrButtons();
		
		e.commit();
		
		// The direct search starts only after the items, time and mode are set and the preferences
		// are committed, so the query uses the prefilled values.
		if (data.hasExtra("directsearch") && data.getBooleanExtra("directsearch", false)) {
			startSearch();
		}
	}
	/**
	 * Loads parameters to search mask from the last values stored in the
	 * preferences.
	 */
	private void updateSearchMaskValuesFromPreferences() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String abAn = sp.getString("lastAbAn", "");
		String richtung = sp.getString("lastRichtung", "");
		// isAbfahrt is read once and then written back as true, so the following load starts with
		// departure selected unless something sets it again.
		_departureOrArrival = sp.getBoolean("isAbfahrt", true);
		updateDepArrButtons();
		SharedPreferences.Editor editor = sp.edit();
		// we always reset the option to abfahrt
		editor.putBoolean("isAbfahrt", true);
		
		editor.commit();

		// Missing values default to "" and are still turned into favorite items; LocationUtil may
		// then replace each item with a coordinate item.
		StationAdapter.Item itemAbAn = StationAdapter.createFavoriteItem(
				abAn, getActivity());
		
		_abAnItem = LocationUtil.convertToCoordItemIfPossible(itemAbAn);
		
		StationAdapter.Item itemRichtung = StationAdapter.createFavoriteItem(
				richtung, getActivity());
		
		_richtungItem = LocationUtil.convertToCoordItemIfPossible(itemRichtung);
	}
}
