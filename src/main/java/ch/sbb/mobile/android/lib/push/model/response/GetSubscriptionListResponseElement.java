/*
 * Represents the reply to a subscription-list call. It keeps normal and RSS subscription entries
 * in two separate optional lists, alongside the required id, userId and result.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class GetSubscriptionListResponseElement implements ISubscriptionResponse {
    @Attribute
    String id;
    @Attribute
    String userId;
    @Element
    ResultCodeResponseElement result;

    @ElementList(required = false)
    ArrayList<SubscriptionListItemResponseElement> subscriptions;
    @ElementList(required = false)
    ArrayList<RssSubscriptionListItemResponseElement> rssSubscriptions;

    /**
     * Returns a new empty list when the element was absent, so callers can iterate without a null
     * check. Items added to that empty list are not kept, because it is never stored in the field.
     */
    public List<SubscriptionListItemResponseElement> getSubscriptions() {
        return subscriptions ==null?new ArrayList<SubscriptionListItemResponseElement>():subscriptions;
    }

    /**
     * Uses the same empty-list fallback as getSubscriptions, for the rssSubscriptions list.
     */
    public List<RssSubscriptionListItemResponseElement> getRssSubscriptions() {
        return rssSubscriptions==null?new ArrayList<RssSubscriptionListItemResponseElement>():rssSubscriptions;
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
