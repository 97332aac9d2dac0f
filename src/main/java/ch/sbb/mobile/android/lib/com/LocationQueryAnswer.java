package ch.sbb.mobile.android.lib.com;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

/**
 * This class provides all necessary functions to use the location query result.
 */
public class LocationQueryAnswer {
	public static abstract class ResultElement implements Serializable {
		private static final long serialVersionUID = 8046512065176440569L;

		public abstract String getDisplayValue();
	}
	
	public static class ConnectionPointElement extends ResultElement {
		private static final long serialVersionUID = -9189799078406519707L;
		private final ConnectionPoint _cp;
		
		public ConnectionPointElement( final ConnectionPoint cp ) {
			_cp = cp;
		}
		
		@Override
		public String getDisplayValue() {
			return _cp.getName();
		}
		
		public ConnectionPoint getConnectionPoint() {
			return _cp;
		}
	}
	
	public static class RefineElement extends ResultElement {
		private static final long serialVersionUID = -1675329826327591910L;

		private final String _refineValue;
		private final String _type;
		private final String _output;
		
		public RefineElement( final String refineValue, final String type, final String output ) {
			_refineValue = refineValue;
			_type = type;
			_output = output;
		}
		
		@Override
		public String getDisplayValue() {
			return _output;
		}
		
		public String getOutput() {
			return _output;
		}
		
		public String getRefineValue() {
			return _refineValue;
		}
		
		public String getType() {
			return _type;
		}
	}

	private final Hashtable<String, List<ResultElement>> _results;

	/**
	 * Creates an empty answer.
	 */
	public LocationQueryAnswer() {
		_results = new Hashtable<String, List<ResultElement>>();
	}
	
	/**
	 * Checks if there are results to a specific query.
	 * @param key the query key
	 * @return true if there are results to that query.
	 */
	public boolean contains(final String key) {
		// A key that is present but maps to an empty list still returns true.
		return _results.containsKey(key);
	}
	
	/**
	 * Checks if the query matched one location. Only call this method if contains() returns true.
	 * @param key the query key
	 * @return true if only one location matched the query
	 */
	public boolean isUnambiguous(final String key) throws SBBServiceException {
		// This throws instead of returning false, so callers must check contains() first.
		if( !contains(key) )
			throw new SBBServiceException("Key not found: " + key);
		
		// The result is unambiguous only for a single real location; a lone RefineElement still
		// counts as ambiguous.
		return _results.get(key).size() == 1 && _results.get(key).get(0) instanceof ConnectionPointElement;
	}
	
	/**
	 * Returns a list of locations that match a query or a list of refine elements which should be displayed to the user. Only call this method if contains() returns true.
	 * @param key the query key
	 * @return a list of locations that match the query
	 */
	public List<ResultElement> getResults(final String key) {
		// This returns null for an unknown key. The list is the stored instance, so changes to it
		// show up in this answer.
		return _results.get(key);
	}
	/**
	 * Adds the result locations for the particular query.
	 * @param key the query string
	 * @param results a list of connection points
	 */
	public void addResults(final String key, final List<ResultElement> results) {
		// A later call with the same key replaces the earlier results instead of merging them.
		_results.put(key, results);
	}
}
