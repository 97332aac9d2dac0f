/*
 * Asks for the details of one subscription: userId and id go out as attributes, and the
 * subscription id as the only child element. The id starts at "0" until SubscriptionRequestList
 * sets it to the request's position in the batch.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements={"subscriptionId"})
public class GetSubscriptionDetailsRequestElement implements ISubscriptionRequest{

	@Attribute
	String id = "0";
	
	@Attribute
	String xmlns = "hafas_abo_v1";
	
	@Attribute
	String userId;
	
	@Element
	String subscriptionId;

	
	
	public GetSubscriptionDetailsRequestElement(String userId, String subscritpionId){
		super();
		
		this.userId = userId;
		this.subscriptionId = subscritpionId;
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
