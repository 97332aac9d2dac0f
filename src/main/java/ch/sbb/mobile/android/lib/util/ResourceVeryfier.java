/*
 * Runs startup maintenance off the main thread. doInBackground takes one Context, first lets
 * FTSortimentXML check the ticket sortiment, then makes sure the station database for the given
 * ResourceType exists and matches the installed app version. initCommonResources and checkUpdates
 * are static, so they can also be called directly. checkUpdates keeps a timestamp in the default
 * shared preferences and starts UpdateDownloaderService only when more than a day has passed since
 * that stored time. The timetable and ticketing databases keep their version markers under
 * separate keys in the same preferences, so each one is rebuilt on its own.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import ch.sbb.mobile.android.lib.preferences.updates.UpdateDownloaderService;
import ch.sbb.mobile.android.lib.soap.FTSortimentXML;
import ch.sbb.mobile.android.lib.ticketing.StoreManager;
import ch.sbb.mobile.android.lib.timetable.station.StationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TicketingStationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase;

import java.io.File;

public class ResourceVeryfier extends AsyncTask<Context, Void, Void> {

    /**
     * Selects which database initCommonResources prepares: TIMETABLE and ABFAHRT share the
     * timetable station database, PREFERENCES and TICKETING share the ticketing one, and the
     * remaining types do nothing.
     */
    public enum ResourceType {
        TIMETABLE, ABFAHRT, TICKETING, FAVORITES, HISTORY, NEWS, PREFERENCES
    };
    
    /**
     * Fixed at construction and passed to initCommonResources each time the task runs.
     */
    private final ResourceType mType;
    
    /**
     * Creates a task that initializes the common resources of the given type
     * 
     * @param type
     */
    public ResourceVeryfier(ResourceType type) {
        mType = type;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // With no contexts, or more than one, the task does nothing and returns null.
        if (params != null && params.length == 1) {
            checkSortiment(params[0]);
            initCommonResources(params[0], mType);
        }

        return null;
    }

    private void checkSortiment(Context ctx) {
        // The sortiment is checked only outside B2B builds, and only when StoreManager already
        // holds store data in memory.
        if (!EnvironmentUtil.isB2B(ctx) && StoreManager.hasStoreDataInMemory(ctx)) {
            FTSortimentXML sortimentXML = new FTSortimentXML(ctx);
            sortimentXML.checkSortiment();
        }
    }

    public static void checkUpdates(Context ctx) {
        long now = DateFormatUtil.getCurrentTime();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // A missing key reads as 0, so the first call passes the day test for any current time
        // after the first day of the epoch, since now > 86,400,000 + 0.
        long lastUpdate = prefs.getLong("lastUpdateCenterCheck", 0);

        // every 24h
        if (now > DateUtils.DAY_IN_MILLIS + lastUpdate) {
            // The new timestamp is committed synchronously before the services are started, so
            // another call within a day returns early even if starting them fails.
            prefs.edit().putLong("lastUpdateCenterCheck", now).commit();
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                Log.d("ResourceVeryfier", "Now checking Updatecenter. Last check was at " + lastUpdate);
            }

            // download update
            Intent updateIntent = new Intent(ctx, UpdateDownloaderService.class);
            updateIntent.putExtra("EXTRA_ACTION", "ACTION_UPDATEINFO");
            ctx.startService(updateIntent);

            // Two separate start requests go to the same service, one for each EXTRA_ACTION value,
            // with the update info request first.
            updateIntent = new Intent(ctx, UpdateDownloaderService.class);
            updateIntent.putExtra("EXTRA_ACTION", "ACTION_MOBILEWORLD");
            ctx.startService(updateIntent);
        }
    }

    /**
     * Rebuilds a station database when the stored app version is older than the installed
     * versionCode or the database file is absent, then records the current versionCode so later
     * calls skip the rebuild. Any failure, including a missing package or a SQLite error, is
     * logged as a warning and swallowed, so the caller gets no signal that initialisation failed.
     */
    public static void initCommonResources(Context ctx, ResourceType type) {
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

            int currentVersion = info.versionCode;

            SharedPreferences prefs = null;
            int previousVersion = 0;
            File stationDbFile = null;
            boolean stationDbFileExists = false;
            SharedPreferences.Editor e = null;

            switch (type) {
                case TIMETABLE:
                case ABFAHRT:
                    prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                    // Defaults to 1 when the key was never written. For example, stored 41 with
                    // versionCode 42 triggers a rebuild, while stored 42 with an existing file
                    // does nothing.
                    previousVersion = prefs.getInt("previousAppVersion", 1);
                    stationDbFile = ctx.getDatabasePath(StationDatabase.getDbPath("sbbtimetable.db",
                            ctx));
                    stationDbFileExists = stationDbFile.exists();

                    // we should check here if the station table has data inside
                    if (previousVersion < currentVersion || !stationDbFileExists) {
                        // The timetable database comes from its shared instance, whereas the
                        // ticketing branch below constructs a new TicketingStationDatabase.
                        TimetableStationDatabase db = TimetableStationDatabase.getInstance(ctx);
                        db.createDatabase(ctx);

                        // The version is written only after createDatabase returns. If that call
                        // throws, the catch below leaves the old value in place, so the next call
                        // tries again.
                        e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        e.putInt("previousAppVersion", currentVersion);
                        e.commit();
                    }

                    break;
                case PREFERENCES:
                case TICKETING:
                    // This uses its own key, so upgrading the ticketing database does not mark the
                    // timetable one as done, and the reverse also holds.
                    int previousVersionTKT = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("previousAppVersionTKT",
                            1);
                    File stationDbFileTKT = ctx.getDatabasePath(StationDatabase
                            .getDbPath("sbbticketing.db", ctx));
                    boolean stationDbFileExistsTKT = stationDbFileTKT.exists();

                    // we should check here if the station table has data inside
                    if (previousVersionTKT < currentVersion || !stationDbFileExistsTKT) {
                        TicketingStationDatabase dbTKT = new TicketingStationDatabase(ctx);
                        dbTKT.createDatabase(ctx);

                        e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        e.putInt("previousAppVersionTKT", currentVersion);
                        e.commit();
                    }
                    break;

                // These types need no database work and leave the method without touching
                // preferences.
                case FAVORITES:
                    break;
                case HISTORY:
                    break;
                case NEWS:
                    break;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.w("TimetableTabbedActivity", "Could not initialize Ressources: NameNotFoundException");
        } catch (SQLiteException e) {
            Log.w("TimetableTabbedActivity", "Could not initialize Ressources: SQLiteException");
        } catch (SecurityException e) {
            Log.w("TimetableTabbedActivity", "Could not initialize Ressources: SecurityException");
        } catch (Exception e) {
            Log.w("TimetableTabbedActivity", "Could not initialize Ressources: Exception");
        }

    }

}
