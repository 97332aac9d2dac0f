package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;

import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;

/**
 * Receives a chosen ConnectionPoint for a station input field of a given type.
 */
public interface StationInputInterface {
	
	/**
	 * Sets the connection point for a data field of the specified type
	 * @param cp The connection point to set
	 * @param type The type of input field to set the connection point for
	 * @param ctx The context
	 */
	public void setConnectionPoint(ConnectionPoint cp, TimetableFragment.StationInputType type, Context ctx);
}
