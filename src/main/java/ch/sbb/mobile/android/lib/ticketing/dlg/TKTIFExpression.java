/*
 * Expression resolved with a Context to a string, int or boolean value; parcelable and clonable.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.os.Parcelable;

public interface TKTIFExpression extends Parcelable {

	public String stringOfExpression(Context context);

	public int intOfExpression(Context context);

	public boolean boolOfExpression(Context context);

	TKTIFExpression clone();
}
