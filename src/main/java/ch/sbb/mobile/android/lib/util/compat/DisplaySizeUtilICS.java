/*
 * Reads the default display's size in pixels with Display.getSize, which needs API 13. Each method
 * queries the display afresh, so width and height come from separate calls; DisplaySizeUtil calls
 * them only when SDK_INT is at least 13.
 */
package ch.sbb.mobile.android.lib.util.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(13)
public class DisplaySizeUtilICS {

	
	@TargetApi(13)
	static final int getWidthICS(Context context)  {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x ;
	}

	
	@TargetApi(13)
	static final int getHeightICS(Context context)  {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y ;
	}

	
}
