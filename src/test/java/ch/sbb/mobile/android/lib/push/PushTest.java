package ch.sbb.mobile.android.lib.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.ConnectionDetailFragment;
import standin.HcssServer;

@RunWith(AppTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        HcssServer.reset();
    }

    @Test
    public void explore() throws Exception {
        Activity a = AppRunner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        enter(a, R.id.from, "Basel SBB");
        enter(a, R.id.to, "Bern");
        a.findViewById(R.id.timeButton).performClick();
        AppRunner.idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(8, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        a.findViewById(R.id.searchButton).performClick();
        Fragment f = null;
        for (int i = 0; i < 200; i++) {
            AppRunner.idle();
            f = top(a);
            if (f != null && f.getClass().getSimpleName().equals("ConnectionOverviewFragment")) break;
        }
        ViewGroup table = (ViewGroup) f.getView().findViewById(R.id.connectionTable);
        for (int i = 1; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).findViewById(R.id.depText) != null) {
                table.getChildAt(i).performClick();
                break;
            }
        }
        for (int i = 0; i < 200 && !(top(a) instanceof ConnectionDetailFragment); i++) {
            AppRunner.idle();
        }
        System.out.println("EXPLORE detail " + top(a) + AppRunner.texts(a));
        shadowOf(a).clickMenuItem(R.id.menu_notification);
        AppRunner.idle();
        System.out.println("EXPLORE create " + top(a) + AppRunner.texts(a));
    }

    static Fragment top(Activity a) {
        List<Fragment> list = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f != null && f.isResumed() && f.getView() != null && f.getView().getParent() != null) {
                return f;
            }
        }
        return null;
    }

    static void enter(Activity a, int field, String name) throws Exception {
        ((EditText) a.findViewById(field)).setText(name);
        ListView list = (ListView) a.findViewById(R.id.autoCompleteStationList);
        for (int round = 0; round < 100; round++) {
            AppRunner.idle();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (name.equals(list.getAdapter().getItem(i).toString())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    AppRunner.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }
}
