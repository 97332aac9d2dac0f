/*
 * Fills history list rows from a database cursor, turning stored location strings into display
 * names through LocationUtil. The adapter starts without a cursor, and newView inflates a
 * history_item row. bindView fills that row from the columns start_point, end_point, via_point,
 * initial_query_date and _id. The via_point value picks a departure, arrival, timetable-with-via
 * or plain timetable layout, and the same branch builds the text set as the row's content
 * description.
 */
package ch.sbb.mobile.android.lib.history;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.LocationUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HistoryAdapter extends CursorAdapter {

    /**
     * Kept from the constructor and used only for the direction label; the other strings come from
     * bindView's context argument.
     */
    private Context _ctx = null;

    public HistoryAdapter(Context context) {
        // With a null cursor the list shows no rows until a cursor is supplied through
        // changeCursor or swapCursor.
        super(context, null);
        _ctx = context;
    }

    /**
     * Rows are recycled, so every branch sets the icon and the visibility of via, to and richtung,
     * and the date block sets date visibility in both cases; no state from a previously bound row
     * carries over.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView from = (TextView) view.findViewById(R.id.historyFrom);
        TextView to = (TextView) view.findViewById(R.id.historyTo);
        TextView richtung = (TextView) view.findViewById(R.id.historyRichtung);
        ImageView icon = (ImageView) view.findViewById(R.id.historyIcon);
        TextView via = (TextView) view.findViewById(R.id.historyVia);
        TextView date = (TextView) view.findViewById(R.id.historyDateTime);

        StringBuilder contentDescription = new StringBuilder();

        String fromString = cursor.getString(cursor.getColumnIndex("start_point"));
        // Only the name of the converted point is used for display and for the description.
        ConnectionPoint fromCP = LocationUtil.convertToCoordConnectionPointIfPossible(fromString);
        from.setText(fromCP.getName());

        String toString = cursor.getString(cursor.getColumnIndex("end_point"));
        ConnectionPoint toCP = LocationUtil.convertToCoordConnectionPointIfPossible(toString);
        to.setText(toCP.getName());

        // "STB-AB", matched case-insensitively, marks a departure-board entry: the end point is
        // hidden as a column and shown, when present, as a direction line.
        if ("STB-AB".equalsIgnoreCase(cursor.getString(cursor
                .getColumnIndex("via_point")))) {
            // Abfahrt
            icon.setImageResource(R.drawable.list_abfahrt);
            via.setVisibility(View.VISIBLE);
            via.setText(R.string.abfahrt);
            to.setVisibility(View.GONE);
            contentDescription.append(fromCP.getName()).append(" ");
            contentDescription.append(context.getString(R.string.abfahrt)).append(" ");
            // richtung?
            if (to.getText().length() > 0) {
                richtung.setVisibility(View.VISIBLE);
                StringBuilder s = new StringBuilder(_ctx.getString(R.string.richtung)).append(": ").append(
                        to.getText());
                richtung.setText(s.toString());
                contentDescription.append(s).append(" ");
            } else {
                richtung.setVisibility(View.GONE);
            }
        } else if ("STB-AN".equalsIgnoreCase(cursor.getString(cursor
                .getColumnIndex("via_point")))) {
            // Ankunft
            icon.setImageResource(R.drawable.list_abfahrt);
            via.setVisibility(View.VISIBLE);
            via.setText(R.string.ankunft);
            to.setVisibility(View.GONE);
            contentDescription.append(fromCP.getName()).append(" ");
            contentDescription.append(context.getString(R.string.ankunft)).append(" ");
            // richtung?
            if (to.getText().length() > 0) {
                richtung.setVisibility(View.VISIBLE);
                StringBuilder s = new StringBuilder(_ctx.getString(R.string.richtung)).append(": ").append(
                        to.getText());
                richtung.setText(s.toString());
                contentDescription.append(s).append(" ");
            } else {
                richtung.setVisibility(View.GONE);
            }
        } else if (!"".equals(cursor.getString(cursor.getColumnIndex("via_point")))) {
            // Fahrplan with via
            icon.setImageResource(R.drawable.list_fahrplan);
            via.setVisibility(View.VISIBLE);
            via.setText(LocationUtil.convertToCoordConnectionPointIfPossible(cursor.getString(cursor.getColumnIndex("via_point"))).getName());
            to.setVisibility(View.VISIBLE);
            richtung.setVisibility(View.GONE);
            // These view texts hold the same names as fromCP and toCP, plus the converted via
            // name.
            contentDescription.append(from.getText()).append(" ");
            contentDescription.append(to.getText()).append(" ");
            contentDescription.append(via.getText()).append(" ");
        } else {
            // Fahrplan
            icon.setImageResource(R.drawable.list_fahrplan);
            via.setVisibility(View.GONE);
            to.setVisibility(View.VISIBLE);
            richtung.setVisibility(View.GONE);
            contentDescription.append(fromCP.getName()).append(" ");
            contentDescription.append(toCP.getName()).append(" ");
        }

        // An empty value hides the date; otherwise the column is read again as epoch milliseconds
        // and shown in Europe/Zurich time whatever the device time zone.
        if ("".equals(cursor.getString(cursor.getColumnIndex("initial_query_date")))) {
            date.setVisibility(View.GONE);
        } else {
            date.setVisibility(View.VISIBLE);
            GregorianCalendar dateTime = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
            dateTime.setTimeInMillis(cursor.getLong(cursor
                    .getColumnIndex("initial_query_date")));
            date.setText(DateFormatUtil.formatDateShort(dateTime) + " " + DateFormatUtil.formatTime(dateTime));
            contentDescription.append(date.getText());
        }
        // The space-separated names, labels and date become the row's accessibility text.
        view.setContentDescription(contentDescription);


        // Stores the row's _id as a Long tag, so code holding only the view can find its database
        // row.
        view.setTag(new Long(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))));

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent; CursorAdapter adds the returned view to the list
        // itself.
        View view = inflater.inflate(R.layout.history_item, null);

        return view;
    }

}
