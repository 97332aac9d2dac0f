/*
 * Lists transport means as checkable rows whose state lives in one int preference, one bit per
 * position. Each row reads its bit when it is built. A click on the checkbox, or an ACTION_UP on
 * the row, flips that bit and commits at once. With no stored value the default 1023 has the low
 * ten bits set, so positions 0 to 9 start checked and any later positions start unchecked. A new
 * row view is inflated on every getView call.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;

public class TransportMeansAdapter extends BaseAdapter {
    private final Context context;

    String[] means;
    boolean[] checked;
    /**
     * Preference key of the bit mask; all rows read and write this one value.
     */
    final String prefMeans;
    protected final SharedPreferences prefs;

    public TransportMeansAdapter(Context context, int textViewResourceId,
                                 String[] means, String transportMeansPrefId) {
        this.means = means;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.prefMeans = transportMeansPrefId;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.advanced_search_item, parent, false);

        // 3. Get checkbox, icon & label views from the rowView
        final CheckBox check = (CheckBox) rowView.findViewById(R.id.transportMeansCheck);
        ImageView icon = (ImageView) rowView.findViewById(R.id.transportMeansIcon);
        TextView label = (TextView) rowView.findViewById(R.id.transportMeansItemText);

        // 4. Set the text for textView
        label.setText(means[position]);

        // A click on the box itself: the CheckBox toggles its own state, and this listener flips
        // the matching bit so view and preference agree.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newChecked = prefs.getInt(prefMeans, 1023);
                SharedPreferences.Editor editor = prefs.edit();
                // Shift binds tighter than &, so this tests bit position. Example: with mask 1023
                // and position 3, 8 & 1023 = 8 > 0, so XOR clears it to 1015. With the bit unset,
                // OR sets it instead.
                if ((1 << position & newChecked) > 0) {
                    editor.putInt(prefMeans,newChecked ^ (1 << position));
                } else {
                    editor.putInt(prefMeans,newChecked | (1 << position));
                }
                // commit writes the preference before returning, so the next getView already reads
                // the new mask.
                editor.commit();
            }
        });
        
        // Touches on the row: only ACTION_UP toggles the box and the bit, through setClicked. DOWN
        // and MOVE are logged and consumed, because returning true on DOWN is what lets the row
        // receive the matching UP. Other actions are not consumed.
        rowView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.v("TM", "touch down");
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.v("TM", "touch move");
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        Log.v("TM", "touch up");
                    }
                    setClicked(check, position);
                }
                else {
                    return false;
                }
                return true;
            }
        });
        // 5. Set the icon for the ImageView
        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
                icon.setImageResource(R.drawable.sbb_produkt_0);
                break;
            case 4:
                icon.setImageResource(R.drawable.sbb_produkt_4);
                break;
            case 5:
                icon.setImageResource(R.drawable.sbb_produkt_0);
                break;
            case 6:
                icon.setImageResource(R.drawable.sbb_produkt_6);
                break;
            case 7:
                icon.setImageResource(R.drawable.sbb_produkt_7);
                break;
            case 8:
                icon.setImageResource(R.drawable.sbb_produkt_0);
                break;
            case 9:
                icon.setImageResource(R.drawable.sbb_produkt_9);
                break;
            default:
                icon.setImageResource(R.drawable.sbb_produkt_0);
        }
  
        // check the restored transport means
        int checkedMeans = PreferenceManager.getDefaultSharedPreferences(context).getInt(prefMeans,
                1023);
        // Checked exactly when the position's bit is set in the stored mask; with no stored mask,
        // 1023 is used.
        boolean c = ((1 << position) & checkedMeans) <= 0 ? false : true;
        check.setChecked(c);
        return rowView;
    }

    /**
     * Used for row touches: inverts the visible box and flips the same bit as the checkbox
     * listener, so both paths keep view and mask in step.
     */
    public void setClicked(CheckBox check, int position) {
        check.setChecked(!check.isChecked());
        int newChecked = prefs.getInt(prefMeans, 1023);
        SharedPreferences.Editor editor = prefs.edit();
        if ((1 << position & newChecked) > 0) {
            editor.putInt(prefMeans,newChecked ^ (1 << position));
        } else {
            editor.putInt(prefMeans,newChecked | (1 << position));
        }
        editor.commit();
    }

    @Override
    public int getCount() {
        return means.length;
    }

    @Override
    public Object getItem(int position) {
        return means[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
