package ch.sbb.mobile.android.lib.com;

import android.content.Context;
import android.preference.PreferenceManager;

import ch.sbb.mobile.android.lib.timetable.connection.AddressConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.PointOfInterestConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.util.CalendarUtil;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

/**
 * 
 * Holds the posted request for querying all the journeys matching the parameters.
 * 
 * From, to and time are obligatory parameters.
 */
public class ConnectionRequestPost extends Post {

    
    private final ConnectionPoint _from;
    private final ConnectionPoint _to;
    private final ConnectionPoint _via;
    
    private final GregorianCalendar _time;
    private final Query.TimeType _timeType;
    private final int _numConnections;
    
    private final Context _context;
    
    /**
     * Creates the connection request.
     * @param ctx Activity that is used to get all the preference- and string-values
     * @param from the connection point the user entered as start
     * @param to the connection point the user entered as destination
     * @param via the optional connection point to travel through, may be null
     * @param time the time and date the timetable-search is based on
     * @param timeType if the time is for departure or arrival
     * @param numCont the number of connections to request
     */
    public ConnectionRequestPost( final Context ctx, final ConnectionPoint from, final ConnectionPoint to, final ConnectionPoint via, final GregorianCalendar time, final Query.TimeType timeType, final int numCont) throws SBBServiceException {
        super(ctx);
        
        _from = from;
        _to = to;
        _via = via;
        _time = time;
        _timeType = timeType;
        _numConnections = numCont;
        _context = ctx;
        
	    	// Create XML
	    Element conReq = createElement( "ConReq" );
      // Start and Dest are both always present, while Via is added only when a via point was
      // given, and it then sits between Dest and the time element.
      Element startElement = createElement( "Start" );
	    Element endElement = createElement( "Dest" );
	    // Built before the tree is assembled, but it is appended only after ReqT and RFlags, so it
	    // stays the last child when present.
	    Element filterElement = generateFilerElem();
	    
	    
	    	// generate xml tree
	    startElement.appendChild( generateStationElem( _from ) );
	    // Only Start and Via carry a Prod element; Dest gets just the station node.
	    startElement.appendChild( generateProdElem() );
	    endElement.appendChild( generateStationElem( _to ) );

	    conReq.appendChild(startElement);
	    conReq.appendChild(endElement);
	    if (_via!=null) {
			Element viaElem = createElement( "Via" );
			viaElem.appendChild( generateStationElem( _via ) );
			viaElem.appendChild( generateProdElem() );
			conReq.appendChild( viaElem );
	    }
	    conReq.appendChild( generateTimeElem() );
	    conReq.appendChild( generateRFlags() );
	    
	    if (filterElement != null) conReq.appendChild(filterElement);
	    
	    // A stored value of 0 means no profile, and then the HandicapProfile attribute is left out
	    // entirely.
	    int handicapProfile = PreferenceManager.getDefaultSharedPreferences( _context ).getInt("PREF_MEANS_BFR", 0);
	    if (handicapProfile != 0) {
	    	conReq.setAttribute("HandicapProfile", String.valueOf(handicapProfile));
	    }
	    
	    
	    // The request is complete only once this element is added; every element must be appended
	    // to conReq before this call.
	    addPostElement( conReq );
	}
	
	/**
	 * Creates a request reconstructing a connection from its context.
	 * @param ctx Activity
	 * @param reconCtx the reconstruction context of the connection
	 * @param date the base date of the connection
	 */
	public ConnectionRequestPost( final Context ctx, final String reconCtx, final GregorianCalendar date ) {
		super(ctx);
    
		// In this request form the connection fields are unused, so they are null, and
		// generateTimeElem or generateRFlags must not be called from here.
		_from = null;
		_to = null;
		_via = null;
		_time = null;
		_timeType = Query.TimeType.DEPARTURE;
		_numConnections = 1;
		_context = ctx;
		
	    	// Create XML
	    final Element conReq = createElement( "ConReconstructionReq" );
	    // The base date goes out as eight digits, for example 20240105 for 5 January 2024.
	    conReq.setAttribute( "baseDate", DateFormatUtil.formatDate( date, "yyyyMMdd" ));
	    conReq.setAttribute( "ctxRecon", reconCtx );
	    
	    addPostElement( conReq );
	}
	
	/**
	 * Returns the converted answer from the Web-Service.
	 * @return
	 * @throws IOException
	 * @throws SBBServiceException 
	 */
	public ConnectionRequestAnswer getAnswer() throws IOException, SBBServiceException {
		// The handler is created before the "allb" flag is removed and before posting, so each
		// answer starts without a flag left over from an earlier request.
		final ConnectionRequestHandler handler = new ConnectionRequestHandler(_context);

		// Reset the stored "allb" flag before posting
        PreferenceManager
        .getDefaultSharedPreferences(_context)
        .edit()
        .remove("allb")
        .commit();
		
		// The call blocks until the response has been fully parsed into the handler.
		post( handler );
		return handler.getBuiltAnswer();
	}
	
	/**
	 * Builds the product element from the selected means of transport in the preferences.
	 * @return
	 */
	private Element generateProdElem() {
		final Element prodElem = createElement( "Prod" );
		
		// The value is a bit mask of the selected means of transport, and the default 1023 sets
		// the ten lowest bits.
		int result = PreferenceManager.getDefaultSharedPreferences(_context).getInt("meansPref", 1023);
		
		// After reversing, the lowest bit comes first. For example, 5 is 101 in binary, reversed
		// it is 101, and with the padding it becomes 101000000; the default 1023 becomes ten 1s
		// followed by six 0s.
		StringBuffer prod = new StringBuffer(Integer.toBinaryString(result)).reverse();
		prod.append("000000");
		prodElem.setAttribute("prod", prod.toString());

		return prodElem;
	}
	
	/**
	 * Builds the request time element.
	 * @return
	 */
	private Element generateTimeElem() {
		final Element timeElem = createElement( "ReqT" );
		
		// Attribute a is 0 for departure and 1 for any other time type.
		timeElem.setAttribute( "a", (_timeType == Query.TimeType.DEPARTURE) ? "0" : "1" );
		timeElem.setAttribute( "date", CalendarUtil.generatePostDate(_time) );
		timeElem.setAttribute( "time", CalendarUtil.generatePostTime(_time) );
		
		return timeElem;
	}
	
	/**
	 * Returns the number of connections before or after the query connection,
	 * together with the alternative service and alternative stops flags from the preferences.
	 * @return
	 */
	private Element generateRFlags() {
		final Element rFlagsElem = createElement( "RFlags" );
		
		// Only one direction receives the count: b for arrival searches, f for departure searches,
		// and the other is 0. For example, a departure search for 4 sends b=0 and f=4.
		rFlagsElem.setAttribute( "b", (_timeType == Query.TimeType.ARRIVAL) ? Integer.toString(_numConnections) : "0" );
		rFlagsElem.setAttribute( "f", (_timeType == Query.TimeType.DEPARTURE) ? Integer.toString(_numConnections) : "0" );
		
		final boolean alternativeService = PreferenceManager.getDefaultSharedPreferences( _context ).getBoolean("PREF_ALTERNATIVE_SERVICE", false);
		final boolean alternativeStops = PreferenceManager.getDefaultSharedPreferences( _context ).getBoolean("PREF_ALTERNATIVE_STOPS", false);
		rFlagsElem.setAttribute("sMode", alternativeService ? "P" : "N");	
		rFlagsElem.setAttribute("unsharp", alternativeStops ? "1" : "0");
		
		return rFlagsElem;
	}
	
	/**
	 * Generates the xml node for the given connection point. Is used for start, destination and via.
	 * @param point the related connection point
	 * @return the xml node to the corresponding connection point
	 * @throws SBBServiceException if the connection point type is not supported
	 */
	private Element generateStationElem(final ConnectionPoint point) throws SBBServiceException {
		Element elem;
		
		if (point instanceof SBBStation) {
			final SBBStation station = (SBBStation)point;
			
			elem = createElement( "Station" );
			elem.setAttribute( "name", station.getName() );
			elem.setAttribute( "externalId", station.getExternalId() );
		} else if (point instanceof AddressConnectionPoint || point instanceof PointOfInterestConnectionPoint) {
			// Addresses and points of interest share the same attributes and differ only in the
			// element name.
			elem = createElement( point instanceof AddressConnectionPoint ? "Address" : "Poi" );
			elem.setAttribute( "name", point.getName() );
			// Coordinates are sent as the location's XE6 and YE6 values.
			elem.setAttribute( "x", point.getLocation().getXE6() );
			elem.setAttribute( "y", point.getLocation().getYE6() );
		} else if (point instanceof CoordConnectionPoint) {
			elem = createElement( "Coord" );
			elem.setAttribute( "x", point.getLocation().getXE6() );
			elem.setAttribute( "y", point.getLocation().getYE6() );
		} else {
			// Any other ConnectionPoint subtype makes the whole request fail while it is being
			// built.
			throw new SBBServiceException(_context);
		}
	
		return elem;
	}
	/**
	 * Creates the bicycle filter element if it is selected in the preferences.
	 * @return the filter element or null
	 */
	private Element generateFilerElem() {
		// The method returns null unless the bicycle preference is set, and callers must check for
		// null.
		Element elem = null;
		boolean selectedVelo = PreferenceManager.getDefaultSharedPreferences( _context ).getBoolean("PREF_MEANS_VELO", false);
		if (selectedVelo) {
			elem = createElement( "ConReqAttrFilter" );
			elem.setAttribute( "mode", "1" );
			elem.setAttribute( "type", "EXC" );
			elem.setAttribute( "value", "VN:VX" );
		}
		return elem;
	}
}
