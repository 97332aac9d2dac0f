package ch.sbb.mobile.android.lib.teaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import standin.NewsServer;

@RunWith(AppTestRunner.class)
public class TeaserTest {

    @Test
    public void explore() throws Exception {
        NewsServer.reset();
        long now = System.currentTimeMillis();
        NewsServer.publishTeaser("en", "Bahnverkehrsinfo", "Works Zürich", "Trains run late.", "http://127.0.0.1:18080/x", now - 3600000, now + 3600000);
        NewsServer.release("b2b", "1.1", "1.0");
        Activity a = AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("EXPLORE " + a + " " + AppRunner.texts(a) + " " + ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        AppRunner.runServices(); AppRunner.idle();
        System.out.println("EXPLORE " + a + " " + AppRunner.texts(a) + " " + ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        System.out.println("EXPLORE menu " + shadowOf(a).getOptionsMenu() + " ab " + a.getActionBar());
        a = AppRunner.openDrawerItem(a, R.id.nav_stations);
        System.out.println("EXPLORE menu " + shadowOf(a).getOptionsMenu() + " ab " + a.getActionBar());
    }
}
