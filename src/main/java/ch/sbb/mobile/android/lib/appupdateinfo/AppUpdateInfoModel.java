package ch.sbb.mobile.android.lib.appupdateinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app update notice as shown to the user. It is stored in a file between syncs, so a new
 * instance (nothing stored yet) is inactive, unread and has version 0.
 */
public class AppUpdateInfoModel implements Serializable {

	/**
	 * Changing this value makes notices stored in the file under the old value fail to load.
	 */
	private static final long serialVersionUID = 4032598016547261833L;

	String title;
	String text;
	boolean active = false;
	boolean appBlocked = false;
	int version = 0;
	boolean read = false;
	/**
	 * Starts empty rather than null, so getButtons and addButton work on a new instance with
	 * nothing stored.
	 */
	List<AppUpdateInfoButtonModel> buttons = new ArrayList<AppUpdateInfoButtonModel>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAppBlocked() {
		return appBlocked;
	}

	public void setAppBlocked(boolean appBlocked) {
		this.appBlocked = appBlocked;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * The buttons in document order.
	 */
	public Iterable<AppUpdateInfoButtonModel> getButtons() {
		// Returns the list itself, so a caller iterating it sees buttons added later.
		return buttons;
	}

	public void addButton(AppUpdateInfoButtonModel button) {
		buttons.add(button);
	}

	/**
	 * One button of the notice; without a url it closes the notice.
	 */
	public static class AppUpdateInfoButtonModel implements Serializable {

		/**
		 * Changing this value makes stored buttons, and so the whole stored notice, fail to load.
		 */
		private static final long serialVersionUID = -6410742364957513301L;

		String title;
		String url;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
