/*
 * Posts a SOAP XML string over HTTP and hands the response body to one of two SAX content handlers
 * from the caller: the success handler for status 200, the failure handler for status 500. Each
 * attempt targets baseUrl[chosenUrl] plus the URL extension. Every error handler advances
 * chosenUrl, but only an SSL failure makes the loop retry at the next URL. Codes gathered per
 * endpoint in mErrorMsgCollector build the error id placed in errorMsg. chosenUrl, the collector
 * and mHeaders persist across calls on one instance.
 */
package ch.sbb.mobile.android.lib.soap;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.ErrorCodes;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Klasse für generische SOAP Anfragen.
 * 
 */
public class SoapRequest {

	/**
	 * Connect and socket timeout in milliseconds: 240000 ms is four minutes.
	 */
	static final int TIMEOUT = 240000;

	/**
	 * Index into baseUrl of the endpoint to contact; error handlers increment it and nothing
	 * resets it, so a later call on the same instance starts where the last one stopped.
	 */
	private int chosenUrl = 0;
	/**
	 * Holds a status code until an error replaces it with a formatted message: 301 before a
	 * response is handled, 302 after a parsed 200, 303 after a parsed 500.
	 */
	private String errorMsg = "301";

	/** Sammlung von Fehlercodes waehrend des Zugriffs auf die verschiedenen URLs des Services */
	private final HashMap<String, String> mErrorMsgCollector = new HashMap<String, String>();

	/**
	 * Candidate endpoints, tried in index order.
	 */
	private final String[] baseUrl;
	private final Context context;

	/**
	 * Appended to each base URL and also sent as the SOAPAction header; empty for the fixed-URL
	 * constructor.
	 */
	private final String urlextension;
	/**
	 * All headers of the last response that had an entity; null until then.
	 */
	private Header[] mHeaders = null;

	/**
	 * hasAuthorization looks only at username, so password is used only when username is not
	 * blank.
	 */
	private final String username;
	private final String password;

	/** Konstruktor mit einer festen URL, ohne Authentisierung */
	public SoapRequest(String url, Context context) {
		// A one-element array, so the retry loop makes at most one attempt from index 0.
		this.baseUrl = new String[] { url };
		urlextension = "";
		username = null;
		password = null;
		this.context = context;
	}

	/** Konstruktor */
	public SoapRequest(String urlextension, String username, String password, Context context) {
		// Endpoints come from the Fastrack base URL list, so an SSL failure can move on to the
		// next of them.
		this.baseUrl = EnvironmentUtil.getFastrackBaseUrl(context);
		// The v9 prefix is used only when isProd is false while the environment name is still
		// "prod"; every other case gets /mct/ft/.
		if(!EnvironmentUtil.isProd(context) && "prod".equals(EnvironmentUtil.getEnvironmentName(context))){
			this.urlextension = "/mct/v9/ft/" + urlextension;
		}else{
			this.urlextension = "/mct/ft/" + urlextension;
		}
		this.username = username;
		this.password = password;
		this.context = context;
	}

	/**
	 * Aufruf des Services mit SoapContent und HTTP Headern. Dem Service können ueber das HashMap Header uebergeben werden. Wird null uebergeben, so
	 * werden keine zusaetzlichen Header gesetzt. Danach wird eine Resutat Code zurückgegeben. "ERROR_*" entspricht einem Fehler
	 * 
	 * @param soapcontent
	 * @param headers
	 * @param successHandler
	 * @param failureHandler
	 */
	public RequestResult sendSoapRequest(String soapcontent, HashMap<String, String> headers, ContentHandler successHandler, ContentHandler failureHandler) {

		RequestResult requestResult = RequestResult.SUCCESS;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.setRedirectHandler(EnvironmentUtil.getRedirectHandler());

		// Wir setzen den Connecttimeout sehr hoch
		HttpParams params = httpclient.getParams();
		if (params != null) {
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		}
		// Sets a process-wide system property, not a setting of this client.
		System.setProperty("http.keepAlive", "false");

		// With three base URLs and an SSL failure on each, chosenUrl goes 0, 1, 2, 3 and the call
		// returns ERROR_SSL.
		do {
			HttpPost httppost = new HttpPost(baseUrl[chosenUrl] + this.urlextension);

			try {
				// Reset on each pass so a retry does not carry over the previous endpoint's
				// result. If execute yields no response or no entity, no branch below runs and the
				// call ends with SUCCESS and 301.
				requestResult = RequestResult.SUCCESS;
				errorMsg = "301";
				HttpResponse response = null;

				// Im HTTP metaheader übergeben wir auf jedenfall den Content Type, UTF-8 encoding und return value als XML
				BasicHttpEntity postEntity = new BasicHttpEntity();
				postEntity.setContentType("text/xml; charset=UTF-8");

				// Sends the language code twice, joined by a hyphen, e.g. de-de for a German
				// default locale.
				httppost.setHeader("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getLanguage());
				httppost.setHeader("Accept-Encoding", "gzip");
				httppost.setHeader("Accept", "application/xml");
				httppost.setHeader("SOAPAction", urlextension);

				if (hasAuthorization()) {
					UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
					// Builds a Basic header from the credentials encoded as UTF-8; false selects
					// Authorization rather than Proxy-Authorization.
					Header authorizationHeader = BasicScheme.authenticate(credentials, "UTF-8", false);
					httppost.addHeader(authorizationHeader);
				}

				// addHeader appends, so a caller header whose name was already set above is sent
				// twice rather than replaced.
				if (headers != null) {
					for (String headerName : headers.keySet()) {
						httppost.addHeader(headerName, headers.get(headerName));
					}
				}

				ByteArrayOutputStream outSream = new ByteArrayOutputStream();
				Writer writeBufWrtr = new OutputStreamWriter(outSream);
				// Fills the empty bemerkung element with this attempt's base URL; content without
				// that exact empty element is sent unchanged.
				String replacedSoapcontent = soapcontent.replace("<bemerkung></bemerkung>", "<bemerkung>" + baseUrl[chosenUrl] + "</bemerkung>");
				writeBufWrtr.write(replacedSoapcontent);
				writeBufWrtr.close();

				byte[] content = outSream.toByteArray();

				postEntity.setContent(new ByteArrayInputStream(content));
				// The length is the byte count after encoding, which exceeds the character count
				// for non-ASCII text.
				postEntity.setContentLength(content.length);

				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d("SoapRequest", "Contacting..... " + baseUrl[chosenUrl]);
				}

				httppost.setEntity(postEntity);

				if (httpclient != null) {
					response = httpclient.execute(httppost);
				}

				// Connection ist nun offen. Auf keinen Fall eine "return" oder "break" ohne httppost.abort()
				// oder einen anderen wege die connection zu schliessen

				if (response != null && response.getEntity() != null) {

					if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
						Log.d("SoapRequest", "Success while contacting " + baseUrl[chosenUrl]);
					}

					String httMsg;
					int httpCode;
					InputStream inStrm;

					// Status and reason are read the same way in both branches. Only the body
					// stream differs: it is gunzipped when the entity declares gzip encoding.
					if (response.getEntity().getContentEncoding() != null && "gzip".equals(response.getEntity().getContentEncoding().getValue())) {
						httpCode = response.getStatusLine().getStatusCode();
						httMsg = response.getStatusLine().getReasonPhrase();
						inStrm = new GZIPInputStream(response.getEntity().getContent());
					}else {
						httpCode = response.getStatusLine().getStatusCode();
						httMsg = response.getStatusLine().getReasonPhrase();
						inStrm = response.getEntity().getContent();
					}
					mHeaders = response.getAllHeaders();

					if (Log.isLoggable("sbbmobile", Log.DEBUG))
						Log.e("SoapRequest", "HTTP: " + httpCode + "; Message: " + httMsg);

					// A 500 body is parsed by the failure handler. The result is
					// ERROR_INTERNAL_SERVER unless closing the stream fails.
					if (httpCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {

						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader xmlReader = parser.getXMLReader();
						xmlReader.setContentHandler(failureHandler);
						InputSource inSrc = new InputSource(inStrm);
						xmlReader.parse(inSrc);

						errorMsg = "303";
						requestResult = RequestResult.ERROR_INTERNAL_SERVER;

						if (inStrm != null) {
							try {
								inStrm.close();
							} catch (Exception e) {
								// A failed close after a complete parse still turns the outcome
								// into a connection error with code 208 and advances chosenUrl.
								requestResult = handleServiceError(e, "208");
							}
						}
					}
					// Success Case 200 OK
					else if (httpCode == HttpStatus.SC_OK) {

						// We need to parse the result
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader xmlReader = parser.getXMLReader();
						// Only a 200 body reaches the success handler; a SAXException while
						// parsing is caught below as code 202.
						xmlReader.setContentHandler(successHandler);
						InputSource inSrc = new InputSource(inStrm);
						xmlReader.parse(inSrc);

						errorMsg = "302";
						requestResult = RequestResult.SUCCESS;

						if (inStrm != null) {
							try {
								inStrm.close();
							} catch (Exception e) {
								requestResult = handleServiceError(e, "208");
							}
						}
					} else if (httpCode == HttpStatus.SC_MOVED_PERMANENTLY || httpCode == HttpStatus.SC_MOVED_TEMPORARILY || httpCode == HttpStatus.SC_SEE_OTHER
							|| httpCode == HttpStatus.SC_TEMPORARY_REDIRECT || httpCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						// check if it points to a known host
						String location;
						// A missing Location header leaves location null, which falls through to
						// the WiFi branch, as does a Location matching the SBB domain pattern.
						if (response.getFirstHeader("Location") != null) {
							location = response.getFirstHeader("Location").getValue();
						} else {
							location = null;
						}

						// Maintenance
						if (location != null && location.contains("maintenance.html")) {
							// A Location containing maintenance.html ends the call with the
							// maintenance message.
							requestResult = handleMaintenanceError();
						} else if ((location != null) && (!EnvironmentUtil.SBB_DOMAIN_PATTERN.matcher(location).matches())) {
							// A Location outside the SBB domain pattern becomes code 201 plus the
							// status, e.g. 201.302.
							requestResult = handleConnectionError(null, "201." + httpCode);
						} else {
							// falls WLANHotspots oder Proxies eine falsche Location liefern, geben wir hier einen
							// Connectionerror aus
							requestResult = handleWiFiError(httpCode, chosenUrl);
						}
					} else {
						// Unbekannter Return Code ?
						Log.e("SoapRequest", StringUtil.convertStreamToString(inStrm));
						// Any other status logs the body and becomes code 201 plus the status,
						// e.g. 201.404, returned as ERROR_CONNECTION.
						requestResult = handleServiceError(null, "201." + httpCode);
					}
				}

			} catch (SBBServiceException e) {
				// Java requires a subclass to be caught before its superclass, so
				// HttpResponseException (102) must stay above ClientProtocolException (205), and
				// both above IOException (106).
				requestResult = handleConnectionError(e, e.getCode());
			} catch (SSLException e) {
				// Only this branch yields ERROR_SSL, the one result that lets the loop retry.
				requestResult = handleSSLError(e, "9");
			} catch (HttpResponseException e) {
				requestResult = handleConnectionError(e, "102");
			} catch (SocketTimeoutException e) {
				requestResult = handleConnectionError(e, "103");
			} catch (ConnectTimeoutException e) {
				requestResult = handleConnectionError(e, "104");
			} catch (SocketException e) {
				requestResult = handleConnectionError(e, "107");
			} catch (UnknownHostException e) {
				requestResult = handleConnectionError(e, "105");
			} catch (SAXException e) {
				requestResult = handleServiceError(e, "202");
			} catch (ParserConfigurationException e) {
				requestResult = handleServiceError(e, "203");
			} catch (UnsupportedEncodingException e) {
				requestResult = handleServiceError(e, "204");
			} catch (ClientProtocolException e) {
				requestResult = handleServiceError(e, "205");
			} catch (IllegalStateException e) {
				requestResult = handleServiceError(e, "206");
			} catch (IOException e) {
				requestResult = handleConnectionError(e, "106");
			} catch (Exception e) {
				// Anything not matched above, such as a RuntimeException, becomes code 207.
				requestResult = handleServiceError(e, "207");
			} finally {

				// wenn connectionfehler oder serviceerror dann httppost abbrechen
				if (requestResult.equals(RequestResult.ERROR_CONNECTION) || requestResult.equals(RequestResult.ERROR_SERVICE)) {
					try {
						// Abort errors are swallowed so they cannot replace the result being
						// returned.
						httppost.abort();
					} catch (Exception e) {
					}
				}

				// Close HTTP Connection
				if (httpclient != null) {
					try {
						// Closes only pooled connections whose keep-alive has expired; failures
						// are ignored so cleanup never changes the outcome.
						httpclient.getConnectionManager().closeExpiredConnections();
					} catch (Exception ex) {
					}
				}

				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d("SoapRequest", "RequestResult: " + errorMsg);
				}
			}
		} while (requestResult.equals(RequestResult.ERROR_SSL) && this.chosenUrl < this.baseUrl.length);

		return requestResult;
	}

	private boolean hasAuthorization() {
		return !TKTUtils.isBlank(this.username);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/** Erzeugt eine Connection Error anhand einer Exception */
	private RequestResult handleConnectionError(Exception e, String errorCode) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG) && e != null) {
			e.printStackTrace();
		}
		// Files the code under the endpoint that failed, then builds the message from every code
		// gathered so far, and only then advances chosenUrl.
		addErrorMessage(errorCode, chosenUrl);
		errorMsg = String.format(context.getString(R.string.errorServerConnectionGeneral), getErrorId());
		chosenUrl++;
		return RequestResult.ERROR_CONNECTION;
	}

	/**
	 * Erzeugt eine Connection Error anhand einer SSL Exception. Damit diese Fehler nicht zu misverstaendlichen Rueckmeldung fuehrt, wird evtl. ein weiterer
	 * URL-Endpunkt abgefragt
	 */
	private RequestResult handleSSLError(Exception e, String errorCode) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG) && e != null) {
			e.printStackTrace();
		}
		addErrorMessage(errorCode, chosenUrl);
		errorMsg = String.format(context.getString(R.string.errorServerConnectionGeneral), getErrorId());
		chosenUrl++;
		// Same bookkeeping as a connection error; only the distinct result keeps the retry loop
		// going.
		return RequestResult.ERROR_SSL;
	}

	/** Erzeugt eine Connection Error anhand einer Exception */
	private RequestResult handleServiceError(Exception e, String errorCode) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG) && e != null) {
			e.printStackTrace();
		}
		addErrorMessage(errorCode, chosenUrl);
		errorMsg = String.format(context.getString(R.string.errorServerConnectionGeneral), getErrorId());
		chosenUrl++;
		// Returns ERROR_CONNECTION, not ERROR_SERVICE, so callers see service and connection
		// failures alike.
		return RequestResult.ERROR_CONNECTION;
	}

	/**
	 * Erzeugt eine Maintenance Meldung. Alles weiteren Aufrufe auf andere Endpunkte werden abgebrochen.
	 */
	private RequestResult handleMaintenanceError() {
		addErrorMessage("209", chosenUrl);
		// The maintenance text carries no error id, although code 209 is still recorded.
		errorMsg = String.format(context.getString(R.string.errorServerConnectionMaintenanceNoCode));
		// Moves the index to the length of the Fastrack URL list; the loop already ends because
		// the result is not ERROR_SSL.
		chosenUrl = EnvironmentUtil.getFastrackBaseUrl(context).length;	// Wir senden keinen weiteren Request
		return RequestResult.ERROR_CONNECTION;
	}

	/**
	 * Erzeugt eine Meldung, dass wir vermutlich in einem WiFi Hotspot haengen. Alles weiteren Aufrufe auf andere Endpunkte werden abgebrochen.
	 */
	private RequestResult handleWiFiError(int httpCode, int endpoint) {
		// Recorded as 400 plus the status, e.g. 400.503, and shown with the WiFi message.
		addErrorMessage("400." + httpCode, chosenUrl);
		errorMsg = String.format(context.getString(R.string.errorServerConnectionWifi), getErrorId());
		chosenUrl = EnvironmentUtil.getFastrackBaseUrl(context).length;	// Wir senden keinen weiteren Request
		return RequestResult.ERROR_CONNECTION;
	}

	private void addErrorMessage(String errorCode, int endpoint) {
		// Callers pass chosenUrl as endpoint. Indexes 0 to 4 map to an ErrorCodes.ENDPOINTS entry,
		// and any other index maps to Z.
		if (endpoint >= 0 && endpoint < 5) {
			// Keeps only the first endpoint that reports a given code; a repeat from a later
			// endpoint is dropped.
			if (!mErrorMsgCollector.containsKey(errorCode)) {
				mErrorMsgCollector.put(errorCode, ErrorCodes.ENDPOINTS[chosenUrl]);
			}
		} else {
			if (!mErrorMsgCollector.containsKey(errorCode)) {
				// Indexfehler
				mErrorMsgCollector.put(errorCode, "Z");
			}
		}
	}

	private String getErrorId() {
		StringBuilder errorCodeBuilder = new StringBuilder();
		// The SSL code 9 is left out whenever other codes exist, e.g. codes 9 and 103 yield only
		// the 103 part. Alone, 9 is shown.
		boolean sslErrorDidOccurOnMultiplePlatforms = mErrorMsgCollector.size() != 1; // der SSL Fehler wird nur gezeigt, wenn er der einzige Fehler ist
		for (String key : mErrorMsgCollector.keySet()) {

			if (key.equalsIgnoreCase("9") && sslErrorDidOccurOnMultiplePlatforms) {
				continue;
			}

			// Each part is the endpoint text followed by the code, joined with hyphens in HashMap
			// iteration order, which is not defined.
			if (errorCodeBuilder.length() > 0) {
				errorCodeBuilder.append("-");
			}
			String endpoint = mErrorMsgCollector.get(key);
			errorCodeBuilder.append(endpoint);
			errorCodeBuilder.append(key);
		}
		return errorCodeBuilder.toString();
	}

	public Header[] getHeaders() {
		return mHeaders;
	}

	/**
	 * Of these values, sendSoapRequest itself produces only SUCCESS, ERROR_INTERNAL_SERVER,
	 * ERROR_CONNECTION and ERROR_SSL.
	 */
	public enum RequestResult {
		SUCCESS, UPDATE_NOTWENDIG, UPDATE_VERFUEGBAR, ERROR_INTERNAL_SERVER, ERROR_CONNECTION, ERROR_SERVICE, ERROR_SSL, ERROR_UNKNOWN;
	}
}
