// Stand-in for Google Play Services' GoogleCloudMessaging (GCM client): registration answers a
// token made on this machine from the app's package and the sender ids; no message is sent anywhere.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** Returns a non-empty registration token for the given sender ids. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        // The token is built locally; the real call registers with GCM servers.
        StringBuilder token = new StringBuilder("standin-gcm-").append(context.getPackageName());
        for (String senderId : senderIds) {
            token.append('-').append(senderId);
        }
        return token.toString();
    }
}
