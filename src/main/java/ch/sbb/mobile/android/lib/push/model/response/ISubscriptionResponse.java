/*
 * Gives a common view of server replies: the id attribute and the result element that carries the
 * result code and errors.
 */
package ch.sbb.mobile.android.lib.push.model.response;

public interface ISubscriptionResponse {
    String getId();
    ResultCodeResponseElement getResult();

}
