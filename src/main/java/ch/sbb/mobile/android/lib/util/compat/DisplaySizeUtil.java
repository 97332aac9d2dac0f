package ch.sbb.mobile.android.lib.util.compat;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DisplaySizeUtil {
	/**
	 * Displays dimensions in pixels. If any operation is performed that requires knowledge
	 * of absolute size, such as loading a bitmap for display in an ImageView, this is the
	 * metrics that should be used.
	 */
	@SuppressWarnings("deprecation")
	public static int getWidth(Context context) {
		// Display.getSize is used from API 13 on; below that, the deprecated getWidth is called
		// instead.
		return android.os.Build.VERSION.SDK_INT >= 13 ? DisplaySizeUtilICS.getWidthICS(context) : getWidthHC(context);
	}

	@SuppressWarnings("deprecation")
	public static final int getHeight(Context context) {
		// Same API-level split as getWidth, so width and height always come from the same API.
		return android.os.Build.VERSION.SDK_INT >= 13 ? DisplaySizeUtilICS.getHeightICS(context) : getHeightHC(context);		
	}
	
	
	/**
	 * This method returns the width (x-coord) of the screen via the API that is available on older
	 * devices than ICS.
	 */
	@SuppressWarnings("deprecation")
	public static int getWidthHC(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Deprecated on newer platforms; reached through getWidth only below API 13.
		return display.getWidth();
	}

	/**
	 * This method returns the height (y-coord) of the screen via the API that 
	 * is available on older devices than ICS.
	 */
	@SuppressWarnings("deprecation")
	public static int getHeightHC(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

}
