/*
 * Runs push-subscription work on an IntentService worker thread. Each intent carries an action
 * string, subscription fields and a ResultReceiver, and onHandleIntent first requires a stored
 * client id and registration id before it hands the work to one handler per action. Handlers build
 * request elements through HcssRequestUtils, send them with HcssRequest and parse the XML reply
 * with a SimpleXML Persister. They then mirror the outcome into a local table reached through
 * HcssContentProvider and report back through the receiver with a RESULTCODE_* value and a bundle
 * tagged with EXTRA_ACTION. syncList reconciles local rows with the backend list, and both bulk
 * update actions run it first. Default shared preferences hold the client and registration ids,
 * plus the registration id and language written after a successful update call.
 */
package ch.sbb.mobile.android.lib.push;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.com.InputInvalidException;
import ch.sbb.mobile.android.lib.com.NewsRequestGet;
import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.news.NewsFragment;
import ch.sbb.mobile.android.lib.push.HcssRequest.ServerResponse;
import ch.sbb.mobile.android.lib.push.model.request.CreateSubscriptionRequestElement;
import ch.sbb.mobile.android.lib.push.model.request.DeleteSubscriptionRequestElement;
import ch.sbb.mobile.android.lib.push.model.request.GetSubscriptionListRequestElement;
import ch.sbb.mobile.android.lib.push.model.request.ISubscriptionRequest;
import ch.sbb.mobile.android.lib.push.model.request.UpdateSubscriptionRequestElement;
import ch.sbb.mobile.android.lib.push.model.request.UpdateSubscriptionRequestElement.Status;
import ch.sbb.mobile.android.lib.push.model.response.AbstractSubscriptionListItemResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.CreateUpdateSubscriptionResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.ResultCodeResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.RssSubscriptionListItemResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.SubscriptionListItemResponseElement;
import ch.sbb.mobile.android.lib.push.model.response.SubscriptionResponseList;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.timetable.connection.IResult;
import ch.sbb.mobile.android.lib.timetable.connection.SBBQuery;
import ch.sbb.mobile.android.lib.timetable.connection.SBBResultSuccess;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * IntentService whose public constants are the intent contract: callers put an ACTION_* value
 * under EXTRA_ACTION, the EXTRA_DATA_* fields that action reads and a ResultReceiver under the
 * literal key "EXTRA_RESULT_RECEIVER", and every reply pairs a RESULTCODE_* code with a bundle
 * that usually names the action and, on failure, carries a user-facing message under
 * EXTRA_DATA_ERROR.
 */
public class HcssBackendService extends IntentService {

	public static final String ACTION_CREATE = "ACTION_CREATE";

	public static final String ACTION_UPDATE = "ACTION_UPDATE";

	public static final String ACTION_DELETE = "ACTION_DELETE";

	public static final String ACTION_RESET = "ACTION_RESET";

	public static final String ACTION_FAHRPLAN = "ACTION_FAHRPLAN";

	public static final String ACTION_SYNC_LIST = "ACTION_SYNC_LIST";

	public static final String ACTION_UPDATE_ALL_ABOS_IN_HCSS = "ACTION_UPDATE_ABOS_IN_HCSS";

	public static final String ACTION_UPDATE_SINGLE_ABO_IN_HCSS = "ACTION_UPDATE_ABO_IN_HCSS";

	public static final String ACTION_QUERY_RSS = "ACTION_QUERY_RSS";

	public static final String ACTION_NEWS = "ACTION_NEWS";

	public static final String EXTRA_ACTION = "EXTRA_ACTION";

	public static final String EXTRA_DATA_ERROR = "EXTRA_DATA_ERROR";

	public static final String EXTRA_DATA_SBBRESULT = "EXTRA_DATA_SBBRESULT";

	public static final String EXTRA_DATA_SUBSCRIPTION = "EXTRA_DATA_SUBSCRIPTION";

	public static final String EXTRA_DATA_SUBSCRIPTION_ID = "EXTRA_DATA_SUBSCRIPTION_ID";

	public static final String EXTRA_DATA_NEWS_ID = "EXTRA_DATA_NEWS_ID";

	// Fixed Fields

	public static final String EXTRA_DATA_FROM = "EXTRA_DATA_FROM";

	public static final String EXTRA_DATA_TO = "EXTRA_DATA_TO";

	public static final String EXTRA_DATA_VIAS = "EXTRA_DATA_VIAS";

	public static final String EXTRA_DATA_TIMEDEP = "EXTRA_DATA_TIMEDEP";

	public static final String EXTRA_DATA_TIMEARR = "EXTRA_DATA_TIMEARR";

	public static final String EXTRA_DATA_WEEKDAYS = "EXTRA_DATA_WEEKDAYS";

	/**
	 * The key string differs from the constant name, so callers must put the status through this
	 * constant; the value must be the name of a Status constant, because it is parsed with
	 * Status.valueOf.
	 */
	public static final String EXTRA_DATA_STATUS = "EXTRA_DATA_ACTIVATED";

	public static final String EXTRA_DATA_NOTE = "EXTRA_DATA_NOTE";

	public static final String EXTRA_DATA_RECON = "EXTRA_DATA_RECON";

	public static final String EXTRA_DATA_RSSADDRESS = "EXTRA_DATA_RSSADDRESS";

	public static final String EXTRA_DATA_NAME = "EXTRA_DATA_NAME";

	// Rufefunktion

	public static final String EXTRA_DATA_RUHE_START = "EXTRA_DATA_RUHE_START";

	public static final String EXTRA_DATA_RUHE_END = "EXTRA_DATA_RUHE_END";

	public static final String EXTRA_DATA_RUHE_START_HOUR = "EXTRA_DATA_RUHE_START_HOUR";

	public static final String EXTRA_DATA_RUHE_START_MIN = "EXTRA_DATA_RUHE_START_MIN";

	public static final String EXTRA_DATA_RUHE_END_HOUR = "EXTRA_DATA_RUHE_END_HOUR";

	public static final String EXTRA_DATA_RUHE_END_MIN = "EXTRA_DATA_RUHE_END_MIN";

	public static final String EXTRA_DATA_RECONDATE = "EXTRA_DATA_RECONDATE";

	/**
	 * Holds the same string as EXTRA_DATA_NOTE, so both constants address one and the same bundle
	 * entry.
	 */
	public static final String EXTRA_DATA_MESSAGE = "EXTRA_DATA_NOTE";

	// HimEvents

	public static final String EXTRA_DATA_HIMEVENTS = "EXTRA_DATA_HIMEVENTS";

	// RTEvents

	public static final String EXTRA_DATA_RTEVENTS = "EXTRA_DATA_RTEVENTS";

	/**
	 * Written into the ABOTYPE column of each stored row; the RSS queries below filter on this
	 * column with equality and inequality to tell the two kinds of rows apart.
	 */
	public static final String ABOTYPE_FAHRPLAN = "ABOTYPE_FAHRPLAN";

	public static final String ABOTYPE_RSS_GROSSSTOERUNG = "ABOTYPE_RSS_GROSSSTOERUNG";

	/**
	 * The only positive result code; every error code below is negative, so a receiver can split
	 * success from failure on the sign.
	 */
	public static final int RESULTCODE_OK = 1;

	public static final int RESULTCODE_ERROR_SERVER_400 = -2;

	public static final int RESULTCODE_ERROR_HCSS = -3;

	public static final int RESULTCODE_ERROR_GCM_NOT_SETUP = -4;

	public static final int RESULTCODE_ERROR_HCSS_NO_USER = -5;

	public static final int RESULTCODE_ERROR_RSS_EXISTS = -6;

	public static final int RESULTCODE_ERROR_UNHANDELED = -1;

	public static final String ACTION_CHECK_ABO_IN_RUHE = "ACTION_CHECK_ABO_IN_RUHE";

	public static final String ACTION_CREATE_RSS = "ACTION_CREATE_RSS";

	/**
	 * Also becomes the worker thread name through the constructor's super(TAG) call.
	 */
	private static final String TAG = "PushService";

	public HcssBackendService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Without extras there is also no receiver to reach, so this case is only logged.
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.e(TAG, "You did not pass extras or data with the Intent.");
		} else {

			ResultReceiver receiver = extras.getParcelable("EXTRA_RESULT_RECEIVER");
			String action = extras.getString(EXTRA_ACTION);

			// Fixed Fields
			String recon = extras.getString(EXTRA_DATA_RECON);
			String subscriptionId = extras.getString(EXTRA_DATA_SUBSCRIPTION_ID);
			String from = extras.getString(EXTRA_DATA_FROM);
			String to = extras.getString(EXTRA_DATA_TO);
			ArrayList<String> vias = extras.getStringArrayList(EXTRA_DATA_VIAS);
			// Missing long and int extras read as 0, so an intent without times or weekdays still
			// runs with zeros.
			long timeDep = extras.getLong(EXTRA_DATA_TIMEDEP);
			long timeArr = extras.getLong(EXTRA_DATA_TIMEARR);
			int weekdays = extras.getInt(EXTRA_DATA_WEEKDAYS);
			String statusStr = extras.getString(EXTRA_DATA_STATUS);
			// Falls back to the current Swiss time when the caller passes no date; only
			// loadFahrplan uses this value.
			long reconDate = extras.getLong(EXTRA_DATA_RECONDATE, DateFormatUtil.getCurrentSwissTime());
			// A null status becomes Status.NONE, but an unknown name makes valueOf throw here,
			// before the try below, so that intent ends without any reply.
			Status status = statusStr != null ? Status.valueOf(statusStr) : Status.NONE;
			String rssAddress = extras.getString(EXTRA_DATA_RSSADDRESS);
			String name = extras.getString(EXTRA_DATA_NAME);

			// Rufefunktion
			String ruheStart = extras.getString(EXTRA_DATA_RUHE_START);
			String ruheEnd = extras.getString(EXTRA_DATA_RUHE_END);

			String note = extras.getString(EXTRA_DATA_NOTE);

			// Retrieve the user id and the GCM registration id
			String clientId = HcssRequestUtils.getUserId(getApplicationContext());
			String registrationId = HcssRequestUtils.getRegistrationId(true, getApplicationContext());

			// Checks if we are registered to GCM
			if (TKTUtils.isBlank(clientId)) {
				// The client id is checked first, so when both ids are blank the caller gets
				// RESULTCODE_ERROR_HCSS_NO_USER with suffix 611 and never the registration error.
				Bundle resultBundle = new Bundle();
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_create) + "(611)");
				if (receiver != null)
					receiver.send(RESULTCODE_ERROR_HCSS_NO_USER, resultBundle);
			} else if (TKTUtils.isBlank(registrationId)) {
				Bundle resultBundle = new Bundle();
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_create) + "(612)");
				if (receiver != null)
					receiver.send(RESULTCODE_ERROR_GCM_NOT_SETUP, resultBundle);
			} else {
				// An action that matches no branch, including a null one, falls through and sends
				// nothing to the receiver.
				try {
					if (HcssBackendService.ACTION_CREATE.equals(action)) {
						create(recon, from, to, vias, timeDep, timeArr, weekdays, status, clientId, registrationId,
								note, receiver);
					} else if (HcssBackendService.ACTION_CREATE_RSS.equals(action)) {
						create(clientId, registrationId, name, rssAddress, receiver);
					} else if (HcssBackendService.ACTION_UPDATE.equals(action)) {
						update(recon, from, to, vias, timeDep, timeArr, weekdays, status, subscriptionId, clientId,
								registrationId, receiver);
					} else if (HcssBackendService.ACTION_DELETE.equals(action)) {
						delete(subscriptionId, clientId, receiver);
					} else if (HcssBackendService.ACTION_RESET.equals(action)) {
						reset(clientId, receiver);
					} else if (HcssBackendService.ACTION_FAHRPLAN.equals(action)) {
						loadFahrplan(recon, subscriptionId, reconDate, receiver);
					} else if (HcssBackendService.ACTION_SYNC_LIST.equals(action)) {
						// syncList reports nothing to the receiver; its only effects are local and
						// remote deletions and status updates.
						syncList(clientId);
					} else if (HcssBackendService.ACTION_UPDATE_ALL_ABOS_IN_HCSS.equals(action)) {
						// The Ruhe start and end extras reach updateAllAbosInHcss as its noMsgFrom
						// and noMsgTo parameters.
						updateAllAbosInHcss(clientId, registrationId, ruheStart, ruheEnd, receiver);
					} else if (HcssBackendService.ACTION_UPDATE_SINGLE_ABO_IN_HCSS.equals(action)) {
						updateSingleAboInHcss(clientId, registrationId, receiver);
					} else if (HcssBackendService.ACTION_QUERY_RSS.equals(action)) {
						queryRss(receiver);
					} else if (HcssBackendService.ACTION_NEWS.equals(action)) {
						loadNews(receiver);
					} else if (HcssBackendService.ACTION_CHECK_ABO_IN_RUHE.equals(action)) {
						queryAbosInRuhe(receiver, extras);
					}

				} catch (Exception e) {

					// Any exception a handler lets escape ends up here; the message can be null,
					// and the caller then gets RESULTCODE_ERROR_UNHANDELED with a null error text.
					if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
						e.printStackTrace();
					}
					Bundle resultBundle = new Bundle();
					resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
					if (receiver != null)
						receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
				}

			}
		}
	}

	/**
	 * Create new Subscription.
	 * 
	 * @throws Exception
	 */
	private void create(String recon, String from, String to, List<String> vias, long timeDep, long timeArr,
			int weekdays, Status status, String clientId, String registrationId, String note, ResultReceiver receiver)
			throws Exception {

		// Retrieve global information
		String language = HcssRequestUtils.getLanguage(getApplicationContext());
		// The quiet-time window comes from the stored settings through HcssRequestUtils, not from
		// the intent.
		String noMsgFrom = HcssRequestUtils.getNoMsgFrom(getApplicationContext());
		String noMsgTo = HcssRequestUtils.getNoMsgTo(getApplicationContext());

		CreateSubscriptionRequestElement createRequest = new CreateSubscriptionRequestElement(language, clientId,
				"ANDROID", registrationId, recon, timeDep, timeArr, weekdays,
				noMsgFrom, noMsgTo);

		// Hands the prepared request to the shared create path, which stores the row with
		// ABOTYPE_FAHRPLAN after the backend accepts it.
		create(recon, from, to, vias, timeDep, timeArr, weekdays, status, ABOTYPE_FAHRPLAN, note,
				createRequest, receiver);
	}

	/**
	 * Create Rss Subscription.
	 * 
	 * 
	 * @throws Exception
	 */
	private void create(String clientId, String registrationId, String name, String rssAddress, ResultReceiver receiver)
			throws Exception {

		// Query if we have actually subscribed to any Rss-Subscription
		// if so - just leave
		String exisitingSubscritpionId = queryRss(null);
		// queryRss is called with a null receiver, so it only returns the id of the first local
		// RSS row without replying; null means no RSS subscription is stored yet.
		if (exisitingSubscritpionId == null) {

			// Get language setting
			String language = HcssRequestUtils.getLanguage(getApplicationContext());

			CreateSubscriptionRequestElement createRequest = new CreateSubscriptionRequestElement(language, clientId,
					"ANDROID", registrationId, rssAddress);

			// The RSS row reuses the timetable columns: recon and note are empty, the name goes
			// into FROM, timeDep is 0, timeArr is Long.MAX_VALUE, weekdays are
			// HcssRequestUtils.ALL and the status is ACTIVE.
			create("", name, "", null, 0, Long.MAX_VALUE, HcssRequestUtils.ALL, Status.ACTIVE,
					ABOTYPE_RSS_GROSSSTOERUNG, "", createRequest, receiver);

		} else {

			// An existing RSS subscription creates nothing; the reply carries only the action tag
			// and RESULTCODE_ERROR_RSS_EXISTS.
			Bundle resultBundle = new Bundle();
			resultBundle.putString(EXTRA_ACTION, ACTION_CREATE_RSS);
			receiver.send(RESULTCODE_ERROR_RSS_EXISTS, resultBundle);
		}

	}

	/**
	 * Create new Subscription.
	 * 
	 * @throws Exception
	 */
	private void create(String recon, String from, String to, List<String> vias, long timeDep, long timeArr,
			int weekdays, Status status, String abotype, String note, CreateSubscriptionRequestElement createRequest,
			ResultReceiver receiver) throws Exception {

		// Create new request
		String request = HcssRequestUtils.getSubscriptionRequest(createRequest);

		// Read XML response
		HcssRequest hcss = new HcssRequest();
		// Every outcome of this method is reported through the receiver, and that receiver is
		// called without a null check.
		ServerResponse response = hcss.send(request, getApplicationContext());

		// Any other response type skips parsing and goes to the server-error branch at the end,
		// which replies with RESULTCODE_ERROR_SERVER_400.
		if (ServerResponse.STATUS.OK.equals(response.type)) {

			// Parse the server response
			Serializer serializer = new Persister();

			// The third argument is SimpleXML's strict flag, so the parse is strict outside
			// production and tolerates unknown elements in production.
			SubscriptionResponseList createSubscriptionResponse = serializer.read(SubscriptionResponseList.class,
					response.response, !EnvironmentUtil.isProd(getApplicationContext()));

			// The result always puts it in List of Elements... We should check
			// always for List.size().
			if (createSubscriptionResponse.getCreateSubscriptionResponseElementList().size() > 0) {

				// Take the first result
				CreateUpdateSubscriptionResponseElement createdElement = createSubscriptionResponse
						.getCreateSubscriptionResponseElementList().get(0);

				// Only the first element's result code decides the outcome; further elements in
				// the list are ignored.
				if (ResultCodeResponseElement.CODE_OK.equals(createdElement.getResult().getResultCode())) {

					// The backend-assigned id becomes PUSH_ID, the key later used by update,
					// delete, syncList and loadFahrplan lookups.
					String createdSubscritpionId = createdElement.getSubscriptionid();

					// We may save this now local to SQLite
					String viasString = StringUtil.listToString(vias, ";");

					// The end date is worked out from the weekday mask and arrival time by
					// HcssRequestUtils and stored as ENDDATE.
					long endDate = HcssRequestUtils.getEndDate2359(weekdays, timeArr);

					// Save in Db - to allow retrieve the push status.
					ContentValues values = new ContentValues();
					// The local row is written only after the backend has accepted the
					// subscription, so a failed remote create leaves no local trace.
					values.put("PUSH_ID", createdSubscritpionId);
					values.put("RECON", recon);
					values.put("FROM", from);
					values.put("TO", to);
					values.put("VIAS", viasString);
					values.put("TIMEDEP", timeDep);
					values.put("TIMEARR", timeArr);
					values.put("STATUS", status.toString());
					values.put("WEEKDAYS", weekdays);
					values.put("ENDDATE", endDate);
					values.put("ABOTYPE", abotype);
					values.put("NOTE", note);

					// Insert locally through the content provider
					Uri uri = getApplicationContext()
							.getContentResolver()
							.insert(HcssContentProvider.getContentUriPush(getApplicationContext()),
									values);

					// Send back on success...
					if (Integer.parseInt(uri.getLastPathSegment()) > 0) {
						// Reached when the provider returned a URI whose last segment parses to a
						// positive number; a non-numeric segment throws NumberFormatException,
						// which onHandleIntent turns into RESULTCODE_ERROR_UNHANDELED.
						Bundle resultBundle = new Bundle();
						resultBundle.putParcelable(EXTRA_DATA_SUBSCRIPTION,
								 createSubscriptionResponse.getCreateSubscriptionResponseElementList().get(0));
						// The action tag tells the receiver which kind of create finished, since
						// both create paths end here.
						resultBundle.putString(
								EXTRA_ACTION,
								ABOTYPE_RSS_GROSSSTOERUNG.equals(abotype) ? ACTION_CREATE_RSS
										: ACTION_CREATE);

						// Inform user that subscritpion is in Ruhefunktion
						if (HcssRequestUtils.isConnectionInRuhe(getApplicationContext(), timeDep, timeArr)) {
							// The subscription is still created; the note only tells the user that
							// its times fall inside the Ruhe period.
							resultBundle.putString(EXTRA_DATA_NOTE, getString(R.string.push_abo_in_ruhefunktion));
						}

						receiver.send(RESULTCODE_OK, resultBundle);
					} else {

						// Backend success but failed local insert: the subscription exists
						// remotely without a local row and is reported with suffix 601.
						Bundle resultBundle = new Bundle();
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + "(601)");
						receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
					}

				} else if (ResultCodeResponseElement.CODE_ERROR.equals(createdElement.getResult().getResultCode())) {

					// TOO_MANY_SUBSCRIPTIONS maps to its own message; any other backend error text
					// is appended in brackets, and a missing text falls back to suffix 605.
					String error = createdElement.getResult().getError();
					Bundle resultBundle = new Bundle();
					if ("TOO_MANY_SUBSCRIPTIONS".equals(error)) {
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_maxsubscriptions));
					} else if (error != null) {
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_create) + "(" + error
								+ ")");
					} else {
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_create) + "(605)");
					}
					receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);

				} else {

					// A result code that is neither OK nor ERROR is echoed in brackets after the
					// generic unknown-error text.
					Bundle resultBundle = new Bundle();
					resultBundle.putString(
							EXTRA_DATA_ERROR,
							getString(R.string.errorUnknown) + "("
									+ createdElement.getResult().getResultCode() + ")");
					receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);

				}

				// Runs after every result-code branch, so the parsed element is logged on success
				// and on error alike.
				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d(TAG, createdElement.toString());
				}

			} else {

				// An OK response with no create element is reported with suffix 604.
				Bundle resultBundle = new Bundle();
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + "(604)");
				receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);
			}

		} else {

			// UPDATE_REQURIED gets its own message; otherwise the server's error code is shown, or
			// 603 when it has none, all under RESULTCODE_ERROR_SERVER_400.
			Bundle resultBundle = new Bundle();
			if (ServerResponse.STATUS.UPDATE_REQURIED.equals(response.type)) {
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_updateRequired));
			} else if (response.errorCode != null) {
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + " ("
						+ response.errorCode + ")");
			} else {
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + " (603)");
			}
			receiver.send(RESULTCODE_ERROR_SERVER_400, resultBundle);

		}
	}

	/**
	 * Update an existing Subscription.
	 * 
	 * @param clientId
	 * @param registrationId
	 * 
	 * @throws Exception
	 */
	private void update(String recon, String from, String to, List<String> vias, long timeDep, long timeArr,
			int weekdays, Status status, String subscriptionId, String clientId, String registrationId,
			ResultReceiver receiver) throws Exception {

		// Retrieve global information
		String language = HcssRequestUtils.getLanguage(getApplicationContext());
		String noMsgFrom = HcssRequestUtils.getNoMsgFrom(getApplicationContext());
		String noMsgTo = HcssRequestUtils.getNoMsgTo(getApplicationContext());

		// Construct XML
		UpdateSubscriptionRequestElement updateRequest = new UpdateSubscriptionRequestElement(language, clientId,
				subscriptionId, status, "ANDROID", registrationId, recon,
				timeDep, timeArr, weekdays, noMsgFrom, noMsgTo);

		// Prepare XML
		String request = HcssRequestUtils.getSubscriptionRequest(updateRequest);

		// Read XML response
		HcssRequest hcss = new HcssRequest();
		// Follows the same send, parse and first-element pattern as the shared create path.
		ServerResponse response = hcss.send(request, getApplicationContext());

		// Check for OK
		if (ServerResponse.STATUS.OK.equals(response.type)) {

			// Parse the server response
			Serializer serializer = new Persister();

			// Strict SimpleXML parsing is again enabled only outside production.
			SubscriptionResponseList updateSubscriptionResponse = serializer.read(SubscriptionResponseList.class,
					response.response, !EnvironmentUtil.isProd(getApplicationContext()));

			// The result always puts it in List of Elements...
			// We should check always for List.size().
			if (updateSubscriptionResponse.getUpdateSubscriptionResponseElementList().size() > 0) {

				// Take the first result
				CreateUpdateSubscriptionResponseElement updateElement = updateSubscriptionResponse
						.getUpdateSubscriptionResponseElementList().get(0);
				// Only the first update element's result code decides the outcome.
				if (ResultCodeResponseElement.CODE_OK.equals(updateElement.getResult().getResultCode())) {

					// Update the value in the content-resolver!
					long endDate = HcssRequestUtils.getEndDate2359(weekdays, timeArr);

					// Only the times, status, weekdays and end date are refreshed; recon, from,
					// to, vias and note keep their stored values.
					ContentValues values = new ContentValues();
					values.put("PUSH_ID", subscriptionId);
					values.put("TIMEDEP", timeDep);
					values.put("TIMEARR", timeArr);
					values.put("STATUS", status.toString());
					values.put("WEEKDAYS", weekdays);
					values.put("ENDDATE", endDate);

					// Update locally through the content provider
					int count = getContentResolver().update(
							HcssContentProvider.getContentUriPush(getApplicationContext()),
							values, null, null);

					// No selection is passed to the provider; the PUSH_ID in the values is the
					// only subscription reference given, and a count of 0 is reported with suffix
					// 601.
					if (count > 0) {
						Bundle resultBundle = new Bundle();
						resultBundle.putParcelable(EXTRA_DATA_SUBSCRIPTION, updateElement);
						resultBundle.putString(EXTRA_ACTION, ACTION_UPDATE);

						// Inform user that subscription is in Ruhefunktion
						if (HcssRequestUtils.isConnectionInRuhe(getApplicationContext(), timeDep, timeArr)) {
							resultBundle.putString(EXTRA_DATA_NOTE, getString(R.string.push_abo_in_ruhefunktion));
						}

						receiver.send(RESULTCODE_OK, resultBundle);
					} else {
						Bundle resultBundle = new Bundle();
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + "(601)");
						receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
					}

				} else if (ResultCodeResponseElement.CODE_ERROR.equals(updateElement.getResult().getResultCode())) {
					// A backend error text is shown in brackets; without one the suffix is 606.
					Bundle resultBundle = new Bundle();
					String error = updateElement.getResult().getError();
					if (error != null) {
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_update) + "(" + error
								+ ")");
					} else {
						resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_update) + "(606)");
					}
					receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);
				} else {
					Bundle resultBundle = new Bundle();
					resultBundle.putString(
							EXTRA_DATA_ERROR,
							getString(R.string.errorUnknown) + " ("
									+ updateElement.getResult().getResultCode() + ")");
					receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);
				}

			} else {
				// An OK response with no update element is reported with suffix 604.
				Bundle resultBundle = new Bundle();
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + " (604)");
				receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);
			}

		} else {

			// Unlike create, there is no separate message for UPDATE_REQURIED here; every non-OK
			// response gets the error code or 603.
			Bundle resultBundle = new Bundle();
			if (response.errorCode != null) {
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + " (" + response.errorCode
						+ ")");
			} else {
				resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.errorUnknown) + " (603)");
			}
			receiver.send(RESULTCODE_ERROR_SERVER_400, resultBundle);

		}
	}

	/**
	 * Removes a single subscription, remote first and local second.
	 */
	private void delete(String subscriptionId, String userId, ResultReceiver receiver) {

		List<String> subs = new ArrayList<String>();
		subs.add(subscriptionId);

		// The local row is touched only if the backend confirms the deletion, so a remote failure
		// leaves both sides unchanged.
		boolean deletedRemote = deleteSubscriptionRemote(subs, userId);

		int count = 0;
		if (deletedRemote) {
			// Now we may save this now local to SQLite
			Uri uri = Uri.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()),
					"delete/" + subscriptionId);
			// Delete locally
			count = getContentResolver().delete(uri, null, null);
		}

		// The action tag is set before the outcome is known, so both replies carry it.
		Bundle resultBundle = new Bundle();
		resultBundle.putString(EXTRA_ACTION, ACTION_DELETE);

		// A remote failure and a local delete that removed no row both end as
		// RESULTCODE_ERROR_UNHANDELED with suffix 607.
		if (count > 0) {
			receiver.send(RESULTCODE_OK, resultBundle);
		} else {
			resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_delete) + " (607)");
			receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
		}
	}

	/**
	 * Sends one batched delete request for all given ids and returns true only when the backend
	 * confirms; every exception is swallowed and gives false.
	 */
	private boolean deleteSubscriptionRemote(List<String> subscriptionIds, String userId) {

		boolean result = false;

		HcssRequest hcss = new HcssRequest();
		Serializer serializer = new Persister();
		try {

			// One delete element per id; the elements are serialised together into a single
			// request.
			List<ISubscriptionRequest> requests = new ArrayList<ISubscriptionRequest>();
			Map<String, String> requestsMap = new HashMap<String, String>();
			for (String subscriptionId : subscriptionIds) {

				DeleteSubscriptionRequestElement request = new DeleteSubscriptionRequestElement(userId,
						subscriptionId);

				requests.add(request);
				// Maps each element's request id to the subscription id it deletes.
				requestsMap.put(request.getId(), subscriptionId);
			}

			// Get a new subscription string
			String deleteSubscriptions = HcssRequestUtils.getSubscriptionRequest(requests);

			// The response is parsed whatever its type; a body that is not a valid subscription
			// list makes read throw, and the catch below returns false.
			ServerResponse deleteResponse = hcss.send(deleteSubscriptions, getApplicationContext());
			// No strict flag is passed here, so SimpleXML's default strict parsing applies in
			// every environment.
			SubscriptionResponseList deleteResponseList = serializer.read(SubscriptionResponseList.class,
					deleteResponse.response);

			// Needs an OK list-level result and at least one element; for a batch, only the first
			// element's code counts, e.g. with three ids, the first OK and the second ERROR, the
			// result is still true.
			if (ResultCodeResponseElement.CODE_OK.equals(deleteResponseList.getResult().getResultCode())
					&& deleteResponseList.getDeleteSubscriptionResponseElementList().size() > 0) {

				// Only the result of the first element is checked
				result = ResultCodeResponseElement.CODE_OK.equals(deleteResponseList
						.getDeleteSubscriptionResponseElementList().get(0).getResult().getResultCode());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d(TAG, "Deleted " + subscriptionIds + "  in HCSS. Result: " + result);
		}

		return result;
	}

	/**
	 * Drop all remote and local pushes - and delete also the GCM clientId
	 * 
	 * @param userId
	 * @param receiver
	 */
	private void reset(String userId, ResultReceiver receiver) {

		// Remote
		Map<String, String> subscriptionMap = new HashMap<String, String>();
		// Only the map keys, the local subscription ids, are used here; the status values are
		// ignored.
		getAllLocalSubscriptions(subscriptionMap);

		// With no local rows the batch holds no elements, and whether the backend then answers OK
		// decides whether the local state is cleared.
		boolean deletedRemote = deleteSubscriptionRemote(new ArrayList<String>(subscriptionMap.keySet()), userId);

		// if that worked fine... Also delete the clientId & registrationId in
		// the
		// local SettingsStore.
		if (deletedRemote) {

			// The "delete" path without an id is the request used to remove every local push row.
			Uri uriDelete = Uri.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()), "delete");
			// Delete locally
			getContentResolver().delete(uriDelete, null, null);

			// And drop the GCM clientId as well
			Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			// Blanks the stored ids and the registrationIdOnHCSS and langOnHCSS markers; commit
			// writes synchronously. reset sends no reply to the receiver in either outcome.
			editor.putString("clientId", "");
			editor.putString("registrationId", "");
			editor.putString("registrationIdOnHCSS", "");
			editor.putString("langOnHCSS", "");
			editor.commit();

		}

	}

	/**
	 * Loads details of the subscription.
	 * 
	 * 
	 * @param receiver
	 **/
	private void loadFahrplan(String reconCtx, String subscriptionId, long reconDateMillis, ResultReceiver receiver) {

		// A non-empty recon from the intent wins; otherwise the recon stored for the subscription
		// id is looked up.
		String localRecon;

		// Use recon if not 'misused' for subscriptionId
		if (reconCtx != null && reconCtx.length() != 0) {
			localRecon = reconCtx;
		} else {

			Uri uri = Uri
					.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()), "queryDetails");

			// Looks up the row whose subscriptionid matches the given id and takes the recon from
			// its first row.
			Cursor c = getContentResolver().query(uri, null,
					"subscriptionid= ?", new String[] { subscriptionId }, null);

			localRecon = null;
			// A null cursor or no matching row leaves localRecon null, which leads to the 614
			// not-found reply.
			if ((c != null) && c.moveToFirst()) {
				localRecon = c.getString(c.getColumnIndex("recon"));
			}
		}

		// Prepare to send the result
		Bundle resultBundle = new Bundle();
		// The action tag is set before branching, so every reply from this method carries it.
		resultBundle.putString(EXTRA_ACTION, ACTION_FAHRPLAN);

		// Only if you know the recon...
		if (localRecon != null) {

			// CallService...
			SBBQuery query = new SBBQuery(getApplicationContext(), localRecon, reconDateMillis);
			// The timetable query runs with the recon and the reconstruction date from the intent,
			// which defaults to the current Swiss time.
			try {

				IResult result = query.queryResult(getApplicationContext());
				// Only a SBBResultSuccess is treated as success; any other IResult becomes suffix
				// 613.
				if (result instanceof SBBResultSuccess) {

					// The subscription id is echoed back so the receiver can match the result to
					// its request; it is null when only a recon was passed.
					resultBundle.putString(EXTRA_DATA_SUBSCRIPTION_ID, subscriptionId);
					resultBundle.putSerializable(EXTRA_DATA_SBBRESULT,
							(SBBResultSuccess) result);
					receiver.send(RESULTCODE_OK, resultBundle);

				} else {
					resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_error_timetable) + "(613)");
					receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
				}

			} catch (IOException e) {
				// These three catches send the exception message under
				// RESULTCODE_ERROR_UNHANDELED; any other runtime exception goes up to
				// onHandleIntent.
				resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
				receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
			} catch (InputInvalidException e) {
				resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
				receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
			} catch (SBBServiceException e) {
				resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
				receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
			}

		} else {
			// No recon was given and none was found locally for the subscription id.
			resultBundle.putString(EXTRA_DATA_ERROR, getString(R.string.push_abo_not_found) + "(614)");
			receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
		}
	}

	/**
	 * Loads News.
	 * 
	 * @param receiver
	 **/
	private void loadNews(ResultReceiver receiver) {

		// Prepare call

		NewsRequestGet nrg = new NewsRequestGet(getApplicationContext());

		// Prepare to send the result
		Bundle resultBundle = new Bundle();
		// Every reply from this method carries the action tag.
		resultBundle.putString(EXTRA_ACTION, ACTION_NEWS);

		try {
			// NewsRequestGet fetches and stores the news of the Grossstörung type; the returned id
			// is passed on under EXTRA_DATA_NEWS_ID.
			long singleNewsItemId = nrg.getNewsAndPersit(NewsFragment.NEWS_TYPE_GROSSSTOERUNG,
					getApplicationContext());
			resultBundle.putLong(EXTRA_DATA_NEWS_ID, singleNewsItemId);
			receiver.send(RESULTCODE_OK, resultBundle);
		} catch (IOException e) {
			resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
			receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
		} catch (SBBServiceException e) {
			resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
			receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
		} catch (Exception e) {
			resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
			receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
		}

	}

	/**
	 * Fills the caller's map with subscription id to stored status for every row of the queryList
	 * path; a null cursor leaves the map untouched.
	 */
	private void getAllLocalSubscriptions(Map<String, String> subscriptionMap) {

		Uri uri = Uri
				.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()), "queryList");

		// No selection is passed, so the provider's queryList path decides which rows are
		// returned.
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		if (c != null) {

			try {

				// Duplicate subscription ids collapse into one map entry, and the last row read
				// wins.
				while (c.moveToNext()) {
					String localSubId = c.getString(c.getColumnIndex("subscriptionid"));
					String localStatus = c.getString(c.getColumnIndex("status"));
					// A failure part-way through the rows is printed and swallowed, so the map may
					// hold only the rows read so far.
					subscriptionMap.put(localSubId, localStatus);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path once it was opened.
				c.close();
			}
		}
	}

	/**
	 * Will synchronize the status of of all notification between backend and
	 * local sqlite-database.
	 * 
	 * @param clientId
	 */
	private void syncList(String clientId) {

		// A null map means the backend list could not be fetched or parsed, while an empty map is
		// a valid empty list; only the null case skips reconciliation.
		Map<String, AbstractSubscriptionListItemResponseElement> remoteSubs = getRemoteSubscriptionList(clientId);

		// Nothing is changed locally or remotely when the backend list is unavailable, so local
		// rows are never dropped because of a failed fetch.
		if (remoteSubs == null) {

			// HCSS List not retrieved
			if (Log.isLoggable("sbbmobile", Log.ERROR)) {
				Log.e(TAG,
						"HCSS Synchronization interruppted. " + "Unable to retrieve the "
								+ "list of subscriptions from backend.");
			}

		} else {

			// Local ids drive the loop, and matched ids are removed from remoteSubs, so at the end
			// remoteSubs holds only backend entries without a usable local row. Example: local {A,
			// B} and remote {A, C}: A is kept, B is deleted locally and C is deleted in the
			// backend.
			Map<String, String> subscriptionMap = new HashMap<String, String>();
			getAllLocalSubscriptions(subscriptionMap);

			// Loop through list of local subscription and delete those not
			// available in backend...
			for (String localSubId : subscriptionMap.keySet()) {

				if (remoteSubs.containsKey(localSubId)) {

					// Update if the notifaction has changed in HCSS
					AbstractSubscriptionListItemResponseElement remoteSub = remoteSubs.get(localSubId);
					String localStatus = subscriptionMap.get(localSubId);

					String remoteStatus = remoteSub.getSubscriptionStatus();
					
					// Abgelaufene Abos werden nicht mehr aus der DB gelöscht;
					// they stay in remoteSubs and are deleted in the backend below
					if (Status.isDeleteRequired(remoteStatus)) {
						// A remote status that needs deletion is skipped before remoteSubs.remove,
						// so that id stays in remoteSubs and is deleted in the backend below while
						// its local row is left as it is.
						continue;
					}
					
					// The local status is compared as a string with the remote status, and only a
					// difference triggers a local update.
					if (!localStatus.equals(remoteSub.getSubscriptionStatus())) {

						ContentValues values = new ContentValues();
						// As in update, the subscription is named only through PUSH_ID in the
						// values, with no selection.
						values.put("PUSH_ID", remoteSub.getSubscriptionId());
						values.put("STATUS", remoteStatus.toString());

						// Update locally through the content provider
						int count = getContentResolver().update(
								HcssContentProvider.getContentUriPush(getApplicationContext()),
								values, null, null);

						if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
							if (count > 0) {
								Log.d(TAG, "SYNC: Updated subscription with id: " + localSubId + "(new:"
										+ remoteSub.getSubscriptionStatus() + ", old:" + localStatus + ")");
							} else {
								Log.d(TAG, "SYNC: Failed to update subscription with id: " + localSubId);
							}
						}
					}
					// Removing the matched id keeps the backend entry out of the final remote
					// delete batch.
					remoteSubs.remove(localSubId);

				} else {

					// Delete if the notification is NOT in the backend
					Uri uriDelete = Uri.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()),
							"delete/" + localSubId);

					// Delete locally
					int count = getContentResolver().delete(uriDelete, null, null);

					// The local delete result is only logged; a failed delete does not stop the
					// loop.
					if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
						if (count > 0) { // Delete Success
							Log.d(TAG, "SYNC: Deleted subscription with id: " + localSubId);
						} else {
							Log.d(TAG, "SYNC: Failed to delete subscription with id: " + localSubId);
						}
					}
				}
			}

			// Delete the remaining subscriptions in the backend that are not
			// kept locally.
			if (remoteSubs.size() > 0) {
				// Backend-only subscriptions are deleted remotely in one batch, and the result of
				// that call is not checked.
				deleteSubscriptionRemote(new ArrayList<String>(remoteSubs.keySet()), clientId);
			}
		}
	}

	/**
	 * Will update the list of the status of of all notifications in HCSS to the
	 * current status locally stored.
	 * 
	 * @param clientId
	 * @param registrationId
	 * @param noMsgFrom
	 * @param noMsgTo
	 */
	private void updateAllAbosInHcss(String clientId, String registrationId,
			String noMsgFrom, String noMsgTo, ResultReceiver receiver) {
		
		// Abos sync vor Änderung wiederholen
		syncList(clientId);
		
		// syncList runs first, so the rows read here already reflect the backend state and removed
		// subscriptions are not sent again.
		Uri uri = Uri
				.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()), "queryList");

		// The language is read once and used for every element and for the stored langOnHCSS
		// marker.
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		String language = HcssRequestUtils.getLanguage(getApplicationContext());

		// Prepare to send the result
		Bundle resultBundle = new Bundle();
		resultBundle.putString(EXTRA_ACTION, ACTION_UPDATE_ALL_ABOS_IN_HCSS);

		// A null cursor ends the method without any reply to the receiver.
		if (c != null) {

			try {

				List<ISubscriptionRequest> updateElements = new ArrayList<ISubscriptionRequest>();
				// Every local row becomes one update element carrying its stored status and times
				// plus the current registration id and language.
				while (c.moveToNext()) {

					String subIdFromDb = c.getString(c.getColumnIndex("subscriptionid"));
					// Status.valueOf throws on a stored status that is not a Status name, which
					// lands in the catch below and replies RESULTCODE_ERROR_UNHANDELED.
					Status statusFromDb = Status.valueOf(c.getString(c.getColumnIndex("status")));
					String reconFromDb = c.getString(c.getColumnIndex("recon"));
					long timeDepFromDb = c.getLong(c.getColumnIndex("timedep"));
					long timeArrFromDb = c.getLong(c.getColumnIndex("timearr"));
					// The column name is read exactly as "weekedays".
					int weekdaysFromDb = c.getInt(c.getColumnIndex("weekedays"));

					UpdateSubscriptionRequestElement updateRequest = new UpdateSubscriptionRequestElement(language,
							clientId, subIdFromDb, statusFromDb, "ANDROID",
							registrationId, reconFromDb, timeDepFromDb, timeArrFromDb, weekdaysFromDb, noMsgFrom, noMsgTo);

					// Elements are collected first and then sent in one request, so the backend
					// receives all rows together.
					updateElements.add(updateRequest);
				}

				/* No elements to send... Just show notice to user */
				if (updateElements.isEmpty()) {
					
					// ACTION_UPDATE_ALL_ABOS_IN_HCSS already set...
					if (receiver != null)
						receiver.send(RESULTCODE_OK, resultBundle);

				} else {

					// Send all elements in one call...
					String request = HcssRequestUtils.getSubscriptionRequest(updateElements);

					HcssRequest hcss = new HcssRequest();
					// All elements travel in this single call, and only the overall response type
					// is checked, not the result of each element.
					ServerResponse response = hcss.send(request, getApplicationContext());

					// Check for OK
					if (ServerResponse.STATUS.OK.equals(response.type)) {

						// Recording the registration id and language sent here is done only after
						// an OK response; with no rows to send, the markers are not written.
						Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						editor.putString("registrationIdOnHCSS", registrationId);
						editor.putString("langOnHCSS", language);
						editor.commit();

						if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
							Log.d(TAG, "Updated the subscritpion list sucessfully");
						}

						if (receiver != null)
							receiver.send(RESULTCODE_OK, resultBundle);

					} else {
						// On failure the raw response body is turned into a string and passed to
						// the receiver as the error text.
						String error = StringUtil.convertStreamToString(response.response);

						if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
							Log.e(TAG, "Error updating abo list: " + error);
						}

						if (receiver != null) {
							resultBundle.putString(EXTRA_DATA_ERROR, error);
							receiver.send(RESULTCODE_ERROR_HCSS, resultBundle);
						}
					}
				}
			} catch (Exception e) {

				// Any failure, including a bad stored status or a send error, is replied as
				// RESULTCODE_ERROR_UNHANDELED with the exception message.
				e.printStackTrace();
				if (receiver != null) {
					resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
					receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
				}

			} finally {
				// The cursor is closed on every path once it was opened.
				c.close();
			}
		}
	}

	/**
	 * Will update the first of all push notifications in HCSS to the current
	 * status locally stored.
	 * 
	 * @param clientId
	 * @param registrationId
	 * @param receiver
	 */
	private void updateSingleAboInHcss(String clientId, String registrationId, ResultReceiver receiver) {

		// Abos sync vor Änderung wiederholen
		syncList(clientId);
		
		// syncList runs first, so the first row read here is one the backend still knows.
		Uri uri = Uri
				.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()), "queryList");
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		String language = HcssRequestUtils.getLanguage(getApplicationContext());

		// Prepare to send the result
		Bundle resultBundle = new Bundle();
		resultBundle.putString(EXTRA_ACTION, ACTION_UPDATE_SINGLE_ABO_IN_HCSS);

		if (c != null) {

			try {

				// With no rows there is nothing to push, so the markers are stored right away as
				// if the update had succeeded.
				int count = c.getCount();
				if (count == 0) {

					/* No elements to send... Just show notice to user */
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					// The registrationIdOnHCSS and langOnHCSS markers are written here without any
					// backend call.
					editor.putString("registrationIdOnHCSS", registrationId);
					editor.putString("langOnHCSS", language);
					editor.commit();

				} else {
					// Only the first row is sent; any further rows are not updated by this method.
					if (c.moveToFirst()) {
						String subIdFromDb = c.getString(c.getColumnIndex("subscriptionid"));
						Status statusFromDb = Status.valueOf(c.getString(c.getColumnIndex("status")));
						String reconFromDb = c.getString(c.getColumnIndex("recon"));
						long timeDepFromDb = c.getLong(c.getColumnIndex("timedep"));
						long timeArrFromDb = c.getLong(c.getColumnIndex("timearr"));
						int weekdaysFromDb = c.getInt(c.getColumnIndex("weekedays"));
						String noMsgFrom = HcssRequestUtils.getNoMsgFrom(getApplicationContext());
						String noMsgTo = HcssRequestUtils.getNoMsgTo(getApplicationContext());

						UpdateSubscriptionRequestElement updateRequest = new UpdateSubscriptionRequestElement(language,
								clientId, subIdFromDb, statusFromDb, "ANDROID",
								registrationId, reconFromDb, timeDepFromDb, timeArrFromDb, weekdaysFromDb, noMsgFrom, noMsgTo);

						// Prepare XML
						String request = HcssRequestUtils.getSubscriptionRequest(updateRequest);

						// Read XML response
						HcssRequest hcss = new HcssRequest();
						// Send failures that throw land in the catch below; a non-OK response type
						// does not throw.
						ServerResponse response = hcss.send(request, getApplicationContext());

						// Check for OK
						if (ServerResponse.STATUS.OK.equals(response.type)) {

							// Flag as no changes needed
							Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.edit();
							// Written only after an OK response; on a non-OK response the markers
							// keep their previous values.
							editor.putString("registrationIdOnHCSS", registrationId);
							editor.putString("langOnHCSS", language);
							editor.commit();
						}

						// Logging...
						if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
							// The outcome is only logged; the reply below is RESULTCODE_OK whether
							// or not the backend accepted the update.
							if (ServerResponse.STATUS.OK.equals(response.type)) {
								Log.d(TAG, "Updated the subscritpion list sucessfully");
							} else {
								Log.e(TAG,
										"Error updating abo list: " + StringUtil.convertStreamToString(response.response));
							}
						}
					}
				}

				// Trigger
				if (receiver != null)
					receiver.send(RESULTCODE_OK, resultBundle);

			} catch (Exception e) {
				e.printStackTrace();

				// Trigger
				if (receiver != null) {
					resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
					receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);
				}

			} finally {
				c.close();
			}

		}
	}

	/**
	 * Will retrieve of all "Grossyöstörungsmeldungen" and put back the related
	 * subscritpion id.
	 * 
	 * 
	 * @param receiver
	 * @return the subscription id of the RSS subscription, or null if none
	 */
	private String queryRss(ResultReceiver receiver) {

		// Returns the subscription id of the first local RSS row, or null when there is none or
		// the query failed.
		String retValue = null;
		Uri uri = Uri
				.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()),
						"queryDetails");

		// Query the database with available push notifications
		Cursor c = getContentResolver().query(uri, null,
				"abotype= ?", new String[] { ABOTYPE_RSS_GROSSSTOERUNG }, null);

		// A null cursor gives null and sends no reply, even when a receiver was passed.
		if (c != null) {

			Bundle resultBundle = new Bundle();
			resultBundle.putString(EXTRA_ACTION, ACTION_QUERY_RSS);

			try {

				// Only the first matching row counts; if several RSS rows exist, the rest are
				// ignored.
				if (c.moveToFirst()) {
					retValue = c.getString(c.getColumnIndex("subscriptionid"));
					resultBundle.putString(EXTRA_DATA_SUBSCRIPTION_ID, retValue);
				} else {
					// The receiver gets an empty string when no RSS row exists, while the return
					// value stays null, which is what the RSS create path tests.
					resultBundle.putString(EXTRA_DATA_SUBSCRIPTION_ID, "");
				}
				if (receiver != null)
					receiver.send(RESULTCODE_OK, resultBundle);

			} catch (Exception e) {
				e.printStackTrace();
				// The cursor is closed only in this error path; on success it is left open.
				c.close();

				resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
				if (receiver != null)
					receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);

			}
		}

		return retValue;
	}

	/**
	 * Just check if any push is in Ruhe within a given period.
	 * 
	 * @param receiver
	 * @param extras
	 */
	private void queryAbosInRuhe(ResultReceiver receiver, Bundle extras) {

		// Get Ruhe from the SettingsStore if not passed with extras.
		if (!extras.containsKey(EXTRA_DATA_RUHE_START_HOUR)
				&& !extras.containsKey(EXTRA_DATA_RUHE_START_MIN)
				&& !extras.containsKey(EXTRA_DATA_RUHE_END_HOUR)
				&& !extras.containsKey(EXTRA_DATA_RUHE_END_MIN)) {

			// Reached only when none of the four Ruhe hour and minute keys is in the extras; if
			// even one is present, the extras branch below is used.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// A deactivated Ruhe setting is passed on as 0, 0, 0, 0, which the worker method below
			// treats as no filter.
			boolean activated = prefs.getBoolean("prefActivated", false);
			if (activated) {

				int startHour = prefs.getInt("prefStartHour", 0);
				int startMin = prefs.getInt("prefStartMinute", 0);
				int endHour = prefs.getInt("prefEndHour", 0);
				int endMin = prefs.getInt("prefEndMinute", 0);

				// The stored window is used as it is, e.g. 22:00 to 06:30 arrives as 22, 0, 6, 30.
				queryAbosInRuhe(receiver, startHour, startMin, endHour, endMin);

			} else {

				// Dont use ruhe-filter;
				queryAbosInRuhe(receiver, 0, 0, 0, 0);

			}
		}
		// Get Extras passed from calling Activity/Broadcast Receiver
		else {
			
			// Keys left out default to 0, e.g. only EXTRA_DATA_RUHE_START_HOUR = 22 passes 22, 0,
			// 0, 0, which is not all zeros and so still runs the check.
			int startHour = extras.getInt(EXTRA_DATA_RUHE_START_HOUR, 0);
			int startMin = extras.getInt(EXTRA_DATA_RUHE_START_MIN, 0);
			int endHour = extras.getInt(EXTRA_DATA_RUHE_END_HOUR, 0);
			int endMin = extras.getInt(EXTRA_DATA_RUHE_END_MIN, 0);
	
			queryAbosInRuhe(receiver, startHour, startMin, endHour, endMin);
			
		}
	}

	/**
	 * Replies with the id of the first non-RSS subscription whose times fall in the given Ruhe
	 * window and whose arrival is still ahead; no id in the bundle means none was found.
	 */
	private void queryAbosInRuhe(ResultReceiver receiver, int startHour, int startMin, int endHour, int endMin) {

		Bundle resultBundle = new Bundle();
		resultBundle.putString(EXTRA_ACTION, ACTION_CHECK_ABO_IN_RUHE);

		// An all-zero window means no filter, and the reply carries only the action tag.
		if (startHour == 0 && startMin == 0 && endHour == 0 && endMin == 0) {
			if (receiver != null)
				receiver.send(RESULTCODE_OK, resultBundle);

		} else {

			// RSS rows are excluded, so only timetable subscriptions are checked against the
			// window.
			Uri uri = Uri.withAppendedPath(HcssContentProvider.getContentUriPush(getApplicationContext()),
					"queryDetails");
			
			// Query the database with available push notifications
			Cursor c = getContentResolver().query(uri, null,
					"abotype<> ?", new String[] { ABOTYPE_RSS_GROSSSTOERUNG }, 
					null);
			
			if (c != null) {

				try {

					// Rows are checked in cursor order, and the loop stops at the first match.
					while (c.moveToNext()) {
						long timeDep = c.getLong(c.getColumnIndex("timedep"));
						long timeArr = c.getLong(c.getColumnIndex("timearr"));

						// The window check is done by HcssRequestUtils with the explicit start and
						// end values instead of the stored settings.
						boolean connectionInRuhe = HcssRequestUtils.isConnectionInRuhe(getApplicationContext(),
								timeDep, timeArr, startHour, startMin, endHour, endMin);

						// We don't want to inform the ruhefunktion on past Pushes.
						if (connectionInRuhe && timeArr > DateFormatUtil.getCurrentSwissTime()) {
							// A match counts only if its arrival is later than the current Swiss
							// time, so past subscriptions never trigger the Ruhe notice.
							String subId = c.getString(c.getColumnIndex("subscriptionid"));
							resultBundle.putString(EXTRA_DATA_SUBSCRIPTION_ID, subId);
							break;
						}

					}
					// RESULTCODE_OK is sent with or without a match; the receiver must check for
					// EXTRA_DATA_SUBSCRIPTION_ID.
					if (receiver != null)
						receiver.send(RESULTCODE_OK, resultBundle);

				} catch (Exception e) {
					e.printStackTrace();
					// The cursor is closed only in this error path, as in queryRss.
					c.close();

					resultBundle.putString(EXTRA_DATA_ERROR, e.getMessage());
					if (receiver != null)
						receiver.send(RESULTCODE_ERROR_UNHANDELED, resultBundle);

				}
			}
		}
	}

	/**
	 * Will retrieve the subscription list in XML from the backend. The
	 * user id is sent to the server for identification purposes.
	 * 
	 * @param userId
	 * @return map of subscription id / subscription from backend, or null on failure
	 */
	private Map<String, AbstractSubscriptionListItemResponseElement> getRemoteSubscriptionList(String userId) {

		// Merges timetable and RSS subscriptions into one map keyed by subscription id; an RSS
		// entry replaces a timetable entry with the same id.
		Map<String, AbstractSubscriptionListItemResponseElement> returnMap = new HashMap<String, AbstractSubscriptionListItemResponseElement>();
		HcssRequest hcss = new HcssRequest();

		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d(TAG, "userId: " + userId);
		}

		// Construct XML
		GetSubscriptionListRequestElement listRequest = new GetSubscriptionListRequestElement(userId);

		// Prepare XML
		String getSubscriptionList = HcssRequestUtils.getSubscriptionRequest(listRequest);

		// Read XML response
		ServerResponse listResponse = hcss.send(getSubscriptionList, getApplicationContext());

		// Prepare Serializer (SimpleXML)
		Serializer serializer = new Persister();

		// A non-OK response returns null at once, which syncList reads as an unavailable backend
		// list.
		if (ServerResponse.STATUS.OK.equals(listResponse.type)) {

			try {

				// Parse XML in JavaObjects
				SubscriptionResponseList list = serializer.read(SubscriptionResponseList.class, listResponse.response);

				// Only the first list element is read; an empty element list makes get(0) throw,
				// and the catch returns null.
				if (list.getSubscriptionListResponseElementList().get(0).getSubscriptions() != null) {
					for (SubscriptionListItemResponseElement sub : list
							.getSubscriptionListResponseElementList().get(0).getSubscriptions()) {
						returnMap.put(sub.getSubscriptionId(), sub);
					}
				}

				// RSS entries are added after the timetable entries, which is why they win on an
				// id clash.
				if (list.getSubscriptionListResponseElementList().get(0).getRssSubscriptions() != null) {
					for (RssSubscriptionListItemResponseElement sub : list
							.getSubscriptionListResponseElementList().get(0).getRssSubscriptions()) {
						returnMap.put(sub.getSubscriptionId(), sub);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any parse or access failure also gives null, never a partly filled map.
				returnMap = null;
			}

		} else {
			// Request failed
			returnMap = null;
		}

		// An empty map means the backend answered OK with no subscriptions, and syncList then
		// deletes every local row.
		return returnMap;
	}

}
