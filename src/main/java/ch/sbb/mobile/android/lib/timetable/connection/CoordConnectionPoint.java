/*
 * A connection point fixed by a location, which must not be null. It converts to its name, then
 * "#", then the location's coordinate string.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import ch.sbb.mobile.android.lib.util.WrappedLocation;

public class CoordConnectionPoint extends ConnectionPoint
{
	private static final long serialVersionUID = -8458691020690048317L;

	/**
	 * sets the location
	 * 
	 * @param loc
	 *            Not null
	 */
	public CoordConnectionPoint(final WrappedLocation loc)
	{
		super(loc);
	}

	@Override
	public void setName(String name)
	{
		super.setName(name);
	}

	/**
	 * @return The coord as string
	 */
	@Override
	public String convertToString()
	{
		// A point named "Bern" becomes "Bern#" followed by getCoordinateString of its location.
		final StringBuilder sb = new StringBuilder(super.getName());
		sb.append("#");
		sb.append(getLocation().getCoordinateString());
		return sb.toString();
	}
}
