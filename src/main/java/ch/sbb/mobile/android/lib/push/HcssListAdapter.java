/*
 * Binds rows of a subscription cursor to list items, each item showing stations, via stations, a
 * repeat text and the departure time. It also shows a section header wherever the abotype changes
 * from one row to the next. The edit-mode flag controls whether a row shows its delete and edit
 * buttons or its next arrow. bindView copies each row's values into a Bundle that is both set as
 * the view's tag and passed to the OnItemButtonClickListener when a button is pressed. The adapter
 * starts with no cursor, so it shows rows only once a cursor is supplied.
 */
package ch.sbb.mobile.android.lib.push;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.push.model.request.UpdateSubscriptionRequestElement;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.util.GregorianCalendar;

public class HcssListAdapter extends CursorAdapter {

    /**
     * Both callbacks receive the Bundle that bindView built for the tapped row, with keys such as
     * BUNDLE_SUBSCRIPTIONID and BUNDLE_ABOTYPE.
     */
    public interface OnItemButtonClickListener {
        void onDeleteClick(Bundle tag);

        void onEditClick(Bundle tag);
    }

    /**
     * bindView reads this flag; changing it does not rebind rows that are already visible.
     */
    private boolean mEditEnabled = false;

    OnItemButtonClickListener mButtonClickListener = null;

    public HcssListAdapter(Context context, OnItemButtonClickListener buttonClickListener) {
        // With a null cursor the list starts empty; FLAG_REGISTER_CONTENT_OBSERVER makes the
        // adapter watch the cursor it is later given for content changes.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);

        mButtonClickListener = buttonClickListener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final TextView stationFromTV = (TextView) view.findViewById(R.id.fromStation);
        final TextView stationToTV = (TextView) view.findViewById(R.id.toStation);
        final TextView stationViaTv = (TextView) view.findViewById(R.id.viaStations);

        final TextView repeatTV = (TextView) view.findViewById(R.id.repeat);
        final TextView timeTv = (TextView) view.findViewById(R.id.time);

        final View sectionView = view.findViewById(R.id.sectionView);
        final View sectionDivider = view.findViewById(R.id.sectionDivider);

        // Column names are used exactly as the cursor supplies them, including "weekedays",
        // "NB_MESSAGES" and "IN_RUHE".
        String from = cursor.getString(cursor.getColumnIndex("fromStation"));
        final String to = cursor.getString(cursor.getColumnIndex("toStation"));
        int weekdays = cursor.getInt(cursor.getColumnIndex("weekedays"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        final String subscriptionId = cursor.getString(cursor.getColumnIndex("subscriptionid"));
        final String recon = cursor.getString(cursor.getColumnIndex("recon"));
        final long timeDep = cursor.getLong(cursor.getColumnIndex("timedep"));
        final long timeArr = cursor.getLong(cursor.getColumnIndex("timearr"));
        final String viaStr = cursor.getString(cursor.getColumnIndex("viaStations"));
        final String nbMessages = cursor.getString(cursor.getColumnIndex("NB_MESSAGES"));
        final String existsRemote = cursor.getString(cursor.getColumnIndex("EXISTS_REMOTE"));
        final String aboType = cursor.getString(cursor.getColumnIndex("abotype"));
        // RSS rows are major-disruption subscriptions; they hide the destination, the repeat text,
        // the time and the edit button, and never show the ruhe icon.
        boolean isRss = "ABOTYPE_RSS_GROSSSTOERUNG".equals(aboType);
        final String note = cursor.getString(cursor.getColumnIndex("note"));
        final String inRuhe = cursor.getString(cursor.getColumnIndex("IN_RUHE"));

        final ImageView deleteView = (ImageView) view.findViewById(R.id.actionDelete);
        final ImageView editView = (ImageView) view.findViewById(R.id.actionEdit);
        final ImageView ruheIcon = (ImageView) view.findViewById(R.id.ruheIcon);
        final ImageView nextIcon = (ImageView) view.findViewById(R.id.arrowNext);

        // set edit mode invisible or visible
        nextIcon.setVisibility(mEditEnabled ? View.GONE : View.VISIBLE);
        ruheIcon.setVisibility("1".equals(inRuhe) && isRss == false ? View.VISIBLE : View.GONE);
        deleteView.setVisibility(mEditEnabled ? View.VISIBLE : View.GONE);
        editView.setVisibility(mEditEnabled && isRss == false ? View.VISIBLE : View.GONE);

        // if delete requested or already deleted, color text in gray
        int textColor = context.getResources().getColor(R.color.text_black);
        // A row that is deactivated by the user or needs deletion is drawn in grey; every other
        // status uses black.
        if (UpdateSubscriptionRequestElement.Status.DEACTIVATED_BY_USER.toString().equals(status)
                || UpdateSubscriptionRequestElement.Status.isDeleteRequired(status)) {
            textColor = context.getResources().getColor(R.color.text_grey_submenu);
        }

        // All five text colours are set on every bind, because recycled views would otherwise keep
        // the grey of an earlier row.
        stationFromTV.setTextColor(textColor);
        stationToTV.setTextColor(textColor);
        stationViaTv.setTextColor(textColor);
        repeatTV.setTextColor(textColor);
        timeTv.setTextColor(textColor);

        stationFromTV.setText(from);
        boolean isSectionNeeded = false;

        // check if cursor has a previous element
        // if not, it is the first element
        if (cursor.moveToPrevious()) {
            String tmpType = cursor.getString(cursor.getColumnIndex("abotype"));
            if (aboType.equals(tmpType) == false) {
                isSectionNeeded = true;
            }
        } else {
            isSectionNeeded = true;
        }

        if (isSectionNeeded == true) {
            sectionDivider.setVisibility(View.VISIBLE);
            sectionView.setVisibility(View.VISIBLE);
        } else {
            sectionDivider.setVisibility(View.GONE);
            sectionView.setVisibility(View.GONE);
        }


        // Each branch sets both text and visibility, so a recycled view never keeps values from a
        // row of the other kind.
        if (isRss == true) {
            stationToTV.setVisibility(View.GONE);
            repeatTV.setText("");
            timeTv.setText("");

        } else {
            stationToTV.setVisibility(View.VISIBLE);
            stationToTV.setText(to);

            // The repeat text is built from the weekday value and the departure time.
            String repeatString = PushCreateFragment.getRepeatString(weekdays, timeDep, context);
            repeatTV.setText(repeatString);

            // we use a GregorianCalender and we set the timezone to Zurich
            GregorianCalendar depCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
            // The departure time is formatted in the Zurich time zone, whatever the zone of the
            // device.
            depCal.setTimeInMillis(timeDep);
            String timeDepString = DateFormatUtil.formatTime(depCal);
            timeTv.setText(timeDepString);
        }

        // Via stations are stored with semicolons; "A;B" is shown as the push_via text followed by
        // " A, B". A null or blank value hides the line.
        if (viaStr != null && TKTUtils.isNotBlank(viaStr)) {
            stationViaTv.setVisibility(View.VISIBLE);
            String tmpVia = viaStr.replaceAll(";", ", ");
            stationViaTv.setText(context.getString(R.string.push_via) + " " + tmpVia);
        } else {
            stationViaTv.setVisibility(View.GONE);
        }

        // The bundle holds the row's raw cursor values under BUNDLE_ keys so that listeners can
        // work without the cursor.
        final Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_SUBSCRIPTIONID", subscriptionId);
        bundle.putString("BUNDLE_RECON", recon);
        bundle.putString("BUNDLE_FROM", from);
        bundle.putString("BUNDLE_TO", to);
        bundle.putLong("BUNDLE_TIMEDEP", timeDep);
        bundle.putLong("BUNDLE_TIMEARR", timeArr);
        bundle.putInt("BUNDLE_WEEKDAYS", weekdays);
        bundle.putString("BUNDLE_NBMESSAGES", nbMessages);
        bundle.putString("BUNDLE_EXISTS_REMOTE", existsRemote);
        bundle.putString("BUNDLE_STATUS", status);
        bundle.putString("BUNDLE_ABOTYPE", aboType);
        bundle.putString("BUNDLE_NOTE", note);
        bundle.putString("BUNDLE_IN_RUHE", inRuhe);

        // Setting the bundle as the tag lets other code read a row's data from its view alone.
        view.setTag(bundle);

        // The listeners are set again on every bind so that a recycled view reports the bundle of
        // the row it now shows.
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClickListener.onEditClick(bundle);
            }
        });
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonClickListener.onDeleteClick(bundle);
            }
        });

    }


    /**
     * The new mode takes effect only as rows are bound again.
     */
    public void setEditModeEnabled(boolean isEnabled) {
        mEditEnabled = isEnabled;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // newView only inflates an empty push_list_item; bindView fills in all content and
        // visibility.
        final View view = inflater.inflate(R.layout.push_list_item,null);

        return view;
    }

}
