package com.calnenix.mobile.analytics;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
/**
 * An extension of a HashMap for holding event data key/values pairs. All keys
 * are case insensitive and are stored in lower case.
 */
class WTKeyValuePairs extends HashMap<String, String>
{
  /**
   * Overridden to only add the parameter if the key is not null and is not already used.
   * For safety, all keys will be converted to lowercase.
   * 
   * The first call of this method to set a particular key will determine the value of that key.
   * 
   * @param key
   * @param value
   */
  @Override
  public String put(String key, String value)
  {
    String returnValue = null;
    
    if (key != null)
    {
      // The first value wins. After put("A", "1"), a later put("a", "2") keeps "1" and returns it.
      if (containsKey(key))
        // Return the original value
        returnValue = get(key);
      else
        returnValue = super.put(key.toLowerCase(), value);
    }
    
    return returnValue;
  }
  
  /**
   * Overridden to ensure the key exists in lower case.
   * @param key
   */
  @Override
  public boolean containsKey(Object key)
  {
    return (key == null) ? false : super.containsKey(key.toString().toLowerCase());
  }
  
  /**
   * Overridden to ensure the key exists in lower case.
   * @param key
   */
  @Override
  public String get(Object key)
  {
    return (key == null) ? null : super.get(key.toString().toLowerCase());
  }

  /**
   * Overridden to lowercase all keys in the map.
   * @param map
   */
  @Override
  public void putAll(Map<? extends String, ? extends String> map)
  {
    if (map != null)
    {
      // This goes through put, so keys are lowercased and existing keys keep their values.
      for (Map.Entry<? extends String, ? extends String> entry : map.entrySet())
        put(entry.getKey(), entry.getValue());
    }
  }
  
  /**
   * Adds query string parameters to the structure. If the parameter already exists,
   * it is ignored. Anything up to and including a '?' is skipped.
   * 
   * @param queryString
   */
  protected void addQueryString(String queryString)
  {
    try
    {
      String decodedQuery = queryString == null ? "" : queryString;
      // Each key and value is decoded after splitting, so an encoded '&' or '=' inside a value
      // stays part of it.
      // A '?' at index 0 is not stripped, because the test is > 0.
      decodedQuery = (decodedQuery.indexOf("?") > 0) ? decodedQuery.substring(decodedQuery.indexOf("?") + 1) : decodedQuery;

      String[] decodedParams = decodedQuery.split("&");
      
      // Loop through the key=value pairs and add them if they're valid
      for (String param : decodedParams)
      {
        if (param != null && param != "")
        {
          String[] paramTokens = param.split("=");
          
          // Be sure this is a valid key=value pair
          if (paramTokens.length == 2 && paramTokens[0].length() > 0 && paramTokens[1].length() > 0)
            put(URLDecoder.decode(paramTokens[0], "UTF-8"), URLDecoder.decode(paramTokens[1], "UTF-8"));
        }
      }
    }
    catch(Exception ex)
    {
      WTLog.e("Unable to parse query string: " + queryString, ex);
    }
  }
  
  /**
   * Overridden to ensure the key is removed in lower case.
   * @param key
   */
  @Override
  public String remove(Object key)
  {
    return super.remove(key.toString().toLowerCase());
  }
  
  /**
   * Converts the key/value pairs to a query string
   * @return
   */
  protected String asQueryString()
  {
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, String> param : entrySet())
    {
      // Entries with an empty key or value are left out. Parameter order follows HashMap
      // iteration.
      if (!WTUtils.isEmpty(param.getKey()) && !WTUtils.isEmpty(param.getValue()))
      {
        try
        {
          sb.append("&");
          sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
          sb.append("=");
          sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        catch (Exception ex) {}
      }
    }

    // This drops the leading '&'. An empty map gives "".
    return (sb.length() > 0) ? sb.deleteCharAt(0).toString() : "";
  }
}
