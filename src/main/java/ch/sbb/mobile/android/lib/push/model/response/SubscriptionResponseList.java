/*
 * Holds the parsed root of a push-service reply, which may carry any mix of six repeated response
 * kinds plus one required result element. Each kind is an inline list keyed by its entry name, so
 * its children sit directly under the root without a wrapper element. The constructor fills every
 * list with an empty ArrayList and each getter recreates one if it became null, so callers can
 * iterate any kind without null checks; only a missing result element makes parsing fail.
 */
package ch.sbb.mobile.android.lib.push.model.response;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * This is root response from Push
 *
 */

@Root(name = "SubscriptionResponseList", strict = false)
public class SubscriptionResponseList {

	/**
	 * This List contains all result elements
	 */
	@ElementList(inline = true, entry = "getSubscriptionDetailsResponse", required = false)
	ArrayList<GetSubscriptionDetailsResponseElement> getSubscriptionDetailsResponseElementList;

	/**
	 * Create and update replies share one element type and are told apart only by the entry name
	 * they were read from.
	 */
	@ElementList(inline = true, entry = "getSubscriptionListResponse", required = false)
	ArrayList<GetSubscriptionListResponseElement> getSubscriptionListResponseElementList;

	@ElementList(inline = true, entry = "createSubscriptionResponse", required = false)
	ArrayList<CreateUpdateSubscriptionResponseElement> createSubscriptionRequestElementList;

	@ElementList(inline = true, entry = "updateSubscriptionResponse", required = false)
	ArrayList<CreateUpdateSubscriptionResponseElement> updateSubscriptionRequestElementList;

	/**
	 * Delete replies get their own list; repeated entries are appended in the order they appear in
	 * the document.
	 */
	@ElementList(inline = true, entry = "deleteSubscriptionResponse", required = false)
	ArrayList<DeleteSubscriptionResponseElement> deleteSubscriptionResponseElementList;

	@ElementList(inline = true, entry = "createUserResponse", required = false)
	ArrayList<CreateUserResponseElement> createUserResponseElementList;


    /* Constructors */
	public SubscriptionResponseList() {
		this.getSubscriptionDetailsResponseElementList = new ArrayList<GetSubscriptionDetailsResponseElement>();
		this.getSubscriptionListResponseElementList = new ArrayList<GetSubscriptionListResponseElement>();
		this.createSubscriptionRequestElementList = new ArrayList<CreateUpdateSubscriptionResponseElement>();
		this.updateSubscriptionRequestElementList = new ArrayList<CreateUpdateSubscriptionResponseElement>();
		this.deleteSubscriptionResponseElementList = new ArrayList<DeleteSubscriptionResponseElement>();
		this.createUserResponseElementList = new ArrayList<CreateUserResponseElement>();
	}

	/* Getters */
	public List<GetSubscriptionDetailsResponseElement> getGetSubscriptionDetailsResponseElementList() {
		// Replaces a null list with an empty one and returns the live list, so changes a caller
		// makes to it stay in this object.
		if (this.getSubscriptionDetailsResponseElementList == null) {
			this.getSubscriptionDetailsResponseElementList = new ArrayList<GetSubscriptionDetailsResponseElement>();
		}
		return this.getSubscriptionDetailsResponseElementList;
	}

	/**
	 * Named without the extra leading get of the other getters, but follows the same null-to-empty
	 * pattern for the list-response entries.
	 */
	public List<GetSubscriptionListResponseElement> getSubscriptionListResponseElementList() {
		if (this.getSubscriptionListResponseElementList == null) {
			this.getSubscriptionListResponseElementList = new ArrayList<GetSubscriptionListResponseElement>();
		}
		return getSubscriptionListResponseElementList;
	}

	public List<CreateUpdateSubscriptionResponseElement> getCreateSubscriptionResponseElementList() {
		if (this.createSubscriptionRequestElementList == null) {
			this.createSubscriptionRequestElementList = new ArrayList<CreateUpdateSubscriptionResponseElement>();
		}
		return createSubscriptionRequestElementList;
	}

	public List<CreateUpdateSubscriptionResponseElement> getUpdateSubscriptionResponseElementList() {
		if (this.updateSubscriptionRequestElementList == null) {
			this.updateSubscriptionRequestElementList = new ArrayList<CreateUpdateSubscriptionResponseElement>();
		}
		return updateSubscriptionRequestElementList;
	}

	public List<DeleteSubscriptionResponseElement> getDeleteSubscriptionResponseElementList() {
		if (this.deleteSubscriptionResponseElementList == null) {
			this.deleteSubscriptionResponseElementList = new ArrayList<DeleteSubscriptionResponseElement>();
		}
		return deleteSubscriptionResponseElementList;
	}

	public List<CreateUserResponseElement> getCreateUserResponseElementList() {
		if (this.createUserResponseElementList == null) {
			this.createUserResponseElementList = new ArrayList<CreateUserResponseElement>();
		}
		return this.createUserResponseElementList;
	}

	/**
	 * Required: a reply without a result element fails to deserialize, even when one of the lists
	 * was filled.
	 */
	@Element(name = "result")
	ResultCodeResponseElement result;
	@Attribute(required=false)
	String xmlns;

	/**
	 * After a successful read this is never null, because the result element is required.
	 */
	public ResultCodeResponseElement getResult() {
		return result;
	}
}
