/*
 * Models one ride leg of a connection: the ordered stops it serves, descriptive attributes that
 * are each filled once, and flags for disruption states. Callers fill it through the set-once
 * attribute setters, the flag setters and getPassList(), whose list is handed out directly and
 * filled in place. Readers then derive summaries by walking that stop list: utilization maxima,
 * delay and platform-change checks, and lists of skipped or added stop names. queryLineInformation
 * uses the departure stop and the stored TransportHandler to fetch line details, so the handler
 * must be set before it is called.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.content.Context;

import ch.sbb.mobile.android.lib.com.JourneyRequestPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.com.TransportHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A transport part of a Journey.
 * Contains the list of stops that are part of the ride.
 */
public class JourneyTransport extends Journey {

    // these String constants are used as keys for the formatted name attributes
    public static final String FORMATTED_NAME_VMALANG_LINIE = "2";
    public static final String FORMATTED_NAME_VMAKURZ_LINIE = "4";
    public static final String FORMATTED_NAME_VMAKURZ = "1";
    /**
     * Stops in the order they were added; the departure utilization getters treat index 0 as the
     * departure stop.
     */
    private final List<Stop> mStops = new LinkedList<Stop>();
    private JourneyAttribute mLineAttribute;
    private JourneyAttribute mNumberAttribute;
    private JourneyAttribute mCategoryAttribute;
    private JourneyAttribute mDirectionAttribute;
    private JourneyAttribute mOperatorAttribute;
    private JourneyAttribute mAdministrationAttribute;

    /**
     * Formatted names keyed by type string; each key keeps the first non-null attribute stored
     * under it.
     */
    private Map<String, JourneyAttribute> mNameFormattedAttribute = new HashMap<String, JourneyAttribute>();
    /**
     * Info attributes keyed by type; a null type is stored under the empty string.
     */
    private Map<String, JourneyAttribute> mInfoAttribute = new HashMap<String, JourneyAttribute>();
    private TransportHandler mTransportHandler;

    /**
     * Disruption flags start false and can only be raised, since no method clears them; being
     * package-private, same-package code can also write them directly.
     */
    boolean mPartialFailure = false;
    boolean mFailure = false;
    boolean mNew = false;
    boolean mAdditional = false;
    boolean mReplacement = false;
    boolean mRedirection = false;
    boolean mRedirectionNew = false;
    boolean mRedirectionPassage = false;

    private static final long serialVersionUID = 4786551283798274537L;

    /**
     * Read and written only through the synchronized accessors, so a value set on one thread is
     * visible on another.
     */
    private String mSerializationKey;

    /**
     * Set-once: the first non-null value wins and later calls are ignored, while passing null
     * leaves the field empty for a later call to fill. The other single-attribute setters follow
     * the same rule.
     */
    public void setLineAttribute(JourneyAttribute anAttr) {
        if (mLineAttribute != null) return;
        mLineAttribute = anAttr;
    }

    public void setNumberAttribute(JourneyAttribute anAttr) {
        if (mNumberAttribute != null) return;
        mNumberAttribute = anAttr;
    }

    public void setCategoryAttribute(JourneyAttribute anAttr) {
        if (mCategoryAttribute != null) return;
        mCategoryAttribute = anAttr;
    }

    public void setDirectionAttribute(JourneyAttribute anAttr) {
        if (mDirectionAttribute != null) return;
        mDirectionAttribute = anAttr;
    }

    public void setOperatorAttribute(JourneyAttribute anAttr) {
        if (mOperatorAttribute != null) return;
        mOperatorAttribute = anAttr;
    }

    public void setAdministrationAttribute(JourneyAttribute _administrationAttribute) {
        if (mAdministrationAttribute != null) return;
        this.mAdministrationAttribute = _administrationAttribute;
    }

    /**
     * Same set-once rule applied per key: a type already mapped to a non-null attribute keeps it.
     */
    public void setNameFormattedAttribute(JourneyAttribute anAttr, String type) {
        if (mNameFormattedAttribute.get(type) != null) return;
        mNameFormattedAttribute.put(type, anAttr);
    }

    public void setInfoAttribute(JourneyAttribute anAttr, String type) {
        // Null becomes the empty-string key, so an attribute stored with a null type must be
        // looked up with "" rather than null.
        if (type == null)
            type = "";
        if (mInfoAttribute.get(type) != null) return;
        mInfoAttribute.put(type, anAttr);
    }

    /**
     * Returns the live list, not a copy; adding to it changes every derived result below.
     */
    public List<Stop> getPassList() {
        return mStops;
    }

    public void setTransportHandler(TransportHandler aTransportHandler) {
        mTransportHandler = aTransportHandler;
    }

    public TransportHandler getTransportHandler() {
        return mTransportHandler;
    }

    public JourneyAttribute getCategoryAttribute() {
        return mCategoryAttribute;
    }

    public JourneyAttribute getDirectionAttribute() {
        return mDirectionAttribute;
    }

    public JourneyAttribute getLineAttribute() {
        return mLineAttribute;
    }

    public JourneyAttribute getNumberAttribute() {
        return mNumberAttribute;
    }

    public JourneyAttribute getOperatorAttribute() {
        return mOperatorAttribute;
    }

    public JourneyAttribute getAdministrationAttribute() {
        return mAdministrationAttribute;
    }

    private JourneyAttribute getNameFormattedAttribute(String type) {
        return mNameFormattedAttribute != null ? mNameFormattedAttribute.get(type) : null;
    }

    public JourneyAttribute getInfoAttribute(String type) {
        return mInfoAttribute.get(type);
    }

    /**
     * Scans all stops, skipping UNKNOWN, and keeps the first-class level with the highest
     * getValue(); on a tie the earlier stop's level stays. No stops, or only UNKNOWN entries, give
     * UNKNOWN. Example: stops reporting UNKNOWN, then a level with value 2, then one with value 1
     * yield the value-2 level, provided 2 exceeds UNKNOWN's value, which is the starting maximum.
     */
    public Stop.Utilization getMaxFirstUtilization() {
        Stop.Utilization maxUtilization = Stop.Utilization.UNKNOWN;

        for (Stop theStop : mStops) {
            if (theStop.getUtilizationFirstClass() != Stop.Utilization.UNKNOWN
                    && theStop.getUtilizationFirstClass().getValue() > maxUtilization.getValue()) {
                maxUtilization = theStop.getUtilizationFirstClass();
            }
        }

        return maxUtilization;
    }

    /**
     * Reads the first stop only; an empty list gives UNKNOWN.
     */
    public Stop.Utilization getDepartureFirstUtilization() {
        return mStops != null && mStops.size() > 0 ? mStops.get(0).getUtilizationFirstClass() : Stop.Utilization.UNKNOWN;
    }

    public Stop.Utilization getDepartureSecondUtilization() {
        return mStops != null && mStops.size() > 0 ? mStops.get(0).getUtilizationSecondClass() : Stop.Utilization.UNKNOWN;
    }

    @Override
    public boolean isPartialFailure() {
        return mPartialFailure;
    }

    public void setPartialFailure() {
        mPartialFailure = true;
    }

    @Override
    public boolean isFailure() {
        return mFailure;
    }

    public void setFailure() {
        mFailure = true;
    }

    @Override
    public boolean isNew() {
        return mNew;
    }

    public void setNew() {
        mNew = true;
    }

    @Override
    public boolean isAdditional() {
        return mAdditional;
    }

    public void setAdditional() {
        mAdditional = true;
    }

    @Override
    public boolean isReplacement() {
        return mReplacement;
    }

    public void setReplacement() {
        mReplacement = true;
    }

    @Override
    public boolean isRedirection() {
        return mRedirection;
    }

    public void setRedirection() {
        mRedirection = true;
    }

    public boolean isRedirectionNew() {
        return mRedirectionNew;
    }

    public void setRedirectionNew() {
        mRedirectionNew = true;
    }

    public boolean isRedirectionPassage() {
        return mRedirectionPassage;
    }

    public void setRedirectionPassage() {
        mRedirectionPassage = true;
    }

    @Override
    public boolean hasPassageStops() {
        // Builds the full de-duplicated name list just to test whether it is empty.
        return getPassageStops().size() > 0;
    }

    @Override
    public boolean hasNewStops() {
        return getNewStops().size() > 0;
    }

    /**
     * Returns true at the first stop with a non-null changed arrival or departure date.
     */
    public boolean hasDelays() {
        for (Stop next : mStops) {
            if (next.getChangedArrivalDate() != null || next.getChangedDepartureDate() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPlatformChange() {
        for (Stop next : mStops) {
            if (next.getChangedArrivalPlatform() != null || next.getChangedDeparturePlatform() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the names of passage stops in first-seen order, dropping repeated names; contains()
     * makes this quadratic in the stop count. Example: passage stops A, B, A give [A, B].
     */
    public List<String> getPassageStops() {
        List<String> passageStops = new ArrayList<>(); //No duplicates
        for (Stop stop : mStops) {
            if (stop.isPassage()) {
                String notServedStation = stop.getConnectionPoint().getName();
                if (!passageStops.contains(notServedStation)) {
                    passageStops.add(notServedStation);
                }
            }
        }
        return passageStops;
    }

    /**
     * Same scheme as getPassageStops, applied to stops flagged as new.
     */
    public List<String> getNewStops() {
        List<String> additionalStations = new ArrayList<>(); //No duplicates
        for (Stop stop : mStops) {
            if (stop.isNew()) {
                String newStops = stop.getConnectionPoint().getName();
                if (!additionalStations.contains(newStops)) {
                    additionalStations.add(newStops);
                }
            }
        }
        return additionalStations;
    }

    /**
     * Second-class counterpart of getMaxFirstUtilization, with the same skipping and tie rules.
     */
    public Stop.Utilization getMaxSecondUtilization() {
        Stop.Utilization maxUtilization = Stop.Utilization.UNKNOWN;

        for (Stop theStop : mStops) {
            if (theStop.getUtilizationSecondClass() != Stop.Utilization.UNKNOWN && theStop.getUtilizationSecondClass().getValue() > maxUtilization.getValue()) {
                maxUtilization = theStop.getUtilizationSecondClass();
            }
        }

        return maxUtilization;
    }

    /**
     * Queries the line information of this journey, starting at its departure
     *
     * @param ctx Context
     * @return A line object consisting of service days and info messages
     */
    public Line queryLineInformation(Context ctx) throws IOException, SBBServiceException {
        // The cast requires the departure point to be an SBBStation; any other ConnectionPoint
        // type throws ClassCastException here.
        SBBStation depStation = (SBBStation) this.getDeparture().getConnectionPoint();
        // The request is keyed by the departure date and the station's external id and sent
        // through the TransportHandler set earlier; the declared IOException and
        // SBBServiceException propagate to the caller.
        JourneyRequestPost request = new JourneyRequestPost(ctx, this.getTransportHandler(), getDeparture().getDepartureDate().get(), depStation.getExternalId(), true);
        return request.getAnswer().getLine();
    }

    public synchronized void setSerializationKey(String serializationKey) {
        this.mSerializationKey = serializationKey;
    }

    public synchronized String getSerializationKey() {
        return this.mSerializationKey;
    }

    public String getTrainText(final String type) {
        // Returns the normal text of the attribute stored for this type, or an empty string when
        // none is stored.
        return getNameFormattedAttribute(type) != null ?
                getNameFormattedAttribute(type).getNormal()
                : "";
    }

    @Override
    public boolean isOevNaviJourney() {
        return false;
    }
}
