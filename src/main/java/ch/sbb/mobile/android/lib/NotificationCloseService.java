package ch.sbb.mobile.android.lib;

import android.app.IntentService;
import android.content.Intent;

/**
 * Handles the notification close button.
 */
public class NotificationCloseService extends IntentService {

    public NotificationCloseService() {
        super("NotificationCloseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Always cancels id 3000, NOTIFICATION_ID_TICKET, whatever the intent holds.
        NotificationCenter.closeNotification(getApplicationContext(), NotificationCenter.NOTIFICATION_ID_TICKET);
    }

}
