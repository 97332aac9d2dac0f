/*
 * Simple XML mapping for one subscription error: its result element, an id attribute and the
 * affected subscription id.
 */
package ch.sbb.mobile.android.lib.push.model;

import ch.sbb.mobile.android.lib.push.model.response.ResultCodeResponseElement;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class SubscriptionErrorElement {
	@Element
	ResultCodeResponseElement result;

	@Attribute
	String id;

	@Element
	String subscriptionId;
}
