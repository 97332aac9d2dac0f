/*
 * One node of the variable tree, holding an optional text value and an optional map of child
 * names; the node can be parcelled and printed with its path.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;

public class TKTVarDatenContent implements Parcelable {

	private String mValue = null;
	private TKTVarDaten mVarDaten;

	public TKTVarDatenContent() {
	}

	public TKTVarDatenContent(Parcel src) {
		mValue = src.readString();
		mVarDaten = src.readParcelable(TKTVarDaten.class.getClassLoader());
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public TKTVarDaten getVarDaten() {
		return mVarDaten;
	}

	public void setVarDaten(TKTVarDaten varDaten) {
		mVarDaten = varDaten;
	}

	@Override
	public String toString() {
		return toString("");
	}

	/**
	 * Prints prefix:value for its own value, then its children under the same prefix, so a node
	 * with both yields its own line plus the child lines. A node with neither prints prefix:null.
	 */
	public String toString(String prefix) {
		StringBuilder str = new StringBuilder();
		if (mValue != null) {
			if (TKTUtils.isNotBlank(prefix)) {
				str.append(prefix).append(":");
			}
			str.append(mValue).append("\n");
		}
		if (mVarDaten != null) {
			str.append(mVarDaten.toString(prefix));
		}
		if (mVarDaten == null && mValue == null) {
			str.append(prefix).append(":").append("null").append("\n");
		}

		return str.toString();
	}

	public static final Parcelable.Creator<TKTVarDatenContent> CREATOR = new Parcelable.Creator<TKTVarDatenContent>() {
		public TKTVarDatenContent createFromParcel(Parcel source) {
			return new TKTVarDatenContent(source);
		}

		public TKTVarDatenContent[] newArray(int size) {
			return new TKTVarDatenContent[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The value is written before the child map, matching the read order in the Parcel
		// constructor.
		dest.writeString(mValue);
		dest.writeParcelable(mVarDaten, flags);
	}
}
