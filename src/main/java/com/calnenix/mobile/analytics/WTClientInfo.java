package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Manages collected properties for properly identifying the digital data source for a report. These are collected
 * automatically by the library. Property keys carry the "wt." prefix to identify them as Calnenix standard keys.
 */
class WTClientInfo {

    /**
     * Filled once and reused; the same map instance is handed to every caller.
     */
    private static volatile Map<String, String> _deviceInfo = null;
    private static String _userAgent = "unknown";

    /**
     * Until this runs the user agent stays "unknown"; afterwards it reads
     * "CalnenixClientLibrary/3.0+(App_Android)".
     */
    protected static void initialize(Context context) {
        //make our initial device info call
        getClientInfo(context);
        String sdkVersion = getSdkVersionName();
        _userAgent = "CalnenixClientLibrary/" + sdkVersion + "+(App_Android)";
    }

    /**
     * Return any digital data client properties that are relevant to the current activity. Failures in getting
     * various client properties are caught and logged, and the property is then reported as "unknown".
     *
     * @param context Context so that we can retrieve digital info
     * @return some digital data client properties
     */
    protected static synchronized Map<String, String> getClientInfo(Context context) {
        // The fixed keys are read only on the first call, with that call's context; later locale
        // or screen changes are not picked up.
        if (_deviceInfo == null) {
            _deviceInfo = new HashMap<String, String>();
            _deviceInfo.put("wt.co", "yes");
            _deviceInfo.put("wt.dm", getDeviceModel());
            _deviceInfo.put("wt.os", getOsVersion());
            _deviceInfo.put("wt.av", WTPackageUtils.getPackageVersion(context));
            _deviceInfo.put("wt.a_nm", getApplicationName(context));
            _deviceInfo.put("wt.a_dc", getSimOperatorName(context));
            _deviceInfo.put("wt.ul", getLocaleLanguage());
            _deviceInfo.put("wt.uc", getLocaleCountry());
            _deviceInfo.put("wt.sr", getScreenResolution(context));
            _deviceInfo.put("wt.sdk_v", getSdkVersionName());
        }

        // Keys here have the potential to be different each time
       _deviceInfo.put("wt.ct", getConnectionType(context));
        _deviceInfo.put("wt.g_co", getCountryCode(context));

        // The wt.ct and wt.g_co values above are rewritten on every call into this shared map, so
        // earlier holders of it see them change.
        return _deviceInfo;
    }

    /**
     * @return device model
     */
    private static String getDeviceModel() {
        String model = null;
        try {
            model = android.os.Build.MODEL;
            if (!WTUtils.isEmpty(model)) {
                String manufacturer = android.os.Build.MANUFACTURER;
                // The check is case-sensitive: maker "acme" and model "X1" give "ACME X1", but
                // model "Acme X1" also gets the prefix.
                if (manufacturer != null && !model.startsWith(manufacturer)) {
                    model = manufacturer.toUpperCase() + " " + model;
                }

            }
        } catch (Exception ex) {
            WTLog.e("Exception fetching device model. ", ex);
        }
        // Every getter falls back to "unknown", so no collected key holds null or an empty string.
        if (WTUtils.isEmpty(model)) {
            model = "unknown";
        }
        return model;
    }

    /**
     * @return OS version
     */
    private static String getOsVersion() {
        String os = null;
        try {
            os = android.os.Build.VERSION.RELEASE;
        } catch (Exception ex) {
            WTLog.e("Exception fetching OS version. ", ex);
        }
        if (WTUtils.isEmpty(os)) {
            os = "unknown";
        }
        return os;
    }

    /**
     * @param context Context so that we can retrieve digital info
     * @return name of the SIM operator, or of the network operator if the SIM gives none
     */
    private static String getSimOperatorName(Context context) {
        String simOperatorName = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // A separate try lets a failed SIM read still fall through to the network operator
            // name.
            try {
                simOperatorName = telephonyManager.getSimOperatorName();
            } catch (Exception ignored) {}

            // An empty SIM name, as without a SIM, falls back to the network operator.
            if (WTUtils.isEmpty(simOperatorName)) {
                simOperatorName = telephonyManager.getNetworkOperatorName();
            }

        } catch (Exception ex) {
            WTLog.e("Exception getting SIM operator", ex);
        }
        if (WTUtils.isEmpty(simOperatorName)) {
            simOperatorName = "unknown";
        }
        return simOperatorName;
    }

    /**
     * @param context Context so that we can retrieve digital info
     * @return human-readable name of application
     */
    protected static String getApplicationName(Context context) {
        String applicationName = null;
        try {
            // labelRes is 0 when the label is a literal string; getString then throws and the
            // PackageManager label is used instead.
            int labelRes = context.getApplicationInfo().labelRes;
            applicationName = context.getString(labelRes);
        } catch (Exception ex) {
            WTLog.e("Error determining application id from label resource");
        }

        if (WTUtils.isEmpty(applicationName)) {
            try {
                PackageManager pm = context.getPackageManager();
                applicationName = pm.getApplicationLabel(context.getApplicationInfo()).toString();
            } catch (Exception ex2) {
                WTLog.e("Error determining application id from application info label");
            }
        }

        if (WTUtils.isEmpty(applicationName)) {
            applicationName = "unknown";
        }

        return applicationName;
    }

    /**
     * @return human-readable device locale language
     */
    private static String getLocaleLanguage() {
        String language = null;
        try {
            Locale locale = Locale.getDefault();
            // The name is rendered in the default locale itself, so a German default gives
            // "Deutsch".
            language = locale.getDisplayLanguage();
        } catch (Exception ex) {
            WTLog.e("Error determining user locale language", ex);
        }
        if (WTUtils.isEmpty(language)) {
            language = "unknown";
        }
        return language;
    }

    /**
     * @return human-readable device locale country
     */
    private static String getLocaleCountry() {
        String country = null;
        try {
            Locale locale = Locale.getDefault();
            country = locale.getDisplayCountry();
        } catch (Exception ex) {
            WTLog.e("Error determining user locale country", ex);
        }
        if (WTUtils.isEmpty(country)) {
            country = "unknown";
        }
        return country;
    }

    /**
     * @param context Context so that we can retrieve digital info
     * @return screen resolution in the string format of "WIDTHxHEIGHT"
     */
    private static String getScreenResolution(Context context) {
        String screenResolution = null;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Zero or negative dimensions are reported as "unknown"; otherwise e.g. "1080x1920".
            if (displayMetrics.widthPixels > 0 && displayMetrics.heightPixels > 0) {
                screenResolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
            }
        } catch (Exception ex) {
            WTLog.e("Error determining screen resolution", ex);
        }
        if (WTUtils.isEmpty(screenResolution)) {
            screenResolution = "unknown";
        }
        return screenResolution;
    }

    /**
     * @param context Context so that we can retrieve digital info
     * @return Human-readable network connection type
     */
    private static String getConnectionType(Context context) {
        String connectionType = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network yields "unknown"; a mobile link gives e.g. "MOBILE LTE", Wi-Fi
            // with an empty subtype gives "WIFI ".
            if (networkInfo != null) {
                connectionType = networkInfo.getTypeName() + " " + networkInfo.getSubtypeName();
            }
        } catch (Exception ex) {
            WTLog.e("Error determining connection type", ex);
        }
        if (WTUtils.isEmpty(connectionType)) {
            connectionType = "unknown";
        }
        return connectionType;
    }

    /**
     * @param context Context so that we can retrieve digital info
     * @return the country code of the current carrier connection
     */
    private static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Empty when the device is not registered on a network, which then becomes "unknown".
            countryCode = telephonyManager.getNetworkCountryIso();
        } catch (Exception ex) {
            WTLog.e("Error determining country code", ex);
        }
        if (WTUtils.isEmpty(countryCode)) {
            countryCode = "unknown";
        }
        return countryCode;
    }

    /**
     * Our app's user agent
     *
     * @return user agent
     */
    protected static String getUserAgent() {
        return _userAgent;
    }

    /**
     * Our SDK version name
     *
     * @return sdk version name
     */
    protected static String getSdkVersionName() {
        // Fixed value used both for wt.sdk_v and inside the user agent.
        return "3.0";
    }

}
