package ch.sbb.mobile.android.lib.util;

import android.view.View;

/**
 * Runs {@link #onBackgroundExecute()} on a worker thread and hands the result to
 * {@link #onPostExecute(Object)} on the UI thread, posted through a view of the screen. A
 * cancelled task never reaches onPostExecute.
 * 
 * @param <T>
 *            type of the result
 */
public abstract class BackgroundTask<T> {

    /**
     * Volatile so the worker thread sees a cancel() made on the UI thread.
     */
    private volatile boolean mCancelled = false;
    private Thread mThread;

    /**
     * Runs on a worker thread.
     */
    protected abstract T onBackgroundExecute();

    /**
     * Runs on the calling (UI) thread before the work starts.
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the UI thread with the result, unless the task was cancelled.
     */
    protected void onPostExecute(T result) {
    }

    /**
     * Starts the task.
     * 
     * @param postView
     *            view whose UI thread receives the result
     */
    public void execute(final View postView) {
        // Reset here, so a cancelled task object can be started again.
        mCancelled = false;
        onPreExecute();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs to the end even after cancel(); interrupt only stops work that blocks or
                // checks the interrupt flag.
                final T result = onBackgroundExecute();
                if (!mCancelled) {
                    postView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because cancel() can come between
                            // the post and the run.
                            if (!mCancelled) {
                                onPostExecute(result);
                            }
                        }
                    });
                }
            }
        }, getClass().getSimpleName());
        mThread.start();
    }

    /**
     * Cancels the task: the worker thread is interrupted and onPostExecute is not called.
     */
    public void cancel() {
        mCancelled = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
