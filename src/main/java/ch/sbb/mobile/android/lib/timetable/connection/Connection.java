/*
 * Holds one timetable connection: an ordered list of journeys plus flags, price details,
 * service-day texts and a ticket URL that a caller fills in through setters. Most derived answers
 * come from walking the journey list. The departure and arrival stops are looked up once and then
 * cached. Flag queries return true as soon as any journey reports the condition. Utilization and
 * info queries fold over the transport journeys.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import ch.sbb.mobile.android.lib.util.Duration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a (Plan)-"Verbindung".
 */
public class Connection implements Serializable{

	private static final long serialVersionUID = 3675360380116640807L;
	private final String mId;
	private String mTktUrl;
	private GregorianCalendar mDate;
	private Duration mDuration;
	private int mNumTransfers;
	private boolean mHasTransferWarning, mHasWarning, mIsAlternative, mHasDelayInfo;
	/**
	 * Final builders that collect service-day lines appended by the add methods. They are never
	 * reset, so the texts only grow.
	 */
	private final StringBuilder mRegularServiceDaysText, mIrregularServiceDaysText;
	private final List<Journey> mJourneys;
	/**
	 * Filled lazily by getDepartureStop and getArrivalStop and never cleared. Journeys added after
	 * the first lookup do not change the cached stops.
	 */
	private Stop mCachedDeparture, mCachedArrival;
	private String mPreisInfo;
	private boolean mHasSparbillette;
	private String mReconCtx;
	private String mSerializationKey;

	/**
	 * 
	 * @param	id	identifier of this connection
	 */
	public Connection(String id) {
		// The builders and journey list are created here, so the add methods and getJourneyList
		// never see null. The live list returned by getJourneyList is how callers add journeys.
		mRegularServiceDaysText = new StringBuilder();
		mIrregularServiceDaysText = new StringBuilder();
		mJourneys = new LinkedList<Journey>();
		mHasSparbillette = false;
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setTktUrl(String url) {
		mTktUrl = url;
	}
	public String getTktUrl() {
		return mTktUrl;
	}
	/**
	 * returns a String escaped to embed into an XML file
	 */
	public String getTktUrlEncoded() {
		// Only "&" is escaped; a null URL throws here. Example: "a?x=1&y=2" becomes
		// "a?x=1&amp;y=2".
		return mTktUrl.replace("&", "&amp;");
	}

	public void setHasTransferWarning(boolean hasTransferWarning) {
		mHasTransferWarning = hasTransferWarning;
	}
	public void setHasWarning(boolean hasWarning) {
		mHasWarning = hasWarning;
	}
	public void setHasDelayInfo(boolean hasDelayInfo) {
		mHasDelayInfo = hasDelayInfo;
	}
	public void setIsAlternative(boolean isAlternative) {
		mIsAlternative = isAlternative;
	}

	public boolean hasTransferWarning() {
		return mHasTransferWarning;
	}
	public boolean hasWarning() {
		return mHasWarning;
	}
	public boolean isAlternative() {
		return mIsAlternative;
	}
	public boolean hasDelayInfo() {
		return mHasDelayInfo;
	}



	public GregorianCalendar getDate() {
		return mDate;
	}
	public void setDate(GregorianCalendar date) {
		this.mDate=date;
	}
	public Duration getDuration() {
		return mDuration;
	}
	public void setDuration(Duration duration) {
		this.mDuration=duration;
	}

	public int getNumTransfers(){
		return mNumTransfers;
	}
	public void setNumTransfers(int numTransfers) {
		this.mNumTransfers = numTransfers;
	}


	public String getIrregularServiceDaysText() {
		return mIrregularServiceDaysText.toString();
	}
	public String getRegularServiceDaysText() {
		return mRegularServiceDaysText.toString();
	}
	public void addIrregularServiceDaysText(String irregularServiceDaysText) {
		// Lines are joined with a newline only between entries: adding "A" then "B" gives "A\nB".
		// An empty first entry leaves the length at 0, so the next entry gets no leading newline.
		if(mIrregularServiceDaysText.length()>0) {
			mIrregularServiceDaysText.append("\n").append(irregularServiceDaysText);
		}
		else {
			mIrregularServiceDaysText.append(irregularServiceDaysText);
		}
	}
	public void addRegularServiceDaysText(String regularServiceDaysText) {
		if(mRegularServiceDaysText.length()>0) {
			mRegularServiceDaysText.append("\n").append(regularServiceDaysText);
		}
		else {
			mRegularServiceDaysText.append(regularServiceDaysText);
		}
	}


	public Stop getFirstStop() {
		// Throws IndexOutOfBoundsException when no journeys have been added. getLastStop behaves
		// the same way.
		return mJourneys.get(0).getDeparture();
	}
	public Stop getLastStop() {
		return mJourneys.get(mJourneys.size()-1).getArrival();
	}
	/**
	 * goes backwards trough the journey list to find the last stop _with_ a transport;
	 * falls back to the arrival of the last journey
	 */
	public Stop getArrivalStop() {
		// The result is cached on the first call. The journey list should be complete before
		// anything asks for the arrival stop.
		if(mCachedArrival==null) {
			for(int i=mJourneys.size()-1; i>=0; i--) {
				if(mJourneys.get(i) instanceof JourneyTransport) {
					mCachedArrival = ((JourneyTransport) mJourneys.get(i)).getArrival();
					return mCachedArrival;
				}
			}
			// Reached only when no journey is a JourneyTransport. With an empty list, get(-1)
			// throws.
			mCachedArrival = mJourneys.get(mJourneys.size()-1).getArrival();
		}
		return mCachedArrival;
	}
	/**
	 * goes forwards trough the journey list to find the first stop _with_ a transport;
	 * falls back to the departure of the first journey
	 */
	public Stop getDepartureStop() {
		// The departure is cached on the first call, like the arrival. An empty list makes get(0)
		// below throw.
		if(mCachedDeparture==null) {
			for(int i=0; i<mJourneys.size(); i++) {
				if(mJourneys.get(i) instanceof JourneyTransport) {
					mCachedDeparture = ((JourneyTransport) mJourneys.get(i)).getDeparture();
					return mCachedDeparture;
				}
			}
			mCachedDeparture = mJourneys.get(0).getDeparture();
		}
		return mCachedDeparture;
	}

	/**
	 * Every journey is checked; an empty list gives false. The four methods below follow the same
	 * pattern.
	 */
	public boolean hasPartialFailure() {
		for(Journey journey : mJourneys) {
			if(journey.isPartialFailure()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasFailure() {
		for(Journey journey : mJourneys) {
			if(journey.isFailure()) {
				return true;
			}
		}
		return false;
	}


	public boolean hasPlatformChanges() {
		for(Journey journey : mJourneys) {
			if(journey.isPlatformChanged()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPassageStops() {
		for(Journey journey : mJourneys) {
			if(journey.hasPassageStops()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasNewStops() {
		for(Journey journey : mJourneys) {
			if(journey.hasNewStops()) {
				return true;
			}
		}
		return false;
	}

	public List<Journey> getJourneyList() {
		return mJourneys;
	}

	public List<Info> getInfoListPrioritySorted() {
		// A fresh list is built on each call from every journey's infos. It is sorted by Info's
		// own compareTo, so Info must be Comparable and its ordering defines the priority.
		List<Info> retList = new ArrayList<Info>();
		if(mJourneys!=null) {
			for(Journey journey : mJourneys) {
				retList.addAll(journey.getInfos());
			}
		}
		Collections.sort(retList);
		return retList;
	}

	public int getMajorHimIcon() {
		// -1 is returned when no journey carries any info. Otherwise the result is the symbol of
		// the info that sorts first.
		int icon = -1;
		List<Info> infos = getInfoListPrioritySorted();
		if(!infos.isEmpty()) {
			icon = infos.get(0).getSymbol();
		}
		return icon;
	}

	public Stop.Utilization getMaxFirstUtilization() {
		// Starts at UNKNOWN and visits journeys in order, skipping non-transport ones. A journey
		// replaces the kept value only when its getMaxFirstUtilization value is strictly greater
		// than the kept value's getValue.
		final int jSize = mJourneys.size();
		Stop.Utilization utilization = Stop.Utilization.UNKNOWN;
		for(int i=0; i<jSize; i++) {
			if(mJourneys.get(i) instanceof JourneyTransport) {
				JourneyTransport jt = (JourneyTransport)mJourneys.get(i);
				if(jt.getMaxFirstUtilization().getValue()>utilization.getValue()) {
					utilization = jt.getDepartureFirstUtilization();
				}
			}
		}
		return utilization;
	}

	public Stop.Utilization getMaxSecondUtilization() {
		// Same fold as getMaxFirstUtilization, using the second-utilization getters instead.
		final int jSize = mJourneys.size();
		Stop.Utilization utilization = Stop.Utilization.UNKNOWN;
		for(int i=0; i<jSize; i++) {
			if(mJourneys.get(i) instanceof JourneyTransport) {
				JourneyTransport jt = (JourneyTransport)mJourneys.get(i);
				if(jt.getMaxSecondUtilization().getValue()>utilization.getValue()) {
					utilization = jt.getDepartureSecondUtilization();
				}
			}
		}
		return utilization;
	}

	public void setPreisInfo(String preisInfo) {
		mPreisInfo = preisInfo;
	}
	public void setHasSparbillette(boolean hasSparbillette) {
		mHasSparbillette = hasSparbillette;
	}
	public String getPreisInfo() {
		return mPreisInfo;
	}
	public boolean hasSparbillette() {
		return mHasSparbillette;
	}
	
	/**
	 * Both accessors synchronize on this object, so a key set on one thread is seen by a getter on
	 * another.
	 */
	public synchronized void setSerializationKey(String serializationKey) {
		mSerializationKey = serializationKey;
	}
	public synchronized String getSerializationKey() {
		return mSerializationKey;
	}
	
	public String getReconCtx() {
		return mReconCtx;
	}
	public void setReconCtx(String reconCtx) {
		mReconCtx = reconCtx;
	}

}
