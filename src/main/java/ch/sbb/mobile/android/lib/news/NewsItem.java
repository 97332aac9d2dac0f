/*
 * Serializable holder for one news entry. The string fields start as empty strings, so their
 * getters return non-null until a setter stores null. _pubDate stays null until set. Only the
 * serialization key accessors are synchronized.
 */
package ch.sbb.mobile.android.lib.news;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class NewsItem implements Serializable {

	/**
	 * Fixed so that serialized NewsItem data stays readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 3675360380116640807L;

	private String _title = "";
	private String _description = "";
	private String _link = "";
	private String _guid = "";
	private GregorianCalendar _pubDate;
	private boolean _isRead = false;

	/**
	 * Not set by default, so getSerializationKey returns null until setSerializationKey is called.
	 */
	private String _serializationKey;

	public boolean getIsRead() {
		return _isRead;
	}

	public void setIsRead(boolean isRead) {
		_isRead = isRead;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getLink() {
		return _link;
	}

	public void setLink(String link) {
		_link = link;
	}

	public String getGuid() {
		return _guid;
	}

	public void setGuid(String guid) {
		_guid = guid;
	}

	public GregorianCalendar getPubDate() {
		return _pubDate;
	}

	public void setPubDate(GregorianCalendar pubDate) {
		_pubDate = pubDate;
	}

	public synchronized void setSerializationKey(String serializationKey) {
		_serializationKey = serializationKey;
	}

	public synchronized String getSerializationKey() {
		return _serializationKey;
	}
}
