/*
 * Parses a connection-request XML response into a ConnectionRequestAnswer through nested
 * SimpleHandlers: RootHandler waits for ConRes, ConResHandler collects the response context and
 * the connection list, and ConnectionListHandler creates a Connection for each Connection element
 * and hands it to a ConnectionHandler that fills it from Overview, ConSection, RtStateList, IList
 * and ctxRecon children. A connection is added to the answer when its element closes.
 */
package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import ch.sbb.mobile.android.lib.timetable.connection.Connection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This {@link org.xml.sax.ContentHandler} handles connection-requests. It is intended to parse the
 * result of a {@link ConnectionRequestPost}.
 * 
 */
public class ConnectionRequestHandler extends RequestHandler {

	final ConnectionRequestAnswer _builtAnswer;
	
	public ConnectionRequestHandler(Context context) {
		super(context);
		_builtAnswer = new ConnectionRequestAnswer();
	}
	
	public ConnectionRequestAnswer getBuiltAnswer() {
		return _builtAnswer;
	}
	
	/* (non-Javadoc)
	 * @see ch.sbb.mobile.android.lib.com.AbstractRequestHandler#getRootHandler()
	 */
	@Override
	protected SimpleHandler getRootHandler() {
		return new RootHandler();
	}

	protected class RootHandler extends SimpleHandler {

		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			// An Err directly under the root aborts parsing at once, while one inside ConRes is
			// only recorded.
			if ("Err".equals(localName)) {
				// Urgh. A global error.
				throw new SBBServiceException(attributes, context);
			} else if ("ConRes".equals(localName)) {
				pushHandler(new ConResHandler());
			}
		}
	}
		
	class ConResHandler extends SimpleHandler {
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			if ("ConResCtxt".equals(localName)) {
				// A plain SimpleHandler just gathers the element's text, read back in
				// childHandlerFinished as the query context.
				pushHandler(new SimpleHandler());
			} else if ("ConnectionList".equals(localName)) {
				pushHandler(new ConnectionListHandler());
			} else if ("Err".equals(localName)) {
				// The error is only recorded here; finished() decides whether it is thrown.
				SBBServiceException ex = new SBBServiceException(attributes, context);
				_builtAnswer.setOccuredError(ex);
			}
		}
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#childHandlerFinished(java.lang.String, ch.sbb.mobile.android.lib.com.SimpleHandler)
		 */
		@Override
		public void childHandlerFinished(String tagName, SimpleHandler childHandler)
				throws SAXException {
			
			if ("ConResCtxt".equals(tagName)) {
				_builtAnswer.setQueryContext(childHandler.getReadCharacters());
			} 
			
		}
		
		@Override
		public void finished() throws SAXException {
			// A recorded error is thrown only when no connection was parsed; with at least one
			// connection the error stays in the answer for the caller to read through
			// getOccuredError.
			if (_builtAnswer.getConnections().size() == 0) {
				if (_builtAnswer.getOccuredError() != null) {
					throw _builtAnswer.getOccuredError();
				}
			}
		}
	}

	
	protected class ConnectionListHandler extends SimpleHandler {
		
		/**
		 * Holds the most recently started connection; each Connection element replaces it, and the
		 * answer receives the instance the child handler built.
		 */
		Connection _connection;
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			if ("Connection".equals(localName)) {
				
				// The id attribute is passed as read, so a Connection element without it gives a
				// null id.
				_connection = new Connection(attributes.getValue("id"));
				
				pushHandler(new ConnectionHandler(_connection));
			} 
		}
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#childHandlerFinished(java.lang.String, ch.sbb.mobile.android.lib.com.SimpleHandler)
		 */
		@Override
		public void childHandlerFinished(String tagName, SimpleHandler childHandler)
				throws SAXException {
			
			// Every child here is a ConnectionHandler, the only type this handler pushes, so the
			// cast holds.
			_builtAnswer.addConnection(
					((ConnectionHandler)childHandler)._builtConnection
					);
		}
	}

	
	protected class ConnectionHandler extends SimpleHandler {

		final Connection _builtConnection;
		
		public ConnectionHandler(Connection connection) {
			_builtConnection = connection;
		}
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			if ("Overview".equals(localName)) {
				pushHandler(new OverviewHandler(_builtConnection));
			} else if ("ConSection".equals(localName)) {
				pushHandler(new ConSectionHandler(_builtConnection));
			} else if ("RtStateList".equals(localName)) {
				pushHandler(new RtStateListHandler(_builtConnection));
			} else if ("IList".equals(localName)) {
				pushHandler(new IListHandler(_builtConnection));
			} else if ("ctxRecon".equals(localName)) {
				// ctxRecon text is collected by a plain handler and stored as the connection's
				// recon context when the element closes.
				pushHandler(new SimpleHandler());
			}
		}
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#childHandlerFinished(java.lang.String, ch.sbb.mobile.android.lib.com.SimpleHandler)
		 */
		@Override
		public void childHandlerFinished(String tagName, SimpleHandler childHandler)
				throws SAXException {
			
			if ("ctxRecon".equals(tagName)) {
				_builtConnection.setReconCtx(childHandler.getReadCharacters());
			} 
		}
	}
}
