package ch.sbb.mobile.android.lib.ticketing.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.NotificationCenter;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.FTListviewLightSortWrapper;
import ch.sbb.mobile.android.lib.ticketing.StoreManager;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketSliderFragmentActivity;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GenericUtilities for Ticketing
 */
public class TKTUtils {
	
	/**
	 * Check if user should be prompted to register for automatic ticket synchronisation
	 * this will be the case if:
	 * - Application was updated
	 * - User is an B2C user
	 * - User is not logged in
	 * 
	 * @param c Context
	 * @return boolean
	 */
	public static boolean showRegisterTKT(final Context c) {
		// B2B users are never prompted to register.
		if(EnvironmentUtil.isB2B(c)){
			return false;
		}
		boolean showRegisterTicketing = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// 0 when no version was stored, so the first run after install counts as an update.
		final int lastVersionCode = prefs.getInt("appVersion", 0);
		PackageManager packageManager = c.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
			int actualVersionCode = packageInfo.versionCode;
			//Show register after update bevor login
			if (actualVersionCode > lastVersionCode) {
				// After an update a logged-in user's store data is cleared instead of prompting;
				// only a logged-out user is prompted.
				if(TKTUtils.isUserLoggedIn(c)){
					TKTVariables.clearStoreData();
				} else {
					showRegisterTicketing = true;
				}
			}
			
			// The current version is stored every time, so the prompt is shown at most once per
			// update.
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
			e.putInt("appVersion", actualVersionCode);
			e.commit();
		} catch (PackageManager.NameNotFoundException e) {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				e.printStackTrace();
			}
		}
		return showRegisterTicketing;
	}
	
	/**
	 * Check whether user has been logged in or not
	 * 
	 * @param c Context
	 * @return True if user is logged in, false if user isn't logged in
	 */
	public static boolean isUserLoggedIn(Context c) {
		return StoreManager.hasStoreDataInMemory(c);
	}
	
	/**
	 * Convert String to boolean
	 * 
	 * @param theString String to convert to boolean
	 * 
	 * @return Converted boolean
	 */
	public static boolean booleanOfString(String theString) {
		// Accepts both numbers and "true": "2" and "-1" give true, "0" gives false, "TRUE" gives
		// true, and null or any other text gives false.
		boolean returnBoolean = false;
		try {
			if (Integer.parseInt(theString) != 0) {
				returnBoolean = true;
			} else {
				returnBoolean = false;
			}
		} catch (NumberFormatException e) {
		};
		if (Boolean.valueOf(theString)) {
			returnBoolean = true;
		}
		return returnBoolean;

	}

	/**
	 * Convert boolean to String
	 * 
	 * @param aBoolean boolean to convert to String
	 * 
	 * @return "1" if true, otherwise "0"
	 */
	public static String stringOfBoolen(boolean aBoolean) {
		String result = "0";
		if (aBoolean) {
			result = "1";
		}
		return result;
	}	
	
	/**
	 * Check whether string is blank or not
	 * 
	 * @param string String to check
	 * 
	 * @return True if string is blank, otherwise false
	 */
	public static boolean isBlank(String string) {
		boolean isBlank = false;
		if (string == null || "".equals(string.trim())) {
			isBlank = true;
		}
		return isBlank;
	}	

	/**
	 * Check whether string is not blank or not
	 * 
	 * @param string String to check
	 * 
	 * @return True if string is not blank, otherwise false
	 */
	public static boolean isNotBlank(String string) {
		return !isBlank(string);
	}	

	/**
	 * check if a String is a numeric value
	 */
	public static boolean isNumeric(String presetText) {
		boolean resultBool = true;
		try {
			Integer.parseInt(presetText); 
		}
		catch (NumberFormatException e) {
			resultBool = false;
		}
		return resultBool;
	}

	/**
	 * checks whether the given expression contains only true values or not. If the expression is null true will be returned.
	 * e.g. (!1 AND !(1 OR (1 AND 0))) should be evaluated as 0, therefore false
	 * @param expression expression to evaluate
	 * @return result of the evaluated expression
	 */
	public static boolean isExpressionTrue(String expression) {
		// Null or blank counts as true.
		if (expression == null || TKTUtils.isBlank(expression)) {
			return true;
		} else {
			// Parentheses are resolved first, innermost first, then the remaining flat AND/OR
			// string.
			String stringOhneKlammernExp = evaluateKlammerExpression(expression);
			String evaluatedAndOrExp = evaluateAndOrExpression(stringOhneKlammernExp);
			return booleanOfString(evaluatedAndOrExp);
		}
	}

	private static String evaluateKlammerExpression(String klammerExpression) {
		String expressionToEvaluate = klammerExpression;
		// Matches only parentheses with no nested parentheses inside, so each pass reduces an
		// innermost group to "1" or "0".
		Pattern regexPattern = Pattern.compile("\\([\\w\\s!]+\\)");
		Matcher m = regexPattern.matcher(expressionToEvaluate);
		while (m.find()) {
			String klammerExistiert = m.group();
			// Example: "(1 AND 0)" becomes "1 AND 0" and is then evaluated to "0".
			String erstesKlammernKnotenOhneKlammern = klammerExistiert.replaceAll("\\(","").replaceAll("\\)","");
			String evaluatedAndOrExp = evaluateAndOrExpression(erstesKlammernKnotenOhneKlammern);
			// replace changes every copy of an identical group at once; the matcher is rebuilt
			// because the string has changed.
			expressionToEvaluate = expressionToEvaluate.replace(klammerExistiert, evaluatedAndOrExp);
			m = regexPattern.matcher(expressionToEvaluate);
		}
		return expressionToEvaluate;
	}

	private static String evaluateAndOrExpression(String andOrExpression) {
		String stringOhneAndOr = andOrExpression.replaceAll("\\n", " ");
		// AND binds weaker than OR here: "1 OR 0 AND 0" splits into "1 OR 0" and "0" and gives 0.
		// The operators must be upper case with single spaces around them.
		String c[] = stringOhneAndOr.split(" AND ");
		boolean andResult = true;
		for (String andString : c) {
			String d[] = andString.split(" OR ");
			boolean orResult = false;
			for (String orString : d) {
				boolean orVal;
				
				String replacedString = orString.replaceAll(" ", "");
				// A leading "!" negates the term and every "!" in it is removed, so "!!1"
				// evaluates as "!1", which is false.
				if (replacedString.startsWith("!")) {
					orVal = !booleanOfString(replacedString.replaceAll("!", "")); // wenn Element false, dann TRUE
				} else {
					orVal = booleanOfString(replacedString);
				}
				if (orResult || orVal) {
					orResult = true;
				}
				else {
					orResult = false;
				}
			}
			// wenn eines davon FALSE ist, ist alles FALSE
			if (andResult && orResult) {
				andResult = true;
			}
			else {
				andResult = false;
			}
		}
		
		String evaluatedAndOrExp;
		if(andResult){
			evaluatedAndOrExp = "1";
		} else {
			evaluatedAndOrExp = "0";
		}
		return evaluatedAndOrExp;
	}
	
	/**
	 * Open a URL from Business Logic or Layout
	 * 
	 * @param url
	 */
	public static void openURL(String url, AbstractTabFragmentActivity activity) {
		// sbbmobile URLs go to ticketing only when they mention ticket, promotion or reservation;
		// other schemes and other sbbmobile URLs are ignored.
		if (url.startsWith("sbbmobile") && (url.contains("ticket") || url.contains("promotion")
				|| url.contains("reservation"))) {
			activity.startTicketingWithUrl(url);
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d("TicketingActivity", "URL: " + url);
			}
			activity.startActivity(browserIntent);
		}
	}

	public static void showAvailableTicketsNotification(List<FTListviewLightSortWrapper> tickets, Context context) {
		//Only show notification if tickets are loaded
		if (null != tickets && 0 != tickets.size()) {
			StringBuffer textBuffer = new StringBuffer();
			StringBuffer titleBuffer = new StringBuffer();
			titleBuffer.append(context.getString(R.string.app_name)).append(" ").append(
					context.getString(R.string.ticketing));
			textBuffer.append(context.getString(R.string.notification_tickets_tap));
			
			Intent intent = new Intent(context, TicketSliderFragmentActivity.class);
			intent.putExtra("restartTktOnBack", true);

			// 3000 is the notification id; the else branch closes the same id when no tickets are
			// loaded.
			NotificationCenter.showNotification(textBuffer.toString(), titleBuffer.toString(), false, false,
					NotificationCenter.NOTIFICATION_ID_TICKET, intent, context);
		} else {
			NotificationCenter.closeNotification(context, NotificationCenter.NOTIFICATION_ID_TICKET);
		}
	}

	public static boolean isTicketingReset() {
		boolean isClearScreenHistory = true;
		// Counts as reset only when both the screen data and the language data are null or empty.
		final boolean screenDataEmpty = TKTVariables.getScreenDataList() == null || TKTVariables.getScreenDataList().isEmpty();
		final boolean languagesDataEmpty = TKTVariables.getLanguageData() == null || TKTVariables.getLanguageData().isEmpty();

		if (!screenDataEmpty || !languagesDataEmpty) {
			isClearScreenHistory = false;
		}
		return isClearScreenHistory;
	}

	public static void clearScreenHistoryAndRestart(Context context) {
		TKTVariables.clearScreenDataList();
		final Intent intent = new Intent(context, TicketingFragmentActivity.class);
		// NEW_TASK is needed when the context is not an activity; CLEAR_TOP removes activities
		// above an existing ticketing activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

}
