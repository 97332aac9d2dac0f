/*
 * Exports a connection into the device calendar. getCalendarSelectorDialog lists the calendars
 * read by getCalendars. A click on one runs addToCalendar, which gets the title, description and
 * location from ConnectionExport. insertIntoCalendar then writes an event and a 15-minute reminder
 * tied to that event's new id. getCalendarUri picks the calendar provider authority from the SDK
 * level, so every query and insert here goes through it.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ConnectionExportAndroid2
{

	@SuppressWarnings("deprecation")
	private static Uri getCalendarUri(String path)
	{
		if (getSdkVersion() >= 8)
		{
			return getCalendarUriFroyo(path);
		}
		else
		{
			return getCalendarUriEclair(path);
		}
	}

	private static int getSdkVersion()
	{
		// Froyo = 8
		int sdkVersion = -1;
		try
		{
			sdkVersion = Build.VERSION.SDK_INT;
		}
		catch (NumberFormatException nfe)
		{
		}
		return sdkVersion;
	}

	private static Uri getCalendarUriFroyo(String path)
	{
		return Uri.parse("content://com.android.calendar/" + path);
	}

	private static Uri getCalendarUriEclair(String path)
	{
		return Uri.parse("content://calendar/" + path);
	}

	public static ArrayList<CalendarIdentifier> getCalendars(Context context)
	{
		Uri m_calendars = getCalendarUri("calendars");
		// Column 0 is _id and column 1 is displayname; the loop below reads values by these
		// indices.
		String[] projection = new String[] { "_id", "displayname" };
		Cursor query = context.getContentResolver().query(m_calendars, projection, null, null, null);

		ArrayList<CalendarIdentifier> list = null;
		// A null cursor yields an empty list rather than null, so the selector dialog simply shows
		// no items.
		if (query == null)
		{
			list = new ArrayList<CalendarIdentifier>();
		}
		else
		{
			query.moveToFirst();
			list = new ArrayList<CalendarIdentifier>();
			// After moveToFirst, each of the getCount rows becomes one CalendarIdentifier with the
			// name from column 1 and the id from column 0.
			for (int i = 0; i < query.getCount(); i++)
			{
				list.add(new CalendarIdentifier(query.getString(1), query.getInt(0)));
				query.moveToNext();
			}
			query.close();
		}
		return list;
	}

	public static class CalendarIdentifier
	{

		private final int mId;
		private final String mName;

		public CalendarIdentifier(String name, int id)
		{
			mName = name;
			mId = id;
		}

		public int getId()
		{
			return mId;
		}

		public String getName()
		{
			return mName;
		}

	}

	public static void addToCalendar(Connection connection, CalendarIdentifier calendar, Activity context)
	{
		// Start is the departure stop's departure date and end is the arrival stop's arrival date;
		// the three text fields come from ConnectionExport.
		final ConnectionExport ce = new ConnectionExport(context, connection);
		// Any exception while building the text or inserting is printed and swallowed, so the
		// caller is not told and no toast appears.
		try
		{
			final String description = ce.getMessage(false);
			final String title = ce.getTitle();
			final GregorianCalendar start = connection.getDepartureStop().getDepartureDate().get();
			final GregorianCalendar end = connection.getArrivalStop().getArrivalDate().get();
			final String location = ce.getLocationExport();

			insertIntoCalendar(context, title, description, location, start, end, calendar);
			// Shown only when insertIntoCalendar returned without throwing.
			Toast.makeText(context, context.getString(R.string.added_to_calendar), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	public static void insertIntoCalendar(Context context, String title, String description, String location, GregorianCalendar start,
			GregorianCalendar end, CalendarIdentifier calendar)
	{

		ContentValues cv = new ContentValues();
		cv.put("calendar_id", calendar.getId());
		cv.put("title", title);
		cv.put("description", description);
		cv.put("eventLocation", location);
		// The zone is fixed, but dtstart and dtend are epoch milliseconds from GregorianCalendar,
		// so the stored instants do not depend on it.
		cv.put("eventTimezone", "Europe/Zurich");
		Long tStart = start.getTimeInMillis();
		Long tEnd = end.getTimeInMillis();
		cv.put("dtstart", tStart);
		cv.put("dtend", tEnd);
		// Marks the event as having an alarm; the matching reminder row is inserted below.
		cv.put("hasAlarm", 1);
		Uri newEvent = context.getContentResolver().insert(getCalendarUri("events"), cv);

		// The id is the last path segment of the returned URI, so .../events/42 gives 42; the
		// reminder can only be inserted after this because it needs that id.
		long eventID = Long.parseLong(newEvent.getLastPathSegment());

		// Alert reminder 15 minutes before the event
		ContentValues reminders = new ContentValues();
		reminders.put("event_id", eventID);
		reminders.put("method", 1);
		reminders.put("minutes", 15);
		Uri cr_rem = getCalendarUri("reminders");
		context.getContentResolver().insert(cr_rem, reminders);

	}

	/**
	 * Returns a dialog that lets the user pick a calendar to add the
	 * connection to
	 */
	public static AlertDialog getCalendarSelectorDialog(final AbstractTabFragmentActivity activity, final Connection connection)
	{
		final ArrayList<CalendarIdentifier> calendarList = ConnectionExportAndroid2.getCalendars(activity);
		// Names are copied in list order, so the clicked index maps back to the same
		// CalendarIdentifier in calendarList.
		CharSequence[] calendars = new CharSequence[calendarList.size()];
		for (int i = 0; i < calendarList.size(); i++)
		{
			calendars[i] = calendarList.get(i).getName();
		}

		AlertDialog.Builder builderCalendar = new AlertDialog.Builder(activity);
		builderCalendar.setTitle(activity.getString(R.string.select_calendar));
		builderCalendar.setItems(calendars, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				if (activity != null)
				{
					// The dialog is dismissed through the activity before the event is added.
					activity.dismissDialog();
				}
				ConnectionExportAndroid2.addToCalendar(connection, calendarList.get(item), activity);
			}
		});
		AlertDialog dialogCalendar = builderCalendar.create();
		return dialogCalendar;
	}

}
