/*
 * Background worker that runs one update job per incoming intent on the service's own thread and
 * reports the outcome through an optional ResultReceiver. onHandleIntent reads the action from the
 * extras and dispatches it. The two database actions download a file, verify its SHA-1 against the
 * supplied checksum and install it into the matching station database. The update-info action
 * downloads and parses an update list, saves it and refreshes the update notification, and the
 * mobile-world action sends a SOAP request whose response handler writes updates into the
 * controller before notifications are posted. Errors are sent as result code ERROR with a code
 * string under ERROR_CODE, while an action matching none of the constants sends nothing.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import ch.sbb.mobile.android.lib.NotificationCenter;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Downloader;
import ch.sbb.mobile.android.lib.preferences.PreferencesFragmentActivity;
import ch.sbb.mobile.android.lib.soap.SoapRequest;
import ch.sbb.mobile.android.lib.stationservices.ServicesFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.timetable.station.StationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TicketingStationDatabase;
import ch.sbb.mobile.android.lib.timetable.station.TimetableStationDatabase;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateDownloaderService extends IntentService {

	/**
	 * Receivers tell the actions apart by these per-action success codes; failures raised in this
	 * class are all sent with ERROR, code 0, plus an error string.
	 */
	public static final String ACTION_DBFPL = "ACTION_DBFPL";
	public static final int DBFPL_ERROR = 1;
	public static final int DBFPL_SUCCESS = 2;

	public static final String ACTION_DBTKT = "ACTION_DBTKT";
	public static final int DBTKT_ERROR = 3;
	public static final int DBTKT_SUCCESS = 4;

	public static final String ACTION_UPDATEINFO = "ACTION_UPDATEINFO";
	public static final int UPDATEINFO_ERROR = 5;
	public static final int UPDATEINFO_SUCESS = 6;

	public static final String ACTION_MOBILEWORLD = "ACTION_MOBILEWORLD";
	public static final int MOBILEWORLD_ERROR = 7;
	public static final int MOBILEWORLD_SUCESS = 8;

	/**
	 * Intent extra keys; EXTRA_URL and EXTRA_CHECKSUM are read only by the two database actions,
	 * and EXTRA_UPDATEINFO is a key of the result bundle, not an input.
	 */
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_CHECKSUM = "EXTRA_CHECKSUM";
	public static final String EXTRA_UPDATEINFO = "EXTRA_UPDATEINFO";
	
	public static final int ERROR = 0;
	public static final String TAG = UpdateDownloaderService.class.getCanonicalName();

	public UpdateDownloaderService() {
		super("UpdateDownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		// Without extras there is no receiver to notify, so the problem is only logged.
		if (extras == null) {
			Log.e(TAG, "You did not pass extras or data with the Intent.");
		} else {
			ResultReceiver receiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);
			String url = extras.getString(EXTRA_URL);
			String checksum = extras.getString(EXTRA_CHECKSUM);
			String action = extras.getString(EXTRA_ACTION);
			if (action == null) {
				handleError(receiver, "306");
			} else if (ACTION_DBFPL.equals(action)) {
				handleDb(receiver, url, checksum, TimetableStationDatabase.getInstance(getApplicationContext()), DBFPL_SUCCESS);
			} else if (ACTION_DBTKT.equals(action)) {
				handleDb(receiver, url, checksum, TicketingStationDatabase.getInstance(getApplicationContext()), DBTKT_SUCCESS);
			} else if (ACTION_UPDATEINFO.equals(action)) {
				handleUpdateInfo(receiver);
			} else if (ACTION_MOBILEWORLD.equals(action)) {
				handleMobileWorldUpdate(receiver);
			}
		}
	}

	/**
	 * The url is relative and is appended to the environment's update base URL. The download uses
	 * the very long timeout, and checkUpdate buffers the whole body in memory while hashing it.
	 * The buffer reaches the database only on a checksum match. After a successful install the
	 * stored update info is reloaded and handleNotifications runs with showNotifications false,
	 * which can close the update notification when no valid updates remain but never opens it.
	 */
	private void handleDb(ResultReceiver receiver, String url, String checksum, StationDatabase dbInstance, int successCode) {
		// download db
		if (url == null || checksum == null) {
			handleError(receiver, "307");
			return;
		} else {
			String fullUrl = EnvironmentUtil.getUpdateUrl(getApplicationContext()) + url;
			Downloader.DownloaderResult dbUpdate = Downloader.getDataPinning(fullUrl, Downloader.TIMEOUT_VLONG, EnvironmentUtil.getUserAgent(getApplicationContext()));

			// check SHA-1
			OutputStream dbUpdateChecked = checkUpdate(dbUpdate.getInputStream(), checksum);
			// Null covers both a failed download (no input stream) and a checksum mismatch; the
			// downloader's own error code is sent when it has one, otherwise the generic database
			// code.
			if (dbUpdateChecked != null) {
				// update db
				ByteArrayInputStream bais = new ByteArrayInputStream((((ByteArrayOutputStream) dbUpdateChecked).toByteArray()));
				if (dbInstance.updateDatabase(bais, this)) {
					// show notifications
					UpdateInfo info = UpdateCenterController.loadUpdateInfo(getApplicationContext());
					handleNotifications(info, false, getApplicationContext());
					// send result
					sendResult(receiver, successCode, null);
				} else {
					// error updating db
					handleError(receiver, "308");
				}
			} else {
				// error checking sha1
				if (dbUpdate.getErrorCode() == null) {
					handleError(receiver, "309");
				} else {
					handleError(receiver, dbUpdate.getErrorCode());
				}
			}
		}
	}

	/**
	 * Downloads updates.xml from the update base URL, parses it and persists it under UpdateInfo's
	 * filename. It then shows or closes the update notification, runs hidden actions for all
	 * updates and returns every update under EXTRA_UPDATEINFO. A null stream sends the
	 * downloader's error code. FileNotFoundException must be caught before IOException, since it
	 * is a subclass and would otherwise get the generic I/O code.
	 */
	private void handleUpdateInfo(ResultReceiver receiver) {
		try {
			// download update info
			String url = EnvironmentUtil.getUpdateUrl(getApplicationContext()) + "updates.xml";
			Downloader.DownloaderResult result = Downloader.getDataPinning(url, Downloader.TIMEOUT_LONG, EnvironmentUtil.getUserAgent(getApplicationContext()));
			if (result.getInputStream() != null) {
				UpdateInfoParser parser = new UpdateInfoParser();
				UpdateInfo info = parser.parse(result.getInputStream());

				// save UI info
				DataManager.saveObjectData(UpdateInfo.getFilename(this), info, true, this);
				// show notifications
				handleNotifications(info, true, getApplicationContext());
				UpdateCenterController.doHiddenActions(info.getAllUpdates(), getApplicationContext());
				Bundle bundle = new Bundle();
				// Copied into an ArrayList because putParcelableArrayList requires that type; the
				// elements qualify because UpdateElement implements Parcelable.
				bundle.putParcelableArrayList(EXTRA_UPDATEINFO, new ArrayList<UpdateElement>(info.getAllUpdates()));
				sendResult(receiver, UPDATEINFO_SUCESS, bundle);
			} else {
				handleError(receiver, result.getErrorCode());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			handleError(receiver, "210");
		} catch (IOException e) {
			e.printStackTrace();
			handleError(receiver, "106");
		} catch (Exception e) {
			e.printStackTrace();
			handleError(receiver, "207");
		}
	}

	/**
	 * Serializes all stored updates into the checkUpdates request and posts it. The success
	 * handler edits the stored updates while the response is parsed, so handleNotificationsFT
	 * afterwards sees the server's additions and deletions. The SOAP result is only logged, and
	 * MOBILEWORLD_SUCESS is sent whatever that result was.
	 */
	private void handleMobileWorldUpdate(ResultReceiver receiver) {
		List<UpdateElementFT> updateElements = UpdateCenterController.getAllUpdates(getApplicationContext());
		String soapContent = UpdateCenterRequest.createNotificationRequest(UpdateCenterRequest.RequestType.MOBILEWORLD, getApplicationContext(), updateElements);

		SoapRequest soapRequest = new SoapRequest("mobileapplicationverwalten/services/applicationVerwaltenServiceSOAP", "", "", getApplicationContext());
		UpdateCenterResponseSuccessHandler successHandler = new UpdateCenterResponseSuccessHandler(getApplicationContext());
		SoapRequest.RequestResult result = soapRequest.sendSoapRequest(soapContent, null, successHandler, null);

		if (SoapRequest.RequestResult.SUCCESS.equals(result) && Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d("UpdateDownloaderService", result.name());
		}

		handleNotificationsFT(UpdateElementFT.UpdateType.MOBILEWORLD);

		sendResult(receiver, MOBILEWORLD_SUCESS, null);
	}

	private void handleError(ResultReceiver receiver, String errorCode) {
		Bundle bundle = new Bundle();
		bundle.putString("ERROR_CODE", errorCode);
		sendResult(receiver, ERROR, bundle);
	}

	/**
	 * The receiver is optional; a caller that starts the service without one gets no callback.
	 */
	private void sendResult(ResultReceiver receiver, int resultCode, Bundle resultData) {
		if (receiver != null) {
			receiver.send(resultCode, resultData);
		}
	}

	/**
	 * Reads the stream once, feeding each chunk both to a SHA-1 digest and to an in-memory buffer.
	 * The hex digest is compared case-insensitively with the expected checksum, and the buffer is
	 * returned only on a match. A null stream, a mismatch, a read error or a missing algorithm
	 * each yield null. Example: a 20 KB file can arrive as reads of 8192, 8192 and 4096 bytes,
	 * after which read returns -1 and the loop ends.
	 */
	private OutputStream checkUpdate(InputStream is, String checksum) {
		OutputStream baos = null;
		if (is != null) {
			try {
				MessageDigest digester = MessageDigest.getInstance("SHA1");
				byte[] bytes = new byte[8192];
				int byteCount;
				baos = new ByteArrayOutputStream();
				while ((byteCount = is.read(bytes)) > 0) {
					digester.update(bytes, 0, byteCount);
					baos.write(bytes, 0, byteCount);
				}
				is.close();
				byte[] digest = digester.digest();

				String digestMsg = StringUtil.convertByteArrayToHexString(digest);
				if (checksum != null && checksum.equalsIgnoreCase(digestMsg)) {
					if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
						Log.d("UpdateDownloader", "File with checksum: " + digestMsg + " is OK.");
					}
					return baos;
				} else {
					Log.e("UpdateDownloader", "File with checksum: " + digestMsg + " is NOK!");
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		return baos;
	}

	/**
	 * With showNotifications true the update notification is posted when the controller reports
	 * valid updates. In both modes it is closed when that list is empty. With false and a
	 * non-empty list, any existing notification is left untouched. A null info is passed on to the
	 * controller as null.
	 */
	private void handleNotifications(UpdateInfo info, boolean showNotifications, Context context) {
		List<UpdateElement> notifications;
		if (info != null) {
			notifications = UpdateCenterController.getValidUpdates(info.getAllUpdates(), true, context);
		} else {
			notifications = UpdateCenterController.getValidUpdates(null, true, context);
		}

		if (notifications.size() > 0 && showNotifications) {
			String message = context.getString(R.string.update_available_single);
			String updateTitle = context.getString(R.string.app_name);
			Intent intent = new Intent(context, PreferencesFragmentActivity.class);
			intent.putExtra("EXTRA_SHOW_UPDATE_CENTER", true);
			NotificationCenter.showNotification(message, updateTitle, true, false, NotificationCenter.NOTIFICATION_ID_UPDATE, intent, context);
		} else if (notifications.size() <= 0) {
			NotificationCenter.closeNotification(context, NotificationCenter.NOTIFICATION_ID_UPDATE);
		}
	}

	/**
	 * Posts one notification per non-null id that the controller returns, of the kind matching the
	 * type. Mobile-world posts use the server's text when it is non-empty and the local string
	 * otherwise. When nothing was posted, only the mobile-world notification is closed, even for
	 * the database types.
	 */
	private void handleNotificationsFT(UpdateElementFT.UpdateType type) {
		Map<String, String> updates = UpdateCenterController.getValidUpdateNotifications(type, getApplicationContext());
		boolean oneNotificatonFound = false;
		for (String updateId : updates.keySet()) {
			// update all notifications
			if (updateId != null) {
				if (UpdateElementFT.UpdateType.MOBILEWORLD.equals(type)) {
					String message = updates.get(updateId);
					// An empty or missing server text falls back to the localized string below.
					boolean messageValid = message != null && message.length() > 0;
					String messageLocal = getApplicationContext().getString(R.string.mobileworld_new_single);
					String updateTitle = getApplicationContext().getString(R.string.app_name);
					Intent intent = new Intent(getApplicationContext(), ServicesFragmentActivity.class);
					intent.putExtra("EXTRA_SHOW_MOBILEWORLD", true);
					intent.putExtra("EXTRA_SHOW_MOBILEWORLD_ID", updateId);

					NotificationCenter.showNotification((messageValid ? message : messageLocal), updateTitle, true, false, NotificationCenter.NOTIFICATION_ID_MOBILEWORLD,
							intent, getApplicationContext());

					oneNotificatonFound = true;
				} else if (UpdateElementFT.UpdateType.DBTKT.equals(type) || UpdateElementFT.UpdateType.DBFPL.equals(type)) {
					String message = getApplicationContext().getString(R.string.update_available_single);
					String updateTitle = getApplicationContext().getString(R.string.app_name);
					Intent intent = new Intent(getApplicationContext(), PreferencesFragmentActivity.class);
					intent.putExtra("EXTRA_SHOW_UPDATE_CENTER", true);
					NotificationCenter.showNotification(message, updateTitle, true, false, NotificationCenter.NOTIFICATION_ID_UPDATE, intent, getApplicationContext());
					oneNotificatonFound = true;
				}
			}
		}

		if (!oneNotificatonFound) {
			NotificationCenter.closeNotification(getApplicationContext(), NotificationCenter.NOTIFICATION_ID_MOBILEWORLD);
		}
	}

}
