package ch.sbb.mobile.android.lib.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.com.AbfahrtRequestAnswer;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * This service runs in the background and updates all widget instances.
 */
public class WidgetService extends Service {


    /**
     * Name for tag used by logging service.
     */
    private static final String TAG = "WidgetService";


    /**
     * Action used to automatically update all widgets at a specific time.
     */
    public static final String ACTION_WIDGET_AUTO_UPDATE = "actionWidgetAutoUpdate";

    /**
     * Intent extra name which contains the widget ids of the widgets currently installed on the users device. This intent extra is passed
     * as Integer array.
     */
    public static final String EXTRA_WIDGET_IDS = "extraWidgetIds";

    /**
     * Intent extra name containing the widgets id to force an immediate update. Use this extra as Integer.
     */
    public static final String EXTRA_WIDGET_ID_FORCEUPDATE = "extraWidgetForceUpdateId";

    /**
     * Immediately force an update of the widget whose id is contained in the required type {@link Integer} extra
     * {@link #EXTRA_WIDGET_ID_FORCEUPDATE}.
     */
    public static final String ACTION_WIDGET_FORCE_UPDATE = "actionWidgetForceUpdate";

    /**
     * Action used to update a single widget or all widgets. The intent extras contain the ids of the widgets to update.
     */
    public static final String ACTION_WIDGET_UPDATE = "actionWidgetUpdate";

    /**
     * Stops this service.
     */
    public static final String ACTION_WIDGET_STOP_SERVICE = "actionWidgetStopService";

    /**
     * Intent extra name which contains a single id of a new widget instance only.
     */
    public static final String EXTRA_WIDGET_ID = "extraWidgetId";

    /**
     * Layouts of the widget instances, by widget id.
     */
    private Map<Integer, RemoteViews> widgetLayoutMap;


    /**
     * Contains widget ids of all widget instances currently installed on device. Only those widgets are updated.
     */
    private int[] widgetIds;

    /**
     * Contains widget ids of all widget instances waiting to be processed.
     */
    private Queue<Integer> widgetLoadingQueue;

    /**
     * Name of station nearby user.
     */
    private String nearbyStation = null;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        handleCommand(intent);
        // After a restart by the system the intent is null, and handleCommand then stops the
        // service straight away.
        return START_STICKY;
    }

    /**
     * {@inheritDoc}
     *
     * @deprecated Implemented only for Android APIs below 5
     */
    @Override
    @Deprecated
    public void onStart(final Intent intent, final int startId) {
        handleCommand(intent);
    }

    @SuppressLint("UseSparseArrays")
    private void handleCommand(final Intent intent) {

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "Called with intent: " + intent);
        }

        // A null intent arrives when the system restarts this sticky service. There is nothing to
        // do then.
        if (intent == null) {
            stopSelf();
            return;
        }

        final String intentAction = intent.getAction();
        // A missing action is treated the same as an explicit stop request.
        if (intentAction == null || intentAction.equals(ACTION_WIDGET_STOP_SERVICE)) {
            stopSelf();
            return;
        }

        this.widgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
        final int forceUpdateWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID_FORCEUPDATE, 0);
        // An auto update supplies no ids of its own, so the installed widget ids are looked up
        // here. If the intent already carries ids, those are kept.
        final boolean autoUpdate = ACTION_WIDGET_AUTO_UPDATE.equals(intentAction) && this.widgetIds == null;

        if (autoUpdate) {
            this.widgetIds = WidgetUtil.getAppWidgetIds(getApplicationContext());
        }

        final boolean forceUpdate = forceUpdateWidgetId != 0;

        // Nothing is installed and nothing is forced, so the service stops without touching any
        // widget UI.
        if ((this.widgetIds == null || this.widgetIds.length == 0) && !forceUpdate) {
            stopSelf();
            return;
        }

        WidgetUtil.initializeResources(getApplicationContext());
        // Autostart stays off while updating and is switched on again only in processQueueDone,
        // after the whole queue has been worked through.
        WidgetUtil.disableServiceAutostart(getApplicationContext());

        // API level 8 is the minimum. Below it every widget only shows an error message.
        if (Build.VERSION.SDK_INT < 8) {
            showErrorUnsupported(R.string.widget_update_abfahrt_msg_error_api);
            stopSelf();
            return;
        }

        if (!ResourceUtil.isPlayServiceSupported(getApplicationContext())) {
            showErrorUnsupported(R.string.widget_update_abfahrt_msg_error_googleplayservices);
            stopSelf();
            return;
        }

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "Called with intentAction: " + intentAction);
        }

        final boolean update = ACTION_WIDGET_UPDATE.equals(intentAction);
        // ACTION_WIDGET_UPDATE throws away all cached layouts so they are built again with fresh
        // control buttons. Other actions reuse the layouts left from an earlier start of this
        // still running service.
        if (update || this.widgetLayoutMap == null) {
            this.widgetLayoutMap = new HashMap<Integer, RemoteViews>();
        }

        // A new position is needed only if at least one widget is not setup with a preset departure station
        boolean requiresNewLocation = false;
        // A forced update looks only at the one widget that was tapped. Every other case walks all
        // widget ids from the intent.
        int[] widgetIds = forceUpdate ? new int[]{forceUpdateWidgetId} : this.widgetIds;
        for (final int widgetId : widgetIds) {

            final SharedPreferences preferencesWidget = getSharedPreferences("preferencesStorageNamePrefix" + widgetId, MODE_PRIVATE);
            final boolean preferencesWidgetUseManualStation = preferencesWidget.getBoolean("preferencesWidgetDepartureFlag", false);
            final boolean preferencesWidgetManualStationValid = preferencesWidget.getString("preferencesWidgetDeparture", "").length() > 0;

            final long nextExecution = WidgetUtil.getNextWidgetExecution(widgetId, getApplicationContext());
            final boolean widgetNeedsLocation = !(preferencesWidgetUseManualStation && preferencesWidgetManualStationValid);
            // A widget counts as executed when its stored next execution time has passed, when
            // the update is forced or when its last execution is reset below. This check uses the
            // same rule that processQueueNext applies later.
            final boolean widgetWillBeExecuted = nextExecution >= System.currentTimeMillis() && !forceUpdate && !update ? false : true;
            // One widget that will run without a valid preset station is enough to make the whole
            // batch wait for a location lookup.
            requiresNewLocation |= widgetNeedsLocation && widgetWillBeExecuted ? true : false;


            if (!this.widgetLayoutMap.containsKey(widgetId)) {
                final RemoteViews widgetView = new RemoteViews(getPackageName(), R.layout.widget_layout);
                showControlButtons(widgetId, widgetView);
                this.widgetLayoutMap.put(widgetId, widgetView);
            }

            if (update) {
                // Reset last successful widget update for chosen widgets
                preferencesWidget.edit().putLong("preferencesWidgetLastExecution", 0).commit();
            }
        }

        // Only the tapped widget shows the loader at this point. Queued widgets show theirs when
        // processQueueNext reaches them.
        if (forceUpdate) {
            // Show loader only for the widget that shall be updated immediately
            final RemoteViews widgetView = this.widgetLayoutMap.get(forceUpdateWidgetId);
            showLoadingUi(forceUpdateWidgetId, widgetView);
        }

        if (requiresNewLocation) {
            // Search for user location if there are widgets without manually set station.
            // The CurrentLocationFinder calls back onLocationFound with the new location.
            new CurrentLocationFinder(this, forceUpdateWidgetId).findCurrentLocation();

        } else {
            // A null location leaves nearbyStation unchanged, so widgets without a preset station
            // use the station from an earlier lookup or the stored last station.
            processWidgets(null, forceUpdateWidgetId);
        }
    }

    /**
     * Callback from {@link CurrentLocationFinder} with new location.
     *
     * @param location
     * @param widgetId
     */
    public void onLocationFound(final Location location, final int widgetId) {

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "Location:" + location + " for widget " + widgetId);
        }

        processWidgets(location, widgetId);
    }

    /**
     * Start update of all widgets using the passed location to update all the widgets without preset stations.
     *
     * @param location Location used for all widgets without preset station. If null the previously found location will be used.
     * @param widgetId
     */
    void processWidgets(final Location location, final int widgetId) {

        final SharedPreferences sharedPreferencesGlobal = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (location != null) {
            final StationFinder stationFinder = new StationFinder(getApplicationContext(), location);
            final String stationName = stationFinder.findStationName();

            final boolean isStationNameValid = stationName != null && stationName.length() > 0;
            if (isStationNameValid) {
                nearbyStation = stationName;
                // The station is kept in the global preferences so later runs without a location
                // can still show departures.
                sharedPreferencesGlobal.edit().putString("preferencesWidgetGlobalLastStation", stationName).commit();
            }
        }

        // widgetIds ist für alle Widgets die auf dem Gerät installiert sind. Nur die mittels changedIds gekennzeichneten Widgets
        // müssen aktualisiert werden.
        final int[] changedIds = widgetId == 0 ? widgetIds : new int[]{widgetId};

        this.widgetLoadingQueue = new LinkedList<Integer>();

        for (final int id : changedIds) {
            this.widgetLoadingQueue.add(id);
        }

        final boolean forceUpdate = widgetId != 0;
        processQueueNext(forceUpdate);
    }

    /**
     * Process next widget by removing it from the {@link #widgetLoadingQueue}.
     */
    public void processQueueNext(final boolean forceUpdate) {

        final int widgetId;

        if (this.widgetLoadingQueue.isEmpty()) {
            processQueueDone();
            return;
        }

        widgetId = this.widgetLoadingQueue.remove();

        final SharedPreferences sharedPreferencesGlobal = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final RemoteViews widgetView = this.widgetLayoutMap.get(widgetId);
        showLoadingUi(widgetId, widgetView);


        final String prefWidget = "preferencesStorageNamePrefix" + widgetId;

        // Haltestellen spezifische Eigenschaften/Werte
        final SharedPreferences sharedPreferencesWidget = getSharedPreferences(prefWidget, MODE_PRIVATE);
        boolean preferencesWidgetUseManualStation = sharedPreferencesWidget.getBoolean("preferencesWidgetDepartureFlag", false);
        boolean preferencesWidgetUseManualDirection = sharedPreferencesWidget.getBoolean("preferencesWidgetDirectionFlag", false);
        boolean preferencesWidgetIntervalUpdate = sharedPreferencesWidget.getBoolean("preferencesWidgetIntervalFlag", false);
        String preferencesWidgetManualStation = sharedPreferencesWidget.getString("preferencesWidgetDeparture", "");
        String preferencesWidgetManualDirection = sharedPreferencesWidget.getString("preferencesWidgetDirection", "");
        int preferencesWidgetIntervallTime = sharedPreferencesWidget.getInt("preferencesWidgetInterval", WidgetUtil.DEFAULT_INTERVAL);
        long preferencesWidgetLastExecution = sharedPreferencesWidget.getLong("preferencesWidgetLastExecution", 0);

        boolean preferencesWidgetManualStationValid = preferencesWidgetManualStation.length() > 0;
        final boolean preferencesWidgetManualDirectionValid = preferencesWidgetManualDirection.length() > 0;
        boolean executeUpdate = false;

        // Bestimmt die nächste erlaubte Ausführung des Widgets.
        long preferencesWidgetNextExecution = preferencesWidgetLastExecution + WidgetUtil.MIN_MILLIS_FACTOR * WidgetUtil.DEFAULT_INTERVAL;
        if (preferencesWidgetIntervalUpdate) {
            preferencesWidgetNextExecution = preferencesWidgetLastExecution + WidgetUtil.MIN_MILLIS_FACTOR * preferencesWidgetIntervallTime;
        }

        final long currentExecution = System.currentTimeMillis();
        // A forced update ignores the interval completely.
        if (currentExecution >= preferencesWidgetNextExecution || forceUpdate) {
            executeUpdate = true;
        }

        // Certain events might trigger an update although update interval has not passed.
        // In this case the update is ignored.
        if (!executeUpdate) {

            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                final GregorianCalendar calNext = (GregorianCalendar) Calendar.getInstance();
                calNext.setTimeInMillis(preferencesWidgetNextExecution);
                final GregorianCalendar calLast = (GregorianCalendar) Calendar.getInstance();
                calLast.setTimeInMillis(preferencesWidgetLastExecution);

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Skipping widget update of " + widgetId + " until " + DateFormatUtil.formatDate(calNext, "HH:mm:ss") + " last update was at " + DateFormatUtil.formatDate(calLast, "HH:mm:ss"));
                }
            }

            // A skipped widget still had its loader shown above, so the loader must be hidden
            // before the next queued widget is processed.
            hideLoadingUi(widgetId, widgetView);
            processQueueNext(forceUpdate);
            return;
        }

        // Speichere den Zeitpunkt der letzten Ausführung für dieses Widget, so dass nicht öfter aktualisiert wirde
        // als im Intervall definiert.
        sharedPreferencesWidget.edit().putLong("preferencesWidgetLastExecution", currentExecution).commit();

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            GregorianCalendar calCurrent = (GregorianCalendar) Calendar.getInstance();
            calCurrent.setTimeInMillis(currentExecution);
            Log.d(TAG, "Widget update of " + widgetId + " executed at " + DateFormatUtil.formatDate(calCurrent, "HH:mm:ss"));
        }

        String station;

        String direction = null;
        // A direction is used only when its flag is set and the stored text is not empty.
        // Otherwise the board is loaded without a direction.
        if (preferencesWidgetManualDirectionValid && preferencesWidgetUseManualDirection) {
            direction = preferencesWidgetManualDirection;
        }

        // Benutze Haltestellen basierend auf der Position oder die manuell gesetzte Haltestelle
        if (preferencesWidgetUseManualStation && preferencesWidgetManualStationValid) {
            station = preferencesWidgetManualStation;
        } else {

            if (this.nearbyStation != null) {
                station = this.nearbyStation;
            } else {
                // This falls back to the last station found by location, which processWidgets
                // stores in the global preferences. It is an empty string if no station has ever
                // been found.
                station = sharedPreferencesGlobal.getString("preferencesWidgetGlobalLastStation", "");
            }

            preferencesWidgetManualStationValid = station != "";
            if (!preferencesWidgetManualStationValid) {
                showErrorMessage(getString(R.string.noStationFound), "312", widgetId, widgetView);
                updateSingleWidgetUI(widgetId, widgetView);
                processQueueNext(forceUpdate);
                return;
            }
        }

        // The task reports its result back through onWidgetProcessed using this widget id and the
        // forceUpdate flag.
        final DepartureBoardTask departureBoardTask = new DepartureBoardTask(station, direction, this, widgetId, forceUpdate);

        try {
            departureBoardTask.execute();
        } catch (Exception e) {

            if (Log.isLoggable(TAG, Log.ERROR)) {
                e.printStackTrace();
            }

            showErrorMessage(departureBoardTask.getErrorMessage(), "315", widgetId, widgetView);
            updateSingleWidgetUI(widgetId, widgetView);
            processQueueNext(forceUpdate);
        }
        // Otherwise the next widget is processed in onWidgetProcessed once the task has finished.
    }

    /**
     * Show departure or error message.
     *
     * @param answer
     * @param departureStation Station for which the user requested this departure board. Shown in the header of the app widget.
     * @param errorMessage     In case there is an error at loading the departure board this message will be shown in the app widget.
     * @param widgetId         The widget that has processed
     * @param forceUpdate      False to indicate the widget does not require an update (e.g. not touched) at the moment.
     */
    public void onWidgetProcessed(final AbfahrtRequestAnswer answer, final String departureStation, final String errorMessage, final int widgetId, final boolean forceUpdate) {

        final RemoteViews widgetView = this.widgetLayoutMap.get(widgetId);

        if (answer == null) {
            showErrorMessage(errorMessage, "316", widgetId, widgetView);
        } else {
            final boolean abfahrtVisible = showDepartureBoard(answer.getJourneys(), departureStation, widgetId, widgetView);
            if (abfahrtVisible) {
                showLastUpdated(widgetId, widgetView);
            } else {
                showErrorMessage(getString(R.string.errorNoConnections), "314", widgetId, widgetView);
            }
        }

        processQueueNext(forceUpdate);
    }

    /**
     * Called if last widget was processed.
     */
    public void processQueueDone() {

        // After first execution this service may-be started automatically after device reboot.
        WidgetUtil.enableServiceAutoStart(getApplicationContext());

        // The service stops once the queue is empty. A later alarm or a tap starts it again.
        stopSelf();
    }

    /**
     * Show the entries of the departure board for a given station and optionally direction to a widget view.
     *
     * @param departureBoard The status returned from the widget/departureBoard service.
     * @param departure      The station for which the resulting departureBoard has been requested by the user. It is shown in the widget header.
     * @param widgetId       The widget to update.
     * @param widgetView     Visual information used to update the widget UI.
     */
    private boolean showDepartureBoard(final ArrayList<JourneyTransportSTB> departureBoard, final String departure, final int widgetId, final RemoteViews widgetView) {

        boolean success = false;

        widgetView.setTextViewText(R.id.widgetTextHaltestelle, departure);

        if (departureBoard != null && departureBoard.size() != 0) {
            // The widget always has five rows. Rows with no departure are made invisible rather
            // than gone, so the layout keeps its height.
            for (int i = 0; i < 5; i++) {

                Intent clickIntent;
                PendingIntent actionPendingIntent;
                final int rowLinearLayoutId = WidgetUtil.getRowLinearLayoutId(getApplicationContext(), i);

                if (i < departureBoard.size()) {

                    JourneyTransportSTB departure2 = departureBoard.get(i);

                    showJourneyInfos(i, departure2, widgetId, widgetView);

                    // start Fahrtdetails
                    final Uri infoUri = WidgetUtil.createLineInfoUri(departure2);
                    clickIntent = new Intent(Intent.ACTION_VIEW, infoUri);
                    clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The row index as request code keeps the five row click intents apart within
                    // one widget.
                    actionPendingIntent = PendingIntent.getActivity(getApplicationContext(), i, clickIntent, 0);
                    widgetView.setOnClickPendingIntent(rowLinearLayoutId, actionPendingIntent);

                    widgetView.setViewVisibility(rowLinearLayoutId, View.VISIBLE);
                } else {
                    widgetView.setViewVisibility(rowLinearLayoutId, View.INVISIBLE);
                }
            }

            // Zeige Abfahrten, verstecke Fehlermeldungen
            widgetView.setViewVisibility(R.id.widgetLayoutAbfahrt, View.VISIBLE);
            widgetView.setViewVisibility(R.id.widgetTextMessageAbfahrt, View.GONE);

            updateSingleWidgetUI(widgetId, widgetView);

            success = true;
        }

        return success;
    }

    /**
     * Show the information contained in a single table row at a given position.
     *
     * @param row        The row to use from left to right.
     * @param journey    Data of the train/bus etc.f. to show details for.
     * @param widgetId   The widget ID that shall be updated.
     * @param widgetView Contains the widget UI used to update the widget.
     */
    private void showJourneyInfos(final int row, final JourneyTransportSTB journey, final int widgetId, final RemoteViews widgetView) {
        // Abfahrtszeit

        // Ab
        final int abTextId = WidgetUtil.getTextViewId(getApplicationContext(), row, WidgetUtil.ABFAHRT_TEXTVIEW_COL_AB);
        String vonTextStr;
        Time vonTime = new Time();

        vonTime.set(journey.getBaseDate().getTimeInMillis());

        vonTextStr = vonTime.format("%H:%M");

        widgetView.setTextViewText(abTextId, vonTextStr);

        // Fahrt
        final int fahrtTextId = WidgetUtil.getTextViewId(getApplicationContext(), row, WidgetUtil.ABFAHRT_TEXTVIEW_COL_FAHRT);
        String fahrtTextStr = journey.getTrainText(JourneyTransport.FORMATTED_NAME_VMAKURZ);
        widgetView.setTextViewText(fahrtTextId, fahrtTextStr);

        // Nach
        final int nachTextId = WidgetUtil.getTextViewId(getApplicationContext(), row, WidgetUtil.ABFAHRT_TEXTVIEW_COL_NACH);
        final String nachTextStr = journey.getDirectionAttribute().getNormal();
        widgetView.setTextViewText(nachTextId, nachTextStr);

        // Gleis
        final int gleisTextId = WidgetUtil.getTextViewId(getApplicationContext(), row, WidgetUtil.ABFAHRT_TEXTVIEW_COL_GLEIS);
        // A changed platform is preferred, then the scheduled platform, and finally an empty text.
        String gleisTextStr = journey.getMainStop().getChangedDeparturePlatform();
        if(gleisTextStr == null) {
            gleisTextStr = journey.getMainStop().getDeparturePlatform();
            if(gleisTextStr == null) {
                gleisTextStr = "";
            }
        }
        widgetView.setTextViewText(gleisTextId, gleisTextStr);

        // Informations- und Realtime-Status
        boolean isDelayed = journey.getMainStop().getChangedDepartureDate() != null;
        boolean isPlatformChanged = journey.getMainStop().getChangedDeparturePlatform() != null;

        final List<Info> infoList = journey.getInfoListPrioritySorted();

        // Normal, Gleiswechsel
        if (isPlatformChanged) {
            // The platform text turns yellow when the platform has changed and stays white
            // otherwise.
            widgetView.setTextColor(gleisTextId, Color.rgb(255, 229, 26));
        } else {
            widgetView.setTextColor(gleisTextId, Color.WHITE);
        }

        final int iconLayoutId = WidgetUtil.getImageViewId(getApplicationContext(), row);

        // Ausfall HiM
        if(journey.isFailure() || journey.isPartialFailure()) {
            widgetView.setImageViewResource(iconLayoutId, R.drawable.sbb_rt_ausfall);
            widgetView.setViewVisibility(iconLayoutId, View.VISIBLE);
        } else if(journey.isRedirectionPassage()) {
            widgetView.setImageViewResource(iconLayoutId, R.drawable.sbb_rt_durchfahrt);
            widgetView.setViewVisibility(iconLayoutId, View.VISIBLE);
        } else if(journey.isRedirectionNew()) {
            widgetView.setImageViewResource(iconLayoutId, R.drawable.sbb_rt_halt);
            widgetView.setViewVisibility(iconLayoutId, View.VISIBLE);
        } else if(isDelayed) {
            widgetView.setImageViewResource(iconLayoutId, R.drawable.sbb_rt_gleiswechsel);
            widgetView.setViewVisibility(iconLayoutId, View.VISIBLE);
        } else if(isPlatformChanged) {
            widgetView.setImageViewResource(iconLayoutId, R.drawable.sbb_rt_gleiswechsel);
            widgetView.setViewVisibility(iconLayoutId, View.VISIBLE);
        } else if(infoList != null && !infoList.isEmpty()) {

            // The info list is sorted by priority, so its first entry gives the icon.
            final int himIconId = infoList.get(0).getSymbol();
            final int himIconRes = ResourceUtil.getHIMIcon(himIconId);
            widgetView.setImageViewResource(iconLayoutId, himIconRes);

            widgetView.setViewVisibility(iconLayoutId, View.VISIBLE);
        } else {
            widgetView.setViewVisibility(iconLayoutId, View.INVISIBLE);
        }

        // The loader is hidden and the widget pushed after every row, which means every row is
        // visible as soon as it is filled in.
        hideLoadingUi(widgetId, widgetView);
        updateSingleWidgetUI(widgetId, widgetView);
    }

    /**
     * Shows the loading progress.
     *
     * @param widgetView
     */
    private void showLoadingUi(final int widgetId, final RemoteViews widgetView) {

        widgetView.setViewVisibility(R.id.widgetButtonUpdate, View.GONE);
        widgetView.setViewVisibility(R.id.widgetButtonSettings, View.GONE);
        widgetView.setViewVisibility(R.id.widgetProgressTopWrapper, View.VISIBLE);

        updateSingleWidgetUI(widgetId, widgetView);
    }

    /**
     * Hide the spinner and show the normal button.
     *
     * @param widgetView
     */
    private void hideLoadingUi(final int widgetId, final RemoteViews widgetView) {

        widgetView.setViewVisibility(R.id.widgetButtonUpdate, View.VISIBLE);
        widgetView.setViewVisibility(R.id.widgetButtonSettings, View.VISIBLE);
        widgetView.setViewVisibility(R.id.widgetProgressTopWrapper, View.GONE);
        widgetView.setViewVisibility(R.id.widgetProgressAbfahrtWrapper, View.GONE);

        updateSingleWidgetUI(widgetId, widgetView);
    }

    /**
     * Update last-updated field with current time.
     *
     * @param widgetView
     */
    private void showLastUpdated(final int widgetId, final RemoteViews widgetView) {

        Time now = new Time();
        now.setToNow();

        StringBuilder strLastUpdateTime = new StringBuilder(this.getString(R.string.zonenwahl_lastupdated));
        strLastUpdateTime.append(" ").append(now.format("%H:%M"));

        // Outside production, the environment suffix is appended so builds can be told apart on
        // the widget.
        if (!EnvironmentUtil.isProd(getApplicationContext())) {
            strLastUpdateTime.append(" (" + EnvironmentUtil.getSdCardFolderSuffix(getApplicationContext()) + ")");
        }

        widgetView.setTextViewText(R.id.widgetTextTime, strLastUpdateTime.toString());

        updateSingleWidgetUI(widgetId, widgetView);
    }

    /**
     * Shows the error message if the Android OS version is below required version.
     *
     * @param errorMessageResourceId resource id (integer) of the message.
     */
    private void showErrorUnsupported(final int errorMessageResourceId) {

        // Without widget ids there is nothing to show the message on.
        if (this.widgetIds == null) {
            return;
        }
        if (this.widgetLayoutMap == null) {
            this.widgetLayoutMap = new HashMap<Integer, RemoteViews>();
        }

        // A layout missing from the map is created here without control buttons, because the
        // buttons are hidden anyway.
        for (final int id : this.widgetIds) {
            RemoteViews widgetView = this.widgetLayoutMap.get(id);
            if (widgetView == null) {
                widgetView = new RemoteViews(getPackageName(), R.layout.widget_layout);
                this.widgetLayoutMap.put(id, widgetView);
            }

            widgetView.setViewVisibility(R.id.widgetButtonUpdate, View.GONE);
            widgetView.setViewVisibility(R.id.widgetButtonSettings, View.GONE);
            widgetView.setViewVisibility(R.id.widgetProgressTopWrapper, View.GONE);
            widgetView.setViewVisibility(R.id.widgetProgressAbfahrtWrapper, View.GONE);
            widgetView.setViewVisibility(R.id.widgetLayoutAbfahrt, View.GONE);
            widgetView.setViewVisibility(R.id.widgetTextMessageAbfahrt, View.VISIBLE);

            widgetView.setTextViewText(R.id.widgetTextTime, "");
            widgetView.setTextViewText(R.id.widgetTextMessageAbfahrt, getString(errorMessageResourceId));
        }

        updateAllWidgetUI();
    }

    /**
     * Shows the error message for a single widget in the widget UI.
     *
     * @param errorMessage
     */
    private void showErrorMessage(final String errorMessage, final String errorCode, final int widgetId, final RemoteViews widgetView) {

        final StringBuilder errorMessageWithErrorCode = new StringBuilder();

        if (errorMessage == null) {
            errorMessageWithErrorCode.append(getString(R.string.error));
        } else {
            errorMessageWithErrorCode.append(errorMessage);
        }

        errorMessageWithErrorCode.append(" (");
        if (errorCode == null) {
            // 313 is the code used when no error code is given.
            errorMessageWithErrorCode.append("313");
        } else {
            errorMessageWithErrorCode.append(errorCode);
        }
        errorMessageWithErrorCode.append(")");

        widgetView.setTextViewText(R.id.widgetTextMessageAbfahrt, errorMessageWithErrorCode.toString());
        widgetView.setViewVisibility(R.id.widgetTextMessageAbfahrt, View.VISIBLE);
        widgetView.setViewVisibility(R.id.widgetLayoutAbfahrt, View.GONE);
        // Even an error message gets the current time in the last-updated field, and the loader is
        // hidden.
        showLastUpdated(widgetId, widgetView);
        hideLoadingUi(widgetId, widgetView);

        updateSingleWidgetUI(widgetId, widgetView);
    }

    /**
     * Show the widget control buttons.
     *
     * @param widgetId
     * @param widgetView
     */
    private void showControlButtons(final int widgetId, final RemoteViews widgetView) {

        PendingIntent actionPendingIntent;

        Intent clickIntent;
        clickIntent = new Intent(getApplicationContext(), WidgetSettingsDialogActivity.class);
        clickIntent.putExtra(WidgetService.EXTRA_WIDGET_ID, widgetId);

        // The widget ID as request code keeps the pending intents of each widget apart.
        actionPendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, clickIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.widgetButtonSettings, actionPendingIntent);

        clickIntent = new Intent(getApplicationContext(), WidgetService.class);
        clickIntent.putExtra(WidgetService.EXTRA_WIDGET_ID_FORCEUPDATE, widgetId);
        clickIntent.setAction(ACTION_WIDGET_FORCE_UPDATE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so the
        // new extras take effect.
        actionPendingIntent = PendingIntent.getService(getApplicationContext(), widgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        widgetView.setOnClickPendingIntent(R.id.widgetButtonUpdate, actionPendingIntent);
    }

    /**
     * Update the UI for a single widget.
     *
     * @param widgetView
     */
    private void updateSingleWidgetUI(final int widgetId, final RemoteViews widgetView) {

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        appWidgetManager.updateAppWidget(widgetId, widgetView);
    }

    /**
     * Update the UI for all previously created layouts.
     *
     * @return True if at least on widget instance UI has been updated.
     */
    private boolean updateAllWidgetUI() {

        boolean success = false;
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        if (this.widgetIds != null && this.widgetIds.length != 0) {

            for (final int id : this.widgetIds) {
                final RemoteViews widgetView = this.widgetLayoutMap.get(id);
                appWidgetManager.updateAppWidget(id, widgetView);
            }
            success = true;
        }

        return success;
    }

    /**
     * Stop the service instance by sending it an explicit stop intent.
     *
     * @param context
     */
    public static void stop(final Context context) {
        final Intent intent = new Intent(context, WidgetService.class);
        intent.setAction(ACTION_WIDGET_STOP_SERVICE);
        // The stop request goes through onStartCommand and is handled by the
        // ACTION_WIDGET_STOP_SERVICE check in handleCommand.
        context.startService(intent);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // This service is only started and never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
