/*
 * Exposes a run status and a cancel hook for timed-out work.
 */
package ch.sbb.mobile.android.lib.widget;

import android.os.AsyncTask;

public interface Cancelable {
    public AsyncTask.Status getStatus();

    public void onCancel();
}
