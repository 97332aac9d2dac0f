/*
 * Schedules uploads of stored events on one background thread. A repeating throttled send task
 * runs at the configured interval, and one-off tasks run when the store reaches an auto-send
 * threshold or when startSend is called. Config changes recompute the threshold and interval and
 * restart the repeating task. Send tasks reach back through the getters here for the pause flag,
 * the store and the health status.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/* package */ class WTEventSender {

    /**
     * A single thread runs every send task, so periodic and on-demand sends run one after another
     * and never overlap.
     */
    private final ScheduledExecutorService _sendQueue = Executors.newSingleThreadScheduledExecutor();

    private int _sendIntervalMillis;
    private int _autoSendEventCount;
    private boolean _paused;

    private WTDataCollector _wtdc;
    private ScheduledFuture _scheduledSendFuture;


    private final WTEventStore _eventStore;
    private final WTSendHealthStatus _sendHealth;

    private final WTConfig _config;
    private final Context _context;

    protected boolean isPaused() {
        return _paused;
    }


    protected WTEventSender(WTDataCollector wtdc, WTSendHealthStatus sendHealthStatus) {
        this._wtdc = wtdc;
        this._config = wtdc.getConfig();
        this._context = wtdc.getContext();
        this._eventStore = wtdc.getEventStore();
        this._sendHealth = sendHealthStatus;

        // updateConfig must run before the first scheduleAtFixedRate, because it sets the
        // interval. A zero or negative interval would make scheduleAtFixedRate throw
        // IllegalArgumentException.
        updateConfig();

        _config.addObserver(new Observer() {
            @Override
            public void update(Observable config, Object arg) {
                WTConfigSetting changedConfig = (WTConfigSetting) arg;
                if ((changedConfig == WTConfigSetting.MAX_PERSISTED_EVENTS) ||
                        (changedConfig == WTConfigSetting.AUTO_SEND_THRESHOLD_PERCENT) ||
                        (changedConfig == WTConfigSetting.SEND_INTERVAL_MILLIS)) {
                    updateConfig();
                }
                // This runs on every config notification, not only for the three settings above,
                // so any change restarts the repeating send with a zero initial delay.
                // cancel(false) lets a task that is already running finish.
                if (_scheduledSendFuture != null) {
                    _scheduledSendFuture.cancel(false);
                }
                _scheduledSendFuture =  _sendQueue.scheduleAtFixedRate(
                        new WTEventSendTask(false, wtdc, WTEventSender.this), 0, _sendIntervalMillis, TimeUnit.MILLISECONDS);
            }
        });

        _eventStore.addObserver(new Observer() {
            @Override
            public void update(Observable config, Object arg) {
                // Auto-send once the store reaches the threshold
                if (_eventStore.getEventCount() >= _autoSendEventCount) {
                    // This submits a throttled one-off task; it queues behind any task already
                    // running on the single thread.
                    startSend(false);
                }
            }
        });

        _scheduledSendFuture = _sendQueue.scheduleAtFixedRate(
                new WTEventSendTask(false, _wtdc, WTEventSender.this), 0, _sendIntervalMillis, TimeUnit.MILLISECONDS);
    }

    private void updateConfig() {
        double maxPersistedEvents =  ((Integer) WTConfigSetting.MAX_PERSISTED_EVENTS.getParsedValue()).intValue();
        // The threshold is the percent setting times the maximum persisted events, truncated: 0.8
        // and 1000 give 800, while 0.75 and 10 give 7.5 and so 7.
        _autoSendEventCount = (int) ((Double) WTConfigSetting.AUTO_SEND_THRESHOLD_PERCENT.getParsedValue() * maxPersistedEvents);
        _sendIntervalMillis = (Integer) WTConfigSetting.SEND_INTERVAL_MILLIS.getParsedValue();
    }

    /**
     * @param sendAll if true, all events should be sent without limit
     */
    protected void startSend(boolean sendAll) {
        _sendQueue.submit((Runnable) new WTEventSendTask(sendAll, _wtdc, WTEventSender.this));
    }

    /**
     * Stops all auto-send functionality.
     */
    protected void pauseSend() {
        // Pausing stops only the upload itself. Scheduled and threshold tasks still run, but they
        // check isPaused and return without sending.
        _paused = true;
    }

    /**
     * Resumes all auto-send functionality after a call to pauseSend().
     */
    protected void resumeSend() {
        _paused = false;
    }

    protected WTSendHealthStatus getSendHealth() {
        return _sendHealth;
    }

    protected WTEventStore getEventStore() {
        return _eventStore;
    }

    protected Context getContext() {
        return _context;
    }
}
