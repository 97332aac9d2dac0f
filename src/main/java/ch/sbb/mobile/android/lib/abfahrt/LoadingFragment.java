/*
 * Shows the main layout as a placeholder while it rebuilds one journey from string arguments and
 * starts the line-information query for it. The time, train number, cycle, station name, external
 * id and coordinates become a base date, a TransportHandler and a Stop around an SBBStation, all
 * set on a JourneyTransportSTB. QueryLineInformationTaskSTB then loads that journey, and its
 * result opens the line-information screen.
 */
package ch.sbb.mobile.android.lib.abfahrt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.com.TransportHandler;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.util.GregorianCalendar;

public class LoadingFragment extends Fragment {
  String mTime;
  String mExternalId;
  String mName;
  String mLocationX;
  String mLocationY;
  String mTNr;
  String mCycle;
  String mPuic;
  AbstractTabFragmentActivity mActivity;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.main_activity, container, false);
    Bundle arguments = getArguments();
    mTime = arguments.getString("lineinfoTime");
    // The external id arrives with "#" written as "%23", which is turned back into "#" here. If
    // the argument is absent, getString gives null and replace throws NullPointerException.
    mExternalId = arguments.getString("lineinfoExternalId").replace("%23", "#");
    mName = arguments.getString("lineinfoName");
    mLocationX = arguments.getString("lineinfoLocationX");
    mLocationY = arguments.getString("lineinfoLocationY");
    mTNr = arguments.getString("lineinfoTNr");
    mCycle = arguments.getString("lineinfoCycle");
    mPuic = arguments.getString("lineinfoPuic");


    // The query task needs the host as an AbstractTabFragmentActivity to show dialogs and start
    // the result fragment, so any other host type fails this cast.
    mActivity = (AbstractTabFragmentActivity) getActivity();
    GregorianCalendar cal = new GregorianCalendar();
    // lineinfoTime must be a decimal string of epoch milliseconds. Non-numeric text throws
    // NumberFormatException, and a missing value fails as well.
    cal.setTimeInMillis(Long.valueOf(mTime));
    TransportHandler th = new TransportHandler(mTNr, mPuic, mCycle);
    JourneyTransportSTB journey = new JourneyTransportSTB(true);
    journey.setBaseDate(cal);
    journey.setTransportHandler(th);
    Stop mainStop = new Stop();
    SBBStation connectionPoint = new SBBStation(mName, mExternalId);
    connectionPoint.setLocation(new WrappedLocation(mLocationX, mLocationY));
    mainStop.setConnectionPoint(connectionPoint);
    journey.setMainStop(mainStop);

    // Goes through createInstance, so any earlier line-info query still held there is cancelled
    // first. Passing true makes the main stop the from end of the displayed line.
    QueryLineInformationTaskSTB.createInstance(journey, true, mActivity).execute(new Void[0]);

    return view;
  }


}
