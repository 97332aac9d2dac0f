package com.calnenix.mobile.analytics;

import android.util.Log;

/**
 * Logging for the Calnenix library; all messages go to android.util.Log under one tag.
 */
class WTLog
{
  private static final String TAG = "CalnenixAnalytics";

  protected static void e(String message)
  {
    // A null message is logged as "null".
    Log.e(TAG, String.valueOf(message));
  }

  protected static void e(String message, Throwable throwable)
  {
    Log.e(TAG, String.valueOf(message), throwable);
  }

  protected static void i(String message)
  {
    Log.i(TAG, String.valueOf(message));
  }

  protected static void d(String message)
  {
    // Written at debug level with no check of its own; callers decide what to log.
    Log.d(TAG, String.valueOf(message));
  }
}
