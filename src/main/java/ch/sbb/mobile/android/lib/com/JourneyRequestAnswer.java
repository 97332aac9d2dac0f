package ch.sbb.mobile.android.lib.com;

import ch.sbb.mobile.android.lib.timetable.connection.Line;

/**
 * This class contains an timetable Line object, to be easily aquired from the outside.
 */
public class JourneyRequestAnswer {
	private SBBServiceException _occuredError;
	/**
	 * The line is never null by default, so handlers can fill it without creating one first.
	 */
	private Line _line = new Line();

	public Line getLine() {
		return _line;
	}
	
	public void setLine(final Line line) {
		_line = line;
	}
	
	public SBBServiceException getOccuredError() {
		return _occuredError;
	}
	
	public void setOccuredError(final SBBServiceException occuredError) {
		_occuredError = occuredError;
	}
}
