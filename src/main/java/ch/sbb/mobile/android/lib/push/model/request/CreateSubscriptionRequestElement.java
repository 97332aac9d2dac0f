/*
 * Builds the create request for one subscription, either for a connection, as a service
 * subscription, or for an RSS address, one case per constructor. Simple XML writes
 * rssSubscription, then serviceSubscription, then channels, and leaves out whichever optional
 * element is null. The id attribute starts at "0", and SubscriptionRequestList overwrites it with
 * the request's position in the batch.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import ch.sbb.mobile.android.lib.push.HcssRequestUtils;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements={"rssSubscription", "serviceSubscription", "channels"})
public class CreateSubscriptionRequestElement implements ISubscriptionRequest{

	@Attribute
	String xmlns = "hafas_abo_v1";
	
	@Attribute
	String id = "0";
	
	@Attribute
	String language;
	
	@Attribute
	String userId;
	
	
	@ElementList(entry = "channel")
    ArrayList<ChannelRequestElement> channels;
	
	@Element(required=false)
	ServiceSubscriptionRequestElement serviceSubscription;
	
	@Element(required=false)
	RssSubscriptionRequestElement rssSubscription;
	
	// Connection case: HcssRequestUtils turns the date range and weekday mask into the begin, end
	// and selected strings, while recon, noMsgFrom and noMsgTo pass through unchanged.
	public CreateSubscriptionRequestElement(String lang, String userid, String channelType, String channelAddr, String recon, 
			long startDate, long endDate, int weekdays, String noMsgFrom, String noMsgTo){
		super();
		this.language = lang;
		this.userId = userid;
		
		this.channels = new ArrayList<ChannelRequestElement>();
		this.channels.add(new ChannelRequestElement(channelType, channelAddr));
		
		String startDateString = HcssRequestUtils.getStartDateWS(weekdays, startDate);
		String endDateString = HcssRequestUtils.getEndDateWS(weekdays, endDate);
		String selectedString = HcssRequestUtils.getSelected(weekdays, startDate, endDate);
		
		this.serviceSubscription = new ServiceSubscriptionRequestElement(recon, startDateString, endDateString, selectedString, noMsgFrom, noMsgTo);
		
		this.rssSubscription = null;
	}
	
	// RSS case with no service part; SubscriptionRequestList calls this with a null channel type
	// and address and then swaps in the channel list of the RSS request.
	public CreateSubscriptionRequestElement(String lang, String userid, String channelType, String channelAddr, String rssAddress){
		super();
		this.language = lang;
		this.userId = userid;
		
		this.channels = new ArrayList<ChannelRequestElement>();
		this.channels.add(new ChannelRequestElement(channelType, channelAddr));
		this.serviceSubscription = null;
		
		this.rssSubscription = new RssSubscriptionRequestElement(rssAddress);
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
