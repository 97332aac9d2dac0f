/*
 * Holds the inner element of a validation request. Simple XML writes userId and id as attributes
 * and subscriptionId as a child element, using the values given to the constructor as they are.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ValidateSubscriptionRequestElement {
    @Attribute
    String xmlns = "hafas_abo_v1";
    @Attribute
    String userId;
    @Attribute
    String id;
    @Element
    String subscriptionId;

    public ValidateSubscriptionRequestElement(String userId, String id, String subscriptionId) {
        this.userId = userId;
        this.id = id;
        this.subscriptionId = subscriptionId;
    }
}
