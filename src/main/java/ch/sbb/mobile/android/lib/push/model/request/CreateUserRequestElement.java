package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;

/**
 * Asks HCSS for a new user; the answer carries the new userId.
 */
public class CreateUserRequestElement implements ISubscriptionRequest{

	// Placeholder id; SubscriptionRequestList replaces it with the request's position in the list.
	@Attribute
	String id = "0";
	
	/**
	 * Written as an ordinary xmlns attribute on the element itself; every request class in this
	 * package carries the same value.
	 */
	@Attribute
	String xmlns = "hafas_abo_v1";
	
	/**
	 * Taken as given from the constructor.
	 */
	@Attribute
	String language;

	
	public CreateUserRequestElement(String lang){
		super();
		this.language = lang;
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
