/*
 * Turns a Connection into shareable text and calendar entries. It builds a short title, a long
 * title and a multi-line message made from each walk or transport journey. An iCalendar file is
 * made by filling placeholders in a raw resource template. The static entry points create an
 * instance and launch an Intent. They can send a share chooser with the file attached, open a
 * calendar insert screen with event extras, or view the written file. Start and end times come
 * from the connection's cached departure and arrival stops, so the first and last transport
 * journeys set them.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.SDCardUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

public class ConnectionExport {

	private final Connection mConnection;
	private final Context mContext;

	public static void addToCalendarFile(Connection connection, Activity activity) {
		ConnectionExport formatter = new ConnectionExport(activity, connection);
		try {
			// The file must be written before getFile is called, so the viewer opens this
			// connection's content. Any exception, including one from startActivity, is only
			// printed.
			formatter.makeFileToSend(activity);
			File cal = SDCardUtil.getFile("connection.ics", activity);
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(cal), "text/calendar");
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void addToCalendarIntent(Connection connection, Activity activity) {
		// The message uses real line breaks here because the calendar app receives it as a plain
		// extra. Start and end are passed as epoch milliseconds from the departure and arrival
		// dates.
		ConnectionExport formatter = new ConnectionExport(activity, connection);
		String message = formatter.getMessage(false);
		String title = formatter.getTitle();
		GregorianCalendar start = connection.getDepartureStop().getDepartureDate().get();
		GregorianCalendar end = connection.getArrivalStop().getArrivalDate().get();
		String location = formatter.getLocationExport();
		
		Intent calIntent = new Intent(Intent.ACTION_EDIT);
		calIntent.setType("vnd.android.cursor.item/event");
		calIntent.putExtra("title", title);
		calIntent.putExtra("description", message);
		calIntent.putExtra("eventLocation", location);
		calIntent.putExtra("eventTimezone", "Europe/Zurich");
		calIntent.putExtra("allDay", false);
		calIntent.putExtra("beginTime", start.getTimeInMillis());
		calIntent.putExtra("endTime", end.getTimeInMillis());
		try {
			// When no installed app handles the edit intent, the user sees an error toast instead
			// of a crash.
			activity.startActivity(calIntent);
		} catch (Exception e) {
			Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}

	public static void sendMail(Connection connection, Activity activity) {
		ConnectionExport formatter = new ConnectionExport(activity, connection);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The body is always the unmasked message. The attachment is added only if writing the
		// file succeeds.
		sendIntent.putExtra(Intent.EXTRA_TEXT, formatter.getMessage(false));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, formatter.getTitleLong());
		try {
			formatter.makeFileToSend(activity);
			File cal = SDCardUtil.getFile("connection.ics", activity);
			Uri uri = Uri.fromFile(cal);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.setType("text/calendar");
		} catch (Exception e) {
			// When writing or locating the file fails, EXTRA_STREAM is never set and the type
			// falls back to message/rfc822, so only the text is shared.
			sendIntent.setType("message/rfc822");
			e.printStackTrace();
		}
		// This call is outside the try block, so a failure while launching the chooser is not
		// caught here.
		activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share)));
	}

	public ConnectionExport(Context context, Connection connection) {
		mContext = context;
		mConnection = connection;
	}

	String getTitle() {
		// The title is the departure time, a space, the departure name, " -> " and the arrival
		// name. Both stops come from the connection's transport-based lookups.
		String timeString = DateFormatUtil.formatTime(mConnection.getDepartureStop().getDepartureDate().get());
		StringBuilder builder = new StringBuilder(timeString);
		builder.append(" ").append(mConnection.getDepartureStop().getConnectionPoint().getName());
		builder.append(" -> ").append(mConnection.getArrivalStop().getConnectionPoint().getName());
		return builder.toString();
	}

	String getTitleLong() {
		StringBuilder result = new StringBuilder();
		result.append(mContext.getString(R.string.journey)).append(": ");
		result.append(mConnection.getDepartureStop().getConnectionPoint().getName()).append(' ');
		result.append(mContext.getString(R.string.to_lowercase)).append(' ');
		result.append(mConnection.getArrivalStop().getConnectionPoint().getName());
		return result.toString();
	}

	String getMessage(boolean maskLinebreak) {
		String linebreak;
		// When masked, the separator is the two characters backslash and n. iCalendar text values
		// need this escape, so the layout puts no real newline into the file's text field.
		if (maskLinebreak) {
			linebreak = "\\n";
		} else {
			linebreak = "\n";
		}
		StringBuilder result = new StringBuilder();
		result.append(mContext.getString(R.string.journey)).append(": ");
		result.append(mConnection.getDepartureStop().getConnectionPoint().getName()).append(' ');
		result.append(mContext.getString(R.string.to_lowercase)).append(' ');
		result.append(mConnection.getArrivalStop().getConnectionPoint().getName());
		result.append(linebreak);
		result.append(mContext.getString(R.string.date)).append(": ");
		// getDate and getDuration must be set on the connection. A null duration makes the call
		// further down throw.
		result.append(DateFormatUtil.formatDateShort(mConnection.getDate()));
		result.append(linebreak);
		result.append("-");
		result.append(linebreak);
		// Only walk and transport journeys add text. Any other Journey type contributes an empty
		// string through processSegment.
		for (Journey journey : mConnection.getJourneyList()) {
			result.append(processSegment(journey, maskLinebreak));
		}
		result.append("-");
		result.append(linebreak);
		result.append(mContext.getString(R.string.duration_long)).append(": ").append(mConnection.getDuration().toStringHoursMinutes());
		result.append(linebreak);
		result.append(linebreak);
		result.append(mContext.getString(R.string.disclaimer_calendar));
		result.append(linebreak);
		result.append(EnvironmentUtil.getSbbBaseUrl(mContext));
		return result.toString();
	}

	String getLocationExport() {
		// Returns "" when the connection, its departure stop or its departure platform is null.
		// Otherwise it returns the localized platform label, a space and the platform.
		return mConnection != null
				&& mConnection.getDepartureStop() != null
				&& mConnection.getDepartureStop().getDeparturePlatform() != null
				? mContext.getString(R.string.platform_long) + " " + mConnection.getDepartureStop().getDeparturePlatform()
				: "";
	}

	private String processSegment(Journey journey, boolean maskLinebreak) {
		String result = "";
		if (journey instanceof JourneyWalk) {
			result += processWalk((JourneyWalk) journey, maskLinebreak);
		} else if (journey instanceof JourneyTransport) {
			result += processTransport((JourneyTransport) journey, maskLinebreak);
		}
		return result;
	}

	private String processWalk(JourneyWalk walk, boolean maskLinebreak) {
		String linebreak;
		if (maskLinebreak) {
			linebreak = "\\n";
		} else {
			linebreak = "\n";
		}
		StringBuilder result = new StringBuilder();
		// Walk legs show only stop names with a walk marker and no times. They end with an empty
		// line, as transport legs do.
		result.append(mContext.getString(R.string.departure)).append(" ").append(walk.getDeparture().getConnectionPoint().getName()).append(" (").append(mContext.getString(R.string.walk)).append(")").append(linebreak);
		result.append(mContext.getString(R.string.arrival)).append(" ");
		result.append(walk.getArrival().getConnectionPoint().getName());
		result.append(linebreak);
		result.append(linebreak);
		return result.toString();
	}

	private String processTransport(JourneyTransport transport, boolean maskLinebreak) {
		String linebreak;
		if (maskLinebreak) {
			linebreak = "\\n";
		} else {
			linebreak = "\n";
		}
		StringBuilder result = new StringBuilder();
		result.append(mContext.getString(R.string.departure)).append(" ").append(DateFormatUtil.formatTime(transport.getDeparture().getDepartureDate().get()))
				.append(" ").append(transport.getDeparture().getConnectionPoint().getName());
		// The platform suffix is added only when a platform is known. The same rule holds for the
		// arrival platform below.
		if (transport.getDeparture().getDeparturePlatform() != null) {
			result.append(" - ").append(mContext.getString(R.string.platform)).append(" ").append(transport.getDeparture().getDeparturePlatform());
		}
		result.append(" (");
		// The direction prefix is optional. The train text inside the parentheses is always
		// present and uses the format constant passed to getTrainText.
		if (transport.getDirectionAttribute() != null) {
			result.append(mContext.getString(R.string.direction)).append(": ").append(transport.getDirectionAttribute().getNormal()).append(", ");
		}
		result.append(transport.getTrainText(JourneyTransport.FORMATTED_NAME_VMAKURZ_LINIE));
		result.append(")");
		result.append(linebreak);
		result.append(mContext.getString(R.string.arrival)).append(" ")
				.append(DateFormatUtil.formatTime(transport.getArrival().getArrivalDate().get())).append(" ")
				.append(transport.getArrival().getConnectionPoint().getName());
		if (transport.getArrival().getArrivalPlatform() != null) {
			result.append(" - ").append(mContext.getString(R.string.platform)).append(" ").append(transport.getArrival().getArrivalPlatform());
		}
		result.append(linebreak);
		result.append(linebreak);
		return result.toString();
	}

	private void makeFileToSend(Context context) throws SBBServiceException {
		// Every placeholder occurrence in the template is replaced. A new random UID is set on
		// each export, so repeated exports form separate events.
		InputStream is = mContext.getResources().openRawResource(R.raw.ical);
		String ical = StringUtil.convertStreamToString(is);
		ical = ical.replace("#uid#", UUID.randomUUID().toString());
		ical = ical.replace("#subject#", getTitle());
		ical = ical.replace("#location#", getLocationExport());
		// The pattern yyyyMMdd'T'HHmmss writes eight date digits, a T and six time digits. For
		// example, 08:05:09 becomes T080509.
		ical = ical.replace("#from#", DateFormatUtil.formatDate(mConnection.getDepartureStop().getDepartureDate().get(), "yyyyMMdd'T'HHmmss"));
		ical = ical.replace("#to#", DateFormatUtil.formatDate(mConnection.getArrivalStop().getArrivalDate().get(), "yyyyMMdd'T'HHmmss"));
		// The stamp is the current time, taken in the Europe/Zurich zone.
		ical = ical.replace("#ts#", DateFormatUtil.formatDate(new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich")), "yyyyMMdd'T'HHmmss"));
		ical = ical.replace("#text#", getMessage(true));
		// Written under the same name that the callers then look up with SDCardUtil.getFile.
		SDCardUtil.write("connection.ics", ical, context);
	}

	public enum CalendarInsertSupport {

		/**
		 * insert via calendar intent
		 */
		INTENT,
		/**
		 * for android versions before API level 14
		 */
		ANDROID2,
		/**
		 * for API level 14 and newer with Touchdown installed
		 */
		FILE_OR_INTENT
	}

	/**
	 * builds an AlertDialog to choose the calendar app to export to
	 */
	public static AlertDialog getCalendarSelectorDialog(final AbstractTabFragmentActivity activity, final Connection connection) {
		// The list order matters: position 0 runs the calendar-intent path and any other position
		// runs the file path.
		final String[] calAppArr = new String[]{activity.getString(R.string.calendar_android), activity.getString(R.string.calendar_touchdown)};

		AlertDialog.Builder builderCalendar = new AlertDialog.Builder(activity);
		builderCalendar.setTitle(activity.getString(R.string.select_calendar));

		builderCalendar.setItems(calAppArr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				if (activity != null) {
					activity.dismissDialog();
				}
				if (position == 0) {
					addToCalendarIntent(connection, activity);
				} else {
					addToCalendarFile(connection, activity);
				}
			}
		});
		return builderCalendar.create();
	}

	private static boolean isTouchdownInstalled(Context c) {
		// The package counts as installed only when the package manager can give a launch intent
		// for it.
		Intent touchdownHD = c.getPackageManager().getLaunchIntentForPackage("com.nitrodesk.honey.nitroid");
		return touchdownHD != null;
	}

	public static CalendarInsertSupport getAvailableCalendarType(Context context) {
		boolean hasTouchdown = isTouchdownInstalled(context);
		
		// Below API 14 the result is always ANDROID2, whatever else is installed. On newer
		// versions it is FILE_OR_INTENT when the package is launchable and INTENT otherwise.
		boolean isTooOld = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		return (isTooOld) ? CalendarInsertSupport.ANDROID2
				: (( hasTouchdown && !isTooOld) ? CalendarInsertSupport.FILE_OR_INTENT : CalendarInsertSupport.INTENT);
	}

}
