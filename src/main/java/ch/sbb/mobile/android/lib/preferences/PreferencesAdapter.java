/*
 * Renders settings menu entries as list rows with an icon and a label, plus extras read from the
 * default SharedPreferences. Every row starts with a next arrow and a hidden subline and checkbox;
 * the home-station entry then shows the stored address name or a not-set text, and four toggle
 * entries swap the arrow for a checkbox set from a stored boolean. The adapter only reads
 * preferences; nothing in it writes them or listens to checkbox changes. getItemId supplies the
 * menu item id that getView uses to choose the row kind.
 */
package ch.sbb.mobile.android.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.util.LocationUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.List;

public class PreferencesAdapter extends ArrayAdapter<ResourceUtil.MenuItem> {
	Context mContext;
	List<ResourceUtil.MenuItem> mItems;

	public PreferencesAdapter(Context context, int layoutResourceId, int textViewResourceId, List<ResourceUtil.MenuItem> objects) {
		// Unlike NotrufAdapter, layoutResourceId is passed on, although getView inflates
		// preferences_adapter_item itself.
		super(context, layoutResourceId, textViewResourceId, objects);
		mContext = context;
		mItems = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		if (convertView == null) {
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.preferences_adapter_item, null);
		}
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView textMainline = (TextView) convertView.findViewById(R.id.textMainline);
		TextView textSubline = (TextView) convertView.findViewById(R.id.textSubline);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
		ImageView arrowNext = (ImageView) convertView.findViewById(R.id.arrowNext);
		
		// Reset to the default row state first, because a recycled view may still carry the
		// visibility set for a toggle or home-station row.
		textSubline.setVisibility(View.GONE);
		check.setVisibility(View.GONE);
		arrowNext.setVisibility(View.VISIBLE);
		
		final ResourceUtil.MenuItem item = mItems.get(position);

		textMainline.setText(item.label);
		icon.setImageResource(item.icon);
		
		// The id is the menu item's resource id, compared against the R.id values below.
		long id = getItemId(position);
		
		if (R.id.menu_preferences_homestation == id) {
			textSubline.setVisibility(View.VISIBLE);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// A missing key gives null and a stored empty string gives length 0; both show
			// tmh_not_set.
			String tmhAddress = prefs.getString("homePref", null);
			if (tmhAddress == null || tmhAddress.length() == 0) textSubline.setText(mContext.getString(R.string.tmh_not_set));
			else {
				// The stored string is converted to a ConnectionPoint, and only its name is
				// displayed.
				ConnectionPoint cp = LocationUtil.convertToCoordConnectionPointIfPossible(tmhAddress);
				textSubline.setText(cp.getName());
			}
		} else if (R.id.menu_preferences_push2mobile == id) {
			check.setVisibility(View.VISIBLE);
			arrowNext.setVisibility(View.GONE);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// Defaults differ by key: push2mobile and shake show as checked when never stored,
			// while contacts and ads show as unchecked.
			boolean checked = prefs.getBoolean("push2mobile_accpted_v2", true);
			check.setChecked(checked);
		} else if (R.id.menu_preferences_shake == id) {
			check.setVisibility(View.VISIBLE);
			arrowNext.setVisibility(View.GONE);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean checked = prefs.getBoolean("shake", true);
			check.setChecked(checked);
		} else if (R.id.menu_preferences_contacts == id) {
			check.setVisibility(View.VISIBLE);
			arrowNext.setVisibility(View.GONE);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean checked = prefs.getBoolean("searchContactsPrefNew", false);
			check.setChecked(checked);
		} else if (R.id.menu_preferences_ads == id) {
			check.setVisibility(View.VISIBLE);
			arrowNext.setVisibility(View.GONE);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean checked = prefs.getBoolean("prefads", false);
			check.setChecked(checked);
		}
		
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		return mItems.get(position).id;
	}	
}
