/*
 * Builds the station screen from a search field and a grid of station cards taken from the
 * stations menu resource, three to a row. A search or a card tap builds a rail-city URL and opens
 * it in a StationsWebViewFragment pushed through the host activity. mItems is parsed in onCreate
 * before onCreateView lays out the grid. onStart tracks the view and loads the banner through the
 * controller created in onCreateView. Taps on the first nine cards also register a Calnenix event
 * for their position.
 */
package ch.sbb.mobile.android.lib.stationservices;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.AdserverController;
import ch.sbb.mobile.android.lib.adserver.Netmetrix;
import ch.sbb.mobile.android.lib.adserver.Calnenix;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StationsFragment extends Fragment {
    /**
     * Serves two purposes: the number of cards per row, and the number of fixed children at the
     * top of contentLayout that the rows are inserted after.
     */
    private static final int FIX_LAYOUT_ELEMENTS = 3;
    private AdserverController mAdserverController;
    /**
     * Filled in onCreate and read in onCreateView, which therefore relies on onCreate having run
     * first.
     */
    List<ResourceUtil.MenuItem> mItems;

    public StationsFragment() {
        mItems = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ResourceUtil.parseXml(R.menu.stations_menu, getActivity(), mItems);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.station_layout, container, false);
        LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);
        TextView title = (TextView) v.findViewById(R.id.screenTitle);
        title.setText(R.string.station);

        final EditText editText = (EditText) v.findViewById(R.id.stationSearchText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchStation(editText);
                    return true;
                }
                return false;
            }
        });

        Button button = (Button) v.findViewById(R.id.stationSearchButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchStation(editText);

            }
        });


        // The entry at position i is the event for the card at item index i, so cards from the
        // tenth onward register no click event.
        final Calnenix.EVENT[] bahnhof_click_events = new Calnenix.EVENT[]{
                Calnenix.EVENT.C_BAHNHOF_1,
                Calnenix.EVENT.C_BAHNHOF_2,
                Calnenix.EVENT.C_BAHNHOF_3,
                Calnenix.EVENT.C_BAHNHOF_4,
                Calnenix.EVENT.C_BAHNHOF_5,
                Calnenix.EVENT.C_BAHNHOF_6,
                Calnenix.EVENT.C_BAHNHOF_7,
                Calnenix.EVENT.C_BAHNHOF_8,
                Calnenix.EVENT.C_BAHNHOF_9};


        final int size = mItems.size();
        LinearLayout ll = null;
        // A trailing partial row is shown as well; for example 8 items give 3 rows.
        for (int i = 0; i < (size + FIX_LAYOUT_ELEMENTS - 1) / FIX_LAYOUT_ELEMENTS; i++) {
            ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ll.setGravity(Gravity.CENTER_VERTICAL);

            for (int j = 0; j < FIX_LAYOUT_ELEMENTS; j++) {
                // The item index is the row times three plus the column; for example, row 2,
                // column 1 gives index 7, the eighth item.
                final int index = i * FIX_LAYOUT_ELEMENTS + j;
                // Slots past the last item stay empty. Because each card has weight 1, the cards
                // in a partial last row share the full width; two cards each take half.
                if (index < size) {
                    final ResourceUtil.MenuItem item = mItems.get(index);
                    TextView stationText = new TextView(getActivity());

                    // A zero width with weight 1 splits the row evenly among its cards, while the
                    // height is fixed at 96 dp converted to pixels.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ResourceUtil.dpToPx(getActivity(), 96), 1.0f);
                    int outerMargin = ResourceUtil.dpToPx(getActivity(), 6); //left of first, right of last column
                    int innerMargin = ResourceUtil.dpToPx(getActivity(), 3); //top, bottom and between columns

                    // Only column 2 gets the outer right margin, so the last card in a partial row
                    // keeps the inner margin on its right.
                    lp.setMargins(j == 0 ? outerMargin : innerMargin, innerMargin, j == 2 ? outerMargin : innerMargin, innerMargin);
                    stationText.setLayoutParams(lp);

                    stationText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                    stationText.setText(item.label, TextView.BufferType.SPANNABLE);


                    stationText.setBackgroundResource(R.drawable.background_cards_selector);


                    stationText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The URL is the rail-city base, then the station_base string, then
                            // item.data appended as it stands, without encoding.
                            StringBuilder url = new StringBuilder(EnvironmentUtil.getRailCityBaseUrl(getActivity()));
                            url.append(getString(R.string.station_base))
                                    .append(item.data);

                            // index is captured per card, so each listener registers the event for
                            // its own position.
                            if (index >= 0 && index < bahnhof_click_events.length) {
                                Calnenix.register(bahnhof_click_events[index], getActivity());
                            }

                            openWebView(url.toString());

                        }
                    });

                    ll.addView(stationText);


                }
            }

            // rows are inserted after the fixed elements at the top of the layout
            contentLayout.addView(ll, i + FIX_LAYOUT_ELEMENTS);

        }


        LinearLayout bannerLayout = (LinearLayout) v.findViewById(R.id.bannerLayout);
        // Created here and used in onStart, which needs onCreateView to have run first.
        mAdserverController = new AdserverController((AbstractTabFragmentActivity) getActivity(), AdserverController.AdPlacement.BANNER_STATION, bannerLayout);

        return v;
    }

    /**
     * Registers the search event and hides the soft keyboard. It then URL-encodes the text as
     * UTF-8 and fills it into the station_find format string after the rail-city base. For
     * example, "Bern Bümpliz" becomes "Bern+B%C3%BCmpliz". Empty text still opens a search URL
     * with an empty term.
     */
    void searchStation(EditText editText) {

        Calnenix.register(Calnenix.EVENT.C_BAHNHOF_SUCHEN, getActivity());

        final String station = editText.getText().toString();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);


        try {
            StringBuilder url = new StringBuilder(EnvironmentUtil.getRailCityBaseUrl(getActivity()));
            String searchStation = URLEncoder.encode(station, "UTF-8");
            String searchUrl = String.format(getString(R.string.station_find), searchStation);
            url.append(searchUrl);

            openWebView(url.toString());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same handoff as the services screen, but it opens a StationsWebViewFragment; the push is
     * skipped when the fragment is detached.
     */
    void openWebView(String url) {

        StationsWebViewFragment webViewFragment = new StationsWebViewFragment();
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
        // This runs on each start, so coming back from a station page counts the view and loads an
        // ad again.
        Netmetrix.registerView("station", getActivity());
        Calnenix.register(Calnenix.EVENT.V_BAHNHOF, getActivity());

        mAdserverController.loadAndShowAd();

        super.onStart();
    }


}
