package com.calnenix.mobile.analytics;

import android.content.Context;

import java.net.URL;
import java.util.Map;

/**
 * A task that polls the RCS end point.
 *
 */
class WTRcsPollTask extends WTTask<Void>
{
  // The DataCollector instance and the config settings used for polling
  private final WTDataCollector _wtdc;
  private final Context _context;
  private final WTConfig _config;
  private final WTSendHealthStatus _sendHealth;
  
  // The store used for persisting metadata and previous configuration
  private final WTKvpStore _rcsStore;

  /**
   * Constructor
   *
   * @param wtdc
   * @param context
   * @param config
   * @param sendHealthStatus
   * @param rcsStore
   */
  protected WTRcsPollTask(WTDataCollector wtdc, Context context, WTConfig config, WTSendHealthStatus sendHealthStatus, WTKvpStore rcsStore)
  {
    _wtdc = wtdc;
    _context = context;
    _config = config;
    _sendHealth = sendHealthStatus;
    _rcsStore = rcsStore;
  }

  @Override
  public Void runTask()
  {
    try
    {
      // When send health is not OK, nothing runs, including the hash update.
      if (_sendHealth.isOk())
      {
        // Get the normal rcs meta data query string
        String baseRcsMeta = getRcsMetaQueryString();
        
        // Flag the request if the meta data changed since the last poll
        String rcsMeta = baseRcsMeta;
        if (rcsMetaChanged(rcsMeta))
        {
          if (rcsMeta.length() > 0)
            rcsMeta += "&";
          
          // The flag goes only into the request, so the stored hash is taken from the unflagged
          // string.
          rcsMeta += "rcs.metaChanged=1";
        }
        
        // This is null when the request failed or the status was not 200.
        WTRcsConfig newConfig = pollServerForChanges(rcsMeta);

        if (newConfig != null)
          processRemoteConfig(newConfig);

        // Update the previously sent RCS meta data hash. Use the normal rcs meta data
        updatePrevRcsMetaHash(baseRcsMeta);
      }
    }
    catch (Exception ex)
    {
      WTLog.e("Unable to run RCS poll task", ex);
    }

    return null;
  }

  /**
   * Gets the URL that should be used to poll the RCS end point.
   *
   * @param rcsMeta
   * @return
   */
  protected URL getRcsUrl(String rcsMeta)
  {
    // "0" is sent when no config version has been stored yet.
    return _config.getRcsUrl(_rcsStore.getOrElse("remoteConfigVersion", "0"), rcsMeta);
  }

  /**
   * Returns whether the RCS meta data has changed since the last poll of the RCS server
   *
   * @param rcsMeta
   * @return
   */
  protected boolean rcsMetaChanged(String rcsMeta)
  {
    String prevMetaHash = _rcsStore.getOrElse("previousMetaDataHash", "0");
    // The hash is compared as decimal text, the same form updatePrevRcsMetaHash stores.
    String rcsMetaHash = String.valueOf(rcsMeta.hashCode());
    
    return !prevMetaHash.equals(rcsMetaHash);
  }

  /**
   * Updates the hash value of the meta data that was sent during the last poll of the RCS server
   *
   * @param rcsMeta
   */
  protected void updatePrevRcsMetaHash(String rcsMeta)
  {
    _rcsStore.set("previousMetaDataHash", String.valueOf(rcsMeta.hashCode()));
  }

  /**
   * Polls the RCS server for changes and returns the config object representative
   * of the data returned from RCS.
   *
   * @param rcsMeta
   * @return
   */
  protected WTRcsConfig pollServerForChanges(String rcsMeta)
  {
    WTRcsConfig remoteConfig = null;
    URL url = getRcsUrl(rcsMeta);

    // Send the HTTP request to the end point and check the response code
    WTHttpClient.Response response = _wtdc.getHttpClient().get(url);
    // Only an exact 200 is parsed. Other 2xx codes are treated as no new config.
    if (response != null && response.getResponseCode() == 200)
      remoteConfig = new WTRcsConfig(response.getBody());

    return remoteConfig;
  }
  /**
   * Gets meta data to be added to the query string for the RCS endpoint.
   * Retrieves previously set meta data and adds to it. Also sets up and returns
   * everything as a query string
   *
   * @return
   */
  protected String getRcsMetaQueryString()
  {
    WTKeyValuePairs rcsMetaData = new WTKeyValuePairs();

    // Get all previous meta data (custom and system)
    rcsMetaData.putAll(_rcsStore.getAll());

    // Remove the stored RCS bookkeeping values
    rcsMetaData.remove("remoteConfigVersion");
    // Bookkeeping values stay out of the query string and out of the meta data hash.
    rcsMetaData.remove("previousMetaDataHash");

    // Add client information
    rcsMetaData.putAll(WTClientInfo.getClientInfo(_context));

    // Return query string representation
    return rcsMetaData.asQueryString();
  }

  /**
   * Processes the config returned from the remote endpoint and, if the
   * data is incomplete, does nothing. Otherwise applies each setting to
   * the data collector and stores the new config version.
   *
   * @param config
   */
  protected void processRemoteConfig(WTRcsConfig config)
  {
    // The settings map is never null, so in practice a config is incomplete when its version is
    // null.
    if (config.getVersion() != null && config.getConfigSettings() != null)
    {
      for (Map.Entry<String, String> newConfig : config.getConfigSettings().entrySet())
        _wtdc.setConfigSetting(newConfig.getKey(), newConfig.getValue(), true);

      // Update the remote config version
      _rcsStore.set("remoteConfigVersion", config.getVersion());
    }
  }

  @Override
  protected boolean canBeDisabled()
  {
    return true;
  }
}
