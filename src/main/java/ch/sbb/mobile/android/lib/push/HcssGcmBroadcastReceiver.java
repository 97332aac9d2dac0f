package ch.sbb.mobile.android.lib.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Routes every received push intent to HcssGcmService while holding a wake lock until the service
 * starts.
 */
public class HcssGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify that HcssGcmService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                HcssGcmService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success to the ordered broadcast sender.
        setResultCode(Activity.RESULT_OK);
    }
}
