/*
 * Holds one message for a connection: lead, header and message text, a Type, a numeric symbol,
 * alternative route ends, departure and arrival stations, a custom URI and a transport name. Every
 * field is filled through setters and starts null, or 0 for the symbol. compareTo orders messages
 * only by symbol priority, so sorting depends on that number and on nothing else.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import java.io.Serializable;

public class Info implements Serializable, Comparable<Info>
{
	private static final long serialVersionUID = -9209392216917751981L;

	/**
	 * Type of the messages
	 */
	public enum Type
	{
		NORMAL(), COMMON(), CANCELATION_TRAIN(), NEWS(), TELETEXT(), CANCELATION_STOP(), UNKNOWN();
	}

	private String _lead;
	private String _header;
	private String _message;

	/**
	 * Null until setType is called.
	 */
	private Type _type;
	private int _symbol;
	private String _altRouteStart;
	private String _altRouteEnd;

	// Start:Ziel
	private String _arrivalStation;
	private String _departureStation;

	private String _uriCustom;

	private String mTransportName;

	public String getUriCustom()
	{
		return _uriCustom;
	}

	public void setUriCustom(String uriCustom)
	{
		_uriCustom = uriCustom;
	}

	public int getSymbol()
	{
		return _symbol;
	}

	public void setSymbol(int symbol)
	{
		_symbol = symbol;
	}

	// Umleitung
	public String getAltRouteStart()
	{
		return _altRouteStart;
	}

	public void setAltRouteStart(String altRouteStart)
	{
		_altRouteStart = altRouteStart;
	}

	public String getAltRouteEnd()
	{
		return _altRouteEnd;
	}

	public void setAltRouteEnd(String altRouteEnd)
	{
		_altRouteEnd = altRouteEnd;
	}

	public String getArrivalStation()
	{
		return _arrivalStation;
	}

	public String getDepartureStation()
	{
		return _departureStation;
	}

	// Titel
	public String getHeader()
	{
		// A missing header comes back as "", while the other text getters can return null.
		return _header == null ? "" : _header;
	}

	public String getLead()
	{
		return _lead;
	}

	public String getMessage()
	{
		return _message;
	}

	public Type getType()
	{
		return _type;
	}

	public void setArrivalStation(String arrivalStation)
	{
		_arrivalStation = arrivalStation;
	}

	public void setDepartureStation(String departureStation)
	{
		_departureStation = departureStation;
	}

	public void setHeader(String header)
	{
		_header = header;
	}

	public void setLead(String lead)
	{
		_lead = lead;
	}

	public void setMessage(String message)
	{
		_message = message;
	}

	public void setType(Type type)
	{
		_type = type;
	}

	public void setTransportName(String name)
	{
		mTransportName = name;
	}

	public String getTransportName()
	{
		return mTransportName;
	}

	@Override
	public int compareTo(Info another)
	{
		// Symbol priority, most important first: 2, 0, 3, 4, 1
		int returnValue = 0;

		// Equal symbols compare as 0 whatever the text, so with a stable sort such infos keep
		// their relative order.
		if (this.getSymbol() == another.getSymbol())
		{
			returnValue = 0;
		}
		else if (this.getSymbol() == 2)
		{
			// A higher-priority symbol returns 1, so an ascending sort places symbol 2 last and
			// symbol 1 before 4, 3, 0 and 2.
			returnValue = 1;
		}
		else if (this.getSymbol() == 0 && another.getSymbol() != 2)
		{
			returnValue = 1;
		}
		else if (this.getSymbol() == 3 && !(another.getSymbol() == 0 || another.getSymbol() == 2))
		{
			returnValue = 1;
		}
		else if (this.getSymbol() == 4 && !(another.getSymbol() == 0 || another.getSymbol() == 2 || another.getSymbol() == 3))
		{
			returnValue = 1;
		}
		else if (this.getSymbol() == 1 && !(another.getSymbol() == 0 || another.getSymbol() == 2 || another.getSymbol() == 3 || another.getSymbol() == 4))
		{
			returnValue = 1;
		}
		else
		{
			// Reached when this symbol ranks below the other: 4 against 3 gives -1, and a symbol
			// outside the five listed gives -1 against any of them.
			returnValue = -1;
		}
		return returnValue;
	}

}
