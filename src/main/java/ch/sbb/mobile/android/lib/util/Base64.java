package ch.sbb.mobile.android.lib.util;

import java.io.IOException;

/**
 * Base64 decoding of server data (e.g. the ticket's QR code image).
 */
public class Base64 {

    /**
     * Decodes standard Base64; line breaks and other whitespace are ignored.
     * 
     * @throws IOException
     *             if the text is no valid Base64
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Wrapped so that bad input arrives as the declared checked IOException, not as an
            // unchecked exception.
            throw new IOException("Invalid Base64 data: " + e.getMessage());
        }
    }
}
