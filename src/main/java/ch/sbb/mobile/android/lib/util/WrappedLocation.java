/*
 * Wraps an Android Location, which may be null, built from microdegree strings, an osmdroid
 * GeoPoint or a "lon° E , lat° N" text. It returns the position as microdegree ints or strings, as
 * a GeoPoint, as a reverse-geocoded address or as a formatted coordinate string. A null location
 * gives 0 from the E6 getters and "" from the string methods. Custom serialization writes only a
 * presence flag and latitude and longitude, and readObject rebuilds a Location under the fixed
 * provider name.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class WrappedLocation implements Serializable {
	private static final long serialVersionUID = -5472453894344327560L;
	private static final String LOCATION_PROVIDER_NAME = "SBB";

	private Location mLocation;
	
	/**
	 * x is the longitude and y the latitude, in microdegrees; a null or unparseable string leaves
	 * mLocation null rather than throwing.
	 */
	public WrappedLocation(String xE6, String yE6) {
		this.mLocation = createLocation(xE6, yE6);
	}
	
	public WrappedLocation(Location location) {
		this.mLocation = location;
	}
	
	/**
	 * Unlike the E6 constructor, this one throws IllegalArgumentException unless exactly two
	 * comma-separated parts remain, and NumberFormatException on a non-numeric part.
	 */
	public WrappedLocation(String locationString) {
		this.mLocation = createLocation(locationString);
	}
	
	public WrappedLocation(GeoPoint geopoint) {
		// The GeoPoint's longitude goes in as x and its latitude as y, then round-trips through
		// text to reuse the E6 parser.
		this.mLocation = createLocation(Integer.toString(geopoint.getLongitudeE6()), Integer.toString(geopoint.getLatitudeE6()));
	}
	
	public String getXE6() {
		return String.valueOf(getLongitudeE6());
	}
	
	public String getYE6() {
		return String.valueOf(getLatitudeE6());
	}
	
	public int getLongitudeE6() {
		// The cast truncates toward zero, e.g. 7.4386519 * 1E6 = 7438651.9 gives 7438651.
		return mLocation == null ? 0 : (int) (mLocation.getLongitude() * 1E6);
	}
	
	public int getLatitudeE6() {
		return mLocation == null ? 0 : (int) (mLocation.getLatitude() * 1E6);
	}
	
	public Location get() {
		return mLocation;
	}
	
	public GeoPoint getGeoPoint() {
		return new GeoPoint(getLatitudeE6(), getLongitudeE6());
	}
	
	/**
	 * Takes the first reverse-geocoding result and joins postal code, locality and first address
	 * line, skipping null parts. It returns "" if all three are null. It falls back to
	 * getCoordinateString when the geocoder throws IOException or finds nothing.
	 */
	public String getAddressString(Context context) {
    	String result;
    	
    	if (mLocation == null) {
    		result = "";
    	}
    	else {
    		if (context == null) {
    			toString();
    		}
    		
    		try	{ 
	    		Geocoder geo = new Geocoder(context);
		        List<Address> addresses = geo.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
		        if (addresses != null && addresses.size() > 0) {
		            Address address = addresses.get(0);
		            StringBuilder adressBuilder = new StringBuilder();
		            if (address.getPostalCode() != null)    {
		                adressBuilder.append(address.getPostalCode());
		                adressBuilder.append(" ");
	                }
		
		            if (address.getLocality() != null)  {
		                adressBuilder.append(address.getLocality());
		                adressBuilder.append(", ");
		            }
		
		            if (address.getAddressLine(0) != null)  {
		                adressBuilder.append(address.getAddressLine(0));
		            }
		
		            return adressBuilder.toString();
		        }
    		}
    		catch (IOException e) {
    			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
    				e.printStackTrace();
    			}
    		}
    		
    		result = getCoordinateString();
    	}
    	
        return result;
    }
	
	public String getCoordinateString() {
		String result;
   	    
		if (mLocation == null) {
			result = "";
		}
		else {
	        // Rounds to thousandths of a degree as an integer, e.g. latitude 46.94812 becomes
	        // 46948.
	        int lat = (int) Math.round(mLocation.getLatitude() * 1E3);
	        int lon = (int) Math.round(mLocation.getLongitude() * 1E3);
	        
	        // convert to sbb format
	        String sLat = Integer.toString(lat);
	        String sLon = Integer.toString(lon);
	        
	        // Puts the decimal point before the last three digits: "46948" becomes "46.948".
	        sLat = sLat.substring(0, sLat.length() - 3) + "." + sLat.substring(sLat.length() - 3);
	        sLon = sLon.substring(0,sLon.length() - 3) + "." + sLon.substring(sLon.length() - 3);
	
	        // Gives e.g. "7.439° E , 46.948° N", a form the String constructor can parse back.
	        result = sLon + "\u00B0 E , " + sLat + "\u00B0 N"; 
		}
		
        return result;
    }
	
	/**
	 * Coordinates in microdegrees (E6): x is the longitude, y the latitude
	 */
	private Location createLocation(String x, String y)	{
		Location location = null;

		if (x != null && y != null) {
			try	{
				int longitudE6 = Integer.parseInt(x);
				int latitudE6 = Integer.parseInt(y);
	
				double longitude = longitudE6 / 1E6;
				double latitude = latitudE6 / 1E6;
	
				location = new Location(LOCATION_PROVIDER_NAME);
				location.setLongitude(longitude);
				location.setLatitude(latitude);
			}
			catch (NumberFormatException nfe) {
				location = null;
			}
		}

		return location;
	}

	/**
	 * SBB coordinates ?°E / ?°N
	 */
	private Location createLocation(String pos)	{
		// Removes spaces, degree signs and the N and E letters so only "number,number" is left for
		// the split.
		String stripped = pos.replace(" ", "");
		stripped = stripped.replace("°", "");
		stripped = stripped.replace("N", "");
		stripped = stripped.replace("E", "");

		String[] posSplit = stripped.split("[,]");

		if (posSplit.length != 2) {
			throw new IllegalArgumentException("Argument must have format 0.00,0.00 :" + pos);
		}

		// Positions are taken from the unstripped text. If E comes after N, the first number is
		// latitude, as in "46.948° N , 7.439° E". Otherwise, including when neither letter is
		// present (both -1), the first number is longitude.
		int posN = pos.indexOf("N");
		int posE = pos.indexOf("E");

		Location loc = new Location(LOCATION_PROVIDER_NAME);

		if (posE > posN) {
			loc.setLongitude(Double.parseDouble(posSplit[1]));
			loc.setLatitude(Double.parseDouble(posSplit[0]));
		}
		else {
			loc.setLongitude(Double.parseDouble(posSplit[0]));
			loc.setLatitude(Double.parseDouble(posSplit[1]));
		}

		return loc;
	}
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// The flag comes first so readObject knows whether two doubles follow;
    	// latitude-then-longitude order must match readObject.
    	out.writeBoolean(mLocation != null);
    	if (mLocation != null) {
	        out.writeDouble(mLocation.getLatitude());
	        out.writeDouble(mLocation.getLongitude());
    	}
    }
    
    /**
     * When the flag is false mLocation stays null; only latitude and longitude are restored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	boolean hasCached = in.readBoolean();
    	if (hasCached)	{
	        double latitude = in.readDouble();
	        double longitude = in.readDouble();
	        
	        Location location = new Location(LOCATION_PROVIDER_NAME);
	        location.setLatitude(latitude);
	        location.setLongitude(longitude);
	        
	        mLocation = location;
    	}
    }
}
