/*
 * Serializes the connection part of a subscription: reconCtx, then a serviceDays group with dates,
 * selected days and the optional noMsgFrom and noMsgTo, then a hysteresis group. @Path nests each
 * field under its group element, and @Order fixes the sequence. Callers supply every value except
 * the hysteresis ones.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;

@Order(elements = { "reconCtx", "serviceDays", "serviceDays/beginDate", "serviceDays/endDate", "serviceDays/selected",
		"serviceDays/noMsgFrom", "serviceDays/noMsgTo",
		"hysteresis/minDeviationInterval",  "hysteresis/minDeviationFollowing",  "hysteresis/notificationStart"})
public class ServiceSubscriptionRequestElement {

	@Element
	String reconCtx;
	
	@Element
	@Path("serviceDays")
	String beginDate;
	@Element
	@Path("serviceDays")
	String endDate;
	@Element
	@Path("serviceDays")
	String selected;
	
	@Element
	@Path("hysteresis")
	String minDeviationInterval;
	@Element
	@Path("hysteresis")
	String minDeviationFollowing;
	@Element
	@Path("hysteresis")
	String notificationStart;
	
	@Element(required=false)
	@Path("serviceDays")
	String noMsgFrom;
	@Element(required=false)
	@Path("serviceDays")
	String noMsgTo;

	public ServiceSubscriptionRequestElement(String reconCtx, String beginDate,
			String endDate, String selected,
			String noMsgFrom, String noMsgTo) {
		super();
		this.reconCtx = reconCtx;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.selected = selected;
		// The hysteresis values are the same for every request, 3, 3 and 60, sent as strings.
		this.minDeviationInterval = "3";
		this.minDeviationFollowing = "3";
		this.notificationStart = "60";
		this.noMsgFrom = noMsgFrom;
		this.noMsgTo = noMsgTo;
		
	}
	
}
