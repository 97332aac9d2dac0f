/*
 * Downloads the notice XML at most once every two days, maps it onto an AppUpdateInfoModel and
 * saves it through DataManager, with a last-synced time kept in the default shared preferences.
 * Work runs on the IntentService worker thread and replies through the ResultReceiver in the
 * extras. The UI reads the saved notice with getStoredTeaser and flags it as seen with
 * markTeaserRead.
 */
package ch.sbb.mobile.android.lib.appupdateinfo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Downloader;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * 
 * runs on a background Thread
 */
public class AppUpdateInfoService extends IntentService {

	public static final int RESULT_CODE_TEASER_CHANGED_OR_APPBLOCKED = 2;

	private static final String TAG = "AppUpdateInfoService";

	public static final String ACTION_SYNC_APPUPDATEINFO = "ACTION_SYNC_APPUPDATEINFO";

	public AppUpdateInfoService() {
		super("TeaserService");
	}

	private static final String FILENAME = "appupdateInfo.dat";

	@Override
	protected void onHandleIntent(Intent intent) {	

		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.e(TAG, "You did not pass extras or data with the Intent.");
			return;
		} else {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "Syning teaser now");
			}
			// Get our receiver
			ResultReceiver receiver = (ResultReceiver) extras.getParcelable("EXTRA_RESULT_RECEIVER");
			// If the extras hold no EXTRA_RESULT_RECEIVER, receiver is null and the send in
			// syncTeaser throws; its catch only prints the error.
			syncTeaser(receiver);
		}	
	}

	private void syncTeaser(ResultReceiver receiver) {
		try {

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final String KEY_LASTSYNCED = "prefLastSyncedAppUpdateInfo";
			long lastsynced = sp.getLong(KEY_LASTSYNCED, 0L);
			long now = System.currentTimeMillis();

			// Two days in milliseconds: 1000*60*60*24*2 = 172,800,000, which stays within int
			// range before widening to long.
			long diff = 1000 * 60 * 60 * 24 * 2; // 2 Tage

			// A missing timestamp reads as 0, so the first sync always downloads; inside the
			// window the saved notice is left unchanged.
			if (now - lastsynced > diff) {
				Log.d("sbbmobile", "It's time to check for app update info");


				// If the download or parse fails, info is null and getVersion throws. The catch
				// then skips the save, the timestamp and the reply, so the next intent tries
				// again.
				AppUpdateInfoModel info = getNewAppUpdateInfo();
				AppUpdateInfoModel oldInfo = getStoredTeaser(getApplicationContext());
				
				// When the version is unchanged, the user's read flag is kept, so a notice already
				// seen is not flagged unread again.
				if (info.getVersion() == oldInfo.getVersion()) {
					info.setRead(oldInfo.isRead());
				}
				
				DataManager.saveObjectData(FILENAME,
						info, false,getApplicationContext());
				// The timestamp is written only after the save succeeds.
				PreferenceManager
						.getDefaultSharedPreferences(
								getApplicationContext()).edit()
						.putLong(KEY_LASTSYNCED, now).commit();
			}

			// anyways, we post back the confirmation that we're done
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_ACTION", ACTION_SYNC_APPUPDATEINFO);
			receiver.send(RESULT_CODE_TEASER_CHANGED_OR_APPBLOCKED, bundle);
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * This never returns null: when the load yields nothing, a fresh model is returned instead.
	 */
	public static AppUpdateInfoModel getStoredTeaser(Context c) {
		AppUpdateInfoModel storedInfo = (AppUpdateInfoModel) DataManager.loadObject(FILENAME, false, c);

		if (storedInfo == null){
			storedInfo = new AppUpdateInfoModel();
		}

		return storedInfo;

	}

	public static void markTeaserRead(Context c) {
		AppUpdateInfoModel teaserModel = getStoredTeaser(c);
		teaserModel.setRead(true);
		try {
			DataManager.saveObjectData(FILENAME,
					teaserModel, false, c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AppUpdateInfoModel getNewAppUpdateInfo() {

		AppUpdateInfoModel teaserModel = null;

		String lang = this.getString(R.string.lang);
		
		// Devices below API level 16 get the oseol file and newer ones the info file. For example,
		// B2C on SDK 15 with lang de gives base/b2c/android_oseol_de.xml.
		String os = Build.VERSION.SDK_INT < 16 ? "oseol" : "info";
		
		String payload = EnvironmentUtil.getAppUpdateInfoUrl(getApplicationContext())+
				(EnvironmentUtil.isB2B(getApplicationContext()) ? "/b2b" : "/b2c") 
				+ "/android_" + os + "_" + lang + ".xml";


		// Passes TIMEOUT_SHORT to Downloader.getData, and a null stream makes this method return null.
		InputStream teaserStream = Downloader.getData(payload, getApplicationContext(), Downloader.TIMEOUT_SHORT,
				EnvironmentUtil.getUserAgent(getApplicationContext()));

		Serializer s = new Persister();
		if (teaserStream != null) {
			try {
				AppUpdateInfoElement appUpdateInfoElement = s.read(AppUpdateInfoElement.class,
						teaserStream, false);

				/*
				 * now map the deserialized object to the model
				 */
				teaserModel = new AppUpdateInfoModel();
				teaserModel.setTitle(appUpdateInfoElement.title);
				teaserModel.setText(appUpdateInfoElement.text);
				// Only the exact string true sets a flag; a missing attribute or TRUE gives false.
				teaserModel.setActive("true".equals(appUpdateInfoElement.active));	
				teaserModel.setAppBlocked("true".equals(appUpdateInfoElement.appBlocked));
				// A missing or non-numeric ver makes parseInt throw, and the catch turns that into
				// a null result.
				teaserModel.setVersion(Integer.parseInt(appUpdateInfoElement.ver));

				for (AppUpdateInfoElement.AppUpdateInfoButton btn : appUpdateInfoElement.buttons) {
					AppUpdateInfoModel.AppUpdateInfoButtonModel b = new AppUpdateInfoModel.AppUpdateInfoButtonModel();
					b.setTitle(btn.title);
					b.setUrl(btn.url);
					teaserModel.addButton(b);
				}

				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d(TAG, "Teaser: " + appUpdateInfoElement.title + " "
							+ appUpdateInfoElement.text);
				}

			} catch (Exception e) {
				e.printStackTrace();
				teaserModel = null;
			}
		}
		return teaserModel;

	}

}
