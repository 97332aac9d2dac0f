/*
 * Shows one public transport connection in detail and lets the user act on it. update() rebuilds
 * the screen by calling handleRow once per leg, then updateHeader, updateFooter and the static
 * updateLegend. handleRow fills the shared mUsedIcons list and the mHasRtHimMessages flag, which
 * the later steps read. The options menu exports the connection, starts ticketing, opens station
 * or reservation dialogs, or opens a push subscription screen. Three background tasks load line
 * information, alternative connections or a refreshed connection. On failure they set
 * _nextErrorMessage or the retry target _currentDialogJourneyIndex before getDialog builds the
 * error dialog; a successful refresh replaces mConnection and reruns update().
 */
package ch.sbb.mobile.android.lib.timetable;

import static ch.sbb.mobile.android.lib.AbstractTabFragmentActivity.DialogEnum.PROGRESS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.adserver.Calnenix.EVENT;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.push.HcssRequestUtils;
import ch.sbb.mobile.android.lib.push.PushCreateFragment;
import ch.sbb.mobile.android.lib.stationservices.StationsFragmentActivity;
import ch.sbb.mobile.android.lib.stationservices.StationsWebViewFragment;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionExport;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionExport.CalendarInsertSupport;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionExportAndroid2;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyAttribute;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyWalk;
import ch.sbb.mobile.android.lib.timetable.connection.Line;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.Query.TimeType;
import ch.sbb.mobile.android.lib.timetable.connection.ResultSpecify;
import ch.sbb.mobile.android.lib.timetable.connection.SBBQuery;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;
import ch.sbb.mobile.android.lib.timetable.connection.Stop.Utilization;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.util.BackgroundTask;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.FahrplanUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.OevNaviInfo;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionDetailFragment extends Fragment {

    /**
     * Argument keys read in onCreate. The connection, subscription id and caller flag are also
     * written back under the same keys in onSaveInstanceState; the date is not.
     */
    public static final String BUNDLE_DATE = "date";
    public static final String BUNDLE_CONNECTION = "connection";
    public static final String BUNDLE_SUBSCRIPTION_ID = "subscription_id";
    public static final String BUNDLE_CALLER_IS_NOTIFICATION = "caller_is_notification";

    public static final String CALLER_ID_ABO = "ABO";

    private static final String TAG = "ConnectionDetailFragment";

    /**
     * Legend entries for the service attributes seen while building rows. update() clears the list
     * before rebuilding the rows, and setServiceAttributes appends to it, skipping entries that
     * LegendEntry's equals reports as already present. updateLegend and the row descriptions read
     * it afterwards.
     */
    List<LegendEntry> mUsedIcons = new ArrayList<LegendEntry>();

    /**
     * Root view inflated in onCreateView. Every header, footer and legend lookup goes through it,
     * so update() can only run after onCreateView has set it.
     */
    View mView;

    /**
     * Connection currently shown. It comes from the arguments, is replaced by saved state when
     * present, and is replaced again by a successful UpdateTask. handleRow, updateHeader and
     * updateFooter require it to be non-null.
     */
    Connection mConnection;
    String mConnectionDate;
    /**
     * A non-null subscription id shows the alternatives button. When no real-time or HIM message
     * exists, it also adds a push status note to the footer.
     */
    String mSubscriptionId;
    /**
     * Chooses between the two wordings of the "connection has arrived" note in updateFooter.
     */
    boolean mCallerIsNotification;

    /**
     * Text for the next ERROR dialog. getDialog reads it while building that dialog, so every
     * caller sets it immediately before requesting DialogEnum.ERROR.
     */
    String _nextErrorMessage;

    /**
     * What the CONNECTION_ERROR retry repeats: the line lookup of this journey index, or the
     * refresh (RETRY_UPDATE) or the alternatives search (RETRY_ALTERNATIVES).
     */
    int _currentDialogJourneyIndex;
    /**
     * Negative markers that UpdateTask and SearchAlternativesTkas store in
     * _currentDialogJourneyIndex just before they show CONNECTION_ERROR; showLineInfo stores a
     * list index instead.
     */
    static final int RETRY_UPDATE = -1;
    static final int RETRY_ALTERNATIVES = -2;

    StationConnectionPoint _selectedWalkStart = null;
    StationConnectionPoint _selectedWalkEnd = null;

    /**
     * Line-information task in flight. showLineInfo cancels any previous one, the LINE_PROGRESS
     * cancel listener cancels it, and QueryLineInformationTask sets it back to null when it
     * finishes.
     */
    QueryLineInformationTask _currentLoader;
    /**
     * Refresh task. updateConnection cancels the previous one with interruption before starting
     * another, and UpdateTask ignores its own result once it has been cancelled.
     */
    UpdateTask _currentUpdater;
    /**
     * Alternatives search. searchAlternatives cancels any previous one, and the task nulls this
     * field at the start of its onPostExecute.
     */
    SearchAlternativesTkas mAlternativesTask;

    AsyncTask<Void, Void, Object> mCurrentServerTask;

    private LinearLayout mAlternativeButton;

    /**
     * Set to CREATE_NOTIFICATION when the notification menu entry is chosen.
     */
    NotificationRequestType mNotificationRequestType;

    private LinearLayout mConnectionTable;
    /**
     * Options menu captured in onCreateOptionsMenu so that updateHeader can toggle the ticket
     * entries; null until the menu has been created.
     */
    private Menu mMenu;

    /**
     * Becomes true once any row shows a platform change, failure or delay, or once the connection
     * has HIM info. It is only ever set to true, so it keeps that value across refreshes, and
     * while true it suppresses the footer's "no messages" push note.
     */
    boolean mHasRtHimMessages = false;

    enum NotificationRequestType {
        INIT_SCREEN_FROM_NOTIFICATION, CREATE_NOTIFICATION
    }

    /**
     * Saves the current connection rather than the original argument, so a connection refreshed by
     * UpdateTask survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        out.putSerializable(BUNDLE_CONNECTION, mConnection);
        out.putString(BUNDLE_SUBSCRIPTION_ID, mSubscriptionId);
        out.putBoolean(BUNDLE_CALLER_IS_NOTIFICATION, mCallerIsNotification);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments may be absent. Then every field keeps its default, and onCreateView skips
        // update() unless saved state supplies a connection.
        if (getArguments() != null) {
            mConnection = (Connection) getArguments().getSerializable(BUNDLE_CONNECTION);
            mSubscriptionId = getArguments().getString(BUNDLE_SUBSCRIPTION_ID);
            mConnectionDate = getArguments().getString(BUNDLE_DATE);
            mCallerIsNotification = getArguments().getBoolean(BUNDLE_CALLER_IS_NOTIFICATION);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes precedence over the values read in onCreate, but only when it actually
        // holds a connection.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable(BUNDLE_CONNECTION) != null) {
                mConnection = (Connection) savedInstanceState.getSerializable(BUNDLE_CONNECTION);
                mSubscriptionId = savedInstanceState.getString(BUNDLE_SUBSCRIPTION_ID);
                mCallerIsNotification = getArguments().getBoolean(BUNDLE_CALLER_IS_NOTIFICATION);
            }
        }

        mView = inflater.inflate(R.layout.connection_detail, container, false);

        mConnectionTable = (LinearLayout) mView.findViewById(R.id.connectionTable);
        mConnectionTable.setDrawingCacheEnabled(true);

        // The alternatives row starts searchAlternatives() on click. It is visible only for
        // connections opened with a subscription id.
        mAlternativeButton = (LinearLayout) mView.findViewById(R.id.loadAlternativesLayout);
        mAlternativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAlternatives();
            }
        });
        mAlternativeButton.setVisibility(((mSubscriptionId != null) ? View.VISIBLE : View.GONE));

        // Without a connection the layout is returned empty, because every rendering step reads
        // mConnection.
        if (mConnection != null) {
            update();
        }

        // Leads to onCreateOptionsMenu, which finishes the header work that update() could not do
        // before the menu existed.
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onStart() {
        // Registers the page view on every start, so returning to the screen counts again.
        Netmetrix.registerView("timetable-details", getActivity());
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the notification entry unless push is supported, a connection exists and it is not
        // an alternative. This is the negation of the condition in onCreateOptionsMenu, re-applied
        // on every resume.
        boolean hideRtButton = HcssRequestUtils.isPush2MobileSupported(getActivity()) && mConnection != null
                && !mConnection.isAlternative() ? false : true;
        ((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_notification, hideRtButton);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.connections_detail_menu, menu);

        // The notification entry is shown and enabled only for a non-alternative connection on a
        // device with push support.
        boolean activateRtButton = HcssRequestUtils.isPush2MobileSupported(getActivity()) && mConnection != null && !mConnection.isAlternative();
        menu.findItem(R.id.menu_notification).setVisible(activateRtButton);
        menu.findItem(R.id.menu_notification).setEnabled(activateRtButton);

        // The saver-ticket entry is hidden in B2B environments. Otherwise it is enabled only when
        // FahrplanUtil accepts the departure time of the connection's departure stop.
        boolean activateSparButton = FahrplanUtil.isSparBilletteTimeRight(mConnection.getDepartureStop().getDepartureDate().get().getTimeInMillis());
        menu.findItem(R.id.menu_spar).setVisible(!EnvironmentUtil.isB2B(getActivity()));
        menu.findItem(R.id.menu_spar).setEnabled(activateSparButton);

        // The first update() ran before the menu existed; this applies the ticket entries' state.
        updateHeader();
    }

    /**
     * Dispatches menu entries by id. Every handled entry returns true, including a notification
     * request that checkConnection refuses; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        if (item.getItemId() == R.id.menu_insert_calendar) {
            Calnenix.register(EVENT.C_EXPORTIEREN, getActivity());
            // FILE_OR_INTENT and ANDROID2 each open their own calendar chooser dialog. Any other
            // support type inserts the connection through an intent directly.
            CalendarInsertSupport calInsert = ConnectionExport.getAvailableCalendarType(getActivity());
            if (CalendarInsertSupport.FILE_OR_INTENT.equals(calInsert)) {
                GenericDialogFragment dialog = getDialog(DialogEnum.SELECT_CALENDAR, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            } else if (CalendarInsertSupport.ANDROID2.equals(calInsert)) {
                GenericDialogFragment dialog = getDialog(DialogEnum.SELECT_CALENDAR_ANDROID2, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            } else {
                ConnectionExport.addToCalendarIntent(mConnection, getActivity());
            }
        } else if (item.getItemId() == R.id.menu_send_mail) {
            Calnenix.register(EVENT.C_EXPORTIEREN, getActivity());
            ConnectionExport.sendMail(mConnection, getActivity());
        } else if (item.getItemId() == R.id.menu_refresh) {
            updateConnection();
        } else if (item.getItemId() == R.id.menu_railcity) {
            Calnenix.register(EVENT.C_BAHNHOF, getActivity());
            GenericDialogFragment dialog = getDialog(DialogEnum.LANDINGPAGE, (AbstractTabFragmentActivity) getActivity());
            ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
        } else if (item.getItemId() == R.id.menu_farebuy) {
            Calnenix.register(EVENT.C_FAREBUY, getActivity());
            // Ticket purchase is refused first for international connections and then for those
            // where isSBRequired is true, each with its own error dialog. Only after both checks
            // pass is the encoded ticket URL handed to startTicketing.
            if (!FahrplanUtil.isNational(mConnection, getActivity())) {
                GenericDialogFragment dialog = getDialog(DialogEnum.INTERNATIONAL_ERROR, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            } else if (FahrplanUtil.isSBRequired(mConnection, getActivity())) {
                GenericDialogFragment dialog = getDialog(DialogEnum.SB_ERROR, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            } else {
                FahrplanUtil.startTicketing(mConnection.getTktUrlEncoded(), FahrplanUtil.UrlType.TICKET, null, null,
                        (AbstractTabFragmentActivity) getActivity());
            }
        } else if (item.getItemId() == R.id.menu_resa) {
            Calnenix.register(EVENT.C_RESERVIERUNG, getActivity());
            GenericDialogFragment dialog = getDialog(DialogEnum.RESA, (AbstractTabFragmentActivity) getActivity());
            ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);

        } else if (item.getItemId() == R.id.menu_spar) {
            // Same two checks as the fare purchase, but here the event is registered only after
            // both checks pass, and the ticketing URL type is SPAR.
            if (!FahrplanUtil.isNational(mConnection, getActivity())) {
                GenericDialogFragment dialog = getDialog(DialogEnum.INTERNATIONAL_ERROR, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            } else if (FahrplanUtil.isSBRequired(mConnection, getActivity())) {
                GenericDialogFragment dialog = getDialog(DialogEnum.SB_ERROR, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            } else {
                Calnenix.register(EVENT.C_SPARBILLETTE, getActivity());
                FahrplanUtil.startTicketing(mConnection.getTktUrlEncoded(), FahrplanUtil.UrlType.SPAR, null, null, (AbstractTabFragmentActivity) getActivity());
            }
        } else if (item.getItemId() == R.id.menu_notification) {
            Calnenix.register(EVENT.C_BENACHRICHTUNGEN, getActivity());
            mNotificationRequestType = NotificationRequestType.CREATE_NOTIFICATION;
            // checkConnection shows its own error dialog when no leg has a real-time stop, so
            // nothing else happens here in that case.
            if (checkConnection()) {
                // zwischenstopps bestimmen
                ArrayList<String> vias = new ArrayList<String>();
                boolean skippedFirst = false;
                // Every leg after the first contributes its departure station name, walk legs
                // included. Example: legs A to B, B to C (a walk) and C to D give the vias [B, C].
                for (Journey journey : mConnection.getJourneyList()) {
                    if (skippedFirst) {
                        vias.add(journey.getDeparture().getConnectionPoint().getName());
                    }
                    skippedFirst = true;
                }

                String from = mConnection.getFirstStop().getConnectionPoint().getName();
                String to = mConnection.getLastStop().getConnectionPoint().getName();
                long timeDep = mConnection.getFirstStop().getDepartureDate().get().getTimeInMillis();
                long timeArr = mConnection.getLastStop().getArrivalDate().get().getTimeInMillis();

                // An existing subscription for the same endpoints, vias and times is reopened with
                // its own bundle, updated with the current times and the non-real-time note.
                // Otherwise a new bundle is built that carries the recon context, the endpoints,
                // the times, the vias and the note.
                Bundle existingSubscription = HcssRequestUtils.getSubscriptionByConnection(from, to, vias, timeDep, timeArr, getActivity());
                String note = HcssRequestUtils.getNonRtSections(mConnection);
                PushCreateFragment fragment = new PushCreateFragment();
                if (existingSubscription == null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_RECON", mConnection.getReconCtx());
                    bundle.putString("BUNDLE_FROM", from);
                    bundle.putString("BUNDLE_TO", to);
                    bundle.putLong("BUNDLE_TIMEDEP", timeDep);
                    bundle.putLong("BUNDLE_TIMEARR", timeArr);
                    bundle.putStringArrayList("BUNDLE_VIAS", vias);
                    bundle.putString("BUNDLE_NOTE", note);
                    fragment.setArguments(bundle);
                } else {
                    existingSubscription.putLong("BUNDLE_TIMEDEP", timeDep);
                    existingSubscription.putLong("BUNDLE_TIMEARR", timeArr);
                    existingSubscription.putString("BUNDLE_NOTE", note);
                    fragment.setArguments(existingSubscription);
                }

                ((AbstractTabFragmentActivity) getActivity()).startFragment(fragment);

                returnValue = true;
            }
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Rebuilds the whole detail view from mConnection. The rows come first because handleRow fills
     * mUsedIcons and sets mHasRtHimMessages, which the footer and legend then read. Clearing the
     * table and mUsedIcons beforehand keeps rows and legend entries of an earlier connection from
     * staying behind.
     */
    void update() {
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mConnectionTable.removeAllViews();
        mUsedIcons.clear();

        boolean hasOccupancy = false;
        for (Journey journey : mConnection.getJourneyList()) {
            // Each leg gets a freshly inflated row, tagged with its journey and followed by a
            // spacer of size 20 from ResourceUtil.
            View row = mInflater.inflate(R.layout.connection_detail_item, null);
            row.setTag(journey);
            // The legend shows occupancy if any single row had a known utilization.
            hasOccupancy |= handleRow(row, journey);
            mConnectionTable.addView(row);
            mConnectionTable.addView(ResourceUtil.getSpacer(getActivity(), 20));
        }

        updateHeader();

        updateFooter();

        // The detail screen shows icons and BfR rows but never the saver-ticket legend. The
        // divider after the legend follows the legend's visibility.
        boolean hasLegend = updateLegend(mView, hasOccupancy, mUsedIcons, true, true, false, getActivity());
        mView.findViewById(R.id.dividerAfterLegend).setVisibility((!hasLegend) ? View.GONE : View.VISIBLE);
    }

    /**
     * 
     * Updates the header.
     * 
     */
    void updateHeader() {

        // Fills the header from the connection's first and last stops and its date, wires the map
        // clicks and toggles the ticket menu entries.
        RelativeLayout headerLayout = (RelativeLayout) mView.findViewById(R.id.connectionsHeader);

        RelativeLayout fromLayout = (RelativeLayout) mView.findViewById(R.id.FromLayout);
        RelativeLayout toLayout = (RelativeLayout) mView.findViewById(R.id.ToLayout);

        TextView fromText = (TextView) mView.findViewById(R.id.connectionOverviewFrom);
        TextView toText = (TextView) mView.findViewById(R.id.connectionOverviewTo);
        TextView dateText = (TextView) mView.findViewById(R.id.connectionOverviewDate);
        TextView timeText = (TextView) mView.findViewById(R.id.connectionOverviewTime);

        fromText.setText(mConnection.getFirstStop().getConnectionPoint().getName());
        toText.setText(mConnection.getLastStop().getConnectionPoint().getName());

        // The date comes from the connection itself; the time comes from the first stop's planned
        // departure.
        dateText.setText(DateFormatUtil.formatDate(mConnection.getDate()));
        timeText.setText(DateFormatUtil.formatTime(mConnection.getFirstStop().getDepartureDate().get()));

        // Map clicks
        fromLayout.setOnClickListener(TimetableUtils.getMapClickListener(mConnection.getFirstStop().getConnectionPoint().getLocation().get(), mConnection
                .getFirstStop().getConnectionPoint().getName(), TimetableFragment.StationInputType.FROM, fromLayout,
                (AbstractTabFragmentActivity) ConnectionDetailFragment.this.getActivity()));
        // Each half of the header opens a map for its station through TimetableUtils, passing FROM
        // or TO as the station input type.
        toLayout.setOnClickListener(TimetableUtils.getMapClickListener(mConnection.getLastStop().getConnectionPoint().getLocation().get(), mConnection
                .getLastStop().getConnectionPoint().getName(), TimetableFragment.StationInputType.TO, toLayout,
                (AbstractTabFragmentActivity) ConnectionDetailFragment.this.getActivity()));

        // Ticket and reservation entries are only enabled when the connection has a ticketing URL;
        // the menu may not exist yet on the first call (onCreateOptionsMenu calls this again).
        if (mConnection.getTktUrlEncoded() != null && mConnection.getTktUrlEncoded().length() > 0) {
            if (mMenu != null && mMenu.findItem(R.id.menu_farebuy) != null) {
                mMenu.findItem(R.id.menu_farebuy).setEnabled(true);
            }
            if (mMenu != null && mMenu.findItem(R.id.menu_resa) != null) {
                mMenu.findItem(R.id.menu_resa).setEnabled(true);
            }
        } else {
            if (mMenu != null && mMenu.findItem(R.id.menu_farebuy) != null) {
                mMenu.findItem(R.id.menu_farebuy).setEnabled(false);
            }
            if (mMenu != null && mMenu.findItem(R.id.menu_resa) != null) {
                mMenu.findItem(R.id.menu_resa).setEnabled(false);
            }
        }

        // Screen readers get the header as one phrase of label and value pairs built from the
        // texts just set. Example: "<from> A <to> B <date> D <time> T".
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(getString(R.string.from)).append(" ").append(fromText.getText()).append(" ");
        contentDescription.append(getString(R.string.to)).append(" ").append(toText.getText()).append(" ");
        contentDescription.append(getString(R.string.date)).append(" ").append(dateText.getText()).append(" ");
        contentDescription.append(getString(R.string.time)).append(" ").append(timeText.getText());
        headerLayout.setContentDescription(contentDescription);
    }

    /**
     * Updates the footer.
     * 
     */
    void updateFooter() {
        // Rebuilds the message area below the rows in a fixed order: duration and service days,
        // push status, alternative and warning notes, extra stops and passages, delay and platform
        // notes, HIM messages, then BfR information.
        TextView durationServiceDays = (TextView) mView.findViewById(R.id.durationServiceDaysText);

        LinearLayout messageLayout = (LinearLayout) mView.findViewById(R.id.messageLayout);

        // remove all message views (=remove all child views but divider and
        // first two line view)
        while (messageLayout.getChildCount() > 4) {
            // messageLayout keeps its first child and its last three; the views in between came
            // from an earlier call and are removed from index 1. Example: 7 children lose original
            // indices 1 to 3, leaving 4 children. New views are later inserted at getChildCount()
            // - 3, so they stack in call order just above the fixed three.
            messageLayout.removeViewAt(1);
        }

        // FOOTER: duration and service days
        StringBuilder serviceDaysBuilder = new StringBuilder();
        serviceDaysBuilder.append(getString(R.string.duration_long)).append(" ");
        serviceDaysBuilder.append(mConnection.getDuration().toStringHoursMinutes());
        if (mConnection.getRegularServiceDaysText().length() > 0) {
            if (serviceDaysBuilder.length() > 0)
                serviceDaysBuilder.append("; ");

            serviceDaysBuilder.append(mConnection.getRegularServiceDaysText());
        }
        if (mConnection.getIrregularServiceDaysText().length() > 0) {
            if (serviceDaysBuilder.length() > 0)
                serviceDaysBuilder.append("; ");

            serviceDaysBuilder.append(getString(R.string.runs) + " ");
            serviceDaysBuilder.append(mConnection.getIrregularServiceDaysText());
        }
        if (serviceDaysBuilder.length() > 0) {
            // The divider goes just above the fixed trailing children, after any messages that
            // were inserted before it.
            durationServiceDays.setText(serviceDaysBuilder.toString());
            // add divider
            messageLayout.addView(ResourceUtil.getDivider(getActivity()), messageLayout.getChildCount() - 3);
        }

        // FOOTER: Messages: RT
        mHasRtHimMessages |= mConnection.getInfoListPrioritySorted().size() > 0;
        // A subscribed connection with no real-time or HIM message still gets a note. Before the
        // last stop's arrival time it says there are no messages; after that, it uses one of two
        // arrived wordings chosen by mCallerIsNotification.
        if (mSubscriptionId != null && !mHasRtHimMessages) { // no other push
            // message available
            // (only "conn changed")
            long now = System.currentTimeMillis();
            long arrivalTime = mConnection.getLastStop().getArrivalDate().get().getTimeInMillis();
            if (now < arrivalTime) {
                ResourceUtil.addMessageView(R.drawable.sbb_push, R.string.push_noMessages, messageLayout, 3, getActivity());
            } else {
                if (mCallerIsNotification) {
                    ResourceUtil.addMessageView(R.drawable.sbb_push, R.string.push_noMessages_connection_arrived_notification, messageLayout, 3, getActivity());
                } else {
                    ResourceUtil.addMessageView(R.drawable.sbb_push, R.string.push_noMessages_connection_arrived_abo, messageLayout, 3, getActivity());
                }
            }
        }

        // FOOTER: Messages: Ersatz-Verbindung
        if (mConnection.isAlternative()) {
            ResourceUtil.addMessageView(R.drawable.sbb_rt_ist_ersatz, R.string.messageIsAlternative, messageLayout, 3, getActivity());
        }

        // FOOTER: Messages: Achtung: Haltausfäll/Umleitung
        if (mConnection.hasTransferWarning()) {
            ResourceUtil.addMessageView(R.drawable.sbb_rt_achtung, R.string.messageTransferWarning, messageLayout, 3, getActivity());
        } else if (mConnection.hasWarning()) {
            // Reached only when there is no transfer warning, so at most one of the two warnings
            // appears.
            ResourceUtil.addMessageView(R.drawable.sbb_rt_ausfall, R.string.messageWarning, messageLayout, 3, getActivity());
        }

        // FOOTER: stops
        for (Journey j : mConnection.getJourneyList()) {
            // Walk legs are skipped. Each transport leg can add up to two notes, one for passage
            // stops and one for new stops. Both are titled with the short train text and list the
            // stops joined by StringUtil with a comma, e.g. [A, B] becomes A,B.
            if (j instanceof JourneyTransport) {
                List<String> passageStops = ((JourneyTransport) j).getPassageStops();
                List<String> newStops = ((JourneyTransport) j).getNewStops();
                if (passageStops.size() > 0) {
                    String passageStopstring = StringUtil.listToString(passageStops, ",");
                    String title = ((JourneyTransport) j).getTrainText(JourneyTransport.FORMATTED_NAME_VMAKURZ_LINIE);
                    String message = getString(R.string.ausserordentlicheDurchfahrtIn) + " " + passageStopstring;
                    ResourceUtil.addMessageView(R.drawable.sbb_rt_durchfahrt, title, message, messageLayout, 3, getActivity());
                }
                if (newStops.size() > 0) {
                    String newStopsString = StringUtil.listToString(newStops, ",");
                    String title = ((JourneyTransport) j).getTrainText(JourneyTransport.FORMATTED_NAME_VMAKURZ_LINIE);
                    String message = getString(R.string.ausserordentlicherHaltIn) + " " + newStopsString;
                    ResourceUtil.addMessageView(R.drawable.sbb_rt_halt, title, message, messageLayout, 3, getActivity());
                }
            }
        }
        // FOOTER: delay and platform changes
        if (mConnection.hasDelayInfo()) {
            // The delay note and the platform change note are independent of each other and share
            // the same icon.
            ResourceUtil.addMessageView(R.drawable.sbb_rt_gleiswechsel, R.string.messageDelayed, messageLayout, 3, getActivity());
        }
        if (mConnection.hasPlatformChanges()) {
            ResourceUtil.addMessageView(R.drawable.sbb_rt_gleiswechsel, R.string.messagePlatformChange, messageLayout, 3, getActivity());
        }
        // FOOTER: HIM messages
        for (Info info : mConnection.getInfoListPrioritySorted()) {
            // HIM infos appear in priority order. Each is followed by its own divider, and both
            // are inserted above the fixed trailing children.
            messageLayout.addView(ResourceUtil.getHimMessageView(info, getActivity()), messageLayout.getChildCount() - 3);
            messageLayout.addView(ResourceUtil.getDivider(getActivity()), messageLayout.getChildCount() - 3);
        }

        // FOOTER: BfR messages
        if (isBfrEnabled(getActivity())) {
            // BfR information for all legs is added only when the user preference is on.
            messageLayout.addView(ResourceUtil.getBfRMessageView(mConnection.getJourneyList(), getActivity()), messageLayout.getChildCount() - 3);
            messageLayout.addView(ResourceUtil.getDivider(getActivity()), messageLayout.getChildCount() - 3);
        }
    }

    /**
     * Resets the legend to its fixed views, shows the saver, BfR and occupancy rows as requested,
     * and appends one row per used icon. It returns whether any legend content is visible.
     * update() calls it with icons and BfR on and the saver row off.
     */
    public static boolean updateLegend(View view, boolean hasOccupancy, List<LegendEntry> usedIcons, boolean showIcon, boolean showBfr, boolean showSpar,
            Context context) {
        LinearLayout legendIcons = (LinearLayout) view.findViewById(R.id.legend_layout);
        TextView legendTitle = (TextView) view.findViewById(R.id.legendTitleText);
        RelativeLayout legendSpar = (RelativeLayout) view.findViewById(R.id.legendSpar);
        RelativeLayout legendLow = (RelativeLayout) view.findViewById(R.id.legendLow);
        RelativeLayout legendMed = (RelativeLayout) view.findViewById(R.id.legendMed);
        RelativeLayout legendHigh = (RelativeLayout) view.findViewById(R.id.legendHigh);
        RelativeLayout legendBfr0 = (RelativeLayout) view.findViewById(R.id.legendBfR0);
        RelativeLayout legendBfr1 = (RelativeLayout) view.findViewById(R.id.legendBfR1);
        RelativeLayout legendBfr2 = (RelativeLayout) view.findViewById(R.id.legendBfR2);
        RelativeLayout legendBfr3 = (RelativeLayout) view.findViewById(R.id.legendBfR3);
        RelativeLayout legendBfr4 = (RelativeLayout) view.findViewById(R.id.legendBfR4);

        // Remove all child views but title, occupancy, BfR and spar views
        int numberView = legendIcons.getChildCount();
        // Walks backwards so that removeViewAt never shifts a child that has not been examined
        // yet. Only children without one of the fixed title, occupancy, BfR or saver ids are
        // removed.
        for (int i = numberView - 1; i >= 0; i--) {
            int id = legendIcons.getChildAt(i).getId();
            boolean isNotOccupancy = id != R.id.legendTitleText && id != R.id.legendLow && id != R.id.legendMed && id != R.id.legendHigh;
            boolean isNotBfR = id != R.id.legendBfR0 && id != R.id.legendBfR1 && id != R.id.legendBfR2 && id != R.id.legendBfR3 && id != R.id.legendBfR4;
            if (isNotOccupancy && isNotBfR && id != R.id.legendSpar)
                legendIcons.removeViewAt(i);
        }

        // show spar ticket
        legendSpar.setVisibility((showSpar) ? View.VISIBLE : View.GONE);

        // show BfR status
        boolean bfrAvailable = showBfr && isBfrEnabled(context);
        // With BfR shown, new entries are inserted five children before the end, which keeps them
        // above the five BfR rows this offset assumes come last. Without BfR, entries are
        // appended. Example: with 12 children the first entry goes to index 7 and the second to 8,
        // so entries keep their list order.
        int reverseOffset = 0;
        if (bfrAvailable) {
            legendBfr0.setVisibility(View.VISIBLE);
            legendBfr1.setVisibility(View.VISIBLE);
            legendBfr2.setVisibility(View.VISIBLE);
            legendBfr3.setVisibility(View.VISIBLE);
            legendBfr4.setVisibility(View.VISIBLE);

            reverseOffset = 5;
        }

        // Add the new child views
        for (LegendEntry entry : usedIcons) {
            RelativeLayout rl = new RelativeLayout(context);
            rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rl.setGravity(Gravity.CENTER_VERTICAL);

            // A positive resource id means an icon exists for the code; otherwise the raw code is
            // shown as small text in its place.
            int resDrawId = ResourceUtil.getServiceAttributeRes(entry.getCode(), context);

            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.v(TAG, "Serive Attribute " + entry.getCode() + " -> " + resDrawId);
            }

            if(showIcon) {
                LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                if (resDrawId > 0) {
                    ImageView icon = new ImageView(context);
                    icon.setImageResource(resDrawId);
                    icon.setLayoutParams(rlp);
                    rl.addView(icon);
                } else {
                    TextView tw = new TextView(context);
                    tw.setText(entry.getCode());
                    tw.setTextColor(context.getResources().getColor(R.color.text_black));
                    tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
                    tw.setLayoutParams(rlp);
                    rl.addView(tw);
                }
            }

            LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // With icons, the description is pushed 30dp to the right so it sits beside the icon
            // or code at the left edge; without icons it starts at the edge.
            rlp.leftMargin = (showIcon) ? ResourceUtil.dpToPx(context, 30) : ResourceUtil.dpToPx(context, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            TextView tw = new TextView(context);
            tw.setText(entry.getDescription());
            tw.setTextColor(context.getResources().getColor(R.color.text_black));
            tw.setLayoutParams(rlp);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));

            rl.addView(tw);
            legendIcons.addView(rl, legendIcons.getChildCount() - reverseOffset);
        }

        // The title is shown when any part of the legend is visible: occupancy, at least one icon
        // entry, or the BfR rows.
        boolean hasLegend = hasOccupancy || usedIcons.size() > 0 || bfrAvailable;
        // Set visibility of title and occupancy
        legendTitle.setVisibility((hasLegend) ? View.VISIBLE : View.GONE);
        legendLow.setVisibility((hasOccupancy) ? View.VISIBLE : View.GONE);
        legendMed.setVisibility((hasOccupancy) ? View.VISIBLE : View.GONE);
        legendHigh.setVisibility((hasOccupancy) ? View.VISIBLE : View.GONE);
        return hasLegend;
    }

    /**
     * Opens the walk leg's navigation link in an external app, in a new task or by bringing an
     * existing instance forward. If no app can handle the link, the URL from EnvironmentUtil is
     * opened instead.
     */
    void showOevNavi(JourneyWalk journey) {
        String link = journey.getOevNaviLink();

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "OevNavi Link: " + link);
        }

        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(EnvironmentUtil.getOevNaviUrl(getActivity())));
                startActivity(intent);
            } catch (ActivityNotFoundException e1) {

            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for walking directions (dirflg=w) between the leg's departure and arrival coordinates.
     * It tries the maps app's own activity first, then any handler of the URL, and shows
     * DIRECTIONS_ERROR if both fail. The coordinate lookups happen before the try, so the
     * fallbacks cover only the intent launches.
     */
    void showMap(Journey journey) {
        double startLon = journey.getDeparture().getConnectionPoint().getLocation().get().getLongitude();
        double startLat = journey.getDeparture().getConnectionPoint().getLocation().get().getLatitude();
        double destLon = journey.getArrival().getConnectionPoint().getLocation().get().getLongitude();
        double destLat = journey.getArrival().getConnectionPoint().getLocation().get().getLatitude();
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + startLat + "," + startLon
                    + "&daddr=" + destLat + "," + destLon + "&dirflg=w"));
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + startLat + "," + startLon
                        + "&daddr=" + destLat + "," + destLon + "&dirflg=w"));
                startActivity(intent);
            } catch (Exception e1) {
                GenericDialogFragment dialog = getDialog(DialogEnum.DIRECTIONS_ERROR, (AbstractTabFragmentActivity) getActivity());
                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            }
        }
    }

    /**
     * Starts a fresh refresh after cancelling the old AsyncTask. The cancelled task's result is
     * not applied, so only the newest refresh updates the screen.
     */
    void updateConnection() {

        if (this._currentUpdater != null) {
            this._currentUpdater.cancel(true);
        }

        this._currentUpdater = new UpdateTask((AbstractTabFragmentActivity) getActivity());
        this._currentUpdater.execute();
    }

    /**
     * Cancels any running alternatives search, then searches from the shown connection's first
     * station to its last at its departure time. The task shows its own progress dialog.
     */
    void searchAlternatives() {

        if (this.mAlternativesTask != null) {
            this.mAlternativesTask.cancel();
        }

        Query query = generateQuery();
        this.mAlternativesTask = new SearchAlternativesTkas(query, (AbstractTabFragmentActivity) getActivity());
        this.mAlternativesTask.execute(getActivity().getWindow().getDecorView());
    }

    /**
     * Builds a departure-time query between the first and last connection points of the shown
     * connection, starting at the first stop's planned departure.
     */
    private Query generateQuery() {
        SBBQuery query = new SBBQuery(getActivity(), this.mConnection.getFirstStop().getConnectionPoint(), this.mConnection.getLastStop()
                .getConnectionPoint(), this.mConnection.getFirstStop().getDepartureDate().get().getTimeInMillis(), TimeType.DEPARTURE, 4);
        return query;
    }

    /**
     * 
     * Displays detailed line information.
     * 
     * @param journey
     */
    void showLineInfo(JourneyTransport journey) {

        // Only one line lookup runs at a time. The leg's index is remembered so that the
        // CONNECTION_ERROR retry can find the leg again in mConnection.
        if (this._currentLoader != null) {
            this._currentLoader.cancel();
        }

        this._currentDialogJourneyIndex = this.mConnection.getJourneyList().indexOf(journey);
        this._currentLoader = new QueryLineInformationTask(journey, (AbstractTabFragmentActivity) getActivity());
        this._currentLoader.execute(getActivity().getWindow().getDecorView());
    }

    /**
     * Creates a row in the ConnectionTable
     * 
     * @param row
     * @param journey
     */
    private boolean handleRow(View row, Journey journey) {
        // Fills one row for a leg and returns true when a transport leg has a known utilization in
        // either class. It also sets mHasRtHimMessages for platform changes, failures and delays,
        // and adds the leg's service attributes to mUsedIcons.
        boolean hasOccupancy = false;

        final TextView depStationText = (TextView) row.findViewById(R.id.depStation);
        TextView depTimeText = (TextView) row.findViewById(R.id.depTime);
        TextView depPlText = (TextView) row.findViewById(R.id.depPl);
        TextView depLateText = (TextView) row.findViewById(R.id.depLate);
        TextView depCancelText = (TextView) row.findViewById(R.id.depCancelled);
        View depNextArrow = row.findViewById(R.id.depNextArrow);
        View depRow = row.findViewById(R.id.depRow);

        final TextView arrStationText = (TextView) row.findViewById(R.id.arrStation);
        TextView arrTimeText = (TextView) row.findViewById(R.id.arrTime);
        TextView arrPlText = (TextView) row.findViewById(R.id.arrPl);
        TextView arrLateText = (TextView) row.findViewById(R.id.arrLate);
        TextView arrCancelText = (TextView) row.findViewById(R.id.arrCancelled);
        View arrNextArrow = row.findViewById(R.id.arrNextArrow);
        View arrRow = row.findViewById(R.id.arrRow);

        TextView transportText = (TextView) row.findViewById(R.id.transportText);
        TextView bemerkungText = (TextView) row.findViewById(R.id.bemerkungText);
        TextView richtungText = (TextView) row.findViewById(R.id.richtungText);
        TextView hinweisText = (TextView) row.findViewById(R.id.hinweisText);

        TextView utilFirstText = (TextView) row.findViewById(R.id.utilFirstText);
        ImageView utilFirst = (ImageView) row.findViewById(R.id.utilFirst);
        TextView utilSecondText = (TextView) row.findViewById(R.id.utilSecondText);
        ImageView utilSecond = (ImageView) row.findViewById(R.id.utilSecond);
        LinearLayout serviceAttributesLayout = (LinearLayout) row.findViewById(R.id.serviceAttributesLayout);
        LinearLayout rtHimIconLayout = (LinearLayout) row.findViewById(R.id.rtHimIconLayout);

        View lineImage = row.findViewById(R.id.lineImage);
        View trainRow = row.findViewById(R.id.trainRow);

        Stop departure = journey.getDeparture();
        Stop arrival = journey.getArrival();

        StringBuilder accessibilityUtilFirst = new StringBuilder();
        StringBuilder accessibilityUtilSecond = new StringBuilder();

        // Plain copies of the shown times and platforms, empty when missing, used for the
        // accessibility description at the end.
        String depTime = "";
        String arrTime = "";

        String depPl = "";
        String arrPl = "";

        rtHimIconLayout.removeAllViews();
        
        // Icons are sized to 16dp. The transport icon depends on whether the OevNavi app is
        // installed.
        int iconSize = ResourceUtil.dpToPx(getActivity(), 16);
        Drawable tansportIcon = getResources().getDrawable(ResourceUtil.getTransportIcon(journey, OevNaviInfo.isOevNaviInstalled(getActivity())));
        tansportIcon.setBounds(0, 0, iconSize, iconSize);
        transportText.setCompoundDrawablesWithIntrinsicBounds(tansportIcon, null, null, null);
        transportText.setCompoundDrawablePadding(4); 

        // Departure
        depStationText.setText(departure.getConnectionPoint().getName());

        if (departure.getDepartureDate() != null) {
            depTime = DateFormatUtil.formatTime(departure.getDepartureDate().get());
            depTimeText.setText(depTime);
        } else {
            depTimeText.setText("");
        }

        // Station drawables are cleared first so that a BfR icon appears only where the BfR block
        // below sets one.
        depStationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        arrStationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // A changed platform replaces the planned one and is drawn red and bold. Example: planned
        // 7 and changed 9 show platform 9 in red, and depPl becomes 9 for the description.
        if (departure.getDeparturePlatform() != null) {
            if (departure.getChangedDeparturePlatform() != null) {
                depPlText.setText(getString(R.string.platform) + " " + departure.getChangedDeparturePlatform());
                depPlText.setTextColor(ResourceUtil.RED_COLOR);
                depPlText.setTypeface(Typeface.DEFAULT_BOLD);
                depPl = departure.getChangedDeparturePlatform();

                mHasRtHimMessages = true;
            } else {
                depPlText.setText(getString(R.string.platform) + " " + departure.getDeparturePlatform());
                depPl = departure.getDeparturePlatform();
            }
        } else {
            depPlText.setText("");
        }

        // Status priority: a failure of the stop, then a failure at departure, then a delay
        // computed from the planned and changed times, else no status. Each real-time case sets
        // mHasRtHimMessages.
        if (departure.isFailure()) {
            depCancelText.setText(getString(R.string.failure));

            depLateText.setVisibility(View.GONE);
            depCancelText.setVisibility(View.VISIBLE);

            mHasRtHimMessages = true;
        } else if (departure.isFailureAtDep()) {
            depCancelText.setText(getString(R.string.failure));

            depLateText.setVisibility(View.GONE);
            depCancelText.setVisibility(View.VISIBLE);

            mHasRtHimMessages = true;

        } else if (departure.getChangedDepartureDate() != null) {

            depLateText.setText(ResourceUtil.getFormattedDelay(departure.getDepartureDate(), departure.getChangedDepartureDate(), getActivity(), false));
            depLateText.setVisibility(View.VISIBLE);
            depCancelText.setVisibility(View.GONE);

            mHasRtHimMessages = true;
        } else {
            depLateText.setText("");
            depLateText.setVisibility(View.GONE);
            depCancelText.setVisibility(View.GONE);
        }

        // Arrival
        arrStationText.setText(arrival.getConnectionPoint().getName());

        if (arrival.getArrivalDate() != null) {
            arrTime = DateFormatUtil.formatTime(arrival.getArrivalDate().get());
            arrTimeText.setText(arrTime);
        } else {
            arrTimeText.setText("");
        }

        if (arrival.getArrivalPlatform() != null) {
            if (arrival.getChangedArrivalPlatform() != null) {
                arrPlText.setText(getString(R.string.platform) + " " + arrival.getChangedArrivalPlatform());
                arrPlText.setTextColor(ResourceUtil.RED_COLOR);
                arrPlText.setTypeface(Typeface.DEFAULT_BOLD);
                arrPl = arrival.getChangedArrivalPlatform();

                mHasRtHimMessages = true;
            } else {
                arrPlText.setText(getString(R.string.platform) + " " + arrival.getArrivalPlatform());
                arrPl = arrival.getArrivalPlatform();
            }
        } else {
            arrPlText.setText("");
        }

        // The line image ends 30dp above the bottom when an arrival status text is shown and 15dp
        // otherwise.
        int lineMarginBottom;

        if (arrival.isFailure()) {
            arrCancelText.setText(getString(R.string.failure));
            arrLateText.setVisibility(View.GONE);
            arrCancelText.setVisibility(View.VISIBLE);
            mHasRtHimMessages = true;
            lineMarginBottom = 30;
        } else if (arrival.isFailureAtArr()) {
            arrCancelText.setText(getString(R.string.failure));
            arrLateText.setVisibility(View.GONE);
            arrCancelText.setVisibility(View.VISIBLE);
            lineMarginBottom = 30;

            mHasRtHimMessages = true;
        } else if (arrival.getChangedArrivalDate() != null) {
            arrLateText.setText(ResourceUtil.getFormattedDelay(arrival.getArrivalDate(), arrival.getChangedArrivalDate(), getActivity(), false));
            arrLateText.setVisibility(View.VISIBLE);
            arrCancelText.setVisibility(View.GONE);
            lineMarginBottom = 30;

            mHasRtHimMessages = true;
        } else {
            arrLateText.setText("");
            arrCancelText.setText("");
            arrLateText.setVisibility(View.GONE);
            arrCancelText.setVisibility(View.GONE);
            lineMarginBottom = 15;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lineImage.getLayoutParams();
        lp.bottomMargin = ResourceUtil.dpToPx(getActivity(), lineMarginBottom);

        // Walk or transfer legs: the label gets the length when it is positive, e.g. 250 gives
        // "<walk> (250 <meters>)". A positive duration appears as "4 <min>" in the icon area.
        // Times and formation arrows become INVISIBLE so they keep their space, and the stop rows
        // cannot be clicked.
        if (journey instanceof JourneyWalk) {
            JourneyWalk walk = (JourneyWalk) journey;
            StringBuilder walkText = new StringBuilder(walk.isTransfer() ? getString(R.string.transfer) : getString(R.string.walk));
            if (walk.getLength() > 0) {
                walkText.append(" (").append(walk.getLength()).append(" ").append(getString(R.string.meters)).append(")");
            }
            if(walk.getDuration()!=null && walk.getDuration().getTotalMinutes() > 0){
               TextView tv = new TextView(getActivity()); 
               StringBuilder walkTime = new StringBuilder(String.valueOf(walk.getDuration().getTotalMinutes()));
               walkTime.append(" ").append(getString(R.string.minutes_short));
               tv.setText( walkTime.toString() );
               rtHimIconLayout.addView(tv);
            }
            transportText.setText(walkText.toString());
            bemerkungText.setVisibility(View.GONE);
            hinweisText.setVisibility(View.GONE);
            richtungText.setVisibility(View.GONE);
            depTimeText.setVisibility(View.INVISIBLE);
            arrTimeText.setVisibility(View.INVISIBLE);
            depNextArrow.setVisibility(View.INVISIBLE);
            arrNextArrow.setVisibility(View.INVISIBLE);
            depRow.setClickable(false);
            depRow.setFocusable(false);
            arrRow.setClickable(false);
            arrRow.setFocusable(false);

            utilFirst.setVisibility(View.GONE);
            utilFirstText.setVisibility(View.GONE);
            utilSecond.setVisibility(View.GONE);
            utilSecondText.setVisibility(View.GONE);

            // Walk attributes still feed the attribute strip and mUsedIcons.
            setServiceAttributes(walk.getAdditionalAttributes(), serviceAttributesLayout);

        } else if (journey instanceof JourneyTransport) {
            JourneyTransport transport = (JourneyTransport) journey;

            // stops at departure and arrival
            boolean xAtDeparture = false;
            boolean xAtArrival = false;
            int passListSize = transport.getPassList().size();
            // An attribute with code X whose range starts at pass-list index 0 marks the
            // departure, and one ending at the last index marks the arrival. Example: with 5
            // pass-list entries, a range from 0 to 4 appends " X" to both station names.
            for (JourneyAttribute attr : journey.getAdditionalAttributes()) {
                if ("X".equals(attr.getCode().trim())) {
                    int from = attr.getFrom();
                    int to = attr.getTo();
                    xAtDeparture |= from == 0;
                    xAtArrival |= to == passListSize - 1;
                }
            }
            if (xAtDeparture) {
                depStationText.setText(departure.getConnectionPoint().getName() + " X");
            }
            if (xAtArrival) {
                arrStationText.setText(arrival.getConnectionPoint().getName() + " X");
            }

            // The long train text fills the transport line; when it is empty, the line is hidden.
            if (transport.getTrainText(JourneyTransport.FORMATTED_NAME_VMALANG_LINIE).length() > 0) {
                transportText.setText(transport.getTrainText(JourneyTransport.FORMATTED_NAME_VMALANG_LINIE));
            } else {
                transportText.setVisibility(View.GONE);
            }
            if (transport.getDirectionAttribute() != null) {
                richtungText.setText(getString(R.string.direction) + ": " + transport.getDirectionAttribute().getNormal());
            } else {
                richtungText.setVisibility(View.GONE);
            }
            // The normal text of the ZN info attribute becomes the remark line; without that
            // attribute the line is hidden.
            if (transport.getInfoAttribute("ZN") != null) {
                String hrdfBemerkung = transport.getInfoAttribute("ZN").getNormal();
                bemerkungText.setText(hrdfBemerkung);
            } else {
                bemerkungText.setVisibility(View.GONE);
            }

            if (transport.getInfoAttribute("") != null) {
                String hinweisBemerkung = transport.getInfoAttribute("").getNormal();
                hinweisText.setText(hinweisBemerkung);
            } else {
                hinweisText.setVisibility(View.GONE);
            }

            setServiceAttributes(transport.getAdditionalAttributes(), serviceAttributesLayout);

            // show BfR status
            boolean bfrEnabled = isBfrEnabled(getActivity());
            // With BfR enabled, a departure or arrival access value above -1 adds its icon left of
            // the station name; lower values leave none.
            if (bfrEnabled && departure.getDepartureHandicappedAccess() > -1) {
                int resIdBfrDep = ResourceUtil.getBfrIconResId(departure.getDepartureHandicappedAccess());
                Drawable bfrIcon = getResources().getDrawable(resIdBfrDep);
                bfrIcon.setBounds(0, 0, iconSize, iconSize);
                depStationText.setCompoundDrawablesWithIntrinsicBounds(bfrIcon, null, null, null);
                depStationText.setCompoundDrawablePadding(4); 
            }
            if (bfrEnabled && arrival.getArrivalHandicappedAccess() > -1) {
                int resIdBfrArr = ResourceUtil.getBfrIconResId(arrival.getArrivalHandicappedAccess());
                Drawable bfrIcon = getResources().getDrawable(resIdBfrArr);
                bfrIcon.setBounds(0, 0, iconSize, iconSize);
                arrStationText.setCompoundDrawablesWithIntrinsicBounds(bfrIcon, null, null, null);
                arrStationText.setCompoundDrawablePadding(4); 
            }
            
            // Both classes use the departure utilization. UNKNOWN hides that class. Any other
            // value shows its icon, marks the row as having occupancy and builds spoken text such
            // as "<level> in first class".
            Utilization departureUtilFirst = transport.getDepartureFirstUtilization();
            Utilization departureUtilSecond = transport.getDepartureSecondUtilization();
            if (departureUtilFirst == Utilization.UNKNOWN) {
                utilFirst.setVisibility(View.GONE);
                utilFirstText.setVisibility(View.GONE);
            } else {
                hasOccupancy = true;
                utilFirst.setImageResource(ResourceUtil.getUtilizationResource(departureUtilFirst));
                utilFirstText.setContentDescription("");
                accessibilityUtilFirst.append(getString(ResourceUtil.getUtilizationAccessibility(departureUtilFirst)));
                accessibilityUtilFirst.append(" ").append(getString(R.string.in_first_class));
            }
            if (departureUtilSecond == Utilization.UNKNOWN) {
                utilSecond.setVisibility(View.GONE);
                utilSecondText.setVisibility(View.GONE);
            } else {
                hasOccupancy = true;
                utilSecond.setImageResource(ResourceUtil.getUtilizationResource(departureUtilSecond));
                utilSecondText.setContentDescription("");
                accessibilityUtilSecond.append(getString(ResourceUtil.getUtilizationAccessibility(departureUtilSecond)));
                accessibilityUtilSecond.append(" ").append(getString(R.string.in_second_class));
            }

            // RT and HIM icons, at most two per row
            boolean umleitungHalt = transport.hasNewStops();
            boolean umleitungDurchfart = transport.hasPassageStops();
            // At most two icons go into the RT/HIM area: new stops first, then passage stops, then
            // HIM infos whose symbol maps to an icon. Example: a leg with both new and passage
            // stops shows those two icons and no HIM icon.
            int iconCounter = 0;

            if (umleitungHalt && iconCounter < 2) {
                int icoRes = R.drawable.sbb_rt_halt;
                ImageView rtImage = new ImageView(getActivity());
                LinearLayout.LayoutParams lpV = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpV.rightMargin = ResourceUtil.dpToPx(getActivity(), 2);
                rtImage.setLayoutParams(lpV);
                rtImage.setImageResource(icoRes);
                rtHimIconLayout.addView(rtImage);
                iconCounter++;
            }
            if (umleitungDurchfart && iconCounter < 2) {
                int icoRes = R.drawable.sbb_rt_durchfahrt;
                ImageView rtImage = new ImageView(getActivity());
                LinearLayout.LayoutParams lpV = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpV.rightMargin = ResourceUtil.dpToPx(getActivity(), 2);
                rtImage.setLayoutParams(lpV);
                rtImage.setImageResource(icoRes);
                rtHimIconLayout.addView(rtImage);
                iconCounter++;
            }

            for (Info info : transport.getInfos()) {
                int icoRes = ResourceUtil.getHIMIcon(info.getSymbol());
                if (icoRes > 0 && iconCounter < 2) {
                    ImageView himImage = new ImageView(getActivity());
                    LinearLayout.LayoutParams lpI = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lpI.rightMargin = ResourceUtil.dpToPx(getActivity(), 2);
                    himImage.setLayoutParams(lpI);
                    himImage.setImageResource(icoRes);
                    rtHimIconLayout.addView(himImage);
                    iconCounter++;
                }
            }

            // The formation arrow and clickability follow hasFormation, while the click listener
            // is attached only when getFormation is non-null.
            depNextArrow.setVisibility(departure.hasFormation() ? View.VISIBLE : View.INVISIBLE);
            depRow.setClickable(departure.hasFormation());
            depRow.setFocusable(departure.hasFormation());
            depRow.setFocusable(departure.hasFormation());
            if (departure.getFormation() != null) {
                depRow.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The formation screen gets the station, the long train text, the time,
                        // delay and platform texts as displayed at click time, and the formation
                        // itself.
                        ConnectionFormationFragment formationFragment = new ConnectionFormationFragment();
                        Bundle formationBundle = new Bundle();
                        formationBundle.putString("BUNDLE_STATION", departure.getConnectionPoint().getName());
                        formationBundle.putString("BUNDLE_TRAIN", transport.getTrainText(JourneyTransport.FORMATTED_NAME_VMALANG_LINIE));
                        formationBundle.putString("BUNDLE_DEP_TIME", depTimeText.getText().toString());
                        formationBundle.putString("BUNDLE_DEP_LATE", depLateText.getText().toString());
                        formationBundle.putString("BUNDLE_DEP_PLATFORM", depPlText.getText().toString());
                        formationBundle.putBoolean("BUNDLE_DEP_PL_CHANGED", departure.getChangedDeparturePlatform() != null);
                        formationBundle.putBoolean("BUNDLE_IS_DEP", true);
                        formationBundle.putParcelable("BUNDLE_FORMATION", departure.getFormation());
                        formationFragment.setArguments(formationBundle);
                        ((AbstractTabFragmentActivity) getActivity()).startFragment(formationFragment);
                    }
                });
            }

            arrNextArrow.setVisibility(arrival.hasFormation() ? View.VISIBLE : View.INVISIBLE);
            arrRow.setClickable(arrival.hasFormation());
            arrRow.setFocusable(arrival.hasFormation());
            arrRow.setFocusable(arrival.hasFormation());
            if (arrival.getFormation() != null) {
                arrRow.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ConnectionFormationFragment formationFragment = new ConnectionFormationFragment();
                        Bundle formationBundle = new Bundle();
                        formationBundle.putString("BUNDLE_STATION", arrival.getConnectionPoint().getName());
                        formationBundle.putString("BUNDLE_TRAIN", transport.getTrainText(JourneyTransport.FORMATTED_NAME_VMALANG_LINIE));
                        // The arrival side reuses the BUNDLE_DEP_* keys; BUNDLE_IS_DEP set to
                        // false tells the formation screen which end it shows.
                        formationBundle.putString("BUNDLE_DEP_TIME", arrTimeText.getText().toString());
                        formationBundle.putString("BUNDLE_DEP_LATE", arrLateText.getText().toString());
                        formationBundle.putString("BUNDLE_DEP_PLATFORM", arrPlText.getText().toString());
                        formationBundle.putBoolean("BUNDLE_DEP_PL_CHANGED", arrival.getChangedArrivalPlatform() != null);
                        formationBundle.putBoolean("BUNDLE_IS_DEP", false);
                        formationBundle.putParcelable("BUNDLE_FORMATION", arrival.getFormation());
                        formationFragment.setArguments(formationBundle);
                        ((AbstractTabFragmentActivity) getActivity()).startFragment(formationFragment);
                    }
                });
            }
        }

        trainRow.setTag(journey);
        // The leg is read back from the tag. OevNavi legs open the navigation app when it is
        // installed, and the cast relies on such legs being JourneyWalk. Other non-transport legs
        // open walking directions, and transport legs load line information.
        trainRow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Journey journey = (Journey) v.getTag();
                boolean map = !(journey instanceof JourneyTransport);
                if (journey.isOevNaviJourney() & OevNaviInfo.isOevNaviInstalled(getActivity())) {
                    showOevNavi((JourneyWalk) journey);
                } else if (map) {
                    showMap(journey);
                } else {
                    showLineInfo((JourneyTransport) journey);
                }
            }
        });

        // Builds one spoken description for the whole row from the displayed texts: departure,
        // station and platform, arrival, station and platform, direction, transport, legend
        // entries and utilization. It lists every legend entry collected so far, including those
        // of earlier rows.
        StringBuilder contentDescription = new StringBuilder();
        contentDescription.append(getString(R.string.departure_long)).append(" ").append(depTime).append(" ").append(depLateText.getText());
        contentDescription.append(depStationText.getText()).append(" ");
        if (depPl != null && depPl.length() > 0) {
            contentDescription.append(getString(R.string.platform_long)).append(depPl).append(" ");
        }

        contentDescription.append(getString(R.string.arrival_long)).append(" ").append(arrTime).append(" ").append(arrLateText.getText()).append(" ");
        contentDescription.append(arrStationText.getText()).append(" ");
        if (arrPl != null && arrPl.length() > 0) {
            contentDescription.append(getString(R.string.platform_long)).append(arrPl).append(" ");
        }
        contentDescription.append(richtungText.getText()).append(" ").append(transportText.getText()).append(" ");
        for (LegendEntry entry : this.mUsedIcons) {
            contentDescription.append(entry.getDescription()).append(" ");
        }
        contentDescription.append(" ").append(accessibilityUtilFirst.toString()).append(" ").append(accessibilityUtilSecond.toString());
        // The same description is set on the row and on each departure and arrival text, so
        // focusing any of them reads the full row.
        row.setContentDescription(contentDescription);
        depTimeText.setContentDescription(contentDescription);
        depLateText.setContentDescription(contentDescription);
        depStationText.setContentDescription(contentDescription);
        depPlText.setContentDescription(contentDescription);
        arrTimeText.setContentDescription(contentDescription);
        arrLateText.setContentDescription(contentDescription);
        arrStationText.setContentDescription(contentDescription);
        arrPlText.setContentDescription(contentDescription);

        return hasOccupancy;
    }

    /**
     * Checks whether SBB offers Real-Time info or not
     * 
     * @return true if RT info is available
     */
    private boolean checkConnection() {

        // Returns true when at least one transport leg has a real-time departure or arrival stop;
        // walk legs do not count. When none is found, including for a connection without legs, it
        // shows the no-real-time error dialog before returning false.
        boolean atleatOneRtStop = false;

        // Loop through all journeys to get all stop information (dep and
        // arr).
        for (int i = 0; i < mConnection.getJourneyList().size(); i++) {
            Journey journey = mConnection.getJourneyList().get(i);
            if (journey instanceof JourneyTransport) {
                if (journey.getDeparture().isRealtimeStop() || journey.getArrival().isRealtimeStop()) {
                    atleatOneRtStop = true;
                }
            }
        }

        if (!atleatOneRtStop) {
            showErrorDialog(R.string.push_error_no_rt);
        }

        return atleatOneRtStop;
    }

    /**
     * Adds one icon per attribute with a non-null code, or bold black code text when no icon
     * resource exists; a null list adds nothing. Code X is never drawn but still becomes a legend
     * entry, and entries already in mUsedIcons are not added twice.
     */
    private void setServiceAttributes(List<JourneyAttribute> serviceAttributes, LinearLayout serviceAttributesLayout) {

        if (serviceAttributes != null) {
            for (JourneyAttribute ja : serviceAttributes) {
                if (ja.getCode() != null) {

                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.v(TAG, "Found Icon: " + ja.getCode());
                    }

                    if (!"X".equals(ja.getCode().trim())) {
                        int imgId = ResourceUtil.getServiceAttributeRes(ja.getCode(), getActivity());
                        if (imgId > 0) {
                            ImageView img = new ImageView(getActivity());
                            img.setImageResource(imgId);
                            img.setPadding(2, 0, 2, 0);
                            serviceAttributesLayout.addView(img);
                        } else {
                            TextView tv = new TextView(getActivity());
                            tv.setText(ja.getCode());
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_content));
                            tv.setTextColor(Color.BLACK);
                            tv.setTypeface(null, Typeface.BOLD);
                            tv.setPadding(2, 0, 2, 0);
                            tv.setContentDescription("");
                            serviceAttributesLayout.addView(tv);
                        }
                    }

                    LegendEntry legendEntry = new LegendEntry(ja.getCode(), ja.getNormal());
                    if (!mUsedIcons.contains(legendEntry)) {
                        mUsedIcons.add(legendEntry);
                    }
                }
            }
        }
    }

    /**
     * Reads the BfR display preference from the default shared preferences; it is false when never
     * set.
     */
    private static boolean isBfrEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_ADVANCEDSEARCH_BFR_SHOW", false);
    }

    /**
     * Display and error dialog
     * 
     * @param msg
     */
    public void showErrorDialog(int msg) {

        // Shows a non-cancelable alert directly, outside GenericDialogFragment, so it is not
        // closed through the activity's dismissDialog; OK simply cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Handling of dialogs
    enum DialogEnum {
        /**
         * Dialog kinds built by getDialog. Among the error kinds, CONNECTION_ERROR offers a retry
         * and ERROR shows the stored message.
         */
        SELECT_CALENDAR, SELECT_CALENDAR_ANDROID2, LANDINGPAGE, RESA, LINE_PROGRESS, DIRECTIONS_ERROR, CONNECTION_ERROR, INTERNATIONAL_ERROR, SB_ERROR, ERROR,
    }

    /**
     * Builds the Dialog for the given kind and wraps it in a GenericDialogFragment for the
     * activity to show. Only LINE_PROGRESS gets a cancel listener, and buttons close through
     * activity.dismissDialog(). The switch has a case for every DialogEnum value.
     */
    GenericDialogFragment getDialog(DialogEnum id, final AbstractTabFragmentActivity activity) {
        Dialog dialog = null;
        OnCancelListener onCancelListener = null;
        switch (id) {
        case LINE_PROGRESS:
            ProgressDialog progressLineDialog = new ProgressDialog(activity);
            progressLineDialog.setMessage(getString(R.string.loading));
            onCancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Cancelling the progress dialog stops the pending line lookup.
                    // SearchAlternativesTkas replaces this listener with one that cancels the
                    // search instead.
                    if (_currentLoader != null) {
                        _currentLoader.cancel();
                    }
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            };
            dialog = progressLineDialog;
            break;
        case DIRECTIONS_ERROR:
            AlertDialog.Builder mapsError = new AlertDialog.Builder(activity);
            mapsError.setMessage(getString(R.string.directions_no_maps));
            mapsError.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            dialog = mapsError.create();
            break;
        case SELECT_CALENDAR:
            dialog = ConnectionExport.getCalendarSelectorDialog(activity, mConnection);
            break;
        case SELECT_CALENDAR_ANDROID2:
            dialog = ConnectionExportAndroid2.getCalendarSelectorDialog(activity, mConnection);
            break;
        case LANDINGPAGE:
            final ArrayList<String> railCityStationLinks = new ArrayList<String>();
            // The station names and railCityStationLinks are filled in parallel, so the clicked
            // item index selects both. An item whose link is empty opens the stations activity
            // brought to the front; any other item opens its link in StationsWebViewFragment.
            String[] stationArr = RailCityStations.getRailCities(mConnection, railCityStationLinks, activity);
            AlertDialog.Builder builderStations = new AlertDialog.Builder(activity);
            builderStations.setTitle(R.string.shopping_station);
            builderStations.setItems(stationArr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if ("".equals(railCityStationLinks.get(item))) {
                        Intent intent = new Intent(getActivity(), StationsFragmentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        ConnectionDetailFragment.this.startActivity(intent);
                    } else {
                        StationsWebViewFragment webViewFragment = new StationsWebViewFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_url", railCityStationLinks.get(item));
                        webViewFragment.setArguments(bundle);

                        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                            Log.i(TAG, "Clicked on link: " + railCityStationLinks.get(item));
                        }
                        if (activity != null) {
                            activity.startFragment(webViewFragment);
                        }
                    }
                }
            });
            dialog = builderStations.create();
            break;
        case RESA:
            dialog = Remo.getDialog(mConnection, activity);
            break;
        case INTERNATIONAL_ERROR:
            AlertDialog.Builder builderIntError = new AlertDialog.Builder(activity);
            builderIntError.setMessage(getString(R.string.error_international));
            builderIntError.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            dialog = builderIntError.create();
            break;
        case SB_ERROR:
            AlertDialog.Builder builderSBError = new AlertDialog.Builder(activity);
            builderSBError.setMessage(getString(R.string.error_sb));
            builderSBError.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            dialog = builderSBError.create();
            break;
        case CONNECTION_ERROR:
            AlertDialog.Builder builderConnectError = new AlertDialog.Builder(activity);
            builderConnectError.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
            builderConnectError.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                    // Retries the refresh, the alternatives search, or the line lookup for the
                    // journey at _currentDialogJourneyIndex (only for transport journeys).
                    if (ConnectionDetailFragment.this._currentDialogJourneyIndex == RETRY_UPDATE) {
                        updateConnection();
                    } else if (ConnectionDetailFragment.this._currentDialogJourneyIndex == RETRY_ALTERNATIVES) {
                        searchAlternatives();
                    } else {
                        Journey journey = ConnectionDetailFragment.this.mConnection.getJourneyList().get(ConnectionDetailFragment.this._currentDialogJourneyIndex);
                        if (journey instanceof JourneyTransport) {
                            showLineInfo((JourneyTransport) journey);
                        }
                    }
                }
            });
            builderConnectError.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            dialog = builderConnectError.create();
            break;
        case ERROR:
            AlertDialog.Builder builderError = new AlertDialog.Builder(activity);
            // The message is captured when the dialog is built, so later changes to
            // _nextErrorMessage do not affect a dialog already created.
            builderError.setMessage(this._nextErrorMessage);
            builderError.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (activity != null) {
                        activity.dismissDialog();
                    }
                }
            });
            dialog = builderError.create();
            break;
        }

        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(onCancelListener);
        dialogFragment.setDialog(dialog);
        return dialogFragment;
    }

    /**
     * Async tasl to query a line information.
     */
    class QueryLineInformationTask extends BackgroundTask<Object> {

        /**
         * Leg whose line is looked up. Its stations and locations are also passed on to
         * LineInformationFragment.
         */
        private final JourneyTransport _journey;
        private final AbstractTabFragmentActivity mActivity;

        public QueryLineInformationTask(JourneyTransport journey, AbstractTabFragmentActivity activity) {
            this._journey = journey;
            this.mActivity = activity;
        }

        @Override
        protected Object onBackgroundExecute() {
            Object result;
            try {
                // Expected failures are returned as the result instead of being thrown, so
                // onPostExecute can branch on the result's type on the UI thread.
                result = this._journey.queryLineInformation(getActivity());
            } catch (IOException e) {
                result = e;
            } catch (SBBServiceException e) {
                result = e;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog's cancel listener reaches this task through _currentLoader,
            // which showLineInfo sets before execute.
            GenericDialogFragment dialog = getDialog(DialogEnum.LINE_PROGRESS, (AbstractTabFragmentActivity) getActivity());
            if (mActivity != null) {
                mActivity.showDialog(dialog);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (mActivity != null) {
                mActivity.dismissDialog();
            }

            // Service errors show their message, and IO errors offer a retry of this leg, whose
            // index showLineInfo already stored. A Line result opens LineInformationFragment; any
            // other result only closes the progress dialog.
            if (result instanceof SBBServiceException) {
                SBBServiceException e = (SBBServiceException) result;

                _nextErrorMessage = e.getMessage();
                GenericDialogFragment dialog = getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity) getActivity());
                if (mActivity != null) {
                    mActivity.showDialog(dialog);
                }

            } else if (result instanceof IOException) {
                GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR, (AbstractTabFragmentActivity) getActivity());
                if (mActivity != null) {
                    mActivity.showDialog(dialog);
                }
            } else if (result instanceof Line) {

                LineInformationFragment lineInformationFragment = new LineInformationFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("line", (Line) result);
                bundle.putSerializable("journey", _journey);
                bundle.putString("from", _journey.getDeparture().getConnectionPoint().getName());
                bundle.putString("to", _journey.getArrival().getConnectionPoint().getName());
                bundle.putSerializable("from_loc", _journey.getDeparture().getConnectionPoint().getLocation());
                bundle.putSerializable("to_loc", _journey.getArrival().getConnectionPoint().getLocation());
                lineInformationFragment.setArguments(bundle);
                if (mActivity != null) {
                    mActivity.startFragment(lineInformationFragment);
                }
            }

            // Cleared last so that a later cancel from the progress dialog no longer targets a
            // finished task.
            _currentLoader = null;
        }
    }

    /**
     * Async task to query the alternative connections.
     */
    private class SearchAlternativesTkas extends BackgroundTask<Object> {
        private final Query _query;
        private final AbstractTabFragmentActivity mActivity;

        /**
         * Limits the fallback in handleC19Error to one retry per task.
         */
        private boolean mIsFirstRequest = true;

        public SearchAlternativesTkas(Query query, AbstractTabFragmentActivity activity) {
            this._query = query;
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            GenericDialogFragment dialogFragment = getDialog(DialogEnum.LINE_PROGRESS, (AbstractTabFragmentActivity) getActivity());
            // Replaces the LINE_PROGRESS listener, so cancelling this progress dialog stops the
            // search rather than a line lookup.
            dialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                        SearchAlternativesTkas.this.cancel();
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
                o = this._query.queryResult(mActivity);
            } catch (IOException e) {
                o = e;
            } catch (InputInvalidException e) {
                o = e;
            } catch (SBBServiceException e) {

                boolean foundC19Problem = false;

                // Codes K9260, K9300 and K928 count only when the query's from, to or via point,
                // respectively, is an SBBStation with an external id; code C19 always counts.
                if (e.getCode().equalsIgnoreCase("K9260") && this._query.getFrom() != null && this._query.getFrom() instanceof SBBStation
                        && ((SBBStation) this._query.getFrom()).getExternalId() != null) {
                    foundC19Problem = true;
                }
                if (e.getCode().equalsIgnoreCase("K9300") && this._query.getTo() != null && this._query.getTo() instanceof SBBStation
                        && ((SBBStation) this._query.getTo()).getExternalId() != null) {
                    foundC19Problem = true;
                }
                if (e.getCode().equalsIgnoreCase("K928") && this._query.getVia() != null && this._query.getVia() instanceof SBBStation
                        && ((SBBStation) this._query.getVia()).getExternalId() != null) {
                    foundC19Problem = true;
                }
                if (e.getCode().equalsIgnoreCase("C19")) {
                    foundC19Problem = true;
                }

                // On the first request, a matching error triggers one retry by station name;
                // otherwise the exception becomes the result.
                if (foundC19Problem && mIsFirstRequest) {
                    o = handleC19Error(mActivity);
                } else {
                    o = e;
                }
            }

            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared before anything else, so a retry started from an error dialog does not
            // cancel this finished task.
            mAlternativesTask = null;

            if (mActivity != null) {
                mActivity.dismissDialog();
            }

            // Success opens the overview with the result, and a ResultSpecify result is ignored.
            // An IO error stores RETRY_ALTERNATIVES before offering a retry, and invalid input or
            // a service error shows its message.
            if (result instanceof SBBResultSuccess) {
                ConnectionOverviewFragment connectionOverviewFragment = new ConnectionOverviewFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("connection", (SBBResultSuccess) result);
                connectionOverviewFragment.setArguments(bundle);
                if (mActivity != null) {
                    mActivity.startFragment(connectionOverviewFragment);
                }

            } else if (result instanceof ResultSpecify) {
                // nothing to show

            } else if (result instanceof IOException) {
                _currentDialogJourneyIndex = RETRY_ALTERNATIVES;
                if (mActivity != null) {
                    mActivity.showDialog(getDialog(DialogEnum.CONNECTION_ERROR, (AbstractTabFragmentActivity) getActivity()));
                }
                ((IOException) result).printStackTrace();

            } else if (result instanceof InputInvalidException) {
                InputInvalidException e = (InputInvalidException) result;

                _nextErrorMessage = e.getMessage();
                if (mActivity != null) {
                    mActivity.showDialog(getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity) getActivity()));
                }

            } else if (result instanceof SBBServiceException) {
                SBBServiceException e = (SBBServiceException) result;

                _nextErrorMessage = e.getMessage();
                if (mActivity != null) {
                    mActivity.showDialog(getDialog(DialogEnum.ERROR, (AbstractTabFragmentActivity) getActivity()));
                }
            }
        }

        /**
         * Retries once with plain ConnectionPoints that carry only the names of from, to and, if
         * set, via, and removes those names from the favorites. It requires non-null from and to,
         * which the query from generateQuery takes from the connection's first and last stops.
         * Errors of the retry are returned as they are.
         */
        private Object handleC19Error(Context context) {
            // Set first so that no further C19 handling happens for this task.
            mIsFirstRequest = false;
            Object o;

            String fromName = this._query.getFrom().getName();
            ConnectionPoint from = new ConnectionPoint("from");
            from.setName(fromName);
            this._query.setFrom(from);
            FavoritesDatabase.getInstance(context).removeFavorite(fromName);

            String toName = this._query.getTo().getName();
            ConnectionPoint to = new ConnectionPoint("to");
            to.setName(toName);
            this._query.setTo(to);
            FavoritesDatabase.getInstance(context).removeFavorite(toName);

            if (this._query.getVia() != null) {
                String viaName = this._query.getVia().getName();
                ConnectionPoint via = new ConnectionPoint("via");
                via.setName(viaName);
                this._query.setVia(via);
                FavoritesDatabase.getInstance(context).removeFavorite(viaName);
            }

            try {
                o = this._query.queryResult(context);
            } catch (InputInvalidException e1) {
                o = e1;
            } catch (SBBServiceException e1) {
                o = e1;
            } catch (IOException e1) {
                o = e1;
            }

            return o;
        }
    }

    /**
     * Async task to query update an existing connection.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Object> {
        /**
         * Refreshes the shown connection from its recon context and date on a plain AsyncTask.
         */
        private final AbstractTabFragmentActivity mActivity;

        public UpdateTask(AbstractTabFragmentActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Uses the activity's own PROGRESS dialog rather than getDialog, so no cancel listener
            // from this fragment is attached.
            if (mActivity != null) {
                mActivity.showDialog(mActivity.getDialog(PROGRESS));
            }
            super.onPreExecute();
        }

        private Query generateQuery(String recon, long time) {
            SBBQuery query = new SBBQuery(getActivity(), recon, time);
            return query;
        }

        /**
         * Returns the query result, or the caught exception as the result object.
         */
        protected Object doInBackground(Void... params) {
            Object result;

            try {
                Query query = generateQuery(mConnection.getReconCtx(), mConnection.getDate().getTimeInMillis());
                result = query.queryResult(mActivity);
            } catch (IOException e) {
                result = e;
            } catch (SBBServiceException e) {
                result = e;
            } catch (InputInvalidException e) {
                result = e;
            }

            return result;
        }

        /**
         * Ignored once cancelled. A success replaces mConnection with the first connection of the
         * first result list and re-renders. Service and IO errors show dialogs and keep the old
         * view, and any other non-null type returns silently. A null result skips every branch and
         * re-renders the unchanged connection.
         */
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                if (mActivity != null) {
                    mActivity.dismissDialog();
                }

                if (result != null) {
                    if (result instanceof SBBResultSuccess) {
                        // Requires the success result to hold at least one list containing at
                        // least one connection.
                        Connection connection = ((SBBResultSuccess) result).getConnections().get(0).get(0);
                        mConnection = connection;
                    } else if (result instanceof SBBServiceException) {
                        SBBServiceException e = (SBBServiceException) result;

                        _nextErrorMessage = e.getMessage();
                        GenericDialogFragment dialog = getDialog(DialogEnum.ERROR, mActivity);
                        if (mActivity != null) {
                            mActivity.showDialog(dialog);
                        }
                        return;
                    } else if (result instanceof IOException) {
                        // Marks the retry as a refresh for the CONNECTION_ERROR dialog.
                        _currentDialogJourneyIndex = RETRY_UPDATE;
                        GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR, mActivity);
                        if (mActivity != null) {
                            mActivity.showDialog(dialog);
                        }
                        return;
                    } else {
                        return;
                    }
                }
                update();
            }
        }
    }

}
