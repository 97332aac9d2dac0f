/*
 * Holds the result of parsing a station-table response: the query date, the journeys in the order
 * the parser adds them, and a service error recorded during parsing. Each field starts empty or
 * null and is filled through the setters and addJourney.
 */
package ch.sbb.mobile.android.lib.com;

import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * This class encapsulates the answer of a station-table-request.
 * 
 */
public class AbfahrtRequestAnswer {
	
	private GregorianCalendar _queryDate;
	private final ArrayList<JourneyTransportSTB> _journeys;
	private SBBServiceException _occuredError;
	
	public AbfahrtRequestAnswer() {
		_journeys = new ArrayList<JourneyTransportSTB>();
	}
	
	public GregorianCalendar getQueryDate() {
		return _queryDate;
	}

	public void setQueryDate(GregorianCalendar queryDate) {
		_queryDate = queryDate;
	}

	/**
	 * Returns the live list rather than a copy, so callers that add or remove entries change this
	 * answer.
	 */
	public ArrayList<JourneyTransportSTB> getJourneys() {
		return _journeys;
	}
	
	public void addJourney(JourneyTransportSTB journey) {
		_journeys.add(journey);
	}

	public void setOccuredError(SBBServiceException occuredError) {
		_occuredError = occuredError;
	}
	
	public SBBServiceException getOccuredError() {
		return _occuredError;
	}
}
