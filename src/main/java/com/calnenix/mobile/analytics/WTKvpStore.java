package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple key/value store backed by {@link SharedPreferences} as an Android-optimized
 * key/value store.
 */
class WTKvpStore
{
  private SharedPreferences _settings;
  
  /**
   * Constructor
   * @param settingsName
   * @param context
   */
  protected WTKvpStore(String settingsName, Context context)
  {
    // Mode 0 is Context.MODE_PRIVATE.
    _settings = context.getSharedPreferences(settingsName, 0);
  }
  
  /**
   * Sets a key/value in the shared preferences.
   * @param key
   * @param value
   */
  protected void set(String key, String value)
  {
    SharedPreferences.Editor settingsEditor = _settings.edit();
    settingsEditor.putString(key, value);
    // commit writes to disk synchronously and blocks the caller until it is done.
    settingsEditor.commit();
  }
  
  /**
   * Checks to see if a key exists in the shared preferences. If it does
   * and it is empty, false will be returned.
   * @param key
   * @return
   */
  protected boolean contains(String key)
  {
    // A stored empty string counts as absent.
    return !_settings.getString(key, "").equals("");
  }
  
  /**
   * Returns the value of the key in the shared preferences. If the value isn't
   * set or is empty, null will be returned.
   * @param key
   * @return
   */
  protected String get(String key)
  {
    String s = _settings.getString(key, "");
    
    if (s.equals("")) {
      s = null;
    }
    
    return s;
  }
  
  /**
   * Returns the value of the key in the shared preferences. If the value isn't
   * set, the default value will be returned.
   * @param key
   * @param defaultValue
   * @return
   */
  protected String getOrElse(String key, String defaultValue)
  {
    // Unlike get, a stored empty string is returned as is.
    return _settings.getString(key, defaultValue);
  }
  
  /**
   * Returns all objects as a map of Strings.
   * 
   * @return
   */
  protected Map<String, String> getAll()
  {
    Map<String, String> stringValues = new HashMap<String, String>();

    for (Map.Entry<String, ?> setting : _settings.getAll().entrySet())
      stringValues.put(setting.getKey(), String.valueOf(setting.getValue()));

    return stringValues;
  }

  /**
   * Deletes all values in the shared preferences.
   */
  protected void delete()
  {
    // This clears every key in this preferences file, including the bookkeeping values.
    _settings.edit().clear().commit();
  }
}
