package com.calnenix.mobile.analytics;

/**
 * Debugging hook that sees the data the library sends. By default it only logs the size of each
 * payload at debug level.
 */
class WTDebugHook
{
  /**
   * The kinds of data handed to the hook.
   */
  protected enum WTDebugEventType
  {
    HTTP_POST
  }

  /**
   * One shared instance, created with the class.
   */
  private static final WTDebugHook _instance = new WTDebugHook();

  protected static WTDebugHook getInstance()
  {
    return _instance;
  }

  /**
   * Called with the exact bytes that are about to be sent (already compressed if they are sent
   * compressed).
   *
   * @param type
   * @param data
   */
  protected void debugEvent(WTDebugEventType type, byte[] data)
  {
    // Only the length is logged, never the content. Null data is logged as 0 bytes.
    WTLog.d("Debug " + type + ": " + (data == null ? 0 : data.length) + " bytes");
  }
}
