/*
 * Renders support rows from two parallel arrays: the label at a position is displayed, and a
 * non-empty URL at the same position marks that row as a link. Both arrays must have the same
 * length, since getView reads mUrls at every label position.
 */
package ch.sbb.mobile.android.lib.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;

public class SupportAdapter extends ArrayAdapter<String>
{
	Context mContext;
	String[] mLabels;
	String[] mUrls;

	public SupportAdapter(Context context, int resource, int textViewResourceId, String[] labels, String[] urls)
	{
		super(context, resource, textViewResourceId, labels);
		mContext = context;
		mLabels = labels;
		mUrls = urls;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView)
	{
		// Views are recycled, so both branches below set the arrow, the icon and the typeface;
		// otherwise a reused link row would keep its bold text and arrow.
		if (convertView == null)
		{
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generic_adapter_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText(mLabels[position]);
		if (mUrls[position].length() > 0)
		{
			((ImageView) convertView.findViewById(R.id.arrowNext)).setVisibility(View.VISIBLE);
			((ImageView) convertView.findViewById(R.id.icon)).setVisibility(View.VISIBLE);
			text.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			((ImageView) convertView.findViewById(R.id.arrowNext)).setVisibility(View.INVISIBLE);
			((ImageView) convertView.findViewById(R.id.icon)).setVisibility(View.GONE);
			text.setTypeface(null, Typeface.NORMAL);
		}
		return convertView;
	}
}
