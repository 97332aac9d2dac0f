/*
 * Contract for menu actions: an item adds itself to a Menu at a given index, handles its selection
 * against the activity, reports whether it is shown, and is parcelable and clonable.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;

public interface TKTIFActionItem extends Parcelable {

	public boolean onOptionsItemSelected(MenuItem item, AbstractTabFragmentActivity activity);

	public void addMenu(Menu menu, int index, Context context);

	public boolean isRendered(Context context);

	TKTIFActionItem clone();
}
