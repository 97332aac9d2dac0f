/*
 * Lets the user set a daily quiet window for push messages, made of an activation checkbox plus
 * start and end times kept in the default SharedPreferences. Each change of the checkbox or of a
 * time sends a check request to HcssBackendService. Save sends an update request that carries the
 * window as time strings. Both requests go out through doInBackground, and onResult tells the
 * replies apart by the EXTRA_ACTION in the result bundle. Values are written to the preferences
 * only after a successful update, so unsaved edits are replaced by the last saved window the next
 * time the view is created.
 */
package ch.sbb.mobile.android.lib.push;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.push.model.request.UpdateSubscriptionRequestElement;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.view.TimePickerDialog;

public class PushRuheFragment extends AbstractFragment {

	private TextView mStartValue, mEndValue;
	private CheckBox mActivatedCheck;
	private View mStartLayout, mEndLayout, mActivateLayout, mStartEndLayout, mStatusLayout;
	/**
	 * Current window times as last set by updateTimeUi; the check and update requests and
	 * storeValues all read these fields.
	 */
	int mStartHour;
	int mStartMinute;
	int mEndHour;
	int mEndMinute;
	private Button mSaveButton;
	private Button mBackButton;
	TextView mStatusTextView;
	UpdateSubscriptionRequestElement.Status mStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.push_ruhe_layout, null);

		mStatusTextView = (TextView) v.findViewById(R.id.pushStatusText);

		mSaveButton = (Button) v.findViewById(R.id.saveButton);
		mBackButton = (Button) v.findViewById(R.id.backButton);

		mStatusLayout = v.findViewById(R.id.statusLayout);

		mActivateLayout = v.findViewById(R.id.activateLayout);
		mStartLayout = v.findViewById(R.id.startLayout);
		mEndLayout = v.findViewById(R.id.endLayout);
		mStartEndLayout = v.findViewById(R.id.startEndLayout);

		mActivatedCheck = (CheckBox)v.findViewById(R.id.pushActivatedCheck);

		mStartValue = (TextView)v.findViewById(R.id.startValue);
		mEndValue = (TextView)v.findViewById(R.id.endValue);

		// Loads the saved window before the listeners are attached; through updateTimeUi this
		// already sends check requests.
		updateTimeUiFormStoredValues();

		mActivatedCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAboInRuhe();
			}
		});
		mStartLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens at the current start time, and the isStart flag tells its
				// callback which end of the window to change.
				GenericDialogFragment dialog = getTimepicker((AbstractTabFragmentActivity) getActivity(), mStartHour, mStartMinute, true);
				((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
			}
		});

		mEndLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GenericDialogFragment dialog = getTimepicker((AbstractTabFragmentActivity) getActivity(), mEndHour, mEndMinute, false);
				((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateAbos();
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return v;
	}

	/**
	 * Falls back to 21:00 to 06:00, deactivated, when nothing was saved. The checkbox is set first
	 * so that the checks sent by the two updateTimeUi calls see the stored activation; each call
	 * sends one check, two in all.
	 */
	private void updateTimeUiFormStoredValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int startHour = prefs.getInt("prefStartHour", 21);
		int startMinute = prefs.getInt("prefStartMinute", 0);
		int endHour = prefs.getInt("prefEndHour", 6);
		int endMinute = prefs.getInt("prefEndMinute", 0);
		boolean checked = prefs.getBoolean("prefActivated", false);

		mActivatedCheck.setChecked(checked);
		updateTimeUi(startHour, startMinute, true);
		updateTimeUi(endHour, endMinute, false);
	}

	/**
	 * Called only from onResult after a successful update, so the preferences hold the last window
	 * the backend accepted.
	 */
	private void storeValues() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putInt("prefStartHour", mStartHour);
        edit.putInt("prefStartMinute", mStartMinute);
        edit.putInt("prefEndHour", mEndHour);
        edit.putInt("prefEndMinute", mEndMinute);
        edit.putBoolean("prefActivated", mActivatedCheck.isChecked());

		// Commit the edits!
		edit.commit();
	}

	/**
	 * Single path for changing a time: it sets the field and its label, then rechecks, so both the
	 * picker callback and the initial load trigger a check.
	 */
	void updateTimeUi(int hourOfDay, int minute, boolean isStart) {

		if (isStart) {
			mStartHour = hourOfDay;
			mStartMinute = minute;
			mStartValue.setText(HcssRequestUtils.getTimeString(mStartHour, mStartMinute));
		} else {
			mEndHour = hourOfDay;
			mEndMinute = minute;
			mEndValue.setText(HcssRequestUtils.getTimeString(mEndHour, mEndMinute));
		}

        checkAboInRuhe();
	}

	/**
	 * The times are added only when the box is checked; when it is unchecked the request carries
	 * just the action.
	 */
	final void checkAboInRuhe() {

		Intent getPushIdIntent = new Intent(getActivity(), HcssBackendService.class);

		getPushIdIntent.putExtra("EXTRA_ACTION", "ACTION_CHECK_ABO_IN_RUHE");

		if (mActivatedCheck.isChecked()) {
			getPushIdIntent.putExtra("EXTRA_DATA_RUHE_START_HOUR", mStartHour);
			getPushIdIntent.putExtra("EXTRA_DATA_RUHE_START_MIN", mStartMinute);
			getPushIdIntent.putExtra("EXTRA_DATA_RUHE_END_HOUR", mEndHour);
			getPushIdIntent.putExtra("EXTRA_DATA_RUHE_END_MIN", mEndMinute);
		}
		doInBackground(getPushIdIntent);
	}

	/**
	 * Wraps the picker in a GenericDialogFragment so the activity can show it with showDialog; the
	 * callback uses the captured isStart to route the chosen time to start or end.
	 */
	GenericDialogFragment getTimepicker(AbstractTabFragmentActivity activity, int hourOfDay, int minute, final boolean isStart){

		Dialog dialog = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
										  int minute) {
						updateTimeUi(hourOfDay, minute, isStart);
					}

				}
				, hourOfDay, minute, true);


		GenericDialogFragment dialogFragment = new GenericDialogFragment();
		dialogFragment.setOnCancelListener(null);
		dialogFragment.setDialog(dialog);

		return dialogFragment;

	}

	public void updateAbos(){

		// The progress dialog is closed in onResult, which calls dismissDialog for check results
		// as well.
		showProgressDialog();

		Intent updateAbosIntent = new Intent(getActivity(), HcssBackendService.class);

		updateAbosIntent.putExtra("EXTRA_ACTION", "ACTION_UPDATE_ABOS_IN_HCSS");
		// When the box is unchecked the update carries no window, just as the check request
		// carries none.
		if(mActivatedCheck.isChecked()) {
			updateAbosIntent.putExtra("EXTRA_DATA_RUHE_START",
					HcssRequestUtils.getTimeString(mStartHour, mStartMinute));
			updateAbosIntent.putExtra("EXTRA_DATA_RUHE_END",
					HcssRequestUtils.getTimeString(mEndHour, mEndMinute));
		}

		updateAbosIntent.putExtra("EXTRA_ACTION", "ACTION_UPDATE_ABOS_IN_HCSS");
		doInBackground(updateAbosIntent);
	}



	@Override
	public void onResult(int resultCode, Bundle resultData) {
		dismissDialog(true);

		boolean isDone = false;
		StringBuilder status = new StringBuilder();

		// A positive resultCode counts as success; zero or a negative value takes the error
		// branch.
		if (resultCode > 0) {
			String action = resultData.getString("EXTRA_ACTION");
			if ("ACTION_UPDATE_ABOS_IN_HCSS".equals(action)){
				storeValues();
				status.append(getString(R.string.push_edit_success));
				isDone = true;
			} else if ("ACTION_CHECK_ABO_IN_RUHE".equals(action)){
				// Only the presence of a subscription id matters here; without one the status
				// stays empty and the status area is hidden below.
				if (resultData.containsKey("EXTRA_DATA_SUBSCRIPTION_ID")){
					status.append(getString(R.string.push_ruhefunktion_betrigfft_abo));
				}

			} else {
				// An action other than the two sent by this screen shows the generic error with
				// code 608.
				status.append(getString(R.string.errorUnknown) + " (608)");
			}

		} else {

			// A failed check does not end the screen, so the window can still be set and saved.
			String errorMsg = resultData.getString("EXTRA_DATA_ERROR");
			status.append(errorMsg);
		}

		if(status.length() > 0) {
			mStatusLayout.setVisibility(View.VISIBLE);
			mStatusTextView.setText(status.toString());
		}
		else
		{
			mStatusLayout.setVisibility(View.GONE);
		}

		// once done, show only the back button
		mBackButton.setVisibility(isDone ? View.VISIBLE : View.GONE);
		// Until an update succeeds, the settings and Save stay visible and Back stays hidden,
		// including after errors.
		mActivateLayout.setVisibility(isDone ? View.GONE : View.VISIBLE);
		mStartEndLayout.setVisibility(isDone ? View.GONE : View.VISIBLE);
		mSaveButton.setVisibility(isDone ? View.GONE : View.VISIBLE);

	}
}
