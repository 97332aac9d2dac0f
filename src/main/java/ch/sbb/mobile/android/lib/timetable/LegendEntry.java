/*
 * Holds an immutable pair of a code and its description, which can be passed through a Parcel or
 * Java serialization. Equality, hash code and ordering depend only on the code, so entries with
 * the same code and different descriptions are treated as equal.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Eintrag/Paar aus beispielsweise dem Eintrag einer Legende
 */
public class LegendEntry implements Comparable<LegendEntry>, Parcelable	, Serializable{
	

	private static final long serialVersionUID = -5082270189229498947L;
	private final String mCode;
	private final String mDescription;
	
	
	public static final Parcelable.Creator<LegendEntry> CREATOR = new Parcelable.Creator<LegendEntry>() {
	    @Override
	    public LegendEntry createFromParcel(Parcel in) {
	        return new LegendEntry(in);
	    }

	    @Override
	    public LegendEntry[] newArray(int size) {
	        return new LegendEntry[size];
	    }
	};

	
	/**
	 * Reads the two strings in the order writeToParcel wrote them; unlike the other constructor,
	 * it does not replace null with "".
	 */
	public LegendEntry(final Parcel src) {
		this.mCode = src.readString();
		this.mDescription = src.readString();
	}
	
	public LegendEntry(String code, String description) {
		// Replacing null with "" lets hashCode call mCode.hashCode() without a null check for
		// entries built here.
		mCode = code == null ? "" : code;
		mDescription = description == null ? "" : description;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		
		if (o != null && o instanceof LegendEntry) {
			String otherKey = ((LegendEntry)o).getCode();
			equal = (otherKey != null && otherKey.equals(mCode));
		}
		
		return equal;
	}
	
	@Override
	public int hashCode() {
		return mCode.hashCode();
	}

	@Override
	public int compareTo(LegendEntry another) {
		// Returns 0 when another is null, so such a comparison reports the entries as equal.
		int compared = 0;
		if (mCode != null && another != null) {
			compared = mCode.compareTo(another.getCode());
		}
		return compared;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(mCode);
	    dest.writeString(mDescription);
	}
}
