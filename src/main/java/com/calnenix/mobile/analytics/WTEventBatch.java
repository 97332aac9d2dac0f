package com.calnenix.mobile.analytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A set of stored events, keyed and ordered by their event id (oldest first).
 */
class WTEventBatch
{
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * The TreeMap keeps ids ascending, so every iteration runs oldest first.
   */
  private final TreeMap<Long, WTKeyValuePairs> _events = new TreeMap<Long, WTKeyValuePairs>();

  protected WTEventBatch()
  {
  }

  /**
   * Adds an event; an event with the same id is replaced.
   *
   * @param eventId
   * @param event
   */
  protected void addEvent(long eventId, WTKeyValuePairs event)
  {
    _events.put(Long.valueOf(eventId), event);
  }

  /**
   * @return the number of events
   */
  protected int size()
  {
    return _events.size();
  }

  /**
   * @return the ids of the events, ascending
   */
  protected SortedSet<Long> getEventIds()
  {
    // A copy, so callers cannot change the batch through it.
    return new TreeSet<Long>(_events.keySet());
  }

  /**
   * Removes the oldest events, at most maxEvents, from this batch and returns them as a new batch.
   *
   * @param maxEvents
   * @return the extracted events
   */
  protected WTEventBatch extractBatch(int maxEvents)
  {
    WTEventBatch batch = new WTEventBatch();
    Iterator<Map.Entry<Long, WTKeyValuePairs>> it = _events.entrySet().iterator();

    // E.g. with 120 events and maxEvents 50, the 50 lowest ids move to the new batch and 70
    // remain. A maxEvents of 0 or less gives an empty batch.
    while (it.hasNext() && batch.size() < maxEvents)
    {
      Map.Entry<Long, WTKeyValuePairs> entry = it.next();
      batch._events.put(entry.getKey(), entry.getValue());
      // Removal through the iterator is the only way to remove entries while iterating the map.
      it.remove();
    }
    return batch;
  }

  /**
   * Adds the data to every event. Keys an event already has keep their value.
   *
   * @param data
   */
  protected void addAdditionalData(Map<String, String> data)
  {
    for (WTKeyValuePairs event : _events.values())
      event.putAll(data);
  }

  /**
   * DC API v1 carries one event per request as a form-urlencoded query string.
   *
   * @return the oldest event as UTF-8 query string, empty for an empty batch
   */
  protected byte[] getPayloadV1()
  {
    if (_events.isEmpty())
      return new byte[0];

    // Other events in the batch are not part of this payload.
    return _events.firstEntry().getValue().asQueryString().getBytes(UTF8);
  }

  /**
   * DC API v2 carries all events of the batch as a JSON array of flat objects, one per event, with
   * the parameter names as keys and string values, oldest event first.
   *
   * @return the UTF-8 JSON text
   */
  protected byte[] getPayloadV2()
  {
    JSONArray events = new JSONArray();

    for (WTKeyValuePairs event : _events.values())
    {
      JSONObject jsonEvent = new JSONObject();
      for (Map.Entry<String, String> param : event.entrySet())
      {
        // Parameters with an empty key or a null value are left out.
        if (!WTUtils.isEmpty(param.getKey()) && param.getValue() != null)
        {
          try
          {
            jsonEvent.put(param.getKey(), param.getValue());
          }
          catch (Exception ex)
          {
            // A failed parameter is skipped; the rest of the event is still sent.
            WTLog.e("Unable to add parameter to payload: " + param.getKey(), ex);
          }
        }
      }
      events.put(jsonEvent);
    }
    // An empty batch gives "[]".
    return events.toString().getBytes(UTF8);
  }
}
