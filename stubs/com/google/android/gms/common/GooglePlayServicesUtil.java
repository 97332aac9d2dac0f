// Stand-in for Google Play Services' GooglePlayServicesUtil: answers the availability check
// (SUCCESS unless a test switches sAvailability), builds the error dialog for the update/enable
// states and gives the licence text.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Answer of {@link #isGooglePlayServicesAvailable(Context)}; a test may switch it.
     */
    public static int sAvailability = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored and the answer is the fixed field, SUCCESS by default; the real
        // check inspects Play services on the device.
        return sAvailability;
    }

    /**
     * Dialog telling the user what to do for the given status.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs a newer version of Google Play services. Please update it.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services, which are disabled. Please enable them.";
                break;
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services, which are not installed.";
                break;
            default:
                return null;
        }
        return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Licence text of the Play services libraries.
     */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services stand-in: no third-party open source software included.";
    }
}
