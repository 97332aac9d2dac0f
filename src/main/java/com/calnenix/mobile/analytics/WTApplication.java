package com.calnenix.mobile.analytics;

import android.app.Application;

import java.util.Map;

/**
 * Base Application class that advanced users of the DCAPI may extend, implementing WTDataCollector lifecycle calls
 */
public class WTApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The collector gets the application before any config is applied or the start event is
        // sent.
        WTDataCollector.setApplication(this);
        // Config runs before onApplicationStart so the start event already sees subclass settings.
        processStartingConfig();
        WTDataCollector.getInstance().onApplicationStart(WTClientInfo.getApplicationName(this), null);
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on real devices, so this event may never be sent
        // there.
        WTDataCollector.getInstance().onApplicationTerminate(WTClientInfo.getApplicationName(this), null);
        super.onTerminate();
    }

    /**
     * Return the WT Configuration parameters to be used at initial configuration
     * @return Map of configuration keys/values
     */
    public Map<String, String> getWTConfig() {
        // Subclasses override this; null means no starting config is applied.
        return null;
    }

    private void processStartingConfig() {
        Map<String, String> wtMap = getWTConfig();
        if (wtMap != null) {
            for (String key : wtMap.keySet()) {
                WTDataCollector.getInstance().setConfigSetting(key, wtMap.get(key));
            }

        }
    }
}
