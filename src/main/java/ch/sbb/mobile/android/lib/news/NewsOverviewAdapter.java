/*
 * Cursor adapter for news overview rows; its cursor is supplied later through swapCursor. For each
 * row it queries the news content provider for the read flag of the row's guid. It then shows
 * unread titles in bold with a leading "* ", formats pubDate in Swiss time, and stores the row id
 * as the view tag for the list click handler.
 */
package ch.sbb.mobile.android.lib.news;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NewsOverviewAdapter extends CursorAdapter {

	public NewsOverviewAdapter(Context context) {
		// Starts without a cursor; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the
		// cursor it is later given for content changes.
		super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView title = (TextView) view.findViewById(R.id.newsOverviewItemText);
		TextView pubDate = (TextView) view.findViewById(R.id.newsOverviewItemPubDate);

		String guid = cursor.getString(cursor.getColumnIndex("guid"));

		boolean read = false;

		try {
			// Encoding keeps the guid a single path segment; for example "a/b" becomes "a%2Fb"
			// instead of adding an extra "/" to the URI.
			String encodedGuid = URLEncoder.encode(guid, "UTF-8");
			Uri uri = Uri.withAppendedPath(NewsContentProvider.getContentUriNews(context), "read" + File.separator + encodedGuid);
			Cursor readCursor = context.getContentResolver().query(uri, null, null, null, null);
		    if(readCursor != null) {
			    if (readCursor.moveToFirst()) {
                    // Only a stored value of exactly 1 counts as read; no matching row or a null
                    // cursor leaves the item unread.
                    read = readCursor.getInt(readCursor.getColumnIndex("read")) == 1 ? true : false;
			    }
			    readCursor.close();
		    }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

        if (read) {
			title.setText(cursor.getString(cursor.getColumnIndex("title")));
			title.setTypeface(Typeface.DEFAULT);
        } else {
			title.setText("* " + cursor.getString(cursor.getColumnIndex("title")));
			title.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// pubDate is stored as epoch milliseconds and is shown in the Europe/Zurich zone, whatever
		// the device zone is.
		GregorianCalendar timeDate = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
		timeDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("pubDate")));
		pubDate.setText(DateFormatUtil.formatDateWithLongWeekdayAndTime(timeDate, timeDate, context));

		// NewsOverviewFragment reads this tag on click as the id of the news item to open.
		view.setTag(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.news_overview_item, null);
        return view;
	}
}
