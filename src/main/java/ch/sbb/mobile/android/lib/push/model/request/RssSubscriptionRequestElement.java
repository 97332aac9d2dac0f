/*
 * Wraps an RSS address as the single child element of an rssSubscription.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Element;

public class RssSubscriptionRequestElement {
	
	@Element
	String rssAddress;

	public RssSubscriptionRequestElement(String rssAddress) {
		super();
		this.rssAddress = rssAddress;
	}
	

}
