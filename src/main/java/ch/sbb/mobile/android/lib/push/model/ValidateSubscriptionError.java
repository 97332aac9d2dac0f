/*
 * Maps a SubscriptionResponseList root that carries a validateSubscriptionError into its result,
 * the error element and the xmlns attribute; strict=false lets Simple XML skip content that has no
 * mapping.
 */
package ch.sbb.mobile.android.lib.push.model;

import ch.sbb.mobile.android.lib.push.model.response.ResultCodeResponseElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="SubscriptionResponseList", strict=false)
public class ValidateSubscriptionError {

	@Element
	ResultCodeResponseElement result;

	@Element(name = "validateSubscriptionError")
	SubscriptionErrorElement validateSubscriptionReponse = new SubscriptionErrorElement();

	@Attribute
	String xmlns;
}
