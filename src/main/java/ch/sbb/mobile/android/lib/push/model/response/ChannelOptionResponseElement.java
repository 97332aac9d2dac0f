/*
 * Carries one channel option that Simple XML reads from two required attributes, type and value.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import org.simpleframework.xml.Attribute;

public class ChannelOptionResponseElement {
    @Attribute
    String type;
    @Attribute
    String value;
}
