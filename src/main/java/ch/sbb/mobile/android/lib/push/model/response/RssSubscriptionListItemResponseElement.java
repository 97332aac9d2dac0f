/*
 * Extends the shared subscription list entry with an optional address element, which is null when
 * the RSS entry omits it.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import org.simpleframework.xml.Element;

public class RssSubscriptionListItemResponseElement extends AbstractSubscriptionListItemResponseElement {

    @Element(required = false)
    String address;


    public String getAddress() {
        return address;
    }

}
