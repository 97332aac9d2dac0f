/*
 * A ConnectionPoint subclass that adds no state or behavior; its constructor only passes the name
 * to the superclass.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

public class AddressConnectionPoint extends ConnectionPoint {

	private static final long serialVersionUID = -5615996183152108289L;

	public AddressConnectionPoint(String name) {
		super(name);
	}
}
