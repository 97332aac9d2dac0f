package com.calnenix.mobile.analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Representative of the JSON response returned from the RCS endpoint.
 *
 */
class WTRcsConfig
{
  /**
   * The version of the config downloaded from the server
   */
  private String _version = null;
  
  /**
   * The key/value config settings downloaded from the server.
   */
  private final Map<String, String> _configSettings;
  
  /**
   * Constructor
   * @param responseBody This is the full JSON response from RCS in the form
   * {"version" : "", "config" : {"key1" : "value1"}}
   */
  protected WTRcsConfig(String responseBody)
  {
    // The map is created before parsing, so getConfigSettings never returns null, even for
    // malformed JSON.
    _configSettings = new HashMap<String, String>();

    try
    {
      JSONObject data = new JSONObject(responseBody);
      // A missing or malformed "version" throws and is logged. _version then stays null, and
      // processRemoteConfig ignores the config.
      _version = data.getString("version");

      JSONObject config = data.getJSONObject("config");
      Iterator<?> configSettings = config.keys();

      // Add all settings. We don't know what field names will be in this
      // object so we simply get them out of the object and add them to
      // _configSettings.
      while (configSettings.hasNext())
      {
        String key = (String)configSettings.next();
        // getString coerces JSON numbers and booleans to text.
        _configSettings.put(key, config.getString(key));
      }
    }
    catch (Exception ex)
    {
      WTLog.e("Error parsing RCS response", ex);
    }
  }
  
  /**
   * Gets the version of the configuration.
   * @return
   */
  protected String getVersion()
  {
    return _version;
  }

  /**
   * Gets the key/value pairs of configuration values from the server.
   * @return
   */
  protected Map<String, String> getConfigSettings()
  {
    return _configSettings;
  }
}
