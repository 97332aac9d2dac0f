package ch.sbb.mobile.android.lib.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the widget broadcasts and hands the work on to {@link WidgetService}; it also keeps the
 * per-widget preferences and the shared update alarm in step with the installed widgets.
 */
public class WidgetProvider extends AppWidgetProvider {

    private static final String TAG = "WidgetProvider";

    /**
     * Added or updated widgets are rebuilt by the service, which also resets their last execution
     * time so they load at once.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Builds the log text only when debug logging is on for this tag.
        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.d(TAG, "Update of " + appWidgetIds.length + " widgets");
        }
        final Intent intent = new Intent(context, WidgetService.class);
        intent.setAction(WidgetService.ACTION_WIDGET_UPDATE);
        // The ids tell the service which widgets to rebuild.
        intent.putExtra(WidgetService.EXTRA_WIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    /**
     * The settings of removed widgets are cleared, and the alarm is set again for the widgets left.
     */
    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        for (final int widgetId : appWidgetIds) {
            // Each widget keeps its settings in its own preferences file, named by the prefix plus
            // the widget id. commit writes them before the alarm is set again below.
            context.getSharedPreferences(WidgetUtil.PREFS_STORAGE_PREFIX + widgetId, Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Called again so the alarm matches the widgets that are left.
        WidgetUtil.enableServiceAutoStart(context);
    }

    /**
     * The last widget is gone: stop the service and the update alarm.
     */
    @Override
    public void onDisabled(final Context context) {
        WidgetService.stop(context);
        WidgetUtil.disableServiceAutostart(context);
    }
}
