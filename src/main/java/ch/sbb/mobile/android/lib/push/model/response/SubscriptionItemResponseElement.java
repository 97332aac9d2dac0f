package ch.sbb.mobile.android.lib.push.model.response;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;

/**
 * Maps one subscription of a details response; the fields under serviceDays, noMsgFrom and noMsgTo
 * may be absent, while the hysteresis values are required and fail the parse when missing.
 */
public class SubscriptionItemResponseElement extends
		AbstractSubscriptionListItemResponseElement {
	/**
	 * Required here, read from inside serviceSubscription, unlike the optional top-level reconCtx
	 * of the list item.
	 */
	@Element
	@Path("serviceSubscription")
	String reconCtx;

	public String getReconCtx() {
		return reconCtx;
	}

	/*
	 * serviceDays
	 */
	@Element(required = false)
	@Path("serviceSubscription/serviceDays")
	String beginDate;

	@Element(required = false)
	@Path("serviceSubscription/serviceDays")
	String endDate;

	@Element(required = false)
	@Path("serviceSubscription/serviceDays")
	String selected;

	/*
	 * hysteresis
	 */
	@Element
	@Path("serviceSubscription/hysteresis")
	String minDeviationInterval;

	@Element
	@Path("serviceSubscription/hysteresis")
	String minDeviationFollowing;

	@Element
	@Path("serviceSubscription/hysteresis")
	String notificationStart;

	/**
	 * NoMsgFrom
	 */
	@Element(required = false)
	@Path("serviceSubscription/noMsgFrom")
	String noMsgFrom;

	/**
	 * NoMsgTo
	 */
	@Element(required = false)
	@Path("serviceSubscription/noMsgTo")
	String noMsgTo;


	/**
	 * eventHistory
	 */
	@ElementList(inline = true, entry = "eventHistory", required = false)
	ArrayList<EventHistoryResponseElement> eventHistory;


	// Getters

	/**
	 * @return the beginDate
	 */
	public String getBeginDate() {
		return beginDate;
	}

	/**
	 * @return the endDate
	 */
	public String getEndDate() {
		return endDate;
	}

	/**
	 * @return the selected
	 */
	public String getSelected() {
		return selected;
	}

	/**
	 * @return the minDeviationInterval
	 */
	public String getMinDeviationInterval() {
		return minDeviationInterval;
	}

	/**
	 * @return the minDeviationFollowing
	 */
	public String getMinDeviationFollowing() {
		return minDeviationFollowing;
	}

	/**
	 * @return the notificationStart
	 */
	public String getNotificationStart() {
		return notificationStart;
	}

	/**
	 * @return the noMsgFrom
	 */
	public String getNoMsgFrom() {
		return noMsgFrom;
	}

	/**
	 * @return the noMsgTo
	 */
	public String getNoMsgTo() {
		return noMsgTo;
	}

	/**
	 * Never returns null: when the response had no eventHistory entries an empty list is created
	 * and kept, so later adds to the returned list persist.
	 */
	public ArrayList<EventHistoryResponseElement> getEventHistory() {
		if (this.eventHistory == null) {
			this.eventHistory = new ArrayList<EventHistoryResponseElement>();
		}
		return eventHistory;
	}
}
