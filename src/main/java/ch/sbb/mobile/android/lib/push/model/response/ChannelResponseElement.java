/*
 * Maps one channel entry of a subscription. Its type, address and active child elements are
 * required, while channelOption entries appear inline and may be absent.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ChannelResponseElement {

    @Element
    String type;
    @Element
    String address;
    @Element
    String active;
    @ElementList(entry = "channelOption", inline = true, required = false)
    ArrayList<ChannelOptionResponseElement> channelOptions;
}
