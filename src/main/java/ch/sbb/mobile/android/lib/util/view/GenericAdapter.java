/*
 * Binds a list of menu items to list rows, each showing the item's icon and label plus a next
 * arrow, and reports each item's own id as its row id. A recycled row is refilled in place, and a
 * new row is inflated from the given layout only when the list has none to reuse.
 */
package ch.sbb.mobile.android.lib.util.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.util.List;

public class GenericAdapter extends ArrayAdapter<ResourceUtil.MenuItem> {
	AbstractTabFragmentActivity mActivity;
    List<ResourceUtil.MenuItem> mItems;
    /**
     * The layout must contain views with the ids icon, text and arrowNext, because getView uses
     * all three lookups without a null check.
     */
    final int mItemLayoutResourceId;

    public GenericAdapter(final AbstractTabFragmentActivity c, final int itemLayoutResourceId,
    					  final int itemTextViewResourceId,		
                          final List<ResourceUtil.MenuItem> items) {
		super(c, itemLayoutResourceId, itemTextViewResourceId, items);
		this.mActivity = c;
	    this.mItems = items;
	    this.mItemLayoutResourceId = itemLayoutResourceId;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parentView) {
        View v = convertView;
        if (v == null) {
            final LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the list attaches the row itself once getView returns it.
            v = vi.inflate(mItemLayoutResourceId, null);
        }
        ImageView image = (ImageView)v.findViewById(R.id.icon);
        TextView text = (TextView)v.findViewById(R.id.text);
        ImageView arrowNext = (ImageView)v.findViewById(R.id.arrowNext);
        ResourceUtil.MenuItem item = mItems.get(position);
        text.setText(item.label);
        image.setImageResource(item.icon);
        
        image.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
        arrowNext.setVisibility(View.VISIBLE);
        
        return v;
    }
    
    @Override
    public long getItemId(final int position) {
    	// The item's own id is returned rather than the position, so item click callbacks receive
    	// that id.
    	return mItems.get(position).id;
    }
}
