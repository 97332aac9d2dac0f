/*
 * Reads the SubscriptionResponseList root for an update reply: one updateSubscriptionResponse
 * child and one result are required, and other children are ignored because the root is
 * non-strict.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "SubscriptionResponseList", strict = false)
public class UpdateSubscriptionResponse {

	public UpdateSubscriptionResponse(){
	}

	@Element(name = "updateSubscriptionResponse")
	CreateUpdateSubscriptionResponseElement updateSubscriptionReponseElement;

	public CreateUpdateSubscriptionResponseElement getUpdateSubscriptionResponseElement() {
		return updateSubscriptionReponseElement;
	}

	@Element
	ResultCodeResponseElement result;

}
