/*
 * Puts text on the clipboard as a plain-text ClipData that uses the same text as both its label
 * and its content. Requires API 11.
 */
package ch.sbb.mobile.android.lib.util.compat;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

@TargetApi(11)
public class CopyUtilHonycomb {
	
	public static void copyToClipboard(Context context, CharSequence text) { 
		ClipboardManager clipboard = (ClipboardManager)context    .getSystemService(Context.CLIPBOARD_SERVICE);     
		ClipData clip = ClipData.newPlainText(text, text); 
		clipboard.setPrimaryClip(clip); 
	} 

}
