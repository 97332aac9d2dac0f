/*
 * Drives the connection search screen: the user fills from, to and via fields, a date, a time and
 * a departure or arrival choice, and a background task sends the resulting query and opens a
 * result, clarification or error screen. Station fields are edited by swapping the main form out
 * for a separate input view that hosts the field's own EditText next to a live suggestion list,
 * and a flag keeps programmatic text changes from reopening that view. Location-based searches
 * register a location listener and wait for one reading under a progress dialog. They then fill
 * "my location" as the start and a home or intent destination as the target, and search. Other
 * screens hand chosen points back through setConnectionPoint, and any follow-up recorded there is
 * carried out on the next onResume. Form values come from a timetable link intent, a maps intent
 * or the last values kept in shared preferences.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.AdserverController.AdPlacement;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.adserver.Calnenix.EVENT;
import ch.sbb.mobile.android.lib.appupdateinfo.AppUpdateInfoFragment;
import ch.sbb.mobile.android.lib.appupdateinfo.AppUpdateInfoModel;
import ch.sbb.mobile.android.lib.appupdateinfo.AppUpdateInfoService;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer.ResultElement;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.push.HcssBackendService;
import ch.sbb.mobile.android.lib.teaser.TeaserFragment;
import ch.sbb.mobile.android.lib.teaser.TeaserModel;
import ch.sbb.mobile.android.lib.teaser.TeaserService;
import ch.sbb.mobile.android.lib.timetable.StationAdapter.FavoriteItem;
import ch.sbb.mobile.android.lib.timetable.StationAdapter.Item;
import ch.sbb.mobile.android.lib.timetable.StationAdapter.StationItem;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.Query.TimeType;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify.FromChoice;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify.OpenChoice;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify.ToChoice;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify.ViaChoice;
import ch.sbb.mobile.android.lib.timetable.connection.SBBQuery;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.timetable.station.StationLocationFinder;
import ch.sbb.mobile.android.lib.util.BackgroundTask;
import ch.sbb.mobile.android.lib.util.ConnectionUtil;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.InAppGeoUtil;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Other fragments get this fragment through FragmentManager.putFragment under "bundle_callback"
 * and report chosen points back through the StationInputInterface methods, mainly
 * setConnectionPoint.
 */
public class TimetableFragment extends AbstractFragment implements StationInputInterface {
    
    /**
     * Work that onResume still has to do after a callback: TMH restarts the home search and
     * CLARIFY moves on to the next open choice. Only NONE lets onStart register the view and load
     * the ad, so returning from those flows is not counted again.
     */
    public enum OnResumeAction { NONE, TMH,  CLARIFY }  
    /**
     * Its ordinal travels under "bundle_callback_TYPE" to the screens that pick a point.
     * setConnectionPoint switches on it, but only CLARIFY, TMH, FROM, TO and VIA change anything
     * there.
     */
    public enum StationInputType { FROM, TO, ABAN, RICHTUNG, VIA, TMH, CLARIFY, TIME_MODE, DIRECT_SEARCH }
    enum DialogEnum {PROGRESS, TMH_PROGRESS, TMH_NOTSET, DATE_PICKER, TIME_PICKER, STATION, TRANSPORTMEANS_ERROR, CONNECTION_ERROR, ERROR}
    /**
     * Destination of a running location search. NONE means no reading is awaited. Any other value
     * makes onResume register for updates again, because onPause removed them.
     */
    enum LBSDestinationType { NONE, TMH, GEO }
    
    /**
     * Age limit in milliseconds (120000 ms, two minutes) after which onResume drops the cached
     * location. The absolute difference is compared, so a reading stamped more than this far in
     * the future is dropped too.
     */
    static final long LOCATION_VALID_TTL = 120000;
    
    /**
     * Minimum time in milliseconds and minimum distance in metres between updates, as passed to
     * LocationManager.requestLocationUpdates in onResume and initLBS.
     */
    static final long LOCATION_NOTIFIY_MIN_TIME_INTERVAL = 2000;
    static final long LOCATION_NOTIFIY_MIN_DIST_INTERVAL = 15;

    /**
     * Key for the intent that seeds the form, both in the arguments read in onCreate and in the
     * saved state read in onCreateView.
     */
    public static final String BUNDLE_INTENT = "bundle_intent";
    
    /**
     * The three station fields. While a field is being edited it is lifted out of the form into
     * the input row, so its parent changes at runtime.
     */
    StationInputView              _fromText;
    StationInputView              _toText;
    StationInputView              _viaText;
    
    TextView mAdvancedSearchTextViewSelected;
    
    Button                    _dateButton;
    Button                    _timeButton;
    
    /**
     * The running search, or null. startSearch, onPause and the progress dialog's cancel listener
     * cancel it, and onPostExecute clears it.
     */
    SearchConnectionTask      _currentSearchTask;
    /**
     * Result that asks the user to resolve ambiguous points. _specifyIndex counts how many of its
     * open choices are already resolved and is reset to 0 for each new result.
     */
    ResultSpecify             _currentSpecifyResult;
    int                       _specifyIndex = 0;
    
    /**
     * true means the chosen time is a departure time, false an arrival time. generateQuery maps it
     * to TimeType and updateDepArrButtons shows it on the two buttons.
     */
    boolean                   _departureOrArrival = true;

    /**
     * Chosen search date and time in the Europe/Zurich zone. The picker callbacks set fields and
     * generateQuery reads millis in that zone, whatever zone the device uses.
     */
    GregorianCalendar         _dateTime = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
    
    /**
     * Items behind the three fields. onResume rebuilds the shown text from them, and generateQuery
     * builds the query from these items rather than from the text.
     */
    Item                      _fromItem;
    Item                      _toItem;
    Item                      _viaItem;
    
    MyLocationListener        _locationListener;
    StationLocationFinder     _stationFinder;
    
    /**
     * Latest location, where a GPS reading is preferred over other providers. It is handed to the
     * nearby-station and home-station screens and may be null.
     */
    private Location          _currentLocation;

    /**
     * Set by initLBS. It is reset to NONE by setLBS and by cancelling the waiting dialog.
     */
    LBSDestinationType lbsDestination = LBSDestinationType.NONE;
    
    /**
     * Message shown by the ERROR dialog. Callers set it just before they request that dialog,
     * because getDialog reads it when the dialog is built.
     */
    String mDialogErrorMessage;

    TextView                  _fromTextView;
    TextView                  _toTextView;
    TextView                  _viaTextView;

    private ImageButton       _fromLocateButton;
    private ImageButton       _toLocateButton;
    private ImageButton       _viaLocateButton;

    /**
     * Inflated form. During station input it is removed from its parent and replaced by
     * _inputStationView, and commitStationInput swaps it back.
     */
    private View               _mainView;

    private View               _inputStationView;

    private LinearLayout       _inputRow;

    /**
     * Original parent and layout params of the field being edited. switchToStationInput saves them
     * so that commitStationInput can put the field back where it was.
     */
    private ViewGroup          _stationResultParent;
    private ViewGroup.LayoutParams _stationResultParams;

    private ListView           _stationList;

    /**
     * The field currently being edited. It is compared by identity with the three fields to decide
     * which item an input sets.
     */
    EditText                  _stationResultText;
    private TextView           _directionText;

    StationAdapter            _stationAdapter;

    /**
     * _inStationInput is true while the input view is shown. _inputFromStationInput is set just
     * before each programmatic setText, so the next switchToStationInput call only clears it
     * instead of opening the input view; each text change consumes one setting.
     */
    boolean                   _inStationInput               = false;
    boolean                   _inputFromStationInput        = false;

    /**
     * Item, title and menu entries for the STATION dialog. The long-click handler stores them just
     * before it requests that dialog.
     */
    StationAdapter.Item       _stationContextItem;
    ArrayList<String>         _stationContextItems;
    String                    _stationContextTitle;

    private ImageButton       _nowButton;

    private Button _depButton;
    private Button _arrButton;
    private Button _searchButton;
    
    private AdserverController mAds;

    /**
     * Intent that seeded the fragment. Its "geo" extra is removed once used or cancelled, so the
     * geo search does not start again on a later resume.
     */
    private Intent mData;
    
    private LinearLayout mTeaserLayout;
    private LinearLayout mAppUpdateInfoLayout;
    
    RelativeLayout mAdvancedSearchLayout;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The visible flag stays false until onStart. A TeaserService intent is handed to
        // doInBackground, and a changed result later reaches onResult as ACTION_SYNC_TEASER.
        if (getArguments() != null) {
        	this.mData = getArguments().getParcelable(BUNDLE_INTENT);
        }
        mIsNowVisible = false;
        
        doInBackground(new Intent(getActivity(), TeaserService.class));

        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a recreated view keeps the intent that first
        // started it.
        if (savedInstanceState != null) {
        	this.mData = savedInstanceState.getParcelable(BUNDLE_INTENT);
        }
        _mainView = initMainView(inflater, container);
        
        _inputStationView = initStationInputView();
        initListView();
        
        // A new listener and finder are made each time the view is built. onPause removes all
        // updates for the listener.
        _locationListener = new MyLocationListener();
        _stationFinder = new StationLocationFinder();
        
        _inStationInput = false;
        
        // Only a fragment with no chosen points gets the current time and freshly loaded form
        // values. When the view is rebuilt while the items are still held in fields, the form
        // keeps them.
        if (this._fromItem == null && this._toItem == null && this._viaItem == null) {
            setDateTimeToCurrent();
            updateSearchMaskValues();
        }

        LinearLayout bannerLayout = (LinearLayout) _mainView.findViewById(R.id.bannerLayout);
        this.mAds = new AdserverController((AbstractTabFragmentActivity)getActivity(), AdPlacement.BANNER_SEARCH_TIMETABLE, bannerLayout);

        updateAdvancedSearch();

        updateDateTimeUI();
        
        setHasOptionsMenu(true);
        
        updateTeaser();
        updateAppUpdateInfo();
        
        return _mainView;
    }
    
    @Override
    public void onStart() {
        // The view registration and the ad load run only when no resume action is pending, so
        // returning from a home or clarify flow skips them.
        if (OnResumeAction.NONE.equals(this.mOnResumeAction)) {
            Netmetrix.registerView("timetable-search", getActivity());
            Calnenix.register(EVENT.V_FAHRPLAN, getActivity());
            this.mAds.loadAndShowAd();
        }
        this.mIsNowVisible  = true;
        
        super.onStart();
    }
    
    @Override
    public void onResume() {
        if (Log.isLoggable("sbbmobile", Log.INFO)) {
            Log.i("TimetableFragment", "onResume called *****************************");
        }
        LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        
        // While a location search is still waiting, the network and GPS providers are registered
        // again. onPause had removed every update for this listener.
        if (lbsDestination != LBSDestinationType.NONE) {
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_NOTIFIY_MIN_TIME_INTERVAL, LOCATION_NOTIFIY_MIN_DIST_INTERVAL,
                    _locationListener);
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_NOTIFIY_MIN_TIME_INTERVAL, LOCATION_NOTIFIY_MIN_DIST_INTERVAL,
                    _locationListener);
        }
        
        // Example: a location taken 150000 ms ago exceeds the 120000 ms limit and is dropped, so
        // the nearby-station screens get null instead of an old position.
        if (_currentLocation != null) {
            long time = _currentLocation.getTime();
            if ((Math.abs(System.currentTimeMillis() - time) > LOCATION_VALID_TTL)) {
                _currentLocation = null;
            }
        }

        // FROM
        if (_fromText != null) {
            // The field is refilled from its item before the watcher is attached, so this setText
            // cannot open station input. Via passes true to generateConnectionPoint, while from
            // and to pass false, the same as in generateQuery.
            if (_fromItem != null) {
                _fromText.setText(ConnectionUtil.generateConnectionPoint(_fromItem, false).getName());
            }
            _fromText.addTextChangedListener(mFromTextWatcher);
        }
        
        // TO
        if (_toText != null) {
            if (_toItem != null) {
                _toText.setText(ConnectionUtil.generateConnectionPoint(_toItem, false).getName());
            }
            _toText.addTextChangedListener(mToTextWatcher);
        }
        
        // VIA
        if (_viaText != null) {
            if (_viaItem != null) {
                _viaText.setText(ConnectionUtil.generateConnectionPoint(_viaItem, true).getName());
            }
            _viaText.addTextChangedListener(mViaTextWatcher);
        }

        // The pending action is reset before it runs, so a later resume does not repeat it. TMH
        // restarts only when a home station is now stored, and CLARIFY continues only while a
        // specify result is held.
        if (OnResumeAction.TMH.equals(mOnResumeAction)) {
            mOnResumeAction = OnResumeAction.NONE;
            if (getHomeItem() != null) {
                initLBS(LBSDestinationType.TMH);
            }
        } else if (OnResumeAction.CLARIFY.equals(mOnResumeAction)) {
            mOnResumeAction = OnResumeAction.NONE;
            if (_currentSpecifyResult != null) {
                startNextSpecify();
            }
        }

        updateAdvancedSearch();
        updateDepArrButtons();
        
        // An intent with a "geo" extra starts a geo search unless a location search is already
        // running. setLBS and the dialog's cancel listener remove the extra, so the search runs
        // once.
        if (this.lbsDestination == LBSDestinationType.NONE) {
            if (this.mData != null && this.mData.hasExtra("geo")) {
                initLBS(LBSDestinationType.GEO);
            }
        }
        
        // Asks for an update-info sync each time the fragment resumes. A changed or blocked result
        // comes back through onResult and rebuilds that row.
        doInBackground(new Intent(getActivity(), AppUpdateInfoService.class));
        
        super.onResume();
    }
    
    @Override
    public void onPause() {
        if (Log.isLoggable("sbbmobile", Log.INFO)) {
            Log.i("TimetableFragment", "onPause called *****************************");
        }
        LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Stops location updates and cancels a running search. The watchers are detached because
        // onResume adds them again, and TextView keeps duplicates, so leaving them attached would
        // add one more copy on each resume.
        locManager.removeUpdates(_locationListener);
        
        if (_currentSearchTask != null) {
            _currentSearchTask.cancel();
            _currentSearchTask = null;
        }

        // FROM
        _fromText.removeTextChangedListener(mFromTextWatcher);
        // TO
        _toText.removeTextChangedListener(mToTextWatcher);
        // VIA
        _viaText.removeTextChangedListener(mViaTextWatcher);
        
        super.onPause();
    }

    @Override
    public void onStop() {
        this.mIsNowVisible  = false;
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        // Detaches the form from whatever parent currently holds it when the fragment's view is
        // destroyed.
        if (_mainView.getParent() != null) {
            ViewGroup vg = (ViewGroup) _mainView.getParent();
            vg.removeView(_mainView);
        }
        super.onDestroyView();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.timetable_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The take-me-home item first closes an open station input, so the form is back in place
        // before initLBS clears its fields.
        if (menuItem.getItemId() == R.id.menu_tmh) {
            if (_inStationInput) {
                commitStationInput();
            }
            this.initLBS(LBSDestinationType.TMH);
            handled = true;
        }
        return handled;
    }
    
    public void setDateTimeToCurrentIfVisible() {
        // The time is reset to now only between onStart and onStop, while the screen is visible.
        if (this.mIsNowVisible) {
            setDateTimeToCurrent();
        }
    }
    
    void setDateTimeToCurrent() {
        // setDateTime also refreshes both buttons, so the shown date and time always follow
        // _dateTime.
        setDateTime(DateFormatUtil.getCurrentTime());
    }
    
    void setDateTime(long newTimeInMillis) {
        _dateTime.setTimeInMillis(newTimeInMillis);
        updateDateTimeUI();
    }
    
    void updateDateTimeUI() {
        _dateButton.setText(DateFormatUtil.formatDate(_dateTime));
        _timeButton.setText(DateFormatUtil.formatTime(_dateTime));
    }
    
    private boolean mIsNowVisible = false;
    
    /**
     * Inflates the form without attaching it, caches its views and wires every listener. The
     * returned view gets a parent only when the framework adds it.
     */
    private View initMainView(LayoutInflater inflater, ViewGroup container) {
        View ret = inflater.inflate(R.layout.search_connection, container, false);
        
        _fromText = (StationInputView) ret.findViewById(R.id.from);
        _toText = (StationInputView) ret.findViewById(R.id.to);
        _viaText = (StationInputView) ret.findViewById(R.id.via);
        
        _fromTextView = (TextView) ret.findViewById(R.id.fromTextView);
        _toTextView = (TextView) ret.findViewById(R.id.toTextView);
        _viaTextView = (TextView) ret.findViewById(R.id.viaTextView);
        
        _dateButton = (Button) ret.findViewById(R.id.dateButton);
        _timeButton = (Button) ret.findViewById(R.id.timeButton);
        _nowButton = (ImageButton) ret.findViewById(R.id.nowButton);
        
        _depButton = (Button) ret.findViewById(R.id.depButton);
        _arrButton = (Button) ret.findViewById(R.id.arrButton);
        _searchButton = (Button) ret.findViewById(R.id.searchButton);
        
        _fromLocateButton = (ImageButton) ret.findViewById(R.id.fromLocateButton);
        _toLocateButton = (ImageButton) ret.findViewById(R.id.toLocateButton);
        _viaLocateButton = (ImageButton) ret.findViewById(R.id.viaLocateButton);
        
        final ImageView switchFromTo = (ImageView) ret.findViewById(R.id.switchFromTo);
        this.mTeaserLayout = (LinearLayout) ret.findViewById(R.id.teaserLayout);
        this.mAppUpdateInfoLayout = (LinearLayout) ret.findViewById(R.id.appUpdateInfoLayout);
        this.mAdvancedSearchTextViewSelected = (TextView) ret.findViewById(R.id.meansTextViewSelected);
        this.mAdvancedSearchLayout = (RelativeLayout) ret.findViewById(R.id.transportMeansLayout);
        
        // Clicking the via field clears it instead of opening input. Its change listener is then
        // called with a null view.
        _viaText.setJustDeleteOnClick(true);
        
        // FROM
        _fromText.setChangeToInputListener(new StationInputView.ChangeToInputStationListener() {
            @Override
            public void onChangeToInput(View v) {
                switchToStationInput(_fromTextView, _fromText);
            }
        });
        
        // TO
        _toText.setChangeToInputListener(new StationInputView.ChangeToInputStationListener() {
            @Override
            public void onChangeToInput(View v) {
                switchToStationInput(_toTextView, _toText);
            }
        });
        
        // VIA
        _viaText.setChangeToInputListener(new StationInputView.ChangeToInputStationListener() {
            @Override
            public void onChangeToInput(View v) {
                // A null view means the via field was just cleared, so only the via item is
                // dropped and no input view opens.
                if (v == null) {
                    _viaItem = null;
                } else {
                    switchToStationInput(_viaTextView, _viaText);
                }
            }
        });
        
        _dateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericDialogFragment dialog = getDialog(TimetableFragment.DialogEnum.DATE_PICKER, (AbstractTabFragmentActivity)getActivity());
                ((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
            }
        });
        _timeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericDialogFragment dialog = getDialog(TimetableFragment.DialogEnum.TIME_PICKER, (AbstractTabFragmentActivity)getActivity());
                ((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
            }
        });
        
        _nowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDateTimeToCurrent();
            }
        });

        
        switchFromTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Shrinks the icon vertically to 10% around its centre over 100 ms. At the end the
                // image is swapped and a 100 ms grow back to full height starts, so the icon
                // appears to flip.
                Animation shrink = new ScaleAnimation(1f, 1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                shrink.setDuration(100);
                shrink.setFillAfter(true);
                shrink.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // mSwitchFromToInverse records which of the two images is shown, and it
                        // alternates on every swap.
                        switchFromTo.setImageResource(mSwitchFromToInverse ? R.drawable.oppo : R.drawable.oppo_inv);
                        mSwitchFromToInverse = !mSwitchFromToInverse;
                        
                        Animation enlarge = new ScaleAnimation(1f, 1f, 0.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        enlarge.setDuration(100);
                        enlarge.setFillBefore(true);
                        switchFromTo.startAnimation(enlarge);
                    }
                });
                switchFromTo.startAnimation(shrink);
                
                // Both items and both texts are read before either is overwritten. Otherwise the
                // second assignment would copy the first one's new value.
                Item previousFrom= _fromItem;
                Item previousTo = _toItem;
                
                String previousFromText = _fromText.getText().toString();
                String previousToText = _toText.getText().toString();
                
                _fromItem = previousTo;
                _toItem = previousFrom;
                
                // The flag is set again before each setText because each text change consumes it.
                // Without it the swap would open the station input view.
                _inputFromStationInput = true;
                _fromText.setText(previousToText);
                
                _inputFromStationInput = true;
                _toText.setText(previousFromText);
                
                // Stores the swapped texts as the last from and to values, so a freshly built form
                // restores them in the swapped order.
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                e.putString("lastFrom", previousToText);
                e.putString("lastTo", previousFromText);
                e.commit();
            }
        });
        
        _searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
                
            }
        });
        _searchButton.requestFocus();
        
        // LOCATE FROM
        _fromLocateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the nearby-station list with the cached location, which may be null, and
                // stores this fragment as the callback. The FROM ordinal routes the picked point
                // back to the from field. The via button passes false for bundle_show_position.
                StationsAroundMeFragment stationsAroudMeFragment = new StationsAroundMeFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("bundle_location", _currentLocation);
                bundle.putBoolean("bundle_show_position", true);
                getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                bundle.putInt("bundle_callback_TYPE", StationInputType.FROM.ordinal());
                stationsAroudMeFragment.setArguments(bundle);
                ((AbstractTabFragmentActivity)getActivity()).startFragment(stationsAroudMeFragment);
            }
        });
        
        // LOCATE TO
        _toLocateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StationsAroundMeFragment stationsAroudMeFragment = new StationsAroundMeFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("bundle_location", _currentLocation);
                bundle.putBoolean("bundle_show_position", true);
                getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                bundle.putInt("bundle_callback_TYPE", StationInputType.TO.ordinal());
                stationsAroudMeFragment.setArguments(bundle);
                ((AbstractTabFragmentActivity)getActivity()).startFragment(stationsAroudMeFragment);
            }
        });
        
        // LOCATE VIA
        _viaLocateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StationsAroundMeFragment stationsAroudMeFragment = new StationsAroundMeFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("bundle_location", _currentLocation);
                bundle.putBoolean("bundle_show_position", false);
                getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                bundle.putInt("bundle_callback_TYPE", StationInputType.VIA.ordinal());
                stationsAroudMeFragment.setArguments(bundle);
                ((AbstractTabFragmentActivity)getActivity()).startFragment(stationsAroudMeFragment);
            }
        });
        
        mAdvancedSearchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbstractTabFragmentActivity)getActivity()).startFragment(new AdvancedSearchFragment());
                // Clears the pressed look that the click left on the layout before the next screen
                // opens.
                mAdvancedSearchLayout.setPressed(false);
            }
        });
        
        OnClickListener depClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The departure and arrival buttons only flip the flag and the button states. The
                // chosen time itself is unchanged.
                _departureOrArrival = true;
                updateDepArrButtons();
            }
        };
        
        OnClickListener arrClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                _departureOrArrival = false;
                updateDepArrButtons();
            }
        };
        _depButton.setOnClickListener(depClickListener);
        _arrButton.setOnClickListener(arrClickListener);
        
        updateDepArrButtons();
        
        return ret;
    }

    
    void startSearch() {
        // Any running search is cancelled first, so only one task posts results.
        if (_currentSearchTask != null) {
            _currentSearchTask.cancel();
        }

        int selectedTransportMeans = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("meansPref", 1023);
        
        // A stored meansPref of 0 only shows the transport-means error and starts no query. Any
        // other value, 1023 when nothing is stored, builds a query from the form and starts a
        // task.
        if (selectedTransportMeans == 0 ) {
            ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.TRANSPORTMEANS_ERROR ,(AbstractTabFragmentActivity)getActivity()));
        } else {
            _currentSearchTask = new SearchConnectionTask(generateQuery(), (AbstractTabFragmentActivity)getActivity());
            _currentSearchTask.execute(_mainView);
            
            Calnenix.register(EVENT.C_SEARCH_CON, getActivity());
            Calnenix.startTktCounter(getActivity());
        }
    }
    
    /**
     * Builds the input view with a heading, a locate button, a row for the field and a suggestion
     * list. The layout's own EditText is removed here, because switchToStationInput inserts the
     * real form field at index 2 of the input row instead.
     */
    private View initStationInputView() {
        View inputView = LayoutInflater.from(getActivity()).inflate(R.layout.inputstation, null);
        
        _directionText = (TextView) inputView.findViewById(R.id.directionText);
        ImageButton gpsButton = (ImageButton) inputView.findViewById(R.id.directionLocateButton);
        EditText stationInputText = (EditText) inputView.findViewById(R.id.stationInput);
        ((ViewGroup) stationInputText.getParent()).removeView(stationInputText);
        
        _inputRow = (LinearLayout) inputView.findViewById(R.id.inputRow);
        _stationList = (ListView) inputView.findViewById(R.id.autoCompleteStationList);
        
        _stationAdapter = new StationAdapter(getActivity(), inputView, false);
        _stationList.setAdapter(_stationAdapter);
        
        _stationList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
                // Clicks are ignored outside station input. commitStationInput runs first because
                // it sets an unknown item built from the typed text. The chosen item then
                // overwrites that item.
                if (_inStationInput) {
                    Item item = (Item) _stationAdapter.getItem(index);
                    if (item != null) {
                        commitStationInput();
                        setStationItem(item);
                    }
                }
            }
            
        });
        _stationList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Suggestion updates pause while a finger is down, so the list does not change
                // under it, and resume 200 ms after release or cancel. The keyboard is hidden on
                // every touch, and returning false lets the list still scroll and click.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _stationAdapter.pauseUpdate();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _stationAdapter.resumeUpdate();
                        }
                    }, 200);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_stationResultText.getWindowToken(), 0);
                return false;
            }
        });
        
        // Works like the form's locate buttons, with the type taken from the field being edited.
        // Any field that is neither from nor to is treated as via.
        gpsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // LOCATE STATION CONTEXT
                if (_stationResultText == _fromText) {
                    StationsAroundMeFragment stationsAroudMeFragment = new StationsAroundMeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_location", _currentLocation);
                    bundle.putBoolean("bundle_show_position", true);
                    getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                    bundle.putInt("bundle_callback_TYPE", StationInputType.FROM.ordinal());
                    stationsAroudMeFragment.setArguments(bundle);
                    ((AbstractTabFragmentActivity)getActivity()).startFragment(stationsAroudMeFragment);
                    
                } else if (_stationResultText == _toText) {
                    StationsAroundMeFragment stationsAroudMeFragment = new StationsAroundMeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_location", _currentLocation);
                    bundle.putBoolean("bundle_show_position", true);
                    getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                    bundle.putInt("bundle_callback_TYPE", StationInputType.TO.ordinal());
                    stationsAroudMeFragment.setArguments(bundle);
                    ((AbstractTabFragmentActivity)getActivity()).startFragment(stationsAroudMeFragment);
                } else {
                    StationsAroundMeFragment stationsAroudMeFragment = new StationsAroundMeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bundle_location", _currentLocation);
                    bundle.putBoolean("bundle_show_position", false);
                    getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                    bundle.putInt("bundle_callback_TYPE", StationInputType.VIA.ordinal());
                    stationsAroudMeFragment.setArguments(bundle);
                    ((AbstractTabFragmentActivity)getActivity()).startFragment(stationsAroudMeFragment);
                }
            }
        });
        
        return inputView;
    }
    
    void updateAdvancedSearch() {
        
        int selectedTransportMeans = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("meansPref", 1023);
        int selectedBfr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PREF_MEANS_BFR", 0); 
        boolean selectedVelo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREF_MEANS_VELO", false);
        boolean alterService = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREF_ALTERNATIVE_SERVICE", false);
        boolean alterStops = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREF_ALTERNATIVE_STOPS", false);
        boolean showBfr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREF_ADVANCEDSEARCH_BFR_SHOW", false);

        // The label is empty only when all six stored options are at their defaults (means 1023,
        // BFR 0, four flags false). Any change shows the activated text. For example,
        // PREF_MEANS_VELO set to true alone is enough.
        if (selectedTransportMeans == 1023 &&
            selectedBfr == 0 &&
            !selectedVelo && 
            !alterService &&
            !alterStops && 
            !showBfr ) {
            mAdvancedSearchTextViewSelected.setText("");
        } else {
            mAdvancedSearchTextViewSelected.setText(getString(R.string.transportMeansActivated));
        }
    }
    
    void startStationListUpdate(CharSequence s, boolean onlyStations) {
        // Suggestions are looked up only while the input view is open, so text set on the form
        // itself triggers no query.
        if (_inStationInput) {
            _stationAdapter.update(s, onlyStations);
        }
    }
    
    void setStationItem(StationAdapter.Item item) {
        // The item goes to the field being edited, found by identity. The flag then keeps the
        // following setText from reopening input.
        if (_stationResultText == _fromText) {
            this._fromItem = item;
        } else if (_stationResultText == _toText) {
            this._toItem = item;
        } else if (_stationResultText == _viaText) {
            this._viaItem = item;
        }
        
        _inputFromStationInput = true;
        _stationResultText.setText(item.toString());
    }
    
    void switchToStationInput(TextView directionText, EditText result) {
        // Called from the text watchers and field listeners. It opens input only when input is not
        // already shown and no programmatic change is pending. Otherwise it just clears the
        // pending flag, which consumes one setText.
        if (!_inStationInput && !_inputFromStationInput) {
            _inStationInput = true;
            
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.v("TimetableActivity.swicthToStationInput","init");
            }
            
            // Swaps the form for the input view inside the same parent. commitStationInput
            // reverses this step.
            ViewGroup viewgroup = (ViewGroup) _mainView.getParent();
            
            viewgroup.removeView(_mainView);
            viewgroup.addView(_inputStationView);
            
            _directionText.setText(directionText.getText().toString());
            
            _stationResultText = result;
            // A field that shows the my-location label gets an unknown item built from an empty
            // name, so the label is not edited as if it were a station name.
            if ( _stationResultText.getText().toString().equals( getString(R.string.my_location) ) ) {
                this.setStationItem(StationAdapter.createUnknownItem(""));
            }
            
            // Enter or Back while editing commits the input and consumes the key, so Back does not
            // also leave the screen.
            result.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                            Log.v("TimetableActivity.swicthToStationInput","Key pressed: " + keyCode);
                        }
                        if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                            commitStationInput();
                            return true;
                        }
                    }
                    
                    return false;
                    
                }
            });
            
            // The field's layout params and parent are saved before it is moved into the input row
            // at index 2. commitStationInput needs both to restore it.
            _stationResultParams = result.getLayoutParams();
            _stationResultParent = (ViewGroup) result.getParent();
            _stationResultParent.removeView(result);
            
            _inputRow.addView(result,  2);
            
            result.requestFocus();
            
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(result, 0);
            
            _inStationInput = true;
        } else {
            _inputFromStationInput = false;
        }
    }
    
    /**
     * Reverses switchToStationInput. It removes the key listener, puts the field back at index 2
     * of its saved parent and swaps the form back in. The field's item becomes an unknown item
     * built from the typed text, pending suggestion queries are cancelled and the keyboard is
     * hidden. It depends on a prior switch for the saved parent and field.
     */
    void commitStationInput() {
        _stationResultText.setOnKeyListener(null);
        // Set before the field moves, so the setText below does not reopen input.
        _inputFromStationInput = true;
        _inputRow.removeView(_stationResultText);
        
        // The field is re-added only if removing it from the input row left it without a parent,
        // since a view that still has a parent cannot be added.
        if (_stationResultText.getParent() == null) {
            _stationResultParent.addView(_stationResultText,  2);
        }
        
        _stationResultText.setLayoutParams(_stationResultParams);
        
        ViewGroup viewgroup = (ViewGroup) _inputStationView.getParent();
        
        viewgroup.removeView(_inputStationView);
        viewgroup.addView(_mainView);
        
        _stationResultText.requestFocus();
        
        setStationItem(StationAdapter.createUnknownItem(_stationResultText.getText().toString()));
        _stationAdapter.cancelQuery();
        
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_stationResultText.getWindowToken(), 0);

        _inStationInput = false;
    }
    
    /**
     * Builds the dialog for the key and wraps it in a GenericDialogFragment together with the
     * case's cancel listener, which is null for cases that set none. Callers show the result
     * through the activity. A key without a case yields a wrapper around a null dialog.
     */
    GenericDialogFragment getDialog(DialogEnum id, final AbstractTabFragmentActivity activity) {
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.v("TimetableActivity.onCreateDialog", "ID: " + id);
        }
        Dialog dialog;
        OnCancelListener onCancelListener = null;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (id) {
        case PROGRESS: 
            // Cancelling this dialog cancels and forgets the current search, then dismisses the
            // dialog.
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.loading));
            
            onCancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (_currentSearchTask != null) {
                        _currentSearchTask.cancel();
                        _currentSearchTask = null;
                        if (activity != null) {
                            activity.dismissDialog();
                        }
                    }
                }
            };
            
            dialog = progressDialog;
            break;
        case TMH_PROGRESS: 
            ProgressDialog progressTmhDialog = new ProgressDialog(activity);
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.v("TimetableActivity.onCreateDialog", "DIALOG_PROGRESS_TMH");
            }
            progressTmhDialog.setMessage(getString(R.string.waiting_for_nearest));
            
            // Cancelling the location wait forgets the destination and drops a pending geo extra,
            // so onResume does not start the search again. It also stops location updates.
            onCancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (lbsDestination == LBSDestinationType.GEO && mData != null) {
                        mData.removeExtra("geo");
                    }
                    lbsDestination = LBSDestinationType.NONE;
                    if (activity != null) {
                        activity.dismissDialog();
                        LocationManager locManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        locManager.removeUpdates(_locationListener);
                    }
                }
            };
            
            dialog = progressTmhDialog;
            break;
        case CONNECTION_ERROR: 
            // Try again dismisses the dialog and reruns startSearch with the current form values.
            builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                    startSearch();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            builder.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
            dialog = builder.create();
            break;
        case ERROR: 
            // Shows mDialogErrorMessage as it is when the dialog is built, so callers set it
            // first.
            builder.setMessage(mDialogErrorMessage);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            dialog = builder.create();
            break;
        case TRANSPORTMEANS_ERROR:
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null) {
                                activity.dismissDialog();
                            }
                        }
                    });
            builder.setMessage(getString(R.string.transportMeansNo));
            dialog = builder.create();
            break;
        case DATE_PICKER:
            // Calendar months are zero-based both in the picker callback and in _dateTime, so they
            // pass through unchanged. The hour and minute are kept.
            dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    _dateTime.set(Calendar.YEAR, year);
                    _dateTime.set(Calendar.MONTH, monthOfYear);
                    _dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateDateTimeUI();
                }
            }, _dateTime.get(Calendar.YEAR), _dateTime.get(Calendar.MONTH), _dateTime.get(Calendar.DAY_OF_MONTH));
            break;
        case TMH_NOTSET:
            // Yes opens the home-station screen with the cached location and this fragment as the
            // callback. A home set there comes back as TMH in setConnectionPoint and restarts the
            // search on resume.
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity != null) {
                                activity.dismissDialog();
                            }
                            SetHomeStationFragment setHomeStationFragment = new SetHomeStationFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bundle_location", _currentLocation);
                            getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                            setHomeStationFragment.setArguments(bundle);
                            if (activity != null) {
                                activity.startFragment(setHomeStationFragment);
                            }
                        }
                    });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            builder.setTitle(getString(R.string.residentialAddressQuestionTitle));
            builder.setMessage(getString(R.string.residentialAddressQuestion));
            dialog = builder.create();
            break;
        case STATION:
            // Position 0 is the add or remove entry that initListView builds first. Any other
            // position is the map entry, which exists only when the item has a connection point.
            builder.setTitle(_stationContextTitle);
            
            builder.setItems(_stationContextItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    if (position == 0) { // ADD OR RM FROM FAVORITES
                        // A StationItem is added to the favourites; otherwise the item is a
                        // FavoriteItem and is removed. The adapter relabels the row by name
                        // without a new query.
                        if (_stationContextItem instanceof StationAdapter.StationItem) {
                            StationAdapter.StationItem item = (StationAdapter.StationItem) _stationContextItem;
                            
                            FavoritesDatabase.getInstance(activity).addToFavoriteIfNotExisting(item.getConnectionPoint(), activity);
                            _stationAdapter.markAsFavorite(item.toString());
                        } else {
                            StationAdapter.FavoriteItem item = (StationAdapter.FavoriteItem) _stationContextItem;
                            
                            FavoritesDatabase.getInstance(activity).removeFavorite(item.toString());
                            _stationAdapter.markAsNormal(item.toString());
                        }
                    } else {
                        // Without GLES 2 support nothing happens and the dialog stays open. If the
                        // Play Services check reports a problem, its error is shown instead of the
                        // map.
                        if (!ResourceUtil.isGlESV2Supported(getActivity()) ) {
                            return;
                        }
                        
                        if (ResourceUtil.isPlayServiceError((AbstractTabFragmentActivity)getActivity())) {
                            ResourceUtil.showPlayServicesError((AbstractTabFragmentActivity)getActivity());
                            return;
                        }
                        
                        ConnectionPoint cp;
                        if (_stationContextItem instanceof StationAdapter.StationItem) {
                            cp = ((StationAdapter.StationItem) _stationContextItem).getConnectionPoint();
                        } else {
                            cp = ((StationAdapter.FavoriteItem) _stationContextItem).getConnectionPoint();
                        }
                        Fragment stationsMapFragment = null;
                        // The map centres on the point and focuses its name, with nearby loading
                        // off. It uses the same callback and type pattern as the locate buttons,
                        // and show_position is false only for via.
                        if (_stationResultText == _fromText) {
                            
                            stationsMapFragment = MapsChooser.getStationsMapFragment((AbstractTabFragmentActivity)getActivity());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bundle_center", cp.getLocation().get());
                            bundle.putSerializable("bundle_center_focus", cp.getName());
                            bundle.putBoolean("bundle_show_position", true);
                            bundle.putBoolean("bundle_load_nearby", false);
                            
                            getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                            bundle.putInt("bundle_callback_TYPE", StationInputType.FROM.ordinal());
                            stationsMapFragment.setArguments(bundle);   
                            
                        } else if (_stationResultText == _toText) {
                            stationsMapFragment = MapsChooser.getStationsMapFragment((AbstractTabFragmentActivity)getActivity());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bundle_center",cp.getLocation().get());
                            bundle.putSerializable("bundle_center_focus", cp.getName());
                            bundle.putBoolean("bundle_show_position", true);
                            bundle.putBoolean("bundle_load_nearby", false);
                            getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                            bundle.putInt("bundle_callback_TYPE", StationInputType.TO.ordinal());
                            stationsMapFragment.setArguments(bundle);
                            
                        } else if (_stationResultText == _viaText) {
                            stationsMapFragment = MapsChooser.getStationsMapFragment((AbstractTabFragmentActivity)getActivity());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bundle_center", cp.getLocation().get());
                            bundle.putSerializable("bundle_center_focus", cp.getName());
                            bundle.putBoolean("bundle_show_position", false);
                            bundle.putBoolean("bundle_load_nearby", false);
                            getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
                            bundle.putInt("bundle_callback_TYPE", StationInputType.VIA.ordinal());
                            stationsMapFragment.setArguments(bundle);
                        }
                        if (stationsMapFragment != null && activity != null) {
                            activity.startFragment(stationsMapFragment);
                        }
                    }
                    // Dismissed after either action, except on the two early returns above.
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });

            dialog = builder.create();
            break;
        case TIME_PICKER:
            // true selects 24-hour display. Only the hour and minute of _dateTime change, and the
            // date stays as it was.
            dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view,
                        int hourOfDay, int minute) {
                    _dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    _dateTime.set(Calendar.MINUTE, minute);
                    updateDateTimeUI();
                }
            }, _dateTime

            .get(Calendar.HOUR_OF_DAY), _dateTime.get(Calendar.MINUTE), true);
            break;
        default:
            dialog = null;
            break;
        }

        final GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(onCancelListener);
        dialogFragment.setDialog(dialog);
        
        return dialogFragment;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.v("TimetableActivity.onConfigurationChanged","---------------------------");
        }
    }
    
    /**
     * Builds the query from the items, not the field text, using _dateTime in millis and the
     * departure or arrival flag. Via is added only when its item exists and its text is not empty.
     */
    private Query generateQuery() {
        ConnectionPoint from = ConnectionUtil.generateConnectionPoint(_fromItem, false);
        ConnectionPoint to = ConnectionUtil.generateConnectionPoint(_toItem, false);
        
        SBBQuery query = new SBBQuery(getActivity(), from, to, _dateTime.getTimeInMillis(), _departureOrArrival ? TimeType.DEPARTURE
                : TimeType.ARRIVAL, 4);
        
        if (this._viaItem != null && this._viaItem.toString().length() > 0) {
            query.setVia(ConnectionUtil.generateConnectionPoint(_viaItem, true));
        }
        
        return query;
    }
    
    /**
     * Resolves open choices one at a time. While _specifyIndex is below their count, it opens a
     * clarify screen with that choice's candidates, and the callback stores the pick, advances the
     * index and lets onResume call here again. Once all are resolved, for example index 2 of 2
     * choices, the specify result builds a new query and a search starts.
     */
    void startNextSpecify() {
        if (_specifyIndex >= _currentSpecifyResult.getOpenChoices().size()) {
            _currentSearchTask = new SearchConnectionTask(_currentSpecifyResult.generateNewQuery(), (AbstractTabFragmentActivity)getActivity());
            ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.PROGRESS, (AbstractTabFragmentActivity)getActivity()));
            _currentSearchTask.execute(_mainView);
        } else {
            
            List<ResultElement> stationsList = _currentSpecifyResult.getOpenChoices().get(_specifyIndex).getList();
            ClarifyStationFragment clarifyStationFragment = new ClarifyStationFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_stations", (Serializable) stationsList);
            
            getFragmentManager().putFragment(bundle, "bundle_callback", TimetableFragment.this);
            clarifyStationFragment.setArguments(bundle);   

            ((AbstractTabFragmentActivity)getActivity()).startFragment(clarifyStationFragment);
        }
    }

    /**
     * Runs one query off the UI thread. It returns either the result or the caught exception, so
     * onPostExecute can choose the screen or dialog by type.
     */
    private class SearchConnectionTask extends BackgroundTask<Object> {
        
        private final Query _query;
        
        /**
         * Allows one retry per task after a C19-class error.
         */
        private boolean mIsFirstRequest = true;
        private final AbstractTabFragmentActivity mActivity;
        
        public SearchConnectionTask(Query query, AbstractTabFragmentActivity activity) {
            _query = query;
            mActivity = activity;
        }
        
        @Override
        protected void onPreExecute() {
            
            // Requests the progress dialog and attaches a cancel listener to it that stops this
            // task.
            final GenericDialogFragment dialogFragment = getDialog(DialogEnum.PROGRESS, (AbstractTabFragmentActivity)getActivity());
        
            dialogFragment.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SearchConnectionTask.this.cancel();
                }
            });

            if (mActivity != null) {
                mActivity.showDialog(dialogFragment);
            }
            super.onPreExecute();
        }
        
        @Override
        protected Object onBackgroundExecute() {
            Object o;
            try {
                o = _query.queryResult(this.mActivity);
            } catch (IOException e) {
                o = e;
            } catch (InputInvalidException e) {
                o = e;
            } catch (SBBServiceException e) {
                // K9260, K9300 and K928 count like C19 only when the matching from, to or via
                // point is a station with an external id. Example: K9300 with a to point that is
                // not such a station is returned unchanged.
                boolean foundC19Problem = false;
                if (e.getCode().equalsIgnoreCase("K9260")) {
                    if (_query.getFrom() != null) {
                        if (_query.getFrom() instanceof SBBStation) {
                            if (((SBBStation)_query.getFrom()).getExternalId() != null) {
                                foundC19Problem = true;
                            }
                        }
                    }
                }
                if (e.getCode().equalsIgnoreCase("K9300")) {
                    if (_query.getTo() != null) {
                        if (_query.getTo() instanceof SBBStation) {
                            if (((SBBStation)_query.getTo()).getExternalId() != null) {
                                foundC19Problem = true;
                            }
                        }
                    }
                }
                if (e.getCode().equalsIgnoreCase("K928")) {
                    if (_query.getVia() != null) {
                        if (_query.getVia() instanceof SBBStation) {
                            if (((SBBStation)_query.getVia()).getExternalId() != null) {
                                foundC19Problem = true;
                            }
                        }
                    }
                }
                // The retry happens only on the first request. A second such error is returned as
                // it is.
                if (foundC19Problem || e.getCode().equalsIgnoreCase("C19")) {
                    if (mIsFirstRequest) {
                        o = this.handleC19Error(this.mActivity);
                    } else {
                        o = e;
                    }
                } else {
                    o = e;
                }
            }
            return o;
        };
        
        @Override
        protected void onPostExecute(Object result) {
            // Cleared first, so a new search can start from any branch below, including the
            // specify branch.
            _currentSearchTask = null;

            if (this.mActivity != null) {
                this.mActivity.dismissDialog();
            }
            if (result instanceof SBBResultSuccess) {
                ConnectionOverviewFragment connectionOverviewFragment = new ConnectionOverviewFragment();
                
                Bundle bundle = new Bundle();
                bundle.putSerializable("connection", (SBBResultSuccess) result);
                connectionOverviewFragment.setArguments(bundle);
                
                if (this.mActivity != null) {
                    this.mActivity.startFragment(connectionOverviewFragment);
                }
            } else if (result instanceof ResultSpecify) {
                // A result that asks for clarification starts over from the first open choice.
                _currentSpecifyResult = (ResultSpecify) result;
                _specifyIndex = 0;
                startNextSpecify();
            } else if (result instanceof IOException) {
                if (this.mActivity != null) {
                    this.mActivity.showDialog(getDialog(DialogEnum.CONNECTION_ERROR, (AbstractTabFragmentActivity)getActivity()));
                }
                ((IOException) result).printStackTrace();
            } else if (result instanceof InputInvalidException) {
                // Input and service errors show their own message in the ERROR dialog. Result
                // types not listed here show nothing.
                InputInvalidException e = (InputInvalidException) result;
                mDialogErrorMessage = e.getMessage();
                if (this.mActivity  != null) {
                    this.mActivity.showDialog(getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity)getActivity()));
                }
            }
            else if (result instanceof SBBServiceException) {
                SBBServiceException e = (SBBServiceException) result;
                mDialogErrorMessage = e.getMessage();
                if (this.mActivity  != null) {
                    this.mActivity.showDialog(getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity)getActivity()));
                }
            }
        }
        
        /**
         * Replaces every point with a plain ConnectionPoint that carries only its name, removes
         * those names from the favourites and queries again. mIsFirstRequest is cleared first so
         * this runs once. The retry's exceptions are returned like any other result.
         */
        private Object handleC19Error(Context context) {
            mIsFirstRequest = false;

            String fromName = _query.getFrom().getName();
            ConnectionPoint from = new ConnectionPoint("from");
            from.setName(fromName);
            _query.setFrom(from);
            FavoritesDatabase.getInstance(context).removeFavorite(fromName);
            
            String toName = _query.getTo().getName();
            ConnectionPoint to = new ConnectionPoint("to");
            to.setName(toName);
            _query.setTo(to);
            FavoritesDatabase.getInstance(context).removeFavorite(toName);

            if (_query.getVia() != null) {
                String viaName = _query.getVia().getName();
                ConnectionPoint via = new ConnectionPoint("via");
                via.setName(viaName);
                _query.setVia(via);
                FavoritesDatabase.getInstance(context).removeFavorite(viaName);
            }
            
            Object o;
            try {
                o = _query.queryResult(context);
            } catch (InputInvalidException e) {
                o = e;
            } catch (SBBServiceException e) {
                o = e;
            } catch (IOException e) {
                o = e;
            }
            
            return o;
        }
    }
    
    /**
     * Entry point for the screens that pick a point. Each case updates the matching item and
     * queues its last-value preference. The editor is committed once at the end, even when a case
     * writes nothing.
     */
    @Override
    public void setConnectionPoint(ConnectionPoint cp, StationInputType type, Context context) {
        final Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        String name;
        switch (type) {
        case CLARIFY:
            
            // The guard stops a late or repeated callback from writing past the list of open
            // choices.
            if (_currentSpecifyResult != null && _currentSpecifyResult.getOpenChoices() != null && _specifyIndex < _currentSpecifyResult.getOpenChoices().size()) {
                OpenChoice o = _currentSpecifyResult.getOpenChoices().get(_specifyIndex);
                o.setSelectedPoint(cp);
                
                // The picked name becomes a favourite-type item for the matching field, and the
                // point is stored as the last value. The index then moves on, and onResume
                // continues with startNextSpecify.
                if (o instanceof FromChoice) {
                    name = o.getSelectedPoint().getName();
                    this._fromItem = StationAdapter.createFavoriteItem(name, getActivity());
                    e.putString("lastFrom", cp.convertToString());
                } else if (o instanceof ToChoice) {
                    name = o.getSelectedPoint().getName();
                    this._toItem = StationAdapter.createFavoriteItem(name, getActivity());
                    e.putString("lastTo", cp.convertToString());
                } else if (o instanceof ViaChoice) {
                    name = o.getSelectedPoint().getName();
                    this._viaItem =  StationAdapter.createFavoriteItem(name, getActivity());
                    e.putString("lastVia", cp.convertToString());
                }
                _specifyIndex++;
                mOnResumeAction = OnResumeAction.CLARIFY;
            }
            break;
        case TMH:
            // Toggles the soft keyboard and leaves the home search to onResume, which runs it only
            // if a home is now stored.
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            mOnResumeAction = OnResumeAction.TMH;
            break;
        case FROM:
            
            // An open input view is closed first. Closing it sets an item from the typed text,
            // which must not overwrite the item set here.
            if (_inStationInput) {
                commitStationInput();
            }
            
            // Station points become station items, and any other point becomes a coordinate item
            // with its location and name.
            if (cp instanceof StationConnectionPoint) {
                this._fromItem = StationAdapter.createStationItem(cp);
            } else {
                this._fromItem = StationAdapter.createCoordItem(cp.getLocation(), cp.getName());
            }
            e.putString("lastFrom", cp.convertToString());

            break;
        case TO:
            if (_inStationInput) {
                commitStationInput();
            }
            
            if (cp instanceof StationConnectionPoint) {
                this._toItem = StationAdapter.createStationItem(cp);
            } else {
                this._toItem =  StationAdapter.createCoordItem(cp.getLocation(), cp.getName());
            }
            e.putString("lastTo", cp.convertToString());
            break;
        case VIA:
            if (_inStationInput) {
                commitStationInput();
            }
            
            // For via only station points set the item; another point leaves the previous item in
            // place, but the preference is still written.
            if (cp instanceof StationConnectionPoint) {
                this._viaItem =  StationAdapter.createStationItem(cp);
            }
            e.putString("lastVia", cp.convertToString());
            break;
        default:
            break;
        }
        e.commit();
    }
    
    /**
     * Clears all three fields and items, setting the flag before each setText. A TMH request
     * without a stored home only asks whether to set one. Otherwise it records the destination,
     * requests updates from every enabled provider, shows the waiting dialog and stores meansPref
     * 1023, so the search uses the default means.
     */
    void initLBS(LBSDestinationType lbsDestination) {
        _fromItem = null;
        _inputFromStationInput = true;
        _fromText.setText("");

        _toItem = null;
        _inputFromStationInput = true;
        _toText.setText("");
        
        _viaItem = null;
        _inputFromStationInput = true;
        _viaText.setText("");

        if (lbsDestination == LBSDestinationType.TMH && getHomeItem() == null) {
            ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.TMH_NOTSET, (AbstractTabFragmentActivity)getActivity())); 
        } else {
            this.lbsDestination = lbsDestination;
            
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.v("TimetableActivity.takemehomeinit","init");
            }
            LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locManager.getProviders(true);
            
            for (String provider : providers) {
                locManager.requestLocationUpdates(provider, LOCATION_NOTIFIY_MIN_TIME_INTERVAL,
                        LOCATION_NOTIFIY_MIN_DIST_INTERVAL, _locationListener);
            }
            ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.TMH_PROGRESS, (AbstractTabFragmentActivity)getActivity()));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Editor editor = prefs.edit();
            editor.putInt("meansPref", 1023);
            editor.commit();

            updateAdvancedSearch();
        }
    }
    
    /**
     * Called by the listener with the first location. It resolves the destination (the home, or
     * the geo intent, whose extra is then removed), resets the state and closes the waiting
     * dialog. With a destination it fills from with the location labelled my location and to with
     * the destination, clears via, sets now and departure, and searches. With none it stops there.
     */
    void setLBS(Location location) {
        Item destinationItem;
        if (lbsDestination == LBSDestinationType.TMH) {
            destinationItem = getHomeItem();
        } else if (lbsDestination == LBSDestinationType.GEO) {
            destinationItem = InAppGeoUtil.getGeoItem(this.mData);
            this.mData.removeExtra("geo");
        } else {
            destinationItem = null;
        }
        lbsDestination = LBSDestinationType.NONE;
        
        ((AbstractTabFragmentActivity)getActivity()).dismissDialog();
        
        if (destinationItem != null) {
            WrappedLocation wLocation = new WrappedLocation(location);
            Item station = new StationAdapter.CoordItem(wLocation, getString(R.string.my_location));
            
            _inputFromStationInput = true;
            _fromItem = station;
            _fromText.setText( station.toString() );
            
            _inputFromStationInput = true;
            _toItem = destinationItem;
            _toText.setText(_toItem.toString());
            
            _inputFromStationInput = true;
            _viaItem = null;
            _viaText.setText("");            
            
            setDateTimeToCurrent();
            _departureOrArrival = true;
            updateDepArrButtons();
            
            
            startSearch();
        }
    }

    
    /**
     * Keeps the best location and hands it to setLBS while a location search is waiting. After any
     * reading it removes all updates for this listener, so each registration delivers one reading.
     */
    class MyLocationListener implements LocationListener {
        
        @Override
        public void onLocationChanged(Location location) {
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.v("MyLocationListener.onLocationChanged", "fired");
            }
            
            // A GPS reading always replaces the cached one. Another provider's reading replaces it
            // only when nothing is cached or the cached one is not from GPS. For example, a
            // network reading after a GPS one is ignored.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                _currentLocation = location;
            } else if (_currentLocation == null || !_currentLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                _currentLocation = location;
            }
            
            if (lbsDestination != LBSDestinationType.NONE) {
                if (_currentLocation != null) {
                    setLBS(_currentLocation);
                }
            }
            
            LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            locManager.removeUpdates(_locationListener);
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
     * Reads homePref. A missing or empty value returns null, which callers treat as no home set.
     */
    Item getHomeItem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String result = prefs.getString("homePref", null);
        
        if (result == null || result.length() < 1) {
            return null;
        }
        return StationAdapter.createFavoriteItem(result, getActivity());
    }
    
    /**
     * The active choice is disabled so only the other one can be pressed, and it gets the selected
     * text style.
     */
    void updateDepArrButtons() {
        _depButton.setEnabled(!_departureOrArrival);
        _arrButton.setEnabled(_departureOrArrival);
        
        _depButton.setTextAppearance(getActivity(), (_departureOrArrival ? R.style.ButtonSelected : R.style.ButtonUnSelected));
        _arrButton.setTextAppearance(getActivity(), (_departureOrArrival ? R.style.ButtonUnSelected : R.style.ButtonSelected));
    }
    
    /**
     * Order of precedence: a timetable link, then a maps intent, then the stored last values. A
     * timetable link fills the form only when linkvalid is present and true. Otherwise the error
     * dialog is shown and the items stay as they were.
     */
    private void updateSearchMaskValues() {
        if (this.mData != null && this.mData.hasExtra("link")
                && this.mData.getStringExtra("link").equalsIgnoreCase("timetable")) {
            if (this.mData.hasExtra("linkvalid")) {
                final boolean linkIsValid = this.mData.getBooleanExtra("linkvalid", false);
                
                if (linkIsValid) {
                    updateSearchMaskValuesFromIntent(this.mData);
                } else {
                    mDialogErrorMessage = "Wrong accessId!";                               
                    ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity)getActivity()));
                }
            } else {
                mDialogErrorMessage = "Wrong accessId!";                               
                ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity)getActivity()));
            }
        } else if (this.mData != null && this.mData.hasExtra("googleMaps")) {
            updateSearchMaskValuesFromMapsIntent();
        } else {
            updateSearchMaskValuesFromPreferences();
            
        }
    }
    
    /**
     * Clears the texts and the via item, then sets from and to from the googleMaps Uri. onResume
     * shows the text for these items.
     */
    private void updateSearchMaskValuesFromMapsIntent() {
        this._inputFromStationInput = true;
        this._fromText.setText("");

        this._inputFromStationInput = true;
        this._toText.setText("");        
        
        this._viaItem = null;
        this._inputFromStationInput = true;
        this._viaText.setText("");
        
        this._fromItem = InAppGeoUtil.getGoogleMapsFromItem((Uri)this.mData.getExtras().getParcelable("googleMaps"));
        this._toItem = InAppGeoUtil.getGoogleMapsToItem((Uri)this.mData.getExtras().getParcelable("googleMaps"));
        this._viaItem = null;
    }
    
    /**
     * Missing values default to empty strings. Each value becomes a favourite-type item, which
     * LocationUtil converts to a coordinate item when it can.
     */
    private void updateSearchMaskValuesFromPreferences() {
        final String from = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lastFrom", "");
        final String to = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lastTo", "");
        final String via = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lastVia", "");
         
        Item itemFrom = StationAdapter.createFavoriteItem(from, getActivity());
        this._fromItem = LocationUtil.convertToCoordItemIfPossible(itemFrom);
        
        Item itemTo = StationAdapter.createFavoriteItem(to, getActivity());
        this._toItem = LocationUtil.convertToCoordItemIfPossible(itemTo);

        Item itemVia = StationAdapter.createFavoriteItem(via, getActivity());
        this._viaItem = LocationUtil.convertToCoordItemIfPossible(itemVia);

    }
    
    /**
     * A name extra wins over a coordinate extra, and the item is null when neither exists. Each
     * value that is set is also stored as the last value, and a missing via clears lastVia.
     */
    private void updateSearchMaskValuesFromIntent(Intent data) {
        final Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        if (data.hasExtra("from")) {
            String from = data.getStringExtra("from");
            this._fromItem =  StationAdapter.createFavoriteItem(from, getActivity());
            e.putString("lastFrom", from);
        } else if (data.hasExtra("fromll")) {
            String fromll = data.getStringExtra("fromll");
            WrappedLocation wloc = new WrappedLocation(fromll);
            this._fromItem = StationAdapter.createCoordItem(wloc);
            e.putString("lastFrom", wloc.getCoordinateString());
        } else {
            this._fromItem = null;
        }
        if (data.hasExtra("to")) {
            String to = data.getStringExtra("to");
            this._toItem = StationAdapter.createFavoriteItem(to, getActivity());
            e.putString("lastTo", to);
        } else if (data.hasExtra("toll")) {
            String toll = data.getStringExtra("toll");
            WrappedLocation wloc = new WrappedLocation(toll);
            this._toItem = StationAdapter.createCoordItem(wloc);
            e.putString("lastTo", wloc.getCoordinateString());
        } else {
            this._toItem = null;
        }
        
        if (data.hasExtra("via")) {
            String via = data.getStringExtra("via");
            this._viaItem =  StationAdapter.createFavoriteItem(via, getActivity());
            e.putString("lastVia", via);
        } else {
            this._viaItem = null;
            e.putString("lastVia", "");
        }

        // A date together with a time is parsed from strings. A time alone is read as a long
        // number of seconds, so 90 becomes 90000 ms. With neither, the current time is used.
        if (data.hasExtra("date") && data.hasExtra("time")) {
            String date = data.getStringExtra("date");
            String time = data.getStringExtra("time");
            setDateTime(DateFormatUtil.parseDateTime(date, time).getTimeInMillis());
        } else if (data.hasExtra("time")) {
            long miliseconds = data.getLongExtra("time", 0);
            setDateTime(miliseconds * (long) 1000);
        } else {
            setDateTimeToCurrent();
        }
        
        // Any timemode other than arrival, or none at all, means departure.
        if (data.hasExtra("timemode")) {
            final String mode = data.getStringExtra("timemode");
            _departureOrArrival = !"arrival".equals(mode);
        } else {
            _departureOrArrival = true;
        }
        
        updateDepArrButtons();
        
        e.commit();
        
        // directsearch set to true starts the search at once with the values just filled in.
        if (data.hasExtra("directsearch") && data.getBooleanExtra("directsearch", false)) {
            startSearch();
        }
        
    }
    
    /*
     * ####################################################### Teaser #####################################################
     */
    
    private void updateTeaser() {
        // Rebuilds the teaser rows from the stored teasers, giving each valid one a coloured,
        // clickable row. Of the valid unread teasers, only the last one met in the map's iteration
        // order opens full screen.
        if (mTeaserLayout != null) {
            Map<String, TeaserModel> teasers = TeaserService.getStoredTeasers(getActivity());
            
            mTeaserLayout.removeAllViews();
            
            String idValidAndNotRead = null;
            for (final String id : teasers.keySet()) {
                final TeaserModel teaser = teasers.get(id);
                
                if (teaser.isValid(getActivity())) {
                    View v;
                    
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.teaser_item, null);
                    
                    v.findViewById(R.id.teaserLayout).setBackgroundColor(teaser.getColor());
                    
                    TextView ttv = (TextView) v.findViewById(R.id.teaserText);
                    ttv.setText(teaser.getTitle());
                    
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTeaserFullScreen(teaser, id);
                        }
                    });
                    
                    mTeaserLayout.addView(v);
                    
                    if (!teaser.isRead()) {
                        idValidAndNotRead = id;
                    }
                }
            }
            
            if (idValidAndNotRead != null) {
                showTeaserFullScreen(teasers.get(idValidAndNotRead), idValidAndNotRead);
            }
            
        }
    }
    
    /**
     * An active update info is shown as a red row. It opens full screen at once when the app is
     * blocked or the info is unread.
     */
    private void updateAppUpdateInfo() {
        if (mAppUpdateInfoLayout != null) {
            final AppUpdateInfoModel teaser = AppUpdateInfoService.getStoredTeaser(getActivity());
            
            mAppUpdateInfoLayout.removeAllViews();
            
            if (teaser.isActive()) {
                View v;
                
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.teaser_item, null);
                
                v.findViewById(R.id.teaserLayout).setBackgroundColor(Color.RED);
                
                TextView ttv = (TextView) v.findViewById(R.id.teaserText);
                ttv.setText(teaser.getTitle());
                
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAppUpdateInfoTeaserFullScreen(teaser);
                    }
                });
                
                mAppUpdateInfoLayout.addView(v);
                
                if (teaser.isAppBlocked() || ! teaser.isRead()) {
                    showAppUpdateInfoTeaserFullScreen(teaser);
                }
            }
        }
    }
    
    /**
     * Opens the teaser screen with the teaser and its id as arguments.
     */
    void showTeaserFullScreen(TeaserModel teaser, String id) {
        final TeaserFragment teaserFragment = new TeaserFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("TEASER", teaser);
        bundle.putSerializable("TEASERID", id);
        teaserFragment.setArguments(bundle);
        ((AbstractTabFragmentActivity)getActivity()).startFragment(teaserFragment);
    }
    
    void showAppUpdateInfoTeaserFullScreen(AppUpdateInfoModel teaser) {
        final AppUpdateInfoFragment teaserFragment = new AppUpdateInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("APPUPDATEINFO", teaser);
        teaserFragment.setArguments(bundle);
        ((AbstractTabFragmentActivity)getActivity()).startFragment(teaserFragment);
    }
    
    /**
     * Set by setConnectionPoint and consumed by onResume and onStart. mSwitchFromToInverse tracks
     * which swap icon is shown.
     */
    private OnResumeAction mOnResumeAction = OnResumeAction.NONE;
    boolean mSwitchFromToInverse = false;
    
    /**
     * ###################################################### TextWatchers ####################################################
     */
    
    final TextWatcher mFromTextWatcher = new TextWatcher() {
        // Any change to the from text either opens station input or, after a programmatic setText,
        // only consumes the flag. afterTextChanged then passes the text to the adapter, which acts
        // only while input is open.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                switchToStationInput(_fromTextView, _fromText);
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
        
        @Override
        public void afterTextChanged(Editable s) {
            startStationListUpdate(s.toString(), false);
        }
        
    };

    final TextWatcher mToTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            switchToStationInput(_toTextView, _toText);
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void afterTextChanged(Editable s) {
            startStationListUpdate(s.toString(), false);
        }
        
    };

    final TextWatcher mViaTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Via opens input only for non-empty text, so clearing the field leaves the form
                // shown. Its suggestions pass onlyStations as true.
                if (s.toString().length() > 0) {
                    switchToStationInput(_viaTextView, _viaText);
                }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void afterTextChanged(Editable s) {
            startStationListUpdate(s.toString(), true);
        }
        
    };

    
    private void initListView() {
        
        // A long press builds the STATION menu: remove for favourites, add for stations, plus map
        // when a connection point exists. Any other item only gets a toast. It always returns
        // true, so no click follows the long press.
        _stationList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int index, long arg3) {
                final ArrayList<String> menuItems = new ArrayList<String>();
                final Item item = (Item) _stationAdapter.getItem(index);
                boolean add = false;
                if (item instanceof FavoriteItem) {
                    menuItems.add( getString( R.string.rm_from_favorites ));
                    if (((FavoriteItem) item).getConnectionPoint() != null) {
                        menuItems.add(getString(R.string.map));
                    }
                    add = true;
                } else if (item instanceof StationItem) {
                    menuItems.add( getString(R.string.add_to_favorites) );
                    if (((StationItem) item).getConnectionPoint() != null) {
                        menuItems.add(getString(R.string.map));
                    }
                    add = true;
                }
                if (add) {
                    _stationContextItem = item;
                    _stationContextTitle = item.toString();
                    _stationContextItems = menuItems;
                    ((AbstractTabFragmentActivity)getActivity()).showDialog(getDialog(DialogEnum.STATION, (AbstractTabFragmentActivity)getActivity()));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.element_non_favoritable), Toast.LENGTH_SHORT).show();                    
                }
                return true;
            }
        });
    }
    
    /**
     * Dispatches service results by EXTRA_ACTION. For RSS, any positive code is a success, and the
     * exists code and all other codes get their own toasts. The teaser and update-info rows are
     * rebuilt only on their changed codes.
     */
    @Override
    public void onResult(int resultCode, Bundle resultData) {
        final String action = resultData.getString("EXTRA_ACTION");
        
        if ("ACTION_CREATE_RSS".equals(action)) {
            if (resultCode > 0) {
                Toast.makeText(getActivity(), R.string.push_rss_success, Toast.LENGTH_LONG).show();
            } else if (resultCode == HcssBackendService.RESULTCODE_ERROR_RSS_EXISTS) {
                Toast.makeText(getActivity(), R.string.push_rss_exists, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.errorUnknown, Toast.LENGTH_LONG).show();
            }
        } else if ("ACTION_SYNC_TEASER".equals(action)) {
            if (resultCode == TeaserService.RESULT_CODE_TEASER_CHANGED) {
                updateTeaser();
            }
        } else if ("ACTION_SYNC_APPUPDATEINFO".equals(action)) {
            if (resultCode == AppUpdateInfoService.RESULT_CODE_TEASER_CHANGED_OR_APPBLOCKED) {
                updateAppUpdateInfo();
            }
        }
    }
    
}
