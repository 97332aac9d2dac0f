/*
 * Sends a signed XML subscription request by HTTP POST and turns the outcome into a
 * ServerResponse. send picks the endpoint from the B2B flag and the environment name, signs the
 * body with HcssRequestUtils.hashSha256 and HCSS_KEY, posts it, then classifies either the HTTP
 * status or the thrown exception, with handleError building the result for exceptions. Only an SSL
 * failure repeats the attempt, moving on to the next entry of the base URL list. The caller
 * receives the open response body stream.
 */
package ch.sbb.mobile.android.lib.push;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HcssRequest {

	private static final String TAG = "PushRequest";

	static final int MAX_NUM_ABOS = 4;
	
	static final int SERVICE_NOT_READY = 1001;
	
	static final int ABO_UPDATE_NOT_POSSIBLE = 1002;
	static final int DEVICE_NOT_READY_1 = 0;
	static final int DEVICE_NOT_READY_2 = 6;
	
	static final int ABO_ALREADY_EXIST = 3;

	static final String URL_APPENDIX_B2C = "/hcss/b2c/v1/subscription";
	static final String URL_APPENDIX_B2B = "/hcss/b2b/v1/subscription";

	static final String PUSH_DEMO_B2C_URL = "http://demo.example/hcssproxy/subscription";
	static final String PUSH_DEMO_B2B_URL = "http://demo.example/hcssproxy-b2b/subscription";

	static final String PUSH_NEWPROD_B2C_URL = "http://prod.example/hcssproxy/subscription";
	static final String PUSH_NEWPROD_B2B_URL = "http://prod.example/hcssproxy-b2b/subscription";

	/**
	 * Result of one send: response holds the body stream, unzipped when the server sends gzip, or
	 * null after an exception; errorCode is set to "HTTP.<status>" for non-200 replies.
	 */
	public static class ServerResponse {

		public static enum STATUS {
			OK, ERROR_SERVER, ERROR_CLIENT, ERROR_SSL, UPDATE_REQURIED
		}

		public InputStream response;
		public STATUS type;
		public String errorCode;

	}
	
	/**
	 * Passed with the body to hashSha256; the resulting hash is sent in the X-HCSS-SEC header.
	 */
	static final String HCSS_KEY = "HCSS_KEY_PLACEHOLDER";
	static final String HCSS_ENCODING = "UTF-8";

	/**
	 * Blocks for the whole network round trip, up to four minutes per connect and per read, so on
	 * Android it must not run on the main thread.
	 */
	public ServerResponse send(String request, Context context) {
		System.setProperty("http.keepAlive", "false");
		String[] urlBases = EnvironmentUtil.getFastrackBaseUrl(context);
		// Selects the base URL for each attempt; test and prod use fixed URLs, so only the other
		// environments read urlBases here.
		int connectionIndex = 0;
		ServerResponse resp = new ServerResponse();
		String hash = HcssRequestUtils.hashSha256(request, HCSS_KEY,
				HCSS_ENCODING);
		
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d(TAG, "HASH: " + hash);
			Log.d(TAG, "Request:" + request);
		}
		// on SSL errors the request is repeated with the next base URL
		do {
			String url;

			// The B2B flag picks the B2B or B2C path, and the environment name picks a fixed demo
			// or production URL, or the current base URL plus the path appendix.
			if (EnvironmentUtil.isB2B(context)) {
				if ("test".equals(EnvironmentUtil.getEnvironmentName(context))) {
					url = PUSH_DEMO_B2B_URL;
				} else if ("prod".equals(EnvironmentUtil
						.getEnvironmentName(context))) {
					url = PUSH_NEWPROD_B2B_URL;
				} else {
					url = urlBases[connectionIndex] + URL_APPENDIX_B2B;
				}
			} else {
				if ("test".equals(EnvironmentUtil.getEnvironmentName(context))) {
					url = PUSH_DEMO_B2C_URL;
				} else if ("prod".equals(EnvironmentUtil
						.getEnvironmentName(context))) {
					url = PUSH_NEWPROD_B2C_URL;
				} else {
					url = urlBases[connectionIndex] + URL_APPENDIX_B2C;
				}
			}

			// Reset on every attempt: after an SSL failure type is still ERROR_SSL, and a reply
			// without an entity would otherwise leave it set and loop again.
			resp.response = null;
			resp.type = ServerResponse.STATUS.OK;
			
			HttpClient httpclient;
			
			httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			// 240000 ms is four minutes, applied both to opening the connection and to each socket
			// read.
			HttpConnectionParams.setConnectionTimeout(httpParams, 240000);
			HttpConnectionParams.setSoTimeout(httpParams, 240000);
			HttpProtocolParams.setUseExpectContinue(httpclient.getParams(),false);
			System.setProperty("http.keepAlive", "false");
			
			HttpPost  httppost = new HttpPost(url);
			HttpProtocolParams.setContentCharset(httpclient.getParams(), HCSS_ENCODING);
			HttpProtocolParams.setHttpElementCharset(httpclient.getParams(), HCSS_ENCODING);
			String errorCode;
			try {
                
                httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
                httppost.setHeader("X-HCSS-SEC", hash);
                
                httppost.setEntity(new StringEntity(request, "UTF-8" ));
                
     
                HttpResponse response =  httpclient.execute(httppost);
                
                if(response!=null && response.getEntity()!=null){
                
                    // A gzip Content-Encoding header is honoured by wrapping the raw entity
                    // stream, so callers always read plain bytes.
                    if(response.getEntity().getContentEncoding()!=null && "gzip".equals(response.getEntity().getContentEncoding().getValue())){
                        response.getStatusLine().getStatusCode();
                        response.getStatusLine().getReasonPhrase();
                        resp.response = new GZIPInputStream(response.getEntity().getContent());
                    }
                    else{
                        response.getStatusLine().getStatusCode();
                        response.getStatusLine().getReasonPhrase();
                        resp.response =  response.getEntity().getContent();
                    }
                    

                    int httpCode = response.getStatusLine().getStatusCode();
                    String httMsg = response.getStatusLine().getReasonPhrase();

                    // Only 200 counts as OK. For example, 404 gives UPDATE_REQURIED with errorCode
                    // "HTTP.404", 400 gives ERROR_CLIENT with "HTTP.400", and 500 gives
                    // ERROR_SERVER with "HTTP.500".
                    if(httpCode == 400){
                    	resp.type = ServerResponse.STATUS.ERROR_CLIENT;
	       				 resp.errorCode = "HTTP." + httpCode;
                    }else if (httpCode == 200) {
	       				 resp.type = ServerResponse.STATUS.OK;
					}else if(httpCode == 404) {
						resp.type = ServerResponse.STATUS.UPDATE_REQURIED;
						resp.errorCode = "HTTP." + httpCode;
					} else {
	       				 resp.type = ServerResponse.STATUS.ERROR_SERVER;
	       				 resp.errorCode = "HTTP." + httpCode;
	   				}

					if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
						Log.d(TAG, "Request to " + url
								+ " finished with Code " + httpCode + " and msg "
								+ httMsg);
					}
                }

			} catch (SSLException e) {
				// SSLException is caught before its superclass IOException. The type is set after
				// handleError because handleError always returns ERROR_CLIENT, and only ERROR_SSL
				// keeps the loop going.
				errorCode = "9";
				resp = handleError(e, errorCode);
				resp.type = ServerResponse.STATUS.ERROR_SSL;
			} catch (HttpResponseException e) {
				// HttpResponseException extends ClientProtocolException, so this catch must come
				// before that one to be reached.
				errorCode = "102";
				resp = handleError(e, errorCode);
			} catch (SocketTimeoutException e) {
				errorCode = "103";
				resp = handleError(e, errorCode);
			} catch (ConnectTimeoutException e) {
				errorCode = "104";
				resp = handleError(e, errorCode);
			} catch (SocketException e) {
				errorCode = "107";
				resp = handleError(e, errorCode);
			} catch (UnknownHostException e) {
				errorCode = "105";
				resp = handleError(e, errorCode);
			} catch (UnsupportedEncodingException e) {
				errorCode = "204";
				resp = handleError(e, errorCode);
			} catch (ClientProtocolException e) {
				errorCode = "205"; // httpClient reaction
				resp = handleError(e, errorCode);
			} catch (IllegalStateException e) {
				errorCode = "206";
				resp = handleError(e, errorCode);
			} catch (IOException e) {
				// Catches the remaining I/O errors not matched by the more specific catches above.
				errorCode = "106";
				resp = handleError(e, errorCode);
			} catch (Exception e) {
				errorCode = "207";
				resp = handleError(e, errorCode);
			} finally {
				try {
					// Runs after every attempt, whether it succeeded or failed; a failure while
					// cleaning up is ignored so that it cannot replace the result.
					httpclient.getConnectionManager().closeExpiredConnections();
				} catch (Exception e) {
					// no op
				}
			}
			// Example with two base URLs: an SSL error on index 0 moves to index 1, and a second
			// SSL error raises the index to 2, which ends the loop and returns ERROR_SSL.
			connectionIndex++;

		} while (resp.type == ServerResponse.STATUS.ERROR_SSL && urlBases != null
				&& connectionIndex < urlBases.length);
		

		return resp;

	}

	/**
	 * Returns a fresh response with a null stream and type ERROR_CLIENT, whatever the exception
	 * was; the stack trace is printed only when debug logging is enabled.
	 */
	private ServerResponse handleError(Exception e, String errorCode) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG) && e != null)
			e.printStackTrace();

		ServerResponse resp = new ServerResponse();
		resp.type = ServerResponse.STATUS.ERROR_CLIENT;
		resp.response = null;

		return resp;
	}

}
