/*
 * Contract for a container that starts activities for a hosted GenericActivityInterface, navigates
 * back and exposes its focused view.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Intent;
import android.view.View;

public interface GroupInterface
{

	public void startActivity(Intent intent);

	public void startActivityForResult(Intent intent, int requestCode);

	public void back();

	public GenericActivityInterface getActivity();

	public void setActivity(GenericActivityInterface activity);

	public View getFocus();
	
}
