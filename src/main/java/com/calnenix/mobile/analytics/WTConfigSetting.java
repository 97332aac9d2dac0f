package com.calnenix.mobile.analytics;

import java.net.URL;

/**
 * The managed configuration settings of the library. Each setting has its key (see
 * {@link WTConfigKeys}), a value type, a check for incoming string values, whether it is required
 * and a default for optional settings. The current value is held by the constant itself, so all
 * parts of the library read one shared configuration through {@link #getParsedValue()}.
 */
enum WTConfigSetting
{
  /**
   * Arguments: key, type, required, default, smallest integer. Required settings have no default.
   */
  DCSID(WTConfigKeys.DCSID, Type.STRING, true, null, 0),
  COLLECTION_URL_BASE(WTConfigKeys.COLLECTION_URL_BASE, Type.URL, true, null, 0),
  DEBUG(WTConfigKeys.DEBUG, Type.BOOLEAN, false, Boolean.FALSE, 0),
  /**
   * A minimum of 1 rejects "0" for counts and intervals. The timeouts below accept 0.
   */
  MAX_PERSISTED_EVENTS(WTConfigKeys.MAX_PERSISTED_EVENTS, Type.INTEGER, false, Integer.valueOf(1000), 1),
  EVENTS_PER_SEND(WTConfigKeys.EVENTS_PER_SEND, Type.INTEGER, false, Integer.valueOf(200), 1),
  MAX_EVENTS_PER_REQUEST(WTConfigKeys.MAX_EVENTS_PER_REQUEST, Type.INTEGER, false, Integer.valueOf(50), 1),
  SEND_INTERVAL_MILLIS(WTConfigKeys.SEND_INTERVAL_MILLIS, Type.INTEGER, false, Integer.valueOf(60000), 1),
  /**
   * Accepts only values from 0.0 to 1.0.
   */
  AUTO_SEND_THRESHOLD_PERCENT(WTConfigKeys.AUTO_SEND_THRESHOLD_PERCENT, Type.FRACTION, false, Double.valueOf(0.75), 0),
  RCS_URL_BASE(WTConfigKeys.RCS_URL_BASE, Type.URL, true, null, 0),
  RCS_ENABLED(WTConfigKeys.RCS_ENABLED, Type.BOOLEAN, false, Boolean.TRUE, 0),
  RCS_POLL_INTERVAL_MILLIS(WTConfigKeys.RCS_POLL_INTERVAL_MILLIS, Type.INTEGER, false, Integer.valueOf(3600000), 1),
  ENABLED(WTConfigKeys.ENABLED, Type.BOOLEAN, false, Boolean.TRUE, 0),
  HTTP_CONNECT_TIMEOUT_MILLIS(WTConfigKeys.HTTP_CONNECT_TIMEOUT_MILLIS, Type.INTEGER, false, Integer.valueOf(30000), 0),
  HTTP_READ_TIMEOUT_MILLIS(WTConfigKeys.HTTP_READ_TIMEOUT_MILLIS, Type.INTEGER, false, Integer.valueOf(30000), 0);

  /**
   * How a setting's string value is checked and parsed.
   */
  private enum Type
  {
    STRING, URL, BOOLEAN, INTEGER, FRACTION
  }

  private final String _key;
  private final Type _type;
  private final boolean _required;
  private final Object _default;
  // Smallest accepted value for INTEGER settings; intervals must be > 0
  private final int _minValue;

  // The value is written by the RCS thread and read by the others
  private volatile Object _value;

  private WTConfigSetting(String key, Type type, boolean required, Object defaultValue, int minValue)
  {
    _key = key;
    _type = type;
    _required = required;
    _default = defaultValue;
    _minValue = minValue;
    // Each setting starts at its default. Required settings start as null until they are set.
    _value = defaultValue;
  }

  /**
   * @param key a configuration key such as "wt_dc_dcsid"
   * @return the setting with this key, or null for keys that are not managed
   */
  protected static WTConfigSetting getEnum(String key)
  {
    if (key != null)
    {
      for (WTConfigSetting setting : values())
      {
        // Keys are matched exactly, including case.
        if (setting._key.equals(key))
          return setting;
      }
    }
    return null;
  }

  protected String getKey()
  {
    return _key;
  }

  protected boolean isRequired()
  {
    return _required;
  }

  /**
   * @param value
   * @return true if the string is an acceptable value for this setting
   */
  protected boolean validate(String value)
  {
    // Only parses; nothing is stored.
    return parse(value) != null;
  }

  /**
   * Sets the value if it is valid.
   *
   * @param value
   * @return true if the value was valid and is now set
   */
  protected boolean setValue(String value)
  {
    Object parsed = parse(value);
    // An invalid value leaves the previous value in place.
    if (parsed == null)
      return false;

    _value = parsed;
    return true;
  }

  /**
   * Sets the default value (null for required settings, which have none).
   */
  protected void setDefault()
  {
    _value = _default;
  }

  /**
   * @return the value as String, Boolean, Integer or Double (for the fraction settings)
   */
  protected Object getParsedValue()
  {
    return _value;
  }

  // Returns the parsed value, or null if the string is not valid for this setting
  private Object parse(String value)
  {
    if (value == null)
      return null;

    // Surrounding spaces are ignored, so " 50 " gives 50.
    String trimmed = value.trim();
    try
    {
      switch (_type)
      {
        case STRING:
          // A blank string is not a valid value.
          return trimmed.length() > 0 ? trimmed : null;
        case URL:
          // Only the syntax is checked, by the URL constructor. The trimmed string is stored, not
          // the URL.
          new URL(trimmed);
          return trimmed;
        case BOOLEAN:
          // Only "true" or "false", in any case. "1" or "yes" are rejected.
          if ("true".equalsIgnoreCase(trimmed))
            return Boolean.TRUE;
          if ("false".equalsIgnoreCase(trimmed))
            return Boolean.FALSE;
          return null;
        case INTEGER:
          // Non-numbers and values beyond the int range throw and count as invalid.
          Integer intValue = Integer.valueOf(trimmed);
          return intValue.intValue() >= _minValue ? intValue : null;
        case FRACTION:
          Double doubleValue = Double.valueOf(trimmed);
          // "1.5" is rejected, and so is "NaN", which fails both comparisons.
          return (doubleValue.doubleValue() >= 0.0 && doubleValue.doubleValue() <= 1.0) ? doubleValue : null;
        default:
          return null;
      }
    }
    catch (Exception ex)
    {
      // Any parse failure just means the value is invalid.
      return null;
    }
  }
}
