/*
 * Fetches the zone map JPEG for a network name into the app cache directory. As an AsyncTask, it
 * then shows the image in a WebView with a "last updated" title. Static helpers build the cache
 * path, report the file's modification time as a version string, delete the file, and fetch it.
 * doInBackground runs getZoneMap off the UI thread, and onPostExecute updates the views on the UI
 * thread. A cached file is reused unless forceReload is set.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.adserver.Downloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

/**
 * Lädt die Verbundkarten von den SBB-Servern, speichert und initialisiert
 *   die übergebene WebView damit.
 */
public class ZoneMapDownloader extends AsyncTask<Void, Void, File>
{
	private static final String IMAGE_FILE_EXTENSION = ".jpg";
	
	private final WebView mWebView;
	private final TextView mTitleView;
	private final String mVerbund;
	private final boolean mForceReload;
	private final Context mContext;
	
	public ZoneMapDownloader(final WebView webView, TextView titleView, final String verbund, final boolean forceReload, Context context)
	{
		mWebView = webView;
		mTitleView = titleView;
		mVerbund = verbund;
		mForceReload = forceReload;
		mContext = context;
	}
	
	public static String getFileName(String verbund, Context context)
	{
		// Path is the cache directory plus the network name and ".jpg", e.g. ".../cache/zvv.jpg";
		// the same name is used for reading, writing and deleting.
		return context.getCacheDir().getAbsolutePath() + File.separator + verbund + IMAGE_FILE_EXTENSION;
	}
	
	public static String getZoneMapVersion(String verbund, Context context)
	{
		String result;
		
		String filename = getFileName(verbund, context);
		File file = new File(filename);
		if (file.exists())
		{
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(file.lastModified());
			// The version is the cached file's last-modified time; a missing file yields the fixed
			// fallback string.
			result = DateFormatUtil.formatDate(gc, "yyyy-MM-dd_HH:mm"); 
		}
		else
		{
			result = "1970-01-01_00:01";
		}
		
		return result;		
	}
	
	public static boolean deleteZoneMap(String verbund, Context context)
	{
		boolean result = false;
		
		String fileName = getFileName(verbund, context);
		File file = new File(fileName);
		// File.delete returns false when the file does not exist or could not be removed.
		result = file.delete();
		
		return result;         
	}

	public static File getZoneMap(String verbund, boolean forceReload, Context context)
	{
		String path = getFileName(verbund, context);
        File file = new File(path);
        
		// Downloads only when there is no cached copy or a reload is forced; otherwise the
		// existing file is returned without network access.
		if (!file.exists() || forceReload) 
		{
			String url = EnvironmentUtil.getSbbWcmsBaseUrl(context) + "/content/dam/verbundplan/jpg/" + verbund + IMAGE_FILE_EXTENSION;
			
			if (Log.isLoggable("sbbmobile", Log.DEBUG))
			{
				Log.d("ZoneMapDownloader", "URL:" + url);
			}
			
			// A null result from getBin is treated as a failed download.
			byte[] bytes = Downloader.getBin(url, context, Downloader.TIMEOUT_VLONG,  (String) null);
			
			if (bytes != null)
			{
		        try 
				{
		        	FileOutputStream fos = new FileOutputStream(file);
					fos.write(bytes);
					fos.close();	
				} 
		        catch (FileNotFoundException e) 
				{
		        	if (Log.isLoggable("sbbmobile", Log.DEBUG))
					{
						e.printStackTrace();
					}
		        	
		        	file = null;
				} 
		        catch (IOException e) 
				{
		        	if (Log.isLoggable("sbbmobile", Log.DEBUG))
					{
						e.printStackTrace();
					}
		        	
		        	file = null;
				}
			}
			else
			{
				file = null;
			}
        }

		// Null means the download or the write failed; onPostExecute checks for it.
		return file;		
	}

	@Override
	protected File doInBackground(Void... params) 
	{
		return getZoneMap(mVerbund, mForceReload, mContext);
	}

	@Override
	protected void onPostExecute(File result) 
	{
		// On success the title shows the label plus the file's modification date and time, and the
		// WebView loads the image by file URL. On failure, if not cancelled, the host's progress
		// dialog is dismissed instead.
		if (!isCancelled() && result != null)
		{
	        GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(result.lastModified());
			mTitleView.setText(mContext.getString(R.string.zonenwahl_lastupdated) + DateFormatUtil.formatDate(gc) + " " + DateFormatUtil.formatTime(gc));
			mWebView.loadUrl("file:///" + result.getAbsolutePath());
	    }
		else if (!isCancelled() && mContext instanceof AbstractTabFragmentActivity)
		{
			// no page will finish loading, so the progress dialog is closed here
			((AbstractTabFragmentActivity) mContext).dismissDialog();
		}
	}
}
