/*
 * Request for a subscription to an RSS address; Simple XML writes the rssSubscription element
 * before the channel list. The constructor builds a one-entry channel list from the given type and
 * address. SubscriptionRequestList renumbers the id, which starts at "0", and sends the fields on
 * as a CreateSubscriptionRequestElement instead of this class.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements={"rssSubscription", "channels"})
public class CreateRssSubscriptionRequestElement implements ISubscriptionRequest{

	@Attribute
	String id = "0";
	
	@Attribute
	String xmlns = "hafas_abo_v1";
	
	@Attribute
	String language;
	
	@Attribute
	String userId;
	
	
	@ElementList(entry = "channel")
    ArrayList<ChannelRequestElement> channels;
	
	@Element(required=false)
	RssSubscriptionRequestElement rssSubscription;
	
	public CreateRssSubscriptionRequestElement(String lang, String userid, String channelType, String channelAddr, String rssAddress){
		super();
		this.language = lang;
		this.userId = userid;
		this.channels = new ArrayList<ChannelRequestElement>();
		this.channels.add(new ChannelRequestElement(channelType, channelAddr));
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
