package ch.sbb.mobile.android.lib.com;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Builds an xml request to the timetable server, posts it and parses the answer with the given handler.
 * Subclasses add their request elements with {@link #addPostElement(Element)} and call {@link #post(DefaultHandler)}.
 */
public abstract class Post {

	private static final String TAG = "Post";

	protected final Context _ctx;

	private final String _userAgentAlternative;
	private final Document _doc;
	private final Element _root;

	/**
	 * Sends the app's own User-Agent.
	 */
	public Post(final Context ctx) {
		this(ctx, null);
	}

	/**
	 * @param ctx the context is used to generate the useragent and the language
	 * @param userAgentAlternative if not null, sent as User-Agent instead of the app's one
	 */
	public Post(final Context ctx, final String userAgentAlternative) {
		_ctx = ctx;
		_userAgentAlternative = userAgentAlternative;

		try {
			// A default configuration is not expected to fail, so the checked exception is
			// rethrown unchecked.
			_doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		// Every request element sits under one request root
		_root = _doc.createElement("ReqC");
		_root.setAttribute("ver", "1.1");
		_root.setAttribute("prod", "String");
		// Locale.US keeps the upper-casing independent of device locales with special case rules,
		// such as Turkish dotless i.
		_root.setAttribute("lang", ctx.getString(R.string.lang_short).toUpperCase(Locale.US));
		_doc.appendChild(_root);
	}

	/**
	 * Request elements must be created here: a DOM element from another document cannot be
	 * appended under the root.
	 */
	protected Element createElement(final String name) {
		return _doc.createElement(name);
	}

	protected Text createTextNode(final String text) {
		return _doc.createTextNode(text);
	}

	/**
	 * Appends the element under the request root.
	 */
	protected void addPostElement(final Element elem) {
		// Elements appear in the request in the order of the calls.
		_root.appendChild(elem);
	}

	/**
	 * Posts the request and parses the response with the provided handler.
	 * @param parserHandler the handler receiving the parse events
	 * @throws IOException
	 * @throws SBBServiceException
	 */
	protected void post(final DefaultHandler parserHandler) throws IOException, SBBServiceException {
		// Each call serializes the whole document again and uses a new client, so calling it twice
		// sends the request twice.
		try {
			final byte[] result = doPost();
			final InputSource is = new InputSource(new ByteArrayInputStream(result));
			// Forces UTF-8 on the response, whatever encoding its XML declaration names.
			is.setEncoding("UTF-8");

			final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// The handlers match on the local names of the elements
			parserFactory.setNamespaceAware(true);
			final SAXParser parser = parserFactory.newSAXParser();
			parser.parse(is, parserHandler);

		} catch (SBBServiceException e) {
			// we just forward those errors. They are created at the right place and shouldn't be changed...
			throw e;
		} catch (IOException e) {
			// IO errors pass through unwrapped, so callers can tell network failures from service
			// errors.
			throw e;
		} catch (final Exception e) {
			// Parse failures and any other unexpected exceptions are mapped to one service error.
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) e.printStackTrace();
			// Parse and other unexpected failures all reach callers as one generic service error.
			throw new SBBServiceException(_ctx);
		}
	}

	/**
	 * Executes the Http-Post of the request document.
	 * @return the answer as bytes
	 */
	private byte[] doPost() throws IOException, SBBServiceException {
		// A new client for every request; no connection state is shared between requests.
		final DefaultHttpClient httpclient = new DefaultHttpClient();
		// Only redirects within the app's own domains are followed
		httpclient.setRedirectHandler(EnvironmentUtil.getRedirectHandler());

		final HttpPost httppost = new HttpPost(EnvironmentUtil.getFahrplanXmlBaseUrl(_ctx));

		httppost.setHeader("User-Agent", _userAgentAlternative != null ? _userAgentAlternative : EnvironmentUtil.getUserAgent(_ctx));
		httppost.setHeader("Accept", "application/xml");
		httppost.setHeader("Accept-Language", _ctx.getString(R.string.sbb_request_accept_language));
		httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");

		// Be sure we don't send "Expect 100-Continue" headers
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		final byte[] request = serializeRequest();
		// Logs the whole request body at debug level.
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) Log.d(TAG, new String(request, "UTF-8"));
		httppost.setEntity(new ByteArrayEntity(request));

		final HttpResponse response = httpclient.execute(httppost);
		final int status = response.getStatusLine().getStatusCode();
		// Any status but 200 fails, other 2xx codes included.
		if (status != 200) {
			if (Log.isLoggable("sbbmobile", Log.INFO)) Log.i(TAG, "HTTP status " + status);
			// A redirect that was not followed leads to maintenance or outside the app's own domains
			if ((status == 301 || status == 302 || status == 303 || status == 307 || status == 503)
					&& response.getFirstHeader("Location") != null) {
				throw new SBBServiceException(SBBServiceException.ERROR_CODE.FPL_5000_REDIRECT_HTTP, _ctx);
			}
			// Other failures carry the HTTP status as error code.
			throw new SBBServiceException(status, _ctx);
		}

		final HttpEntity responseEntity = response.getEntity();
		// A missing body counts as an IO failure, not a service error.
		if (responseEntity == null) {
			throw new IOException("Response was null.");
		}
		return EntityUtils.toByteArray(responseEntity);
	}

	/**
	 * @return the request document as UTF-8 bytes
	 */
	private byte[] serializeRequest() throws IOException {
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Must match the charset named in the Content-Type header.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(_doc), new StreamResult(bos));
			return bos.toByteArray();
		} catch (Exception e) {
			throw new IOException("Request could not be written: " + e.getMessage());
		}
	}
}
