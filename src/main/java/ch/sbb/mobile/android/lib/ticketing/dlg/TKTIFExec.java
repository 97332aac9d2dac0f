/*
 * Base for executable steps: parcelable, with clone returning a TKTIFExec.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.os.Parcelable;

public interface TKTIFExec extends Parcelable {

	TKTIFExec clone();
}
