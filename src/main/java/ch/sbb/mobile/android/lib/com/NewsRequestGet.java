package ch.sbb.mobile.android.lib.com;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ch.sbb.mobile.android.lib.news.NewsContentProvider;
import ch.sbb.mobile.android.lib.news.NewsFragment;
import ch.sbb.mobile.android.lib.news.NewsItem;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Fetches one of the news RSS feeds and stores its items in the {@link NewsContentProvider}.
 */
public class NewsRequestGet extends Get {

	private static final String TAG = "NewsRequestGet";

	public NewsRequestGet(final Context ctx) {
		super(ctx);
	}

	/**
	 * Fetches the feed of the given type and replaces the stored news of that type with its items.
	 * @param type 0 traffic, 1 media, 2 major events
	 * @param context the context used to reach the content provider
	 * @return the row id of the item if the feed has exactly one, else -1
	 * @throws IOException
	 * @throws SBBServiceException
	 */
	public long getNewsAndPersit(final int type, final Context context) throws IOException, SBBServiceException {
		final String url;
		// Any type other than traffic or media, unknown values included, fetches the major events
		// feed.
		switch (type) {
			case NewsFragment.NEWS_TYPE_TRAFFIC:
				url = EnvironmentUtil.getNewsTrafficUrl(context);
				break;
			case NewsFragment.NEWS_TYPE_MEDIA:
				url = EnvironmentUtil.getNewsMediaUrl(context);
				break;
			default:
				url = EnvironmentUtil.getNewsGrosstoerungUrl(context);
				break;
		}

		final RssHandler handler = new RssHandler();
		get(handler, url);

		// The old items are deleted only after the feed was fetched and parsed, so a failed
		// request leaves them in place.
		final ContentResolver resolver = context.getContentResolver();
		final Uri newsUri = NewsContentProvider.getContentUriNews(context);
		// Old items of this type are replaced by the current feed
		resolver.delete(Uri.withAppendedPath(newsUri, NewsContentProvider.TYPE + "/" + type), null, null);

		long lastRowId = -1;
		for (final NewsItem item : handler.getItems()) {
			final ContentValues values = new ContentValues();
			values.put(NewsContentProvider.TITLE, item.getTitle());
			values.put(NewsContentProvider.DESC, item.getDescription());
			values.put(NewsContentProvider.TYPE, type);
			values.put(NewsContentProvider.LINK, item.getLink());
			if (item.getPubDate() != null) {
				values.put(NewsContentProvider.PUBDATE_MILLIS, item.getPubDate().getTimeInMillis());
			}
			values.put(NewsContentProvider.GUID, item.getGuid());

			final Uri inserted = resolver.insert(newsUri, values);
			// A failed insert keeps the row id of the previous item.
			if (inserted != null) {
				try {
					lastRowId = Long.parseLong(inserted.getLastPathSegment());
				} catch (NumberFormatException e) {
					// A last path segment that is not a number resets the id to -1.
					lastRowId = -1;
				}
			}
		}

		if (Log.isLoggable("sbbmobile", Log.DEBUG)) Log.d(TAG, "stored " + handler.getItems().size() + " news of type " + type);
		// The id is returned only for exactly one item; with none or several, -1 is returned
		// although rows were inserted.
		return handler.getItems().size() == 1 ? lastRowId : -1;
	}

	/**
	 * Collects the items of an RSS 2.0 feed.
	 */
	static class RssHandler extends DefaultHandler {

		private final List<NewsItem> mItems = new ArrayList<NewsItem>();
		private NewsItem mCurrent;
		private StringBuilder mText;

		public List<NewsItem> getItems() {
			return mItems;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
			// localName is empty when the parser is not namespace aware, so qName is used instead.
			final String name = localName.length() > 0 ? localName : qName;
			if ("item".equals(name)) {
				mCurrent = new NewsItem();
			}
			// Text is collected from the latest tag on, so the text of an element holds no text of
			// elements before it.
			mText = new StringBuilder();
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			if (mText != null) {
				mText.append(ch, start, length);
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) {
			final String name = localName.length() > 0 ? localName : qName;
			// Elements outside an item, such as the channel title, are ignored.
			if (mCurrent == null) {
				return;
			}
			final String text = mText == null ? "" : mText.toString().trim();
			if ("item".equals(name)) {
				mItems.add(mCurrent);
				mCurrent = null;
			} else if ("title".equals(name)) {
				mCurrent.setTitle(text);
			} else if ("description".equals(name)) {
				mCurrent.setDescription(text);
			} else if ("link".equals(name)) {
				mCurrent.setLink(text);
			} else if ("guid".equals(name)) {
				mCurrent.setGuid(text);
			} else if ("pubDate".equals(name)) {
				mCurrent.setPubDate(parsePubDate(text));
			}
			mText = new StringBuilder();
		}

		/**
		 * @return the RFC-822 date, or null if it could not be read
		 */
		private static GregorianCalendar parsePubDate(final String text) {
			try {
				final GregorianCalendar cal = new GregorianCalendar();
				// Locale.US so English day and month names parse on any device locale.
				cal.setTime(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text));
				return cal;
			} catch (ParseException e) {
				// An unreadable date gives null, and the stored row then has no PUBDATE_MILLIS.
				return null;
			}
		}
	}
}
