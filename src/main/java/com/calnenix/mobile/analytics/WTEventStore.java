package com.calnenix.mobile.analytics;

import android.content.Context;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;

/**
 * A DB backed event queue. This class tracks the oldest and newest event IDs
 * pulled from the DB to ensure that we never have to query the DB to find out
 * what's in the store.
 * 
 * This class also notifies any observers when an event is inserted.
 */
class WTEventStore extends Observable
{
  // This is the DB for events
  private final WTEventDb _db;
  
  // The unique id of the newest event in the store and the id just before
  // the oldest one. The number of stored events is _eventIdFront - _eventIdBack
  private long _eventIdFront = 0;
  /**
   * Ids in the store are contiguous, from _eventIdBack + 1 to _eventIdFront. For example, back 4
   * and front 9 means 5 events with ids 5 through 9.
   */
  private long _eventIdBack = 0;
  
  // The max number of events that can exist in the store
  private int _maxEvents;
  
  /**
   * Constructor
   * @param context
   * @param config
   */
  protected WTEventStore(Context context, WTConfig config)
  {
    // Fetch the DB
    _db = new WTEventDb(context);
    
    // Find the oldest and newest events we have on file
    List<Long> eventIdMinMax = _db.getEventIdRange();
    _maxEvents = (Integer)WTConfigSetting.MAX_PERSISTED_EVENTS.getParsedValue();
    
    // A null range means the DB holds no events, so both counters stay 0 and the first insert gets
    // id 1.
    if (eventIdMinMax != null)
    {
      // Since the event id min and max values are inclusive, subtract 1
      // from the low so we can skip that event in the future
      _eventIdBack = eventIdMinMax.get(0) - 1;
      _eventIdFront = eventIdMinMax.get(1);
    }

    // Observe changes to the config so we can adjust the max number of events
    config.addObserver(new Observer()
    {
      @Override
      public void update(Observable config, Object arg)
      {
        // Only this setting matters here; other config changes are ignored.
        if (arg == WTConfigSetting.MAX_PERSISTED_EVENTS)
          _maxEvents = (Integer)WTConfigSetting.MAX_PERSISTED_EVENTS.getParsedValue();
      }
    });
  }
  
  /**
   * Inserts an event into the DB
   * @param event
   */
  protected synchronized void insertEvent(WTKeyValuePairs event)
  {
    // A full store drops its oldest events first so the new one fits. With a max of 100 and 100
    // stored, it trims to 99 and then inserts.
    if (getEventCount() >= _maxEvents)
      trimEventStoreTo(_maxEvents - 1);

    // append at the front
    try
    {
      // The front id advances only after the DB accepts the row. A failed insert keeps ids
      // contiguous and observers are not told.
      if (_db.insertEvent(event, _eventIdFront + 1))
      {
        _eventIdFront++;
        notifyEventInsert(event);
      }
    }
    catch (Exception ex)
    {
      WTLog.e(ex.getMessage(), ex);
    }
  }

  /**
   * Removes an event from the back of the store
   */
  protected synchronized void removeEvent()
  {
    removeEvents(1);
  }

  /**
   * Remove the appropriate number of events from the back of the store
   * 
   * @param numEvents
   */
  protected synchronized void removeEvents(int numEvents)
  {
    int numToRemove = Math.min(numEvents, getEventCount());

    if (numToRemove == 0)
      return;

    long start = _eventIdBack + 1;
    // The end is inclusive. With back 4 and 3 to remove, ids 5 through 7 go.
    long end = (start + numToRemove) - 1;

    // Counters move only when the DB reports success, so they keep matching the DB.
    if (_db.removeEvents(start, end))
      _eventIdBack += numToRemove;
  }

  /**
   * Determines the range of events to be removed from the back of the store
   * based on the contents of the provided WTEventBatch.
   * 
   * @param batch
   */
  protected synchronized void removeEventBatch(WTEventBatch batch)
  {
    if (batch == null || batch.size() == 0)
      return;

    SortedSet<Long> eventIds = batch.getEventIds();

    // Ids in the batch that were already removed from the back are skipped.
    long start = Math.max(eventIds.first(), _eventIdBack + 1);
    
    // Removing anywhere but the back would leave a gap, and the count would no longer be front
    // minus back.
    if (start > _eventIdBack + 1)
      // abort if the batch does not start at the back of the store
      throw new IllegalStateException("Events can only be removed from the back of the event store");

    // Batch ids newer than the front are not counted.
    long end = Math.min(eventIds.last(), _eventIdFront);

    if (_db.removeEvents(start, end))
      _eventIdBack += (end - start) + 1;
  }
  
  /**
   * Returns the next event from the back of the store
   * @return
   */
  protected synchronized WTEventBatch getEvent()
  {
    return getEvents(1);
  }
  
  /**
   * Returns the correct number of events from the back of the store
   * @param maxEvents
   * @return
   */
  protected synchronized WTEventBatch getEvents(int maxEvents)
  {
    WTEventBatch events;
    int numToGet = Math.min(maxEvents, getEventCount());
    
    if (numToGet == 0)
      events = new WTEventBatch();
    else
    {
      long start = _eventIdBack + 1;
      long end = (start + numToGet) - 1;
      
      events = _db.getEvents(start, end);
    }
    
    return events;
  }
  
  /**
   * Returns the number of events in the store
   * @return
   */
  protected synchronized int getEventCount()
  {
    // A front of 0 means nothing was inserted since creation or reset.
    return (_eventIdFront == 0) ? 0 : (int)(_eventIdFront - _eventIdBack);
  }
  
  /**
   * Trims the event store to a given size by removing events from the back of the store
   * @param size
   * @return
   */
  protected synchronized boolean trimEventStoreTo(int size)
  {
    boolean returnValue = true;
    
    try
    {
      int numEventsToRemove = getEventCount() - size;
      
      long rangeStart = _eventIdBack + 1;
      long rangeEnd = (rangeStart + numEventsToRemove) - 1;
      
      if (_db.removeEvents(rangeStart, rangeEnd))
        _eventIdBack = rangeEnd;
      else
        returnValue = false;
    }
    catch (Exception ex)
    {
      WTLog.e(ex.getMessage(), ex);
      returnValue = false;
    }
    
    return returnValue;
  }
  
  /**
   * Notifies any observers that an event has been successfully inserted
   * @param event
   */
  private void notifyEventInsert(WTKeyValuePairs event)
  {
    // Observers run synchronously on the inserting thread while insertEvent still holds this
    // store's lock.
    setChanged();
    notifyObservers(event);
    clearChanged();
  }

  /**
   * Resets the event database and the tracked event IDs. This destroys
   * the contents of the event store.
   */
  protected void reset()
  {
    // With both counters back to 0, the count reads 0 and the next insert gets id 1.
    _db.reset();
    _eventIdBack = 0;
    _eventIdFront = 0;
  }
}
