package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * 
 * Holds the post-request for updating the list, by getting connections subsequent to and before the query.
 */
public class EarlierLaterConnectionsPost extends Post {
	
	/**
	 * When later is true, scrDir is F and the search scrolls forward; otherwise it is B and
	 * scrolls backward.
	 */
	public EarlierLaterConnectionsPost(	final Context ctx, final boolean later, final int numConnections, final String queryContext ) {
		super(ctx);
		
			// Create XML
	    final Element conReq = createElement( "ConScrReq" );
	    final Element ctxElement = createElement( "ConResCtxt" );
	    
	     // Context is not mandatory
	    if (queryContext != null) {
	    	ctxElement.appendChild(createTextNode(queryContext));
	    }
	    
	    conReq.setAttribute( "scrDir", later ? "F" : "B" );
	    conReq.setAttribute( "nrCons", Integer.toString(numConnections));
	    conReq.appendChild( ctxElement );
	    
	    addPostElement( conReq );
	}
	/**
	 * Returns the converted answer from the Web-Service.
	 * @return
	 * @throws IOException
	 * @throws SBBServiceException 
	 */
	public ConnectionRequestAnswer getAnswer() throws IOException, SBBServiceException {
		// Earlier and later results are parsed by the same handler as the initial connection
		// request.
		final ConnectionRequestHandler handler = new ConnectionRequestHandler(_ctx);
		
		post( handler );
		return handler.getBuiltAnswer();
	}
}
