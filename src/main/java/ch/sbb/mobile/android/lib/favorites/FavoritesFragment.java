/*
 * Shows the stored favorites in a drag-sortable list and turns a tap on one into a new search on
 * another screen. The favorite's database row picks the target screen: the departure board, a
 * timetable query, the station page or ticketing. mFavIds holds the displayed order of row ids and
 * is shared by the adapter, the drop listener and the save task. It is reloaded from the database
 * only when its size differs from the row count. Edit mode ignores taps, and leaving edit mode
 * writes the current order back on a background thread.
 */
package ch.sbb.mobile.android.lib.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.stationservices.StationsFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.view.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment {

  private DragSortListView mListView;
  FavoritesAdapter mAdapter;
  AdapterView.OnItemClickListener mClickListener;

  boolean _contextAdd;
  long _contextDbId;
  ArrayList<String> _contextItems;
  String _contextDbCode;

  /**
   * While true, taps open nothing and the done menu item is shown instead of edit.
   */
  boolean mEditModeOn = false;

  /**
   * Row ids in display order; the adapter is built over this same list, so changing it and calling
   * notifyDataSetChanged redraws the rows.
   */
  final List<Long> mFavIds = new ArrayList<Long>();


@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  View v= inflater.inflate(R.layout.list_view_sort_layout, container, false);

  TextView screenTitle = (TextView) v.findViewById(R.id.screenTitle);
  screenTitle.setText(R.string.favorites);

  // The ids must be loaded before the adapter is built so the first draw has rows.
  initListOrder();

  mAdapter = new FavoritesAdapter(((AbstractTabFragmentActivity) getActivity()),
          R.layout.favorites_item,R.id.favoritesFrom, mFavIds);
  mListView = (DragSortListView) v.findViewById(R.id.tableList);
  mListView.setAdapter(mAdapter);
  mListView.setDropListener(new DropListenerImpl());

  // Open the stored query of a favorite on item tap
  mClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Only views that the adapter tagged with a FavoriteItem open a query; other rows are
      // ignored.
      if (view.getTag() == null || !(view.getTag() instanceof FavoritesAdapter.FavoriteItem)) {
        return;
      }
      FavoritesAdapter.FavoriteItem favItem = (FavoritesAdapter.FavoriteItem) view.getTag();
      if (mEditModeOn)
        return;

      Cursor c = FavoritesJourneyDatabase.getInstance(getActivity()).fetchFavorite(favItem.id);
      if (c == null)
        return;
      // An empty cursor is closed and nothing is started.
      if (!c.moveToFirst()) {
        c.close();
        return;
      }
      // new Abfahrt/Ankunft query
      if ("STB-AB".equalsIgnoreCase(c.getString(c.getColumnIndex("via")))
              || "STB-AN".equalsIgnoreCase(c.getString(c.getColumnIndex("via")))) {
        newQueryAbfahrt(c.getString(c.getColumnIndex("fromStation")),
                c.getString(c.getColumnIndex("toStation")), c.getInt(c.getColumnIndex("transport_means")),
                "STB-AB".equalsIgnoreCase(c.getString(c.getColumnIndex("via"))));
      }
      // new Query
      else if ("".equals(c.getString(c.getColumnIndex("code")))) {
        // Filters and advanced options
        int filterBfr=0;
        boolean filterVelo=false;
        boolean showAlterService=false;
        boolean showAlterStops=false;

        // If reading these columns throws, the defaults above (0 and false) are passed on.
        try {
          filterBfr = c.getInt(c.getColumnIndex("filter_bfr"));
          int filterVeloAl= c.getInt(c.getColumnIndex("filter_velo"));

          // filter_velo packs three flags into one int; each flag is true only when every bit of
          // its mask is set.
          if ((filterVeloAl & FavoritesJourneyDatabase.MASK_FILTER_VELO) == FavoritesJourneyDatabase.MASK_FILTER_VELO)
            filterVelo=true;
          else
            filterVelo=false;

          if ((filterVeloAl & FavoritesJourneyDatabase.MASK_SHOW_ALTERNATIVE_SERVICE) == FavoritesJourneyDatabase.MASK_SHOW_ALTERNATIVE_SERVICE)
            showAlterService=true;
          else
            showAlterService=false;

          if ((filterVeloAl & FavoritesJourneyDatabase.MASK_SHOW_ALTERNATIVE_STOPS) == FavoritesJourneyDatabase.MASK_SHOW_ALTERNATIVE_STOPS)
            showAlterStops=true;
          else
            showAlterStops=false;
          
        } catch (Exception e) {
        }
        
        newQuery(c.getString(c.getColumnIndex("fromStation")), c.getString(c.getColumnIndex("toStation")),
                c.getString(c.getColumnIndex("via")), c.getInt(c.getColumnIndex("transport_means")),filterBfr,filterVelo,showAlterService,showAlterStops);
      } else if ("BHF_FAV".equalsIgnoreCase(c.getString(c.getColumnIndex("via")))) {
        // Station favorites keep the station in the toStation column.
        newQueryBahnhof((c.getString(c.getColumnIndex("toStation"))));
      }
      // Open Ticketing Favorite
      else {
        // Any other row, with a non-empty code, is a ticketing favorite identified by that code.
        newQueryTicket(c.getString(c.getColumnIndex("code")));
      }
      c.close();
    }

  };
  mListView.setOnItemClickListener(mClickListener);

  setHasOptionsMenu(true);
  
  return v;
}


  @Override
  public void onStart() {
    Netmetrix.registerView("favorites", getActivity());
    Calnenix.register(Calnenix.EVENT.V_FAVORITEN, getActivity());
    super.onStart();
  }



  @Override
  public void onResume() {
    super.onResume();

    // Refresh data of adapter
    this.refresh();

    ((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_done_favorites, !mEditModeOn);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.favorites_menu, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // delete all favorites
    if (item.getItemId() == R.id.menu_clear_all_favorites) {
      // Rows are deleted only when the dialog's OK button is pressed.
      GenericDialogFragment dialog = getDialogDelete();
      ((AbstractTabFragmentActivity) getActivity()).showDialog(dialog);
      result = true;
    }
    // enable Edit Mode
    else if (item.getItemId() == R.id.menu_edit_favorites) {
      // The flag, the adapter mode and a redraw come first; then taps are detached and the edit
      // and done items swap.
      mEditModeOn = true;
      mAdapter.setEditModeEnabled(true);
      // Need refresh list since visibility of edit button is derived from adapter from edit mode.
      this.refresh();
      mListView.setOnItemClickListener(null);
      ((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_edit_favorites, true);
      ((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_done_favorites, false);
      result = true;
    }
    // disable Edit Mode
    else if (item.getItemId() == R.id.menu_done_favorites) {
      mEditModeOn = false;
      mAdapter.setEditModeEnabled(false);
      // Need refresh list since visibility of edit button is derived from adapter from edit mode.
      this.refresh();
      mListView.setOnItemClickListener(mClickListener);
      ((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_edit_favorites, false);
      ((AbstractTabFragmentActivity) getActivity()).hideSupportMenu(R.id.menu_done_favorites, true);

      // The task gets the list itself, and only when editing ends, so all drags made in edit mode
      // are saved at once off the UI thread.
      SaveTask saveTask = new SaveTask(this.mFavIds);
      saveTask.execute();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  // Triggers refresh on list adapter
  public void refresh() {
    // Ids are reloaded only when the row count changed, so an unsaved dragged order survives this
    // call.
    initListOrder();
    // mAdapter is still null if this runs before onCreateView.
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }


  // ****************************************************************
  // Switch activity
  void newQuery(String from, String to, String via, int means,int filterBfr,boolean filterVelo,boolean showAlterService,boolean showAlterStops) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Save last query for further queries
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("lastFrom", from);
    editor.putString("lastTo", to);
    editor.putString("lastVia", via);
    editor.putInt("meansPref", means);
    editor.putInt("PREF_MEANS_BFR", filterBfr);
    editor.putBoolean("PREF_MEANS_VELO", filterVelo);
    editor.putBoolean("PREF_ALTERNATIVE_SERVICE", showAlterService);
    editor.putBoolean("PREF_ALTERNATIVE_STOPS", showAlterStops);
    // commit writes synchronously, so these values are stored before the timetable activity is
    // started.
    editor.commit();
    
    
    // Start activity
    Intent i = new Intent(getActivity(), TimetableFragmentActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }

  /**
   * Stores the board query (station, direction, means, departure flag) in the default preferences,
   * committed synchronously, then opens the board screen.
   */
  void newQueryAbfahrt(String aban, String richtung, int means, boolean isAbfahrt) {
    // set last abfahrt
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("lastAbAn", aban);
    editor.putString("lastRichtung", richtung);
    editor.putInt("meansPrefAbfahrt", means);
    editor.putBoolean("isAbfahrt", isAbfahrt);
    editor.commit();

    // Start activity
    Intent i = new Intent(getActivity(), AbfahrtFragmentActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }

  // ****************************************************************
  // ******************************************* LIST *****

  public GenericDialogFragment getDialogDelete() {
    // The AlertDialog is wrapped in a GenericDialogFragment so the host activity can show and
    // dismiss it.
    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
    aBuilder.setMessage(getActivity().getString(R.string.favorite_delete_all));
    aBuilder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // After the rows and mFavIds are cleared, refresh finds 0 rows and 0 ids, reloads nothing
        // and shows an empty list.
        FavoritesJourneyDatabase.getInstance(getActivity()).clearFavorites();
        mFavIds.clear();
        refresh();
      }
    }
    );
    aBuilder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ((AbstractTabFragmentActivity) getActivity()).dismissDialog();
      }
    }
    );

    GenericDialogFragment dialogFragment = new GenericDialogFragment();
    dialogFragment.setDialog(aBuilder.create());
    return dialogFragment;
  }

  void newQueryBahnhof(final String id) {
    // The station string from toStation travels as the bundle_id extra; CLEAR_TOP reuses an
    // existing stations activity in the task.
    Intent i = new Intent(getActivity(), StationsFragmentActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("bundle_id", id);
    startActivity(i);
  }

  void newQueryTicket(String code) {
    // new Ticketing Favorite
    TKTVariables.clearScreenDataList();

    // The shared ticketing screen data is reset before the favorite's code is handed to the
    // ticketing activity.
    Intent i = new Intent(getActivity(), TicketingFragmentActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("tktFav", code);
    
    startActivity(i);
  }

  private void initListOrder() {
    // Example: with ids [5, 7, 9] and three rows in the database, the list is kept as is even if
    // the database order differs; after a new favorite gives four rows, the list is rebuilt in
    // fetchAll order.
    Cursor cAll = FavoritesJourneyDatabase.getInstance(getActivity()).fetchAll();
    if (cAll != null) {
      // Initialize the list only, when count not equals
      int dbEntryCount = cAll.getCount();
      int listEntryCount = mFavIds.size();
      if (dbEntryCount != listEntryCount) {
        mFavIds.clear();
        // The cursor starts before the first row, so moveToNext visits each row once.
        while (cAll.moveToNext()) {
          long id = cAll.getLong(cAll.getColumnIndex("_id"));
          mFavIds.add(id);
        }
      }
      cAll.close();
    }
  }


  /**
   * Applies a drag result to mFavIds only; the database order changes later, when SaveTask runs.
   */
  class DropListenerImpl implements DragSortListView.DropListener {

    @Override
    public void onDrop(int from, int to) {

      if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
        Log.d("FavoritesFragment", "DRAG from " + from + " to " + to);
      }

      // Example: [a, b, c] with from 0 and to 2 removes a to get [b, c], then inserts it at index
      // 2 to get [b, c, a]; the counts still match, so refresh keeps this order.
      Long id = mFavIds.remove(from);
      mFavIds.add(to, id);
      refresh();
    }

  }

  /**
   * Writes the given id order to the database as the favorites' sort order.
   */
  class SaveTask extends AsyncTask<Void, Void, Void> {
    private final List<Long> mList;

    public SaveTask(final List<Long> list) {
      this.mList = list;
    }

    @Override
    protected Void doInBackground(Void... params) {
      FavoritesJourneyDatabase.getInstance(getActivity()).saveSortOrder(mList);
      return null;
    }
  }

}
