/*
 * Turns the default display's Surface rotation constant into degrees: ROTATION_90 becomes 90, and
 * so on. Any value outside the four known constants maps to 0. Requires API 8.
 */
package ch.sbb.mobile.android.lib.util.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

@TargetApi(8)
public class RotationUtilFroyo {
	
	public static int getRotationFroyo(Context context){
	    WindowManager windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    int rotation = display.getRotation();

	    return rotation == Surface.ROTATION_0 ? 0 :
			rotation == Surface.ROTATION_90 ? 90 :
			rotation == Surface.ROTATION_180 ? 180 :
			rotation == Surface.ROTATION_270 ? 270 : 0;			
	}

}
