package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Utility class for getting information from the Android package's manifest file.
 */
class WTPackageUtils
{
  /**
   * Attempts to read versionCode from the Android package's manifest.
   * If the version code cannot be found, null is returned.
   * 
   * @param context
   * @return
   */
  protected static String getPackageVersion(Context context)
  {
    String returnValue = null;
    
    try
    {
      // A NameNotFoundException leaves the result null.
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // versionCode is the manifest's integer version, returned as text.
      returnValue = String.valueOf(pi.versionCode);
    }
    catch (PackageManager.NameNotFoundException e) { }
    
    return returnValue;
  }
  
}
