/*
 * Builds the root XML body for a subscription-validation call. The constructor wraps the three
 * given values in a ValidateSubscriptionRequestElement, and Simple XML writes that object as the
 * child element validateSubscriptionRequest, beside a fixed xmlns attribute.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "SubscriptionRequestList")
public class ValidateSubscriptionRequest {
    @Attribute
    String xmlns = "hafas_abo_v1";
    @Element(name = "validateSubscriptionRequest")
    ValidateSubscriptionRequestElement validateSubscriptionRequest;

    public ValidateSubscriptionRequest(String userId, String id, String subscriptionId) {
        this.validateSubscriptionRequest = new ValidateSubscriptionRequestElement(userId, id, subscriptionId);
    }
}
