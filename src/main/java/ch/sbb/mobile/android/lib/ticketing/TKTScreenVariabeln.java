package ch.sbb.mobile.android.lib.ticketing;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Variabeln die innerhalb eines Screens gespeichert werden um ein weiterverarbeiten und speichern zu ermöglichen
 * 
 */
public class TKTScreenVariabeln implements Parcelable {

	/**
	 * The Constant ROOT_SCREEN_ID.
	 */
	public static final String ROOT_SCREEN_ID = "root_screen_id";

	private static final String TAG = TKTScreenVariabeln.class.getCanonicalName();

	/**
	 * The creator builds TKTScreenBuilder objects rather than TKTScreenVariabeln; writeToParcel
	 * writes a TKTVarDaten then a String, so a reader must consume them in that order.
	 */
	public static final Creator<TKTScreenBuilder> CREATOR = new Creator<TKTScreenBuilder>() {
		public TKTScreenBuilder createFromParcel(Parcel source) {
			return new TKTScreenBuilder(source);
		}

		public TKTScreenBuilder[] newArray(int size) {
			return new TKTScreenBuilder[size];
		}
	};

	private TKTVarDaten variables;

	/** Die Id des creators (Screen wo die Variablen erzeugt wurden) */
	private final String creatorScreenId;

	/**
	 * Instantiates a new TkT screen variabeln.
	 * 
	 * @param screenId
	 *            the screen id
	 */
	public TKTScreenVariabeln(String screenId) {
		variables = new TKTVarDaten();
		this.creatorScreenId = screenId;
	}

	public TKTScreenVariabeln(Parcel src) {
		variables = (TKTVarDaten) src.readParcelable(TKTVarDaten.class.getClassLoader());
		creatorScreenId = src.readString();
	}

	/**
	 * Returns the integer between the first "[" and the first "]", e.g. "stop[2]" gives 2; returns
	 * -1 when there are no brackets or the text is not a number, which callers treat as index 0.
	 */
	private int getIndexWithinKey(String key) {
		int index = -1;

		if (key != null && key.contains("[") && key.contains("]")) {
			int arrayVarStart = key.indexOf("[");
			int arrayVarEnd = key.indexOf("]");
			String indexString = key.substring(arrayVarStart + 1, arrayVarEnd);
			try {
				index = Integer.parseInt(indexString);
			} catch (NumberFormatException e) {
			}
		}

		return index;
	}

	/**
	 * Strips everything from the first "[" on, e.g. "stop[2]" gives "stop"; keys without "[" and
	 * null are returned unchanged.
	 */
	public static String getKeyWithoutIndex(String key) {
		if (key != null && key.contains("[")) {
			int arrayVarStart = key.indexOf("[");
			key = key.substring(0, arrayVarStart);
		}

		return key;
	}

	/**
	 * Fügt alle Variablen der Variablenliste dieses Screens hinzu
	 * 
	 * @param varDaten
	 *            the var daten
	 */
	public void add(TKTVarDaten varDaten) {
		for (String rootVarKey : varDaten.keySet()) {
			variables.put(rootVarKey, varDaten.get(rootVarKey));
		}
	}

	/**
	 * Fügt eine Variable mit einem Wert zur Variablenliste dieses Screens hinzu
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void add(String key, String value) {

		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d(TAG, "VAR-ADD: " + key + " = " + value);
		}

		addRecursive(key, value, variables);
	}

	/**
	 * Rekursive Methode zur erstellung cer TKTVarDaten des Screens
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @param rootVarDaten
	 *            the root var daten
	 */
	protected void addRecursive(String key, String value, TKTVarDaten rootVarDaten) {

		if (key != null && rootVarDaten != null) {
			try {	
				
				String remainingKeys = "";
				String rootKey = key;
				
				// split key if it contains a dot
				if (key.contains(".")) {
					String[] keyParts = key.split("\\.");
					rootKey = keyParts[0];
					// Remaining keys are taken by substring rather than from keyParts so that
					// further dots stay intact for the next recursion level.
					remainingKeys = key.substring(rootKey.length() + 1);
				}

				TKTVarDatenContent keyVarDatenContent = addKeyInVariablesIfNeeded(rootKey, rootVarDaten);

				// If there are no remaining keys to process we found the root!
				if (TKTUtils.isBlank(remainingKeys)) {
					keyVarDatenContent.setValue(value);

				} else { // remaining keys to be processed

					// Intermediate nodes get their nested map lazily, so a node can hold both a
					// value and children.
					if (keyVarDatenContent.getVarDaten() == null) {
						keyVarDatenContent.setVarDaten(new TKTVarDaten());
					}

					// Recursive call. Go to next key part
					addRecursive(remainingKeys, value, keyVarDatenContent.getVarDaten());
				}	
				
			} catch(Exception e) {
				if (Log.isLoggable("sbbmobile", Log.ERROR)) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * A key without an index addresses element 0. An index equal to the list size appends one
	 * element; a larger index only logs, and the returned detached content means the write is
	 * lost.
	 */
	private TKTVarDatenContent addKeyInVariablesIfNeeded(String key, TKTVarDaten rootVarDaten) {

		String keyWithoutIndex = getKeyWithoutIndex(key);
		int indexOfKey = getIndexWithinKey(key);

		TKTVarDatenContent keyVarDatenContent = new TKTVarDatenContent();

		// Does not yet contain the key in the current HashMap
		if (!rootVarDaten.containsKey(keyWithoutIndex)) {
			List<TKTVarDatenContent> list = new ArrayList<TKTVarDatenContent>();
			keyVarDatenContent = new TKTVarDatenContent();
			list.add(keyVarDatenContent);
			rootVarDaten.put(keyWithoutIndex, list);
		} else {
			List<TKTVarDatenContent> keyList = rootVarDaten.get(keyWithoutIndex);
			// add the list element, in case there does not non exist yet. dereference the element
			// to remove duplicate code
			if (keyList.size() > indexOfKey) {
				// Index -1 (no brackets) reads element 0 here, since size() > -1 holds for any
				// list.
				if (indexOfKey < 0)
					indexOfKey = 0;
				keyVarDatenContent = keyList.get(indexOfKey);
			} else if (keyList.size() == indexOfKey) {
				keyVarDatenContent = new TKTVarDatenContent();
				keyList.add(keyVarDatenContent);
			} else {
				Log.e("TKTVars", "invalid index for variable to insert in screen variables: " + key);
			}
		}

		return keyVarDatenContent;
	}
	
	/**
	 * Gibt einen Wert einer Variable innerhalb ders aktullen Sreens zurück
	 * 
	 * @param key
	 *            the key
	 * @return the variable value
	 */
	public String get(String key) {

		String value = null;

		if (key != null && !TKTUtils.isBlank(key)) {

			// getRecursive never returns null, so a missing key yields a null value instead of an
			// exception.
			TKTVarDatenContent content = getRecursive(key, variables);

			value = content.getValue();
		}

		return value;
	}

	/**
	 * Die rekursive Suche nach der VariableTKTVarDatein einer Variable im gesamten Screens
	 * 
	 * @param key
	 *            the key
	 * @param rootVarDaten
	 *            the root var daten
	 * @return the top most variable with the given key
	 */
	protected TKTVarDatenContent getRecursive(String key, TKTVarDaten rootVarDaten) {

		TKTVarDatenContent keyVarDatenContent = new TKTVarDatenContent();

		if (key != null && rootVarDaten != null) {

			if (key.contains(".")) {

				String[] keyParts = key.split("\\.");
				String rootKey = keyParts[0];
				String remainingKeys = key.substring(rootKey.length() + 1);

				int index = getIndexWithinKey(rootKey);
				if (index >= 0) {
					rootKey = getKeyWithoutIndex(rootKey);
				}

				// With index -1 the size check always passes for an existing key, so only a
				// missing key falls through to the empty result.
				if (!rootVarDaten.containsKey(rootKey) || rootVarDaten.get(rootKey).size() <= index) {
					keyVarDatenContent = new TKTVarDatenContent();

				} else {

					if (index < 0)
						index = 0;

					keyVarDatenContent = getRecursive(remainingKeys, rootVarDaten.get(rootKey).get(index).getVarDaten());
				}

			} else {

				int index = getIndexWithinKey(key);
				String rootKey = getKeyWithoutIndex(key);

				if (!rootVarDaten.containsKey(rootKey) || rootVarDaten.get(rootKey).size() <= index) {
					keyVarDatenContent = new TKTVarDatenContent();

				} else {

					if (index < 0)
						index = 0;

					keyVarDatenContent = rootVarDaten.get(rootKey).get(index);
				}
			}
		}

		return keyVarDatenContent;
	}

	/**
	 * Returns the Number of Element with a given key in the current screens variabels
	 * 
	 * @param key
	 *            the key
	 * @return the number of elements
	 */
	public int getCount(String key) {
		return ((variables == null) ? 0 : getCountRecursive(key, variables));
	}

	/**
	 * The recursive search for the count of the VariableTKTVarDatein a variable
	 * 
	 * @param key
	 *            the key
	 * @param rootVarDaten
	 *            the root var daten
	 * @return the number of elements
	 */
	protected int getCountRecursive(String key, TKTVarDaten rootVarDaten) {

		int count = 0;

		if (key != null && rootVarDaten != null) {

			if (key.contains(".")) {

				String[] keyParts = key.split("\\.");
				String rootKey = (keyParts.length > 0) ? keyParts[0] : key;
				String remainingKeys = key.substring(rootKey.length() + 1);

				int index = getIndexWithinKey(rootKey);
				if (index >= 0) {
					rootKey = getKeyWithoutIndex(rootKey);
				}

				if (rootVarDaten.containsKey(rootKey) && rootVarDaten.get(rootKey).size() > index) {

					if (index < 0)
						index = 0;

					count = getCountRecursive(remainingKeys, rootVarDaten.get(rootKey).get(index).getVarDaten());
				}
			} else {

				int index = getIndexWithinKey(key);
				String rootKey = getKeyWithoutIndex(key);

				if (rootVarDaten.containsKey(rootKey)) {
					if (index < 0) {
						count = rootVarDaten.get(rootKey).size();
					} else {
						count = (rootVarDaten.get(rootKey).size() > index) ? 1 : 0;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Löscht eine Variable innerhalb des gesamten Screens
	 * 
	 * @param key
	 *            the key
	 */
	public void remove(String key) {
		removeRecursive(key, variables);
	}

	/**
	 * Rekursiv Methode um eine Variabel innerhalb des gesamten Screens zu löschen
	 * 
	 * @param key
	 *            the key
	 * @param rootVarDaten
	 *            the root var daten
	 */
	protected void removeRecursive(String key, TKTVarDaten rootVarDaten) {

		if (key != null && rootVarDaten != null) {

			if (!key.contains(".")) {
				int index = getIndexWithinKey(key);
				String rootKey = getKeyWithoutIndex(key);
				if (rootVarDaten.containsKey(rootKey)) {
					List<TKTVarDatenContent> keyList = rootVarDaten.get(rootKey);
					if (index >= 0 && keyList.size() > index) {
						keyList.remove(index);
					}
					if (index < 0 || keyList.isEmpty()) {
						rootVarDaten.remove(rootKey);
					}
				}

			} else {
				String[] keyParts = key.split("\\.");
				String rootKey = keyParts[0];
				String remainingKeys = key.substring(rootKey.length() + 1);

				int index = getIndexWithinKey(rootKey);
				if (index < 0)
					index = 0;
				rootKey = getKeyWithoutIndex(rootKey);

				if (rootVarDaten.containsKey(rootKey) && rootVarDaten.get(rootKey).size() > index) {
					removeRecursive(remainingKeys, rootVarDaten.get(rootKey).get(index).getVarDaten());
				}
			}
		}
	}

	/**
	 * Gets the variables.
	 * 
	 * @return the variables
	 */
	public TKTVarDaten getVariables() {
		return variables;
	}

	/**
	 * Tells wheter the contained variables are empty.
	 * 
	 * @return true, if empty variables
	 */
	public boolean isEmpty() {
		return (variables == null || variables.isEmpty());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder str = new StringBuilder("ScreenID: ");
		str.append(creatorScreenId).append("\n");

		if (variables != null) {
			str.append(variables.toString());
		} else {
			str.append("null");
		}

		return str.toString();
	}

	public String getScreenId() {
		return creatorScreenId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor: first variables, then creatorScreenId.
		dest.writeParcelable(variables, flags);
		dest.writeString(creatorScreenId);
	}

}
