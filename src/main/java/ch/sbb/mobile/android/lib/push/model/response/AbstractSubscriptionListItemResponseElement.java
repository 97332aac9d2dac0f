/*
 * Shared base for subscription entries that Simple XML parses from a subscription list. It holds
 * the required subscriptionId plus an optional status, language and channel list.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import ch.sbb.mobile.android.lib.push.model.request.UpdateSubscriptionRequestElement;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public abstract class AbstractSubscriptionListItemResponseElement {

    @Element
    String subscriptionId;

    @Element(required = false)
    String subscriptionStatus;

    @Element(required = false)
    String language;

    @ElementList(entry = "channel", required = false)
    ArrayList<ChannelResponseElement> channels;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * A missing subscriptionStatus element leaves the field null, so callers get the name of
     * Status.NONE, the string "NONE", instead of null.
     */
    public String getSubscriptionStatus() {
        if (subscriptionStatus == null) {
            return UpdateSubscriptionRequestElement.Status.NONE.name();
        } else {
            return subscriptionStatus;
        }
    }

    public String getLanguage() {
        return language;
    }
}
