package ch.sbb.mobile.android.lib.adserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * A {@link CookieStore} that keeps its cookies in shared preferences, so that cookies set by a
 * server survive between the HTTP clients created for each request and across app restarts. Each
 * cookie is stored Java-serialized (hex encoded) under its name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String TAG = PersistentCookieStore.class.getSimpleName();
	private static final String COOKIE_PREFS = "CookiePrefsFile";
	private static final String COOKIE_PREFIX = "cookie_";

	private final SharedPreferences mCookiePrefs;
	// In-memory copy; it handles matching, replacing and expiry
	private final BasicCookieStore mCookies = new BasicCookieStore();

	public PersistentCookieStore(Context context) {
		// MODE_PRIVATE keeps the stored cookies readable by this app only.
		mCookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);

		// Load the cookies stored before; expired ones are dropped from the store
		for (Map.Entry<String, ?> entry : mCookiePrefs.getAll().entrySet()) {
			// Keys without the prefix and non-string values are skipped. Cookies that cannot be
			// decoded are dropped.
			if (entry.getKey().startsWith(COOKIE_PREFIX) && entry.getValue() instanceof String) {
				Cookie cookie = decodeCookie((String) entry.getValue());
				if (cookie != null) {
					mCookies.addCookie(cookie);
				}
			}
		}
		// This also removes the expired cookies from the preferences, not only from memory.
		clearExpired(new Date());
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// BasicCookieStore replaces a cookie with the same name, domain and path, and drops it
		// when it is already expired
		mCookies.addCookie(cookie);
		String key = getCookieKey(cookie);
		SharedPreferences.Editor editor = mCookiePrefs.edit();
		// A server expiring a cookie thus deletes its stored copy too.
		if (cookie.isExpired(new Date())) {
			editor.remove(key);
		} else {
			String encoded = encodeCookie(cookie);
			// If encoding fails, the cookie lives only in memory and the stored entry is left as
			// it is.
			if (encoded != null) {
				editor.putString(key, encoded);
			}
		}
		editor.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return mCookies.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		SharedPreferences.Editor editor = mCookiePrefs.edit();
		// The expired keys are collected before mCookies.clearExpired, because after it those
		// cookies are gone.
		for (Cookie cookie : mCookies.getCookies()) {
			if (cookie.isExpired(date)) {
				editor.remove(getCookieKey(cookie));
				removed = true;
			}
		}
		editor.commit();
		mCookies.clearExpired(date);
		return removed;
	}

	@Override
	public synchronized void clear() {
		mCookies.clear();
		SharedPreferences.Editor editor = mCookiePrefs.edit();
		for (String key : mCookiePrefs.getAll().keySet()) {
			if (key.startsWith(COOKIE_PREFIX)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	private static String getCookieKey(Cookie cookie) {
		// For example, the name "id", domain "host" and path "/" give "cookie_id@host/". A null
		// path is written as "null".
		return COOKIE_PREFIX + cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
	}

	private static String encodeCookie(Cookie cookie) {
		try {
			// The cookies parsed by HttpClient are BasicClientCookies, which are Serializable
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(cookie);
			oos.close();
			return toHex(bos.toByteArray());
		} catch (Exception e) {
			Log.w(TAG, "Cookie not stored: " + cookie.getName(), e);
			return null;
		}
	}

	private static Cookie decodeCookie(String encoded) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(fromHex(encoded)));
			Object cookie = ois.readObject();
			ois.close();
			return (Cookie) cookie;
		} catch (Exception e) {
			Log.w(TAG, "Stored cookie could not be read", e);
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lower-case digits per byte; for example, the byte -1 gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// An odd last character is ignored, and a non-hex pair throws, which decodeCookie turns
		// into null. For example, "0aff" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
