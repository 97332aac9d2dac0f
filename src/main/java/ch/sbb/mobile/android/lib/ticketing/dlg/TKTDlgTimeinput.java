/*
 * Displays a labelled time field on a ticketing screen and lets the user change it through a time
 * picker dialog. The raw label, preset, earliest, latest and rendered strings are resolved through
 * TKTVariables with a Context each time they are read. getView picks a start time, clamps it
 * against earliest and latest, and shows it. It also stores that time in preset and as a screen
 * variable under the variable key. A click opens the dialog from getTimeDialog, whose listener
 * writes the chosen time back the same two ways and refreshes the row.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.AbstractTicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.view.TimePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class TKTDlgTimeinput implements TKTIFDisplayItem {

	private final String	label;

	private final String	variable;

	private final String	earliest;

	private final String	latest;

	/**
	 * This is the only field that changes after construction. getView and the picker listener
	 * overwrite it with the shown time, so clone and writeToParcel carry the latest choice rather
	 * than the constructor value.
	 */
	private String			preset;

	private final String	rendered;

	/**
	 * Set by getView and read by onResume. It stays null until getView has run on this instance,
	 * which is why onResume checks it.
	 */
	private TextView		mButtonTime;

	/**
	 * Reads the six strings in the same order writeToParcel writes them; reordering either side
	 * shifts every field.
	 */
	public TKTDlgTimeinput(Parcel src) {
		label = src.readString();
		variable = src.readString();
		earliest = src.readString();
		latest = src.readString();
		preset = src.readString();
		rendered = src.readString();
	}

	public TKTDlgTimeinput(String label, String variable, String earliest, String latest,
			String preset, String rendered) {
		this.label = label;
		this.variable = variable;
		this.earliest = earliest;
		this.latest = latest;
		this.preset = preset;
		this.rendered = rendered;
	}

	public String getLabel() {
		return label;
	}

	public String getTranslatedLabel(Context context) {
		return TKTVariables.getValue(label, context);
	}

	public String getPreset(Context context) {
		return TKTVariables.getValue(preset, context);
	}

	public void setPreset(String preset) {
		this.preset = preset;
	}

	public String getVariable() {
		return variable;
	}

	public String getEarliest(Context context) {
		return TKTVariables.getValue(earliest, context);
	}

	public String getLatest(Context context) {
		return TKTVariables.getValue(latest, context);
	}

	@Override
	public List<View> getView(final LayoutInflater inflater, final TicketingFragment containerFragment) {

		final AbstractTicketingFragmentActivity containingActivity = containerFragment.getConatinerActivity();

		View convertView = inflater.inflate(R.layout.ticketing_item_timeinput, null);

		TextView twTime = (TextView) convertView.findViewById(R.id.timeText);
		mButtonTime = (TextView) convertView.findViewById(R.id.timeButton);

		String presetTimeString = getPreset(containingActivity);
		String earliestTimeString = getEarliest(containingActivity);
		String latestTimeString = getLatest(containingActivity);
		String key = getVariable();
		String translatedLabel = getTranslatedLabel(containingActivity);
		twTime.setText(translatedLabel);

		GregorianCalendar presetTimeTodayGregCal;

		// These four preset strings are not used as a time. The field starts at the current time
		// instead, and the calendar comes from DateFormatUtil.getCurrentTime in Europe/Zurich
		// rather than from parsing.
		if (("01:00:00.000Z".equals(presetTimeString)) || ("00:00:00.000Z".equals(presetTimeString))
				|| ("02:00".equals(presetTimeString)) || ("00:00".equals(presetTimeString))) {
			presetTimeString = DateFormatUtil.validateTimeOrGetCurrentTime("", 0);
			presetTimeTodayGregCal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
			presetTimeTodayGregCal.setTimeInMillis(DateFormatUtil.getCurrentTime());
		} else {
			// Any other preset goes through validateTimeOrGetCurrentTime and is parsed with the
			// HH:mm pattern, while earliest and latest below use the HH:mm:ss.SSS'Z' pattern.
			presetTimeString = DateFormatUtil.validateTimeOrGetCurrentTime(presetTimeString, 0);
			presetTimeTodayGregCal = DateFormatUtil.parseTime(presetTimeString, "HH:mm", 0);
		}

		// An empty earliest or latest string skips that clamp. Both checks compare against the
		// preset calendar built above. For example, if a preset of 06:00 parses before an earliest
		// of 07:00:00.000Z, the shown time becomes the earliest string after
		// validateTimeOrGetCurrentTime.
		if (earliestTimeString.length() > 0) {
			GregorianCalendar earliestTimeTodayGregCal = DateFormatUtil.parseTime(earliestTimeString,
					"HH:mm:ss.SSS'Z'", 1);
			if (presetTimeTodayGregCal.before(earliestTimeTodayGregCal)) {
				presetTimeString = DateFormatUtil.validateTimeOrGetCurrentTime(earliestTimeString, 1);
			}
		}

		if (latestTimeString.length() > 0) {
			GregorianCalendar latestTimeTodayGregCal = DateFormatUtil.parseTime(latestTimeString, "HH:mm:ss.SSS'Z'", 1);
			if (presetTimeTodayGregCal.after(latestTimeTodayGregCal)) {
				presetTimeString = DateFormatUtil.validateTimeOrGetCurrentTime(latestTimeString, 1);
			}
		}

		// The resolved time goes to three places: the button text, preset, and the screen variable
		// under the key. The value is therefore published before the user touches the picker.
		mButtonTime.setText(presetTimeString);
		setPreset(presetTimeString);
		TKTVariables.addScreenVariable(key, presetTimeString);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refreshes the row from preset before building the dialog, because getTimeDialog
				// also reads preset to set the picker's start time.
				updateView(v, containingActivity);
				v.setPressed(false);
				GenericDialogFragment dialog = getTimeDialog(containingActivity, v);
				containingActivity.showDialog(dialog);
			}
		});

		// Always a single-element list holding the inflated row; Arrays.asList gives a fixed-size
		// list.
		List<View> viewList = Arrays.asList(new View[] { convertView });

		return viewList;
	}

	/**
	 * Builds a 24-hour picker that starts at the parsed preset. Minimum and maximum times are set
	 * only when earliest or latest is non-empty. The picker is wrapped in a GenericDialogFragment
	 * for showDialog, and the listener captures clickedView so the chosen time appears in the row
	 * that was clicked.
	 */
	GenericDialogFragment getTimeDialog(final AbstractTabFragmentActivity containingActivity,
			final View clickedView) {

		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.d("TKTScreenBuilder.OnTimeSetListener", "TIMEINPUT");

		TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				if (Log.isLoggable("sbbmobile", Log.DEBUG))
					Log.d("TKTScreenBuilder.OnTimeSetListener", "onTimeSet");

				// save value to variable list
				GregorianCalendar time = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
				// The calendar starts at the current instant in Europe/Zurich and only hour and
				// minute are replaced, so the date part is today's.
				time.set(Calendar.HOUR_OF_DAY, hourOfDay);
				time.set(Calendar.MINUTE, minute);
				String timeString = DateFormatUtil.formatTime(time);
				String key = getVariable();
				if (Log.isLoggable("sbbmobile", Log.DEBUG))
					Log.d("TKTScreenBuilder.OnTimeSetListener", "KEY: " + key + " ; VAL: " + timeString);
				// Makes the same two writes as getView, then refreshes the clicked row.
				setPreset(timeString);
				TKTVariables.addScreenVariable(key, timeString);
				// update display
				updateView(clickedView, containingActivity);
			}
		};

		// init calendar
		String presetTime = getPreset(containingActivity);
		String earliestTime = getEarliest(containingActivity);
		String latestTime = getLatest(containingActivity);

		GregorianCalendar presetTimeTodayGregCal = DateFormatUtil.parseTime(presetTime);

		TimePickerDialog tpd = new TimePickerDialog(containingActivity, timeListener,
				presetTimeTodayGregCal.get(Calendar.HOUR_OF_DAY), presetTimeTodayGregCal.get(Calendar.MINUTE), true);

		// earliest
		if (earliestTime.length() > 0) {
			GregorianCalendar earliestTimeTodayGregCal = DateFormatUtil.parseTime(earliestTime, "HH:mm:ss.SSS'Z'", 1);
			tpd.setMinTime(earliestTimeTodayGregCal);
		}

		// latest
		if (latestTime.length() > 0) {
			GregorianCalendar latestTimeTodayGregCal = DateFormatUtil.parseTime(latestTime, "HH:mm:ss.SSS'Z'", 1);
			tpd.setMaxTime(latestTimeTodayGregCal);
		}

		GenericDialogFragment dialogFragment = new GenericDialogFragment();
		dialogFragment.setDialog(tpd);

		return dialogFragment;
	}

	/**
	 * Looks the button up inside the passed view rather than using mButtonTime; a view without a
	 * timeButton child is left unchanged.
	 */
	void updateView(View clickedView, Context context) {
		String presetTime = DateFormatUtil.validateTimeOrGetCurrentTime(getPreset(context), 0);
		TextView buttonTime = (TextView) clickedView.findViewById(R.id.timeButton);
		if (buttonTime != null)
			buttonTime.setText(presetTime);
	}

	@Override
	public void onResume(Context context) {
		// Shows the value stored for this variable on the newest screen, if there is one. preset
		// is not updated here, so a later clone or parcel still carries the earlier preset.
		String latestVar = TKTVariables.getVariableOfNewestScreen(getVariable());
		if (latestVar != null && mButtonTime != null) {
			mButtonTime.setText(latestVar);
		}
	}

	@Override
	public TKTIFDisplayItem createIterationItem(String iterVar, String iterVarpattern, String var, Context context) {
		// Iteration is not supported: isIterationSupported always answers false and this always
		// returns null.
		return null;
	}

	@Override
	public boolean isIterationSupported(String iterVar) {
		return false;
	}

	@Override
	public void setVariable(String var) {
		// setVariable and readUserInput do nothing. The key is fixed at construction, and the
		// value is published whenever a time is set.
		return;
	}

	@Override
	public void readUserInput() {
		return;
	}

	@Override
	public boolean isRendered(Context context) {
		// The rendered string is first resolved through TKTVariables, then the result is evaluated
		// as an expression.
		String renderedExpression = TKTVariables.getValue(rendered, context);
		return TKTUtils.isExpressionTrue(renderedExpression);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(variable);
		dest.writeString(earliest);
		dest.writeString(latest);
		dest.writeString(preset);
		dest.writeString(rendered);
	}

	public static final Parcelable.Creator<TKTDlgTimeinput> CREATOR = new Parcelable.Creator<TKTDlgTimeinput>() {
		@Override
		public TKTDlgTimeinput createFromParcel(Parcel source) {
			return new TKTDlgTimeinput(source);
		}

		@Override
		public TKTDlgTimeinput[] newArray(int size) {
			return new TKTDlgTimeinput[size];
		}
	};

	@Override
	public TKTDlgTimeinput clone() {
		// Copies the current preset; the copy has no button until its own getView runs.
		return new TKTDlgTimeinput(label, variable, earliest, latest, preset, rendered);
	}
}
