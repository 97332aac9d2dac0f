/*
 * Shows a form for creating or editing a push subscription for one connection, where the user
 * picks a single date or repeat weekdays and can toggle activation, then sends the request to a
 * background service. onCreateView reads the connection and subscription data from the fragment
 * arguments, fills the header, and wires click listeners that keep the weekday bitmask mWeekdays
 * and mStatus in step with the checkboxes. updateRepeatHeader normalises that bitmask and resyncs
 * the checkboxes after every change. createOrUpdatePush or deletePush packs the state into an
 * Intent for HcssBackendService, and onResult replaces the form with a status text.
 */
package ch.sbb.mobile.android.lib.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractFragment;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.push.model.request.UpdateSubscriptionRequestElement;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Fragment that keeps the whole editing state in fields; the click listeners change them and the
 * request methods read them.
 */
public class PushCreateFragment extends AbstractFragment {

	/**
	 * Constants
	 */
	public static final String BUNDLE_RECON = "BUNDLE_RECON";
	/**
	 * Argument keys; onCreateView reads the recon, from, to, vias, times, subscription id,
	 * weekdays, status, note and in-ruhe values under these names.
	 */
	public static final String BUNDLE_FROM = "BUNDLE_FROM";
	public static final String BUNDLE_VIAS = "BUNDLE_VIAS";
	public static final String BUNDLE_TO = "BUNDLE_TO";
	public static final String BUNDLE_TIMEDEP = "BUNDLE_TIMEDEP";
	public static final String BUNDLE_TIMEARR = "BUNDLE_TIMEARR";
	public static final String BUNDLE_SUBSCRIPTIONID = "BUNDLE_SUBSCRIPTIONID";
	public static final String BUNDLE_WEEKDAYS = "BUNDLE_WEEKDAYS";
	public static final String BUNDLE_STATUS = "BUNDLE_STATUS";
	public static final String BUNDLE_NOTE = "BUNDLE_NOTE";
	public static final String BUNDLE_EXISTS_REMOTE = "BUNDLE_EXISTS_REMOTE";
	public static final String BUNDLE_IN_RUHE = "BUNDLE_IN_RUHE";
	public static final String BUNDLE_NBMESSAGES = "BUNDLE_NBMESSAGES";
	public static final String BUNDLE_ABOTYPE = "BUNDLE_ABOTYPE";

	/**
	 * Member
	 */
	int mWeekdays = HcssRequestUtils.NONE;
	/**
	 * True when the arguments carried a non-empty subscription id; it is set once in onCreateView
	 * and used by onResult to choose the edit-success text.
	 */
	private boolean mIsExisitingSubscription = false;

	/**
	 * Other Ressources
	 */
	private String mReconCtx;
	private View mStatusLayout;
	private View mActivateLayout;
	private View mOneDayLayout;
	private View mDaysLayout;
	private String mFrom;
	private String mTo;
	private ArrayList<String> mVias;
	private long mTimeDep;
	private long mTimeArr;
	/**
	 * Activation state sent as EXTRA_DATA_ACTIVATED; it defaults to ACTIVE when no status argument
	 * is given, and afterwards only the activation checkbox changes it.
	 */
	UpdateSubscriptionRequestElement.Status mStatus;
	private String mNote;
	private String mSubscriptionId;
	private Button mBackButton;
	TextView mStatusTextView;
	private Button mCreateButton;
	CheckBox mMondayCheck;
	CheckBox mTuesdayCheck;
	CheckBox mWednesdayCheck;
	CheckBox mThursdayCheck;
	CheckBox mFridayCheck;
	CheckBox mSaturdayCheck;
	CheckBox mSundayCheck;
	CheckBox mOneDayCheck;
	TextView mNonRtTv;
	private TextView mDateTv;
	private String mInRuhe;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the view is returned and the fragment
		// system adds it.
		View v = inflater.inflate(R.layout.push_create_layout, null);

		// Find all UI components
		mStatusTextView = (TextView) v.findViewById(R.id.pushStatusText);

		mCreateButton = (Button) v.findViewById(R.id.createButton);
		mBackButton = (Button) v.findViewById(R.id.backButton);
		mStatusLayout = v.findViewById(R.id.statusLayout);
		mActivateLayout = v.findViewById(R.id.activateLayout);
		mOneDayLayout = v.findViewById(R.id.oneDayLayout);
		mDaysLayout = v.findViewById(R.id.daysLayout);

		final CheckBox activatedCheck = (CheckBox) v.findViewById(R.id.pushActivatedCheck);

		mOneDayCheck = (CheckBox) v.findViewById(R.id.oneDayCheck);
		mMondayCheck = (CheckBox) v.findViewById(R.id.pushMondayCheck);
		mTuesdayCheck = (CheckBox) v.findViewById(R.id.pushTuesdayCheck);
		mWednesdayCheck = (CheckBox) v.findViewById(R.id.pushWednesdaysCheck);
		mThursdayCheck = (CheckBox) v.findViewById(R.id.pushThursdayCheck);
		mFridayCheck = (CheckBox) v.findViewById(R.id.pushFridayCheck);
		mSaturdayCheck = (CheckBox) v.findViewById(R.id.pushSaturdayCheck);
		mSundayCheck = (CheckBox) v.findViewById(R.id.pushSundayCheck);

		final TextView timeTv = (TextView) v.findViewById(R.id.pushHeaderTime);
		final TextView fromTv = (TextView) v.findViewById(R.id.pushHeaderFrom);
		final TextView toTv = (TextView) v.findViewById(R.id.pushHeaderTo);
		final TextView oneDayTv = (TextView) v.findViewById(R.id.oneDayText);


		final TextView titleTv = (TextView) v.findViewById(R.id.screenTitle);

		mNonRtTv = (TextView) v.findViewById(R.id.pushNonRtSectionText);


		mDateTv = (TextView) v.findViewById(R.id.pushHeaderDate);
		// Read out values from input bundle
		if (getArguments()!=null) {
			// Without arguments every field keeps its default: strings null, times 0, mWeekdays
			// NONE and mStatus null.
			mReconCtx = getArguments().getString(BUNDLE_RECON);
			mFrom = getArguments().getString(BUNDLE_FROM);
			mTo = getArguments().getString(BUNDLE_TO);
			mVias = getArguments().getStringArrayList(BUNDLE_VIAS);
			mTimeDep = getArguments().getLong(BUNDLE_TIMEDEP);
			mTimeArr = getArguments().getLong(BUNDLE_TIMEARR);
			mSubscriptionId = getArguments().getString(BUNDLE_SUBSCRIPTIONID);

			String status = getArguments().getString(BUNDLE_STATUS);
			// mWeekdays is a bitmask of day flags from HcssRequestUtils plus a separate ONCE flag;
			// a missing key means one-time, but the value is dropped again below unless a
			// subscription id is present.
			mWeekdays = getArguments().getInt(BUNDLE_WEEKDAYS,HcssRequestUtils.ONCE);
			// valueOf needs the exact enum constant name and throws IllegalArgumentException for
			// any other non-null string; a null status falls back to ACTIVE.
			mStatus = status != null ? UpdateSubscriptionRequestElement.Status.valueOf(status) : UpdateSubscriptionRequestElement.Status.ACTIVE;
			mNote = getArguments().getString(BUNDLE_NOTE);
			mInRuhe = getArguments().getString(BUNDLE_IN_RUHE);
		}

		// Reset weekdays if the subscription didn't exist before
		mIsExisitingSubscription = ((mSubscriptionId != null && mSubscriptionId.length()>0));


		// An existing subscription is one with a non-empty id: it gets the save label, the
		// activation row and the edit title, and keeps its stored weekdays.
		if (mIsExisitingSubscription) {
			mCreateButton.setText(getString(R.string.push_save));
			mActivateLayout.setVisibility(View.VISIBLE);
			titleTv.setText(R.string.push_title_edit);
		}
		else {
			// New subscriptions start with no days chosen, so every day box and the one-day box
			// start unchecked, and createOrUpdatePush sends nothing until the user picks.
			mWeekdays = HcssRequestUtils.NONE;
			mCreateButton.setText(getString(R.string.push_create));
			mActivateLayout.setVisibility(View.GONE);
			titleTv.setText(R.string.push_title_create);
		}

		// A non-blank note is formatted into the no-real-time text; otherwise the text is hidden
		// with INVISIBLE, which still reserves its space in the layout.
		if (mNote!=null && mNote.trim().length() != 0) {
			String noRtText = String.format(getString(R.string.push_no_rt_stations),mNote);
			mNonRtTv.setText(noRtText);
			mNonRtTv.setVisibility(View.VISIBLE);
		}
		else {
			mNonRtTv.setVisibility(View.INVISIBLE);
		}

		// Set screen content
		GregorianCalendar depCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
		// Departure millis are shown as date and time in the Zurich zone, whatever the device zone
		// is.
		depCal.setTimeInMillis(mTimeDep);

		String departureDate = DateFormatUtil.formatDate(depCal);
		toTv.setText(mTo);
		fromTv.setText(mFrom);
		timeTv.setText(DateFormatUtil.formatTime(depCal));
		mDateTv.setText(departureDate);
		// The one-day label always names the departure date, while mDateTv is overwritten right
		// after by updateRepeatHeader.
		oneDayTv.setText(getString(R.string.push_onlyAt) + " " + departureDate);

		// Each box is checked when its flag bit is set; for example, with mWeekdays = MON | FRI
		// only the Monday and Friday boxes start checked.
		mMondayCheck.setChecked((mWeekdays & HcssRequestUtils.MON) == HcssRequestUtils.MON);
		mTuesdayCheck.setChecked((mWeekdays & HcssRequestUtils.TUE) == HcssRequestUtils.TUE);
		mWednesdayCheck.setChecked((mWeekdays & HcssRequestUtils.WED) == HcssRequestUtils.WED);
		mThursdayCheck.setChecked((mWeekdays & HcssRequestUtils.THU) == HcssRequestUtils.THU);
		mFridayCheck.setChecked((mWeekdays & HcssRequestUtils.FRI) == HcssRequestUtils.FRI);
		mSaturdayCheck.setChecked((mWeekdays & HcssRequestUtils.SAT) == HcssRequestUtils.SAT);
		mSundayCheck.setChecked((mWeekdays & HcssRequestUtils.SUN) == HcssRequestUtils.SUN);

		mOneDayCheck.setChecked((mWeekdays & HcssRequestUtils.ONCE) == HcssRequestUtils.ONCE);
		// MONITORING counts as activated here, but a click on the box can only set ACTIVE or
		// DEACTIVATED_BY_USER, so MONITORING does not come back once the box is toggled.
		activatedCheck.setChecked(UpdateSubscriptionRequestElement.Status.ACTIVE.equals(mStatus) || UpdateSubscriptionRequestElement.Status.MONITORING.equals(mStatus));
		// Called last so it can normalise the bitmask and replace the header date with the repeat
		// text.
		updateRepeatHeader();

		// Actions
		mCreateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createOrUpdatePush();
			}
		});

		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		activatedCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				mStatus = activatedCheck.isChecked() ? UpdateSubscriptionRequestElement.Status.ACTIVE : UpdateSubscriptionRequestElement.Status.DEACTIVATED_BY_USER;
			}
		});

		mOneDayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Checking one-day replaces any chosen weekdays with ONCE alone, and
				// updateRepeatHeader then unchecks the day boxes; unchecking it leaves NONE, so
				// nothing is selected.
				if (mOneDayCheck.isChecked()) {
					mWeekdays = HcssRequestUtils.ONCE;
				}
				else {
					mWeekdays = HcssRequestUtils.NONE;
				}
				updateRepeatHeader();
			}
		});

		mMondayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mMondayCheck.isChecked()) {
					// Setting a day ORs its flag in; because ONCE is then no longer the whole
					// value, updateRepeatHeader strips the ONCE bit and unchecks the one-day box.
					mWeekdays = mWeekdays | HcssRequestUtils.MON;
				}
				else {
					// Unchecking ANDs with a fixed binary mask parsed on each click; only bits set
					// in the mask survive, so every bit above the low eight and each bit that is
					// zero in the mask is dropped. The other day listeners follow the same pattern
					// with their own masks.
					mWeekdays = mWeekdays & (Integer.parseInt("00111111",2));
				}
				updateRepeatHeader();
			}
		});

		mTuesdayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mTuesdayCheck.isChecked()) {
					mWeekdays = mWeekdays | HcssRequestUtils.TUE;
				}
				else {
					mWeekdays = mWeekdays & (Integer.parseInt("01011111",2));
				}
				updateRepeatHeader();
			}
		});

		mWednesdayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mWednesdayCheck.isChecked()) {
					mWeekdays = mWeekdays | HcssRequestUtils.WED;
				}
				else {
					mWeekdays = mWeekdays & (Integer.parseInt("01101111",2));
				}
				updateRepeatHeader();
			}
		});

		mThursdayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mThursdayCheck.isChecked()) {
					mWeekdays = mWeekdays | HcssRequestUtils.THU;
				}
				else {
					mWeekdays = mWeekdays & (Integer.parseInt("01110111", 2));
				}
				updateRepeatHeader();
			}
		});

		mFridayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mFridayCheck.isChecked()) {
					mWeekdays = mWeekdays | HcssRequestUtils.FRI;
				}
				else {
					mWeekdays = mWeekdays & (Integer.parseInt("01111011",2));
				}
				updateRepeatHeader();
			}
		});

		mSaturdayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mSaturdayCheck.isChecked()) {
					mWeekdays = mWeekdays | HcssRequestUtils.SAT;
				}
				else {
					mWeekdays = mWeekdays & (Integer.parseInt("01111101",2));
				}
				updateRepeatHeader();
			}
		});

		mSundayCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mSundayCheck.isChecked()) {
					mWeekdays = mWeekdays | HcssRequestUtils.SUN;
				}
				else {
					mWeekdays = mWeekdays & (Integer.parseInt("01111110",2));
				}
				updateRepeatHeader();
			}
		});

		return v;
	}	


	/**
	 * Keeps the bitmask and the checkboxes consistent after any change and shows the repeat text
	 * in the header date view.
	 */
	public void updateRepeatHeader() {
		// ONCE survives only when it is the sole flag; for example, ONCE | TUE becomes TUE, so a
		// one-time choice and repeat days never coexist.
		if (mWeekdays != HcssRequestUtils.ONCE) {
			mWeekdays = mWeekdays & ~HcssRequestUtils.ONCE;
		}
		mDateTv.setText(getRepeatString(mWeekdays,mTimeDep,getActivity()));

		// With NONE every box is cleared, with ONCE only the day boxes are, and with repeat days
		// only the one-day box is, so the UI matches the mode the value now stands for.
		if (mWeekdays == HcssRequestUtils.NONE) {
			// Uncheck all checkboxes when none is selected
			mOneDayCheck.setChecked(false);
			mMondayCheck.setChecked(false);
			mTuesdayCheck.setChecked(false);
			mWednesdayCheck.setChecked(false);
			mThursdayCheck.setChecked(false);
			mFridayCheck.setChecked(false);
			mSaturdayCheck.setChecked(false);
			mSundayCheck.setChecked(false);
		}
		else if (mWeekdays == HcssRequestUtils.ONCE) {
			mMondayCheck.setChecked(false);
			mTuesdayCheck.setChecked(false);
			mWednesdayCheck.setChecked(false);
			mThursdayCheck.setChecked(false);
			mFridayCheck.setChecked(false);
			mSaturdayCheck.setChecked(false);
			mSundayCheck.setChecked(false);
		}
		else {
			mOneDayCheck.setChecked(false);
		}		
	}


	public void createOrUpdatePush() {
		// Uses the same non-empty id test as onCreateView to choose between update and create.
		boolean isUpdate = (mSubscriptionId != null && mSubscriptionId.length()>0);
		// Nothing is sent while neither a day nor the one-time flag is set; the user only sees an
		// info dialog.
		if (mWeekdays == HcssRequestUtils.NONE) {
			showInfoDialog(null, getString(R.string.push_noDays));
		}
		else {

			// The progress dialog stays open here; onResult dismisses it.
			showProgressDialog();
			Intent createPushIntent  = new Intent(getActivity(), HcssBackendService.class);
			if (isUpdate) {
				// Update requests carry the subscription id; create requests leave it out.
				createPushIntent.putExtra("EXTRA_ACTION", "ACTION_UPDATE");
				createPushIntent.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", mSubscriptionId);
			}			
			else {
				createPushIntent.putExtra("EXTRA_ACTION", "ACTION_CREATE");
			}

			createPushIntent.putExtra("EXTRA_DATA_RECON", mReconCtx);
			createPushIntent.putExtra("EXTRA_DATA_FROM", mFrom);
			createPushIntent.putExtra("EXTRA_DATA_VIAS", mVias);
			createPushIntent.putExtra("EXTRA_DATA_TO", mTo);
			createPushIntent.putExtra("EXTRA_DATA_TIMEDEP", mTimeDep);
			createPushIntent.putExtra("EXTRA_DATA_TIMEARR", mTimeArr);
			// The bitmask is sent already normalised by updateRepeatHeader, so ONCE never travels
			// together with day flags.
			createPushIntent.putExtra("EXTRA_DATA_WEEKDAYS", mWeekdays);
			// The status is sent as a string produced by toString().
			createPushIntent.putExtra("EXTRA_DATA_ACTIVATED", mStatus.toString());		
			createPushIntent.putExtra("EXTRA_DATA_NOTE", mNote);


			// Do the actual work in background
			doInBackground(createPushIntent);
		}
	}


	/**
	 * Sends only the action, the recon context and the given id, so the id need not be the one
	 * this screen was opened with.
	 */
	public void deletePush(String id) {
			showProgressDialog();
			Intent deletePushIntent  = new Intent(getActivity(), HcssBackendService.class);
			deletePushIntent.putExtra("EXTRA_ACTION", "ACTION_DELETE");

			deletePushIntent.putExtra("EXTRA_DATA_RECON", mReconCtx);
			deletePushIntent.putExtra("EXTRA_DATA_SUBSCRIPTION_ID", id);

			// Do the actual work in background
			doInBackground(deletePushIntent);
	}	


	@Override
	public void onResult(int resultCode, Bundle resultData) {
		// Turns the form into a result view whatever the outcome: editing controls are hidden with
		// GONE, and the status text and back button are shown.
		dismissDialog(true);
		mStatusLayout.setVisibility(View.VISIBLE);
		mBackButton.setVisibility(View.VISIBLE);

		mDaysLayout.setVisibility(View.GONE);
		mOneDayLayout.setVisibility(View.GONE);
		mActivateLayout.setVisibility(View.GONE);
		mCreateButton.setVisibility(View.GONE);
		mNonRtTv.setVisibility(View.GONE);

		StringBuilder status = new StringBuilder();

		String monitoringText;
		// The success text depends on how the screen was opened, not on the action in the result:
		// edits get a fixed message, one-time creates show a start date derived from departure,
		// and repeat creates show an end date derived from arrival time.
		if (mIsExisitingSubscription) {
			monitoringText = getString(R.string.push_edit_success);
		}
		else {
			if (mWeekdays == HcssRequestUtils.ONCE) {
				String startDate = HcssRequestUtils.getStartDateUI(mWeekdays,mTimeDep);
				monitoringText = String.format(getString(R.string.push_monitor_on), startDate);
			}
			else {
				String endDate = HcssRequestUtils.getEndDateUI(mWeekdays, mTimeArr);
				monitoringText = String.format(getString(R.string.push_monitor_until), endDate);
			}			
		}

		// A positive resultCode counts as success; the result's EXTRA_ACTION picks the text, and
		// any action other than create or update yields the unknown-error text with its fixed
		// code.
		if (resultCode>0) {
			String action = resultData.getString("EXTRA_ACTION");
			String message = resultData.getString("EXTRA_DATA_NOTE");
			if ("ACTION_CREATE".equals(action)) {
				status.append(monitoringText);
				
			}
			else if ("ACTION_UPDATE".equals(action)) {
				status.append(monitoringText);
			}
			else {
				status.append(getString(R.string.errorUnknown) + " (608)");
			}
			// A returned note is appended after a blank line.
			if (message != null) {
				status.append("\n\n").append(message);
			}
		}
		else {
			// A zero or negative code shows the service's error text from EXTRA_DATA_ERROR as it
			// is.
			String errorMsg = resultData.getString("EXTRA_DATA_ERROR");
			status.append(errorMsg);
		}

		mStatusTextView.setText(status.toString());
	}

	/**
	 * Get a speaking string for weekdays setting
	 * @param weekdays
	 * @return string
	 */
	public static String getRepeatString(int weekdays, long timeDep,Context context) {
		// Departure is formatted in the Zurich zone; NONE yields just that date, ONCE yields the
		// localised once word, a comma and the date, and any other value is turned into a day list
		// by HcssRequestUtils.getRepeatDays.
		GregorianCalendar depDate = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
		depDate.setTimeInMillis(timeDep);
		String depDateText = DateFormatUtil.formatDate(depDate);

		StringBuilder days = new StringBuilder();
		if (weekdays == HcssRequestUtils.NONE) {
			days.append(DateFormatUtil.formatDate(depDate));
		}
		else if (weekdays == HcssRequestUtils.ONCE) {
			days.append(context.getString(R.string.once)).append(", ").append(depDateText);
		}	
		else {
			days.append(HcssRequestUtils.getRepeatDays(weekdays,context));
		}

		// Return string
		return days.toString();
	}
}
