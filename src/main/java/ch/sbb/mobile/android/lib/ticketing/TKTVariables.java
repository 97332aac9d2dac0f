/*
 * Holds the ticketing dialog's variables in process-wide static state and expands template strings
 * against them. Writes go to a stack of per-screen maps with the newest on top, to a store map, or
 * to a runtime map for keys containing _runtime. getValue expands $(…) placeholders, {…} language
 * keys and a whole-string #insert("…") directive. A placeholder is looked up in system values,
 * then runtime, then screens from newest to oldest, then the store, which StoreManager refills
 * while it is empty. Screens are pushed with createVariableMapForNewScreen and popped with
 * deleteVariableMapsAboveScreen as navigation moves.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TKTVariables {
	private static final String TAG = "TKTVariables";
	
	public static final String CONTROLSCREEN_PREFIX = "ControlScreen:";
	
	/**
	 * One map per open screen, newest on top; reads walk it from top to bottom, so a newer
	 * screen's value hides an older one's.
	 */
	private static Stack<TKTScreenVariabeln> screenDataList = new Stack<TKTScreenVariabeln>();
	/**
	 * Fallback map asked after all screen maps; while it is empty, reads try to refill it through
	 * loadStoreData.
	 */
	private static TKTScreenVariabeln storeData = new TKTScreenVariabeln("");
	/**
	 * Asked before any screen map, so a runtime key shadows the same key on every screen.
	 */
	private static TKTScreenVariabeln runtimeVars = new TKTScreenVariabeln("root_screen_id");
	/**
	 * Dialog texts cached on first use by replaceLanguageData; null or empty means they are loaded
	 * again.
	 */
	private static Properties languageVars = null;
	
	private static boolean isTicketingRestartRequired = false;
	
	/**
	 * Matches $(…) with dot-separated word segments, each optionally indexed, ending in a word or
	 * #, for example $(order.items[2].name) or $(order.items.#).
	 */
	private final static Pattern DLG_PLACEHOLDER_PATTERN = Pattern.compile("\\$\\((\\w+(\\[[0-9]+\\])?\\.)*(\\w+(\\[[0-9]+\\])?|#)\\)");
	/**
	 * Matches a braced, dotted word path such as {btn.ok}.
	 */
	private final static Pattern DLG_LANGUAGE_PATTERN = Pattern.compile("\\{(\\w+\\.)*\\w+\\}");
	
	
	/**
	 * Appends to the newest screen map, pushing a root_screen_id map first when the stack is
	 * empty.
	 */
	public static void addScreenVarDaten(TKTVarDaten varDaten) {
		if(screenDataList.size() < 1) {
			screenDataList.add(new TKTScreenVariabeln("root_screen_id"));
		}

		TKTScreenVariabeln curScreenData = screenDataList.peek();
		curScreenData.add(varDaten);
	}
	
	
	// ////////// add data methods //////////
	
	public static void addScreenVariable(String key, String value) {
		// A key containing _runtime anywhere bypasses the screen stack and goes to the runtime
		// map.
		if (key != null && key.contains("_runtime")) {
			addRuntimeVariable(key, value);
		} else {
			if(screenDataList.size() < 1) {
				screenDataList.add(new TKTScreenVariabeln("root_screen_id"));
			}

			TKTScreenVariabeln curScreenData = screenDataList.get((screenDataList.size() - 1));
			curScreenData.add(key, value);
		}
	}
	
	public static void addScreenVariable(String key, int value) {
		addScreenVariable(key, Integer.toString(value));
	}
	
	/**
	 * Returns true only when the value was stored as given. A null key or value stores nothing and
	 * returns false; a value containing a placeholder or language key is stored as
	 * value_not_allowed, so getValue's recursive expansion cannot later treat the stored text as a
	 * template.
	 */
	public static final boolean addSafeScreenVariable(String key, String value) {
		boolean blnResult = false;
		
		if(key != null && value != null) {
			if(DLG_PLACEHOLDER_PATTERN.matcher(value).find() || DLG_LANGUAGE_PATTERN.matcher(value).find()) {
				addScreenVariable(key, "value_not_allowed");
				blnResult = false;
			} else {
				addScreenVariable(key, value);
				blnResult = true;
			}
		}
		
		return blnResult;
	}
	
	public static void addStoreVarDaten(TKTVarDaten varDaten) {
		storeData.add(varDaten);
	}
	
	public static void addStoreVariable(String key, String value) {
		if(storeData == null) {
			storeData = new TKTScreenVariabeln("root_screen_id");
		}
		storeData.add(key, value);
	}
	
	public static void addRuntimeVariable(String key, String value) {
		if(runtimeVars == null) {
			runtimeVars = new TKTScreenVariabeln("root_screen_id");
		}
		runtimeVars.add(key, value);
	}
	
	
	// ////////// get data methods //////////	
	
	public static String getValue(String key, Context context) {
		// A blank key yields an empty string, not null.
		String resultString = "";
		if(TKTUtils.isNotBlank(key)) {
			// The passes run in this order so that text produced by one is expanded by the next: a
			// placeholder may resolve to a {key}, and a language text or inserted file may contain
			// $(…) that the last pass resolves. For example, {greeting} mapped to Hello $(name)
			// ends as Hello followed by the value of name.
			resultString = evaluateScreenOrStoreData(key, context);
			resultString = replaceLanguageData(resultString, context);
			resultString = replaceFileData(resultString, context);
			resultString = evaluateScreenOrStoreData(resultString, context);
			
			if(Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "VAR-GET: " + key + " = " + resultString);
			}
		}
		
		return resultString;
	}

	/**
	 * Reads only the top screen map with the key taken literally, without expansion or fallback to
	 * older screens, runtime or store; a blank key or an empty stack gives an empty string.
	 */
	public static String getVariableOfNewestScreen(String key) {
		String resultString = "";
		if(TKTUtils.isNotBlank(key)) {
			if(screenDataList != null && screenDataList.size() > 0) {
				resultString = getScreenData(screenDataList.size() - 1, key);
			}
			if(Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "VAR-GET-NEWEST: " + key + " = " + resultString);
			}
		}
		
		return resultString;
	}
	
	private static String replaceFileData(final String key, final Context context) {
		String resultString = key;
		
		// evaluate file data
		if(key.startsWith("#insert(\"") && key.endsWith("\")")) {
			// Applies only when the whole string is the directive; the 9 characters of #insert("
			// and the trailing ") are cut off, so #insert("info.txt") gives info.txt.
			String filename = key.substring(9, (key.length()-2));
			if(Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "Filename: " + filename);
			}
			
			// DataManager is tried first; an empty result falls back to a raw resource named after
			// the file without its .txt extension.
			resultString = DataManager.loadData(filename, context);
			if(resultString.length() <= 0) {
				// remove file extension
				if(filename.endsWith(".txt")) {
					filename = filename.substring(0, (filename.length()-4));
				}
				if(Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d(TAG, "Filename w/o extension: " + filename);
				}
				
				// look up the raw resource id by name; an unknown name yields 0,
				// which makes openRawResource throw and falls back to the error text
				int rawId = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
				if(Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d(TAG, "RessourceId: " + String.valueOf(rawId));
				}

				try {
					InputStream inputStream = context.getResources().openRawResource(rawId);
					resultString = StringUtil.convertStreamToString(inputStream);
				} catch(Resources.NotFoundException nfe) {
					resultString = context.getString(R.string.fileNotFoundReinstall);
				}
			}
		}
		
		return resultString;
	}

	private static String replaceLanguageData(final String key, final Context context) {
		// evaluate language data
		if(languageVars == null || languageVars.size() < 1) {
			// create new properties settings
			if(languageVars == null) {
				languageVars = new Properties();
			}

			// The language file is chosen by R.string.lang, with English for any other value. The
			// general dialog file is loaded second, so its entries replace language-specific ones
			// for keys present in both. Text is re-encoded as ISO-8859-1 because
			// Properties.load(InputStream) reads that encoding. After an IOException the table may
			// stay empty, which makes the next call try again.
			try {
				InputStream inputStream = null;
				String type = context.getString(R.string.lang);
				if("de".equals(type)) {
					inputStream = context.getResources().openRawResource(R.raw.dialog_de);
				} else if("fr".equals(type)) {
					inputStream = context.getResources().openRawResource(R.raw.dialog_fr);
				} else if("it".equals(type)) {
					inputStream = context.getResources().openRawResource(R.raw.dialog_it);
				} else {
					inputStream = context.getResources().openRawResource(R.raw.dialog_en);
				}

				String dialogDictData = StringUtil.convertStreamToString(inputStream);
				languageVars.load(new ByteArrayInputStream(dialogDictData.getBytes("ISO-8859-1")));

				inputStream = context.getResources().openRawResource(R.raw.dialog);
				dialogDictData = StringUtil.convertStreamToString(inputStream);
				languageVars.load(new ByteArrayInputStream(dialogDictData.getBytes("ISO-8859-1")));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// check if we have any language data available to replace
		String resultString = key;
		// Matches are found on the unchanged input while replacements go into resultString, and
		// each replace swaps every occurrence of the matched text. An unknown key becomes its own
		// name without braces, so {btn.ok} yields btn.ok when no such property exists.
		Matcher m = TKTVariables.DLG_LANGUAGE_PATTERN.matcher(key);
		while(m.find()){
			String wsKey = key.substring(m.start() + 1, m.end() - 1);

			// look up the language property, fall back to the key itself
			String wsValue = TKTVariables.languageVars.getProperty(wsKey);
			if(wsValue == null){
				wsValue = wsKey;
			}
			
			resultString = resultString.replace(m.group(), wsValue);
		}
		
		return resultString;
	}
	
	/**
	 * Returns null for any key it does not know, which tells evaluateScreenOrStoreData to try
	 * runtime and screen data next. _lang is compared case-sensitively and the others ignore case;
	 * the SSO and B2B flags are returned as 1 or 0.
	 */
	private static String getSystemVariable(String key, Context context) {
		String resultString = null;
		
		if("_lang".equals(key)) {
			resultString = context.getString(R.string.lang);
		} else if("isSSO".equalsIgnoreCase(key) || "_isSSO".equalsIgnoreCase(key)) {
			boolean tmp = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ch.sbb.mobile.android.hasUsedSSO", false);
			if(tmp) {
				resultString = "1";
			} else {
				resultString = "0";
			}
		} else if("isB2B".equalsIgnoreCase(key) || "_isB2B".equalsIgnoreCase(key)) {
			boolean b2b = EnvironmentUtil.isB2B(context);
			if(b2b) {
				resultString = "1";
			} else {
				resultString = "0";
			}
		} else if("_umgebung".equalsIgnoreCase(key)) {
			resultString = EnvironmentUtil.getEnvironmentName(context);
		} else if("_kundentyp".equalsIgnoreCase(key)) {
			boolean b2b = EnvironmentUtil.isB2B(context);
			if(b2b) {
				resultString = "b2b";
			} else {
				resultString = "b2c";
			}
		}
		
		return resultString;
	}
	
	/**
	 * A system variable counts as a single element: 1 when it has a non-blank value, otherwise 0.
	 */
	private static int getSystemVariableSize(String key, Context context) {
		int size = 0;
		String sysVar = getSystemVariable(key, context);
		
		if(TKTUtils.isBlank(sysVar)) {
			size = 0;
		} else {
			size = 1;
		}
		
		return size;
	}
	
	private static int getRuntimeVariableSize(String key){
		int size = 0;
		
		if(runtimeVars != null)	{
			size = runtimeVars.getCount(key);
		}
		
		return size;
	}
	
	/**
	 * Counts from the newest screen that has the key. If a screen lacks the key but defines its
	 * root (see isRootPresent), the result is 0 and neither older screens nor the store are asked;
	 * only when no screen decides does the store supply the count.
	 */
	private static int getScreenOrStoreDataSize(String key, Context context) {
		int size = 0;
		if(screenDataList != null && TKTUtils.isNotBlank(key)) {
			for(int i = (screenDataList.size() - 1); i >= 0; i--) {
				size = screenDataList.get(i).getCount(key);
				if(size > 0) {
					break;
				} else {
					if(isRootPresent(key,  screenDataList.get(i), context)) {
						size = 0;
						return size;
					}
				}
			}
		}
		if(size < 1) {
			loadStoreData(context);
			size = storeData.getCount(key);
		}
		
		return size;
	}
	
	private static String getRuntimeVariable(String key){
		if(runtimeVars == null) {
			runtimeVars = new TKTScreenVariabeln("root_screen_id");
		}
		
		return runtimeVars.get(key);
	}
	
	/**
	 * Resolves one placeholder per call and recurses for the rest. The inner key is cut out
	 * between $( and ), and a trailing .# asks for an element count instead of a value. A value
	 * that cannot be found removes the placeholder. Example: $(a)-$(b) with a=1 and b=2 becomes
	 * 1-$(b) and then 1-2.
	 */
	private static String evaluateScreenOrStoreData(final String key, Context context) {
		String resultString = key;
		
		Matcher m = DLG_PLACEHOLDER_PATTERN.matcher(key);
		if(m.find()){
			String wsKey = key.substring(m.start() + 2, m.end() - 1);
			String wsValue = null;
			
			// The count comes from the first source reporting at least one element, in the order
			// system, runtime, screens and store; $(items.#) with three items on the newest screen
			// gives 3.
			if(wsKey.endsWith(".#")){
				wsKey = wsKey.replace(".#", "");
				
				int size = getSystemVariableSize(wsKey, context);
				if(size < 1){
					size = getRuntimeVariableSize(wsKey);
				}
				if(size < 1){
					size = getScreenOrStoreDataSize(wsKey, context);
				}
				
				wsValue = Integer.toString(size);
				
			}else{
				//check if we have a system variable
				wsValue = getSystemVariable(wsKey, context);
				
				if(wsValue == null){
					wsValue = getRuntimeVariable(wsKey);
				}
				
				if(wsValue == null){
					wsValue = getScreenOrStoreData(wsKey, context);
				}
			}
			
			if(wsValue == null){
				resultString = resultString.replace(m.group(), "");
				
			}else{
				resultString = resultString.replace(m.group(), wsValue);
			}
		}
		
		// Recursion continues while a placeholder remains and resultString is not the same object
		// as the input, so placeholders inside a substituted value are expanded as well.
		Matcher m2 = DLG_PLACEHOLDER_PATTERN.matcher(resultString);
		if(m2.find() && resultString != key){
			//iterate again to replace multiple occurrences in a string (recursive)
			resultString = evaluateScreenOrStoreData(resultString, context);
		}
		
		return resultString;
	}
	
	/**
	 * Same shadowing rule as getScreenOrStoreDataSize: the first screen holding the key wins, a
	 * screen holding only the root ends the search with null, and the store is asked only when no
	 * screen matched.
	 */
	private static String getScreenOrStoreData(String screenDataKey, Context context) {
		String variable = null;		

		for(int i = (screenDataList.size() - 1); i >= 0; i--) {
			String tempStoreData = getScreenData(i, screenDataKey);
			if(tempStoreData != null) {
				variable = tempStoreData;
				break;
			}
			
			if(isRootPresent(screenDataKey,  screenDataList.get(i), context)) {
				return null;
			}
		}

		if(variable == null){
			String tempStoreData = getStoreData(screenDataKey, context);
			if(tempStoreData != null) {
				variable = tempStoreData;
			}
		}
		
		return variable;
	}
	
	/**
	 * The root is the first dot-separated segment passed through getKeyWithoutIndex, so for
	 * order[1].price the segment order[1] is checked. A screen counting one or more such entries
	 * owns the whole subtree.
	 */
	private static boolean isRootPresent(String key, TKTScreenVariabeln screenData, final Context context) {
		boolean resultValue = false;
		if(key != null && screenData != null) {
			String rootKey;
			
			if(key.contains(".")) {
				String[] keyParts = key.split("\\.");
				rootKey = TKTScreenVariabeln.getKeyWithoutIndex(keyParts[0]);
			} else {
				rootKey = TKTScreenVariabeln.getKeyWithoutIndex(key);
			}
			
			if(screenData.getCount(rootKey) > 0) {
				resultValue = true;
			}
		}
		
		return resultValue;
	}

	private static String getScreenData(int i, String screenDataKey){
		return screenDataList.get(i).get(screenDataKey);
	}
	
	private static String getStoreData(String key, final Context context){
		String resultData = null;
		
		loadStoreData(context);

		if(storeData == null) {
			resultData = null;
		} else {
			resultData = storeData.get(key);
		}
		
		return resultData;
	}
	
	/**
	 * Reopening the screen already on top reuses its map and keeps its variables; any other id
	 * pushes an empty map.
	 */
	public static void createVariableMapForNewScreen(String screenId){
		boolean hasMapForScreenAlready = false;
		if(!screenDataList.isEmpty() && screenDataList.peek()!= null && screenId.equals(screenDataList.peek().getScreenId())){
			hasMapForScreenAlready = true;
		}
		
		if(!hasMapForScreenAlready){
			screenDataList.add(new TKTScreenVariabeln(screenId));
		}
	}
	
	/**
	 * Cleans the variables list from all data in maps created for screens up the stack to the given screen. If no screen is found, cleans everything. If called with null, does nothing.
	 */
	public static final void deleteVariableMapsAboveScreen(String screenId){
		// A blank id is ignored as well. Each call pops at most one map and then recurses, so the
		// recursion depth equals the number of maps removed.
		if(screenDataList != null && !screenDataList.empty() && TKTUtils.isNotBlank(screenId)){
			TKTScreenVariabeln screen = screenDataList.peek();
			
			if(!screenId.equals(screen.getScreenId())){
				TKTScreenVariabeln popedScreen = screenDataList.pop();
				if(Log.isLoggable("sbbmobile", Log.DEBUG)){
					Log.d(TAG, "Delete variableMap for Screen " + popedScreen.getScreenId() + " while being in screen " + screenId);
				}
				deleteVariableMapsAboveScreen(screenId);
			}
		}
	

		
	}

	
	/**
	 * Removes from the newest screen only; older screens, runtime and store keep their copies.
	 */
	public static void deleteScreenVariable(String key){
		if(screenDataList.size() > 0){
			screenDataList.get(screenDataList.size() - 1).remove(key);
		}
	}
	
	/**
	 * The argument is first expanded with getValue, so it may be a literal name or a placeholder
	 * that yields one. The newest screen with a nonzero count decides, and the store is asked only
	 * if none has one. A count of 3 for items gives items[0], items[1], items[2]; null gives an
	 * empty list.
	 */
	public static List<String> getIterationPaths(String iterate, final Context context) {
		List<String> resultList = new ArrayList<String>();
		if(iterate == null) {
			return resultList;
		}
		String basisIterateVar = getValue(iterate, context);
		List<String> iterationPaths = getScreenIterationPaths(basisIterateVar);
		if(iterationPaths.size() < 1) {
			iterationPaths = getStoreIterationPaths(basisIterateVar, context);
		}
		
		return iterationPaths;
	}
	
	/**
	 * Unlike the value lookups, this walk does not stop at a screen that only holds the root key.
	 */
	private static List<String> getScreenIterationPaths(String iterate) {
		List<String> resultList = new ArrayList<String>();
		int iterSize = 0;
		
		if(screenDataList != null) {
			for(int i = (screenDataList.size() - 1); i >=0; i--) {
				iterSize = screenDataList.get(i).getCount(iterate);
				if(iterSize > 0) {
					break;
				}
			}
		}
		
		for(int i = 0; i < iterSize; i++) {
			String iterateVar = iterate + "[" + i + "]";
			resultList.add(iterateVar);
		}
		
		return resultList;
	}
	
	private static List<String> getStoreIterationPaths(String iterate, final Context context) {

		loadStoreData(context);
		List<String> resultList = new ArrayList<String>();
		int iterSize = 0;
		
		if(storeData != null) {
			iterSize = storeData.getCount(iterate);
		}
		
		for(int i = 0; i < iterSize; i++) {
			String iterateVar = iterate + "[" + i + "]";
			resultList.add(iterateVar);
		}
		
		return resultList;
	}
	

	public static void clearScreenDataList(){
		if(screenDataList != null) {
			screenDataList.clear();
		}
	}

	public static void clearStoreData(){
		// Replacing the map with an empty one lets the next store read reload from StoreManager.
		storeData = new TKTScreenVariabeln("root_screen_id");
	}
	
	public static void clearRuntimeVars(){
		runtimeVars = new TKTScreenVariabeln("root_screen_id");
	}
	
	public static void clearLanguageData(){
		if(languageVars != null) {
			languageVars.clear();
		}

		// Setting null makes the next replaceLanguageData call reload the files for the current
		// R.string.lang.
		languageVars = null;
	}
	
	
	// ////////// getter and setter //////////	
	
	public static List<TKTScreenVariabeln> getScreenDataList() {
		// The getters return the live static objects, so changes made through them affect every
		// later lookup.
		return screenDataList;
	}
	
	public static TKTScreenVariabeln getStoreData() {
		return storeData;
	}
	
	public static TKTScreenVariabeln getRuntimeData() {
		return runtimeVars;
	}
	
	public static Properties getLanguageData() {
		return languageVars;
	}
	
	public static boolean isTicketingRestartRequired() {
		return isTicketingRestartRequired;
	}
	
	public static void setTicketingRestartRequired(boolean isTicketingRestartRequired) {
		TKTVariables.isTicketingRestartRequired = isTicketingRestartRequired;
	}
	
	
	// ////////// helper methods //////////
	
	private static void loadStoreData(final Context  context) {
		// Refills only when the store map is absent or empty and StoreManager reports data in
		// memory, so values already present are never overwritten by this call.
		if((storeData == null || storeData.isEmpty()) && StoreManager.hasStoreDataInMemory(context)) {
			StoreManager.loadStoreDatasIntoVariableSpace(context);
		}
	}
	
}
