/*
 * Holds a journey as a JourneyTransport extended with a base date, a main stop to highlight,
 * first- and second-class utilization and a list of Info items. queryLineInformation combines the
 * main stop, the base date and the departure flag fixed at construction into a JourneyRequestPost
 * and returns the Line from its answer. setMainStop must therefore be called before it, and
 * usually setBaseDate as well.
 */
package ch.sbb.mobile.android.lib.abfahrt.journey;

import android.content.Context;

import ch.sbb.mobile.android.lib.com.JourneyRequestPost;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.Line;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;

import java.io.IOException;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Specialized for STB calls. It stores as well the main stop and an
 * STB specific list of information.
 * 
 */
public class JourneyTransportSTB extends JourneyTransport {
    private static final long serialVersionUID = 3487757252582133692L;
    /**
     * Passed unchanged into the line request by queryLineInformation.
     */
    GregorianCalendar _baseDate;
    Stop mainStop; // Der Zug, der gefragt worden ist und daher hervorgehoben
                   // werden soll
    Stop.Utilization _utilizationFirst = Stop.Utilization.UNKNOWN;
    /**
     * Both utilization values stay UNKNOWN until their setter supplies a value.
     */
    Stop.Utilization _utilizationSecond = Stop.Utilization.UNKNOWN;
    /**
     * Starts empty and is never replaced; getInfoListPrioritySorted sorts this same list.
     */
    List<Info> _infos = new LinkedList<Info>();
    /**
     * Fixed at construction and passed unchanged as the departure flag to JourneyRequestPost.
     */
    final boolean isDeparture;

    public JourneyTransportSTB(final boolean isDeparture) {
        this.isDeparture = isDeparture;
    }

    /**
     * @return Liste der Infos in Prioritaet sortiert. Achtung: Reihenfolge nicht
     *         moeglicherweise nicht mehr sauber!!
     */
    public List<Info> getInfoListPrioritySorted() {
        // Sorts the stored list in place by Info's natural ordering and returns it without a copy,
        // so callers see and can change the internal list, and each call sorts it again.
        Collections.sort(_infos);

        return _infos;
    }

    public GregorianCalendar getBaseDate() {
        return _baseDate;
    }

    public void setBaseDate(final GregorianCalendar _baseDate) {
        this._baseDate = _baseDate;
    }

    public Stop getMainStop() {
        return mainStop;
    }

    public void setMainStop(final Stop mainStop) {
        this.mainStop = mainStop;
    }

    public Stop.Utilization getUtilizationFirst() {
        return _utilizationFirst;
    }

    public void setUtilizationFirst(final Stop.Utilization firstClassUtilization) {
        _utilizationFirst = firstClassUtilization;
    }

    public Stop.Utilization getUtilizationSecond() {
        return _utilizationSecond;
    }

    public void setUtilizationSecond(final Stop.Utilization secondClassUtilization) {
        _utilizationSecond = secondClassUtilization;
    }

    @Override
    public Line queryLineInformation(Context ctx) throws IOException, SBBServiceException {
        // Precondition: a main stop whose connection point is an SBBStation, because the request
        // needs that station's external id; anything else is rejected with an SBBServiceException
        // before any request is built.
        if (getMainStop() == null || getMainStop().getConnectionPoint() == null
                || !(getMainStop().getConnectionPoint() instanceof SBBStation)) {
            throw new SBBServiceException("Error 205");
        }
        SBBStation mainStation = (SBBStation) getMainStop().getConnectionPoint();
        // The request combines the transport handler, base date, station external id and departure
        // flag; an IOException or SBBServiceException from it propagates to the caller, and the
        // answer's Line is returned as is.
        JourneyRequestPost post = new JourneyRequestPost(ctx, this.getTransportHandler(), _baseDate,
                mainStation.getExternalId(), isDeparture);
        return post.getAnswer().getLine();
    }
}
