package com.calnenix.mobile.analytics;

/**
 * Small string helpers used by the event builders and the client info.
 */
class WTUtils
{
  /**
   * @param value
   * @return true for null or ""
   */
  protected static boolean isEmpty(String value)
  {
    return value == null || value.length() == 0;
  }

  /**
   * Joins the values with the separator, e.g. {"a","b","c"} and ';' give "a;b;c".
   *
   * @param values
   * @param separator
   * @return the joined string, "" for no values
   */
  protected static String join(String[] values, char separator)
  {
    StringBuilder sb = new StringBuilder();
    // A null element is appended as the text "null". A null array throws before anything is built.
    for (int i = 0; i < values.length; i++)
    {
      if (i > 0)
        sb.append(separator);
      sb.append(values[i]);
    }
    return sb.toString();
  }

  /**
   * Repeats the value count times, separated, e.g. "1", 3 and ';' give "1;1;1".
   *
   * @param value
   * @param count
   * @param separator
   * @return the repeated string, "" for a count of 0
   */
  protected static String repeat(String value, int count, char separator)
  {
    StringBuilder sb = new StringBuilder();
    // A count of zero or below leaves the loop unrun and gives "".
    for (int i = 0; i < count; i++)
    {
      if (i > 0)
        sb.append(separator);
      sb.append(value);
    }
    return sb.toString();
  }
}
