/*
 * Posts notifications with a custom RemoteViews layout and cancels them by id. showNotification
 * builds the base notification with the compat builder, then edits its flags, defaults, LED
 * settings and content view directly before posting it under the given id; posting again with the
 * same id replaces the earlier notification. On Android 4.0 and later a close button can be shown
 * that routes through NotificationCloseService back to closeNotification. The NOTIFICATION_ID
 * constants keep the ids of different notification kinds apart.
 */
package ch.sbb.mobile.android.lib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NotificationCenter {

    /**
     * NotificationCloseService falls back to NOTIFICATION_ID_TICKET when its intent carries no id.
     */
    public static final int NOTIFICATION_ID_TICKET = 3000;
    public static final int NOTIFICATION_ID_UPDATE = 3001;
    public static final int NOTIFICATION_ID_SORTIMENT = 3002;
    public static final int NOTIFICATION_ID_P2M = 3003;
    public static final int NOTIFICATION_ID_MOBILEWORLD = 3004;
    /**
     *
     * Shows a notification with the custom notification layout.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showNotification(String message, String title, boolean autocancel,
    		boolean ringerActivate, int notificationID, Intent intent, Context mContext) {
    	// A null title falls back to the app name, which is used both in the builder and in the
    	// custom layout's title field.
    	if (title == null) {
    		title = mContext.getString(R.string.app_name);
    	}
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(mContext)
    					.setSmallIcon(R.drawable.notification_icon)
    					.setContentText(message)
    					.setContentTitle(title)
    					.setAutoCancel(autocancel);

		// Time-based request code, truncated to int, so each call gets its own PendingIntent
		// instead of matching and reusing one made earlier for an equal intent; the close intent
		// uses the same code.
		int requestID = (int) System.currentTimeMillis();
        // flag to keep only one activity instance
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The setFlags call above overwrites any flags the caller put on intent, leaving only
        // CLEAR_TOP; intent must not be null.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, requestID, intent, 0);
    	mBuilder.setContentIntent(contentIntent);

		// Built before its flags, defaults, LED fields and contentView are set, so those later
		// writes go straight to the object's public fields rather than through the builder.
		Notification androidNotification = mBuilder.build();
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification);
		// close button only from Android 4.0 ICE_CREAM_SANDWICH on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Without autocancel the notification is made ongoing and not clearable, so swipe and
			// clear-all do not remove it; the close button shown below does.
			if (!autocancel) {
				// no auto cancel: keep the notification ongoing and not clearable
				androidNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				androidNotification.flags |= Notification.FLAG_NO_CLEAR;
			}

			contentView.setViewVisibility(R.id.notification_close, autocancel? View.GONE : View.VISIBLE);
			// The close button starts NotificationCloseService, which cancels this notification's id.
			Intent closeIntent = new Intent(mContext, NotificationCloseService.class);
			closeIntent.putExtra(NotificationCloseService.EXTRA_NOTIFICATION_ID, notificationID);
    		PendingIntent closePendingIntent = PendingIntent.getService(mContext, requestID, closeIntent, 0);
    		contentView.setOnClickPendingIntent(R.id.notification_close, closePendingIntent);
		} else {
			// Before Android 4.0 the close button is always hidden and the ongoing flags are never
			// set, so every notification stays clearable.
			contentView.setViewVisibility(R.id.notification_close, View.GONE);
		}

		// set the icon color for lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    // Only written on Android 5.0 and later.
		    androidNotification.color = Color.RED;
		}

		if (ringerActivate) {
			//vibrate and sound depending on the ringer mode
	    	AudioManager am;
	    	am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	    	// Silent adds nothing, vibrate mode adds only vibration, normal adds sound and
	    	// vibration; any other value leaves defaults unchanged.
	    	switch (am.getRingerMode()) {
	    	case AudioManager.RINGER_MODE_SILENT:
	    	  //nothing to do
	    	  break;
	    	case AudioManager.RINGER_MODE_VIBRATE:
	    		androidNotification.defaults |= Notification.DEFAULT_VIBRATE;
	    	  break;
	    	case AudioManager.RINGER_MODE_NORMAL:
	    		androidNotification.defaults |= Notification.DEFAULT_SOUND;
	    		androidNotification.defaults |= Notification.DEFAULT_VIBRATE;
	    	  break;
	    	}

	    	// The LED is set whenever ringerActivate is true, even in silent mode: red, on for 300
	    	// ms, off for 1000 ms.
	    	androidNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
	    	androidNotification.ledARGB = Color.RED;
	    	androidNotification.ledOffMS = 1000;
	    	androidNotification.ledOnMS = 300;
		}

    	contentView.setTextViewText(R.id.notification_title, title);
		contentView.setTextViewText(R.id.notification_text, message);
		// set time
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone( "Europe/Zurich" ) );
		cal.setTimeInMillis(DateFormatUtil.getCurrentTime());
		contentView.setTextViewText(R.id.notification_time, DateFormatUtil.formatDate(cal, DateFormatUtil.getAndroidDateFormat(mContext)) + " " + DateFormatUtil.formatTime(cal));
		// The timestamp is shown only for autocancel notifications, the opposite of the close
		// button.
		contentView.setViewVisibility(R.id.notification_time, autocancel? View.VISIBLE : View.GONE);
    	androidNotification.contentView = contentView;
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationID, androidNotification);
	}

    /**
     * closes a notification
     * @param mContext
     * @param notificationId
     */
    public static void closeNotification(Context mContext, int notificationId) {
    	// Cancels by id only, with no tag; cancelling an id that is not showing has no effect.
    	NotificationManager mNotificationManager =
			 (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificationId);
    }
}
