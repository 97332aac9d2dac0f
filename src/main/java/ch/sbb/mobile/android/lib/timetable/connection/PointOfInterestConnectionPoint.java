/*
 * ConnectionPoint variant built from a name alone, passed unchanged to the superclass.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

public class PointOfInterestConnectionPoint extends ConnectionPoint {

	private static final long serialVersionUID = -5615996183152108289L;

	public PointOfInterestConnectionPoint(String aName) {
		super(aName);
	}

}
