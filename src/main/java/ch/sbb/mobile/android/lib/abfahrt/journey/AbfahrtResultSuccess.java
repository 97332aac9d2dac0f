/*
 * Holds one departure-board result: the queried point, the optional direction, the query time,
 * whether it was a departure query, and the journeys added to it. Adding journeys can also write
 * each one to the connection history. The storage id returned by each insert is kept and passed to
 * the next insert.
 */
package ch.sbb.mobile.android.lib.abfahrt.journey;

import android.content.Context;

import ch.sbb.mobile.android.lib.history.ConnectionHistory;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.IResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

public class AbfahrtResultSuccess implements IResult, Serializable {
  private static final long serialVersionUID = -2946689629477011244L;

  private final LinkedList<JourneyTransportSTB> _journeys = new LinkedList<JourneyTransportSTB>();

  final Queue<JourneyTransportSTB> _serializationQueue = new LinkedList<JourneyTransportSTB>();

  private final ConnectionPoint _abAn;

  private final ConnectionPoint _richtung;

  private final boolean _isDepartue;

  final long _initialQueryTimeMilis;

  /**
   * Stays -1 until a history insert returns an id, unless the second constructor supplies one.
   */
  long _storageId = -1;

  public AbfahrtResultSuccess(ConnectionPoint abAn, ConnectionPoint richtung, long strandTimeMilis, boolean isDepartue) {
    _abAn = abAn;
    _richtung = richtung;
    _storageId = -1;
    _initialQueryTimeMilis = strandTimeMilis;
    _isDepartue = isDepartue;
  }

  public AbfahrtResultSuccess(ConnectionPoint abAn, ConnectionPoint richtung, long strandTimeMilis, long storageId, boolean isDepartue) {
    _abAn = abAn;
    _richtung = richtung;
    _storageId = storageId;
    _initialQueryTimeMilis = strandTimeMilis;
    _isDepartue = isDepartue;
  }

  public LinkedList<JourneyTransportSTB> getJourneys() {
    return _journeys;
  }

  public void addJourneysSTB(Collection<JourneyTransportSTB> trainList, boolean saveToDb, int productFilter, Context context) {
    for (JourneyTransportSTB dxTrain : trainList) {
      _journeys.add(dxTrain);
      if (saveToDb) {
        // Each insert receives the id held so far, which is -1 on the first call for a new result,
        // and the id it returns replaces it.
        _storageId = ConnectionHistory.getInstance().insertHistorySTB(dxTrain, _abAn, _richtung, productFilter, _isDepartue, _initialQueryTimeMilis, _storageId, context);
      }
    }
  }

  public ConnectionPoint getAbAn() {
    return _abAn;
  }

  public ConnectionPoint getRichtung() {
    return _richtung;
  }

  public GregorianCalendar getInitialDateTime() {
    // Shows the stored instant in Zurich local time, whatever the device's time zone.
    GregorianCalendar gCal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
    gCal.setTimeInMillis(_initialQueryTimeMilis);
    return gCal;
  }

  public long getStorageId() {
    return _storageId;
  }

  public boolean isDepartue() {
    return _isDepartue;
  }

}
