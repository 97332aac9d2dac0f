/*
 * Lists the candidate locations of an ambiguous search and passes the user's choice back to a
 * calling fragment. The caller and the list arrive in the arguments, with the caller stored
 * through FragmentManager.putFragment, and both are kept in saved state when the fragment is
 * recreated. A row holding a connection point returns it at once. A refine row starts
 * RefineSearchTask in the background, and its answer either resolves to a single point or opens
 * another instance of this fragment with this one as its caller, so a later choice travels back up
 * the chain. The fields holding the running task, the last refine element and the next error
 * message link the task, its dialogs and the retry path.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer.ConnectionPointElement;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer.RefineElement;
import ch.sbb.mobile.android.lib.com.LocationQueryAnswer.ResultElement;
import ch.sbb.mobile.android.lib.com.LocationQueryPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.TimetableFragment.StationInputType;
import ch.sbb.mobile.android.lib.timetable.connection.AddressConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.PointOfInterestConnectionPoint;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class ClarifyStationFragment extends Fragment implements StationInputInterface {

	/**
	 * Holds a fragment reference rather than data, so it is written with putFragment and read back
	 * with getFragment.
	 */
	public static final String BUNDLE_CALLBACK = "bundle_callback";
	public static final String BUNDLE_STATIONS = "bundle_stations";
	public static final String SELECTED_STATION = "selectedStation";

	private List<ResultElement> mStationLst;
	StationInputInterface mCallback;
	LinearLayout mTable;

	int _requestCode = 0;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mCallback is cast to Fragment here, so the caller that was passed in must itself be a
		// fragment.
		getFragmentManager().putFragment(outState, BUNDLE_CALLBACK, (Fragment) mCallback);
		if (mStationLst != null) {
			// The list is stored as a Serializable, so the list instance that was passed in must
			// implement that interface.
			outState.putSerializable(BUNDLE_STATIONS, (Serializable) mStationLst);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			mCallback = (StationInputInterface) getFragmentManager().getFragment(getArguments(), BUNDLE_CALLBACK);
			mStationLst = (List<ResultElement>) getArguments().getSerializable(BUNDLE_STATIONS);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is recreated, the saved state replaces the values that onCreate took
        // from the arguments.
        if (savedInstanceState != null) {
        	mCallback = (StationInputInterface) getFragmentManager().getFragment(savedInstanceState, BUNDLE_CALLBACK);
			mStationLst = (List<ResultElement>) savedInstanceState.getSerializable(BUNDLE_STATIONS);
		}
        View v = inflater.inflate(R.layout.list_view_layout, container, false);
        mTable = (LinearLayout) v.findViewById(R.id.contentLayout);
        
        ((TextView) v.findViewById(R.id.screenTitle)).setText(R.string.clarify);
        
        if (mStationLst != null) {
			ListView liste = (ListView) v.findViewById(R.id.tableList);				
			liste.setAdapter(new ClarifyStationAdapter(getActivity(), R.layout.clarify_station_element, R.id.stationText, mStationLst));
			
			// This log line reads the first element and runs only when debug logging is enabled
			// for the "sbbmobile" tag.
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
				Log.d("ClarifyStation.onCreate", "requestCode: " + _requestCode + " elems: " + mStationLst.size() + " First: " + mStationLst
						.get(0).getDisplayValue());
		}
        
		return v;
	}
	
	/**************************************************
	 * INNER CLASSES
	 **************************************************/
	class ClarifyStationAdapter extends ArrayAdapter<ResultElement> {

		List<ResultElement> mElements;
		
		public ClarifyStationAdapter(Context context, int resource, int textViewResourceId, List<ResultElement> elements) {
			super(context, resource, textViewResourceId, elements);
			mElements = elements;
		}

		/**
		 * Reuses convertView when it is given, labels the row by element type and shows the arrow
		 * only for refine rows. For both element types the click listener is set on every bind, so
		 * a reused row does not keep the handler of the element it showed before.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ResultElement elem = mElements.get(position);
			
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.clarify_station_element, null);
			}
			
			TextView text = (TextView) convertView.findViewById(R.id.stationText);
			ImageView image = (ImageView) convertView.findViewById(R.id.arrow);
			
			text.setText(elem.getDisplayValue());
			if (elem instanceof ConnectionPointElement) {
				
				// A connection point row gets a suffix naming its kind: point of interest,
				// address, or otherwise station or stop. This replaces the plain text set just
				// above.
				if (((ConnectionPointElement) elem).getConnectionPoint() instanceof PointOfInterestConnectionPoint)
					text.setText(elem.getDisplayValue() + " " + getString(R.string.poi));
				else if (((ConnectionPointElement) elem).getConnectionPoint() instanceof AddressConnectionPoint)
					text.setText(elem.getDisplayValue() + " " + getString(R.string.city_street));
				else
					text.setText(elem.getDisplayValue() + " " + getString(R.string.station_stop));
			}
			
			if (elem instanceof RefineElement) {
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
			
			if (elem instanceof ConnectionPointElement) {
				ConnectionPointElement cpElem = (ConnectionPointElement)elem;
				convertView.setOnClickListener(new StationClickListener(cpElem.getConnectionPoint()));
			} else if (elem instanceof RefineElement) {
				convertView.setOnClickListener(new RefineClickListener((RefineElement)elem));
			}
			
			return convertView;
		}
	}
	
	enum DialogEnum {
		SEARCH_STATION,
		CONNECTION_ERROR,
		ERROR
	}
	String _nextErrorMessage;
	RefineSearchTask _currentStationSearch;
	RefineElement _currentRefineElem;
	/**
	 * Builds the dialog for the given id and wraps it in a GenericDialogFragment. Only
	 * SEARCH_STATION attaches a cancel listener; the others pass null, and the default branch
	 * leaves the dialog null.
	 */
	GenericDialogFragment getDialog(DialogEnum id) {
		Dialog dialog = null;
		DialogInterface.OnCancelListener onCancelListener = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (id) {
			case ERROR: 
				// _nextErrorMessage has to be set before this dialog is requested, as
				// onPostExecute does.
				builder.setMessage(_nextErrorMessage);
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						((AbstractTabFragmentActivity)getActivity()).dismissDialog();											
					}
				});
				dialog = builder.create();
				break;
			case SEARCH_STATION:
				ProgressDialog pdialog = new ProgressDialog(getActivity());
				pdialog.setMessage(getString(R.string.loading));
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task with interruption
						// and clears the field. onPostExecute then skips the result because it
						// checks isCancelled.
						if (_currentStationSearch != null) {
							((AbstractTabFragmentActivity)getActivity()).dismissDialog();
							_currentStationSearch.cancel(true);
							_currentStationSearch = null;
						}			
					}
				};
				dialog = pdialog;
				break;
			case CONNECTION_ERROR:
				builder.setMessage(getString(R.string.errorServerConnectionGeneralNoCode));
				builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						((AbstractTabFragmentActivity)getActivity()).dismissDialog();
						
						//show searching anew
						GenericDialogFragment d = getDialog(DialogEnum.SEARCH_STATION);
						((AbstractTabFragmentActivity)getActivity()).showDialog(d);
						
						// A retry runs the query again with _currentRefineElem, the element the
						// failed task stored in doInBackground.
						_currentStationSearch = new RefineSearchTask(getActivity());
						_currentStationSearch.execute(_currentRefineElem);
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						((AbstractTabFragmentActivity)getActivity()).dismissDialog();										
					}
				});
				dialog = builder.create();
				break;
			default:
			break;
		}
		GenericDialogFragment dialogFragment = new GenericDialogFragment();
		dialogFragment.setOnCancelListener(onCancelListener);
		dialogFragment.setDialog(dialog);
		return dialogFragment;
	}
	
	/**
	 * doInBackground returns either the answer or the caught IOException or SBBServiceException as
	 * one result object, so onPostExecute on the main thread can choose the outcome by its type.
	 */
	class RefineSearchTask extends AsyncTask<RefineElement, Void, Object> {
		
		private final Context mContext;
		
		public RefineSearchTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected Object doInBackground(RefineElement... params) {
			LocationQueryPost locationQuery = new LocationQueryPost(getActivity(), params[0]);
			_currentRefineElem = params[0];
			Object answer = null;
			try {
				answer = locationQuery.getAnswer();
			} catch (IOException e) {
				answer = e;
			}
			catch (SBBServiceException e) {
				answer = e;
			}
			return answer;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task, or a fragment no longer attached to an activity, leaves the UI
			// untouched. Otherwise the progress dialog is closed before the outcome is shown, and
			// any other result type does nothing beyond that.
			if (!isCancelled()) {
				_currentStationSearch = null;
				if (getActivity() == null) {
					return;
				}
				((AbstractTabFragmentActivity)getActivity()).dismissDialog();
				
				if (result instanceof IOException) {
					GenericDialogFragment dialog = getDialog(DialogEnum.CONNECTION_ERROR);
					((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
					
				} else if (result instanceof LocationQueryAnswer) {
					List<ResultElement> points = ((LocationQueryAnswer)result).getResults("refine");
					// Only a list of exactly one connection point is used directly. An empty list,
					// several results or a single refine element open a new clarify screen; for
					// example, three results give a three-row list.
					if (points.size() == 1 && points.get(0) instanceof ConnectionPointElement) {
						ConnectionPoint cp = (((ConnectionPointElement)points.get(0)).getConnectionPoint());
						setConnectionPoint(cp, StationInputType.CLARIFY, mContext);
					}
					else {
						ClarifyStationFragment clarifyStationFragment = new ClarifyStationFragment();
						Bundle bundle = new Bundle();
						// This fragment becomes the new one's caller. A choice made there comes
						// back through this fragment's setConnectionPoint, and each level pops one
						// back stack entry as the choice is passed up.
						getFragmentManager().putFragment(bundle, BUNDLE_CALLBACK, ClarifyStationFragment.this);
						bundle.putSerializable(BUNDLE_STATIONS, (Serializable) points);
						clarifyStationFragment.setArguments(bundle);
						((AbstractTabFragmentActivity)getActivity()).startFragment(clarifyStationFragment);
					}
				} else if (result instanceof SBBServiceException){
					SBBServiceException e = (SBBServiceException)result; 
					_nextErrorMessage = e.getMessage();
					GenericDialogFragment dialog = getDialog(DialogEnum.ERROR);
					((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
				}
			}
		}
			
		
	}
	
	/**
	 * User selected to refine search
	 */
	private class RefineClickListener implements View.OnClickListener {
		private final RefineElement _refineElem;

		public RefineClickListener(RefineElement refineElem) {
			_refineElem = refineElem;
		}

		@Override
		public void onClick(View v) {
			// A running search is cancelled before a new one starts, so only the result of the
			// latest tap is shown.
			if (_currentStationSearch != null) {
				_currentStationSearch.cancel(true);
			}
			
			GenericDialogFragment dialog = getDialog(DialogEnum.SEARCH_STATION);
			((AbstractTabFragmentActivity)getActivity()).showDialog(dialog);
			
			_currentStationSearch = new RefineSearchTask(
					getActivity());
			// The progress dialog is already showing when the task starts, so onPostExecute always
			// has a dialog to dismiss.
			_currentStationSearch.execute(_refineElem);
		}
	}
	
	/**
	 * User selected station
	 */
	private class StationClickListener implements View.OnClickListener {

		private final ConnectionPoint _point;
		public StationClickListener(ConnectionPoint pt) {
			_point = pt;
		}

		@Override
		public void onClick(View v) {
			// Goes through the same path as a single result from a refine search, passing the
			// current activity as the context.
			setConnectionPoint(_point, StationInputType.CLARIFY, getActivity());
		}
	}

	@Override
	public void setConnectionPoint(ConnectionPoint cp, StationInputType stationType, Context context) {
		// The choice reaches the caller before this fragment's back stack entry is popped.
		// mCallback must have come from the arguments or saved state, because it is used here
		// without a null check.
		mCallback.setConnectionPoint(cp, stationType, context);
		((AbstractTabFragmentActivity)getActivity()).getSupportFragmentManager().popBackStack();
	}
}
