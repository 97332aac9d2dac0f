/*
 * Holds candidate lists for the from, to and via points of a Query after location lookup and turns
 * them into direct query updates or choices for the user. calculateOpenChoices writes each side
 * whose list is a single ConnectionPointElement straight into the query and wraps every other list
 * in an OpenChoice. Callers then set a selected point on each open choice and call
 * generateNewQuery, which copies those selections into the same Query object and returns it. The
 * from list must be set before calculateOpenChoices; to and via may stay null.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import ch.sbb.mobile.android.lib.com.LocationQueryAnswer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ConnectionResult specify object
 */
public class ResultSpecify implements IResult, Serializable {
    private static final long serialVersionUID = -4138462734893883294L;
    /**
     * Filled only by calculateOpenChoices; each call appends, so calling it twice duplicates
     * entries.
     */
    private final List<OpenChoice> _openChoices = new ArrayList<OpenChoice>();
    private List<LocationQueryAnswer.ResultElement> _fromChoice;
    private List<LocationQueryAnswer.ResultElement> _toChoice;
    private List<LocationQueryAnswer.ResultElement> _viaChoice;
    /**
     * Shared Query that both calculateOpenChoices and generateNewQuery change in place.
     */
    private final Query _query;

    public ResultSpecify(Query _query) {
        this._query = _query;
    }

    /**
     * Set from Choice-Elements
     */
    public void setFromChoice(List<LocationQueryAnswer.ResultElement> _fromChoice) {
        this._fromChoice = _fromChoice;
    }

    /**
     * Set the exact from-point
     */
    public void setFrom(ConnectionPoint _from) {
        // Wraps the point as a one-element list so calculateOpenChoices resolves it without asking
        // the user. Example: setFrom(station) followed by calculateOpenChoices calls
        // query.setFrom(station) and adds no choice.
        List<LocationQueryAnswer.ResultElement> temp = new ArrayList<LocationQueryAnswer.ResultElement>();
        temp.add(new LocationQueryAnswer.ConnectionPointElement(_from));
        this._fromChoice = temp;
    }

    /**
     * Set to Choice-Elements
     */
    public void setToChoice(List<LocationQueryAnswer.ResultElement> _toChoice) {
        this._toChoice = _toChoice;
    }

    /**
     * Set destination
     */
    public void setTo(ConnectionPoint _to) {
        List<LocationQueryAnswer.ResultElement> temp = new ArrayList<LocationQueryAnswer.ResultElement>();
        temp.add(new LocationQueryAnswer.ConnectionPointElement(_to));
        this._toChoice = temp;
    }

    /**
     * Set via Choice-Elements
     */
    public void setViaChoice(List<LocationQueryAnswer.ResultElement> _viaChoice) {
        this._viaChoice = _viaChoice;
    }

    /**
     * Set the exact via-point
     */
    public void setVia(ConnectionPoint _via) {
        List<LocationQueryAnswer.ResultElement> temp = new ArrayList<LocationQueryAnswer.ResultElement>();
        temp.add(new LocationQueryAnswer.ConnectionPointElement(_via));
        this._viaChoice = temp;
    }

    /**
     * Calculate open choices can be solved or asked to the user
     */
    public void calculateOpenChoices() {
        // A null from list throws here, while a single non-point element, an empty list or several
        // candidates all become a FromChoice.
        if (_fromChoice.size() == 1 && _fromChoice.get(0) instanceof LocationQueryAnswer.ConnectionPointElement) {
            LocationQueryAnswer.ConnectionPointElement cpElem = (LocationQueryAnswer.ConnectionPointElement) _fromChoice.get(0);
            _query.setFrom(cpElem.getConnectionPoint());
        } else {
            _openChoices.add(new FromChoice(_fromChoice));
        }

        // Null means no destination was given, so neither a query update nor a choice is made.
        if (_toChoice != null) {
            if (_toChoice.size() == 1 && _toChoice.get(0) instanceof LocationQueryAnswer.ConnectionPointElement) {
                LocationQueryAnswer.ConnectionPointElement cpElem = (LocationQueryAnswer.ConnectionPointElement) _toChoice.get(0);
                _query.setTo(cpElem.getConnectionPoint());
            } else {
                _openChoices.add(new ToChoice(_toChoice));
            }
        }

        if (_viaChoice != null) {
            if (_viaChoice.size() == 1 && _viaChoice.get(0) instanceof LocationQueryAnswer.ConnectionPointElement) {
                LocationQueryAnswer.ConnectionPointElement cpElem = (LocationQueryAnswer.ConnectionPointElement) _viaChoice.get(0);
                _query.setVia(cpElem.getConnectionPoint());
            } else {
                _openChoices.add(new ViaChoice(_viaChoice));
            }
        }
    }

    public List<OpenChoice> getOpenChoices() {
        return _openChoices;
    }

    /**
     * Apply the selected points to the query
     *
     * @return the updated query
     */
    public Query generateNewQuery() {
        // Choices left without a selection keep the query's field as it was; the subclass type
        // decides which field is written.
        for (OpenChoice next : _openChoices) {
            if (next.getSelectedPoint() != null) {
                if (next instanceof FromChoice) {
                    _query.setFrom(next.getSelectedPoint());
                } else if (next instanceof ToChoice) {
                    _query.setTo(next.getSelectedPoint());
                } else if (next instanceof ViaChoice) {
                    _query.setVia(next.getSelectedPoint());
                }
            }
        }
        return _query;
    }

    /**
     * FromChoice, ToChoice and ViaChoice add no behaviour; their type alone tells generateNewQuery
     * which query field to set.
     */
    public static class FromChoice extends OpenChoice {
        private static final long serialVersionUID = 1886998994927486480L;

        public FromChoice(List<LocationQueryAnswer.ResultElement> list) {
            super(list);
        }

    }

    public static class ToChoice extends OpenChoice {
        private static final long serialVersionUID = 9145551269596247725L;

        public ToChoice(List<LocationQueryAnswer.ResultElement> list) {
            super(list);
        }
    }

    public static class ViaChoice extends OpenChoice {
        private static final long serialVersionUID = -5515672389903024824L;

        public ViaChoice(List<LocationQueryAnswer.ResultElement> list) {
            super(list);
        }
    }

    public static abstract class OpenChoice implements Serializable {
        private static final long serialVersionUID = -1060383053800752983L;
        /**
         * Stored as passed in, not copied.
         */
        private final List<LocationQueryAnswer.ResultElement> _list;
        /**
         * Null until a caller picks a point; generateNewQuery skips the choice while it is null.
         */
        private ConnectionPoint _selectedPoint;

        public OpenChoice(List<LocationQueryAnswer.ResultElement> list) {
            this._list = list;
        }

        public List<LocationQueryAnswer.ResultElement> getList() {
            return _list;
        }

        public void setSelectedPoint(ConnectionPoint anItem) {
            this._selectedPoint = anItem;
        }

        public ConnectionPoint getSelectedPoint() {
            return _selectedPoint;
        }
    }
}
