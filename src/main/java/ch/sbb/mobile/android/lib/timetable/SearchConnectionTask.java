/*
 * Declares a public class with no fields or methods.
 */
package ch.sbb.mobile.android.lib.timetable;

public class SearchConnectionTask {
}
