package ch.sbb.mobile.android.lib.timetable.connection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Bahn auf der Verbindung
 */
public abstract class Journey implements Serializable
{
	private static final long serialVersionUID = -7051714153805285679L;

	private Stop mArrival;
	private Stop mDeparture;

	/**
	 * Never null; attributes keep the order in which they were added.
	 */
	private final List<JourneyAttribute> mAdditionalAttributes = new LinkedList<JourneyAttribute>();

	private List<Info> mInfos;

	public Journey()
	{
		super();

	}

	public void setArrival(final Stop arrival)
	{
		mArrival = arrival;
	}

	public void setDeparture(final Stop departure)
	{
		mDeparture = departure;
	}

	public Stop getArrival()
	{
		return mArrival;
	}

	public Stop getDeparture()
	{
		return mDeparture;
	}

	public void addAdditionalAttribute(final JourneyAttribute attribute)
	{
		mAdditionalAttributes.add(attribute);
	}

	public final List<JourneyAttribute> getAdditionalAttributes()
	{
		return mAdditionalAttributes;
	}

	/**
	 * The info list is created lazily here or in getInfos, so getInfos never returns null.
	 */
	public void addInfo(final Info info)
	{
		if (mInfos == null)
		{
			mInfos = new ArrayList<Info>();
		}
		mInfos.add(info);
	}

	public final List<Info> getInfos()
	{
		if (mInfos == null)
		{
			mInfos = new ArrayList<Info>();
		}
		return mInfos;
	}

	/**
	 * True when the departure stop has a changed departure platform or the arrival stop has a
	 * changed arrival platform. A missing stop counts as no change.
	 */
	public final boolean isPlatformChanged()
	{
		final boolean changeAtDeparture = mDeparture != null && mDeparture.getChangedDeparturePlatform() != null;
		final boolean changeAtArrival = mArrival != null && mArrival.getChangedArrivalPlatform() != null;

		return changeAtDeparture || changeAtArrival;
	}

	public abstract boolean isFailure();

	public abstract boolean isPartialFailure();

	public abstract boolean isAdditional();

	/**
	 * @return true if this journey was replaced
	 */
	public abstract boolean isReplacement();

	public abstract boolean isNew();

	/**
	 * @return true if this Journey is a 'redirection' (Umleitung) for another
	 *         journey (which is a failure). This means technically, that this
	 *         journey has different stops than the original journey (the
	 *         journey which is replaced)
	 */
	public abstract boolean isRedirection();

	public abstract boolean isOevNaviJourney();

	public abstract boolean hasPassageStops();

	public abstract boolean hasNewStops();

}
