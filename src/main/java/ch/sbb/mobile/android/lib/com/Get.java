package ch.sbb.mobile.android.lib.com;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Holds all the used handlers and objects needed for parsing the xml-stream.
 */
public abstract class Get {
	
	// Shared parser, every parse is synchronized on it
	private static SAXParser s_parser = null;
	
	/**
	 * The parser is shared by all instances, and every constructor call replaces it.
	 */
	protected final Context _ctx;



	public Get(final Context ctx) {
		_ctx = ctx;
		// If no parser could be created, s_parser stays null and the synchronized block in get
		// throws, which reaches the caller as an SBBServiceException.
		ensureParserBuilderCreated();
	}
    
	/**
	 * Fetches the given link and parses the response with the provided handler.
	 * @param parserHandler the handler receiving the parse events
	 * @param link the URL to get
	 * @throws SBBServiceException 
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	protected void get( DefaultHandler parserHandler, String link) throws SBBServiceException, ClientProtocolException, IOException {
		try {
			// Any link that is not http or https gives an empty byte array, so the parse then
			// fails and is also reported as an SBBServiceException.
			byte[] result = doGet(link);
			InputSource is = new InputSource( new ByteArrayInputStream( result ) );
			is.setEncoding( "UTF-8" );
			
			// The shared parser must not be used by several threads at once
			final SAXParser parser = s_parser;
			synchronized( parser ) {
				// The encoding is forced to UTF-8, whatever the response headers declared.
				parser.parse( is, parserHandler );
		
			}
			
		} catch (SBBServiceException e) {
			// we just forward those errors. They are created at the right place and shouldn't be changed...
			throw e;
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (final Exception e) {
			// Parse failures and any other unexpected exceptions are mapped to one service error.
			SBBServiceException ex = new SBBServiceException(_ctx);
			throw ex;
		}

	}
	
	/**
	 * Returns null if there was an error getting the data.
	 * @param link the URL to stream
	 * @return
	 */
	protected byte[] getBin ( String link ) {
		// Every failure is swallowed here, so callers have to treat null as "no data".
		byte[] bs = null;
		
		try {
			bs = doGetBin(link);
		} catch (SBBServiceException e) {
			if ( Log.isLoggable( "sbbmobile", Log.DEBUG) ) e.printStackTrace();
		} catch (ClientProtocolException e) {
			if ( Log.isLoggable( "sbbmobile", Log.DEBUG) ) e.printStackTrace();
		} catch (IOException e) {
			if ( Log.isLoggable( "sbbmobile", Log.DEBUG) ) e.printStackTrace();
		} catch (Exception e) {
			if ( Log.isLoggable( "sbbmobile", Log.DEBUG) ) e.printStackTrace();
		}
		
		return bs;
	}
	

	/**
	 * Executes the Http-Get.
	 * @param link the complete url to be get
	 * @return the streamed xml-Document as bytes, empty if the link is not a http(s) URL
	 * @throws SBBServiceException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private byte[] doGet(String link) throws SBBServiceException, ClientProtocolException, IOException  {
		// Create a new HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// Wrong Links
		if( link == null || !(link.startsWith("http://") || link.startsWith("https://"))) {return new String().getBytes();}
		// Prepare a request object
		final HttpGet httpget = new HttpGet(link); 
		
		// Set User-Agent
		httpget.setHeader("User-Agent", EnvironmentUtil.getUserAgent(_ctx));
		
		// Set the correct Accept-Header
		httpget.setHeader("Accept", "application/xml");
		// The Accept-Language value comes from a string resource, so it follows the device locale.
		httpget.setHeader("Accept-Language", _ctx.getString( R.string.sbb_request_accept_language ));
		
		// Be sure we don't send "Expect 100-Continue" headers
		httpget.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		
		// Execute the request
		final HttpResponse response = httpclient.execute(httpget);

		// Test for valid response
		final HttpEntity responseEntity = response.getEntity();
		if (responseEntity==null) {
			throw new IOException("Response was null.");
		}
		
        // Reading line by line drops the line breaks, which XML parsing tolerates, but any text
        // content that spans lines is joined without a separator.
        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        String result;
        StringBuffer sb = new StringBuffer(""); 
        while ((result = in.readLine()) != null) {
                sb.append(result);
            }
            in.close();
            
		// The string is converted back to bytes with the platform default charset, while the
		// parser is told the bytes are UTF-8.
		return sb.toString().getBytes();

	}
	/**
	 * This does the same as doGet but keeps the body's bytes unchanged and sends no Accept header.
	 */
	private byte[] doGetBin(String link) throws SBBServiceException, ClientProtocolException, IOException  {
		// Create a new HttpClient
		HttpClient httpclient = new DefaultHttpClient();

		// Wrong Links
		if( link == null || !(link.startsWith("http://") || link.startsWith("https://"))) {return new String().getBytes();}
		// Prepare a request object
		final HttpGet httpget = new HttpGet(link); 
		
		// Set User-Agent
		httpget.setHeader("User-Agent", EnvironmentUtil.getUserAgent(_ctx));
		
		httpget.setHeader("Accept-Language", _ctx.getString( R.string.sbb_request_accept_language ));

		// Be sure we don't send "Expect 100-Continue" headers
		httpget.getParams().setBooleanParameter("http.protocol.expect-continue", false);

		// Execute the request

		final HttpResponse response = httpclient.execute(httpget);
		

		// Test for valid response
		final HttpEntity responseEntity = response.getEntity();
		if (responseEntity==null) {
			throw new IOException("Response was null.");
		}
		
        BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
        ByteArrayBuffer baf = new ByteArrayBuffer(50);
        int current = 0;

		// The body is read one byte at a time through the buffered stream until the end of the
		// stream.
		while((current = bis.read()) != -1){
			baf.append((byte)current);
		}             

		return baf.toByteArray();

	}
	/**
	 * Ensures that the SAX parser is initialized
	 */
	private void ensureParserBuilderCreated() {
		// Initialize Parser
	    final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	    
	    // Prefer a parser that doesn't resolve external entities
	    try {
	        // If either feature is rejected, this falls through to the plain factory created
	        // above.
	        final SAXParserFactory secureFactory = SAXParserFactory.newInstance();
	        secureFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        secureFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        s_parser = secureFactory.newSAXParser();
	        return;
	    } catch (Exception e) {
	        // not supported by this platform, fall back to the default parser
	    }
	    
	    try {
	        // If this also fails, s_parser is left unchanged, and on the first construction that
	        // means null.
	        s_parser = parserFactory.newSAXParser();
	    }
	    catch( ParserConfigurationException e ) {
	    	// ignore it
	    } catch (SAXException e) {
	    	// ignore it
		}
	}
}
