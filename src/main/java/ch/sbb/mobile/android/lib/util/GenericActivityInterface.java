/*
 * Declares one method, back(), that implementers answer with a boolean.
 */
package ch.sbb.mobile.android.lib.util;

public interface GenericActivityInterface {
	public abstract boolean back();


}
