/*
 * Lists the stored search history and replays a tapped entry. A tap reads the row's start_point,
 * end_point, via_point and keys_list from ConnectionHistoryDatabase. If keys_list is empty,
 * newQuery saves the fields to the default SharedPreferences and opens the timetable or departure
 * screen. Otherwise a progress dialog is shown while a ConnectionLoader or STBLoader reloads the
 * stored result in the background. The loader fields are shared by the progress dialog's cancel
 * listener, onDestroy and the loaders themselves, which clear their own field when they finish.
 */
package ch.sbb.mobile.android.lib.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtOverviewFragment;
import ch.sbb.mobile.android.lib.abfahrt.journey.AbfahrtResultSuccess;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.timetable.ConnectionOverviewFragment;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    private ListView _listView;
    /**
     * Created in onCreateView without a cursor; refreshAdapter gives it its rows and does nothing
     * while it is still null.
     */
    HistoryAdapter _adapter;

    /**
     * Labels for the long-press dialog, rebuilt before getDialog(CONTEXT) reads them, so the
     * CONTEXT case needs this list set first.
     */
    ArrayList<String> _contextItems;
    /**
     * Row id of the long-pressed entry, read later by the context dialog's click handler when the
     * user picks remove.
     */
    long _contextDbId;
    boolean _contextAdd;
    /**
     * The running connection or departure loader can be cancelled by the progress dialog or on
     * destroy.
     */
    ConnectionLoader _currentLoader;
    STBLoader _currentSTBLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.list_view_layout, container, false);

        // set title textview
        ((TextView) v.findViewById(R.id.screenTitle)).setText(R.string.history);

        // The adapter starts without a cursor; onResume calls refreshAdapter, which supplies it.
        _adapter = new HistoryAdapter(getActivity());

        _listView = (ListView) v.findViewById(R.id.tableList);
        _listView.setAdapter(_adapter);
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Each row view carries its database row id as a Long tag; a row without such a
                // tag ignores the tap.
                if (view.getTag() != null) {
                    if (view.getTag() != null && view.getTag() instanceof Long) {
                        long id = (Long)view.getTag();
                        Cursor c = ConnectionHistoryDatabase.getInstance(getActivity()).query(id);
                        // An id with no matching record gives an empty cursor, which is closed,
                        // and the tap does nothing.
                        if (!c.moveToFirst()) {
                            c.close();
                        } else {
                            String from = c.getString(c.getColumnIndex("start_point"));
                            String to = c.getString(c.getColumnIndex("end_point"));
                            String via = c.getString(c.getColumnIndex("via_point"));
                            String keys = c.getString(c.getColumnIndex("keys_list"));

                            // With an empty keys_list the user goes straight to the prefilled
                            // search form; otherwise the stored result is reloaded.
                            if (keys.length() == 0) {
                                newQuery(from, to, via);
                            } else {
                                // The dialog is shown before the loader starts, so the dialog's
                                // cancel listener can reach the loader through the field set
                                // below.
                                GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS);
                                ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
                                // A via of "STB-AB" or "STB-AN" (any case) marks a departure-board
                                // entry, reloaded by STBLoader; any other via is a connection
                                // search. newQuery uses the same test.
                                if ("STB-AB".equalsIgnoreCase(via) || "STB-AN".equalsIgnoreCase(via)) {
                                    _currentSTBLoader = new STBLoader(from, to, via, id, (AbstractTabFragmentActivity) getActivity());
                                    _currentSTBLoader.execute();
                                } else {
                                    _currentLoader = new ConnectionLoader(from, to, via, id, (AbstractTabFragmentActivity) getActivity());
                                    _currentLoader.execute();
                                }
                            }
                            c.close();
                        }
                    }
                }
            }
        });
        _listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long rowId) {
                // A row without a tag gives null here, and the long press is then consumed without
                // showing a dialog.
                Long id = (Long) view.getTag();
                if (id != null) {

                    // The list holds a single label, so position 0 in the CONTEXT click handler
                    // always means remove.
                    _contextItems = new ArrayList<String>();
                    Cursor c = ConnectionHistoryDatabase.getInstance(getActivity()).query(id);
                    if (c.moveToFirst()) {
                        _contextItems.add(getString(R.string.rm_from_history));
                        _contextDbId = id;
                        GenericDialogFragment dialog = getDialog(DialogEnum.CONTEXT);
                        ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
                    }
                    // The cursor is closed whether or not a record was found.
                    c.close();
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        // Without this call onCreateOptionsMenu is never called, and the clear-all item would not
        // appear.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onStart() {
        Netmetrix.registerView("history", getActivity());
        Calnenix.register(Calnenix.EVENT.V_VERLAUF, getActivity());
        super.onStart();
    }

    @Override
    public void onResume() {
        // The list is requeried on every resume, so changes made on other screens show up and the
        // first cursor is supplied.
        refreshAdapter();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so no dialog dismissal or fragment start
        // happens after this fragment is destroyed.
        if(_currentLoader != null){
            _currentLoader.cancel(true);
            _currentLoader = null;
        }
        if(_currentSTBLoader != null){
            _currentSTBLoader.cancel(true);
            _currentSTBLoader = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        // Only the clear-all item is handled here; any other item returns false so that other
        // handlers can take it.
        if (item.getItemId() == R.id.menu_clear_all_history) {
            GenericDialogFragment dialog = getDialog(DialogEnum.DELETE_ALL);
            ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Saves a history entry as the last-used search and opens the matching screen. For a departure
     * entry, from goes to lastAbAn and to goes to lastRichtung. isAbfahrt is true only for
     * "STB-AB": via "stb-an" gives false, because the test ignores case. Any other via fills
     * lastFrom, lastTo and lastVia for the timetable screen.
     */
    void newQuery(String from, String to, String via) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        if ("STB-AB".equalsIgnoreCase(via) || "STB-AN".equalsIgnoreCase(via)) {
            editor.putString("lastAbAn", from);
            editor.putString("lastRichtung", to);
            editor.putBoolean("isAbfahrt", "STB-AB".equalsIgnoreCase(via));
            // commit writes synchronously, so the values are stored before the activity below is
            // started.
            editor.commit();
            Intent intent = new Intent(getActivity(), AbfahrtFragmentActivity.class);
            startActivity(intent);
        } else {
            editor.putString("lastFrom", from);
            editor.putString("lastTo", to);
            editor.putString("lastVia", via);
            editor.commit();
            Intent intent = new Intent(getActivity(), TimetableFragmentActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Builds the Dialog for the given kind and wraps it in a GenericDialogFragment. Only PROGRESS
     * gets a cancel listener; the other kinds pass null.
     */
    protected GenericDialogFragment getDialog(DialogEnum id) {
        Dialog dialog = null;
        DialogInterface.OnCancelListener onCancelListener = null;

        switch (id) {
            case PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling dismisses the dialog and cancels whichever loader is running.
                        if (_currentLoader != null) {
                            ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                            _currentLoader.cancel(true);
                            _currentLoader = null;
                        } else if (_currentSTBLoader != null) {
                            ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                            _currentSTBLoader.cancel(true);
                            _currentSTBLoader = null;
                        }
                    }
                };
                dialog = progressDialog;
                break;
            case DELETE_ALL:
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                aBuilder.setMessage(getActivity().getString(R.string.favorite_delete_all));
                aBuilder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // After all entries are cleared, the adapter is given a new query, so the
                        // list empties at once.
                        ConnectionHistory.getInstance().clearHistory(getActivity());
                        refreshAdapter();
                    }
                });
                aBuilder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                    }
                });
                dialog = aBuilder.create();
                break;
            case CONTEXT:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.select_action));
                // The dialog shows the labels in order, and item is the position of the chosen
                // label.
                builder.setItems(_contextItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0) {
                            ConnectionHistory.getInstance().clearHistoryItem(_contextDbId, getActivity());
                            refreshAdapter();
                        }
                        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
                    }
                });
                dialog = builder.create();
                break;
        }
        // Each call creates a new fragment, so every dialog is shown in a fresh
        // GenericDialogFragment.
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setOnCancelListener(onCancelListener);
        dialogFragment.setDialog(dialog);
        return dialogFragment;
    }

    void refreshAdapter() {
        if (_adapter != null) {
            // Hands the adapter a fresh query of all entries from ConnectionHistoryDatabase.
            _adapter.changeCursor(ConnectionHistoryDatabase.getInstance(getActivity()).queryAllNoTM());
        }
    }

    /**
     * Reloads the stored departure result for one history row off the main thread. It keeps from,
     * to and via so it can fall back to newQuery, and it keeps the activity captured at tap time
     * so it can show the result.
     */
    class STBLoader extends AsyncTask<Void, Void, AbfahrtResultSuccess> {

        private final String from;
        private final String to;
        private final String via;
        private final long id;
        private final AbstractTabFragmentActivity mActivity;

        public STBLoader(String from, String to, String via, long id, AbstractTabFragmentActivity activity){
            this.from = from;
            this.to = to;
            this.via = via;
            this.id = id;
            this.mActivity = activity;
        }

        @Override
        protected AbfahrtResultSuccess doInBackground(Void... params) {
            return ConnectionHistory.getInstance().loadSTB(id, mActivity);
        }

        @Override
        protected void onPostExecute(AbfahrtResultSuccess result){
            // Clearing the field ensures a later cancel from the progress dialog no longer finds
            // this finished loader.
            if (!isCancelled() && mActivity != null){
                _currentSTBLoader = null;
                mActivity.dismissDialog();
                // A null result, or one without journeys (its files are gone), means the stored
                // search could not be reloaded, so the user gets the prefilled form instead.
                if (result == null || result.getJourneys().isEmpty()) {
                    newQuery(from, to, via);
                } else {
                    AbfahrtOverviewFragment abfahrtOverviewFragment = new AbfahrtOverviewFragment();
                    Bundle bundle = new Bundle();
                    // The whole result is passed to the overview fragment as a Serializable
                    // argument under "journeys".
                    bundle.putSerializable("journeys", result);
                    abfahrtOverviewFragment.setArguments(bundle);
                    mActivity.startFragment(abfahrtOverviewFragment);
                }
            }
        }
    }

    /**
     * Same flow as STBLoader, but it reloads a stored connection result and opens
     * ConnectionOverviewFragment.
     */
    class ConnectionLoader extends AsyncTask<Void, Void, SBBResultSuccess> {

        private final String from;
        private final String to;
        private final String via;
        private final long id;
        private final AbstractTabFragmentActivity mActivity;

        public ConnectionLoader(String from, String to, String via, long id, AbstractTabFragmentActivity activity){
            this.from = from;
            this.to = to;
            this.via = via;
            this.id = id;
            this.mActivity = activity;
        }

        @Override
        protected SBBResultSuccess doInBackground(Void... params) {
            return ConnectionHistory.getInstance().load(id, mActivity);
        }

        @Override
        protected void onPostExecute(SBBResultSuccess result){
            if (!isCancelled() && mActivity != null){
                _currentLoader = null;
                mActivity.dismissDialog();
                // Unlike STBLoader, only a null result falls back to the prefilled form; a
                // non-null result is shown as it is.
                if (result == null) {
                    newQuery(from, to, via);
                } else {
                    ConnectionOverviewFragment connectionOverviewFragment = new ConnectionOverviewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("connection", result);
                    connectionOverviewFragment.setArguments(bundle);
                    mActivity.startFragment(connectionOverviewFragment);
                }
            }
        }
    }

    /**
     * Selects which case getDialog builds.
     */
    enum DialogEnum {
        PROGRESS, CONTEXT, DELETE_ALL;
    }
}
