package ch.sbb.mobile.android.lib.stationservices;

import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.util.GenericWebViewFragment;

/** The services tab: lost and found, gastronomy and mobile world pages; the bonus app or its store page. */
@RunWith(AppTestRunner.class)
public class ServicesTest {

    /**
     * Set by openTab, which has to run before click.
     */
    private FragmentActivity screen;

    @Test
    public void serviceRowsOpenTheirPages() throws Exception {
        openTab();
        String cms = "http://" + screen.getString(R.string.sbb_ch_cms);
        // null marks row 1, which opens an app, not a page.
        String[] pages = {cms + "/fundservice", null, cms + "/gastronomie",
                "http://" + screen.getString(R.string.sbb_ch_mobile) + "/de/mobileworld.html"};
        for (int row = 0; row < pages.length; row++) {
            if (pages[row] != null) {
                click(row);
                assertTrue(shown(screen) instanceof GenericWebViewFragment);
                assertEquals(pages[row], shadowOf((WebView) shown(screen).getView().findViewById(R.id.webView)).getLastLoadedUrl());
                // Back returns to the list before the next row is clicked.
                screen.onBackPressed();
                AppRunner.idle();
            }
        }
        click(1);
        // Activity checking is off by default, so the start is recorded even though no app handles
        // the link.
        assertEquals("sbbmobilbonus://", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheBonusAppItsStorePageOpens() throws Exception {
        openTab();
        // With checking on, starting an intent nothing resolves fails, so the bonus link cannot
        // open and the app falls back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.sbb.mobilbonus.android"));
        // Only the market link resolves, to a made-up store activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        click(1);
        assertEquals(market.getDataString(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    private void openTab() throws Exception {
        screen = (FragmentActivity) AppRunner.openDrawerItem(
                AppRunner.start(), R.id.nav_services);
    }

    private void click(int row) throws Exception {
        ListView list = (ListView) shown(screen).getView().findViewById(R.id.tableList);
        // The item id comes from the adapter so the click listener gets the same values as a real
        // tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        AppRunner.idle();
    }
}
