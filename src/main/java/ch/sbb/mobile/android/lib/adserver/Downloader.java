/*
 * Static helpers that fetch HTTP and HTTPS resources. getData sends a GET and postData sends an
 * XML POST, each through a new Apache DefaultHttpClient with a PersistentCookieStore built from
 * the context and attached per request; both return the raw response stream, or null when the
 * request could not be made or failed. getBin builds on getData and reads the whole body into a
 * byte array. getDataPinning uses HttpsURLConnection with the socket factory from
 * CheckX509TrustManager instead, and reports failures as string codes in a DownloaderResult rather
 * than as null.
 */
package ch.sbb.mobile.android.lib.adserver;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.soap.CheckX509TrustManager;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;

public class Downloader {

	public static final String TAG = Downloader.class.getSimpleName();
	/**
	 * Timeout presets in milliseconds, the unit the connection timeout setters below expect: 3 s,
	 * 30 s and 90 s.
	 */
	public static final int TIMEOUT_SHORT = 3 * 1000;
	public static final int TIMEOUT_LONG = 30 * 1000;
	public static final int TIMEOUT_VLONG = 90 * 1000;

	/**
	 * Returns the full response body of a GET on link, or null if getData gave no stream or
	 * reading failed part way; a null useragent falls back to EnvironmentUtil's user agent for the
	 * context.
	 */
	public static byte[] getBin(String link, Context context, int connectionTimeOut, String useragent) {
		byte[] bDownload = null;

		String userAgent = (useragent != null) ? useragent : EnvironmentUtil.getUserAgent(context);
	    InputStream hes = getData(link, context, connectionTimeOut, userAgent);
        if (hes != null) {
            BufferedInputStream in = new BufferedInputStream(hes);
            int current = 0;
            // The buffer starts at 1024 bytes and grows as bytes are appended, so the body size is
            // not limited by this capacity.
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            try {
                // Reads one byte at a time until read() returns -1 at end of stream; the
                // BufferedInputStream wrapper keeps each read() from going to the network stream
                // directly.
                while ((current = in.read()) != -1) {
                    baf.append((byte) current);
                }
                // Only reached when the whole stream was read; after an IOException bDownload
                // stays null, so callers never get a partial body.
                bDownload = baf.toByteArray();
            } catch (IOException e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
            }
        }

		return bDownload;
	}
	
	/**
	 * Posts postBody as UTF-8 XML to link and returns the response body stream. It returns null if
	 * link is null or not http(s), if the response has no entity, or on any exception or
	 * OutOfMemoryError. A null postBody throws inside the try and is caught, so it also gives
	 * null.
	 */
	public static InputStream postData(String link, String postBody, Context context, int connectionTimeOut, String userAgent) {
		InputStream hes = null;

 		HttpClient httpClient = new DefaultHttpClient();
        // Create a local instance of cookie store
        CookieStore cookieStore = new PersistentCookieStore(context);
		
        // Set some other httpClient params
 		HttpParams params = httpClient.getParams();
 		params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
 		// The POST uses the RFC 2109 cookie policy, while getData uses browser compatibility.
 		params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109 );
 		params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
 		// Only the connection timeout is set in this method; getData also sets the socket timeout.
 		HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);

		if(link != null && (link.startsWith("http://") || link.startsWith("https://"))) {

			HttpPost httppost = new HttpPost(link);
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContentType("application/xml");
			
			try {
				byte[] bytes = postBody.getBytes("UTF-8");
				entity.setContent(new ByteArrayInputStream(bytes));
				// The length is the UTF-8 byte count, not the character count, so a body such as
				// "é" is sent with length 2.
				entity.setContentLength(bytes.length);
				httppost.setEntity(entity);
				
				//use the cookie Store when calling getData and postData
				HttpContext localContext = new BasicHttpContext();
			    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);			    
			    HttpResponse response = httpClient.execute(httppost,localContext);
			    HttpEntity responseEntity = response.getEntity();
			    if(responseEntity == null) {
			        hes = null;
			    } else {
				    hes = responseEntity.getContent();
			    }
			} catch (ClientProtocolException e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			} catch (IOException e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			} catch (Exception e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			} catch (OutOfMemoryError e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			}
		}
		
		return hes;
	}

	/**
	 * Same flow as postData but with a GET and the browser compatibility cookie policy. The
	 * connection timeout value is also used as the socket read timeout, so a stalled read gives up
	 * after the same time. The result is null for an unusable link, a missing entity, or any
	 * caught failure.
	 */
	public static InputStream getData(String link, Context context, int connectionTimeOut, String userAgent) {
		InputStream hes = null;
		HttpContext localContext;

 		HttpClient httpClient = new DefaultHttpClient();
         // Create a local instance of cookie store
        CookieStore cookieStore = new PersistentCookieStore(context);
		
        // Set some other httpClient params
 		HttpParams params = httpClient.getParams();
 		params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
 		params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
 		params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
 		HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);
 		HttpConnectionParams.setSoTimeout(params, connectionTimeOut);

		if(link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
			HttpGet httpget = new HttpGet(link);

			try {
				//use the cookie Store when calling getData and postData
				localContext = new BasicHttpContext();
			    localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			    
				HttpResponse response = httpClient.execute(httpget,localContext);
					
				HttpEntity entity = response.getEntity();
		    	if(entity == null) {
		    		hes = null;
		    	} else {
		    		// Request, cookie and response header logging runs only when this class's tag
		    		// is loggable at debug level; the stack traces below depend on the "sbbmobile"
		    		// tag instead.
		    		if(Log.isLoggable(TAG, Log.DEBUG)) {
			    		Log.d(TAG, "Request: " + link);	
			    		List<Cookie> cookies = cookieStore.getCookies();
			    		for (Cookie cookie : cookies) {
			    			Log.d(TAG, "Request Header: " + cookie.getName() + " " + cookie.getValue());
						}
			    		Header h[] = response.getAllHeaders();
			    		for (int i = 0; i < h.length; i++) {
				    		Log.d(TAG, "Reposne Header: " + h[i].getName() + " " + h[i].getValue());
						}
					}
			    	hes = entity.getContent();
		    	}
			} catch (ClientProtocolException e) {				
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			} catch (IOException e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			} catch (Exception e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			} catch (OutOfMemoryError e) {
				if(Log.isLoggable("sbbmobile", Log.DEBUG))
					e.printStackTrace();
			}
		}
		
		return hes;
	}
	
	/**
	 * Key under which an error code such as DownloaderResult.getErrorCode() can be stored.
	 */
	public static final String BUNDLE_ERROR_CODE = "ERROR_CODE";
	
	/**
	 * Holds the result of getDataPinning. On a 200 response the stream is set and errorCode is
	 * null. On every other outcome the stream is null and errorCode holds a code.
	 */
	public static class DownloaderResult {
		private final InputStream is;
		private final String errorCode;

		/**
		 * Package-private, so only code in this package creates results.
		 */
		DownloaderResult(InputStream is, String errorCode) {

			this.is = is;
			this.errorCode = errorCode;
		}

		public InputStream getInputStream() {
			return is;
		}

		public String getErrorCode() {
			return errorCode;
		}
	}

	/**
	 * Fetches the link over HTTPS using the pinning SSL socket factory.
	 */
	public static  DownloaderResult getDataPinning(String link,  int connectionTimeOut, String userAgent ) {

		InputStream is = null;
		String errorCode = null;
		
		// Each failure maps to a fixed code. The specific IOException subclasses are caught before
		// IOException so that they get their own codes. For example, a null or malformed link
		// throws MalformedURLException and falls through to IOException, giving "106". A plain
		// http link fails the cast to HttpsURLConnection and gives "207" through the Exception
		// branch.
		try {
			URL url = new URL(link);
			HttpsURLConnection httpsUrlConnection;

			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			// The socket factory replaces the default one for this connection only, so certificate
			// checks are whatever CheckX509TrustManager's factory applies.
			httpsUrlConnection.setSSLSocketFactory(CheckX509TrustManager
					.getSSLSocketFactory());
			httpsUrlConnection.setRequestMethod("GET");
			httpsUrlConnection.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			httpsUrlConnection.setRequestProperty("User-Agent", userAgent);
			httpsUrlConnection.setConnectTimeout(connectionTimeOut);
			httpsUrlConnection.setDoOutput(true);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.connect(); // Open connection
			// Only status 200 counts as success. Any other status, including other 2xx codes,
			// gives a code of "201." plus the status, for example "201.404".
			if (httpsUrlConnection.getResponseCode() == 200) {
				is = httpsUrlConnection.getInputStream();
			} else {
				Log.w("Downlaoder","HTTP Status:"+httpsUrlConnection.getResponseCode()+" URL:"+link );
				errorCode="201."+httpsUrlConnection.getResponseCode();
			}
		} catch (SSLException e) { // SSL negotiation fails
			errorCode="9";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (HttpResponseException e) {
			errorCode="102";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (SocketTimeoutException e) {
			errorCode="103";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			errorCode="104";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (SocketException e) {
			errorCode="103";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (UnknownHostException e) {
			errorCode="105";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			errorCode="204";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (ClientProtocolException e) {
			errorCode="205";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (IllegalStateException e) {
			errorCode="206";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (IOException e) {
			errorCode="106";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (Exception e) {
			errorCode="207";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		} catch (OutOfMemoryError e) {
			errorCode="502";
			if(Log.isLoggable("sbbmobile", Log.DEBUG))
				e.printStackTrace();
		}
		return new DownloaderResult(is,errorCode);
	}	
}
