/*
 * Static helpers for the departure widget. They look up row view ids by built names and build a
 * deep-link Uri for a journey's line info. They also store per-widget settings in the
 * SharedPreferences file named PREFS_STORAGE_PREFIX plus the widget id, and schedule the
 * WidgetService update alarm. Scheduling runs from storeInterval: enableServiceAutoStart cancels
 * the existing alarm, computes the earliest next run over all placed widgets from each one's last
 * execution and interval, and sets one RTC alarm, or none when no widgets remain. The global
 * next-execution time is kept in the default SharedPreferences.
 */
package ch.sbb.mobile.android.lib.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.com.TransportHandler;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.ResourceVeryfier;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class WidgetUtil {
	
	/**
	 * Converts minutes to milliseconds; 30 minutes times 60000 gives 1800000 ms, the offset used
	 * in getUpdateNextExecutionTime.
	 */
	public static final int MIN_MILLIS_FACTOR = 60 * 1000; 
	public static final int DEFAULT_INTERVAL = 30; // minutes
	public static final int MIN_SERVICE_IDLE_TIME_MILLIS = 2000;
	
	private static final String TAG = "WidgetUtil";
	
	private static final String ABFAHRT_UI_ELEMENT_ID_PART_1 = "widgetRow";
	private static final String ABFAHRT_TEXT_ID_PART_2 = "Text";
	private static final String ABFAHRT_ICON_ID_PART_2 = "Icon";
	private static final String ABFAHRT_ROW_PART_2 = "LinearLayout";
	
	public static final String PREFS_STORAGE_PREFIX = "preferencesStorageNamePrefix";
	
	public static final String PREFS_WIDGET_LASTEXECUTION = "preferencesWidgetLastExecution";
	public static final String PREFS_WIDGET_GOBAL_NEXT_EXECUTION = "preferencesWidgetGlobalNextExecution";
	public static final String PREFS_WIDGET_GLOBAL_LASTSTATION = "preferencesWidgetGlobalLastStation";

	// Per-widget preferences
	public static final String PREFS_WIDGET_DEPARTURE_FLAG = "preferencesWidgetDepartureFlag";
	public static final String PREFS_WIDGET_DEPARTURE = "preferencesWidgetDeparture";
	public static final String PREFS_WIDGET_DIRECTION_FLAG = "preferencesWidgetDirectionFlag";
	public static final String PREFS_WIDGET_DIRECTION = "preferencesWidgetDirection";  
	public static final String PREFS_WIDGET_INTERVAL = "preferencesWidgetInterval";
	public static final String PREFS_WIDGET_INTERVAL_FLAG = "preferencesWidgetIntervalFlag";  
	

	public static final int ABFAHRT_TEXTVIEW_COL_AB = 0;
	public static final int ABFAHRT_TEXTVIEW_COL_FAHRT = 1;
	public static final int ABFAHRT_TEXTVIEW_COL_NACH = 2;
	public static final int ABFAHRT_TEXTVIEW_COL_GLEIS = 3;
	public static final int ABFAHRT_TEXTVIEW_COL_INFO = 4;
	public static final int ABFAHRT_TEXTVIEW_COL_ICONS = 5;
	
	/**
	 * Indexed by the ABFAHRT_TEXTVIEW_COL_* constants; each name becomes the last part of a text
	 * view id name.
	 */
	public static final String[] ABFAHRT_TEXTVIEW_COL_NAMES = 
		 {"Ab","Fahrt",    "Nach",    "Gleis",   "Info",    "Icons"};
	
	public static void initializeResources(Context context) {
		ResourceVeryfier.initCommonResources(context, ResourceVeryfier.ResourceType.TIMETABLE);
	}
	
	/**
	 * Row 2 with ABFAHRT_TEXTVIEW_COL_GLEIS gives the name "widgetRow2TextGleis", which is looked
	 * up as an id in the app package. getIdentifier returns 0 when no such id exists, and a column
	 * outside 0..5 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getTextViewId(Context context, int rowNumber, int colNumber){
		String n = ABFAHRT_UI_ELEMENT_ID_PART_1 + (rowNumber) + ABFAHRT_TEXT_ID_PART_2 + 
		ABFAHRT_TEXTVIEW_COL_NAMES[colNumber];
		return context.getResources().getIdentifier(n,"id",context.getPackageName());
	}

	public static int getRowLinearLayoutId(Context context, int rowNumber){
		// Row 0 gives the name "widgetRow0LinearLayout".
		String n = ABFAHRT_UI_ELEMENT_ID_PART_1 + (rowNumber) + ABFAHRT_ROW_PART_2;
		return context.getResources().getIdentifier(n,"id",context.getPackageName());
	}
	
		
	public static int getImageViewId(Context context, int rowNumber){
		// Row 1 gives the name "widgetRow1Icon".
		String n = ABFAHRT_UI_ELEMENT_ID_PART_1 + (rowNumber) + ABFAHRT_ICON_ID_PART_2;
		return context.getResources().getIdentifier(n,"id",context.getPackageName());
	}

	
	/**
	 * Joins eight parameters into the query string. '#' in the external id becomes %23 because a
	 * raw '#' would start the Uri fragment; the other values are inserted as they are. The cast
	 * throws ClassCastException if the main stop's connection point is not an SBBStation.
	 */
	public static Uri createLineInfoUri(JourneyTransportSTB j) {
		long time = j.getBaseDate().getTimeInMillis();
		SBBStation station = (SBBStation) j.getMainStop().getConnectionPoint();
		String externalId = station.getExternalId().replace("#", "%23");

		TransportHandler th = j.getTransportHandler();
		String tnr = th.gettNr();
		String cycle = th.getCycle();
		String puic = th.getPuic();
		String q = "";
		
		q += "lineinfoTime=" + time;
		q += "&lineinfoExternalId=" + externalId;
		q += "&lineinfoName=" + station.getName();
		q += "&lineinfoLocationX=" + station.getLocation().getXE6();
		q += "&lineinfoLocationY=" + station.getLocation().getYE6();
		q += "&lineinfoTNr=" + tnr;
		q += "&lineinfoCycle=" + cycle;
		q += "&lineinfoPuic=" + puic;
		Uri u = Uri.parse("sbbmobileb2c://lineinfo?" + q);
		return u;
	}

	/**
	 * A zero interval also sets the interval flag to false in the same edit. After committing, the
	 * update alarm is rescheduled so the new interval takes effect.
	 */
	public static boolean storeInterval(Context context, int interval, boolean intervalEnabled, int id) {
		SharedPreferences.Editor e = context.getSharedPreferences(PREFS_STORAGE_PREFIX + id,0).edit();

		if(interval == 0) {
			e.putBoolean(PREFS_WIDGET_INTERVAL_FLAG, false);
		}
		
		e.putInt(PREFS_WIDGET_INTERVAL, interval).commit();
		
		boolean isOk = e.commit();
		
		WidgetUtil.enableServiceAutoStart(context);
		return isOk;
	}

	
	/**
	 * Null or empty text stores DEFAULT_INTERVAL, and text that is not a number, such as "abc",
	 * does too. "15" stores 15, and a negative number such as "-5" is stored unchanged.
	 */
	public static boolean storeInterval(Context context, String intervalTxt, boolean intervalEnabled, int id) {
		if (intervalTxt == null || intervalTxt.length() == 0) {
			return storeInterval(context, DEFAULT_INTERVAL, intervalEnabled, id);
		} else {
			int interval = DEFAULT_INTERVAL;
			try{
				interval = Integer.valueOf(intervalTxt);
			}catch(NumberFormatException e) {
				// keep the default interval
			}
			return storeInterval(context, interval, intervalEnabled, id);
		}
	}
	
	/**
	 * Null or empty text stores "" and sets the departure flag false in the same commit, so a
	 * checked box with no station is saved as off. Returns the commit result.
	 */
	public static boolean storeDepartureStation(Context context, String departureTxt, int id) {
		SharedPreferences.Editor e = context.getSharedPreferences(PREFS_STORAGE_PREFIX + id,0).edit();
		String departure = "";
		
		if (departureTxt != null && departureTxt.length() > 0) {
			departure = departureTxt;
		} else {
			e.putBoolean(PREFS_WIDGET_DEPARTURE_FLAG, false);
		}
		e.putString(PREFS_WIDGET_DEPARTURE, departure);
		return e.commit();
	}
	
	/**
	 * Same rule as for the departure: without text the direction is saved as "" with its flag set
	 * false.
	 */
	public static boolean storeDirectionStation(Context context, String directionTxt, int id) {
		SharedPreferences.Editor e = context.getSharedPreferences(PREFS_STORAGE_PREFIX + id,0).edit();
		String direction = "";
		
		if(directionTxt != null && directionTxt.length() > 0){
			direction = directionTxt;
		} else {
			e.putBoolean(WidgetUtil.PREFS_WIDGET_DIRECTION_FLAG, false);
		}
		
		e.putString(WidgetUtil.PREFS_WIDGET_DIRECTION, direction);
		return e.commit();
	}

	/**
	 * Intent, action and request code 0 must match those used when scheduling. Extras do not
	 * take part in PendingIntent matching, so this cancels the alarm set in
	 * enableServiceAutoStart.
	 */
	public static PendingIntent disableServiceAutostart(Context context){
		Intent i = new Intent(context, WidgetService.class);
		i.setAction("actionWidgetAutoUpdate");
		// FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and creates a fresh one,
		// which AlarmManager.cancel still matches by intent equality.
		PendingIntent p = PendingIntent.getService(context, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(p);
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d(TAG, "AlarmManager canceled.");
		}
		return p;
	}
	
	/**
	 * Ids of every currently placed instance of WidgetProvider.
	 */
	public static int[] getAppWidgetIds(Context context) {
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		return man.getAppWidgetIds(new ComponentName(context,WidgetProvider.class));
	}
	
	/**
	 * Starts from the stored global next time plus 30 minutes, or now plus 30 minutes if that is
	 * in the past, then takes the minimum with each widget's own next time. Example: stored 10:00
	 * and now 10:10 give a candidate of 10:30; a widget last run at 10:05 with a 15-minute
	 * interval gives 10:20, which is returned and stored.
	 */
	private static long getUpdateNextExecutionTime(Context context) {
		// Get all ids
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		ComponentName appWidget = new ComponentName(context,WidgetProvider.class);
		int[] ids = man.getAppWidgetIds(appWidget);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Default according to '...getNextWidgetExecution()'
		long next = settings.getLong(PREFS_WIDGET_GOBAL_NEXT_EXECUTION, 0) + 1800000;
		if (next < System.currentTimeMillis()) {
			// Default according to '...getNextWidgetExecution()'
			next =  System.currentTimeMillis() + 1800000; // Wait if not initialized
		}
		
		// Check if any active widgets exist
		if (ids != null && ids.length != 0) {
			for(int id : ids) {
				long tmp = getNextWidgetExecution(id, context);
				if(tmp < next) {
					next = tmp;
				}
				
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance();
					c.setTimeInMillis(tmp);
					Log.d(TAG, "Widget " + id + " will update at " + DateFormatUtil.formatDate(c, "HH:mm:ss") );
				}				
			}
			// Remember calculated next execution time
			settings.edit().putLong(PREFS_WIDGET_GOBAL_NEXT_EXECUTION, next).commit();
		} else {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "No more widgets available when calculation next execution time.");
			}
			// 0 tells enableServiceAutoStart that there is nothing to schedule.
			next = 0;
		}
		return next;		
	}

	/**
	 * The next run is the last execution plus the stored interval when the flag is on, else plus
	 * DEFAULT_INTERVAL. Example: last run 12:00 with interval 10 gives 12:10 when enabled and
	 * 12:30 when disabled. A widget that never ran has lastExecution 0, so its time lies just
	 * after the epoch and wins the minimum.
	 */
	public static long getNextWidgetExecution (int widgetId, Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_STORAGE_PREFIX + widgetId,0);
		
		// Default last execution time
		long lastExecution = settings.getLong(PREFS_WIDGET_LASTEXECUTION, 0);
		int interval = settings.getInt(PREFS_WIDGET_INTERVAL, DEFAULT_INTERVAL);
		boolean intervalEnabled = settings.getBoolean(PREFS_WIDGET_INTERVAL_FLAG, false);		
		long next = intervalEnabled ? lastExecution + MIN_MILLIS_FACTOR * interval : lastExecution + DEFAULT_INTERVAL * MIN_MILLIS_FACTOR;
		return next;
	}
	
	/**
	 * Cancels first so that at most one alarm remains. It then uses the same intent, action and
	 * request code 0 as disableServiceAutostart, so a later cancel matches the alarm. RTC does not
	 * wake a sleeping device; the alarm fires when the device next wakes.
	 */
	public static void enableServiceAutoStart(Context context) {
		disableServiceAutostart(context);
		
		long nextExecutionTimeInMillis = getUpdateNextExecutionTime(context);
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance(DateFormatUtil.TIME_ZONE_ZURICH);
			c.setTimeInMillis(nextExecutionTimeInMillis);
			Log.d(TAG, "AlarmManager will start at " + DateFormatUtil.formatDate(c, "HH:mm:ss") );
		}
		Intent i = new Intent(context, WidgetService.class);
		i.setAction("actionWidgetAutoUpdate");
		PendingIntent p = PendingIntent.getService(context, 0, i, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Skipped when no widgets exist, so the cancelled alarm stays off.
		if (nextExecutionTimeInMillis > 0) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, nextExecutionTimeInMillis, p);
		} else {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "AlarmManager not started as there ar no widgets left.");
			}
		}
	}	
	
	
	/**
	 * Helper method cancel a given task after a certain time.
	 *
	 * @param task The task to be canceled 
	 * @param timeInMillis The time in milliseconds to keep the task alive
	 */
	public static void cancelTaskAfterTimeOut(final Cancelable task, final long timeInMillis){
		// new Handler() binds to the calling thread's Looper, so callers must be on a thread that
		// has one, such as the main thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Only a task still running at the deadline is cancelled; a pending or finished
				// task is left alone.
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					task.onCancel();
				}
			}
		}, timeInMillis);
	}	
	
}
