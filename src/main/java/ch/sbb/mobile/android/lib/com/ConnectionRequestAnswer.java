/*
 * Collects the result of a connection request: parsed connections in the order the parser adds
 * them, the context string read from the response, and a service error that the parser may record
 * and later throw.
 */
package ch.sbb.mobile.android.lib.com;

import ch.sbb.mobile.android.lib.timetable.connection.Connection;

import java.util.ArrayList;

/**
 * This class encapsulates the answer of a {@link ConnectionRequestPost}.
 * 
 */
public class ConnectionRequestAnswer {
	
	private String _queryContext;
	private final ArrayList<Connection> _connections;
	private SBBServiceException _occuredError;
	
	public ConnectionRequestAnswer() {
		_connections = new ArrayList<Connection>();
	}
	
	/**
	 * Returns the live list rather than a copy, so edits by callers are visible in this answer.
	 */
	public ArrayList<Connection> getConnections() {
		return _connections;
	}
	
	public void addConnection(Connection connection) {
		_connections.add(connection);
	}
		
	public String getQueryContext() {
		return _queryContext;
	}

	public void setQueryContext(String queryContext) {
		_queryContext = queryContext;
	}

	public void setOccuredError(SBBServiceException occuredError) {
		_occuredError = occuredError;
	}
	
	public SBBServiceException getOccuredError() {
		return _occuredError;
	}

}
