package ch.sbb.mobile.android.lib.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtil {

    private static final String TAG = "StringUtil";

    /**
     * Replaces every occurrence of pattern in src (literally, no regular expression).
     * 
     * @return the new string, or null when src is null
     */
    public static String replace(String src, String pattern, String with) {
        if (src == null) {
            return null;
        }
        // An empty pattern returns src unchanged. String.replace would otherwise insert the
        // replacement between every character, e.g. "a" becomes "xax".
        if (pattern == null || pattern.length() == 0) {
            return src;
        }
        // A null replacement deletes the matches.
        return src.replace(pattern, with == null ? "" : with);
    }

    /**
     * Reads the whole stream into a string (ISO-8859-1, byte for byte, as the raw dialog
     * files are) and closes it. Read errors are logged; the text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            // Reads until the end of the stream. On an error, the bytes already written to bos are
            // kept.
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read stream: " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
        try {
            // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or replaced.
            return bos.toString("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this branch is not expected to run.
            return bos.toString();
        }
    }

    /**
     * Joins the list with the separator, e.g. [a, b] with ";" gives "a;b". A null list gives "".
     */
    public static String listToString(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Lower case hex representation of the bytes, two digits per byte.
     */
    public static String convertByteArrayToHexString(byte[] bytes) {
        // A null array throws here; an empty one gives "".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift removes the sign extension, e.g. byte -1 gives "ff", not an
            // invalid digit.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
