/*
 * Shows one page of a timetable search result as a table of connection rows, with a header,
 * earlier and later paging, refresh and save-as-favourite. The result object holds a list of
 * connection sets, and _currentConnectionIndex picks the set that is drawn. Paging either moves
 * the index over sets already loaded or starts an UpdateEarlierLaterTask, which extends or
 * replaces the result in the background. On success that task rebuilds the header with
 * updateHeader and then the table with updatePreisAndTable. That method may start a
 * PreisRequestTask, which writes price text into the current set's connections and redraws the
 * table; dialogs come from getDialog and are shown through the hosting activity.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.soap.FplSoapRequest;
import ch.sbb.mobile.android.lib.soap.PreisInfo;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.SBBQuery;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;
import ch.sbb.mobile.android.lib.util.ConnectionUtil;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.FahrplanUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.compat.RotationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows the connection overview view.
 *
 * Consists of 4 different appearances that are dynamically built, depending on the variables shown.
 * 1. no utilization and no info
 * 2. utilization, no info
 * 3. info, no utilization
 * 4. utilization, info
 *
 */
public class ConnectionOverviewFragment extends Fragment {

    /**
     * The name of the connection object in the mArguments bundle
     */
    public static final String BUNDLE_CONNECTION = "connection";
    /**
     * Argument key for a boolean. When it is true, onCreate opens the detail view of the first
     * connection of the first set straight away.
     */
    public static final String BUNDLE_CONNECTION_ISPUSH = "connection_ispush";
    /**
     * Row container. updateTable keeps child 0 as the fixed header row and regenerates every later
     * child.
     */
    private LinearLayout _connectionTable;
    private View mView;

    /**
     * The result being shown. It is read from the arguments in onCreate, overridden by saved state
     * in onCreateView, replaced by a successful refresh task and extended in place by
     * earlier/later tasks.
     */
    SBBResultSuccess mQueryResult;
    RelativeLayout _headerLayout, _fromLayout, _toLayout;
    TextView _dateText, _timeText, _fromText, _toText;

    Button _earlierButton, _laterButton;
    ScrollView _scrollView;

    /**
     * A non-null field means a background query of that kind is running, and
     * queryUpdateEarlierLater then starts no second one. Each task clears its own field when it
     * finishes, found by identity comparison, and the progress dialog's cancel listener clears all
     * three.
     */
    UpdateEarlierLaterTask _updateTask, _earlierTask, _laterTask;
    String _viaText;
    /**
     * Non-null while a price request runs. updateTable reads it to choose between a progress bar
     * and a bare price cell for connections without a price.
     */
    PreisRequestTask preisTask;

    /**
     * Index into mQueryResult.getConnections() of the set drawn in the table. Earlier/later
     * presses move it over loaded sets, a finished later-task increments it, a finished refresh
     * resets it to 0, and a finished earlier-task leaves it unchanged.
     */
    int _currentConnectionIndex = 0;

    /**
     * Action recorded when a query fails with IOException, so the "try again" button of the
     * connection-error dialog can repeat exactly that action.
     */
    SCROLL_ACTION _nextAction;
    int _requestCode;
    /**
     * Message of the last service exception. getDialog reads it when it builds the ERROR dialog,
     * so it must be set before that dialog is created.
     */
    String _nextErrorMessage;

    /**
     * Kinds of query for queryUpdateEarlierLater: step to earlier sets, step to later sets, or
     * rerun the whole search from the current time.
     */
    enum SCROLL_ACTION {
        EARLIER,
        UPDATE,
        LATER
    }

    /**
     * Kinds of dialog that getDialog can build; PROGRESS is the only one that gets a cancel
     * listener.
     */
    enum DialogEnum {
        PROGRESS,
        CONNECTION_ERROR,
        ERROR

    }

    public ConnectionOverviewFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Only the result object is written. The connection index is not, so a new instance
        // restored from this bundle starts at set 0.
        savedState.putSerializable(BUNDLE_CONNECTION, mQueryResult);

        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Stays false when the fragment has no arguments, so no detail view is opened.
        boolean isPush = false;


        if (getArguments() != null) {
            // Create the fragment from the arguments
            mQueryResult = (SBBResultSuccess) getArguments().getSerializable(BUNDLE_CONNECTION);
            isPush = getArguments().getBoolean(BUNDLE_CONNECTION_ISPUSH);

        }

        // Push case: starts the detail fragment for entry 0 of set 0 through the host activity,
        // with a null subscription id. This needs mQueryResult to hold at least one set with at
        // least one connection.
        if (isPush) {
            // start the detailwindow for the journey
            ConnectionDetailFragment cdf = new ConnectionDetailFragment();
            Bundle args2 = new Bundle();
            args2.putSerializable("connection",
                    (mQueryResult.getConnections().get(0)).get(0));
            args2.putString("subscription_id", null);
            cdf.setArguments(args2);
            ((AbstractTabFragmentActivity) getActivity()).startFragment(cdf);

        }
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // Runs after onCreate, so a saved result takes precedence over the one from the arguments.
        if (savedState != null) {
            // restore savedinstance
            mQueryResult = (SBBResultSuccess) savedState.getSerializable(BUNDLE_CONNECTION);
        }
        mView = inflater.inflate(R.layout.connection_overview, container, false);

        _connectionTable = (LinearLayout) mView.findViewById(R.id.connectionTable);

        _connectionTable.setDrawingCacheEnabled(true);

        // Get the view
        _scrollView = (ScrollView) mView.findViewById(R.id.scrollView);
        _scrollView.setDrawingCacheEnabled(true);

        _earlierButton = (Button) mView.findViewById(R.id.earlierButton);
        _laterButton = (Button) mView.findViewById(R.id.laterButton);

        _fromText = (TextView) mView.findViewById(R.id.connectionOverviewFrom);
        _toText = (TextView) mView.findViewById(R.id.connectionOverviewTo);
        _fromLayout = (RelativeLayout) mView.findViewById(R.id.FromLayout);
        _toLayout = (RelativeLayout) mView.findViewById(R.id.ToLayout);
        _headerLayout = (RelativeLayout) mView.findViewById(R.id.connectionsHeader);
        _dateText = (TextView) mView.findViewById(R.id.connectionOverviewDate);
        _timeText = (TextView) mView.findViewById(R.id.connectionOverviewTime);

        // Both paging buttons go through queryUpdateEarlierLater and cast the host to
        // AbstractTabFragmentActivity, so the host must be of that type.
        _earlierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                queryUpdateEarlierLater(SCROLL_ACTION.EARLIER, (AbstractTabFragmentActivity) getActivity());

            }

        });

        _laterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                queryUpdateEarlierLater(SCROLL_ACTION.LATER, (AbstractTabFragmentActivity) getActivity());

            }

        });

        // Paging is enabled only when the set at the current index passes
        // FahrplanUtil.hasConnectionSetValidContext. With no result or an empty set list, both
        // buttons are disabled and greyed.
        if (mQueryResult != null && mQueryResult.getConnections().size() > 0) {
            updateHeader();

            // Check, if the first ConnectionSet has a valid context
            setEarlierLaterEnabled(FahrplanUtil.hasConnectionSetValidContext(mQueryResult.getConnections()
                    .get(_currentConnectionIndex)));
        } else {
            setEarlierLaterEnabled(false);
        }

        // Falls back to an empty string when the result is missing or has no via point.
        if (mQueryResult != null && mQueryResult.getVia() != null)
            _viaText = mQueryResult.getVia().getName();
        else

            _viaText = "";

        // First build of the table for the current orientation; this may also start the price
        // request.
        refreshView(RotationUtil.isPortrait(getActivity()));

        setHasOptionsMenu(true);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Redraws on rotation, because the header labels, the price column and the hiding rule for
     * utilisation icons all depend on orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the orientation of the screen
        refreshView(RotationUtil.isPortrait(getActivity()));
    }

    /**
     * Both branches set the same info header. Only the platform header changes, medium text in
     * portrait and long text in landscape; the table is then rebuilt.
     */
    public void refreshView(boolean isPortrait) {
        if (isPortrait) {
            ((TextView) mView.findViewById(R.id.occHeaderText)).setText(R.string.info);
            ((TextView) mView.findViewById(R.id.platformHeaderText)).setText(R.string.platform_medium);
        } else {
            ((TextView) mView.findViewById(R.id.occHeaderText)).setText(R.string.info);
            ((TextView) mView.findViewById(R.id.platformHeaderText)).setText(R.string.platform_long);
        }

        updatePreisAndTable((AbstractTabFragmentActivity) getActivity());
    }

    @Override
    public void onStart() {
        // The same view key is registered again after an earlier or later page has loaded.
        Netmetrix.registerView("timetable-overview", getActivity());
        super.onStart();

    }

    @Override
    public void onDestroy() {

        // Cancels running tasks. Their onPostExecute bodies, which touch views and fields, then do
        // not run after the fragment is gone.
        if (_laterTask != null) {
            _laterTask.cancel(true);
            _laterTask = null;
        }

        if (_earlierTask != null) {
            _earlierTask.cancel(true);
            _earlierTask = null;
        }

        if (_updateTask != null) {
            _updateTask.cancel(true);
            _updateTask = null;
        }

        if (preisTask != null) {
            preisTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.connections_overview_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Runs for every menu selection, before the item id is checked, including ids this
        // fragment does not handle.
        Calnenix.register(Calnenix.EVENT.C_FAVORITEN, getActivity());

        // Refresh reruns the search, favourite stores the query, and any other id goes to the
        // superclass.
        if (menuItem.getItemId() == R.id.menu_refresh) {
            queryUpdateEarlierLater(SCROLL_ACTION.UPDATE, (AbstractTabFragmentActivity) getActivity());
            return true;
        } else if (menuItem.getItemId() == R.id.menu_favorite) {
            favoriteClick();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Public way to rerun the search, doing the same as the refresh menu item.
     */
    public void refresh() {
        queryUpdateEarlierLater(SCROLL_ACTION.UPDATE, (AbstractTabFragmentActivity) getActivity());
    }

    /**
     * Writes from, to and via as convertToString values under lastFrom, lastTo and lastVia, with
     * an empty string when there is no via. updateHeader calls this on every header update, so the
     * stored values always follow the shown result.
     */
    void writePrefsFromToVia() {

        // Save the last from and to to the preferences
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        e.putString("lastFrom", mQueryResult.getFrom().convertToString());
        e.putString("lastTo", mQueryResult.getTo().convertToString());
        e.putString("lastVia", mQueryResult.getVia() != null ? mQueryResult.getVia()
                .convertToString()
                : "");
        e.commit();
    }

    /**
     * Fills the header from mQueryResult and does nothing when it is null. Date and time are
     * written only when an initial date-time exists; otherwise the earlier texts stay.
     */
    void updateHeader() {

        if (mQueryResult != null) {
            // Initial Time

            if (mQueryResult.getInitialDateTime() != null) {
                _dateText.setText(DateFormatUtil.formatDate(mQueryResult.getInitialDateTime()));
                // Time text is the formatted time, a space, then the departure or arrival label,
                // chosen by isDepartue.
                _timeText.setText(DateFormatUtil.formatTime(mQueryResult.getInitialDateTime()) + " "
                        + (mQueryResult.isDepartue() ? getString(R.string.dep) : getString(R.string.arr)));
            }

            // From text
            _fromText.setText(mQueryResult.getFrom().getName());

            // To text
            _toText.setText(mQueryResult.getTo().getName());

            // Tapping the from or to area uses a listener built by TimetableUtils from that
            // station's location, name and input type. The value of getLocation().get() is read
            // here, when the header is built.
            _fromLayout.setOnClickListener(TimetableUtils.getMapClickListener(mQueryResult.getFrom().getLocation().get(),
                    mQueryResult.getFrom().getName(), TimetableFragment.StationInputType.FROM, _fromLayout,
                    (AbstractTabFragmentActivity) getActivity()));

            _toLayout.setOnClickListener(TimetableUtils.getMapClickListener(mQueryResult.getTo().getLocation().get(),
                    mQueryResult.getTo().getName(), TimetableFragment.StationInputType.TO, _toLayout,
                    (AbstractTabFragmentActivity) getActivity()));
            // Reads the texts set just above, so it must run after them. It joins each label and
            // value with spaces into one spoken description for the whole header.
            StringBuilder contentDescription = new StringBuilder();

            contentDescription.append(getString(R.string.from)).append(" ").append(_fromText.getText()).append(" ");
            contentDescription.append(getString(R.string.to)).append(" ").append(_toText.getText()).append(" ");
            contentDescription.append(getString(R.string.date)).append(" ").append(_dateText.getText()).append(" ");
            contentDescription.append(getString(R.string.time)).append(" ").append(_timeText.getText());
            _headerLayout.setContentDescription(contentDescription);

            // Write the From, To and Via into the Shared Preferences
            writePrefsFromToVia();

        }
    }

    /**
     * A price request is started in landscape, and in portrait only when the environment is not
     * B2B. It is skipped when every connection in the current set already has price text; an empty
     * set also counts, since the loop leaves allPricesSet true. The table is always rebuilt at
     * once, and a new request shows progress bars until it returns.
     */
    void updatePreisAndTable(AbstractTabFragmentActivity mainActivity) {

        boolean isLandscape = !RotationUtil.isPortrait(mainActivity);
        boolean isB2C = !EnvironmentUtil.isB2B(mainActivity);

        // If we are in landscape mode or not in B2B mode, we have to request the price
        if (isLandscape || isB2C) {
            // Cancels the previous request so its onPostExecute does not run, and only the newest
            // request writes prices and redraws.
            if (preisTask != null) {
                preisTask.cancel(true);
            }
            ArrayList<Connection> connections;

            // Falls back to an empty list when the index is past the last set, so the loop below
            // runs zero times.
            if (mQueryResult != null && mQueryResult.getConnections() != null
                    && mQueryResult.getConnections().size() > _currentConnectionIndex) {
                connections = mQueryResult.getConnections().get(_currentConnectionIndex);
            } else {
                connections = new ArrayList<Connection>();

            }

            // Check if all prices are set. If yes, we can skip the price task and just call the update table
            boolean allPricesSet = true;
            for (Connection c : connections) {
                if (c.getPreisInfo() == null) {
                    allPricesSet = false;
                }
            }

            if (!allPricesSet) {

                preisTask = new PreisRequestTask(connections, mainActivity);
                preisTask.execute();
            }

        }
        updateTable(mainActivity);
    }

    /**
     * Rebuilds every row for the current set and does nothing when the activity is null.
     * Per-connection flags, a de-duplicated legend list and spoken descriptions are gathered while
     * rows are added, and the legend is updated once at the end.
     */
    void updateTable(AbstractTabFragmentActivity mainActivity) {

        if (mainActivity != null) {
            // Remove all rows except the first one
            int count = _connectionTable.getChildCount();
            // Removes from the last child down to index 1, so removals do not shift children still
            // to be visited, and header child 0 survives.
            for (int i = count - 1; i > 0; i--) {
                _connectionTable.removeViewAt(i);
            }

            boolean isPortrait = RotationUtil.isPortrait(mainActivity);

            // Get a layout inflater
            LayoutInflater inflater = (LayoutInflater) mainActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ArrayList<Connection> connections;
            // Get connections of connection set. If no connections are there, use an empty list
            // Simplifies looping over connections
            if (mQueryResult != null && mQueryResult.getConnections() != null
                    && mQueryResult.getConnections().size() > _currentConnectionIndex) {
                connections = mQueryResult.getConnections().get(_currentConnectionIndex);
            } else {
                connections = new ArrayList<Connection>();
            }

            //used to not display a next day notice the first time
            int previousConnectionDay = mQueryResult.getInitialDateTime() != null
                    ? mQueryResult.getInitialDateTime().get(GregorianCalendar.DAY_OF_MONTH)
                    : (connections.isEmpty() ? 0 : connections.get(0).getDate().get(GregorianCalendar.DAY_OF_MONTH));

            //did we have at least one occupancy
            boolean connectionHasOccup = false;

            //did we have at least one spar price
            boolean connectionHasSpar = false;

            //all the used legend icons:
            List<LegendEntry> usedIcons = new ArrayList<LegendEntry>();
            // Created once for the whole table, so the info codes each row appends stay in it for
            // later rows, in loop order.
            StringBuilder accessibilityRTG = new StringBuilder();

            // One row per connection, inflated without a parent. A date notice and a 1-pixel
            // divider may come before it, and a divider always follows it.
            for (Connection con : connections) {
                // Create a new row to be added.
                LinearLayout tr = (LinearLayout) inflater.inflate(R.layout.connection_overview_item,
                        null);
                //for the utlization circles and legend
                HashMap<String, String> usedIconsOnThisConnection = ConnectionUtil.getSelectedJourneyAttributes(con,
                        getActivity());

                //assume no occup and no info for this con
                boolean connectionHasOccupOnThisConnection = false;
                // Set by any info icon below. It later hides the portrait spar icon and decides
                // how the empty utilisation column is hidden.
                boolean connectionHasInfoOnThisConnection = false;

                int thisConnectionDay = con.getDate().get(GregorianCalendar.DAY_OF_MONTH);
                // Only the day of month is compared. The start value is the result's initial date,
                // else the first connection's date, else 0. With an initial day 14 and connections
                // on days 14, 14 and 15, one notice saying #date replaced by the third
                // connection's date goes before the third row.
                if (thisConnectionDay != previousConnectionDay) {
                    previousConnectionDay = thisConnectionDay;
                    LinearLayout rowNotice = (LinearLayout) inflater.inflate(R.layout.connection_overview_item_changed_date,
                            null);
                    _connectionTable.addView(rowNotice);
                    String nextDayNoticeText = getString(R.string.next_day_notice);
                    nextDayNoticeText = nextDayNoticeText
                            .replace("#date", DateFormatUtil.formatDate(con.getDate()));
                    ((TextView) rowNotice.findViewById(R.id.nextDayNotice)).setText(nextDayNoticeText);
                    //some leading white space for the next data:
                    View divider = View.inflate(getActivity(), R.layout.divider, null);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    _connectionTable.addView(divider, dividerParams);
                }

                // Departure time
                TextView depText = (TextView) tr.findViewById(R.id.depText);

                // Arrival time
                TextView arrText = (TextView) tr.findViewById(R.id.arrText);

                // Duration of journey
                TextView durText = (TextView) tr.findViewById(R.id.durText);

                // Number of changes
                TextView changeText = (TextView) tr.findViewById(R.id.changeText);

                // Prices
                TextView preisText = (TextView) tr.findViewById(R.id.priceText);
                ProgressBar preisProgress = (ProgressBar) tr.findViewById(R.id.priceProgress);
                ImageView preisSparIcon = (ImageView) tr.findViewById(R.id.sparPriceIcon);
                ImageView sparIcon = (ImageView) tr.findViewById(R.id.sparplan);

                if (isPortrait) {
                    tr.findViewById(R.id.priceItem).setVisibility(View.GONE);
                } else {
                    tr.findViewById(R.id.priceItem).setVisibility(View.VISIBLE);
                }

                //RTG
                if (usedIconsOnThisConnection.containsKey("TG")) {
                    // Each attribute key found in the map makes its info icon visible, appends its
                    // code to the spoken text and marks the row as having info.
                    tr.findViewById(R.id.infoTG).setVisibility(View.VISIBLE);
                    accessibilityRTG.append("TG");
                    connectionHasInfoOnThisConnection = true;
                }
                // Reservation uses ConnectionUtil.isReservationRequired over the whole map instead
                // of a check for a single key.
                if (ConnectionUtil.isReservationRequired(usedIconsOnThisConnection)) {
                    tr.findViewById(R.id.infoRR).setVisibility(View.VISIBLE);
                    accessibilityRTG.append("RR");
                    connectionHasInfoOnThisConnection = true;
                }
                if (usedIconsOnThisConnection.containsKey("SZ")) {
                    tr.findViewById(R.id.infoSZ).setVisibility(View.VISIBLE);
                    accessibilityRTG.append("SZ");
                    connectionHasInfoOnThisConnection = true;
                }
                if (usedIconsOnThisConnection.containsKey("Z")) {
                    tr.findViewById(R.id.infoZ).setVisibility(View.VISIBLE);
                    accessibilityRTG.append("Z");
                    connectionHasInfoOnThisConnection = true;
                }
                if (usedIconsOnThisConnection.containsKey("N")) {
                    tr.findViewById(R.id.infoN).setVisibility(View.VISIBLE);
                    accessibilityRTG.append("N");
                    connectionHasInfoOnThisConnection = true;
                }
                if (usedIconsOnThisConnection.containsKey("SB")) {
                    tr.findViewById(R.id.infoSB).setVisibility(View.VISIBLE);
                    accessibilityRTG.append("SB");
                    connectionHasInfoOnThisConnection = true;
                }

                // Collect the legend entries
                for (String key : usedIconsOnThisConnection.keySet()) {
                    // De-duplicated through List.contains, so LegendEntry equality decides which
                    // entries count as the same. Across rows the first one seen is kept; within a
                    // row, order follows HashMap key iteration and is unspecified.
                    LegendEntry legendEntry = new LegendEntry(key, usedIconsOnThisConnection.get(key));
                    if (!usedIcons.contains(legendEntry)) //make a list of unique legend icons
                        usedIcons.add(legendEntry);
                }
                // Departure time comes from the departure stop's departure date, and arrival time
                // from the arrival stop's arrival date; the value of each get() is formatted.
                depText.setText(DateFormatUtil
                        .formatTime(con.getDepartureStop().getDepartureDate().get()));

                arrText.setText(DateFormatUtil.formatTime(con.getArrivalStop().getArrivalDate().get()));
                durText.setText(con.getDuration().toStringHoursMinutes());

                // Number of changes
                changeText.setText(Integer.toString(con.getNumTransfers()));

                // The planned platform is used unless a changed platform is set. In that case the
                // changed one is shown and redPl later draws it red and bold.
                String platform = con.getDepartureStop().getDeparturePlatform();

                /* Check if platform is changed and show it accordingly */
                boolean redPl = false;
                if (con.getDepartureStop().getChangedDeparturePlatform() != null) {
                    redPl = true;
                    platform = con.getDepartureStop().getChangedDeparturePlatform();
                }

                // Write preics into table if present
                if (con.getPreisInfo() != null) {
                    // Three price states: text known shows it; no running request shows the bare
                    // text view; a running request shows the progress bar instead.
                    preisText.setText(con.getPreisInfo());
                    preisProgress.setVisibility(View.GONE);
                    preisText.setVisibility(View.VISIBLE);

                    boolean isb2c = !EnvironmentUtil.isB2B(getActivity());
                    boolean isLandscape = !RotationUtil.isPortrait(getActivity());

                    // In B2C mode, a spar ticket gets the icon in the price column in landscape.
                    // In portrait it gets the sparplan icon only when the row shows no info icons.
                    preisSparIcon.setVisibility((con.hasSparbillette() && isLandscape && isb2c) ? View.VISIBLE : View.GONE);
                    sparIcon.setVisibility(
                            (!connectionHasInfoOnThisConnection && con.hasSparbillette() && !isLandscape && isb2c) ? View.VISIBLE
                                    : View.GONE);
                } else if (preisTask == null) {
                    // Hide the progress bar, price is not found
                    preisProgress.setVisibility(View.GONE);
                    preisText.setVisibility(View.VISIBLE);
                } else {
                    // Show progress bar, price is being loaded
                    preisProgress.setVisibility(View.VISIBLE);
                    preisText.setVisibility(View.GONE);
                }

                TextView platformText = (TextView) tr.findViewById(R.id.platformText);
                platformText.setText(platform != null ? platform : "");

                if (redPl) {
                    platformText.setTextColor(ResourceUtil.RED_COLOR);
                    platformText.setTypeface(Typeface.DEFAULT_BOLD);

                }

                // utilization information
                TextView utilFirstText = (TextView) tr.findViewById(R.id.utilFirstText);
                TextView utilSecondText = (TextView) tr.findViewById(R.id.utilSecondText);
                ImageView utilFirst = (ImageView) tr.findViewById(R.id.utilFirst);
                ImageView utilSecond = (ImageView) tr.findViewById(R.id.utilSecond);

                StringBuilder accessibilityOccupancy = new StringBuilder();

                Stop.Utilization utiliationFirst = con.getMaxFirstUtilization();
                Stop.Utilization utiliationSecond = con.getMaxSecondUtilization();

                // For an unknown first-class utilisation the icon and label are hidden. Portrait
                // uses INVISIBLE, which keeps their space; landscape uses GONE, which frees it.
                // The second class below follows the same rule.
                if (utiliationFirst == Stop.Utilization.UNKNOWN) {
                    int visibilityNoUtil = isPortrait ? View.INVISIBLE : View.GONE;
                    utilFirst.setVisibility(visibilityNoUtil);
                    utilFirstText.setVisibility(visibilityNoUtil);
                } else {
                    utilFirst.setImageResource(ResourceUtil.getUtilizationResource(utiliationFirst));
                    utilFirst.setVisibility(View.VISIBLE);
                    utilFirstText.setVisibility(View.VISIBLE);
                    connectionHasOccupOnThisConnection = true;

                    String accessibilityText = getString(ResourceUtil
                            .getUtilizationAccessibility(utiliationFirst));

                    // Spoken text is the utilisation wording and the class phrase; first class
                    // ends with a space, so the second-class part follows it directly.
                    accessibilityOccupancy.append(accessibilityText).append(" ")
                            .append(getString(R.string.in_first_class))
                            .append(" ");
                }

                if (utiliationSecond == Stop.Utilization.UNKNOWN) {
                    int visibilityNoUtil = isPortrait ? View.INVISIBLE : View.GONE;
                    utilSecond.setVisibility(visibilityNoUtil);
                    utilSecondText.setVisibility(visibilityNoUtil);
                } else {
                    utilSecond.setImageResource(ResourceUtil.getUtilizationResource(utiliationSecond));
                    utilSecond.setVisibility(View.VISIBLE);
                    utilSecondText.setVisibility(View.VISIBLE);
                    connectionHasOccupOnThisConnection = true;

                    String accessibilityText = getString(ResourceUtil
                            .getUtilizationAccessibility(utiliationSecond));

                    accessibilityOccupancy.append(accessibilityText).append(" ")
                            .append(getString(R.string.in_second_class));
                }

                // set invisible if column only is a spacer. if not, we don't need the extra space
                int visibilityForOccupancy = connectionHasInfoOnThisConnection || con.hasSparbillette() ? View.GONE : View.INVISIBLE;
                // The column shows when either class has a known utilisation. Otherwise it is GONE
                // when the row has info icons or a spar ticket, and INVISIBLE as a spacer when the
                // row has neither.
                tr.findViewById(R.id.occLayout).setVisibility(
                        connectionHasOccupOnThisConnection ? View.VISIBLE : visibilityForOccupancy);

                // The real-time icon is drawn after the change count only when its resource id is
                // positive. Otherwise the end drawables are cleared, and no padding is set.
                ResourceUtil.RealTimeInfo realTimeInfo = ResourceUtil
                        .getPriorityRealTime(con);
                if (realTimeInfo.iconResId > 0) {
                    changeText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            realTimeInfo.iconResId, 0);
                    changeText.setCompoundDrawablePadding(4);
                } else {
                    changeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Tapping the row opens this connection's details through ConnectionClickListener.
                tr.setOnClickListener(new ConnectionClickListener(con));

                StringBuilder contentDescription = new StringBuilder();

                // Each label is followed directly by its value with no space, then a trailing
                // space. Real-time text, occupancy text and the accumulated info codes are added
                // after the platform.
                contentDescription.append(mainActivity
                        .getString(R.string.departure_long)).append(depText.getText()).append(" ");
                contentDescription.append(mainActivity.getString(R.string.arrival_long))
                        .append(arrText.getText()).append(" ");
                contentDescription.append(mainActivity
                        .getString(R.string.duration_long)).append(durText.getText()).append(" ");
                contentDescription.append(mainActivity.getString(R.string.change_long))
                        .append(changeText.getText()).append(" ");
                contentDescription.append(mainActivity
                        .getString(R.string.platform_long)).append(platformText.getText())
                        .append(" ");
                if (realTimeInfo.accessibilityTextResId > 0) {
                    contentDescription.append(getString(realTimeInfo.accessibilityTextResId))
                            .append(" ");
                }
                contentDescription.append(accessibilityOccupancy.toString()).append(" ");
                contentDescription.append(accessibilityRTG.toString()).append("");

                // In landscape the price is added to the description, and the price cell gets the
                // builder itself. It is not a String copy, though nothing is appended after this.
                if (!isPortrait) {
                    contentDescription.append(mainActivity.getString(R.string.info))
                            .append(preisText.getText()).append(" ");
                    preisText.setContentDescription(contentDescription);
                }

                // The same full description goes on each cell, so any focused cell reads out the
                // whole row. The platform cell gets it only when the platform text is not empty.
                depText.setContentDescription(contentDescription.toString());
                arrText.setContentDescription(contentDescription.toString());
                durText.setContentDescription(contentDescription.toString());
                changeText.setContentDescription(contentDescription.toString());
                if (platformText.getText().length() > 0) {
                    platformText.setContentDescription(contentDescription);
                }
                Log.i("ConnectionOverviewFragment", contentDescription.toString());
                _connectionTable.addView(tr);

                //some leading white space for the next data:
                View divider = View.inflate(getActivity(), R.layout.divider, null);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                _connectionTable.addView(divider, dividerParams);

                // Table-wide flags for the legend: true once any row has a known utilisation or a
                // spar ticket.
                connectionHasOccup |= connectionHasOccupOnThisConnection;
                connectionHasSpar |= con.hasSparbillette();

            }

            // Updated once after all rows, with the collected flags and unique icons. The two
            // boolean literals are passed as they stand.
            ConnectionDetailFragment.updateLegend(_scrollView, connectionHasOccup, usedIcons, true, false,
                    connectionHasSpar, getActivity());

        }
    }

    /**
     * Enables or disables both paging buttons together, with black text when enabled and light
     * grey when disabled.
     */
    public void setEarlierLaterEnabled(boolean val) {
        _laterButton.setEnabled(val);
        _earlierButton.setEnabled(val);
        _laterButton.setTextColor(val ? Color.BLACK : Color.LTGRAY);
        _earlierButton.setTextColor(val ? Color.BLACK : Color.LTGRAY);
    }

    /**
     * Each action starts at most one task of its kind, so presses while that task runs are
     * ignored. Stepping inside already loaded sets needs no network.
     */
    void queryUpdateEarlierLater(SCROLL_ACTION action, AbstractTabFragmentActivity mainActivity) {

        switch (action) {
            // Unlike the other two cases, the progress dialog here is shown through getActivity()
            // instead of the mainActivity argument, and without a null check.
            case UPDATE:

                /*
                 * Show the progress dialog if it does not exists already
                 */
                if (_updateTask == null) {
                    GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS, mainActivity);
                    ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);

                    _updateTask = new UpdateEarlierLaterTask(SCROLL_ACTION.UPDATE, mainActivity);
                    _updateTask.execute();
                }

                break;

            case EARLIER:

                // Search for earlier connections if there are no more earlier connections saved.
                // If there are more earlier connections saved, just switch index.
                if (_currentConnectionIndex == 0) {
                    if (_earlierTask == null) {
                        GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS, mainActivity);
                        if (mainActivity != null) {
                            mainActivity.showDialog(dialog);
                        }
                        _earlierTask = new UpdateEarlierLaterTask(SCROLL_ACTION.EARLIER, mainActivity);
                        _earlierTask.execute();

                    }
                } else {
                    // Set index and update table, if local connections for this query exist
                    --_currentConnectionIndex;
                    updatePreisAndTable(mainActivity);
                }

                break;
            case LATER:

                // Search for later connections if there are no more later connections saved.
                // If there are more later connections saved, just switch index.
                if (_currentConnectionIndex >= (mQueryResult.getConnections().size() - 1)) {
                    if (_laterTask == null) {
                        GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS, mainActivity);
                        if (mainActivity != null) {
                            mainActivity.showDialog(dialog);
                        }
                        _laterTask = new UpdateEarlierLaterTask(SCROLL_ACTION.LATER, mainActivity);
                        _laterTask.execute();
                    }
                } else {
                    // Set index and update table, if local connections for this query exist
                    ++_currentConnectionIndex;
                    updatePreisAndTable(mainActivity);
                }

                break;
        }
    }

    /**
     * Reads the stored means and filter preferences, using the defaults written here when keys are
     * missing. It inserts a favourite with from, to, via, those filters, and two calendars set to
     * now in the Europe/Zurich time zone, then shows a confirmation toast.
     */
    void favoriteClick() {

        int transportMeans = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "meansPref", 1023);
        int filterBfr = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                "PREF_MEANS_BFR", 0);
        boolean filterVelo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "PREF_MEANS_VELO", false);
        boolean showAlterService = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("PREF_ALTERNATIVE_SERVICE", false);
        boolean showAlterStops = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("PREF_ALTERNATIVE_STOPS", false);

        FavoritesJourneyDatabase.getInstance(getActivity()).insertFavorite(mQueryResult.getFrom(),
                mQueryResult.getTo(), mQueryResult.getVia(), new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich")), new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich")), transportMeans, filterBfr, filterVelo,
                showAlterService, showAlterStops);
        Toast.makeText(getActivity(), getString(R.string.favoriteSaved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asynchronously calls the service
     */
    class PreisRequestTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The list captured at start is only sent with the request. onPostExecute writes prices
         * into the set at the index current when it finishes.
         */
        private final ArrayList<Connection> connections;
        private final FplSoapRequest request;
        private final AbstractTabFragmentActivity mActivity;

        public PreisRequestTask(ArrayList<Connection> connections, AbstractTabFragmentActivity mainActivity) {
            this.connections = connections;
            this.mActivity = mainActivity;
            // The request object is built on the UI thread when the task is created, before
            // execute.
            this.request = new FplSoapRequest(mActivity);
        }

        /**
         * Sends the request only when the set passes the valid-context check. Otherwise it returns
         * FALSE, and onPostExecute just clears preisTask and redraws, so rows show the bare price
         * cell.
         */
        protected Boolean doInBackground(Void... voids) {

            Boolean returnValue = Boolean.FALSE;

            if (FahrplanUtil.hasConnectionSetValidContext(connections)) {
                returnValue = request.sendSoapRequest(connections);
            }
            return returnValue;
        }

        /**
         * Matches prices by connection id. A non-empty getInfo4004 wins and sets the spar flag
         * true; otherwise a non-empty getInfo125 is used with the flag false; otherwise the
         * connection is left as it is. Whether or not it succeeds, a task that is not cancelled
         * clears preisTask and redraws.
         */
        protected void onPostExecute(Boolean success) {

            if (!isCancelled()) {
                if (success) {
                    if (request.getPreisInfo() != null) {
                        HashMap<String, PreisInfo> preisInfos = request.getPreisInfo();

                        ArrayList<Connection> connections;
                        // Get connections of connection set. If no connections are there, use an empty list
                        // Simplifies looping over connections
                        if (mQueryResult != null && mQueryResult.getConnections() != null
                                && mQueryResult.getConnections().size() > _currentConnectionIndex) {
                            connections = mQueryResult.getConnections().get(_currentConnectionIndex);
                        } else {
                            connections = new ArrayList<Connection>();
                        }
                        for (Connection connection : connections) {

                            // Check the data structure first as were no error.
                            PreisInfo pi = preisInfos.get(connection.getId());
                            if (pi != null) {
                                // check if the 4004 offer is filled with content.
                                if (pi.getInfo4004() != null && pi.getInfo4004().length() > 0) {
                                    connection.setPreisInfo(pi.getInfo4004());
                                    connection.setHasSparbillette(true);
                                } else {
                                    if (pi.getInfo125() != null && pi.getInfo125().length() > 0) {
                                        connection.setPreisInfo(pi.getInfo125());
                                        connection.setHasSparbillette(false);
                                    }
                                }
                            }
                        }
                    }
                }
                preisTask = null;
                updateTable(mActivity);
            }
        }
    }

    /**
     * Runs one earlier, later or refresh query off the UI thread and applies the outcome in
     * onPostExecute. The action is fixed at construction.
     */
    private class UpdateEarlierLaterTask extends AsyncTask<Void, Void, Object> {

        final private SCROLL_ACTION _action;
        final private AbstractTabFragmentActivity mActivity;

        public UpdateEarlierLaterTask(SCROLL_ACTION action, AbstractTabFragmentActivity mainActivity) {
            _action = action;
            this.mActivity = mainActivity;
        }

        /**
         * Builds a fresh search from the current time, not the result's initial time. It keeps
         * from, to and departure/arrival mode, and passes 4 as it stands. Via is set only when it
         * has a non-empty name.
         */
        private Query generateQuery(SBBResultSuccess qr) {
            ConnectionPoint from = qr.getFrom();
            ConnectionPoint to = qr.getTo();
            ConnectionPoint via = qr.getVia();

            SBBQuery query = new SBBQuery(getActivity(), from, to, DateFormatUtil
                    .getCurrentTime(), qr.isDepartue() ? Query.TimeType.DEPARTURE
                    : Query.TimeType.ARRIVAL, 4);

            if (via != null && via.getName().length() > 0)
                query.setVia(via);

            return query;
        }

        /**
         * EARLIER and LATER extend mQueryResult in place and return null; UPDATE returns the new
         * result object. The three checked exception types are returned instead of thrown, so
         * onPostExecute can sort the outcome by type.
         */
        @Override
        protected Object doInBackground(Void... params) {
            // Query the next result

            Object result = null;

            try {
                switch (_action) {
                    case EARLIER:
                        mQueryResult.queryEarlierConnections(getActivity(), 4);
                        break;
                    case LATER:
                        mQueryResult.queryLaterConnections(getActivity(), 4);
                        break;
                    default:
                        result = generateQuery(mQueryResult).queryResult(mActivity);
                        break;
                }
            } catch (IOException e) {
                result = e;
            } catch (SBBServiceException e) {
                result = e;
            } catch (InputInvalidException e) {
                result = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismisses the progress dialog first, so a following error dialog is not stacked on
            // it.
            if (!isCancelled()) {
                if (mActivity != null) {
                    mActivity.dismissDialog();
                }
                // Null means an in-place earlier/later success. A result object replaces the old
                // one and re-enables paging. A service exception shows its message; an IOException
                // records the action and offers a retry; any other result shows no dialog. Every
                // non-success path clears this task's field and returns without redrawing.
                if (result != null) {
                    if (result instanceof SBBResultSuccess) {
                        mQueryResult = (SBBResultSuccess) result;
                        setEarlierLaterEnabled(true);
                    } else {
                        if (result instanceof SBBServiceException) {
                            SBBServiceException e = (SBBServiceException) result;
                            _nextErrorMessage = e.getMessage();

                            // Dialog has to be created every time, or else the click listener on it might
                            // be invalid
                            GenericDialogFragment dialog = getDialog(DialogEnum.ERROR, mActivity);
                            if (mActivity != null) {
                                mActivity.showDialog(dialog);
                            }
                        } else if (result instanceof IOException) {
                            _nextAction = _action;

                            // Dialog has to be created every time, or else the click listener on it might
                            // be invalid
                            GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR, mActivity);
                            if (mActivity != null) {
                                mActivity.showDialog(dialog);
                            }
                        }
                        // Identity comparison finds which of the three fields refers to this task,
                        // so only that one is cleared.
                        if (_earlierTask == this) {
                            _earlierTask = null;
                        } else if (_laterTask == this) {
                            _laterTask = null;
                        } else if (_updateTask == this) {
                            _updateTask = null;
                        }

                        return;
                    }
                }

                // Success path: a later-task moves the index to the next set, an earlier-task
                // leaves it unchanged, and a refresh resets it to 0.
                if (_earlierTask == this) {
                    _earlierTask = null;
                    Netmetrix.registerView("timetable-overview", getActivity());
                } else if (_laterTask == this) {
                    _laterTask = null;
                    //index stays when earlier
                    //index moves to the new set when later
                    _currentConnectionIndex++;
                    Netmetrix.registerView("timetable-overview", getActivity());
                } else if (_updateTask == this) {
                    _updateTask = null;
                    _currentConnectionIndex = 0;

                }

                // The header goes first, and it also rewrites the last from/to/via preferences;
                // the price request and the table follow for the current index.
                updateHeader();
                updatePreisAndTable(mActivity);
            }
        }
    }

    /**
     * Builds the dialog for the given kind and wraps it in a GenericDialogFragment. Only PROGRESS
     * gets a cancel listener, which is null for the other kinds. A new instance is returned on
     * each call.
     */
    GenericDialogFragment getDialog(DialogEnum id, final AbstractTabFragmentActivity mainActivity) {
        AlertDialog.Builder builder;
        Dialog alertDialog = null;
        DialogInterface.OnCancelListener cancelListener = null;

        builder = new AlertDialog.Builder(mainActivity);

        switch (id) {
            case PROGRESS:
                ProgressDialog pd;

                pd = new ProgressDialog(mainActivity);
                pd.setMessage(getString(R.string.loading));

                // Cancelling the progress dialog cancels every running query task, clears its
                // field and dismisses once per task found. A running price request is not touched.
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (_updateTask != null) {
                            _updateTask.cancel(true);
                            _updateTask = null;
                            if (mainActivity != null) {
                                mainActivity.dismissDialog();
                            }
                        }

                        if (_earlierTask != null) {
                            _earlierTask.cancel(true);
                            _earlierTask = null;
                            if (mainActivity != null) {
                                mainActivity.dismissDialog();
                            }
                        }

                        if (_laterTask != null) {
                            _laterTask.cancel(true);
                            _laterTask = null;
                            if (mainActivity != null) {
                                mainActivity.dismissDialog();
                            }
                        }
                    }
                };

                alertDialog = pd;
                break;
            case CONNECTION_ERROR:
                builder.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
                // Retry dismisses the dialog and repeats _nextAction. The failed task already
                // cleared its field, so queryUpdateEarlierLater starts a new one.
                builder.setPositiveButton(getString(R.string.try_again),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (mainActivity != null) {
                                    mainActivity.dismissDialog();
                                }
                                queryUpdateEarlierLater(_nextAction, mainActivity);
                            }
                        });

                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (mainActivity != null) {
                                    mainActivity.dismissDialog();
                                }
                            }
                        });

                alertDialog = builder.create();
                break;

            case ERROR:
                // Uses whatever message is in _nextErrorMessage when the dialog is built.
                builder.setMessage(_nextErrorMessage);
                builder.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (mainActivity != null) {
                                    mainActivity.dismissDialog();
                                }
                            }
                        });

                alertDialog = builder.create();
                break;
            default:
                break;
        }

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(cancelListener);
        dialogFragment.setDialog(alertDialog);

        return dialogFragment;
    }

    /**
     * Holds the connection of one row, and on a tap opens its detail fragment with a null
     * subscription id, as the push path in onCreate does.
     */
    public class ConnectionClickListener implements View.OnClickListener {
        private final Connection mConnection;

        public ConnectionClickListener(Connection c) {
            mConnection = c;
        }

        @Override
        public void onClick(View v) {
            ConnectionDetailFragment cdf = new ConnectionDetailFragment();
            Bundle args2 = new Bundle();
            args2.putSerializable("connection",
                    mConnection);
            args2.putString("subscription_id", null);
            cdf.setArguments(args2);
            ((AbstractTabFragmentActivity) getActivity()).startFragment(cdf);
        }
    }
}
