package com.calnenix.mobile.analytics;

import android.content.Context;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The class in charge of monitoring the RCS endpoint for configuration
 * updates as well as meta data updates.
 *
 */
class WTRcsMonitor
{
  // DataCollector instance
  private final WTDataCollector _wtdc;

  // Configuration
  private final WTConfig _config;

  // The Android application context
  private final Context _context;

  // Health of sending data
  private final WTSendHealthStatus _sendHealthStatus;
  
  // Store for custom metadata and RCS information
  private final WTKvpStore _rcsStore;

  // The ScheduledExecutor that polls RCS
  private final ScheduledExecutorService _rcsPollQueue;
  
  // The ScheduledFuture holding on to the reference from the Executor
  private ScheduledFuture _rcsPollQueueFuture;

  /**
   * Constructor. Takes in references to the instantiating data collector and
   * schedules regular polling of the RCS endpoint. Holds on to the ScheduledFuture
   * that is returned from the thread pool to cancel/reschedule it when config settings
   * change. All RCS polling happens on one background thread.
   *
   * @param wtdc
   * @param sendHealthStatus
   */
  protected WTRcsMonitor(WTDataCollector wtdc, WTSendHealthStatus sendHealthStatus)
  {
    // A single thread means the immediate poll and the periodic polls never run at the same time.
    _rcsPollQueue = Executors.newSingleThreadScheduledExecutor();

    // Initialize everything
    _wtdc = wtdc;
    _config = wtdc.getConfig();
    _context = wtdc.getContext();
    _sendHealthStatus = sendHealthStatus;
    _rcsStore = new WTKvpStore("WTRcs", _context);

    // Initialize and set up the scheduler
    cancelAndReschedulePollTask();

    // Observe changes to the config settings so we can start/stop/reschedule
    // the RCS poll task
    _config.addObserver(new Observer()
    {
      @Override
      public void update(Observable config, Object data)
      {
        // The cast assumes every config notification passes a WTConfigSetting as its argument.
        WTConfigSetting changedSetting = (WTConfigSetting)data;

        if (changedSetting == WTConfigSetting.RCS_POLL_INTERVAL_MILLIS ||
            changedSetting == WTConfigSetting.RCS_ENABLED)
        {
          // Rescheduling runs on whichever thread changed the config.
          cancelAndReschedulePollTask();
        }
      }
    });
  }

  /**
   * Cancels and recreates the polling task based on the values in the config. Called when
   * the RCS config has changes that should cause scheduling to change.
   */
  private void cancelAndReschedulePollTask()
  {
    // cancel(false) lets a poll already running finish and only stops future runs.
    if (_rcsPollQueueFuture != null)
      _rcsPollQueueFuture.cancel(false);

    // When RCS is disabled, the old task is cancelled and nothing new is scheduled.
    if ((Boolean)WTConfigSetting.RCS_ENABLED.getParsedValue())
    {
      // Schedule an immediate poll of the RCS server so we can get it on startup
      _rcsPollQueue.submit((Runnable)new WTRcsPollTask(_wtdc, _context, _config, _sendHealthStatus, _rcsStore));
      
      int interval = (Integer)WTConfigSetting.RCS_POLL_INTERVAL_MILLIS.getParsedValue();
      // The first periodic run waits one full interval. With 60000 ms, polls run at 0 s, 60 s, 120
      // s and so on.
      _rcsPollQueueFuture = _rcsPollQueue.scheduleAtFixedRate(new WTRcsPollTask(_wtdc, _context, _config, _sendHealthStatus, _rcsStore), interval, interval, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Sets custom meta data for the key, overwriting the data if it already
   * exists. These values will be sent as query string parameter to the
   * RCS endpoint on a regular interval.
   *
   * @param key
   * @param value
   */
  protected void setCustomMetaData(String key, String value)
  {
    // Custom keys share the store with remoteConfigVersion and previousMetaDataHash.
    _rcsStore.set(key, value);
  }

  /**
   * Gets a k/v map of custom meta data values set about this client and previous configuration values.
   * @return
   */
  protected Map<String, String> getCustomMetaData()
  {
    // The result includes the bookkeeping values, all as strings.
    return _rcsStore.getAll();
  }
}
