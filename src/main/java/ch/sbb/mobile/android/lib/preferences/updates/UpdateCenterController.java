package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.sbb.mobile.android.lib.preferences.updates.persistence.UpdateCenterDbHelper;
import ch.sbb.mobile.android.lib.preferences.updates.persistence.UpdateCenterProvider;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.timetable.station.TicketingStationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase;
import ch.sbb.mobile.android.lib.util.ZoneMapDownloader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to the update center data: the updates known from the checkUpdates service (stored through
 * the {@link UpdateCenterProvider}) and the update info read from updates.xml (stored as file).
 * Versions have the form yyyy-MM-dd_HH:mm, so they compare as strings.
 */
public class UpdateCenterController {

	private static final String TAG = "UpdateCenterController";

	/**
	 * Stores an update received from the checkUpdates service, with its notification texts. The
	 * provider replaces a stored update of the same id only by a newer version.
	 */
	public static void addUpdate(UpdateElementFT update, Context context) {
		ContentValues values = new ContentValues();
		values.put(UpdateCenterProvider.VALUE_UPDATEID, update.getId());
		values.put(UpdateCenterProvider.VALUE_TYPE, update.getTypeAsString());
		values.put(UpdateCenterProvider.VALUE_VERSION, update.getVersion());

		UpdateNotificationsFT notifications = update.getNotifications();
		// Without notifications, the date range and message columns are not put, so they keep
		// whatever the provider stores by default.
		if (notifications != null) {
			values.put(UpdateCenterProvider.VALUE_FROM, notifications.getFrom());
			values.put(UpdateCenterProvider.VALUE_TO, notifications.getTo());
			values.put(UpdateCenterProvider.VALUE_MESSAGE_DE, notifications.getNotification(UpdateNotificationsFT.LANG_DE));
			values.put(UpdateCenterProvider.VALUE_MESSAGE_FR, notifications.getNotification(UpdateNotificationsFT.LANG_FR));
			values.put(UpdateCenterProvider.VALUE_MESSAGE_EN, notifications.getNotification(UpdateNotificationsFT.LANG_EN));
			values.put(UpdateCenterProvider.VALUE_MESSAGE_IT, notifications.getNotification(UpdateNotificationsFT.LANG_IT));
		}
		context.getContentResolver().insert(UpdateCenterProvider.getContentUriElement(context), values);
	}

	/**
	 * Deletes the update with the given id and its notifications.
	 */
	public static void deleteUpdate(String updateId, Context context) {
		context.getContentResolver().delete(Uri.withAppendedPath(UpdateCenterProvider.getContentUriElement(context), updateId), null,
				null);
	}

	/**
	 * @param oldVersion the known version, may be null or empty (then any new version is newer)
	 * @param newVersion the offered version
	 * @return true if newVersion is later than oldVersion
	 */
	public static boolean isUpdateNewer(String oldVersion, String newVersion) {
		// A missing new version is never newer, even when the old one is missing too.
		if (newVersion == null || newVersion.length() == 0) {
			return false;
		}
		// An unknown installed version counts as older than any offered one.
		if (oldVersion == null || oldVersion.length() == 0) {
			return true;
		}
		// Correct only for the fixed-width, zero-padded form: an unpadded month 9 would sort after
		// 10, because '9' > '1'.
		return newVersion.compareTo(oldVersion) > 0;
	}

	/**
	 * @return all stored updates with their applied flag, never null
	 */
	public static List<UpdateElementFT> getAllUpdates(Context context) {
		List<UpdateElementFT> updates = new ArrayList<UpdateElementFT>();
		String[] projection = new String[] { UpdateCenterDbHelper.COL_UPDATEID, UpdateCenterDbHelper.COL_TYPE,
				UpdateCenterDbHelper.COL_VERSION, UpdateCenterDbHelper.COL_APPLIED };
		// Sorted by row id, so in the order the updates were stored.
		Cursor c = context.getContentResolver().query(UpdateCenterProvider.getContentUriElement(context), projection, null, null,
				UpdateCenterDbHelper.COL_ID);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					UpdateElementFT update = new UpdateElementFT(c.getString(0), c.getString(1), c.getString(2));
					// The applied flag is true only for the provider's APPLIED value; any other
					// stored value counts as not applied.
					update.setApplied(c.getInt(3) == UpdateCenterProvider.APPLIED.intValue());
					updates.add(update);
				}
			} finally {
				c.close();
			}
		}
		return updates;
	}

	/**
	 * @return the update info saved by the last successful updates.xml download, or null
	 */
	public static UpdateInfo loadUpdateInfo(Context context) {
		// Null if nothing was saved yet.
		return (UpdateInfo) DataManager.loadObject(UpdateInfo.getFilename(context), true, context);
	}

	/**
	 * Actions that need no user interaction: a zone map update removes the cached zone maps of its
	 * traffic networks that are older than the update, so they are downloaded anew when shown.
	 *
	 * @param updates the updates from updates.xml
	 */
	public static void doHiddenActions(List<UpdateElement> updates, Context context) {
		for (UpdateElement update : updates) {
			// Other update types, and zone map updates without traffic networks, need no hidden
			// action.
			if (UpdateElement.UpdateType.ZONEMAP.equals(update.getType()) && update.getTrafficNetworks() != null) {
				for (String trafficNetwork : update.getTrafficNetworks()) {
					String installedVersion = ZoneMapDownloader.getZoneMapVersion(trafficNetwork, context);
					// A network with no installed version counts as older, so deleteZoneMap is
					// also called when nothing is cached; its result is only logged.
					if (isUpdateNewer(installedVersion, update.getVersion())) {
						boolean deleted = ZoneMapDownloader.deleteZoneMap(trafficNetwork, context);
						if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
							Log.d(TAG, "Zone map " + trafficNetwork + " outdated, deleted: " + deleted);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the station database updates (timetable and ticketing) that are newer than the
	 * installed database.
	 *
	 * @param updates the updates from updates.xml, may be null
	 * @param onlyWithValidNotification if true, only updates whose notification is valid now (date
	 *            range and language) are returned
	 * @return the valid updates, never null
	 */
	public static List<UpdateElement> getValidUpdates(List<UpdateElement> updates, boolean onlyWithValidNotification, Context context) {
		List<UpdateElement> validUpdates = new ArrayList<UpdateElement>();
		if (updates == null) {
			return validUpdates;
		}
		for (UpdateElement update : updates) {
			String installedVersion;
			// Only the two station databases are offered; every other type is skipped.
			if (UpdateElement.UpdateType.DBFPL.equals(update.getType())) {
				installedVersion = TimetableStationDatabase.getInstalledVersion(context);
			} else if (UpdateElement.UpdateType.DBTKT.equals(update.getType())) {
				installedVersion = TicketingStationDatabase.getInstalledVersion(context);
			} else {
				continue;
			}
			// An equal version is not newer, so an installed update leaves the list.
			if (!isUpdateNewer(installedVersion, update.getVersion())) {
				continue;
			}
			if (onlyWithValidNotification
					&& (update.getNotifications() == null || !update.getNotifications().isNotifcationValid(context))) {
				continue;
			}
			validUpdates.add(update);
		}
		return validUpdates;
	}

	/**
	 * @return update id to message of the stored, not applied updates of this type whose
	 *         notification is valid now (the message is "" for updates without text)
	 */
	public static Map<String, String> getValidUpdateNotifications(UpdateElementFT.UpdateType type, Context context) {
		// LinkedHashMap keeps the cursor order; a repeated id keeps its first position but takes
		// its last message.
		Map<String, String> notifications = new LinkedHashMap<String, String>();
		String[] projection = new String[] { UpdateCenterDbHelper.TABLE_UPDATES + "." + UpdateCenterDbHelper.COL_UPDATEID,
				UpdateCenterDbHelper.COL_MESSAGE };
		Uri uri = Uri.withAppendedPath(UpdateCenterProvider.getContentUriTypeValid(context), type.name());
		Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					notifications.put(c.getString(0), c.getString(1));
				}
			} finally {
				c.close();
			}
		}
		return notifications;
	}

	/**
	 * Marks the update as applied, off the UI thread.
	 */
	public static void markUpdateAppliedAsync(final String updateId, Context context) {
		// The application context keeps the task from holding an activity that may be destroyed
		// before it runs.
		final Context appContext = context.getApplicationContext();
		// No completion callback, so callers cannot wait for the flag to be written.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// The values are empty; the update id and the applied uri carry all the request
				// holds.
				appContext.getContentResolver().update(Uri.withAppendedPath(UpdateCenterProvider.getContentUriApplied(appContext), updateId),
						new ContentValues(), null, null);
			}
		});
	}
}
