/*
 * Builds the update request for an existing subscription, which the subscriptionId attribute
 * names, with a new status, one channel and a fresh service subscription. As in the create
 * request, HcssRequestUtils turns the date range and weekday mask into service-day strings. Simple
 * XML writes serviceSubscription before channels, and the id stays "0" until
 * SubscriptionRequestList numbers the request.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import ch.sbb.mobile.android.lib.push.HcssRequestUtils;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements={"serviceSubscription", "channels"})
public class UpdateSubscriptionRequestElement implements ISubscriptionRequest{

	@Attribute
	String id = "0";
	
	@Attribute
	String xmlns = "hafas_abo_v1";
	
	@Attribute
	String language;
	
	@Attribute
	String userId;
	
	@Attribute
	String subscriptionId;
	
	@Attribute
	String status;
	
	@ElementList(entry = "channel")
    ArrayList<ChannelRequestElement> channels;
	
	@Element
	ServiceSubscriptionRequestElement serviceSubscription;

	public enum Status{
		NONE,
		ACTIVE,
		MONITORING,
		DEACTIVATED_BY_USER,
		EXPIRED,
		INVALID,
		NOT_MATCHING;
		
		/**
		 * True only for the exact names EXPIRED, INVALID or NOT_MATCHING; null or any other
		 * string, including the other constant names, gives false.
		 */
		public static boolean isDeleteRequired(String status){
			return (EXPIRED.toString().equals(status) || INVALID.toString().equals(status) || NOT_MATCHING.toString().equals(status));
		}
	}
	
	
	public UpdateSubscriptionRequestElement(String lang, String userid, String subscriptionId, Status status,
			String channelType, String channelAddr, String recon, 
			long startDate, long endDate, int weekdays, String noMsgFrom, String noMsgTo)
	{
		super();
		this.language = lang;
		this.userId = userid;
		this.subscriptionId = subscriptionId;
		// A null status is sent as ACTIVE; the attribute carries the constant's name, such as
		// "MONITORING".
		this.status = status != null ? status.toString() : Status.ACTIVE.toString(); 
		this.channels = new ArrayList<ChannelRequestElement>();
		this.channels.add(new ChannelRequestElement(channelType, channelAddr));
		
		String startDateString = HcssRequestUtils.getStartDateWS(weekdays, startDate);
		String endDateString = HcssRequestUtils.getEndDateWS(weekdays, endDate);
		String selected = HcssRequestUtils.getSelected(weekdays, startDate, endDate);
		
		this.serviceSubscription = new ServiceSubscriptionRequestElement(recon, startDateString, endDateString, selected, noMsgFrom, noMsgTo);
	}

	

	@Override
	public void setId(String id) {
		this.id = id;
	}


	@Override
	public String getId() {
		return id;
	}
}
