/*
 * Maps one subscription list entry, whose reconCtx element is optional, unlike the detail item's
 * required serviceSubscription reconCtx.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import org.simpleframework.xml.Element;

public class SubscriptionListItemResponseElement extends
		AbstractSubscriptionListItemResponseElement {

	@Element(required=false)
	String reconCtx;

	public String getReconCtx() {
		return this.reconCtx;
	}

}
