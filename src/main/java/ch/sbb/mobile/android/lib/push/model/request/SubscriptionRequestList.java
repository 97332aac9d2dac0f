/*
 * Builds the SubscriptionRequestList root that carries a batch of requests to the backend. Each
 * request gets its position in the input as its id, then goes into the inline list for its kind.
 * An RSS create request is converted into an ordinary create request. Lists that receive no
 * request stay null and, being optional, are left out of the XML.
 */
package ch.sbb.mobile.android.lib.push.model.request;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SubscriptionRequestList")
public class SubscriptionRequestList {

	@Attribute
	String xmlns = "hafas_abo_v1";

	/**
	 * Every list is inline, so each entry appears as a direct child of the root under its entry
	 * name and not inside a wrapper element.
	 */
	@ElementList(entry = "createSubscriptionRequest", inline = true, required = false)
	ArrayList<CreateSubscriptionRequestElement> createSubscriptionRequestList;

	@ElementList(entry = "createUserRequest", inline = true, required = false)
	ArrayList<CreateUserRequestElement> createUserRequestList;

	@ElementList(entry = "getSubscriptionDetailsRequest", inline = true, required = false)
	ArrayList<GetSubscriptionDetailsRequestElement> getSubscriptionDetailsRequestList;

	@ElementList(entry = "getSubscriptionListRequest", inline = true, required = false)
	ArrayList<GetSubscriptionListRequestElement> getSubscriptionListRequestList;
	
	@ElementList(entry = "updateSubscriptionRequest", inline = true, required = false)
	ArrayList<UpdateSubscriptionRequestElement> updateSubscriptionRequestList;
	
	@ElementList(entry = "deleteSubscriptionRequest", inline = true, required = false)
	ArrayList<DeleteSubscriptionRequestElement> deleteSubscriptionRequestList;

	/**
	 * Convenience form for a single request, which therefore gets id "0".
	 */
	public SubscriptionRequestList(ISubscriptionRequest subscriptionRequest) {
		super();
		ArrayList<ISubscriptionRequest> requestList = new ArrayList<ISubscriptionRequest>();
		requestList.add(subscriptionRequest);
		init(requestList);

	}
	
	public SubscriptionRequestList(List<ISubscriptionRequest> subscriptionRequests){
		super();
		init(subscriptionRequests);
	}

	// numbers the requests in order and sorts them into the list of their type
	private void init(List<ISubscriptionRequest> subscriptionRequests) {
		// Only this list exists up front, so its null check inside the loop never fires; it is
		// present even when the batch holds no details request.
		getSubscriptionDetailsRequestList = new ArrayList<GetSubscriptionDetailsRequestElement>();
		int counter = 0;
		// A null input yields a root with just the xmlns attribute and the empty details list.
		if (subscriptionRequests != null) {

			for (ISubscriptionRequest request : subscriptionRequests) {
				// Ids count across all kinds, so they stay unique in the batch; for example
				// details, create, update get "0", "1" and "2" although they land in three
				// different lists.
				request.setId(String.valueOf(counter));

				if (request instanceof GetSubscriptionDetailsRequestElement) {
					if (getSubscriptionDetailsRequestList == null) {
						getSubscriptionDetailsRequestList = new ArrayList<GetSubscriptionDetailsRequestElement>();
					}
					getSubscriptionDetailsRequestList
							.add((GetSubscriptionDetailsRequestElement) request);

				} else if (request instanceof GetSubscriptionListRequestElement) {
					if (getSubscriptionListRequestList == null) {
						getSubscriptionListRequestList = new ArrayList<GetSubscriptionListRequestElement>();
					}
					getSubscriptionListRequestList
							.add((GetSubscriptionListRequestElement) request);
				} else if (request instanceof CreateSubscriptionRequestElement) {
					if (createSubscriptionRequestList == null) {
						createSubscriptionRequestList = new ArrayList<CreateSubscriptionRequestElement>();
					}
					createSubscriptionRequestList.add((CreateSubscriptionRequestElement) request);
				} else if (request instanceof CreateRssSubscriptionRequestElement) {
					// Sent as the createSubscriptionRequest of the same address and channels.
					CreateRssSubscriptionRequestElement rssRequest = (CreateRssSubscriptionRequestElement) request;
					// The converted request is built with a null channel, and the next line
					// replaces that list with the RSS request's own list, shared and not copied.
					CreateSubscriptionRequestElement createRequest = new CreateSubscriptionRequestElement(rssRequest.language,
							rssRequest.userId, null, null, rssRequest.rssSubscription.rssAddress);
					createRequest.channels = rssRequest.channels;
					// Carries over the id just set from the counter, so the conversion keeps the
					// request's position.
					createRequest.setId(rssRequest.getId());
					if (createSubscriptionRequestList == null) {
						createSubscriptionRequestList = new ArrayList<CreateSubscriptionRequestElement>();
					}
					createSubscriptionRequestList.add(createRequest);
				} else if (request instanceof UpdateSubscriptionRequestElement ) {
					if (updateSubscriptionRequestList == null) {
						updateSubscriptionRequestList = new ArrayList<UpdateSubscriptionRequestElement>();
					}
					updateSubscriptionRequestList.add((UpdateSubscriptionRequestElement) request);
				} else if (request instanceof DeleteSubscriptionRequestElement ) {
					if (deleteSubscriptionRequestList == null) {
						deleteSubscriptionRequestList = new ArrayList<DeleteSubscriptionRequestElement>();
					}
					deleteSubscriptionRequestList.add((DeleteSubscriptionRequestElement) request);
				} else if (request instanceof CreateUserRequestElement ) {
					if (createUserRequestList == null) {
						createUserRequestList = new ArrayList<CreateUserRequestElement>();
					}
					createUserRequestList.add((CreateUserRequestElement) request);
				}
				// The counter advances for every request, including one of a kind no branch
				// matches; such a request is numbered but not added to any list.
				counter++;
			}
		}
	}

}
