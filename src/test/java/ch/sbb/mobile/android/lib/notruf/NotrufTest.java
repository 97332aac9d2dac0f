/*
 * Checks the emergency numbers tab by building each row straight from the adapter, reading its
 * subLine number, clicking it and reading the dial intent Robolectric recorded. The expected
 * numbers are listed in row order, and their count must match the adapter's.
 */
package ch.sbb.mobile.android.lib.notruf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;

/** The emergency numbers tab: each row shows its number and opens the dialer with it. */
@RunWith(AppTestRunner.class)
public class NotrufTest {

    @Test
    public void eachRowDialsItsNumber() throws Exception {
        Activity screen = AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_notruf);
        ListView list = (ListView) screen.findViewById(R.id.tableList);
        String[] numbers = {"0800 117 117", "117", "144", "118"};
        assertEquals(numbers.length, list.getAdapter().getCount());
        for (int i = 0; i < numbers.length; i++) {
            // getView with no view to reuse builds a fresh row, so rows outside the screen are
            // checked too.
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(numbers[i], ((TextView) row.findViewById(R.id.subLine)).getText().toString());
            row.performClick();
            // getNextStartedActivity removes the intent, so each pass reads the one its own click
            // started.
            Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, dial.getAction());
            // Each row gives ACTION_VIEW with a tel: URI, for example "tel:117".
            assertEquals("tel:" + numbers[i], dial.getData().toString());
        }
    }
}
