package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import ch.sbb.mobile.android.lib.util.CalendarUtil;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

/**
 * 
 * Holds the request for a complete journey.
 */
public class JourneyRequestPost extends Post {

	private final GregorianCalendar _dateTime;
	private final String _externalId;
	
  /**
   * 
   * @param ctx the context is used to generate the useragent
   * @param handle the handle of the requested journey
   * @param dateTime the date and time of the journey at the given station
   * @param externalId the external id of the station
   * @param isDeparture if the time is a departure or an arrival
   */
	public JourneyRequestPost( final Context ctx, final TransportHandler handle, final GregorianCalendar dateTime, final String externalId, final boolean isDeparture ) {
		super(ctx);
		
		_dateTime = dateTime;
		_externalId = externalId;
		
	    final Element journeyReq = generateReq( handle, dateTime, externalId, isDeparture);
	    
	    addPostElement( journeyReq );
	}
	
	/**
	 * Returns the converted answer from the Web-Service.
	 * @throws IOException 
	 * @throws SBBServiceException 
	 */
	public JourneyRequestAnswer getAnswer() throws IOException, SBBServiceException {
		final JourneyRequestHandler handler = new JourneyRequestHandler( _dateTime, _externalId, _ctx );
		
		post( handler );
		return handler.getBuiltAnswer();
	}
	
	/**
	 * Creates the journey request element
	 * @param handle
	 * @param dateTime
	 * @param externalId
	 * @param isDeparture
	 * @return
	 */
	private Element generateReq( final TransportHandler handle, final GregorianCalendar dateTime, final String externalId, final boolean isDeparture ) {
	    final Element elem = createElement( "JourneyReq" );
	    
	    elem.setAttribute( "date",  CalendarUtil.generatePostDate(dateTime) );
	    elem.setAttribute( "time", CalendarUtil.generatePostTime(dateTime) );
	    elem.setAttribute( "type", isDeparture ? "DEP" : "ARR" );
	    elem.setAttribute( "externalId", externalId );

	    final Element handleElem = createElement( "JHandle" );
	    
	    handleElem.setAttribute( "tNr", handle.gettNr() );
	    // The three handle values are passed through unchanged from the TransportHandler.
	    handleElem.setAttribute( "puic", handle.getPuic() );
	    handleElem.setAttribute( "cycle", handle.getCycle() );

	    elem.appendChild( handleElem );
	    return elem;
	}
}
