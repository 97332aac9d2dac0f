/*
 * Serializes one delivery channel as type and address child elements, written in that order as
 * @Order fixes.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = { "type", "address" })
public class ChannelRequestElement {
	@Element
	String type;
	@Element
	String address;
	
	public ChannelRequestElement(String type, String addr) {
		super();
		this.type = type;
		this.address = addr;
	}
	
}
