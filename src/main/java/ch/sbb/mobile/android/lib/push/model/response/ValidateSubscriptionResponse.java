/*
 * Reads the SubscriptionResponseList root for a validation reply; the validateSubscriptionResonse
 * child and the result are both required, and other children are ignored.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "SubscriptionResponseList", strict = false)
public class ValidateSubscriptionResponse {

	public ValidateSubscriptionResponse(){
	}

	@Element(name = "validateSubscriptionResonse")
	ValidateSubscriptionResponseElement validateSubscriptionReponseElement;

	/**
	 * Despite its name, returns the validation element.
	 */
	public ValidateSubscriptionResponseElement getUpdateSubscriptionResponseElement() {
		return validateSubscriptionReponseElement;
	}

	@Element
	ResultCodeResponseElement result;

}
