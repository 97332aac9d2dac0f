package com.calnenix.mobile.analytics;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * Entry point of the Calnenix library. Records events in the persistent {@link WTEventStore},
 * from where {@link WTEventSender} sends them in batches to the collection server, and keeps the
 * configuration up to date through {@link WTRcsMonitor}.
 *
 * {@link #setApplication(Application)} must be called before the first {@link #getInstance()}; the
 * collector is built on that first call.
 */
public class WTDataCollector
{
  private static Application _application;
  /**
   * Built once, under the class lock.
   */
  private static WTDataCollector _instance;

  private final Context _context;
  private final WTConfig _config;
  private final WTEventStore _eventStore;
  private final WTHttpClient _httpClient;
  private final WTSendHealthStatus _sendHealthStatus;
  private final WTEventSender _eventSender;
  private final WTRcsMonitor _rcsMonitor;

  /**
   * Sets the application the collector works in. Only the first call counts, so calling it again
   * (e.g. on every activity start) does no harm.
   *
   * @param application
   */
  public static synchronized void setApplication(Application application)
  {
    // Later calls are ignored, even with a different application.
    if (_application == null)
      _application = application;
  }

  /**
   * @return the collector, built on the first call
   * @throws IllegalStateException if no application was set or a required setting is missing
   */
  public static synchronized WTDataCollector getInstance()
  {
    if (_instance == null)
    {
      if (_application == null)
        throw new IllegalStateException("WTDataCollector.setApplication must be called before getInstance");

      // The constructor loads the configuration and starts the schedules, all under the class
      // lock, so this happens once.
      _instance = new WTDataCollector(_application);
    }
    return _instance;
  }

  private WTDataCollector(Application application)
  {
    _context = application;

    // Configuration first: everything below reads it
    _config = new WTConfig(application);
    _config.load();
    WTClientInfo.initialize(application);

    _eventStore = new WTEventStore(application, _config);
    _httpClient = new WTHttpClient();
    _sendHealthStatus = new WTSendHealthStatus(application);

    // Both start their schedules right away
    _eventSender = new WTEventSender(this, _sendHealthStatus);
    _rcsMonitor = new WTRcsMonitor(this, _sendHealthStatus);
  }

  public void onApplicationStart(String applicationName, Map<String, String> customData)
  {
    recordEvent(WTEventBuilder.buildApplicationStart(applicationName, customData));
  }

  public void onApplicationTerminate(String applicationName, Map<String, String> customData)
  {
    recordEvent(WTEventBuilder.buildApplicationTerminate(applicationName, customData));
  }

  public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup)
  {
    recordEvent(WTEventBuilder.buildScreenView(eventPath, eventDesc, eventType, customData, contentGroup));
  }

  public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData)
  {
    recordEvent(WTEventBuilder.buildButtonClick(eventPath, eventDesc, eventType, customData));
  }

  public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
  {
    recordEvent(WTEventBuilder.buildCustomEvent(eventPath, eventDesc, customData));
  }

  /**
   * Sets a configuration value for this run of the app (not persisted).
   *
   * @param key
   * @param value
   * @return true if the value was accepted
   */
  public boolean setConfigSetting(String key, String value)
  {
    return setConfigSetting(key, value, false);
  }

  /**
   * @param key
   * @param value
   * @param persist whether the value is kept for later runs
   * @return true if the value was accepted
   */
  protected boolean setConfigSetting(String key, String value, boolean persist)
  {
    return _config.setConfig(key, value, persist);
  }

  // Stores the event unless data collection is disabled ("opt-out")
  private void recordEvent(WTKeyValuePairs event)
  {
    // ENABLED has a default and only Boolean values are stored in it, so this cast never sees
    // null.
    if ((Boolean)WTConfigSetting.ENABLED.getParsedValue())
    {
      // Events are stored even when offline. Sending happens separately.
      _eventStore.insertEvent(event);
    }
    else
    {
      WTLog.d("Data collection disabled, event not recorded");
    }
  }

  protected WTConfig getConfig()
  {
    return _config;
  }

  protected Context getContext()
  {
    return _context;
  }

  protected WTEventStore getEventStore()
  {
    return _eventStore;
  }

  protected WTHttpClient getHttpClient()
  {
    return _httpClient;
  }
}
