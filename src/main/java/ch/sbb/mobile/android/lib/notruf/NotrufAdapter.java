/*
 * Shows emergency-call menu entries as list rows with an icon, a label and a phone number, and
 * starts a call action when a row is tapped. getView fills a row from the item at the given
 * position, picks the number by matching the item id against four menu ids, and attaches a click
 * listener that hands the same number to call. call fires an ACTION_VIEW intent on a tel: URI and
 * falls back to showNoPhoneAppDialog when no activity can handle it.
 */
package ch.sbb.mobile.android.lib.notruf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.List;

public class NotrufAdapter extends ArrayAdapter<ResourceUtil.MenuItem> {
	Context mContext;
	List<ResourceUtil.MenuItem> mItems;

	public NotrufAdapter(Context context, int layoutResourceId, int textViewResourceId, List<ResourceUtil.MenuItem> objects) {
		// The superclass always gets the ticketing_item_menu layout, whichever layoutResourceId
		// the caller passes.
		super(context, R.layout.ticketing_item_menu , textViewResourceId, objects);
		mContext = context;
		mItems = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parentView) {
		// A recycled row is reused as is; only a missing one is inflated, with no parent.
		if (convertView == null) {
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.ticketing_item_menu, null);
		}
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView mainLine = (TextView) convertView.findViewById(R.id.mainLine);
		TextView subLine = (TextView) convertView.findViewById(R.id.subLine);

		final ResourceUtil.MenuItem item = mItems.get(position);

		mainLine.setText(item.label);
		icon.setImageResource(item.icon);
		icon.setVisibility(View.VISIBLE);
		
		// An item whose id matches none of the four leaves subLine unchanged.
		if (item.id == R.id.menu_notruf_sbb_police) subLine.setText("0800 117 117");
		else if (item.id == R.id.menu_notruf_police) subLine.setText("117");
		else if (item.id == R.id.menu_notruf_ambulance) subLine.setText("144");
		else if (item.id == R.id.menu_notruf_fire) subLine.setText("118");

		// The listener is replaced on every call, so a recycled row dials the number of the item
		// it now shows, not its previous one.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (item.id == R.id.menu_notruf_sbb_police) call("0800 117 117");
				else if (item.id == R.id.menu_notruf_police) call("117");
				else if (item.id == R.id.menu_notruf_ambulance) call("144");
				else if (item.id == R.id.menu_notruf_fire) call("118");
			}
		});
		
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the menu item's resource id, so it can be compared directly with R.id values.
		return mItems.get(position).id;
	}	
	
	void call(String number){
		try{
			// When no installed app handles the tel: URI, startActivity throws
			// ActivityNotFoundException and the dialog below is shown instead.
			final Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
			mContext.startActivity(callIntent);
		}catch(ActivityNotFoundException e){
			showNoPhoneAppDialog(number);
		}
	}
	
	public void showNoPhoneAppDialog(String number) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// error_no_phone_app is a format string whose placeholder gets the number, for example
		// "117".
		final String err = String.format(mContext.getString(R.string.error_no_phone_app), number);
		
		builder.setMessage(err).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
