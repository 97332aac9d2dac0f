/*
 * Marker interface with no members; it imposes nothing on implementers.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

public interface IResult
{
}
