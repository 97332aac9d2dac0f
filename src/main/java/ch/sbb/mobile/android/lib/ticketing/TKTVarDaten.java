/*
 * Stores named variables as a tree: each name maps to a list of entries, and each entry may carry
 * a value and another such map below it. The tree can be sent through a Parcel and printed as one
 * line per value with its dotted path.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TKTVarDaten extends HashMap<String, List<TKTVarDatenContent>> implements Parcelable {

	private static final long serialVersionUID = 3046578030717542574L;

	public static final Parcelable.Creator<TKTVarDaten> CREATOR = new Parcelable.Creator<TKTVarDaten>() {
		public TKTVarDaten createFromParcel(Parcel source) {
			return new TKTVarDaten(source);
		}

		public TKTVarDaten[] newArray(int size) {
			return new TKTVarDaten[size];
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return toString("");
	}

	public TKTVarDaten() {
		super();
	}

	/**
	 * Reads exactly what writeToParcel writes: the entry count, then the key and its list for each
	 * entry, so both methods must keep the same order.
	 */
	public TKTVarDaten(Parcel src) {
		super();
		int size = src.readInt();
		for (int i = 0; i < size; i++) {
			String key = src.readString();
			List<TKTVarDatenContent> value = new ArrayList<TKTVarDatenContent>();
			src.readList(value, TKTVarDatenContent.class.getClassLoader());
			this.put(key, value);
		}
	}

	/**
	 * Builds each line's path from the prefix, a dot and the key, and adds an index only when a
	 * name has more than one entry. For example, prefix x with two entries under a gives x.a[0]
	 * and x.a[1], while a single entry gives x.a.
	 */
	public String toString(String prefix) {
		StringBuilder str = new StringBuilder();

		for (String k : this.keySet()) {
			StringBuilder keyStr = new StringBuilder();
			List<TKTVarDatenContent> list = this.get(k);
			if (list != null) {
				if (list.size() > 1) {
					int i = 0;
					for (TKTVarDatenContent cont : list) {
						StringBuilder localPrefix = new StringBuilder();
						if (TKTUtils.isNotBlank(prefix)) {
							localPrefix.append(prefix).append(".");
						}
						StringBuilder localStr = new StringBuilder();
						if (cont != null) {
							localStr.append(cont.toString(localPrefix.append(k).append("[").append(i).append("]").toString()));
						} else {
							localStr.append(localPrefix).append(k).append("[").append(i).append("]:").append("null").append("\n");
						}
						i++;
						keyStr.append(localStr);
					}
				} else {
					StringBuilder localPrefix = new StringBuilder();
					if (TKTUtils.isNotBlank(prefix)) {
						localPrefix.append(prefix).append(".");
					}
					if (list.get(0) != null) {
						keyStr.append(list.get(0).toString(localPrefix.append(k).toString()));
					} else {
						keyStr.append(localPrefix).append(k).append(":").append("null").append("\n");
					}
				}
			} else {
				StringBuilder localPrefix = new StringBuilder();
				if (TKTUtils.isNotBlank(prefix)) {
					localPrefix.append(prefix).append(".");
				}
				// A key mapped to null prints as path:null instead of being skipped.
				keyStr.append(localPrefix).append(k).append(":").append("null").append("\n");
			}

			str.append(keyStr.toString());
		}

		return str.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.size());
		for (String key : this.keySet()) {
			dest.writeString(key);
			dest.writeList(this.get(key));
		}
	}

}
