/*
 * Contract for screen rows. getView builds the views for a TicketingFragment, and the variable
 * names the value the row publishes. readUserInput collects input, isRendered decides visibility,
 * and iteration support lets an item be copied per iteration variable. Items are parcelled and
 * cloned.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import ch.sbb.mobile.android.lib.ticketing.TicketingFragment;

import java.util.List;

public interface TKTIFDisplayItem extends Parcelable {

	public List<View> getView(LayoutInflater inflater, final TicketingFragment containerFragment);

	public String getVariable();

	public void setVariable(String var);

	// refreshes the view; gets called when a screen becomes visible again
	public void onResume(Context context);

	public void readUserInput();

	public TKTIFDisplayItem createIterationItem(String iterVarScreen, String iterVarpattern, String variable,
			Context context);

	public boolean isIterationSupported(String iterVarScreen);

	public boolean isRendered(Context context);

	public TKTIFDisplayItem clone();
}
