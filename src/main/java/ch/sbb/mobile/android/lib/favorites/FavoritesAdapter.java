/*
 * A list adapter over favorite database ids. For each row, getView fetches the favorite from
 * FavoritesJourneyDatabase, then picks the icon and which of the from, to, via and direction texts
 * to show from its via and code columns. Edit mode, set by setEditModeEnabled, swaps the
 * navigation icons for edit, delete and drag controls. Those controls open rename and delete
 * dialogs, wrapped in GenericDialogFragment and shown through the activity. Confirming either
 * dialog writes to the database and then calls notifyDataSetChanged; delete also removes the id
 * from the list the adapter was built with.
 */
package ch.sbb.mobile.android.lib.favorites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.LocationUtil;

import java.util.List;

public class FavoritesAdapter extends ArrayAdapter<Long> {
    final AbstractTabFragmentActivity mContext;
    /**
     * This is the same list object handed to the superclass, so removing an id here changes what
     * the adapter shows and counts.
     */
    final List<Long> mFavIds;
    private final int mResource;
    /**
     * Starts false, so rows show the navigation icons until edit mode is switched on.
     */
    private boolean mEditEnabled = false;

    FavoritesAdapter(AbstractTabFragmentActivity context, int resource, int textViewResourceId, List<Long> objects) {
        super(context, resource, textViewResourceId, objects);
        mContext = context;
        mFavIds = objects;
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the visibility and text of its previous row, so every branch below
        // sets the visibility of to, via and direction again.
        View view = convertView;	    // reuse views
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mResource, null);
        }
        StringBuilder contentDescription = new StringBuilder();

        // bind data
        final TextView from = ((TextView) view.findViewById(R.id.favoritesFrom));
        final TextView to = ((TextView) view.findViewById(R.id.favoritesTo));
        final TextView via = ((TextView) view.findViewById(R.id.favoritesVia));
        final TextView richtung = ((TextView) view.findViewById(R.id.favoritesRichtung));
        final ImageView icon = ((ImageView) view.findViewById(R.id.favoritesIcon));
        final ImageView nextIcon = ((ImageView) view.findViewById(R.id.favoritesNext));
        final ImageView deleteView = ((ImageView) view.findViewById(R.id.actionDelete));
        final ImageView dragView = ((ImageView) view.findViewById(R.id.drag));
        final ImageView editView = ((ImageView) view.findViewById(R.id.actionEdit));

        // The normal icons and the edit controls are shown as opposites of each other, decided by
        // the current edit flag.
        nextIcon.setVisibility(!mEditEnabled ? View.VISIBLE : View.GONE);
        icon.setVisibility(!mEditEnabled ? View.VISIBLE : View.GONE);
        deleteView.setVisibility(mEditEnabled ? View.VISIBLE : View.GONE);
        editView.setVisibility(mEditEnabled ? View.VISIBLE : View.GONE);
        dragView.setVisibility(mEditEnabled ? View.VISIBLE : View.GONE);

        // Each bind runs one database query and closes the cursor at the end. If the cursor is
        // null or empty, nothing is bound and the content description stays empty.
        Cursor cursor = getFavoriteAtPosition(position, mContext);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));

                // The value of the time column is used below as the favorite's custom display
                // name.
                String custName = cursor.getString(cursor.getColumnIndex("time"));
                String fromString = cursor.getString(cursor.getColumnIndex("fromStation"));
                final ConnectionPoint fromCP = LocationUtil.convertToCoordConnectionPointIfPossible(fromString);
                from.setText(fromCP.getName());

                String toString = cursor.getString(cursor.getColumnIndex("toStation"));
                final ConnectionPoint toCP = LocationUtil.convertToCoordConnectionPointIfPossible(toString);
                to.setText(toCP.getName());

                FavoriteItem favItem = new FavoriteItem();
                favItem.id = id;
                // The tag carries the database id, so code holding only the view can recover which
                // favorite it shows.
                view.setTag(favItem);
                contentDescription.append(fromCP.getName()).append(" ");
                contentDescription.append(toCP.getName()).append(" ");
                // The branches are checked in order: the three via marker values, then a non-empty
                // code column, then an empty via, and otherwise via is treated as a station. For
                // example, via "" with code "X" gets the ticket icon, because the code test comes
                // first.
                if (("STB-AB").equals(cursor.getString(cursor.getColumnIndex("via")))) {
                    icon.setImageResource(R.drawable.list_abfahrt);
                    via.setText(R.string.abfahrt);
                    via.setVisibility(View.VISIBLE);
                    to.setVisibility(View.GONE);
                    // The direction line appears only if there is a destination, showing the
                    // direction label, ": " and then the to text.
                    if (to.getText().length() > 0) {
                        richtung.setVisibility(View.VISIBLE);
                        StringBuilder richtungText = new StringBuilder(mContext.getString(R.string.richtung)).append(": ").append(to.getText());
                        richtung.setText(richtungText.toString());
                        contentDescription.append(richtungText).append(" ");
                    } else {
                        richtung.setVisibility(View.GONE);
                    }
                } else if (("STB-AN").equals(cursor.getString(cursor.getColumnIndex("via")))) {
                    // This uses the same icon as the departure branch; only the via label differs.
                    icon.setImageResource(R.drawable.list_abfahrt);
                    via.setText(R.string.ankunft);
                    via.setVisibility(View.VISIBLE);
                    to.setVisibility(View.GONE);
                    if (to.getText().length() > 0) {
                        richtung.setVisibility(View.VISIBLE);
                        StringBuilder richtungText = new StringBuilder(mContext.getString(R.string.richtung)).append(": ").append(to.getText());
                        richtung.setText(richtungText.toString());
                        contentDescription.append(richtungText.toString()).append(" ");
                    } else {
                        richtung.setVisibility(View.GONE);
                    }
                } else if (("BHF_FAV").equals(cursor.getString(cursor.getColumnIndex("via")))) {
                    icon.setImageResource(R.drawable.list_bahnhof);
                    to.setVisibility(View.GONE);
                    via.setVisibility(View.GONE);
                    richtung.setVisibility(View.GONE);
                } else if (!("").equals(cursor.getString(cursor.getColumnIndex("code")))) {
                    richtung.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.list_ticket);
                    via.setVisibility(View.GONE);
                    to.setVisibility(View.VISIBLE);
                } else if (("").equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("via")))) {
                    richtung.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.list_fahrplan);
                    via.setText("");
                    via.setVisibility(View.GONE);
                    to.setVisibility(View.VISIBLE);
                } else {
                    richtung.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.list_fahrplan);
                    String viaString = cursor.getString(cursor.getColumnIndex("via"));
                    final ConnectionPoint viaCP = LocationUtil.convertToCoordConnectionPointIfPossible(viaString);
                    via.setText(viaCP.getName());
                    via.setVisibility(View.VISIBLE);
                    to.setVisibility(View.VISIBLE);
                    contentDescription.append(viaCP.getName()).append(" ");
                }

                // A non-empty custom name replaces the from text and hides to and via, but not the
                // direction line. So a departure favorite with a name still shows its direction.
                boolean hasName = false;
                if (custName != null) {
                    if (custName.length() > 0) {
                        hasName = true;
                    }
                }
                if (hasName) {
                    from.setText(custName);
                    to.setVisibility(View.GONE);
                    via.setVisibility(View.GONE);
                }

                // An effectively final copy, so the anonymous click listener can capture it.
                final boolean hasCustomName = hasName;
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is prefilled only when a custom name exists, since otherwise
                        // the from view holds a station name.
                        final GenericDialogFragment dialog = getDialog(from, id, hasCustomName, mContext);
                        mContext.showDialog(dialog);
                    }
                });
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final GenericDialogFragment dialog = getDialogDelete(mContext, id);
                        mContext.showDialog(dialog);
                    }
                });
            }
            cursor.close();
        }
        // The spoken description is built from station, via and direction names, never from the
        // custom name.
        view.setContentDescription(contentDescription);
        return (view);
    }

    private Cursor getFavoriteAtPosition(int position, Context context) {
        Cursor favItem = null;
        // Position comes from the adapter's own list. A null entry gives a null cursor, which
        // getView skips.
        Long id = mFavIds.get(position);
        if (id != null) {
            final FavoritesJourneyDatabase favoriteDB = FavoritesJourneyDatabase.getInstance(context);
            favItem = favoriteDB.fetchFavorite(id);
        }
        return favItem;
    }

    /**
     * This does not refresh the list, so views already on screen keep their old controls until
     * they are bound again.
     */
    public void setEditModeEnabled(boolean enabled) {
        mEditEnabled = enabled;
    }

    public GenericDialogFragment getDialog(final TextView from, final long id, final boolean hasCustomName, final Context context) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.m_dialog_text_view, null);
        final EditText et = (EditText) content.findViewById(R.id.edittext);
        if (hasCustomName) {
            // Here from holds the custom name set during binding.
            et.setText(from.getText());
        }
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
        aBuilder.setTitle(mContext.getString(R.string.favorite_rename_title));
        aBuilder.setMessage(mContext.getString(R.string.favorite_rename_descr));
        aBuilder.setView(content);
        aBuilder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty name is stored as is; on the next bind hasName is false, so the row
                // falls back to showing station names.
                String name = et.getText().toString();
                final FavoritesJourneyDatabase favoriteDB = FavoritesJourneyDatabase.getInstance(context);
                favoriteDB.updateFavoriteName(id, name);
                // Rebinding reads the new name from the database, since getView queries each row
                // again.
                notifyDataSetChanged();
                // Hide keyboard
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden using the edit text's window token, because the dialog's
                // keyboard belongs to that window.
                mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        });
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setDialog(aBuilder.create());
        return dialogFragment;
    }

    public GenericDialogFragment getDialogDelete(final Context context, final long id) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
        aBuilder.setMessage(context.getString(R.string.favorite_delete));
        aBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The database entry is removed first, then the in-memory list, so the refresh no
                // longer shows the row.
                FavoritesJourneyDatabase.getInstance(mContext).removeFavorite(id);
                // update UI
                mFavIds.remove(Long.valueOf(id));
                notifyDataSetChanged();
            }
        });
        aBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mContext.dismissDialog();
            }
        });
        GenericDialogFragment dialogFragment = new GenericDialogFragment();
        dialogFragment.setDialog(aBuilder.create());
        return dialogFragment;
    }

    /**
     * A tag holder giving a row view its favorite's database id.
     */
    class FavoriteItem {
        public long id;
    }

}
