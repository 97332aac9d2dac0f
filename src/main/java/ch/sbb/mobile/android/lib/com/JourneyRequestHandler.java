/*
 * Parses a journey response into a single JourneyRequestAnswer. RootHandler throws on a top-level
 * Err and hands JourneyRes to JourneyResHandler, which pushes child handlers for the journey, its
 * IList and its service days, all writing into the shared _builtAnswer. When a Journey element
 * ends, departure and arrival are taken from the first and last pass-list stops, and every stop
 * date is shifted by whole days so the queried station's departure lands on the base date.
 * JourneyRequestPost reads getBuiltAnswer only after post has finished parsing.
 */
package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.Line;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Holds all the used handlers and objects needed for parsing the xml-stream.
 */
public class JourneyRequestHandler extends RequestHandler {

	protected class RootHandler extends SimpleHandler 
	{
		@Override
		public void startElement( final String localName, final Attributes attributes ) throws SAXException 
		{
			if( "Err".equals( localName ) ) {
				throw new SBBServiceException( attributes, context );
			}
			else if( "JourneyRes".equals( localName ) ) {
				pushHandler( new JourneyResHandler() );
			}
		}
	}
	
	class JourneyResHandler extends SimpleHandler 
	{
		String mCurrentFrom;
		String mCurrentTo;
		
		@Override
		public void startElement( final String localName, final Attributes attributes ) throws SAXException 
		{
			if( "Journey".equals( localName ) ) {
				pushHandler( new JourneyHandler( _baseDate ) );
			}
			else if( "IList".equals( localName ) ) {
				pushHandler( new IListHandler( _builtAnswer.getLine() ) );
			}
			else if( "Err".equals( localName ) ) {
				// Old-school error notification.
				final SBBServiceException e = new SBBServiceException( attributes, context );
				// An Err inside JourneyRes is only stored here; finished() rethrows it only if no
				// journey was set by then.
				_builtAnswer.setOccuredError( e );
			}
			else if( "ServiceDays".equals( localName ) ) {
				// The attributes are kept in fields because the ServiceDays handler only sees the
				// nested text elements; a missing or non-numeric value makes Integer.parseInt
				// throw when the element closes.
				mCurrentFrom = attributes.getValue("from");
				mCurrentTo = attributes.getValue("to");
				pushHandler( new ServiceDaysHandler() );
			}
			
		}
		
		@Override
		public void finished() throws SAXException {
			
			if (_builtAnswer.getLine().getJourney() == null && _builtAnswer.getOccuredError() != null) {
				throw _builtAnswer.getOccuredError();
			}

		}
		
		@Override
		public void childHandlerFinished( final String localName, final SimpleHandler childHandler ) throws SAXException 
		{
			if ("ServiceDays".equals(localName)) {
				Line.ServiceDays days = new Line.ServiceDays();
				days.irregularServiceDays = ((ServiceDaysHandler)childHandler).getIrregularServiceDays();
				days.regularServiceDays = ((ServiceDaysHandler)childHandler).getRegularSericeDays();
				days.from =  Integer.parseInt(mCurrentFrom);
				days.to =  Integer.parseInt(mCurrentTo);
				_builtAnswer.getLine().addServiceDays(days);
			}
			else if( "Journey".equals( localName ) )
			{
				final JourneyHandler h = (JourneyHandler)childHandler;
				
				// Departure and arrival are the first and last stop of the pass list.
				final JourneyTransport j = h.getJourney();
				// An empty pass list makes get(0) throw, so a journey needs at least one stop.
				j.setDeparture( j.getPassList().get( 0 ) );
				j.setArrival( j.getPassList().get( j.getPassList().size() - 1 ) );
				
				// Day offset between the query date and the departure at the queried station
				int dateOffset = 0;
				for( final Stop s : j.getPassList() )
				{
					if( s.getDepartureDate() != null )
					{
						final GregorianCalendar depDate = s.getDepartureDate().get();
						final String cpExternalId = (( SBBStation )s.getConnectionPoint()).getExternalId();
						
						// A stop counts only if its external id matches and its hour and minute
						// equal the base date's; if several stops match, the last one wins.
						if( cpExternalId.equals( _queryExternalId )
							&& depDate.get( Calendar.HOUR_OF_DAY ) == _baseDate.get( Calendar.HOUR_OF_DAY )
							&& depDate.get( Calendar.MINUTE ) == _baseDate.get( Calendar.MINUTE ) ) {
							// Integer division truncates, so any gap shorter than 24 hours yields
							// 0 and nothing is shifted.
							dateOffset = ( int )(( _baseDate.getTimeInMillis() - depDate.getTimeInMillis() ) / ( 24 * 3600 * 1000 ));
						}
					}
				}
				
				if( dateOffset != 0 ) {
					for( final Stop s : j.getPassList() )
					{
						if( s.getDepartureDate() != null )
							s.getDepartureDate().get().add( Calendar.DAY_OF_MONTH, dateOffset );
						if( s.getArrivalDate() != null )
							s.getArrivalDate().get().add( Calendar.DAY_OF_MONTH, dateOffset );
						if( s.getChangedDepartureDate() != null )
							s.getChangedDepartureDate().get().add( Calendar.DAY_OF_MONTH, dateOffset );
						if( s.getChangedArrivalDate() != null )
							s.getChangedArrivalDate().get().add( Calendar.DAY_OF_MONTH, dateOffset );
					}
				}
				
				// Checked after the shift: a journey whose first stop has no departure time is
				// rejected.
				if( j.getDeparture().getDepartureDate() == null )
					throw new SBBServiceException(context);
				
				_builtAnswer.getLine().setJourney( h.getJourney() );
			}
		}
	}

    /**
     * Reads the service days data and creates a service day string with no validation of the data.
     */
	protected class ServiceDaysHandler extends SimpleHandler 
	{
		/**
		 * Both values stay null when the matching text element is absent.
		 */
		String mRegularServiceDays;
		String mIrregularServiceDays;
		
		public String getRegularSericeDays() {
			return mRegularServiceDays;
		}
		
		public String getIrregularServiceDays() {
			return mIrregularServiceDays;
		}
		
		@Override
		public void startElement( final String localName, final Attributes attributes ) throws SAXException 
		{
			if( "RegularServiceText".equals( localName )) {
				pushHandler( new SimpleHandler() );
				
			} else if( "IrregularServiceText".equals( localName )) {
				pushHandler(new SimpleHandler());
			}
		}
		
		@Override
		public void childHandlerFinished( final String localName, final SimpleHandler childHandler ) throws SAXException 
		{
			if( "RegularServiceText".equals( localName )) {
				mRegularServiceDays = childHandler.getReadCharacters();
			} else if( "IrregularServiceText".equals( localName )) {
				mIrregularServiceDays = childHandler.getReadCharacters();
			
			}
		}
	}

	/**
	 * Created once per handler and filled by the nested handlers as parsing proceeds.
	 */
	final JourneyRequestAnswer _builtAnswer = new JourneyRequestAnswer();
	
	final Context context; 
	/**
	 * Serves both as the target date of the day shift and as the hour and minute used to find the
	 * queried stop.
	 */
	final GregorianCalendar _baseDate;
	final String _queryExternalId;

	public JourneyRequestHandler(GregorianCalendar baseDate, String queryExternalId, Context context) {
		super(context);
		this.context = context;
		_baseDate = baseDate;
		_queryExternalId = queryExternalId;
	}
	
	public JourneyRequestAnswer getBuiltAnswer()
	{
		return _builtAnswer;
	}
	
	@Override
	protected SimpleHandler getRootHandler() {
		return new RootHandler();
	}

}
