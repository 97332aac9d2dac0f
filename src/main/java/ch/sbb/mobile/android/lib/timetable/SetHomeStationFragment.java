/*
 * Lets the user pick a home station and keeps it in the default SharedPreferences under
 * "homePref". Typing fills a StationAdapter with suggestions. Picking a suggestion or pressing
 * Enter calls commit, which either saves the chosen station or favorite at once or runs a
 * StationSearchTask in the background. A single matching point is saved and the screen is popped.
 * Other answers open ClarifyStationFragment, and a coordinate picked via the GPS button is named
 * by a CoordToAddressTask; both hand a point back through setConnectionPoint, with this fragment
 * passed along as the callback. _resultItem, _currentStationSearch and _nextErrorMessage are
 * shared between the UI handlers, the tasks and getDialog.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;
import ch.sbb.mobile.android.lib.com.LocationQueryPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.connection.AddressConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.util.ConnectionUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.LocationUtil;
import ch.sbb.mobile.android.lib.util.WrappedLocation;
import ch.sbb.mobile.android.lib.util.view.StationInputView;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements StationInputInterface so this fragment can be stored under BUNDLE_CALLBACK in the
 * arguments of the fragments it starts, with type TMH, and receive their chosen point through
 * setConnectionPoint.
 */
public class SetHomeStationFragment extends Fragment implements StationInputInterface {
    /**
     * Fragment-manager key for a StationInputInterface fragment: read in onCreate and
     * onCreateView, and written when StationsAroundMeFragment or ClarifyStationFragment is
     * started.
     */
    public static final String BUNDLE_CALLBACK = "bundle_callback";
    public static final String BUNDLE_LOCATION = "bundle_location";
    /**
     * Current Station Search (for cancel)
     */
    StationSearchTask _currentStationSearch;
    /**
     * list of Stations (autocompletion)
     */
    private ListView _stationList;
    /**
     * text input for station
     */
    StationInputView _stationInputText;
    /**
     * location handed on to the stations-around-me search
     */
    Location mLocation = null;
    /**
     * Optional listener told about the final home point, always with type TMH; it stays null when
     * there are no arguments.
     */
    StationInputInterface mCallback = null;
    /**
     * When null, commit searches the typed text. List clicks and setConnectionPoint set it, and
     * Enter clears it.
     */
    StationAdapter.Item _resultItem;
    private TextView _directionText;
    StationAdapter _stationAdapter;
    /**
     * Set just before the ERROR dialog is built, because getDialog copies it into the dialog
     * message at build time.
     */
    String _nextErrorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Location and callback come from the arguments before super.onCreate; the callback is
        // looked up from the fragment manager, so it refers to a live fragment, not a copy.
        if (getArguments() != null) {
            mLocation = getArguments().getParcelable(BUNDLE_LOCATION);
            mCallback = (StationInputInterface) getFragmentManager().getFragment(getArguments(), BUNDLE_CALLBACK);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved instance state, when present, replaces the location and callback read from the
        // arguments.
        if (savedInstanceState != null) {
            mLocation = savedInstanceState.getParcelable(BUNDLE_LOCATION);
            mCallback = (StationInputInterface) getFragmentManager().getFragment(savedInstanceState, BUNDLE_CALLBACK);
        }
        
        View v = inflater.inflate(R.layout.inputstation_tmh, container, false);

        _directionText = (TextView) v.findViewById(R.id.directionText);
        ImageButton gpsButton = (ImageButton) v.findViewById(R.id.directionLocateButton);
        _stationInputText = (StationInputView) v.findViewById(R.id.stationInput);

        _stationList = (ListView) v.findViewById(R.id.autoCompleteStationList);
        _stationAdapter = new StationAdapter(getActivity(), getActivity().getWindow().getDecorView(), false);
        _stationList.setAdapter(_stationAdapter);

        // Prefills the input with the stored home name. The text watcher is only attached in
        // onResume, so this setText neither starts an autocomplete update nor clears the
        // preference.
        String result = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("homePref", null);
        if (result != null) {
            ConnectionPoint cp = LocationUtil.convertToCoordConnectionPointIfPossible(result);
            _stationInputText.setText(cp.getName());
            // TODO: add location to _resultItem (but only if the Result is Gray (old)
        }

        // A click selects the item and commits it at once; a null item is ignored.
        _stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                StationAdapter.Item item = (StationAdapter.Item) _stationAdapter.getItem(index);
                if (item == null) {
                    return;
                }

                setStationItem(item);
                commit();
            }
        });
        // Stops adapter updates while a finger is on the list and resumes them 200 ms after it
        // lifts or the touch is cancelled. Returning false lets the list still scroll and click.
        _stationList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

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
                return false;
            }
        });
        // Opens StationsAroundMeFragment with the current location, a show-position flag, this
        // fragment as callback and the TMH type ordinal; a point picked there returns through
        // setConnectionPoint.
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StationsAroundMeFragment stationsAroundMeFragment = new StationsAroundMeFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("bundle_location", mLocation);
                bundle.putBoolean("bundle_show_position", true);
                getFragmentManager().putFragment(bundle, BUNDLE_CALLBACK, SetHomeStationFragment.this);
                bundle.putInt("bundle_callback_TYPE", TimetableFragment.StationInputType.TMH.ordinal());
                stationsAroundMeFragment.setArguments(bundle);
                ((AbstractTabFragmentActivity) getActivity()).startFragment(stationsAroundMeFragment);

            }
        });
        // On finger up the soft keyboard is toggled; returning false leaves normal touch handling
        // of the input in place.
        _stationInputText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // open keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(_stationInputText.getWindowToken(), 0, 1);
                }
                return false;
            }
        });
        // Enter clears _resultItem so commit searches the typed text rather than an earlier
        // selection. Returning false keeps the default key handling.
        _stationInputText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG))
                        Log.v("SetHomeStation.swicthToStationInput", "Key pressed: " + keyCode);

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        _resultItem = null;
                        commit();
                    }
                }
                return false; // allow default
            }

        });

        _directionText.setText(getString(R.string.home));
        return v;

    }

    /**
     * onStart registers the page view only while this is NONE. The coordinate branch of
     * setConnectionPoint and back() both set it to CLARIFY, which skips the registration on later
     * starts.
     */
    private TimetableFragment.OnResumeAction mOnResumeAction = TimetableFragment.OnResumeAction.NONE;

    @Override
    public void onStart() {
        if (TimetableFragment.OnResumeAction.NONE.equals(mOnResumeAction)) {
            Netmetrix.registerView("settings-takemehome", getActivity());
        }
        super.onStart();
    }

    /**
     * the text watcher of the station input is only active while resumed
     */
    @Override
    public void onResume() {
        // Attached only while resumed, so text set while paused, for example by setConnectionPoint
        // on return from another fragment, does not trigger suggestions or clear the home.
        _stationInputText.addTextChangedListener(mStationInputTextWatcher);
        super.onResume();
    }

    @Override
    public void onPause() {
        _stationInputText.removeTextChangedListener(mStationInputTextWatcher);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling makes isCancelled true, so the search's onPostExecute does nothing once the
        // fragment is gone.
        if (_currentStationSearch != null) {
            _currentStationSearch.cancel(true);
        }

        super.onDestroy();
    }

    void setStationItem(StationAdapter.Item item) {
        _resultItem = item;
    }

    /**
     * Every edit refreshes the suggestions. Clearing the field clears the saved home:
     * writeToPreference(null, ...) stores an empty string and adds no favorite.
     */
    final TextWatcher mStationInputTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            _stationAdapter.update(s.toString(), false);
            if (s.toString().length() == 0){
                // empty the home field!
                writeToPreference(null, getActivity());
            }
        }
    };


    /**
     * performs a search or uses the selected item directly
     *
     */
    void commit() {
        // close keyboard (for result list)
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so the result list is not covered.
        imm.hideSoftInputFromWindow(_stationInputText.getWindowToken(), 0);

        // With no selected item and empty text, commit does nothing.
        if (_resultItem == null) {
            String searchStr = _stationInputText.getText().toString();
            if (searchStr.length() > 0) {

                if (Log.isLoggable("sbbmobile", Log.DEBUG))
                    Log.v("SetHomeStation.commit", "Searching (done): " + searchStr);

                // launch search
                _currentStationSearch = new StationSearchTask(getActivity());
                // The progress dialog is shown before the task starts; cancelling it cancels this
                // task through the listener built in getDialog.
                GenericDialogFragment dialog = getDialog(DialogEnum.SEARCH_STATION);
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
                _currentStationSearch.execute(new String[]{searchStr});

            }
        } else if (_resultItem instanceof StationAdapter.StationItem || _resultItem instanceof StationAdapter.FavoriteItem) {
            // use it directly

            writeToPreference(_resultItem.toString(), null, getActivity());


            if (Log.isLoggable("sbbmobile", Log.DEBUG))
                Log.v("SetHomeStation.commit", "Using: " + _resultItem.toString());

            // return selected station
            ConnectionPoint cp = ConnectionUtil.generateConnectionPoint(_resultItem, false);
            setConnectionPoint(cp, TimetableFragment.StationInputType.TMH, getActivity());

        } else {
            // launch search

            String searchStr = _resultItem.toString();

            // Contact items are searched by their address rather than their display text; any
            // other item is searched by its toString.
            if (_resultItem instanceof StationAdapter.ContactItem)
                searchStr = ((StationAdapter.ContactItem) _resultItem).getAddress();

            if (Log.isLoggable("sbbmobile", Log.DEBUG))
                Log.v("SetHomeStation.commit", "Searching (onItemclick): " + _resultItem.toString());

            _currentStationSearch = new StationSearchTask(getActivity());
            GenericDialogFragment dialog = getDialog(DialogEnum.SEARCH_STATION);
            ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            _currentStationSearch.execute(new String[]{searchStr});
        }

    }

    /**
     * Resolves a coordinate to an address name in the background, saves it as the home, then
     * notifies the callback and leaves the screen.
     */
    class CoordToAddressTask extends AsyncTask<Void, Void, CoordConnectionPoint> {
        private final WrappedLocation location;
        private final Context mContext;

        public CoordToAddressTask(WrappedLocation location, Context context) {
            super();
            this.location = location;
            mContext = context;
        }

        @Override
        protected CoordConnectionPoint doInBackground(Void... params) {
            CoordConnectionPoint station = new CoordConnectionPoint(location);
            // Runs off the UI thread, so the lookup can block. It uses the context handed in at
            // creation, which stays valid after the fragment is detached.
            String address = location.getAddressString(mContext);
            station.setName(address);
            return station;

        }

        @Override
        protected void onPostExecute(CoordConnectionPoint station) {
            // The preference is written with the stored context before the attachment check, so
            // the address is saved even if the fragment is detached. The callback and back() run
            // only while an activity is attached.
            if (!isCancelled()) {
                writeToPreference(station, mContext);
                if (getActivity() == null)
                    return;
                if (mCallback != null)
                    mCallback.setConnectionPoint(station, TimetableFragment.StationInputType.TMH, getActivity());
                back();
            }
        }

    }

    /**
     * The result is either a LocationQueryAnswer or the caught IOException or SBBServiceException,
     * so onPostExecute dispatches on the runtime type.
     */
    class StationSearchTask extends AsyncTask<String, Void, Object> {
        final Context mContext;

        public StationSearchTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Object doInBackground(String... params) {

            Hashtable<String, LocationQueryPost.LocationQuery> queries = new Hashtable<String, LocationQueryPost.LocationQuery>();
            // Only one query is sent, under the key "from" with type ALL; onPostExecute reads the
            // results back under the same key.
            queries.put("from", new LocationQueryPost.LocationQuery(params[0], LocationQueryPost.LocationQueryType.ALL));
            LocationQueryPost locationQuery = new LocationQueryPost(getActivity(), queries);
            Object answer;
            try {
                answer = locationQuery.getAnswer();
            } catch (IOException e) {
                answer = e;
            } catch (SBBServiceException e) {
                answer = e;
            }

            return answer;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                // The finished task is forgotten and the progress dialog closed before the result
                // is handled.
                _currentStationSearch = null;
                ((AbstractTabFragmentActivity) getActivity()).dismissDialog();

                // The connection error dialog's retry calls commit again, so it searches the same
                // _resultItem or typed text.
                if (result instanceof IOException) {

                    // TODO : remove code duplication
                    GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR);
                    ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);

                } else if (result instanceof LocationQueryAnswer) {
                    List<LocationQueryAnswer.ResultElement> points = ((LocationQueryAnswer) result).getResults("from");
                    // Only one result that is a connection point is taken directly. Zero results,
                    // several results, or a single element of another kind all go to
                    // ClarifyStationFragment.
                    if (points.size() == 1 && points.get(0) instanceof LocationQueryAnswer.ConnectionPointElement) {
                        // only one result

                        ConnectionPoint home = ((LocationQueryAnswer.ConnectionPointElement) points.get(0)).getConnectionPoint();
                        writeToPreference(home, mContext);
                        // The callback is notified as in every other path.
                        if (mCallback != null)
                            mCallback.setConnectionPoint(home, TimetableFragment.StationInputType.TMH, getActivity());
                        back();
                    } else {
                        // TODO: if the only match we want this one

                        ClarifyStationFragment clarifyStation = new ClarifyStationFragment();

                        Bundle bundle = new Bundle();
                        // The cast needs the list returned by getResults to be Serializable; if it
                        // is not, a ClassCastException is thrown here.
                        bundle.putSerializable("bundle_stations", (Serializable) points);
                        getFragmentManager().putFragment(bundle, BUNDLE_CALLBACK, SetHomeStationFragment.this);
                        clarifyStation.setArguments(bundle);
                        ((AbstractTabFragmentActivity) getActivity()).startFragment(clarifyStation);

                    }

                } else if (result instanceof SBBServiceException) {

                    // The message must be stored before getDialog, which reads _nextErrorMessage
                    // while building the ERROR dialog.
                    SBBServiceException e = (SBBServiceException) result;
                    _nextErrorMessage = e.getMessage();
                    GenericDialogFragment dialog = getDialog(DialogEnum.ERROR);
                    ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);

                }

            }
        }
    }

    /**
     * Marks the resume action as CLARIFY, then pops the top entry of the activity's support back
     * stack to leave this screen.
     */
    void back() {
        mOnResumeAction = TimetableFragment.OnResumeAction.CLARIFY;
        getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * the different dialogs for this view
     */
    enum DialogEnum {
        /**
         * SEARCH_STATION is the progress dialog shown during a search. CONNECTION_ERROR offers a
         * retry, and ERROR shows _nextErrorMessage.
         */
        SEARCH_STATION, CONNECTION_ERROR, ERROR
    }

    /**
     * Creates some of the specified dialogs for this view
     *
     * @param id the type of the dialog to create
     * @return the created dialog
     */
    protected GenericDialogFragment getDialog(DialogEnum id) {
        // Only SEARCH_STATION sets a cancel listener; the other cases pass null to the dialog
        // fragment. The builder is created for every case but used only by the two alert cases.
        Dialog dialog = null;
        DialogInterface.OnCancelListener onCancelListener = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch (id) {

            case SEARCH_STATION:
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                dialog = progressDialog;
                // Cancelling the progress dialog closes it and cancels the running search, whose
                // onPostExecute is then skipped.
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                        if (_currentStationSearch != null) {
                            _currentStationSearch.cancel(true);
                            _currentStationSearch = null;
                        }
                    }
                };

                break;

            case CONNECTION_ERROR:
                builder.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
                builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                        commit();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                    }
                });

                dialog = builder.create();
                break;

            case ERROR:
                // The message is read when the dialog is built, so _nextErrorMessage must already
                // hold it.
                builder.setMessage(_nextErrorMessage);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                    }
                });

                dialog = builder.create();
                break;

        }
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(onCancelListener);
        dialogFragment.setDialog(dialog);
        return dialogFragment;
    }


    /**
     * saves a connection Point as preference
     */
    void writeToPreference(ConnectionPoint cp, Context context) {

        // A null point clears the home to an empty string and adds no favorite. Otherwise the
        // point's convertToString form is stored and the point is added to favorites.
        if (cp == null){
            writeToPreference("",null, context);
        } else{
            writeToPreference(cp.convertToString(), cp, context);
        }
    }

    private void writeToPreference(String text, ConnectionPoint cp, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("homePref", text);
        // commit() writes synchronously, so the stored home is in place before the calls that
        // follow.
        editor.commit();

        if (cp != null) {
            // add to favorites
            try {
                // Any failure while adding the favorite is swallowed, so the stored preference
                // stays written.
                FavoritesDatabase.getInstance(context).addToFavoriteIfNotExisting(cp, context);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Forwards a result the host delivers to this fragment's onActivityResult.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The type argument is ignored; the callback is always told TMH, and the given context is used
     * only for the preference write.
     */
    @Override
    public void setConnectionPoint(ConnectionPoint station, TimetableFragment.StationInputType type, Context context) {
        // Any point other than a station or address, such as a coordinate point, first stores and
        // shows its coordinate string. CoordToAddressTask later overwrites it with the address,
        // notifies the callback and pops the screen.
        if (!(station instanceof StationConnectionPoint || station instanceof AddressConnectionPoint)) {
            // only for coordinate conection, we do further processing
            // TODO: Notify the user: spinner + toast
            _resultItem = StationAdapter.createCoordItem(station.getLocation());
            String coordText = station.getLocation().getCoordinateString();
            _stationInputText.setText(coordText);
            writeToPreference(coordText, station, context);

            // Set before the task starts so that onStart on the way back skips the page-view
            // registration.
            mOnResumeAction = TimetableFragment.OnResumeAction.CLARIFY;
            CoordToAddressTask addressTask = new CoordToAddressTask(station.getLocation(), getActivity());
            addressTask.execute();

        } else {
            // Stations and addresses are saved, reported and left at once, with no background
            // lookup.
            _resultItem = StationAdapter.createStationItem(station);
            _stationInputText.setText(station.getName());
            writeToPreference(station, context);

            if (mCallback != null)
                mCallback.setConnectionPoint(station, TimetableFragment.StationInputType.TMH, getActivity());

            back();
        }

    }
}
