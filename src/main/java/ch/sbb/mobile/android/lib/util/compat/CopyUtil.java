/*
 * Copies text to the system clipboard, using the ClipData API through CopyUtilHonycomb on
 * Honeycomb and later, and the deprecated text clipboard on older releases.
 */
package ch.sbb.mobile.android.lib.util.compat;

import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

public class CopyUtil {
	
	
	public static void copyToClipboard(Context context, CharSequence text) {
        // If reading SDK_INT throws NumberFormatException, this pre-Honeycomb default stays and
        // the old copy path runs.
        int sdk = Build.VERSION_CODES.ECLAIR_MR1;
		try	{ 
			sdk = Build.VERSION.SDK_INT; 
		}
		catch(NumberFormatException nfe) { 
			//keep default 
		}
		
		if (sdk >=  Build.VERSION_CODES.HONEYCOMB) 
        	CopyUtilHonycomb.copyToClipboard(context, text); 
        else 
        	copy(context, text); 
	}
	
	//old copy	
	@SuppressWarnings("deprecation")
	private static void copy(Context context, CharSequence text) { 
			ClipboardManager clipboard = (ClipboardManager)context .getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(text); 
	}

}
