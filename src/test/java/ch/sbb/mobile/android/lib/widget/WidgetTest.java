package ch.sbb.mobile.android.lib.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class WidgetTest {

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void explore() throws Exception {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppRunner.runServices();
        Location bern = new Location(LocationManager.GPS_PROVIDER);
        bern.setLatitude(46.9490);
        bern.setLongitude(7.4390);
        bern.setAccuracy(20);
        bern.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(bern);
        for (int i = 0; i < 60; i++) {
            AppRunner.idle();
            Thread.sleep(50);
        }
        List<String> t = new ArrayList<String>();
        collect(widgets.getViewFor(id), t);
        System.out.println("EXPLORE " + t);
    }
}
