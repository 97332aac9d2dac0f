/*
 * Action bar entry defined by template strings for label, icon, URL and a rendered condition. Each
 * is resolved through TKTVariables.getValue when used. addMenu adds a menu item only when the
 * condition holds and stores its id. onOptionsItemSelected matches that id and opens the resolved
 * URL. Only the four strings travel through a Parcel or clone.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TKTDlgAction implements TKTIFActionItem {
	private final String label;
	private final String icon;
	private String url;
	private final String rendered;
	/**
	 * Not parcelled or cloned, so a restored or cloned action has id 0 until addMenu runs again.
	 */
	private int menuItemId = 0;

	public static final Parcelable.Creator<TKTDlgAction> CREATOR = new Parcelable.Creator<TKTDlgAction>() {
		public TKTDlgAction createFromParcel(Parcel src) {
			return new TKTDlgAction(src);
		}

		public TKTDlgAction[] newArray(int size) {
			return new TKTDlgAction[size];
		}
	};

	TKTDlgAction(Parcel src) {
		label = src.readString();
		icon = src.readString();
		url = src.readString();
		rendered = src.readString();
	}

	public TKTDlgAction(String label, String icon, String url, String rendered) {
		this.label = label;
		this.icon = icon;
		this.url = url;
		this.rendered = rendered;
	}

	public String getLabel() {
		return label;
	}

	public String getTranslatedLabel(Context context) {
		return TKTVariables.getValue(label, context);
	}

	public String getIcon() {
		return icon;
	}

	public String getTranslatedIcon(Context context) {
		return TKTVariables.getValue(icon, context);
	}

	public String getUrl() {
		return url;
	}

	public String getTranslatedUrl(Context context) {
		return TKTVariables.getValue(url, context);
	}

	public void setMenuItemId(int id) {
		this.menuItemId = id;
	}

	public int getMenuItemId() {
		return menuItemId;
	}

	@Override
	public String toString() { // Ausgabe der Aktionsinformationen

		StringBuffer result = new StringBuffer();
		result.append("Action mit label: " + label + ", icon:" + icon + ", url: " + url + ", rendered: " + rendered + " \n");
		return result.toString();
	}

	@Override
	public void addMenu(Menu menu, int index, Context context) {
		if (isRendered(context)) {
			// getIdentifier returns 0 when no drawable has that name, so the icon is set only for
			// an existing drawable.
			int iconResId = context.getResources().getIdentifier(getTranslatedIcon(context), "drawable", context.getPackageName());

			// The id resource is looked up by name, e.g. index 2 gives "tktActionMenu2", so ids
			// stay stable across menu rebuilds.
			int menuResId = context.getResources().getIdentifier("tktActionMenu" + index, "id", context.getPackageName());
			setMenuItemId(menuResId);
			MenuItem m = menu.add(0, menuResId, 0, getTranslatedLabel(context));
			MenuItemCompat.setShowAsAction(m, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			if (iconResId > 0) {
				m.setIcon(iconResId);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item, AbstractTabFragmentActivity activity) {
		if (item.getItemId() == getMenuItemId()) {
			TKTUtils.openURL(getTranslatedUrl(activity), activity);
			return true;
		}
		return false;
	}

	@Override
	public boolean isRendered(Context context) {
		// The rendered template is resolved first, and the resulting expression is then evaluated.
		String renderedExpression = TKTVariables.getValue(rendered, context);
		return TKTUtils.isExpressionTrue(renderedExpression);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor.
		dest.writeString(label);
		dest.writeString(icon);
		dest.writeString(url);
		dest.writeString(rendered);
	}

	@Override
	public TKTDlgAction clone() {
		TKTDlgAction action = new TKTDlgAction(label, icon, url, rendered);

		return action;
	}

}
