/*
 * Loads the line information for one journey off the UI thread and turns the outcome into a
 * line-information screen or an error dialog. A static field keeps the task last made by
 * createInstance, and making a new one cancels the previous task. A progress dialog is shown
 * before the request and dismissed afterwards. Unless the task was cancelled, a service exception
 * shows its message and an IOException offers a retry that builds and runs a fresh task. A Line
 * result opens LineInformationFragment with its end points filled in.
 */
package ch.sbb.mobile.android.lib.abfahrt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.LineInformationFragment;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Line;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.io.IOException;

public class QueryLineInformationTaskSTB extends AsyncTask<Void, Void, Object> {
  /**
   * Shared by every caller, whatever the activity.
   */
  private static QueryLineInformationTaskSTB mInstance;
  /**
   * Set in onPostExecute just before the ERROR dialog is built, because getDialog reads the
   * message from this field rather than from a parameter.
   */
  private CharSequence mNextErrorMessage;

  final JourneyTransportSTB mJourney;

  final AbstractTabFragmentActivity mActivity;

  enum DialogEnum {
    PROGRESS, CONNECTION_ERROR, ERROR,
  }

  /**
   * True puts the journey's main stop at the from end of the displayed line, false at the to end.
   */
  final boolean mIsDeparture;

  /**
   * Cancels the previous task with interruption before replacing it, so only the newest query's
   * result is acted on.
   */
  public static QueryLineInformationTaskSTB createInstance(JourneyTransportSTB journey, boolean isDeparture, AbstractTabFragmentActivity activity) {
    if (mInstance != null) {
      mInstance.cancel(true);
    }
    mInstance = new QueryLineInformationTaskSTB(journey, isDeparture, activity);
    return mInstance;
  }

  QueryLineInformationTaskSTB(JourneyTransportSTB journey, boolean isDeparture, AbstractTabFragmentActivity activity) {
    mJourney = journey;
    mActivity = activity;
    mIsDeparture = isDeparture;
  }

  @Override
  protected Object doInBackground(Void... params) {
    try {
      return mJourney.queryLineInformation(mActivity);
    } catch (IOException e) {
      return e;
    } catch (SBBServiceException e) {
      return e;
    }
  }

  @Override
  protected void onPreExecute() {
    GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS, mActivity);
    if (mActivity != null) {
      mActivity.showDialog(dialog);
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    // The progress dialog is dismissed for every outcome before the result is inspected.
    if (mActivity != null) {
      mActivity.dismissDialog();
    }
    if (!isCancelled()) {
      if (result instanceof SBBServiceException) {
        SBBServiceException exception = (SBBServiceException) result;
        mNextErrorMessage = exception.getMessage();
        GenericDialogFragment dialog = getDialog(DialogEnum.ERROR, mActivity);
        if (mActivity != null) {
          mActivity.showDialog(dialog);
        }
      } else if (result instanceof IOException) {
        GenericDialogFragment errorDialog = getDialog(DialogEnum.CONNECTION_ERROR, mActivity);
        if (mActivity != null) {
          mActivity.showDialog(errorDialog);
        }
      } else if (result instanceof Line) {
        Line line = (Line) result;
        // The destination is the last pass-list entry and the origin the first. An empty pass list
        // makes lastElemPos -1, and get then throws.
        int lastElemPos = line.getJourney().getPassList().size() - 1;
        ConnectionPoint toCp = line.getJourney().getPassList().get(lastElemPos).getConnectionPoint();
        WrappedLocation toLoc = toCp.getLocation();
        String to = toCp.getName();

        ConnectionPoint fromCp = line.getJourney().getPassList().get(0).getConnectionPoint();
        WrappedLocation fromLoc = fromCp.getLocation();
        String from = fromCp.getName();

        LineInformationFragment lif = new LineInformationFragment();
        Bundle data = new Bundle();
        data.putSerializable("line", line);
        data.putSerializable("journey", mJourney);
        // For a departure, from is the queried main stop and to is the line's final stop. For
        // example, main stop A on a line running X to Y gives A to Y; for an arrival it gives X to
        // A.
        if (mIsDeparture) {
          data.putString("from", mJourney.getMainStop().getConnectionPoint().getName());
          data.putSerializable("from_loc", mJourney.getMainStop().getConnectionPoint().getLocation());
          data.putString("to", to);
          data.putSerializable("to_loc", toLoc);
        } else {
          data.putString("from", from);
          data.putSerializable("from_loc", fromLoc);
          data.putString("to", mJourney.getMainStop().getConnectionPoint().getName());
          data.putSerializable("to_loc", mJourney.getMainStop().getConnectionPoint().getLocation());
        }
        lif.setArguments(data);
        if (mActivity != null) {
          // Any exception thrown while starting the fragment is caught and ignored, so the result
          // is then simply not shown.
          try {
            mActivity.startFragment(lif);
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Wraps a platform dialog in a GenericDialogFragment. Only the progress case sets a cancel
   * listener, which cancels this task and dismisses the dialog. The retry button calls
   * createInstance with the same journey and direction, which also cancels this task, and runs the
   * new one.
   */
  private GenericDialogFragment getDialog(DialogEnum id, final AbstractTabFragmentActivity activity) {
    Dialog dialog = null;
    DialogInterface.OnCancelListener cancelListener = null;
    // This shared builder is used only by the ERROR case; the connection-error case makes its own.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    switch (id) {
    case PROGRESS:
      ProgressDialog progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(activity.getString(R.string.loading));
      cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
          QueryLineInformationTaskSTB.this.cancel(true);
          activity.dismissDialog();
        }
      };
      dialog = progressDialog;
      break;
    case CONNECTION_ERROR:
      AlertDialog.Builder builderConnectError = new AlertDialog.Builder(activity);
      builderConnectError.setMessage(activity.getString(R.string.errorServerConnectionGeneralNoCode));
      builderConnectError.setPositiveButton(activity.getString(R.string.try_again), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface diaInt, int arg1) {
          activity.dismissDialog();
          QueryLineInformationTaskSTB.createInstance(mJourney, mIsDeparture, mActivity).execute(new Void[0]);
        }
      });
      builderConnectError.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          activity.dismissDialog();
        }
      });
      dialog = builderConnectError.create();
      break;
    case ERROR:
      // Reads mNextErrorMessage, so onPostExecute must set it before asking for this dialog.
      builder.setMessage(mNextErrorMessage);
      builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface diaInt, int arg1) {
          activity.dismissDialog();
        }
      });
      dialog = builder.create();
      break;
    default:
      break;
    }

    GenericDialogFragment fragment = new GenericDialogFragment();
    fragment.setOnCancelListener(cancelListener);
    fragment.setDialog(dialog);

    return fragment;
  }
}
