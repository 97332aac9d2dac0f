/*
 * Keeps a persisted SortimentAnpassung record in sortimentanpassung.dat and decides whether to
 * show or cancel the sortiment notification. The constructor loads the record. checkSortiment
 * either downloads and parses the sortiment XML in an AsyncTask and evaluates afterwards on the
 * main thread, or evaluates straight away when the stored check is recent enough for the app's
 * language. Evaluation sets userSollteAktualisieren, saves the record and limits the notification
 * with a timestamp kept in the default shared preferences. The background task and the main-thread
 * methods share the same _sortiment object.
 */
package ch.sbb.mobile.android.lib.soap;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.NotificationCenter;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FTSortimentXML {
	Context _ctx;
	/**
	 * Mutated both by the background task in parseResponse and by the main-thread methods.
	 */
	SortimentAnpassung _sortiment;
	
	public FTSortimentXML(Context ctx) {
		_ctx=ctx;
		_sortiment=loadSortiment();
	}
	
	/**
	 * Without a download, the stored record is evaluated directly; with one, evaluation follows in
	 * onPostExecute.
	 */
	public void checkSortiment() {
		if(hasToCheckServer()) {
			SortimentAnpassungRequest sar=new SortimentAnpassungRequest();
			sar.execute((Void)null);
		}
		else {
			evaluateSortimentAnpassung();
		}
	}
	
	/**
	 * True unless the record has a check time and a language equal to the app's lang string, and
	 * that check is not before the start of the current half-month period. The period starts on
	 * the 1st for days 1 to 15 and on the 15th for days 16 onward, keeping the current time of
	 * day. For example, on the 20th a check on the 16th skips the download, while one on the 14th
	 * does not.
	 */
	public boolean hasToCheckServer() {
		boolean result=true;
		String lang=_ctx.getResources().getString(R.string.lang);
		if(_sortiment.getLastTimeChecked()!=null &&
				_sortiment.getXmlSprache()!=null &&
				_sortiment.getXmlSprache().equalsIgnoreCase(lang)) {
			GregorianCalendar lastUpdatePeriod=new GregorianCalendar();
			int today=lastUpdatePeriod.get(Calendar.DAY_OF_MONTH);
			if(today>15) {
				lastUpdatePeriod.set(Calendar.DAY_OF_MONTH, 15);
			}
			else {
				lastUpdatePeriod.set(Calendar.DAY_OF_MONTH, 1);
			}
			if(!_sortiment.getLastTimeChecked().before(lastUpdatePeriod)) {
				result=false;
			}
		}
		return result;
	}
	
	void evaluateSortimentAnpassung() {
		// Once the user has updated, the flag stays false until parseResponse resets
		// userHatAktualisiert for a newer version.
		if(!_sortiment.isUserHatAktualisiert()) {
			GregorianCalendar now=new GregorianCalendar();
			boolean gueltig=isGueltig(now);
			_sortiment.setUserSollteAktualisieren(gueltig);
		}
		else {//false nur setzen, wenn User hat aktualisiert 
			_sortiment.setUserSollteAktualisieren(false);
		}
		// Saved before the notification decision, so the flag persists even if the notification
		// code fails.
		save();
		//antiflood Time: 2 Tage
		long timeAntiFlood=172800000;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(_ctx);
		// The default of 0 lets the first evaluation pass the time test.
		long lastTimeShown=prefs.getLong("tktNotificationShown", 0);
		long twoDaysAgo = Calendar.getInstance().getTimeInMillis() - timeAntiFlood;
		// Shows the notification only if it was last shown more than two days ago and an update is
		// still due; otherwise any shown notification is cancelled.
		if(lastTimeShown<twoDaysAgo && _sortiment.isUserSollteAktualisieren() && !_sortiment.isUserHatAktualisiert() ) {
			showNotification(_sortiment.getDescription());
		}
		else {
			hideNotification();
		}
	}
	
	/**
	 * Returns false when DataManager throws; the error is logged only if debug logging is enabled
	 * for the sbbmobile tag.
	 */
	public boolean save() {
		boolean saved=false;
		try {
			DataManager.saveObjectData("sortimentanpassung.dat", _sortiment, false, _ctx);
			saved=true;
		} catch (Exception e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.e("FTSortimentXML", e.getMessage());
			}
		}
		return saved;
	}
	
	public SortimentAnpassung loadSortiment(){
		// Falls back to a fresh record when nothing is stored.
		SortimentAnpassung sort=(SortimentAnpassung)DataManager.loadObject("sortimentanpassung.dat", false, _ctx);
		if(sort==null) {
			sort=new SortimentAnpassung();
		}
		return sort;
	}
	
	public String getDescription() {
		GregorianCalendar now = new GregorianCalendar();
		boolean gueltig=isGueltig(now);
		
		// Uses the stored description only while it exists, the validity window contains now and
		// the user has not updated; otherwise it uses the default text variable.
		return _sortiment.getDescription()!=null && gueltig && !_sortiment.isUserHatAktualisiert()?
				_sortiment.getDescription():
					TKTVariables.getValue("{sortupdate_text_default}", _ctx);
	}
	
	public boolean isGueltig(GregorianCalendar date) {
		// Both bounds must be set and are exclusive, so a date equal to either bound is not valid.
		return _sortiment.getGueltigAb()!=null && _sortiment.getGueltigAb().before(date) &&
				_sortiment.getGueltigBis()!=null && _sortiment.getGueltigBis().after(date);
	}
	
	public boolean isShowNotification() {
		return _sortiment.isUserSollteAktualisieren() && !_sortiment.isUserHatAktualisiert();
	}
	
	/**
	 * The change is held in memory only until save is called.
	 */
	public void setUserHatAktualisiert(boolean userHatAktualisiert) {
		_sortiment.setUserHatAktualisiert(userHatAktualisiert);
		
		if(userHatAktualisiert) {
			hideNotification();
		}
	}
	
	/**
	 * The ticker text comes from resources, and tapping the notification opens
	 * TicketingFragmentActivity. The stored show time is what the two-day check in
	 * evaluateSortimentAnpassung reads.
	 */
	public void showNotification(String msg) {
		String m=_ctx.getString(R.string.notification_ticker);
	
		Intent notIntent=new Intent(_ctx, TicketingFragmentActivity.class);
		NotificationCenter.showNotification(m, null, true, false, NotificationCenter.NOTIFICATION_ID_SORTIMENT, notIntent, _ctx);

		//notificationShown
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(_ctx);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putLong("tktNotificationShown", Calendar.getInstance().getTimeInMillis());
		editor.commit();
	}
	
	public void hideNotification() {
		String ns=Context.NOTIFICATION_SERVICE;
		((NotificationManager) _ctx.getSystemService(ns)).cancel(NotificationCenter.NOTIFICATION_ID_SORTIMENT);
	}
	
	class SortimentAnpassungRequest extends AsyncTask<Void, Void, Void> {
		public SortimentAnpassungRequest() {
			
		}

		@Override
		protected Void doInBackground(Void... urlString) {
			String xmlUrl=EnvironmentUtil.getSortimentUpdateUrl(_ctx);
			
			try {
				URL url=new URL(xmlUrl);
				HttpURLConnection connection=(HttpURLConnection)url.openConnection();
		      
				connection.setRequestMethod("GET");
		      
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("User-Agent", EnvironmentUtil.getUserAgent(_ctx));
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.connect();
				// Only HTTP 200 is parsed; other statuses are logged and the record keeps its
				// previous values.
				if(connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
					
					InputStream inputStream=connection.getInputStream();
					parseResponse(inputStream);
				}
				else {
					Log.w("FTSortimentXML", "HTTP Status:"+connection.getResponseCode()+" URL:"+xmlUrl);
				}
			} catch (Exception e) {
			}					
			return null;
		}

		private void parseResponse(InputStream inputStream) throws Exception {
			// The check time is set before parsing, so a parse that throws still counts as a check
			// once evaluation saves the record.
			_sortiment.setLastTimeChecked(new GregorianCalendar());
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			try {
				// External entities are turned off where the parser supports it; otherwise parsing
				// continues with the parser's defaults.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// parser does not support these features
			}
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        SortimentAnpassungHandlerSAX sortimentSAX=new SortimentAnpassungHandlerSAX();
	        xr.setContentHandler(sortimentSAX);
	        InputSource inSrc = new InputSource(inputStream);
	        xr.parse(inSrc);
	        
	        //Version hat Vorrang: Es wird so lange gewartet, bis eine neue Version verfuegbar ist
	        _sortiment.setXmlVersionNew(DateFormatUtil.parseDateDefault(sortimentSAX.getVersion()));
	        
	        // New data is applied only without a client version, or when the new version is more
	        // than an hour later. With the client at 10:00, a new version of 10:30 is ignored,
	        // while 11:30 is applied and resets userHatAktualisiert.
	        if(_sortiment.getXmlVersionClient()==null ||
	        		(_sortiment.getXmlVersionClient().getTimeInMillis()) < _sortiment.getXmlVersionNew().getTimeInMillis()-3600000) { //3600000 = 1h
	        	_sortiment.setUserHatAktualisiert(false);
	        	_sortiment.setXmlVersionClient(_sortiment.getXmlVersionNew());
	        	_sortiment.setGueltigAb(DateFormatUtil.parseDateDefault(sortimentSAX.getGueltigAb()));
	        	_sortiment.setGueltigBis(DateFormatUtil.parseDateDefault(sortimentSAX.getGueltigBis()));
	        	_sortiment.setDescription(sortimentSAX.getDescription());
	        	_sortiment.setXmlSprache(sortimentSAX.getLanguage());
	        }
		}

		@Override
		protected void onPostExecute(Void v) {
			evaluateSortimentAnpassung();
		}
	}
}
