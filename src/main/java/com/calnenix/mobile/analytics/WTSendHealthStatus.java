package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

/**
 * Tells whether sending data is sensible now: a network must be connected and the battery must
 * not be low (below 15 percent while not charging). When the battery state is unknown it counts
 * as not low.
 */
class WTSendHealthStatus
{
  private static final int LOW_BATTERY_PERCENT = 15;

  private final Context _context;

  protected WTSendHealthStatus(Context context)
  {
    // The application context is kept, so no activity is held. The given context is the fallback.
    _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /**
   * @return true if a network is connected and the battery is not low
   */
  protected boolean isOk()
  {
    return isNetworkConnected() && !isBatteryLow();
  }

  private boolean isNetworkConnected()
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Without a connectivity service, the device counts as offline.
    if (connectivityManager == null)
      return false;

    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

  private boolean isBatteryLow()
  {
    // The sticky battery broadcast; registering with a null receiver only reads it
    Intent battery = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery == null)
      return false;

    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    // An unknown level or scale, or a plugged-in device, counts as not low.
    if (level < 0 || scale <= 0 || plugged != 0)
      return false;

    // Integer division rounds down. Level 29 of scale 200 gives 14, which is low; 30 of 200 gives
    // 15, which is not low.
    return (level * 100 / scale) < LOW_BATTERY_PERCENT;
  }
}
