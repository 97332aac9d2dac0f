/*
 * Models one dialog screen: an id, a title, a rendered expression, at most one each of
 * notification, form, menu, content and control, and action-bar and button-bar lists.
 * getDisplayItems turns the screen into the ordered items to show, testing each part's rendered
 * expression against the Context and adding continue buttons where nothing else leads on. Screens
 * are passed around as Parcelables, so the Parcel constructor and writeToParcel must keep one
 * field order, and clone builds its copy through the setters.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.List;

public class TKTDlgScreen implements Parcelable {

	private String					backoption	= "";
	private String rendered = "";

	private String									id;
	private String									title;
	private TKTDlgNotification						notification;
	private TKTDlgForm								form;
	private TKTDlgMenu								menu;
	private TKTDlgContent							content;
	private TKTDlgControl							control;
	private boolean									mIsMainOrMainLimit	= false;

	private List<TKTDlgAction> actions;
	private List<TKTDlgButton> buttons;

	public TKTDlgScreen() {
		// empty constructor
	}

	/**
	 * Reads in exactly the order writeToParcel writes: four strings, five nested Parcelables, the
	 * flag byte, then the two typed lists. Changing the order on one side breaks restoring. Both
	 * lists are allocated here, so a restored screen never holds null lists.
	 */
	TKTDlgScreen(Parcel src) {
		id = src.readString();
		title = src.readString();
		backoption = src.readString();
		rendered = src.readString();
		notification = src.readParcelable(TKTDlgNotification.class
				.getClassLoader());
		form = src.readParcelable(TKTDlgForm.class.getClassLoader());
		menu = src.readParcelable(TKTDlgMenu.class.getClassLoader());
		content = src.readParcelable(TKTDlgContent.class.getClassLoader());
		control = src.readParcelable(TKTDlgControl.class.getClassLoader());

		mIsMainOrMainLimit = src.readByte() == 1;

		actions = new ArrayList<TKTDlgAction>();
		src.readTypedList(actions, TKTDlgAction.CREATOR);
		buttons = new ArrayList<TKTDlgButton>();
		src.readTypedList(buttons, TKTDlgButton.CREATOR);
	}

	public boolean getIsMainOrMainLimit() {
		return mIsMainOrMainLimit;
	}

	public void setIsMainOrMainLimit() {
		mIsMainOrMainLimit = true;
	}

	/**
	 * Screens are recognised by id alone: two personalisation ids count as login screens,
	 * "showagb_menu" and "agb" as AGB screens. A null id gives false, since equals is called on
	 * the literal.
	 */
	public boolean getIsLoginScreen() {
		return "iphonepersonalisierung_b2c".equals(id) || "iphonepersonalisierung_b2b".equals(id);
	}

	public boolean getIsAgbScreen() {
		return "showagb_menu".equals(id) || "agb".equals(id);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle(Context context) {
		return TKTVariables.getValue(title, context);
	}

	public void setBackoption(String backoption) {
		this.backoption = backoption;
	}

	public String getBackoption() {
		return this.backoption;
	}

	public void setForm(TKTDlgForm form) {
		this.form = form;
	}

	public TKTDlgForm getForm() {
		return this.form;
	}

	public void setMenu(TKTDlgMenu menu) {
		this.menu = menu;
	}

	public TKTDlgMenu getMenu() {
		return this.menu;
	}

	public void setContent(TKTDlgContent content) {
		this.content = content;
	}

	public TKTDlgContent getContent() {
		return this.content;
	}

	public void setNotification(TKTDlgNotification notification) {
		this.notification = notification;
	}

	public TKTDlgNotification getNotification() {
		return this.notification;
	}

	public void setActionbar(List<TKTDlgAction> actionbar) {
		this.actions = actionbar;
	}

	/**
	 * Creates and keeps an empty list when none is set, so items a caller adds to the returned
	 * list stay on this screen.
	 */
	public List<TKTDlgAction> getActionBarItems() {
		if (this.actions == null) {
			this.actions = new ArrayList<TKTDlgAction>();
		}
		return this.actions;
	}

	public void setButtonbar(List<TKTDlgButton> buttons) {
		this.buttons = buttons;
	}

	public List<TKTDlgButton> getButtonbarItems() {
		if (this.buttons == null) {
			this.buttons = new ArrayList<TKTDlgButton>();
		}
		return this.buttons;
	}

	/**
	 * A rendered notification comes first; the body then comes from the first rendered part in the
	 * order form, menu, content. If the screen itself is not rendered, or none of the three parts
	 * is, the result is null and any notification already collected is dropped. Example: a
	 * rendered notification with only an unrendered menu returns null, not a one-item list.
	 */
	public List<TKTIFDisplayItem> getDisplayItems(Context context) {
		List<TKTIFDisplayItem> displayItems = new ArrayList<TKTIFDisplayItem>();

		if (this.notification != null && this.notification.isRendered(context)) {
			displayItems.add(this.notification);
		}
		if (isRendered(context)) {
			if (this.form != null && this.form.isRendered(context)) {
				displayItems.addAll(this.form.getDisplayItems(context));

				// evtl. Weiter-Button hinzufügen, aber nur, wenn keine
				// Buttonbar vorhanden ist
				if (!this.form.hasButtons()) {
					// A form without buttons of its own gets a continue item labelled with the
					// form's next text.
					TKTDlgContinue continueButton = new TKTDlgContinue(
							this.form.getNexttext(context));
					displayItems.add(continueButton);
				}
			} else if (this.menu != null && this.menu.isRendered(context)) {
				displayItems.addAll(this.menu.getDisplayItems(context));
			} else if (this.content != null && this.content.isRendered(context)) {
				displayItems.add(content);

				// Content gets a "{weiter}" continue item unless its ok option is exactly "back"
				// or "hide"; a null ok option also adds it.
				if (this.content.getOkOption() == null
						|| (!this.content.getOkOption().equals("back") && !this.content
								.getOkOption().equals("hide"))) {
					TKTDlgContinue continueButton = new TKTDlgContinue(
							"{weiter}");
					displayItems.add(continueButton);
				}
			} else {
				displayItems = null;
			}
		} else {
			displayItems = null;
		}
		return displayItems;
	}

	public void setControl(TKTDlgControl control) {
		this.control = control;
	}

	public TKTDlgControl getControl() {
		return this.control;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Screen " + this.id + "; Title: " + this.title + "\n");
		// Only one body part is printed, checking content before form, menu and control, which
		// differs from the form-first order of getDisplayItems.
		if (this.content != null)
			result.append("Content: " + this.content.toString());
		else if (this.form != null)
			result.append(this.form.toString());
		else if (this.menu != null)
			result.append(this.menu.toString());
		else if (this.control != null)
			result.append(this.control.toString());
		return result.toString();
	}

	public void setRendered(String rendered) {
		this.rendered = rendered;
	}

	public boolean isRendered(Context context) {
		String renderedExpression = TKTVariables.getValue(this.rendered, context);
		return TKTUtils.isExpressionTrue(renderedExpression);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.title);
		dest.writeString(this.backoption);
		dest.writeString((this.rendered));

		dest.writeParcelable(this.notification, flags);

		dest.writeParcelable(this.form, flags);

		dest.writeParcelable(this.menu, flags);

		dest.writeParcelable(this.content, flags);
		dest.writeParcelable(this.control, flags);
		dest.writeByte((byte) (mIsMainOrMainLimit ? 1 : 0));

		dest.writeTypedList(this.actions);
		dest.writeTypedList(this.buttons);
	}

	public static final Parcelable.Creator<TKTDlgScreen> CREATOR = new Parcelable.Creator<TKTDlgScreen>() {

		public TKTDlgScreen createFromParcel(Parcel source) {
			return new TKTDlgScreen(source);
		}

		public TKTDlgScreen[] newArray(int size) {
			return new TKTDlgScreen[size];
		}
	};

	/**
	 * Nested parts are copied with their own clone methods, and null stays null. The action and
	 * button lists are passed as the same list objects, so a change to one screen's list shows in
	 * the copy. The main flag is carried over through its one-way setter.
	 */
	public TKTDlgScreen clone() {
		TKTDlgScreen screen = new TKTDlgScreen();
		screen.setBackoption(this.backoption);
		screen.setId(this.id);
		screen.setTitle(this.title);
		screen.setRendered(this.rendered);
		screen.setNotification(this.notification == null ? null : this.notification.clone());
		screen.setForm(this.form == null ? null : this.form.clone());
		screen.setMenu(this.menu == null ? null : this.menu.clone());
		screen.setContent(this.content == null ? null : this.content.clone());
		screen.setControl(this.control != null ? this.control.clone() : null);
		screen.setActionbar(this.actions);
		screen.setButtonbar(this.buttons);
		if (this.mIsMainOrMainLimit)
			screen.setIsMainOrMainLimit(); 

		return screen;
	}
}
