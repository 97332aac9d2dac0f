package ch.sbb.mobile.android.lib.util.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Util providing screen rotation information on different platforms
 * 
 */
@SuppressWarnings("deprecation")
public class RotationUtil {
	
	/**
	 * get current display rotation
	 * @param context
	 * @return 0, 90, 180 or 270 degrees
	 */
	public static int getRotation(Context context){
		// Below API 8 only landscape or portrait can be told apart, so the fallback yields 90 or
		// 0.
		return android.os.Build.VERSION.SDK_INT >= 8 ? RotationUtilFroyo.getRotationFroyo(context) : getRotationEclair(context);
	}
	
	
	private static int getRotationEclair(Context context){
		// Landscape maps to 90 and everything else to 0, so 180 and 270 are never returned on this
		// path.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
	}
	
	
	
	/**
	 * Utility function to determine whether the current UI context is in
	 * portrait mode.
	 * @param context the context to use to do the determination.
	 */
	public static boolean isPortrait(Context context){
		
		boolean isPortrait = true;
		
		if( context == null ){
			// A null context yields portrait rather than an exception; the message is logged only
			// when debug logging is enabled.
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {								
				Log.e("RotationUtil", "Context was null while detecting orientation. Returning isPortrait==true");}			
		}
		else{
			// Decided by comparing dimensions rather than rotation, so a square display counts as
			// landscape.
			isPortrait = DisplaySizeUtil.getWidth( context ) < DisplaySizeUtil.getHeight( context );
		}
		
		return isPortrait;
	}
}
