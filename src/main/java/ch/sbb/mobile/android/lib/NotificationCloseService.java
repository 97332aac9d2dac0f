/*
 * Cancels a notification when its close button is clicked: the button's PendingIntent starts this
 * service, which reads the id extra and passes it to NotificationCenter.closeNotification.
 */
package ch.sbb.mobile.android.lib;

import android.app.IntentService;
import android.content.Intent;

public class NotificationCloseService extends IntentService {

    static final String EXTRA_NOTIFICATION_ID = "notificationId";

    public NotificationCloseService() {
        // The name labels the worker thread on which onHandleIntent runs.
        super("NotificationCloseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationCenter.closeNotification(getApplicationContext(),
                intent.getIntExtra(EXTRA_NOTIFICATION_ID, NotificationCenter.NOTIFICATION_ID_TICKET));
    }

}
