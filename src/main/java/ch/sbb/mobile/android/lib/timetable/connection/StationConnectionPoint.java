/*
 * Station-typed connection point that adds nothing beyond the name passed to ConnectionPoint.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

public class StationConnectionPoint extends ConnectionPoint {
	private static final long serialVersionUID = -4421350426163593985L;

	public StationConnectionPoint(String name) {
		super(name);
	}
}
