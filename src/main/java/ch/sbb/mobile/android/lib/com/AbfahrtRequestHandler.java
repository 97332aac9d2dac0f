/*
 * Parses a station-table XML response into an AbfahrtRequestAnswer by pushing nested
 * SimpleHandlers as elements open: RootHandler waits for STBRes, STBResHandler for JourneyList,
 * the list handler for each STBJourney, and the journey handler for its stops, attributes,
 * capacities and pass list. When an element that pushed a handler closes, that handler's
 * finished() runs and its parent's childHandlerFinished() receives it, which is how journeys reach
 * the answer. The journey count, time type and base date are shared by all inner handlers through
 * the outer instance.
 */
package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.timetable.connection.Query;

import java.util.GregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This {@link org.xml.sax.ContentHandler} handles {@link AbfahrtRequestPost}.
 * 
 */
public class AbfahrtRequestHandler extends RequestHandler {

	final AbfahrtRequestAnswer _builtAnswer;
	final GregorianCalendar _baseDate;
	/**
	 * Counts journeys given a handler across the whole parse and is not reset after construction
	 * in this class, so the cap of 40 applies to all JourneyList elements together.
	 */
	int _nbJourneys = 0;
	final Query.TimeType timetype;
	final Context context;

	public AbfahrtRequestHandler(GregorianCalendar date,
			String tableStationId, Query.TimeType tt, Context _context) {
		super(_context);
		context = _context;
		_builtAnswer = new AbfahrtRequestAnswer();
		_builtAnswer.setQueryDate(date);
		// The same calendar object serves as the answer's query date and as the base date handed
		// to stop handlers, so a change to it after construction shows in both.
		_baseDate = date;
		_nbJourneys = 0;
		timetype = tt;
	}
	
	public AbfahrtRequestAnswer getBuiltAnswer() {
		return _builtAnswer;
	}
	
	/* (non-Javadoc)
	 * @see ch.sbb.mobile.android.lib.com.AbstractRequestHandler#getRootHandler()
	 */
	@Override
	protected SimpleHandler getRootHandler() {
		return new RootHandler();
	}

	class STBResHandler extends SimpleHandler {

		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			if ("JourneyList".equals(localName)) {
				pushHandler(new STBJourneyListHandler());
			} else if ("Err".equals(localName)) {
				// check, whether we can handle the exception
                if(!attributes.getValue("code").equalsIgnoreCase("H890")) {
					// regular case.
					SBBServiceException ex = new SBBServiceException(attributes, context);
					// Recording instead of throwing lets the rest of STBRes be parsed; an Err
					// whose code equals H890 ignoring case is passed over and leaves no error.
					_builtAnswer.setOccuredError(ex);                	
                }
			}
		}
		
		@Override
		public void finished() throws SAXException {
			// The recorded error is thrown only when STBRes closes, so the caller gets an
			// exception even though journeys parsed before it may already be in the answer.
			if (_builtAnswer.getOccuredError() != null) {
				throw _builtAnswer.getOccuredError();
			}
		}
		
	}
	
	protected class RootHandler extends SimpleHandler {

		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			// An Err directly under the root aborts parsing at once, unlike an Err inside STBRes,
			// which is only recorded.
			if ("Err".equals(localName)) {
				// Urgh. A global error.
				throw new SBBServiceException(attributes, context);
			} else if ("STBRes".equals(localName)) {
				pushHandler(new STBResHandler());
			}
		}
	}
	
	protected class STBJourneyListHandler extends SimpleHandler {

		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			
			if ("STBJourney".equals(localName)) {
				// Only the first 40 journeys get a handler, matching the maxJourneys sent in the
				// request.
				if (_nbJourneys < 40) {
					_nbJourneys++;
					// Journeys beyond the cap push nothing, so their child elements reach this
					// list handler, which reacts only to STBJourney.
					pushHandler( new STBJourneyHandler() );
				} else {
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#childHandlerFinished(java.lang.String, ch.sbb.mobile.android.lib.com.SimpleHandler)
		 */
		@Override
		public void childHandlerFinished(String tagName, SimpleHandler childHandler)
				throws SAXException {
		
			// The cast holds because this handler pushes only STBJourneyHandler instances.
			_builtAnswer.addJourney( 
					((STBJourneyHandler)childHandler)._journey 
			);			
		}
	}
	
	protected class MainStopHandler extends SimpleHandler {

		private final JourneyTransportSTB _journey;
		private final GregorianCalendar _stbDate;

		public MainStopHandler(JourneyTransportSTB journey, GregorianCalendar stbDate) {
			_journey = journey;
			_stbDate = stbDate;
		}

		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			if ("BasicStop".equals(localName)) {
				pushHandler(new BasicStopHandler(_stbDate));
			}
		}

		@Override
		public void childHandlerFinished(String tagName, SimpleHandler childHandler)
				throws SAXException {
			if ("BasicStop".equals(tagName)) {
				// The parsed BasicStop becomes the journey's main stop, which
				// STBJourneyHandler.finished() later reads to set the base date.
				_journey.setMainStop(((BasicStopHandler) childHandler)._stop);
			}
		}
	}
	
	protected class STBJourneyHandler extends SimpleHandler {

		final JourneyTransportSTB _journey;
		
		public STBJourneyHandler() {
			 super();
			 // The journey is told whether this is a departure board from the time type given to
			 // the outer handler.
			 _journey = new JourneyTransportSTB(Query.TimeType.DEPARTURE.equals(timetype));
		}
		
		/* (non-Javadoc)
		 * @see ch.sbb.mobile.android.lib.com.SimpleHandler#startElement(java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String localName, Attributes attributes)
				throws SAXException {
			if ("JHandle".equals(localName)) {
				final String tNr = attributes.getValue("tNr");
				final String puic = attributes.getValue("puic");
				final String cycle = attributes.getValue("cycle");
				// A JHandle missing any of tNr, puic or cycle fails the whole parse rather than
				// leaving the journey without a transport handler.
				if (tNr == null || puic == null || cycle == null) {
					throw new SBBServiceException(context);
				}
				_journey.setTransportHandler( new TransportHandler(tNr, puic, cycle));
			} else if ("MainStop".equals(localName)) {
				pushHandler(new MainStopHandler(_journey, _baseDate));
			} else if ("JourneyAttributeList".equals(localName)) {
				final String from = attributes.getValue("from");
				final String to = attributes.getValue("to");
				pushHandler(new JourneyAttributeHandler(_journey, from, to));
			} else if ("IList".equals(localName)) {
				pushHandler( new IListHandler(_journey) );
			} else if ("Capacity1st".equals(localName) || "Capacity2nd".equals(localName)) {
				// A plain SimpleHandler only gathers the capacity element's text, which
				// childHandlerFinished turns into a utilization value.
				pushHandler(new SimpleHandler());
			} else if ("JProg".equals(localName)) {
				pushHandler(new JProgHandler(_journey));
			} else if ("PassList".equals(localName)) {
				pushHandler(new PassListHandler(_journey, _baseDate));
			} else if ("ServiceDaysList".equals(localName)) {
			}
		}

		@Override
		public void childHandlerFinished(String tagName, SimpleHandler childHandler)
				throws SAXException {
			if ("Capacity1st".equals(tagName)) {
				_journey.setUtilizationFirst(getUtilization(childHandler.getReadCharacters()));
			} else if ("Capacity2nd".equals(tagName)) {
				_journey.setUtilizationSecond(getUtilization(childHandler.getReadCharacters()));
			}
		}
		
		@Override
		public void finished() throws SAXException {
			if (Query.TimeType.DEPARTURE.equals( timetype)) {
				// Requires that a MainStop was parsed earlier in this journey; the base date is
				// its departure date on departure boards and its arrival date otherwise.
				_journey.setBaseDate( _journey.getMainStop().getDepartureDate().get());
			} else {
				_journey.setBaseDate( _journey.getMainStop().getArrivalDate().get());
			}
		}
	}
}
