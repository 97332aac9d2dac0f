package ch.sbb.mobile.android.lib.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.push.model.request.CreateUserRequestElement;
import ch.sbb.mobile.android.lib.push.model.request.ISubscriptionRequest;
import ch.sbb.mobile.android.lib.push.model.request.SubscriptionRequestList;
import ch.sbb.mobile.android.lib.push.model.response.SubscriptionResponseList;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.ResourceUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Helper Class to create Push Subscription XML Request
 * using the Simple Framework XML Persister.
 */
public class HcssRequestUtils {
	public static final String TAG = "PushRequestUtils";
	public static final String XMLNS = "hafas_abo_v1";
	public static final String REQUEST_CHANNEL = "ANDROID";
	public static final String REQUEST_NOTIFICATION_START = "60";
	public static final String REQUEST_MINDEVIATION_FOLLOWING = "3";
	public static final String REQUEST_MINDEVIATION_INTERVAL = "3";
	

	/**
	 * Bit 7 marks a one-time subscription and is kept apart from the day bits 6..0, so ONCE never
	 * matches a weekday test.
	 */
	public static final  int NONE = Integer.parseInt("00000000", 2);
	public static final  int ONCE = Integer.parseInt("10000000", 2);
	/**
	 * ALL is all seven day bits, MON through SUN, without the ONCE bit.
	 */
	public static final  int ALL = Integer.parseInt("01111111", 2);
	public static final  int MON = Integer.parseInt("01000000", 2);
	public static final  int TUE = Integer.parseInt("00100000", 2);
	public static final  int WED = Integer.parseInt("00010000", 2);
	public static final  int THU = Integer.parseInt("00001000", 2);
	public static final  int FRI = Integer.parseInt("00000100", 2);
	public static final  int SAT = Integer.parseInt("00000010", 2);
	public static final  int SUN = Integer.parseInt("00000001", 2);

	/** Dummy constructor. */
	public HcssRequestUtils() {}

	/**
	 * creates a valid XML out of the List of subscriptions. That can be send to HCSS backend.
	 * @param subscriptionRequestList data to be written to the XML
	 * @return XML String
	 */
	public static String getSubscriptionRequest(List<ISubscriptionRequest> subscriptionRequestList){
		SubscriptionRequestList request = new SubscriptionRequestList(subscriptionRequestList);
		return getSubscriptionRequest(request);
	}

	/**
	 * creates a valid XML out of a single subscription. That can be send to HCSS backend.
	 * @param subscription data to be written to the XML
	 * @return XML String
	 */
	public static String getSubscriptionRequest(ISubscriptionRequest subscription){
		SubscriptionRequestList request = new SubscriptionRequestList(subscription);
		return getSubscriptionRequest(request);
	}

	/** creates a valid XML out of a SubscriptionRequest.
	 * That can be send to HCSS backend.
	 * @param request data to be written to the XML
	 * @return XML String (or null if serialization fails)
	 */
	private static String getSubscriptionRequest(SubscriptionRequestList request) {
		// Serialization failure is swallowed and null is returned, so callers must handle a null
		// request body. The stream is turned into text with the platform default charset.
		Serializer serializer = new Persister();
		OutputStream oStream = new ByteArrayOutputStream();
		String s = null;
		try {
			serializer.write(request, oStream);
			s = oStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/** Liefert das Enddatum der Benachrichtigung zurück. Falls das Enddatum in der Vergangenheit liegt so wird der Jahresuebergang vorgenommen.
	 * Bei einmaligen Abos wird das Ankunftsdatum der Verbindung als Enddatum verwendet.
	 * @param frequency frequency
	 * @param arrivalTime date
	 * @return Enddate in the format dd.MM.yyyy
	 */
	public static String getEndDateUI(int frequency, long arrivalTime) {
		return getEndDate(frequency, arrivalTime, "dd.MM.yyyy", true);
	}

	/** Liefert das Enddatum der Benachrichtigung zurück. Falls das Enddatum in der Vergangenheit liegt so wird der Jahresuebergang vorgenommen.
	 * Bei einmaligen Abos wird das Ankunftsdatum der Verbindung als Enddatum verwendet.
	 * @param frequency frequency
	 * @param arrivalTime date
	 * @return Enddate in the format yyyy-MM-dd
	 */
	public static String getEndDateWS(int frequency, long arrivalTime) {
		return getEndDate(frequency, arrivalTime, "yyyy-MM-dd", false);
	}

	/** Liefert das Enddatum der Benachrichtigung zurück. Falls das Enddatum in der Vergangenheit liegt so wird der Jahresuebergang vorgenommen.
	 * Bei einmaligen Abos wird das Ankunftsdatum der Verbindung als Enddatum verwendet.
	 * @param frequency frequency
	 * @param arrivalTime date
	 * @param format date format of the result
	 * @param addSecond whether one second is added to the recurring end date
	 * @return Enddate in the given format
	 */
	public static String getEndDate(int frequency, long arrivalTime, String format, boolean addSecond) {
		String endDate = null;
		if(frequency == ONCE){
			GregorianCalendar endCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			endCal.setTimeInMillis(arrivalTime);
			endDate = DateFormatUtil.formatDate(endCal, format);
		} else {
			GregorianCalendar nowCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			nowCal.setTimeInMillis(DateFormatUtil.getCurrentSwissTime());
			
			GregorianCalendar endCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			endCal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
			// Fixes the recurring end date to the Saturday (DAY_OF_WEEK 7) of the second week of
			// December, at 23:59:59 in Zurich time.
			endCal.set(Calendar.MONTH, Calendar.DECEMBER);
			endCal.set(Calendar.WEEK_OF_MONTH, 2);
			endCal.set(Calendar.DAY_OF_WEEK, 7);
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);
			
			// Handle year change
			if(endCal.before(nowCal)){
				endCal.set(Calendar.YEAR, endCal.get(Calendar.YEAR)+1);
			}
			// Adding one second moves 23:59:59 to 00:00:00 of the next day, so the UI date shows
			// the Sunday after the stored end.
			if(addSecond){
				endCal.add(Calendar.SECOND, 1);
			}
			
			endDate = DateFormatUtil.formatDate(endCal, format);
		}
		return endDate;
	}
	
	public static long getEndDate2359(int frequency, long arrivalTime) {
		long date = 0;
		// Once-only subscriptions end at 23:59:59 on the arrival day.
		if(frequency == ONCE){
			GregorianCalendar endCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			endCal.setTimeInMillis(arrivalTime);
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);
			date = endCal.getTimeInMillis();
		} else {
			GregorianCalendar nowCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			nowCal.setTimeInMillis(DateFormatUtil.getCurrentSwissTime());
			
			GregorianCalendar endCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			endCal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
			endCal.set(Calendar.MONTH, Calendar.DECEMBER);
			// Same December rule as getEndDate, but without the extra second, and the result is
			// returned as millis.
			endCal.set(Calendar.WEEK_OF_MONTH, 2);
			endCal.set(Calendar.DAY_OF_WEEK, 7);
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);
			
			// Handle year change
			if(endCal.before(nowCal)){
				endCal.set(Calendar.YEAR, endCal.get(Calendar.YEAR)+1);
			}
			
			date = endCal.getTimeInMillis();
		}
		return date;
	}

	
	
	/** Computes startDate.
	 * For recurring subscriptions today is taken as startdate.
	 * @return startDate
	 */
	public static String getStartDateUI(int frequency, long timeDep){
		return getStartDate(frequency, timeDep, "dd.MM.yyyy");
	}

	/** Computes startDate.
	 * For recurring subscriptions today is taken as startdate.
	 * @return startDate
	 */
	public static String getStartDateWS(int frequency, long timeDep){
		return getStartDate(frequency, timeDep, "yyyy-MM-dd");
	}
	
	/** Computes startDate.
	 * For recurring subscriptions today is taken as startdate.
	 * @return startDate
	 */
	public static String getStartDate(int frequency, long timeDep, String format){
		String startDate = null;
		// A one-time subscription starts on the departure day. A recurring one starts today in
		// Swiss time.
		if(frequency == ONCE){
			GregorianCalendar startCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			startCal.setTimeInMillis(timeDep);
			startDate = DateFormatUtil.formatDate(startCal, format);
		} else {
			GregorianCalendar nowCal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			nowCal.setTimeInMillis(DateFormatUtil.getCurrentSwissTime());
			startDate = DateFormatUtil.formatDate(nowCal, format);
		}
		return startDate;
	}

	/** WD for weekdays and then 1 or 0 from monday to sunday
	 * @param frequency weekdays bitmask (or ONCE)
	 * @param timeDep starttime in milliseconds
	 * @param timeArr endtime in milliseconds 
	 * @return String weekdays representation
	 */
	public static String getSelected(int frequency, long timeDep, long timeArr) {
		StringBuilder sb = new StringBuilder();
		
		// In the ONCE case, one "1" is appended for each day step while the departure is still
		// before the arrival. A same-day trip with departure before arrival gives "1", and equal
		// times give an empty string.
		if(frequency == ONCE){
			GregorianCalendar calBegin = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			calBegin.setTimeInMillis(timeDep);
			GregorianCalendar calEnd = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
			calEnd.setTimeInMillis(timeArr);
			while(calBegin.before(calEnd)){
				sb.append("1");
				calBegin.add(Calendar.DATE, 1);
			}
		} else {
			sb.append("WD");
			// Bits are read from 6 down to 0, so Monday comes first. Example: MON|FRI = 1000100
			// gives "WD1000100".
			for(int i = 6; i >= 0; i--){
				int bitVal = (int) Math.pow(2, i);
				sb.append((frequency & bitVal) == bitVal ? "1" : "0");
			}
		}
		return sb.toString();
	}

	/**
	 * Checks if push is supported on this phone/tablet
	 * @param context the context
	 * @return true, if push e.g. is supported
	 */
	public static boolean isPush2MobileSupported(Context context) {
		return ResourceUtil.isPlayServiceSupported(context);
	}

	
	/**
	 * Informiert den Service dass die Subscriptions nochmals geschickt werden sollen.
	 * @param context Context
	 */
	public static void reset(Context context) {							
    	Intent intent = new Intent(context, HcssBackendService.class);   
        // The service reads this action to resend all subscriptions.
        intent.putExtra("EXTRA_ACTION", "ACTION_RESET");
    	context.startService(intent);  
	}

	private static boolean isAppUpdated(Context context) {
		 int installedVersion;
		 PackageInfo pinfo;
	     try {
	    	 pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	     } catch (PackageManager.NameNotFoundException e) {
	         return false;
	     }
	     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	     // The default is the current versionCode, so the first run with no stored value reports
	     // "not updated".
	     installedVersion = prefs.getInt("installedVersion", pinfo.versionCode);
	     // The current version is stored on every call, so an update is reported only once.
	     prefs.edit().putInt("installedVersion", pinfo.versionCode).commit();
	     return installedVersion != pinfo.versionCode;
	}
	
	/** Return wether sync (regId, lang changes) is required.
	 * @param context Context
	 * @return true if HCSS sync required
	 */
	public static boolean isSyncRequired(Context context) {
		// When push is unsupported, no sync is ever requested.
		if(!isPush2MobileSupported(context)){
			return false;
		} else {
			boolean syncRequired = false;
	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	String regidHcss = prefs.getString("registrationIdOnHCSS", "");
	    	String langHcss = prefs.getString("langOnHCSS", "");
	    	
	    	// Uses only the cached ID, so this check never contacts GCM.
	    	String regidCurrent = getRegistrationId(false, context);
	    	String langCurrent = getLanguage(context);

	    	// Any difference in language or registration ID from the values last sent to HCSS
	    	// triggers a sync.
	    	if(!langCurrent.equals(langHcss) || !regidCurrent.equals(regidHcss))
	    		syncRequired = true;
	    	
	    	return syncRequired;

		}
	}
	
	/**
	 * Returns the registration ID (probably the longest token you have ever seen)
	 * @param checkOnHcss wether the id is only taken from cache or actually retrieved from GCM
	 * @param context Context
	 * @return registrationId
	 */
	public static String getRegistrationId(boolean checkOnHcss, Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String registrationId = prefs.getString("registrationId", "");
		if(isPush2MobileSupported(context) && checkOnHcss){		
			// After an app update the cached ID is dropped, which forces a new GCM registration.
			if(isAppUpdated(context))
				registrationId = "";
			
		    if (registrationId.equals("")) {
		    	if(Log.isLoggable("sbbmobile", Log.DEBUG)){
			        Log.d(TAG, "getRegistrationId(): registrationId is empty!");
		    	}
		        try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// This is a blocking network call, so it must not run on the main thread.
					registrationId = gcm.register(HcssGcmService.getSenderId(context));
				} catch (IOException e) {
					e.printStackTrace();
					// A failed registration leaves an empty ID, which is then cached as well.
					registrationId = "";
				}
		    }
		} else if(isPush2MobileSupported(context) && !checkOnHcss) {
	    	if(Log.isLoggable("sbbmobile", Log.DEBUG)){
		    	Log.d(TAG, "getRegistrationId(): local " + registrationId);
	    	}
		} else {
	    	if(Log.isLoggable("sbbmobile", Log.DEBUG)){
		    	Log.d(TAG, "getRegistrationId(): GCM cannot be used in this mobile");
	    	}
			registrationId = "";
		}
		// The result is stored on every path, including the empty string when GCM is unusable.
		prefs.edit().putString("registrationId", registrationId).commit();

		return registrationId;	
	}

 
    /**
     * Get's the user_id from either local storage or create a new one on hcss.
     * 
     * @param context Context
     * @return the user_id for the client/device, either from local storage or created on hcss
     */
    public static String getUserId(Context context){
    	
    	String clientId = null;
    	
    	// Null means push is unsupported. An empty string means fetching the ID failed.
    	if(!isPush2MobileSupported(context)){
	    	if(Log.isLoggable("sbbmobile", Log.DEBUG)){
	    		Log.d(TAG, "getUserId(): GCM not supported on this phone");
	    	}
	    	clientId = null;
    	} else {
		    // Get existing client id from local storage
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    // A stored non-empty ID is reused, so HCSS is only asked for a new user when none is
		    // cached.
		    clientId = prefs.getString("clientId", "");
		    
		    // If no client id is available -> create one on hcss
		    if(clientId.length() == 0){		    	
		    	try {
	 		       
		            HcssRequest usersRequest = new HcssRequest();		       
		            CreateUserRequestElement createUserRequest = new CreateUserRequestElement(getLanguage(context));
		    		String createUserRequestString = HcssRequestUtils.getSubscriptionRequest(createUserRequest);
					
	    			HcssRequest.ServerResponse serverResponse = usersRequest.send(createUserRequestString, context);
					if(HcssRequest.ServerResponse.STATUS.OK.equals(serverResponse.type)){
	        			Serializer serializer = new Persister();
	    	            SubscriptionResponseList unsubsRes = serializer.read(SubscriptionResponseList.class, serverResponse.response);
	    	            if(unsubsRes.getCreateUserResponseElementList() != null && unsubsRes.getCreateUserResponseElementList().size() > 0){
	    	            	// Only the first element of the create-user response is used. The ID
	    	            	// is persisted only when the server actually returned one.
	    	            	clientId = unsubsRes.getCreateUserResponseElementList().get(0).getUserId();
	    	            	prefs.edit().putString("clientId", clientId).commit();
	    	            	if(Log.isLoggable("sbbmobile", Log.DEBUG)){
	    	        	    	Log.d(TAG, "getUserId(): New client ID: " + clientId);
	    	            	}
	    	            } else {
	    	            	clientId = "";
	    	            }
	    			} else {
	    				clientId = "";
	    			}
				} catch(Exception e){
					clientId = "";
					if(Log.isLoggable("sbbmobile", Log.DEBUG))
						e.printStackTrace();
				}
		    } 
		    else {
		    	if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
		    		Log.d(TAG, "getUserId(): Existing client ID: " + clientId);
		    	}
		    }
		    
		    if(clientId == "" && Log.isLoggable("sbbmobile", Log.DEBUG)){
	        	Log.d(TAG, "getUserId(): Failed to get a userId.");
	        }
    	}
	    return clientId;
    }
    
    
	/**
	 * Get's repititions days string for frontend.
	 * 
	 * @param selectedDaysValue frequency
	 * @param context Context
	 * @return repeat days string
	 */
	public static String getRepeatDays(int selectedDaysValue, Context context){
		String sSelectedDays = "";
		StringBuilder sbSelectedDays = new StringBuilder();
		if(selectedDaysValue == ALL){
			sbSelectedDays.append(context.getString(R.string.daily));
		} else if(selectedDaysValue == Integer.parseInt("0000011", 2)){
			sbSelectedDays.append(context.getString(R.string.weekends));
		} else if(selectedDaysValue == Integer.parseInt("1111100", 2)){
			sbSelectedDays.append(context.getString(R.string.weekdays));
		} else {						
			if((HcssRequestUtils.MON & selectedDaysValue) == HcssRequestUtils.MON)
				sbSelectedDays.append(context.getString(R.string.monday_short));
			if((HcssRequestUtils.TUE & selectedDaysValue) == HcssRequestUtils.TUE){
				// A separator is added only after an earlier day has been written, so the list
				// never starts with a comma.
				if(sbSelectedDays.length() > 0)
					sbSelectedDays.append(", ");
				sbSelectedDays.append(context.getString(R.string.tuesday_short));
			}
			if((HcssRequestUtils.WED & selectedDaysValue) == HcssRequestUtils.WED){
				if(sbSelectedDays.length() > 0)
					sbSelectedDays.append(", ");
				sbSelectedDays.append(context.getString(R.string.wednesday_short));
			}
			if((HcssRequestUtils.THU & selectedDaysValue) == HcssRequestUtils.THU){
				if(sbSelectedDays.length() > 0)
					sbSelectedDays.append(", ");
				sbSelectedDays.append(context.getString(R.string.thursday_short));
			}
			if((HcssRequestUtils.FRI & selectedDaysValue) == HcssRequestUtils.FRI){
				if(sbSelectedDays.length() > 0)
					sbSelectedDays.append(", ");
				sbSelectedDays.append(context.getString(R.string.friday_short));
			}
			if((HcssRequestUtils.SAT & selectedDaysValue) == HcssRequestUtils.SAT){
				if(sbSelectedDays.length() > 0)
					sbSelectedDays.append(", ");
				sbSelectedDays.append(context.getString(R.string.saturday_short));
			}
			if((HcssRequestUtils.SUN & selectedDaysValue) == HcssRequestUtils.SUN){
				if(sbSelectedDays.length() > 0)
					sbSelectedDays.append(", ");
				sbSelectedDays.append(context.getString(R.string.sunday_short));
			}
		}
		sSelectedDays = sbSelectedDays.toString();
		return sSelectedDays;
	}

    /**
     * Get's the current hcss language by given android lang.
     * 
     * @param context Context
     * @return the HCSS language for current locale
     */
    public static String getLanguage(Context context){
    	return context.getString(R.string.lang_hcss);
    }
    
    
    /**
     * Get the start of the quiet hours as HH:mm.
     *       
     * @param context Context
     * @return start time, or null if quiet hours are not activated
     */
    public static String getNoMsgFrom(Context context){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean isActivated = prefs.getBoolean("prefActivated", false);
    	int oHour = prefs.getInt("prefStartHour", 21);
    	int oMinute = prefs.getInt("prefStartMinute", 0);
    	// Returns null when quiet hours are off. The default start is 21:00 and the default end,
    	// in getNoMsgTo, is 06:00.
    	return isActivated ? getTimeString(oHour, oMinute) : null;
    }
    
    /**
     * Get the end of the quiet hours as HH:mm.
     *       
     * @param context Context
     * @return end time, or null if quiet hours are not activated
     */
    public static String getNoMsgTo(Context context){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean isActivated = prefs.getBoolean("prefActivated", false);
    	int oHour = prefs.getInt("prefEndHour", 6);
    	int oMinute = prefs.getInt("prefEndMinute", 0);
    	return isActivated ? getTimeString(oHour, oMinute) : null;
    }

    public static String getTimeString(int hour, int minute){
    	// Both parts are padded to two digits, so 6 and 0 give "06:00".
    	return DateFormatUtil.convertToStringWithLeadingZeros(hour, 2) + ":" + DateFormatUtil.convertToStringWithLeadingZeros(minute, 2);
    }
    /** 
     * Hashes the given string using the hash key
     * @param data string to hash
     * @param hashKey hashKey
     * @param encoding encoding
     * @return hashedString
     */
    public static final String hashSha256(String data, String hashKey, String encoding)
	{
		try
		{
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			// The key is appended after the data, not before, so the hash is SHA-256(data +
			// hashKey).
			data += hashKey;
			digester.update(data.getBytes(encoding));
			byte[] hash = digester.digest();
			String hashString = digestToHex(hash);
			return hashString;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		// An empty string is returned if the encoding or algorithm is unavailable.
		return "";
	}
    
    /**
     * Converts a digest to a lowercase hex string.
     * @param messageDigest bytearray
     * @return hex string
     */
	public static String digestToHex(byte[] messageDigest)
    {
        // This bytes[] has bytes in decimal format;  
        // Convert it to hexadecimal format  
        Formatter formatter = new Formatter();
        for (byte b : messageDigest) {
            // %02x formats each byte as unsigned, giving two digits per byte. A SHA-256 digest
            // therefore produces 64 lowercase characters.
            formatter.format("%02x", b);
        }
        String hexString = formatter.toString();
        formatter.close();
        return hexString;
    }
    
    
    /**
     * Get existing subscriptions based on connection (if found in object)
     * @param from from
     * @param to to
     * @param vias vias
     * @param dateDeparture departure date
     * @param dateArrival arrival date
     * @param context Context
     * @return Bundle with information from database
     */
    public static Bundle getSubscriptionByConnection(String from, String to, List<String> vias, long dateDeparture, long dateArrival, Context context){
    	Bundle bSubscriptions = null;
		Uri uriDetails = Uri.withAppendedPath(HcssContentProvider.getContentUriPush(context), "/queryDetails");				
		String oWhere = "fromStation=? AND toStation=? AND viaStations=?";
		// Vias are joined with ";", and the result must match exactly the stored viaStations value
		// for a row to be found.
		String sVias = StringUtil.listToString(vias, ";");
		Cursor oCursor = context.getContentResolver().query(uriDetails, null, oWhere, new String[]{from, to, sVias}, null);
		try{

			while(oCursor != null && oCursor.moveToNext()){
				int weekdays = oCursor.getInt( oCursor.getColumnIndex("weekedays"));
				// One-time subscriptions are matched on minute and date. Recurring ones are
				// matched on time of day only, so any date matches.
				boolean isSingleSubscriptionWanted = (weekdays == HcssRequestUtils.ONCE) ? true : false;
				
				GregorianCalendar cal = new GregorianCalendar(DateFormatUtil.TIME_ZONE_ZURICH);
				cal.setTimeInMillis(dateDeparture);
				String timeDep = (isSingleSubscriptionWanted) ? DateFormatUtil.formatDate(cal, "HH:mm yyyy-MM-dd") : DateFormatUtil.formatTime(cal);
				
				cal.setTimeInMillis(oCursor.getLong(oCursor.getColumnIndex("timedep")));
				String timeDepFromList = (isSingleSubscriptionWanted) ? DateFormatUtil.formatDate(cal, "HH:mm yyyy-MM-dd") : DateFormatUtil.formatTime(cal);
				
				if(timeDep.equals(timeDepFromList)){
					cal.setTimeInMillis(dateArrival);
					String timeArr = (isSingleSubscriptionWanted) ? DateFormatUtil.formatDate(cal, "HH:mm yyyy-MM-dd") : DateFormatUtil.formatTime(cal);
					cal.setTimeInMillis(oCursor.getLong( oCursor.getColumnIndex("timearr")));
					
					String timeArrFromList = (isSingleSubscriptionWanted) ? DateFormatUtil.formatDate(cal, "HH:mm yyyy-MM-dd") : DateFormatUtil.formatTime(cal);
					if(timeArr.equals(timeArrFromList)){
						
						bSubscriptions = new Bundle();
						bSubscriptions.putString("BUNDLE_SUBSCRIPTIONID", oCursor.getString( oCursor.getColumnIndex("subscriptionid")));
						bSubscriptions.putString("BUNDLE_RECON", oCursor.getString( oCursor.getColumnIndex("recon")));
						bSubscriptions.putString("BUNDLE_FROM", oCursor.getString( oCursor.getColumnIndex("fromStation")));
						bSubscriptions.putString("BUNDLE_TO", oCursor.getString( oCursor.getColumnIndex("toStation")));
						bSubscriptions.putLong("BUNDLE_TIMEDEP", oCursor.getLong( oCursor.getColumnIndex("timedep")));
						bSubscriptions.putLong("BUNDLE_TIMEARR", oCursor.getLong( oCursor.getColumnIndex("timearr")));
						bSubscriptions.putInt("BUNDLE_WEEKDAYS", oCursor.getInt( oCursor.getColumnIndex("weekedays")));
						bSubscriptions.putString("BUNDLE_STATUS", oCursor.getString( oCursor.getColumnIndex("status")));
						
						// The first row whose departure and arrival both match wins, and later
						// rows are ignored.
						break;
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			// On any error, or when no row matches, null is returned. The cursor is closed in
			// every case.
			bSubscriptions = null;
		} finally {
			if(oCursor != null)
				oCursor.close();
		}
		return bSubscriptions;
    }    

    /**
     * Checks if the HCSS connection shall be used in strict way 
     * (exeptions will be thrown if connection is not working).<br/><br/>
     * Is not used on production system.
     * @param context Context
     * @return isStrict
     */
    public static boolean isStrict(Context context){
    	// Strict mode is on everywhere except production.
    	return !EnvironmentUtil.isProd(context);
    }

	public static String getNonRtSections(Connection connection) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < connection.getJourneyList().size(); i++) {
			Journey jt = connection.getJourneyList().get(i);
			// Only transport legs are considered. Each leg lacking realtime data adds a line
			// starting "\n- ", with both station names when neither end has realtime data.
			if(jt instanceof JourneyTransport){
				if(jt.getDeparture().isRealtimeStop() == false	&& jt.getArrival().isRealtimeStop() == false){
					sb.append("\n- ");
					sb.append(jt.getDeparture().getConnectionPoint().getName());
					sb.append(" - ");
					sb.append(jt.getArrival().getConnectionPoint().getName());
				}
				else if(jt.getDeparture().isRealtimeStop() == false){
					sb.append("\n- ");
					sb.append(jt.getDeparture().getConnectionPoint().getName());
				}
				else if(jt.getArrival().isRealtimeStop() == false){
					sb.append("\n- ");
					sb.append(jt.getArrival().getConnectionPoint().getName());
				}
			}
		}
		return sb.toString();
	}   
	
	/**
	 * Checks wether a connection is between quite hours or not
	 * 
	 * @param context Context
	 * @param abTime abTime
	 * @param anTime anTime
	 * @return true if connection is within
	 */
	public static boolean isConnectionInRuhe(Context context, long abTime, long anTime){
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean isActivated = prefs.getBoolean("prefActivated", false);
	    int startHour = prefs.getInt("prefStartHour", 21);
		int startMinute = prefs.getInt("prefStartMinute", 0);
		int endHour = prefs.getInt("prefEndHour", 6);
		int endMinute = prefs.getInt("prefEndMinute", 0);
		
		// The quiet-hours window is applied only when the user has activated it. It uses the same
		// defaults, 21:00 to 06:00, as getNoMsgFrom and getNoMsgTo.
		return isActivated && isConnectionInRuhe(context, abTime, anTime, startHour, startMinute, endHour, endMinute);
	}
	
	/**
	 * Checks if either departure or arrival of a connection is between given time
	 * 
	 * @param context Context
	 * @param timeDep timeDep
	 * @param timeArr timeArr
	 * @param startHour startHour
	 * @param startMinute startMinute
	 * @param endHour endHour
	 * @param endMinute endMinute
	 * @return If connection is within time range
	 */
	public static boolean isConnectionInRuhe(Context context, long timeDep, long timeArr, int startHour, int startMinute, int endHour, int endMinute){
		Calendar cDep = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
		cDep.setTimeInMillis(timeDep);  
		Calendar cAn = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
		cAn.setTimeInMillis(timeArr); 
		
		// Rotate all times so that the quiet hours start at 00:xx
		int rotatedTimeToCheck = 24 - startHour;
		int rotatedRuheEnd = (endHour + rotatedTimeToCheck) % 24 * 60 + endMinute;
		// Only the start minute remains after rotation, because the start hour always maps to 0.
		int rotatedRuheStart = startMinute;
		int rotatedTimeDep = (cDep.get(Calendar.HOUR_OF_DAY) + rotatedTimeToCheck) % 24 * 60 + cDep.get(Calendar.MINUTE);
		int rotatedTimeArr = (cAn.get(Calendar.HOUR_OF_DAY) + rotatedTimeToCheck) % 24 * 60 + cAn.get(Calendar.MINUTE);
		
		// Both bounds are inclusive, so a departure exactly at the end minute still counts as
		// quiet.
		boolean timeDepRuhe = rotatedRuheStart <= rotatedTimeDep && rotatedTimeDep <= rotatedRuheEnd;
		boolean timeArrRuhe = rotatedRuheStart <= rotatedTimeArr && rotatedTimeArr <= rotatedRuheEnd;
		
		// The connection counts as quiet if either its departure or its arrival falls in the
		// window. A time in between is not checked.
		return timeDepRuhe || timeArrRuhe;
	}
}
