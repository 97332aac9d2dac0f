/*
 * SAX handler that applies a checkUpdates reply directly to stored update state while the reply is
 * parsed. An update start tag creates a pending element, which its end tag hands to the
 * controller. A delete tag removes the named update at once. A notifications tag attaches a
 * from/to window to the pending update, and each notification inside it adds its text under its
 * lang attribute. Character data is buffered across callbacks and reset at every end tag.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateCenterResponseSuccessHandler extends DefaultHandler {

	private static final String TAG_UPDATE = "update";
	private static final String TAG_DELETE = "delete";
	private static final String TAG_NOTIFICATIONS = "notifications";
	private static final String TAG_NOTIFICATION = "notification";
	/**
	 * SAX may split one element's text over several characters calls, so chunks are appended here
	 * rather than replaced.
	 */
	private StringBuilder mCurrentText = null;
	/**
	 * Pending update; the notifications branch of startElement dereferences it, so a notifications
	 * element has to follow an update start tag.
	 */
	private UpdateElementFT mUpdate = null;
	private UpdateNotificationsFT mNotifications = null;
	/**
	 * Language of the notification element currently open; it is read when that element ends.
	 */
	private String mCurrentLang = null;
	private final Context mContext;

	public UpdateCenterResponseSuccessHandler(Context context) {
		mContext = context;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (TAG_UPDATE.equalsIgnoreCase(localName)) {
			String id = attributes.getValue("id");
			String type = attributes.getValue("type");
			String version = attributes.getValue("version");
			mUpdate = new UpdateElementFT(id, type, version);
		} else if (TAG_DELETE.equalsIgnoreCase(localName)) {
			// delete the specified update
			String deleteId = attributes.getValue("id");
			// Missing or empty ids are ignored rather than passed to the controller.
			if (deleteId != null && deleteId.length() > 0) {
				UpdateCenterController.deleteUpdate(deleteId, mContext);
			}
		} else if (TAG_NOTIFICATIONS.equalsIgnoreCase(localName)) {
			String from = attributes.getValue("from");
			String to = attributes.getValue("to");
			mNotifications = new UpdateNotificationsFT(from, to);
			mUpdate.setNotifications(mNotifications);
		} else if (TAG_NOTIFICATION.equalsIgnoreCase(localName)) {
			mCurrentLang = attributes.getValue("lang");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (mCurrentText == null) {
			mCurrentText = new StringBuilder();
		}
		mCurrentText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (TAG_UPDATE.equalsIgnoreCase(localName)) {
			// add the update
			UpdateCenterController.addUpdate(mUpdate, mContext);
		} else if (TAG_DELETE.equalsIgnoreCase(localName)) {
			// do nothing
		} else if (TAG_NOTIFICATIONS.equalsIgnoreCase(localName)) {
			// do nothing
		} else if (TAG_NOTIFICATION.equalsIgnoreCase(localName)) {
			// store the notification
			if (mNotifications != null) {
				// Text stays null when an element is empty, so an empty notification element
				// is stored with empty text.
				mNotifications.addNotification(mCurrentLang, mCurrentText == null ? "" : mCurrentText.toString());
			}
			mCurrentLang = null;
		}
		// Reset after every end tag, including update and notifications, so whitespace between
		// elements does not leak into the next notification's text.
		mCurrentText = null;
	}

}
