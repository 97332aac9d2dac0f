/*
 * Represents the reply to a subscription-details call. The id, userId and result values are
 * required in the XML, but the subscription element is optional, so getSubscription returns null
 * when the server sends none.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class GetSubscriptionDetailsResponseElement implements ISubscriptionResponse {
    @Attribute
    String id;
    @Attribute
    String userId;
    @Element
    ResultCodeResponseElement result;
    @Element(required = false)
    SubscriptionItemResponseElement subscription;

    public SubscriptionItemResponseElement getSubscription() {
        return subscription;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ResultCodeResponseElement getResult() {
        return result;
    }
}
