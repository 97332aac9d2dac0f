package ch.sbb.mobile.android.lib.timetable.connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Line Information: Service days and list of Info objects
 * Calls can be triggered from JourneyTransport-Object
 */
public class Line implements Serializable {
    private static final long serialVersionUID = -8248653283772160187L;
    private List<ServiceDays> mServiceDays = new ArrayList<>();
    private final List<Info> mInfos = new LinkedList<>();
    /**
     * Must be set before the delay and stop queries below, since they call through it without a
     * null check.
     */
    private JourneyTransport mJourney;

    public void setJourney(JourneyTransport aJourney) {
        mJourney = aJourney;
    }

    public List<Info> getInfoList() {
        return mInfos;
    }

    public JourneyTransport getJourney() {
        return mJourney;
    }

    public void addServiceDays(ServiceDays aServiceDays) {
        mServiceDays.add(aServiceDays);
    }

    public List<ServiceDays> getServiceDays() {
        return mServiceDays;
    }

    public boolean isDelayed() {
        return mJourney.hasDelays();
    }

    public boolean hasPlatformChange() {
        return mJourney.hasPlatformChange();
    }

    /**
     * Recomputed on every call from the journey's current stops.
     */
    public List<String> getPassageStops() {
        return mJourney.getPassageStops();
    }

    public boolean hasPassageStops() {
        return getPassageStops().size() > 0;
    }

    public List<String> getNewStops() {
        return mJourney.getNewStops();
    }

    public boolean hasNewStops() {
        return getNewStops().size() > 0;
    }

    /**
     * Service days of a Line
     */
    public static class ServiceDays implements Serializable {
        private static final long serialVersionUID = -2548489781567015056L;
        // region valid from
        public int from = -1;
        //region valid to
        public int to = -1;
        //textual description of the regular service days
        public String regularServiceDays;
        // textual description of the irregular service days
        public String irregularServiceDays;
    }
}
