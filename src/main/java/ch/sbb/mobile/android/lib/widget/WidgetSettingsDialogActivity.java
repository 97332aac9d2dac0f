/*
 * Shows a settings dialog for one home-screen widget whose id arrives as the "extraWidgetId"
 * intent extra. onCreate reads that id and then builds the dialog. setUpComponents loads the
 * widget's saved flags and values from the SharedPreferences file named PREFS_STORAGE_PREFIX plus
 * the id, fills the views, and attaches checkbox listeners that enable or disable the matching
 * text fields. Pressing OK writes the flags directly, passes the texts to WidgetUtil store
 * helpers, shows a success or failure toast and finishes. Cancel or back just finishes, and
 * nothing is saved.
 */
package ch.sbb.mobile.android.lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import ch.sbb.mobile.android.lib.R;

public class WidgetSettingsDialogActivity extends Activity {
	
	protected CheckBox mCheckBoxDeparture;
	protected CheckBox mCheckBoxDirection;
	protected CheckBox mCheckBoxInterval;
	protected EditText mEditTextInterval;
	protected StationAutoCompleteTextView mAutoCompleteTextViewDeparture;
	protected StationAutoCompleteTextView mAutoCompleteTextViewDirection;
	
	/**
	 * Stays the invalid id when the intent carries no extra; settings are then read and written in
	 * the prefs file named with that invalid id.
	 */
	int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Extract the ID of the widget which activates this settings-Activity
		if (getIntent() != null) {
			mWidgetId = getIntent().getIntExtra("extraWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// The id must be set before this call because setUpComponents builds the prefs file name
		// from it.
		mDialog = createSettingsDialog();
		mDialog.show();	
	}
    
	
	/**
	 * Keeps the rule that a direction needs a departure: the direction checkbox is usable only
	 * while departure is checked, and each checkbox toggles its own text field.
	 */
	private void setUpOnCheckedChangeListener(View layout){
		final String stationNameHint = getString(R.string.widget_settings_station_name_hint);
        mCheckBoxDeparture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Enable "direction"-CheckBox if "departure"-CheckBox is checked...
				mCheckBoxDirection.setEnabled(isChecked);
				
				// ...and disable it otherwise. You cannot have a direction without start.
				if (mCheckBoxDirection.isChecked()) {
					// The direction field follows the departure box only while the direction box
					// is checked. Unchecking departure disables a checked direction's field, and
					// checking it again restores that field; an unchecked direction's field stays
					// disabled.
					enableEditText(mAutoCompleteTextViewDirection, isChecked, stationNameHint);
				}
				enableEditText(mAutoCompleteTextViewDeparture, isChecked, stationNameHint);
			}
		});

        mCheckBoxDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableEditText(mAutoCompleteTextViewDirection, isChecked, stationNameHint);
			}
		});        
        
        mCheckBoxInterval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableEditText(mEditTextInterval, isChecked, getString(R.string.widget_settings_interval_hint));
			}	
		}); 			
	}
    
    /**
     * Enabled state and both focus modes change together, so a disabled field can't be focused by
     * touch either. When enabled, the field shows the given hint, takes focus and puts the cursor
     * after any existing text. When disabled, an empty field shows the disabled hint, and a field
     * with text shows no hint.
     */
    protected void enableEditText(EditText v, boolean enabled, String enabledHint){
        v.setEnabled(enabled);
        v.setFocusable(enabled);
        v.setFocusableInTouchMode(enabled);
    	if(enabled){
    		v.setHint(enabledHint);
    		v.requestFocus();
    		v.setSelection(v.getText().length());
        } else if (v.getText().toString().length() == 0){
        	v.setHint(getString(R.string.widget_settings_disabled_hint));
        } else{
        	v.setHint("");
        }    
    }
    
	private AlertDialog createSettingsDialog(){
		
		View layout = getLayoutInflater().inflate(R.layout.widget_dialog_settings, null);
		// Must run before the buttons are set up, because the OK handler reads the fields assigned
		// there.
		setUpComponents(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(getString(R.string.preferences));
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Validation runs before the texts are read below, so the stored station names are
				// the validated ones.
				mAutoCompleteTextViewDeparture.performValidation();
				mAutoCompleteTextViewDirection.performValidation();	
                
				SharedPreferences settings = 
					WidgetSettingsDialogActivity.this.getSharedPreferences(WidgetUtil.PREFS_STORAGE_PREFIX + mWidgetId, 0);
				
				SharedPreferences.Editor editor = settings.edit();
				
				// Store preferences
				
				boolean isOk0 = editor.putBoolean(WidgetUtil.PREFS_WIDGET_DEPARTURE_FLAG, mCheckBoxDeparture.isChecked()).commit();
				
				boolean isOk1 = WidgetUtil.storeDepartureStation(getApplicationContext(),
					mAutoCompleteTextViewDeparture.getText().toString(), mWidgetId);
				
				// The direction flag is saved true only when both boxes are checked, the same rule
				// the listeners keep.
				boolean isOk2 = editor.putBoolean(WidgetUtil.PREFS_WIDGET_DIRECTION_FLAG,
					mCheckBoxDirection.isChecked() && mCheckBoxDeparture.isChecked()).commit();
			
				boolean isOk3 = WidgetUtil.storeDirectionStation(getApplicationContext(),
					mAutoCompleteTextViewDirection.getText().toString(), mWidgetId);
				
				boolean intervalEnabled = mCheckBoxInterval.isChecked();
				boolean isOk4 = editor.putBoolean(WidgetUtil.PREFS_WIDGET_INTERVAL_FLAG,
					intervalEnabled).commit();
				
				// storeInterval also reschedules the update alarm, which reads the interval flag,
				// so it runs after that flag is committed above.
				boolean isOk5 = WidgetUtil.storeInterval(getApplicationContext(),
					mEditTextInterval.getText().toString(), intervalEnabled, mWidgetId);
				
					
				// If any single write reports failure, the cancel message is shown; the dialog
				// closes either way.
				if(isOk0 && isOk1 && isOk2 && isOk3 && isOk4 && isOk5) {
					Toast.makeText(WidgetSettingsDialogActivity.this, R.string.widget_settings_msg_ok, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(WidgetSettingsDialogActivity.this, R.string.widget_settings_msg_cancel, Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
        	
        });
        return builder.create();
	}
	
    private void setUpComponents(View layout){
		mCheckBoxDeparture = (CheckBox)layout.findViewById(R.id.widgetSettingsCheckBoxDeparture);
		mCheckBoxDirection = (CheckBox)layout.findViewById(R.id.widgetSettingsCheckBoxDirection);
		mCheckBoxInterval = (CheckBox)layout.findViewById(R.id.widgetSettingsCheckBoxInterval);
		mEditTextInterval = (EditText)layout.findViewById(R.id.widgetSettingsEditTextInterval);
		mAutoCompleteTextViewDeparture = (StationAutoCompleteTextView)layout.findViewById(R.id.widgetSettingsAutoCompleteDeparture);
		mAutoCompleteTextViewDirection = (StationAutoCompleteTextView)layout.findViewById(R.id.widgetSettingsAutoCompleteDirection);

		// Same file the OK handler writes, so the dialog reopens with the last saved state.
		// Defaults are all flags false, empty station texts and an interval of DEFAULT_INTERVAL.
		SharedPreferences settings = getSharedPreferences(WidgetUtil.PREFS_STORAGE_PREFIX + mWidgetId, 0);
		
		boolean departureEnabled = settings.getBoolean(WidgetUtil.PREFS_WIDGET_DEPARTURE_FLAG, false);
		String departure = settings.getString(WidgetUtil.PREFS_WIDGET_DEPARTURE, "");
		mCheckBoxDeparture.setChecked(departureEnabled);
		mAutoCompleteTextViewDeparture.initialize(departure);
		

		boolean directionEnabled = settings.getBoolean(WidgetUtil.PREFS_WIDGET_DIRECTION_FLAG, false);
		String direction = settings.getString(WidgetUtil.PREFS_WIDGET_DIRECTION, "");
		mCheckBoxDirection.setChecked(directionEnabled);
		mCheckBoxDirection.setEnabled(departureEnabled);
		mAutoCompleteTextViewDirection.initialize(direction);
		
		
		boolean intervalEnabled = settings.getBoolean(WidgetUtil.PREFS_WIDGET_INTERVAL_FLAG, false);
		int interval = settings.getInt(WidgetUtil.PREFS_WIDGET_INTERVAL, WidgetUtil.DEFAULT_INTERVAL);
		// A stored 0 shows as an empty field so that the hint appears; 30 shows as "30".
		String intervalTxt = interval == 0 ? "" : interval + "";
		mCheckBoxInterval.setChecked(intervalEnabled);
		mEditTextInterval.setText(intervalTxt);

		enableEditText(mAutoCompleteTextViewDeparture, departureEnabled, getString(R.string.widget_settings_station_name_hint));
		// The direction field is enabled only when both stored flags are true, even if the
		// direction flag alone was saved.
		enableEditText(mAutoCompleteTextViewDirection, directionEnabled && departureEnabled, getString(R.string.widget_settings_station_name_hint));
		enableEditText(mEditTextInterval, intervalEnabled, getString(R.string.widget_settings_interval_hint));
		
		// Listeners are attached last, so the setChecked calls above don't fire them or trigger
		// their focus requests.
		setUpOnCheckedChangeListener(layout);
        
    }

	@Override
	protected void onDestroy() {
		// Dismissing before destruction keeps the dialog window from outliving its activity when
		// the activity goes away while the dialog is showing.
		if(mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
    
    
}
