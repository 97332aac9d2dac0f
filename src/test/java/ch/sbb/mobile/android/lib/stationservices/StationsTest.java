/*
 * Drives the stations tab through the app and checks which URL the station web view loads after a
 * search, after going back and tapping a tile of the station grid, and after a loaded page reports
 * its station through the JavaScript bridge. Each test first calls openTab, which sets the screen
 * field; web and tile then read the fragment currently shown on that screen. The favourite test
 * reads the loaded page itself, pulls its station metas out with meta and hands them to the
 * bridge, so it can check the favourite menu item, the favourites database and the toast.
 */
package ch.sbb.mobile.android.lib.stationservices;

import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;

/** The stations tab: search and the station grid open the station pages in the web view. */
@RunWith(AppTestRunner.class)
public class StationsTest {

    /**
     * Set by openTab; web and tile read the shown fragment from it, so they can only run after
     * openTab.
     */
    private FragmentActivity screen;

    @Test
    public void searchAndGridOpenTheStationPages() throws Exception {
        openTab();
        ((EditText) shown(screen).getView().findViewById(R.id.stationSearchText)).setText("St. Gallen");
        shown(screen).getView().findViewById(R.id.stationSearchButton).performClick();
        // The search switches to the web view fragment, so that switch has to settle before web()
        // asserts that fragment is shown.
        AppRunner.idle();
        // The host comes from a string resource, so the expected URLs follow whatever host the
        // build names; the space in the query is expected encoded as a plus, "St. Gallen" becoming
        // "St.+Gallen".
        String host = "http://" + screen.getString(R.string.sbb_ch_mobile);
        assertEquals(host + "/de/mein-bahnhof/suche.html?query=St.+Gallen", web().getLastLoadedUrl());

        // Back leaves the web view for the tab's grid again; without it, tile would not find the
        // grid's content layout.
        screen.onBackPressed();
        AppRunner.idle();
        // The detail URL the tile opens uses a different language path from the search URL, and
        // the station name lower-cased.
        tile("Bern").performClick();
        AppRunner.idle();
        assertEquals(host + "/en/my-station/detail.bern.html", web().getLastLoadedUrl());
    }

    /**
     * The page-loaded path as the web view takes it: the page (fetched from the stand-in as the web view would) has
     * finished, the page script reports its station metas to HTMLOUT, the favourite action appears on the station's
     * detail page and saves the station.
     */
    @Test
    public void favouriteSavesTheStationFromItsPage() throws Exception {
        openTab();
        tile("Zürich HB").performClick();
        AppRunner.idle();
        ShadowWebView web = web();
        String url = web.getLastLoadedUrl();
        String page;
        // Robolectric's web view only records the URLs it is given, so the test fetches the page
        // itself and decodes it as UTF-8 so the station metas keep their umlauts.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // onPageFinished is called by hand with the fragment's real WebView; the client answers by
        // loading a javascript: URL that calls HTMLOUT.processHTML, as the next assertion checks.
        web.getWebViewClient().onPageFinished((WebView) shown(screen).getView().findViewById(R.id.webView), url);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        // The object registered under HTMLOUT is the fragment itself; calling processHTML with the
        // page's title and id metas does what the page script would do.
        StationsWebViewFragment bridge = (StationsWebViewFragment) web.getJavascriptInterface("HTMLOUT");
        bridge.processHTML(meta(page, "stationTitle"), meta(page, "stationId"));
        AppRunner.idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_favorite).isVisible());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_favorite));
        // The favourite row is looked up by the station title, while its TO column holds the id
        // meta, so "Zürich HB" is expected to have stored "zuerich-hb"; the cursor is closed by
        // the try block.
        try (Cursor saved = FavoritesJourneyDatabase.getInstance(screen).fetchBahnhof("Zürich HB")) {
            assertTrue(saved.moveToFirst());
            assertEquals("zuerich-hb", saved.getString(saved.getColumnIndex(FavoritesJourneyDatabase.TO)));
        }
        assertEquals(screen.getString(R.string.favoriteStationSaved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts the app, opens the stations entry of the drawer and keeps the resulting activity for
     * the helpers.
     */
    private void openTab() throws Exception {
        screen = (FragmentActivity) AppRunner.openDrawerItem(
                AppRunner.start(), R.id.nav_stations);
    }

    private ShadowWebView web() {
        // Checked before the cast, so a test still on the grid fails with an assertion rather than
        // a cast error.
        assertTrue(shown(screen) instanceof StationsWebViewFragment);
        return shadowOf((WebView) shown(screen).getView().findViewById(R.id.webView));
    }

    /**
     * Returns the first tile whose label equals name exactly, scanning rows in order; with no
     * match it fails with the name in the message.
     */
    private View tile(String name) {
        ViewGroup content = (ViewGroup) shown(screen).getView().findViewById(R.id.contentLayout);
        // The first three children of the content layout are skipped; every child from index 3 on
        // is taken as a row whose children are all TextView tiles, and any other child would fail
        // the casts.
        for (int i = 3; i < content.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) content.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (name.equals(((TextView) row.getChildAt(j)).getText().toString())) {
                    return row.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /**
     * Returns the content of the first meta tag with that name, matching only double-quoted name
     * and content attributes in that order; name goes into the pattern unescaped, so it must hold
     * no regex characters, and a missing tag fails with the name as message.
     */
    private static String meta(String page, String name) {
        Matcher m = Pattern.compile("<meta name=\"" + name + "\" content=\"([^\"]*)\"").matcher(page);
        assertTrue(name, m.find());
        return m.group(1);
    }
}
