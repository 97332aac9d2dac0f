package ch.sbb.mobile.android.lib.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted; the result is part of the device name sent to the
 * ticketing server.
 */
public class RootUtil {

    private static final String[] SU_PATHS = new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/su", "/system/bin/.ext/.su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/data/local/su", "/system/app/Superuser.apk" };

    private static boolean isRooted() {
        String tags = Build.TAGS;
        // Builds signed with test keys count as rooted even without an su binary.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        // A single existing path from the list is enough.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return "rooted" or "not rooted"
     */
    public static String getRootString() {
        // The exact texts are sent within the device name, so changing them changes what the
        // server receives.
        return isRooted() ? "rooted" : "not rooted";
    }
}
