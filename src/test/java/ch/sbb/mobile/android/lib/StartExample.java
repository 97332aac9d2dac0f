package ch.sbb.mobile.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches MainActivity as the phone's launcher does (or with a link, -Dstart.link=URI), optionally opens a
 * drawer item (-Dstart.item=nav_news), then prints a note of any dialog showing, the screen's texts, and writes
 * target/screen.png.
 * Run: mvn -B test -Dtest=StartExample -Dstart.item=nav_timetable
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // No start.link property means a plain launcher start.
        String link = System.getProperty("start.link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity screen = AppRunner.start(intent);
        String item = System.getProperty("start.item", "");
        if (!item.isEmpty()) {
            // The item is looked up by field name in R.id. An unknown name throws
            // NoSuchFieldException.
            screen = AppRunner.openDrawerItem(screen, R.id.class.getField(item).getInt(null));
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        // getShownDialogs also lists dialogs already dismissed, so only those still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog: " + String.join(" | ", AppRunner.texts(dialog)) + " ==");
            }
        }
        // A permission request shows no dialog here, so it is printed as the question the phone
        // would ask.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("== dialog: allow " + String.join(", ", asked.requestedPermissions) + "? ==");
        }
        for (String text : AppRunner.texts(screen)) {
            System.out.println(text);
        }
        // The picture has real pixels only because the class runs in NATIVE graphics mode.
        AppRunner.screenshot(screen, "target/screen.png");
        System.out.println("== screenshot: target/screen.png ==");
    }
}
