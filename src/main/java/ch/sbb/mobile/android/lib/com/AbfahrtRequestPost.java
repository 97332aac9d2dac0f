/*
 * Builds the XML body of a station-table request for a station, an optional direction, a time and
 * a product filter, then sends it and parses the reply through AbfahrtRequestHandler. The
 * constructor assembles the STBReq element with time, a one-day period, table station, product
 * filter and direction filter, in that order, and registers it through addPostElement. getAnswer
 * performs the post and returns the answer the handler built. The journey limit of 40 in the
 * request matches the cap applied by the handler.
 */
package ch.sbb.mobile.android.lib.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Query;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.util.CalendarUtil;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class encapsulates a station-table-request. To obtain the result of this post, simply call {@link #getAnswer()}.
 * 
 */
public class AbfahrtRequestPost extends Post {

	private final GregorianCalendar _time;
	private final Query.TimeType _timeType;
	private final String _tableStation;
	private final int _productFilter;
	private final Context _context; 
	
	public AbfahrtRequestPost(Context ctx, ConnectionPoint _aban,
			ConnectionPoint _richtung, GregorianCalendar _time, 
			Query.TimeType _timeType, int _productFilter) throws SBBServiceException {
		this(ctx, _aban, _richtung, _time, _timeType, _productFilter, null);
	}
	
	public AbfahrtRequestPost(Context ctx, ConnectionPoint _aban,
							  ConnectionPoint _richtung, GregorianCalendar _time, 
							  Query.TimeType _timeType, int _productFilter, String UserAgentAlternative) throws SBBServiceException {
		super(ctx, UserAgentAlternative);
		// Any connection point that is not an SBBStation, including null, gets the table station
		// id "0".
		if (_aban != null && _aban instanceof SBBStation) {
			this._tableStation = ((SBBStation)_aban).getExternalId();
		} else {
			this._tableStation = "0";
		}
		this._productFilter = _productFilter;
		this._time = _time;
		this._timeType = _timeType;
		this._context = ctx;
		
		Element STBReq = createElement("STBReq");
		
		STBReq.setAttribute("boardType", 
				_timeType == Query.TimeType.DEPARTURE ? "DEP" : "ARR");
		// Must stay equal to the 40-journey cap in AbfahrtRequestHandler, which ignores journeys
		// beyond it.
		STBReq.setAttribute("maxJourneys", Integer.toString(40));

		Element tableStationElem = createElement("TableStation");
		tableStationElem.setAttribute("externalId", this._tableStation);
		
		Element directionElem = generateDirectionElem(_richtung);
		
		STBReq.appendChild(generateTimeElem());
		STBReq.appendChild(generatePeriodElem());
		STBReq.appendChild(tableStationElem);
		STBReq.appendChild(generateProdElem());
		STBReq.appendChild(directionElem);
		
		addPostElement(STBReq);
	}

	public AbfahrtRequestAnswer getAnswer() throws IOException, SBBServiceException {
		// Each call builds a new handler and sends the request again, so repeated calls return
		// separate answer objects.
		final AbfahrtRequestHandler _handler = new AbfahrtRequestHandler(
				_time, _tableStation, _timeType, _context);
		post(_handler);
	
		return _handler.getBuiltAnswer();
	}
	
	private Element generateProdElem() {
		final int productFilter;
		final Element prodElem = createElement("ProductFilter");
		
		final boolean loggable = Log.isLoggable("sbbmobile", Log.INFO);
		if (loggable) Log.i("AbfahrtRequestPost", "Product Filter: " + _productFilter
				+ " = " + Integer.toBinaryString(_productFilter));
		
		// A negative filter means the stored preference "meansPrefAbfahrt" is used, falling back
		// to 0x3FF when none is stored.
		if (_productFilter < 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			productFilter = pref.getInt("meansPrefAbfahrt", 0x3FF);
		} else {
			productFilter = _productFilter;
		}
		// The binary digits are reversed so that bit 0 comes first, then six zeros are appended;
		// for example 6 is "110", reversed "011", sent as "011000000", and 0x3FF gives ten ones
		// followed by six zeros.
		StringBuffer _prod = new StringBuffer(
				Integer.toBinaryString( productFilter ) ).reverse();
		_prod.append("000000");
		final Text prodNode = createTextNode(_prod.toString());
		prodElem.appendChild( prodNode );
		
		return prodElem;
	}
	
	private Element generateTimeElem() {
		Element timeElem = createElement("Time");
		timeElem.appendChild( createTextNode(CalendarUtil.generatePostTime(_time)) );
		return timeElem;
	}
	
	private Element generatePeriodElem() {

		// Two text nodes are needed because a DOM node can have only one parent; DateBegin and
		// DateEnd both carry the date of _time, giving a one-day period.
		final Text date1Node = createTextNode(CalendarUtil.generatePostDate(_time));
		final Text date2Node = createTextNode(CalendarUtil.generatePostDate(_time));
		
		final Element date1Elem = createElement("Date");
		date1Elem.appendChild(date1Node);
		final Element date2Elem = createElement("Date");
		date2Elem.appendChild(date2Node);
		
		final Element dateBeginElem = createElement("DateBegin");
		dateBeginElem.appendChild(date1Elem);
		final Element dateEndElem = createElement("DateEnd");
		dateEndElem.appendChild(date2Elem);

		// now the period
		final Element periodElem = createElement("Period");
		periodElem.appendChild(dateBeginElem);
		periodElem.appendChild(dateEndElem);

		return periodElem;
	}

	private Element generateDirectionElem(ConnectionPoint richtung) throws SBBServiceException {
		
		final Element directionElem;
		String direction = "";
		// The DirectionFilter element is included in both branches; only an SBBStation supplies a
		// real externalId, otherwise the attribute is left empty.
		if (richtung != null && richtung instanceof SBBStation) {
			SBBStation station = (SBBStation)richtung;			
			directionElem = createElement("DirectionFilter");
			directionElem.setAttribute("externalId", station.getExternalId());				
		} else {
			directionElem = createElement("DirectionFilter");
			directionElem.setAttribute("externalId", direction);
		}
		
		return directionElem;
	}

}
