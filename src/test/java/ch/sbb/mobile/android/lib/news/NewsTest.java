/*
 * Drives the news tab through the app's own screens. The first feed opened starts the app and taps
 * the drawer's news entry, and the activity is then kept in the screen field for the rest of that
 * test. openFeed taps one of the three feed entries and idles until a detail page shows, or an
 * overview with rows does, for at most ten seconds of wall time. Rows carry a "* " prefix while
 * unread: marked builds the expected list by dropping that prefix from one row, and rows reads the
 * titles back from the overview's adapter.
 */
package ch.sbb.mobile.android.lib.news;

import static ch.sbb.mobile.android.lib.AppRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;

/** The news tab: the three feeds from the stand-in, the overview with unread marks and the detail page. */
@RunWith(AppTestRunner.class)
public class NewsTest {

    /**
     * Null until the first openFeed, which starts the app; later calls reuse this activity, and
     * the major-disruption test swaps in a newly launched one.
     */
    private FragmentActivity screen;

    @Test
    public void trafficFeedListsUnreadNewsAndTheDetailMarksItRead() throws Exception {
        // Feed 0 is the first entry of the news menu; all three of its items arrive unread.
        List<String> rows = openFeed(0);
        assertEquals(3, rows.size());
        for (String row : rows) {
            assertTrue(row, row.startsWith("* Restriction: "));
        }

        openRow(1);
        // The detail is a WebView filled through loadDataWithBaseURL, so its shadow returns the
        // last HTML string; substring(2) drops the "* " mark to leave the bare title.
        String page = shadowOf((WebView) shown(screen).getView().findViewById(R.id.newsDetail)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains(rows.get(1).substring(2)) && page.contains("<p>"));
        assertEquals("Rail traffic information", AppRunner.text(shown(screen), R.id.screenTitle));

        // Back from the detail returns to the overview, where only row 1 has lost its mark.
        back();
        assertEquals(marked(rows, 1), rows());

        // fetching the feed again replaces its rows and keeps what was read
        back();
        assertEquals(marked(rows, 1), openFeed(0));
    }

    @Test
    public void majorDisruptionFeedWithOneItemOpensItsDetailDirectly() throws Exception {
        // Feed 2 holds a single item, so openFeed returns null and the detail page shows at once,
        // with no overview.
        openFeed(2);
        assertTrue(shown(screen) instanceof NewsDetailFragment);
        View page = shown(screen).getView();
        assertEquals("Major disruptions", AppRunner.text(page, R.id.screenTitle));
        assertEquals(View.VISIBLE, page.findViewById(R.id.aboLayout).getVisibility());
        assertTrue(shadowOf((WebView) page.findViewById(R.id.newsDetail)).getLastLoadDataWithBaseURL().data.contains("Major disruption: "));

        // a link to that one item opens its detail again
        long id = shown(screen).getArguments().getLong(NewsDetailFragment.BUNDLE_NEWS_ID);
        // Launching with newsId and newsType extras, as a link to the item does, must reach the
        // same detail page under the same title; launch does not follow activities started after
        // this one.
        screen = (FragmentActivity) AppRunner.launch(new Intent(screen, NewsFragmentActivity.class).putExtra("newsId", id)
                .putExtra("newsType", NewsFragment.NEWS_TYPE_GROSSSTOERUNG));
        assertTrue(shown(screen) instanceof NewsDetailFragment);
        assertEquals("Major disruptions", AppRunner.text(shown(screen), R.id.screenTitle));
    }

    @Test
    public void readMarksHoldForGuidsWithPlusAndPercent() throws Exception {
        // the media feed's guids are links whose query holds '+' and '%xx'
        List<String> rows = openFeed(1);
        // Reading item 0 and going back must drop its mark, even though its guid holds those
        // characters.
        assertEquals(3, rows.size());
        openRow(0);
        back();
        assertEquals(marked(rows, 0), rows());
    }

    /**
     * Taps the feed entry at the given position. It then waits against the wall clock, not a round
     * count, until a detail page shows or an overview has at least one row.
     */
    private List<String> openFeed(int type) throws Exception {
        if (screen == null) {
            screen = (FragmentActivity) AppRunner.openDrawerItem(
                    AppRunner.start(), R.id.nav_news);
        }
        // The feed menu and the overview share the tableList id; at this point the shown fragment
        // must be the feed menu.
        ListView menu = (ListView) shown(screen).getView().findViewById(R.id.tableList);
        // Passes the adapter's own item id with the click, as a real tap would.
        menu.performItemClick(menu.getAdapter().getView(type, null, menu), type, menu.getAdapter().getItemId(type));
        long end = System.currentTimeMillis() + 10000;
        // Keeps looping while no detail page shows and there is either no overview or an empty
        // one, because the feed may still be loading.
        while (!(shown(screen) instanceof NewsDetailFragment) && (!(shown(screen) instanceof NewsOverviewFragment) || rows().isEmpty())) {
            assertTrue("the feed did not show", System.currentTimeMillis() < end);
            AppRunner.idle();
        }
        // Null tells the caller that the feed went straight to a detail page.
        return shown(screen) instanceof NewsOverviewFragment ? rows() : null;
    }

    private void openRow(int position) throws Exception {
        ListView list = (ListView) shown(screen).getView().findViewById(R.id.tableList);
        // Item id 0 is passed as it is; after a single idle the detail page must already show.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppRunner.idle();
        assertTrue(shown(screen) instanceof NewsDetailFragment);
    }

    private void back() throws Exception {
        // Back goes through the activity, so the fragment back stack decides which screen comes
        // next.
        screen.onBackPressed();
        AppRunner.idle();
    }

    /** The titles the overview shows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        ListView list = (ListView) shown(screen).getView().findViewById(R.id.tableList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Views that lack newsOverviewItemText are skipped, so only news rows are counted.
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.newsOverviewItemText);
            if (title != null) {
                rows.add(title.getText().toString());
            }
        }
        return rows;
    }

    /**
     * Copies the list and strips the first two characters, the unread mark, from the row at read:
     * "* Restriction: X" becomes "Restriction: X". The row is first asserted to be non-empty.
     */
    private static List<String> marked(List<String> unread, int read) {
        List<String> rows = new ArrayList<String>(unread);
        assertFalse(rows.get(read).isEmpty());
        rows.set(read, rows.get(read).substring(2));
        return rows;
    }
}
