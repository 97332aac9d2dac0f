/*
 * Turns location data handed over by other apps into timetable station items. A geo string extra,
 * or a maps URI's saddr or daddr parameter, is matched with a regular expression. A coordinate
 * pair becomes a coordinate item, a place name alone becomes an unknown item, and input that
 * yields neither gives null.
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Intent;
import android.net.Uri;

import ch.sbb.mobile.android.lib.timetable.StationAdapter;
import ch.sbb.mobile.android.lib.timetable.StationAdapter.Item;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InAppGeoUtil
{
	public static Item getGeoItem(Intent data)
	{
		Item item = null;
		String name = null;
		WrappedLocation loc = null;
		// For example, geo:46.95,7.44?q=Bern gives 46.95 in group 1, 7.44 in group 3 and Bern in
		// group 5; group 5 takes the text up to an @.
		Pattern pattern = Pattern.compile("geo\\:(\\-?\\d+(.\\d+)?),(\\-?\\d+(.\\d+)?)\\?q\\=([^@]*).*");
		String geoAddr = data.getStringExtra("geo");
		try
		{
			// Parse failures are printed and swallowed, leaving whatever loc and name were set
			// before the failure.
			Matcher macther = pattern.matcher(geoAddr);
			if (macther.find())
			{
				String lonStr = macther.group(1);
				String latStr = macther.group(3);
				if (lonStr != null && latStr != null)
				{
					double lon = Double.parseDouble(lonStr.replace(',', '.'));
					double lat = Double.parseDouble(latStr.replace(',', '.'));
					// A 0,0 pair counts as no coordinate. Values are scaled by 1E6 and truncated,
					// so 46.95 becomes 46950000; group 1 is used as lon and group 3 as lat.
					if (lat != 0 || lon != 0)
					{
						loc = new WrappedLocation(String.valueOf((int) (lat * 1E6)), String.valueOf((int) (lon * 1E6)));
					}
				}
				name = URLDecoder.decode(macther.group(5), "UTF-8");
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		if (loc != null && name != null)
		{
			item = StationAdapter.createCoordItem(loc, name);
		}
		else if (name != null)
		{
			item = StationAdapter.createUnknownItem(name);
		}
		return item;
	}

	/**
	 * special case
	 */
	public static Item getGoogleMapsFromItem(Uri uri)
	{
		return getGoogleMapsItem(uri, Type.FROM);
	}

	/**
	 * special case
	 */
	public static Item getGoogleMapsToItem(Uri uri)
	{
		return getGoogleMapsItem(uri, Type.TO);
	}

	/**
	 * The last group is the name in parentheses. For 47.37,8.54(Zurich HB) that name is kept and
	 * only an unknown item results. For 47.37,8.54 a coordinate item named 47.37,8.54 is built. An
	 * unmatched non-empty address becomes an unknown item holding the raw text, and a
	 * non-hierarchical URI gives null.
	 */
	private static Item getGoogleMapsItem(Uri uri, Type type)
	{
		Item item = null;
		Pattern pattern = Pattern.compile("(\\-?\\d+(\\.\\d+)?),\\s*(\\-?\\d+(\\.\\d+)?)(\\(([^\\?]*)\\))?",Pattern.CASE_INSENSITIVE);
		if (uri.isHierarchical())
		{
			String addr = uri.getQueryParameter(type.equals(Type.FROM) ? "saddr" : "daddr");
			WrappedLocation loc = null;
			String name = "";
			try
			{
				Matcher matcher = pattern.matcher(addr == null ? "" : addr);
				if (matcher.find())
				{
					try
					{
						String tmpName = matcher.group(matcher.groupCount());
						name = tmpName != null ? tmpName : name;
					}
					catch (IllegalStateException e)
					{

					}
					if (name.length() == 0)
					{
						String lonStr = matcher.group(1);
						String latStr = matcher.group(3);

						double lon = Double.parseDouble(lonStr);
						double lat = Double.parseDouble(latStr);

						loc = new WrappedLocation(String.valueOf((int) (lat * 1E6)), String.valueOf((int) (lon * 1E6)));
						name = lonStr + "," + latStr;
					}
				}
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}

			if (loc != null)
			{
				item = StationAdapter.createCoordItem(loc, name);
			}
			else if (name.length() > 0)
			{
				item = StationAdapter.createUnknownItem(name);
			}
			else if (addr != null && addr.length() > 0)
			{
				item = StationAdapter.createUnknownItem(addr);
			}
		}

		return item;
	}

	enum Type
	{
		FROM, TO
	}
}
