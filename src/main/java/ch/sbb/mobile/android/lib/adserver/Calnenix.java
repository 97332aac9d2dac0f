package ch.sbb.mobile.android.lib.adserver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgScreen;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import com.calnenix.mobile.analytics.WTDataCollector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics to the WTDataCollector and measures ticket-buy durations with second-resolution
 * timers kept in the default shared preferences. Every tracking call does nothing when
 * EnvironmentUtil.isB2B is true.
 */
public class Calnenix {
 
	
	private static final String KEY_TIMER_TKT = "ch.sbb.mobile.android.lib.adserver.prefs.timer.tkt";
	private static final String KEY_TIMER_TKTONLY = "ch.sbb.mobile.android.lib.adserver.prefs.timer.tktonly";
	/**
	 * Sent as the "dcscip" value with every event in place of the device address.
	 */
	public static final String PRIVACY_IP = "192.168.0.1";
	public static final String DCSCIP = "dcscip";
	
	public static enum EVENTTYPE {
			VIEW,
			CLICK
	}
	
	/**
	 * The constructor takes the path first and the name second, while the fields are declared the
	 * other way round, so keep that order when adding entries.
	 */
	public static enum EVENT {
		V_BAHNHOF("/screens/bahnhof", "Bahnhof", EVENTTYPE.VIEW),
		V_EINSTELLUNGEN("/screens/einstellungen", "Einstellungen", EVENTTYPE.VIEW),
		V_ABAN("/screens/ab_an", "Ab/An", EVENTTYPE.VIEW),
		V_FAHRPLAN("/screens/fahrplan", "Fahrplan", EVENTTYPE.VIEW),
		V_FAVORITEN("/screens/favoriten", "Favoriten", EVENTTYPE.VIEW),
		V_SERVICES("/screens/services", "Services", EVENTTYPE.VIEW),
		V_NEWS("/screens/news", "News", EVENTTYPE.VIEW),
		V_NOTRUF("/screens/notruf", "Notruf", EVENTTYPE.VIEW),
		V_NOTIFICATIONS("/screens/benachrichtigungen", "Benachrichtigungen", EVENTTYPE.VIEW),
		V_QRREADER("/screens/qrreader", "QR Reader", EVENTTYPE.VIEW),
		V_BUYSUCCESS("/screens/ticketgekauft", "Ticket gekauft", EVENTTYPE.VIEW),
		V_BILLETTE("/screens/billette", "Billette", EVENTTYPE.VIEW),
		V_VERLAUF("/screens/verlauf", "Verlauf", EVENTTYPE.VIEW),
		C_BAHNHOF_SUCHEN("/screens/bahnhof/buttons/suchen", "Bahnhof Suchen", EVENTTYPE.CLICK),
		C_BAHNHOF_1("/screens/bahnhof/buttons/bahnhof1", "Bahnhof1", EVENTTYPE.CLICK),
		C_BAHNHOF_2("/screens/bahnhof/buttons/bahnhof2", "Bahnhof2", EVENTTYPE.CLICK),
		C_BAHNHOF_3("/screens/bahnhof/buttons/bahnhof3", "Bahnhof3", EVENTTYPE.CLICK),
		C_BAHNHOF_4("/screens/bahnhof/buttons/bahnhof4", "Bahnhof4", EVENTTYPE.CLICK),
		C_BAHNHOF_5("/screens/bahnhof/buttons/bahnhof5", "Bahnhof5", EVENTTYPE.CLICK),
		C_BAHNHOF_6("/screens/bahnhof/buttons/bahnhof6", "Bahnhof6", EVENTTYPE.CLICK),
		C_BAHNHOF_7("/screens/bahnhof/buttons/bahnhof7", "Bahnhof7", EVENTTYPE.CLICK),
		C_BAHNHOF_8("/screens/bahnhof/buttons/bahnhof8", "Bahnhof8", EVENTTYPE.CLICK),
		C_BAHNHOF_9("/screens/bahnhof/buttons/bahnhof9", "Bahnhof9", EVENTTYPE.CLICK),
		C_BAHNHOF_FAV("/screens/bahnhof/buttons/favoriten", "Bahnhof Favorit", EVENTTYPE.CLICK),
		C_SEARCH_ABAN("/screens/ab_an/buttons/tabelle", "Tabelle anzeigen", EVENTTYPE.CLICK),
		C_SEARCH_CON("/screens/fahrplan/buttons/suchen", "Suchen", EVENTTYPE.CLICK),
		C_FAREBUY("/screens/fahrplan/buttons/preis", "Preis/Kauf", EVENTTYPE.CLICK),
		C_EXPORTIEREN("/screens/fahrplan/buttons/exportieren", "Exportieren", EVENTTYPE.CLICK),
		C_BENACHRICHTUNGEN("/screens/fahrplan/buttons/benachrichtigungen", "Benachrichtigungen", EVENTTYPE.CLICK),
		C_BAHNHOF("/screens/fahrplan/buttons/bahnhof", "Bahnhof", EVENTTYPE.CLICK),
		C_SPARBILLETTE("/screens/fahrplan/buttons/sparbillette", "Sparbillette", EVENTTYPE.CLICK),
		C_RESERVIERUNG("/screens/fahrplan/buttons/reservierung", "Reservierung", EVENTTYPE.CLICK),
		C_FAVORITEN("/screens/fahrplan/buttons/favoriten", "Favoriten", EVENTTYPE.CLICK),
		C_SCHWEIZ("/screens/billette/buttons/schweiz", "Billette Schweiz", EVENTTYPE.CLICK),
		C_VERBUND("/screens/billette/buttons/verbund", "Verbundbillette", EVENTTYPE.CLICK),
		C_PROMO("/screens/billette/buttons/promo", "Promo-Code", EVENTTYPE.CLICK),
		C_ZONENPLAN("/screens/billette/buttons/zonnenplan", "Zonenplan", EVENTTYPE.CLICK);
		
		final String mName;
		final String mPath;
		final EVENTTYPE mType;
		
		private EVENT(String path, String name, EVENTTYPE type) {
			this.mName = name;
			this.mPath = path;
			this.mType = type;
		}
		
		public String getName() {
			return mName;
		}

		public String getPath() {
			return mPath;
		}

		public EVENTTYPE getType() {
			return mType;
		}
		
		
	}
	
	
	// maps ticket dialog screen ids / button keys to their tracking events
	private static Map<String, EVENT> DIALOG_SCREENS;
	static {
		Map<String,EVENT> tmp_dialog_screens = new HashMap<String, EVENT>();
		tmp_dialog_screens.put("main", EVENT.V_BILLETTE); //Ticketauswahl
		tmp_dialog_screens.put("buy_success", EVENT.V_BUYSUCCESS);
		tmp_dialog_screens.put("Billett Schweiz kauf", EVENT.C_SCHWEIZ);
		tmp_dialog_screens.put("Verbunde", EVENT.C_VERBUND);
		tmp_dialog_screens.put("main_promocode", EVENT.C_PROMO);
		tmp_dialog_screens.put("zmap", EVENT.C_ZONENPLAN);
		
		DIALOG_SCREENS = Collections.unmodifiableMap(tmp_dialog_screens);
	}
	
	/**
	 * Must run before any register call, because the other methods use
	 * WTDataCollector.getInstance() and this is the only place setApplication is called.
	 */
	public static void init(Activity activity) {
		if (!EnvironmentUtil.isB2B(activity)) {
			WTDataCollector.setApplication(activity.getApplication());
		}
	}
	
	/**
	 * registers an application start in calnenix.
	 * only works for b2c
	 * 
	 * @param activity the parent activity
	 */
	public static void registerAppStart(Activity activity) {
		Map<String,String> des = new HashMap<String,String>();
		des.put(DCSCIP, PRIVACY_IP);
		if (!EnvironmentUtil.isB2B(activity)) {
			WTDataCollector.getInstance().onApplicationStart(getApplicationName(activity), des);			
		}
	}
	
	
	
	/**
	 * registers an application stop in calnenix.
	 * only works for b2c
	 * 
	 * @param activity the parent activity
	 */
	public static void registerAppStop(Activity activity) {
		Map<String,String> des = new HashMap<String,String>();
		des.put(DCSCIP, PRIVACY_IP);
		if (!EnvironmentUtil.isB2B(activity)) {
			WTDataCollector.getInstance().onApplicationTerminate(getApplicationName(activity), des);
		}
	}
	
	
	/**
	 * registers an application event in calnenix.
	 * only works for b2c
	 * 
	 * @param event the event that happened
	 * @param context the parent activity/service... context
	 */
	public static void register(EVENT event, Context context) {
		Map<String,String> des = new HashMap<String,String>();
	   	des.put(DCSCIP, PRIVACY_IP);
		if (!EnvironmentUtil.isB2B(context)) {			
		   // Events of any other type are silently dropped.
		   if (EVENTTYPE.VIEW.equals(event.getType())) {
			   WTDataCollector.getInstance().onScreenView(event.getPath(), event.getName(), "view", des,"");
		   } else if (EVENTTYPE.CLICK.equals(event.getType())) {
			   WTDataCollector.getInstance().onButtonClick(event.getPath(), event.getName(), "click", des);
		   }
		}
 	}
	
	/**
	 * registers the duration of the buy process of a ticket
	 * 
	 * @param durationSecondsTkt duration of the whole buy process in seconds
	 * @param durationSecondsFpl duration for researching a fahrplan in seconds
	 * @param artikel the bought article id
	 * @param context the parent activity/service... context
	 */
	public static void register(long durationSecondsTkt, long durationSecondsFpl, String artikel, Context context) {
		if (!EnvironmentUtil.isB2B(context)) {			
			String event_path = "screens/ticketshop/bestellbest\u00e4tigung";
			String event_description = "Bestellbest\u00e4tigung";
			Map<String,String> des = new HashMap<String,String>();
	
			String sending_methode = "custom";
			String event_type = "View";
			String event_status = "p";
			String search_type = "Standard Fahrplan";

			des.put("WT.sys", sending_methode);
			des.put("WT.ev", event_type);
			des.put("WT.pn_sku", artikel);
			des.put("WT.tx_e", event_status);
		  	des.put("WT.dl", "60");
			des.put("DCSext.wti_purchase_dur", String.valueOf(durationSecondsTkt));
			des.put("DCSext.wti_con_search_dur", String.valueOf(durationSecondsFpl));
			des.put("DCSext.wti_con_search_type", search_type);
		   	des.put(DCSCIP, PRIVACY_IP);
		   	
		   	WTDataCollector.getInstance().onCustomEvent(event_path,event_description, des);
		}
    }		

	/**
	 * register a ticket screen view
	 * 
	 * @param screen the ticket dialog screen
	 * @param context the parent activity/service... context
	 */
	public static void registerTicketScreenView(TKTDlgScreen screen, Context context) {
		if (screen != null) {
			String id = screen.getId();
			if (id != null && DIALOG_SCREENS.containsKey(id)) {
				EVENT event = DIALOG_SCREENS.get(id);
				register(event, context);
			}
			// Runs even when the id has no tracking event. A null id is passed through and then
			// ignored, because the check inside compares with "buy_success".equals(id).
			registerBuyDuration(context, id);	
		}
	}
	
	
	/**
	 * Get the included values from the tickets status and register the buy process
	 * only works for b2c
	 * 
	 * @param context the parent activity/service... context
	 * @param id the ticket dialog screen id
	 */
	private static void registerBuyDuration(Context context, String id) {
		
		final String screenId_success = "buy_success";
		
		if (screenId_success.equals(id)) {
		
		String artikel = TKTVariables.getValue("$(artikelId)", context);
		// Both timers are read and reset here, so a second success screen without new start calls
		// sends nothing, since each duration comes back as -1.
		long durationTicket = getAndResetCounter(context, KEY_TIMER_TKTONLY);
		long durationFarePlan = getAndResetCounter(context, KEY_TIMER_TKT);
		// The TKT timer starts before the TKTONLY one, so the difference is the time spent on the
		// timetable before the ticket part began. For example, 300 s total minus 120 s ticket-only
		// gives 180 s.
		long durationFahrplanRecherche = durationFarePlan - durationTicket;
		
		String artikel_1 = "125";
		String artikel_2 = "4004";
		String artikel_3 = "2520";
		boolean artikelFits = artikel_1.equals(artikel) || artikel_2.equals(artikel) || artikel_3.equals(artikel);
	
			// Only these three article ids are reported, and only when both durations are
			// positive. A missing TKTONLY timer (-1) makes the search time larger than the total,
			// which still passes this check.
			if ((durationFarePlan > 0) && (durationFahrplanRecherche > 0) && artikelFits) {
								register(durationFarePlan, durationFahrplanRecherche, artikel, context);
				
			} 		
			
		}
	
	}

	/**
	 * registers a click in the ticket screens
	 * 
	 * @param key name of the clicked tickets button
	 * @param context the parent activity/service... context
	 */
	public static void registerTicketScreenClick(String key, Context context) {
		if (key != null && DIALOG_SCREENS.containsKey(key)) {
			EVENT event = DIALOG_SCREENS.get(key);
			register(event, context);
		}
	}
	
	/**
	 * 
	 * @param context the parent activity/service... context
	 * @param key the key to set the timer on in the prefs
	 */
	public static void startCounter(Context context, String key) {
		// Stores epoch seconds. Starting again overwrites any running timer for the same key.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long seconds = System.currentTimeMillis() / 1000;
		sp.edit().putLong(key, seconds).commit();	
	}
	
	/**
	 * register the start of the tkt & ticket duration controller (TKT_totall start value)
	 * 
	 * @param context the parent activity/service... context
	 */
	public static void startTktCounter(Context context) {
		startCounter(context, KEY_TIMER_TKT);
	}
	
	/**
	 * registers the start of the tktonly duration controller (TKT_ONLY start value)
	 * 
	 * @param context the parent activity/service... context
	 */
	public static void startTktOnlyCounter(Context context) {
		startCounter(context, KEY_TIMER_TKTONLY);
	}
	
	/**
	 * resets all possible duration controllers
	 * 
	 * @param context the parent activity/service... context
	 */
	public static void resetAllCounter(Context context) {
		getAndResetCounter(context, KEY_TIMER_TKT);
		getAndResetCounter(context, KEY_TIMER_TKTONLY);
	}
	
	/**
	 * returns the seconds between now and the time set for the given key
	 * if there is no valid timer for the key in the prefs it returns -1
	 * afterwards the timer is reset to -1
	 * 
	 * @param context the parent activity/service... context
	 * @param key the key that references to a timer in the prefs
	 * @return the seconds that have passed since this timer has been set or -1 if there is no such timer in the prefs
	 */
	public static long getAndResetCounter(Context context, String key) { 
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0 and a reset key as -1, and both fail the "> 0" check below and
		// yield -1.
		long startSeconds = sp.getLong(key, 0L); //start value for counter
		// Resets before computing, so every read consumes the timer, even a read done only to
		// clear it.
		sp.edit().putLong(key, -1).commit(); //reset the counter to -1
		
		long duration = -1;
		
		if (startSeconds > 0) {
			long now = System.currentTimeMillis() / 1000;
			duration = now - startSeconds;
		}
		
		return duration;
	}
	
	/**
	 * ermittelt den applications label des übergebenen contexts
	 * bei einem leeren oder fehlenden label wird "unknown" zurückgegeben
	 * 
	 * @param context
	 * @return der name 
	 */
	private static String getApplicationName(Context context) {
		 String name = null;
		 try {
			 name = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();		 		 
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 
		 if (name == null || name.length() == 0) {
			 name = "unknown";
		 }
		 
		 return name;
	}
	
}
