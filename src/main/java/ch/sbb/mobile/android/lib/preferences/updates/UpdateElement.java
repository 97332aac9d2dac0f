/*
 * Value object for one downloadable update: its type, version and client, the download URL, SHA-1
 * checksum and size, plus optional notifications and a traffic-network list. It travels through
 * Android parcels and through Java serialization. The parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so any added field must sit at the same position in both.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateElement implements Parcelable, Serializable {
	
	public static final String VERSION_MIN = "1970-01-01_00:01";
	public static final String VERSION_MAX = "9999-21-31_23:59";
	private static final long serialVersionUID = 4912070271227591872L;
	
	/**
	 * Parcelled as its ordinal, so reordering or inserting constants changes what already written
	 * values decode to; an ordinal outside the range throws ArrayIndexOutOfBoundsException on
	 * read.
	 */
	enum UpdateType implements Parcelable {
		DBFPL, DBTKT, ZONEMAP, MOBILEWORLD;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(ordinal());
		}
	    public static final Parcelable.Creator<UpdateType> CREATOR = new Parcelable.Creator<UpdateType>() {
	        @Override
	        public UpdateType createFromParcel(Parcel source) {
	            return UpdateType.values()[source.readInt()];
	        }
	 
	        @Override
	        public UpdateType[] newArray(int size) {
	            return new UpdateType[size];
	        }
	    };
	}

	/**
	 * -1 marks an unknown size; setSizeKb also stores it for input that does not parse.
	 */
	long sizeKb = -1;
	String checksumSha1;
	String url;
	final String version;
	final String client;
	final UpdateType type;
	UpdateNotifications notifications;
	List<String> trafficNetworks;

	public UpdateElement(String type, String version, String client) {
		this.version = version;
		// valueOf needs the exact constant name: any other string throws IllegalArgumentException
		// and null throws NullPointerException, so an unknown type stops construction.
		this.type = UpdateType.valueOf(type);
		this.client = client;
	}

	public void setNotifications(UpdateNotifications notifications) {
		this.notifications = notifications;
	}
	
	public void setTrafficNetworks(List<String> trafficNetworks){
		this.trafficNetworks = trafficNetworks;
	}
	
	public List<String> getTrafficNetworks(){
		return trafficNetworks;
	}

	public UpdateNotifications getNotifications() {
		return notifications;
	}

	public UpdateType getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getChecksumSha1() {
		return checksumSha1;
	}

	public String getVersion() {
		return version;
	}

	public String getClient() {
		return client;
	}

	public long getSizeKb() {
		return sizeKb;
	}

	/**
	 * Example: "512" stores 512, while "512kb" or null makes parseLong throw
	 * NumberFormatException, so -1 is stored.
	 */
	public void setSizeKb(String sizeKb) {
		try {
			this.sizeKb = Long.parseLong(sizeKb);
		} catch (NumberFormatException e) {
			this.sizeKb = -1;
		}

	}

	public void setChecksumSha1(String checksumSha1) {
		this.checksumSha1 = checksumSha1;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns an empty string when there are no notifications or they are not valid for the given
	 * context.
	 */
	public String getNotificationText(Context context) {
		String notificationText = "";
		if (notifications != null && notifications.isNotifcationValid(context)) {
			notificationText = notifications.getNotification(context);
		}
		return notificationText;
	}

	public UpdateElement(Parcel src) {
		sizeKb = src.readLong();
		checksumSha1 = src.readString();
		url = src.readString();
		version = src.readString();
		client = src.readString();
		type = src.readParcelable(UpdateType.class.getClassLoader());
		notifications = (UpdateNotifications)src.readParcelable(UpdateNotification.class.getClassLoader());
		// A fresh list is always created before readList fills it, so after a parcel round trip
		// trafficNetworks is never null.
		trafficNetworks = new ArrayList<String>();
		src.readList(trafficNetworks, String.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(sizeKb);
		dest.writeString(checksumSha1);
		dest.writeString(url);
		dest.writeString(version);
		dest.writeString(client);
		dest.writeParcelable(type, flags);
		dest.writeParcelable(notifications, flags);
		dest.writeList(trafficNetworks);
	}

	public static final Parcelable.Creator<UpdateElement> CREATOR = new Parcelable.Creator<UpdateElement>() {
		@Override
		public UpdateElement createFromParcel(Parcel source) {
			return new UpdateElement(source);
		}

		@Override
		public UpdateElement[] newArray(int size) {
			return new UpdateElement[size];
		}
	};

	
}
