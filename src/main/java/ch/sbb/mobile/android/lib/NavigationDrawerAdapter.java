/*
 * Builds and drives the navigation drawer list. create turns a menu resource into items, drops the
 * ids the caller excludes and wraps the rest in this adapter. getView fills each row from its
 * item, highlights the row whose id matches the selected id, and stamps the item id onto the row
 * view. onItemClick reads that view id back, maps it to the activity to open, closes the drawer
 * and starts that activity, using different launch flags when the clicked entry is already the
 * selected screen. The selected id starts at 0, so no row is marked until setSelectedMenuId sets a
 * real menu id.
 */
package ch.sbb.mobile.android.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.abfahrt.AbfahrtFragmentActivity;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.favorites.FavoritesFragmentActivity;
import ch.sbb.mobile.android.lib.history.HistoryFragmentActivity;
import ch.sbb.mobile.android.lib.news.NewsFragmentActivity;
import ch.sbb.mobile.android.lib.notruf.NotrufFragmentActivity;
import ch.sbb.mobile.android.lib.preferences.PreferencesFragmentActivity;
import ch.sbb.mobile.android.lib.push.PushFragmentActivity;
import ch.sbb.mobile.android.lib.stationservices.ServicesFragmentActivity;
import ch.sbb.mobile.android.lib.stationservices.StationsFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.TimetableFragmentActivity;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.promocodescanner.SbbCaptureFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the navigation drawer menu; opens the matching screen when an
 * item is clicked.
 * 
 */
public class NavigationDrawerAdapter extends ArrayAdapter<ResourceUtil.MenuItem> implements
        AdapterView.OnItemClickListener {

    /**
     * Same array handed to ArrayAdapter; getView indexes it by position, so its order is the
     * display order.
     */
    ResourceUtil.MenuItem[] items;
    /**
     * Used to inflate rows, read colours, start activities and show the market error dialog;
     * onItemClick does nothing when it is null.
     */
    AbstractTabFragmentActivity mActivity;
    /**
     * Id of the menu item for the current screen, compared with row ids in getView for the marker
     * and in checkRestartTab to choose the launch flags.
     */
    int mSelectedMenuResId;
    /**
     * Closed before each launch from onItemClick.
     */
    DrawerLayout mDrawerLayout;

    /**
     * removedMenuIds must not be null, and each id in it removes every item carrying that id; for
     * example, items A, B, C with removed [B] leave A, C in that order.
     */
    public static NavigationDrawerAdapter create(int navigationId, List<Integer> removedMenuIds, DrawerLayout drawerlayout, AbstractTabFragmentActivity aActivity) {
        ArrayList<ResourceUtil.MenuItem> list = new ArrayList<ResourceUtil.MenuItem>();
        ResourceUtil.parseXml(navigationId, aActivity, list);
        // filter the menu items that should be removed!
        for (int i = list.size() - 1; i >= 0; i--) {
            if (removedMenuIds.contains(list.get(i).id)) {
                list.remove(i);
            }
        }
        ResourceUtil.MenuItem[] items = list.toArray(new ResourceUtil.MenuItem[list.size()]);
        return new NavigationDrawerAdapter(aActivity, items, 0, drawerlayout);
    }

    /**
     * Private, so instances come only from create, which applies the removal filter first.
     */
    private NavigationDrawerAdapter(AbstractTabFragmentActivity context, ResourceUtil.MenuItem[] objects, int selectedMenuResId, DrawerLayout mDrawerLayout) {
        super(context, R.id.menu_label, objects);
        mActivity = context;
        this.items = objects;
        this.mSelectedMenuResId = selectedMenuResId;
        this.mDrawerLayout = mDrawerLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        View rowView = convertView;
        // Rows are recycled: a new row is inflated only when convertView is null, and its child
        // views are cached in a holder stored as the view tag so later binds skip findViewById.
        if (rowView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            // With a null parent the root's layout_ attributes are not applied.
            rowView = inflater.inflate(R.layout.navigation_listitem, null);
            // configure view holder
            MenuItem viewHolder = new MenuItem();
            viewHolder.label = (TextView) rowView.findViewById(R.id.menu_label);
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.menu_icon);
            viewHolder.marker = rowView.findViewById(R.id.menu_marker);
            rowView.setTag(viewHolder);
        }

        // fill data
        MenuItem holder = (MenuItem) rowView.getTag();
        CharSequence labelText = items[position].label;

        holder.label.setText(labelText);
        holder.label.setTextColor(items[position].color);
        holder.icon.setImageResource(items[position].icon);
        //show the marker if the view is selected
        if (items[position].id == mSelectedMenuResId) {
            holder.marker.setVisibility(View.VISIBLE);
            rowView.setBackgroundColor(mActivity.getResources().getColor(R.color.background_onesbb_blaugrau));
        } else {
            holder.marker.setVisibility(View.INVISIBLE);
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }
        // onItemClick identifies the clicked entry by this view id, not by position, so it must be
        // set on every bind, including recycled rows.
        rowView.setId(items[position].id);
        return rowView;

    }

    /**
     * Ids with no mapping leave intent null and the click is ignored; news, stations and services
     * also get an adsZoneId extra naming their interstitial placement.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
        if (mActivity != null) {
            Intent intent = null;
            int id = view.getId();
            if (id == R.id.nav_timetable) {
                intent = new Intent(mActivity, TimetableFragmentActivity.class);
            } else if (id== R.id.nav_abfahrt) {
                intent = new Intent(mActivity, AbfahrtFragmentActivity.class);
            } else if (id== R.id.nav_ticketing) {
                intent = new Intent(mActivity, TicketingFragmentActivity.class);
            } else if (id== R.id.nav_favorites) {
                intent = new Intent(mActivity, FavoritesFragmentActivity.class);
            } else if (id== R.id.nav_history) {
                intent = new Intent(mActivity, HistoryFragmentActivity.class);
            } else if (id== R.id.nav_news) {
                intent = new Intent(mActivity, NewsFragmentActivity.class);
                intent.putExtra("adsZoneId", AdserverController.AdPlacement.INTERSTITAL_NEWS.name());
            } else if (id== R.id.nav_notifications) {
                intent = new Intent(mActivity, PushFragmentActivity.class);
            } else if (id== R.id.nav_settings) {
                intent = new Intent(mActivity, PreferencesFragmentActivity.class);
            } else if (id== R.id.nav_stations) {
                intent = new Intent(mActivity, StationsFragmentActivity.class);
                intent.putExtra("adsZoneId", AdserverController.AdPlacement.INTERSTITAL_STATION.name());
            } else if (id== R.id.nav_services) {
                intent = new Intent(mActivity, ServicesFragmentActivity.class);
                intent.putExtra("adsZoneId", AdserverController.AdPlacement.INTERSTITAL_SERVICES.name());
            } else if (id== R.id.nav_notruf) {
                intent = new Intent(mActivity, NotrufFragmentActivity.class);
            } else if (id== R.id.nav_qrreader) {
                intent = new Intent(mActivity, SbbCaptureFragmentActivity.class);
            }
            if (intent != null) {
                mDrawerLayout.closeDrawers();
                // Clicking the current screen's entry uses CLEAR_TOP, which removes activities
                // above an existing instance, and without SINGLE_TOP that instance is itself
                // recreated; ticketing first clears its stored screen data. Any other entry uses
                // SINGLE_TOP with REORDER_TO_FRONT, bringing an existing instance forward instead
                // of creating a new one.
                if (checkRestartTab(id)) {
                    if (id == R.id.nav_ticketing) {
                        TKTVariables.clearScreenDataList();
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                mDrawerLayout.closeDrawers();
                // If the target activity cannot be resolved, the fallback opens a market: details
                // page; if no app handles that either, the NO_MARKET_ERROR dialog is shown.
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException ae) {
                    // The stack trace is printed only when debug logging is enabled for the
                    // sbbmobile tag.
                    if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                        ae.printStackTrace();
                    }
                    try {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.sbb.mobilbonus.android"));
                        mActivity.startActivity(intent2);
                    } catch (ActivityNotFoundException e) {
                        //show market error
                        GenericDialogFragment dialog = mActivity.getDialog(AbstractTabFragmentActivity.DialogEnum.NO_MARKET_ERROR);
                        mActivity.showDialog(dialog);
                    }
                }
            }
        }
    }

    /**
     * True only when the clicked id equals the selected id; for example, with nav_ticketing
     * selected, clicking nav_ticketing returns true and clicking nav_news returns false.
     */
    private boolean checkRestartTab(long id) {
        if (mSelectedMenuResId == id)
            return true;

        return false;
    }

    /**
     * Changes only which row getView highlights and which click counts as a restart; rows already
     * on screen keep their old highlight until rebound, since nothing here calls
     * notifyDataSetChanged.
     */
    public void setSelectedMenuId(int aSelectedMenuId) {
        this.mSelectedMenuResId = aSelectedMenuId;
    }

    /**
     * View holder for a menu row
     * 
     */
    class MenuItem {
        /**
         * Filled once when a row is inflated and read on every later bind of that row.
         */
        public TextView label;
        public ImageView icon;
        public View marker;
    }
}
