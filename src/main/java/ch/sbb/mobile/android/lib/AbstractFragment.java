package ch.sbb.mobile.android.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

/**
 * Liefert die grundlegenden Methoden für die Implementation eines Fragments.
 * 
 * Dieses Fragment verwendet eine
 * {@link android.support.v4.app.Fragment#setRetainInstance(boolean)}: Jedes
 * Fragment, welches dieses Fragment erweitert <i>behält</i> daher seinen State
 * zwischen Lebenszyklen.
 * 
 */
public abstract class AbstractFragment extends Fragment {

    private final static String TAG = AbstractFragment.class.getCanonicalName();
    private final static String SAVED_BUNDLE = "SAVED_BUNDLE";
    private final static String SAVED_RECEIVER = "SAVED_RECEIVER";

    private ResultReceiver mReceiver;

    enum DialogEnum {
        PROGRESS, INFO, TKT_REGISTER
    }

    /**
     * Restores the receiver saved in onSaveInstanceState, so results from a service started before
     * recreation still reach onResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Bundle stateBundle = savedInstanceState.getBundle(SAVED_BUNDLE);
            mReceiver = stateBundle.getParcelable(SAVED_RECEIVER);
        }

        // Retaining the instance keeps mReceiver and other fields across configuration changes, so
        // a running service keeps reporting to the same receiver.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Fragment soll Registerung aller TKT Ressourcen anzeigen
        if (TKTUtils.showRegisterTKT(getActivity())) {
            // Checked each time the view is created, so the prompt can reappear whenever the view
            // is rebuilt.
            showDialog(DialogEnum.TKT_REGISTER);

        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The receiver is wrapped in its own bundle under SAVED_BUNDLE; onCreate reads it back
        // from exactly this key.
        Bundle stateBundle = new Bundle();
        stateBundle.putParcelable(SAVED_RECEIVER, mReceiver);
        outState.putBundle(SAVED_BUNDLE, stateBundle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Letztes Mal erstellte ResultReceiver oder ein neu erstellter, wenn kein
     * vorhanden.
     * 
     * @return Letztes Mal erstellte ResultReceiver oder ein neu erstellt.
     */
    private ResultReceiver getResultReceiver() {
        // Created once and then reused, so every service started from this fragment reports
        // through the same receiver.
        if (mReceiver == null) {
            // The Handler binds to the looper of the calling thread, so results are delivered on
            // that thread; call this from the main thread.
            mReceiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    AbstractFragment.this.onResult(resultCode, resultData);
                }
            };
        }
        return mReceiver;
    }

    /**
     * Starts the given intent as a service in the background. Results are
     * delivered to {@link #onResult(int, Bundle)}.
     * 
     * @param in
     *            {@link Intent} of the service to start.
     */
    public void doInBackground(Intent in) {
        // A null intent is only logged; nothing is started and onResult is never called.
        if (in == null) {
            Log.e(TAG, "Intent is null while starting Service. Aborting.");
            return;
        }

        // The started service must read the receiver under this exact key to deliver results.
        in.putExtra("EXTRA_RESULT_RECEIVER", getResultReceiver());
        getActivity().startService(in);
    }

    /**
     * Called when the service started by {@link #doInBackground(Intent)}
     * sends a result.
     * 
     * @param resultCode
     *            Code of the result.
     * @param data
     *            Result data.
     */
    public abstract void onResult(int resultCode, Bundle data);

    /**
     * Shows a dialog of enum type. Implement type for sepcific dialog.
     * 
     * @param id
     *            Dialog to show.
     */
    @SuppressWarnings("deprecation")
    public void showDialog(DialogEnum id) {
        showDialog(id, null, null);
    }

    @SuppressWarnings("deprecation")
    public void showProgressDialog() {
        showDialog(DialogEnum.PROGRESS, null, null);
    }

    @SuppressWarnings("deprecation")
    public void showInfoDialog(String title, String text) {
        showDialog(DialogEnum.INFO, title, text);
    }

    /**
     * In some cases some dialogs should not be dismissed. If necessary dismiss
     * them manually.
     * 
     * @param onlyProgress
     *            {@code true} only dismisses progress dialogs.
     */
    public void dismissDialog(boolean onlyProgress) {
        // Does nothing when the fragment is detached or hosted by another activity type; dialogs
        // are managed by AbstractTabFragmentActivity.
        if (getActivity() == null || !(getActivity() instanceof AbstractTabFragmentActivity)) {
            Log.e(TAG, "Fragment must run in a AbstractTabFragmentActivity. Aborting.");
            return;
        }
        AbstractTabFragmentActivity activity = (AbstractTabFragmentActivity) getActivity();
        activity.dismissDialog(onlyProgress);
    }

    private void showDialog(DialogEnum id, String title, String text) {
        // Same guard as dismissDialog: without the hosting activity no dialog is shown.
        if (getActivity() == null || !(getActivity() instanceof AbstractTabFragmentActivity)) {
            Log.e(TAG, "Fragment must run in a AbstractTabFragmentActivity. Aborting.");
            return;
        }

        // ProgressDialog eigene Implementation, innere Klasse - Zugriff auf
        // activity
        final AbstractTabFragmentActivity activity = (AbstractTabFragmentActivity) getActivity();
        final GenericDialogFragment dialogFragment = new GenericDialogFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (id) {

            case INFO:
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog();
                    }
                });
                // A null title or text leaves that part of the dialog unset instead of showing
                // empty text.
                if (title != null) {
                    builder.setTitle(title);
                }
                if (text != null) {
                    builder.setMessage(text);
                }
                dialogFragment.setDialog(builder.create());

                break;
            case PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.loading));
                dialogFragment.setDialog(progressDialog, true, true);
                break;
            case TKT_REGISTER:
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog();
                        // Screen data is cleared before the ticketing activity starts.
                        TKTVariables.clearScreenDataList();
                        Intent intent = new Intent(activity, TicketingFragmentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // CLEAR_TOP removes activities above an existing TicketingFragmentActivity
                        // instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton(getString(R.string.later_dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.dismissDialog();
                    }
                });

                builder.setMessage(getString(R.string.tktRegister));
                dialogFragment.setDialog(builder.create());
                break;
            default:
                // Unhandled enum values pass an empty dialog fragment on to the activity.
                dialogFragment.setDialog(null);
                break;
        }

        activity.showDialog(dialogFragment);
    }
}
