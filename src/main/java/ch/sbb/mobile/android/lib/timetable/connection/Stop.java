/*
 * Serializable data for one stop of a connection. It holds the connection point, scheduled and
 * changed arrival and departure times and platforms, per-class utilization, a status string, free
 * text, a realtime flag, accessibility values and an optional formation. Apart from the status
 * predicates and isRelevant, each method only stores or returns a field, and no setter checks its
 * argument.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import ch.sbb.mobile.android.lib.util.WrappedDateTime;

import java.io.Serializable;

public class Stop implements Serializable {

	/**
	 * getValue runs from 0 for UNKNOWN up to 3 for VERY_HIGH, in declaration order.
	 */
	public static enum Utilization {
		UNKNOWN(0), LOW_TO_MEDIUM(1), HIGH(2), VERY_HIGH(3);

		private final int mValue;

		private Utilization(int value) {
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	private static final long serialVersionUID = 7693022496002847653L;
	private WrappedDateTime mArrivalDate;
	private String mArrivalPlatform;
	private ConnectionPoint mConnectionPoint;
	private WrappedDateTime mDepartureDate;
	private String mDeparturePlatform;
	/**
	 * Both classes start as UNKNOWN, so the getters return null only if null is set explicitly.
	 */
	private Utilization mUtilizationFirstClass = Utilization.UNKNOWN;
	private Utilization mUtilizationSecondClass = Utilization.UNKNOWN;
	/**
	 * Read only through the predicates below, which compare exact strings; a null status makes
	 * every one of them false.
	 */
	private String mStatus;
	private String mFreeText;
	/**
	 * The changed platforms and times stay null until set and are kept apart from the scheduled
	 * values.
	 */
	private String mChangedArrivalPlatform;
	private String mChangedDeparturePlatform;
	private WrappedDateTime mChangedArrivalDate;
	private WrappedDateTime mChangedDepartureDate;
	private boolean mIsRealtimeStop = false;
    /**
     * Both access values stay 0 until set.
     */
    private int mArrivalHandicappedAccess;
    private int mDepartureHandicappedAccess;
    private ConnectionFormation mFormation;

	public WrappedDateTime getArrivalDate() {
		return mArrivalDate;
	}

	public String getArrivalPlatform() {
		return mArrivalPlatform;
	}

	public WrappedDateTime getDepartureDate() {
		return mDepartureDate;
	}

	public String getDeparturePlatform() {
		return mDeparturePlatform;
	}

	public ConnectionPoint getConnectionPoint() {
		return mConnectionPoint;
	}

	public void setArrivalDate(WrappedDateTime arrivalDate) {
		this.mArrivalDate = arrivalDate;
	}

	public void setArrivalPlatform(String arrivalPlatform) {
		this.mArrivalPlatform = arrivalPlatform;
	}

	public void setConnectionPoint(ConnectionPoint connectionPoint) {
		this.mConnectionPoint = connectionPoint;
	}

	public void setDepartureDate(WrappedDateTime departureDate) {
		this.mDepartureDate = departureDate;
	}

	public void setDeparturePlatform(String departurePlatform) {
		this.mDeparturePlatform = departurePlatform;
	}

	/**
	 * @return the mUtilizationFirstClass
	 */
	public Utilization getUtilizationFirstClass() {
		return mUtilizationFirstClass;
	}

	/**
	 * @return the mUtilizationSecondClass
	 */
	public Utilization getUtilizationSecondClass() {
		return mUtilizationSecondClass;
	}

	/**
	 * @param utilizationFirstClass
	 *            the mUtilizationFirstClass to set
	 */
	public void setUtilizationFirstClass(Utilization utilizationFirstClass) {
		mUtilizationFirstClass = utilizationFirstClass;
	}

	/**
	 * @param utilizationSecondClass
	 *            the mUtilizationSecondClass to set
	 */
	public void setUtilizationSecondClass(Utilization utilizationSecondClass) {
		mUtilizationSecondClass = utilizationSecondClass;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public void setFreeText(String freeText) {
		mFreeText = freeText;
	}

	/**
	 * @return the freeText
	 */
	public String getFreeText() {
		return mFreeText;
	}

	/**
	 * @return whether the stop has a failure at departure
	 */
	public boolean isFailureAtDep() {
		// PARTIAL_FAILURE counts at both ends, while the _AT_DEP and _AT_ARR forms each count at
		// one end only; FAILURE matches neither partial check.
		return "PARTIAL_FAILURE".equals(mStatus) || "PARTIAL_FAILURE_AT_DEP".equals(mStatus);
	}

	/**
	 * @return whether the stop has a failure at arrival
	 */
	public boolean isFailureAtArr() {
		return "PARTIAL_FAILURE".equals(mStatus) || "PARTIAL_FAILURE_AT_ARR".equals(mStatus);
	}

	/**
	 * @return whether the stop has failed
	 */
	public boolean isFailure() {
		return "FAILURE".equals(mStatus);
	}
	
	/**
	 * @return whether the stop is only passed
	 */
	public boolean isPassage() {
		return "PASSAGE".equals(mStatus);
	}
	
	/**
	 * @return whether the stop is new
	 */
	public boolean isNew() {
		return "NEW".equals(mStatus);
	}

	public String getChangedArrivalPlatform() {
		return mChangedArrivalPlatform;
	}

	public String getChangedDeparturePlatform() {
		return mChangedDeparturePlatform;
	}

	public void setChangedArrivalPlatform(String changedArrivalPlatform) {
		this.mChangedArrivalPlatform = changedArrivalPlatform;
	}

	public void setChangedDeparturePlatform(String changedDeparturePlatform) {
		this.mChangedDeparturePlatform = changedDeparturePlatform;
	}

	public void setChangedArrivalDate(WrappedDateTime changedArrivalDate) {
		this.mChangedArrivalDate = changedArrivalDate;
	}

	public void setChangedDepartureDate(WrappedDateTime changedDepartureDate) {
		this.mChangedDepartureDate = changedDepartureDate;
	}

	public WrappedDateTime getChangedArrivalDate() {
		return mChangedArrivalDate;
	}

	public WrappedDateTime getChangedDepartureDate() {
		return mChangedDepartureDate;
	}

	public boolean isRelevant() {
		// Only the scheduled dates are checked, so a stop that has only changed times is not
		// relevant.
		return mDepartureDate != null || mArrivalDate != null;
	}

    /**
     * Sets whether the stop is part of realtime info.
     * @param isRealtime - whether or not the stop is part of realtime info
     * @return the given value
     **/
    public boolean setIsRealtimeStop(final boolean isRealtime) {
        // Returning the argument lets a caller set the flag and use the value in one expression.
        this.mIsRealtimeStop = isRealtime;
        return isRealtime;
    }

    /**
     * @return whether the stop is part of realtime info
     **/
    public boolean isRealtimeStop() {
        return mIsRealtimeStop;
    }

    public void setArrivalHandicappedAccess(final int handicappedAccess){
        mArrivalHandicappedAccess = handicappedAccess;
    }

    public void setDepartureHandicappedAccess(final int handicappedAccess){
        mDepartureHandicappedAccess = handicappedAccess;
    }

    @SuppressWarnings("unused")
    public int getArrivalHandicappedAccess() {
        return mArrivalHandicappedAccess;
    }

    @SuppressWarnings("unused")
    public int getDepartureHandicappedAccess() {
        return mDepartureHandicappedAccess;
    }

    public void setFormation(ConnectionFormation formation){
        mFormation = formation;
    }

    public ConnectionFormation getFormation(){
        return mFormation;
    }

    public boolean hasFormation(){
        // False until setFormation receives a non-null value.
        return mFormation != null;
    }
}
