package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Deletes one subscription of a user; several of them can be sent in one list.
 */
@Order(elements={"subscriptionId"})
public class DeleteSubscriptionRequestElement implements ISubscriptionRequest{

	// Placeholder id; it is renumbered when the request is added to a SubscriptionRequestList.
	@Attribute
	String id = "0";
	
	@Attribute
	String xmlns = "hafas_abo_v1";
	
	@Attribute
	String userId;
	
	// Written as a child element rather than an attribute; @Order fixes its place among the
	// elements.
	@Element
	String subscriptionId;

	
	// Both ids are stored as passed; the id attribute keeps its placeholder until the request is
	// put into a list.
	public DeleteSubscriptionRequestElement(String userId, String subscriptionId){
		super();
		this.userId = userId;
		this.subscriptionId = subscriptionId;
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
