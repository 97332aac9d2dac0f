/*
 * Shows a list of services read from the services menu resource. Tapping a row opens a web page in
 * a GenericWebViewFragment, or launches an external app through a custom URI scheme and falls back
 * to a store listing. onCreateView builds the list and the banner controller. onStart reports the
 * view to Netmetrix and Calnenix and loads the banner, so it needs onCreateView to have set mAds
 * first. The host activity is cast to AbstractTabFragmentActivity in several places, so it must be
 * one.
 */
package ch.sbb.mobile.android.lib.stationservices;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.GenericWebViewFragment;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.view.GenericAdapter;

import java.util.ArrayList;
import java.util.List;

public class ServicesFragment extends Fragment {
    private ListView mListView;
    /**
     * Created in onCreateView and used in onStart, so it is null until a view has been built.
     */
    private AdserverController mAds;

    GenericAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.list_view_layout, container, false);

        TextView title = (TextView) v.findViewById(R.id.screenTitle);
        title.setText(R.string.services);

        // A fresh list is parsed on every onCreateView, so a recreated view never sees items from
        // an earlier one.
        List<ResourceUtil.MenuItem> menuItems = new ArrayList<>();
        ResourceUtil.parseXml(R.menu.services_menu, getActivity(), menuItems);


        // The cast throws ClassCastException if the fragment is hosted by any other kind of
        // activity.
        mAdapter = new GenericAdapter((AbstractTabFragmentActivity) getActivity(), R.layout.generic_adapter_item, R.id.text, menuItems);
        mAdapter.notifyDataSetChanged();

        mListView = (ListView) v.findViewById(R.id.tableList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Row ids are compared with string resource ids, so a branch fires only when the
                // adapter reports an item's id as one of these resources. An id matching none of
                // them does nothing.
                if (id == R.string.lost_found) {
                    openWebView(EnvironmentUtil.getLostFoundUrl(getActivity()));

                } else if (id == R.string.mobilebonus) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sbbmobilbonus://"));
                        // REORDER_TO_FRONT brings an already running instance of the target
                        // activity forward instead of stacking a new one. NEW_TASK lets it start
                        // in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);

                    } catch (ActivityNotFoundException ae) {
                        // The stack trace is printed only when the "sbbmobile" tag is loggable at
                        // DEBUG.
                        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
                            ae.printStackTrace();
                        }

                        //go to market
                        try {
                            // This is reached only when no installed app handles the custom
                            // scheme; if no store app handles this URI either, the tap has no
                            // effect.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.sbb.mobilbonus.android"));
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                        }
                    }

                } else if (id == R.string.gastronomy) {
                    openWebView(EnvironmentUtil.getGastronomieUrl(getActivity()));

                } else if (id == R.string.mobileworld) {
                    StringBuilder url = new StringBuilder();
                    url.append("http://").append(getString(R.string.sbb_ch_mobile)).append(getString(R.string.mobileworld_url));

                    openWebView(url.toString());
                }
            }


        });

        LinearLayout bannerLayout = (LinearLayout) v.findViewById(R.id.bannerLayout);
        // The controller is only bound to the banner layout here; the ad itself is requested in
        // onStart.
        mAds = new AdserverController((AbstractTabFragmentActivity) getActivity(), AdserverController.AdPlacement.BANNER_SERVICES, bannerLayout);

        return v;
    }

    /**
     * Wraps the URL under the key "bundle_url" and pushes the web fragment through the host's
     * startFragment. The push is skipped when the fragment is no longer attached and getActivity
     * returns null.
     */
    void openWebView(String url) {

        GenericWebViewFragment webViewFragment = new GenericWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_url", url);
        webViewFragment.setArguments(bundle);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.i("StationsFragement", "Clicked on link: " + url);
        }

        if (getActivity() != null) {
            ((AbstractTabFragmentActivity) getActivity()).startFragment(webViewFragment);
        }

    }

    @Override
    public void onStart() {
        // This runs on every start, so returning to this screen reports the view and shows an ad
        // again.
        Netmetrix.registerView("services", getActivity());
        Calnenix.register(Calnenix.EVENT.V_SERVICES, getActivity());

        mAds.loadAndShowAd();

        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.i("ServicesFragment", "onConfigChanged-------------------------------");
        }
    }

}
