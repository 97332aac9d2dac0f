package ch.sbb.mobile.android.lib.abfahrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;

@RunWith(AppTestRunner.class)
public class AbfahrtBoardTest {

    @Before
    public void swissClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
    }

    static Activity board() throws Exception {
        Activity a = AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return AppRunner.openDrawerItem(a, R.id.nav_abfahrt);
    }

    /** Types a station into a field of the form and commits it with the enter key, as the keyboard does. */
    static void type(Activity a, int field, String station) throws Exception {
        EditText input = (EditText) a.findViewById(field);
        input.setText(station);
        AppRunner.idle();
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
    }

    /** Picks the time in the form's time dialog. */
    static void pickTime(Activity a, int hour, int minute) throws Exception {
        a.findViewById(R.id.timeButton).performClick();
        AppRunner.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /** Waits (bounded) until the screen shows the text. */
    static List<String> waitFor(Activity a, String text) throws Exception {
        for (int i = 0; i < 200 && !AppRunner.texts(a).contains(text); i++) {
            AppRunner.idle();
        }
        return AppRunner.texts(a);
    }

    @Test
    public void explore() throws Exception {
        Activity a = board();
        type(a, R.id.abAn, "Xyzzy");
        a.findViewById(R.id.searchButton).performClick();
        for (int i = 0; i < 50; i++) AppRunner.idle();
        System.out.println("EXPLORE " + AppRunner.texts(a));
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("EXPLORE " + d + " " + (d == null ? "" : d.isShowing() + " " + org.robolectric.Shadows.shadowOf(d)));
        System.out.println("EXPLORE " + ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments());
    }

    @Test
    public void departureBoardListsTheJourneysOfTheStation() throws Exception {
        Activity a = board();
        type(a, R.id.abAn, "Bern");
        pickTime(a, 8, 0);
        a.findViewById(R.id.searchButton).performClick();
        List<String> texts = waitFor(a, "Departures from Bern");
        System.out.println("EXPLORE " + texts);
        LinearLayout table = (LinearLayout) a.findViewById(R.id.abfahrtOverviewTable);
        table.getChildAt(0).performClick();
        texts = waitFor(a, "Olten");
        System.out.println("EXPLORE " + texts);
    }
}
