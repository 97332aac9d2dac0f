package ch.sbb.mobile.android.lib.timetable.connection;

import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A point of a connection: a name, an optional location (null when unknown) and a tariff zone.
 * A plain ConnectionPoint is only a name that still has to be resolved by a location query.
 */
public class ConnectionPoint implements Serializable {

	/**
	 * Kept fixed so that stored bytes still load. Changing it makes load() fail on older bytes and
	 * return null.
	 */
	private static final long serialVersionUID = 2633465711860736153L;

	/**
	 * Starts empty so that a point built from a location never has a null name.
	 */
	private String mName = "";
	private WrappedLocation mLocation;
	private int mZone;

	public ConnectionPoint(String name) {
		setName(name);
	}

	/**
	 * A point given by its location; its name stays empty until it is set.
	 */
	public ConnectionPoint(WrappedLocation location) {
		mLocation = location;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		// Callers compare and measure the name, so it is never null
		mName = name == null ? "" : name;
	}

	public WrappedLocation getLocation() {
		return mLocation;
	}

	public void setLocation(WrappedLocation location) {
		mLocation = location;
	}

	public int getZone() {
		return mZone;
	}

	public void setZone(int zone) {
		mZone = zone;
	}

	/**
	 * @return the text this point is shown and stored with; it is read back as a display name.
	 */
	public String convertToString() {
		return getName();
	}

	/**
	 * @return this point as java serialized bytes
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closed in finally, which flushes the object stream into bos before its bytes are taken.
		final ObjectOutputStream out = new ObjectOutputStream(bos);
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
		return bos.toByteArray();
	}

	/**
	 * Reads a point written by {@link #serialize()}.
	 * @param bytes the serialized point
	 * @return the point, or null if the bytes could not be read
	 */
	public static ConnectionPoint load(byte[] bytes) {
		// Null input gives null without reading anything.
		if (bytes == null) {
			return null;
		}
		try {
			final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return (ConnectionPoint) in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			// Bytes holding another serialized type end here, so callers get null instead of an
			// exception.
			e.printStackTrace();
		}
		return null;
	}
}
