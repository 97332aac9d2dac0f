/*
 * Holds a user id as an XML attribute, next to a request id and a namespace, for Simple XML to
 * write; setId replaces the starting id "0".
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;

/**
 * Asks for the list of all subscriptions of a user.
 */
public class GetSubscriptionListRequestElement implements ISubscriptionRequest{

	@Attribute
	String id = "0";
	
	@Attribute
	String xmlns = "hafas_abo_v1";
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	@Attribute
	String userId;

	
	public GetSubscriptionListRequestElement(String userId){
		super();
		this.userId = userId;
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
