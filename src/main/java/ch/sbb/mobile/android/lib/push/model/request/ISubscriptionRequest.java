/*
 * Common type for batched requests, which lets SubscriptionRequestList number each one through
 * setId.
 */
package ch.sbb.mobile.android.lib.push.model.request;

public interface ISubscriptionRequest {
	
	public void setId(String id);
	public String getId();

}
