/*
 * Serializes a channel option as an element with only type and value attributes, both set by the
 * constructor.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;

public class ChannelOptionRequestElement {
	@Attribute
	String type;
	
	@Attribute
	String value;
	
	
	public ChannelOptionRequestElement(String type, String value) {
		super();
		this.type = type;
		this.value = value;
	}
	
	

}
