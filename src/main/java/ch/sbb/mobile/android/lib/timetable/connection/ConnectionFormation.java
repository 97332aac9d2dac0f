/*
 * Describes a train formation with a running direction, an ordered list of groups and a legend of
 * code/text pairs. Each group has a destination and named sectors of waggons. Each type can be
 * Java-serialized and also Parcelable, and each Parcelable type's Parcel constructor must read
 * fields in the exact order its writeToParcel writes them. Instances are built by calling the add
 * and set methods, as getMockFormation shows.
 */
package ch.sbb.mobile.android.lib.timetable.connection;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ch.sbb.mobile.android.lib.timetable.LegendEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionFormation implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1343812524556551648L;

	/**
	 * Defaults to NONE when no direction is set; the Parcel constructor overwrites it.
	 */
	private Direction dir = Direction.NONE;

	/**
	 * Each constructor creates both lists, and they are never replaced; the getters return these
	 * live lists, so a caller's changes alter this formation.
	 */
	private final List<GroupInfo> groups;
	private final List<LegendEntry> legend;

	public static enum Direction implements Parcelable
	{
		LEFT,
		RIGHT,
		NONE;

		public static final Parcelable.Creator<Direction> CREATOR = new Parcelable.Creator<Direction>()
		{
			@Override
			public Direction createFromParcel(final Parcel source)
			{
				// The direction travels as its ordinal, so reordering or inserting constants
				// changes which direction an int decodes to; an out-of-range int throws
				// ArrayIndexOutOfBoundsException.
				return Direction.values()[source.readInt()];
			}

			@Override
			public Direction[] newArray(final int size)
			{
				return new Direction[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeInt(ordinal());

		}
	}

	public static class GroupInfo implements Parcelable, Serializable
	{
		private static final long serialVersionUID = 6131317628343452311L;

		final String destination;

		/**
		 * Maps each sector name to its waggons in the order added; the LinkedHashMap keeps sectors
		 * in first-insertion order.
		 */
		final Map<String, ArrayList<WaggonInfo>> sectors;

		/**
		 * Reads the destination and then the Bundle, matching writeToParcel; the class loader lets
		 * the Bundle unparcel the WaggonInfo lists.
		 */
		public GroupInfo(final Parcel src)
		{
			destination = src.readString();
			sectors = new LinkedHashMap<String, ArrayList<ConnectionFormation.WaggonInfo>>();
			final Bundle bundle = src.readBundle(WaggonInfo.class.getClassLoader());
			// Each Bundle key becomes one sector, so after reading, the map order follows the
			// Bundle's key iteration.
			for (final String key : bundle.keySet())
			{
				final ArrayList<WaggonInfo> wil = bundle.getParcelableArrayList(key);
				sectors.put(key, wil);
			}

		}

		public GroupInfo(final String destination)
		{
			sectors = new LinkedHashMap<String, ArrayList<ConnectionFormation.WaggonInfo>>();

			this.destination = destination;
		}

		public void addWaggonInfo(final String sectorName, final WaggonInfo waggon)
		{
			// A sector's list is created on first use, so two waggons added to "A" end up in one
			// list of size 2.
			ArrayList<WaggonInfo> sector = sectors.get(sectorName);
			if (sector == null)
			{
				sector = new ArrayList<WaggonInfo>();
				sectors.put(sectorName, sector);
			}
			sector.add(waggon);
		}

		public Map<String, ArrayList<WaggonInfo>> getSectors()
		{
			return sectors;
		}

		public String getDestination()
		{
			return destination;
		}

		public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>()
		{
			@Override
			public GroupInfo createFromParcel(final Parcel in)
			{
				return new GroupInfo(in);
			}

			@Override
			public GroupInfo[] newArray(final int size)
			{
				return new GroupInfo[size];
			}
		};

		@Override
		public int describeContents()
		{

			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeString(destination);

			final Bundle bundle = new Bundle();
			// Every sector list is stored under its name so the reading constructor can rebuild
			// the map key by key.
			for (final String key : sectors.keySet())
			{
				bundle.putParcelableArrayList(key, sectors.get(key));
			}
			dest.writeBundle(bundle);
		}

	}

	/**
	 * Waggon information
	 */
	public static class WaggonInfo implements Parcelable, Serializable
	{
		private static final long serialVersionUID = -4232397708736378640L;

		final String type; // class of the waggon or name
		final String id; // some id
		/**
		 * In the mock, attributes hold codes such as "WC" that are also legend keys.
		 */
		final List<String> attributes;

		public WaggonInfo(final Parcel src)
		{
			// Reads type, id and attributes in the same order writeToParcel writes them.
			type = src.readString();
			id = src.readString();
			attributes = new ArrayList<String>();
			src.readList(attributes, String.class.getClassLoader());
		}

		public WaggonInfo(final String type, final String id)
		{
			// Starts with no attributes; addAttribute appends and keeps duplicates.
			attributes = new ArrayList<String>();
			this.type = type;
			this.id = id;
		}

		public void addAttribute(final String attr)
		{
			attributes.add(attr);
		}

		/**
		 * @return the type
		 */
		public String getType()
		{
			return type;
		}

		/**
		 * @return the id
		 */
		public String getId()
		{
			return id;
		}

		/**
		 * @return the attributes
		 */
		public List<String> getAttributes()
		{
			return attributes;
		}

		public static final Parcelable.Creator<WaggonInfo> CREATOR = new Parcelable.Creator<WaggonInfo>()
		{
			@Override
			public WaggonInfo createFromParcel(final Parcel in)
			{
				return new WaggonInfo(in);
			}

			@Override
			public WaggonInfo[] newArray(final int size)
			{
				return new WaggonInfo[size];
			}
		};

		@Override
		public int describeContents()
		{

			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeString(type);
			dest.writeString(id);
			dest.writeList(attributes);
		}

	}

	public ConnectionFormation()
	{
		groups = new ArrayList<GroupInfo>();
		legend = new ArrayList<LegendEntry>();
	}

	public ConnectionFormation(final Parcel in)
	{
		// Reads direction, groups and legend in the order writeToParcel writes them, so changing
		// one side means changing the other.
		dir = in.readParcelable(Direction.class.getClassLoader());

		groups = new ArrayList<GroupInfo>();
		in.readList(groups, GroupInfo.class.getClassLoader());
		legend = new ArrayList<LegendEntry>();
		in.readList(legend, LegendEntry.class.getClassLoader());
	}

	public void addGroup(final GroupInfo group)
	{
		groups.add(group);
	}

	public List<GroupInfo> getGroups()
	{
		return groups;
	}

	public void setDirection(final Direction direction)
	{
		dir = direction;
	}

	public Direction getDirection()
	{
		return dir;
	}

	public void addLegend(final String key, final String text)
	{
		legend.add(new LegendEntry(key, text));
	}

	public List<LegendEntry> getLegend()
	{
		return legend;
	}

	@Override
	public int describeContents()
	{

		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeParcelable(dir, 0);
		dest.writeList(groups);
		dest.writeList(legend);

	}

	public static final Parcelable.Creator<ConnectionFormation> CREATOR = new Parcelable.Creator<ConnectionFormation>()
	{
		@Override
		public ConnectionFormation createFromParcel(final Parcel in)
		{
			return new ConnectionFormation(in);
		}

		@Override
		public ConnectionFormation[] newArray(final int size)
		{
			return new ConnectionFormation[size];
		}
	};

	/**
	 * Mockup
	 */
	public static ConnectionFormation getMockFormation()
	{
		// Locomotives carry a null id; the other waggons have numeric id strings.
		final WaggonInfo lok = new WaggonInfo("LK", null);
		final WaggonInfo lok2 = new WaggonInfo("LK", null);

		final WaggonInfo waggR = new WaggonInfo("WR", "101");
		final WaggonInfo wagg10 = new WaggonInfo("1", "201");
		final WaggonInfo wagg20 = new WaggonInfo("2", "301");
		final WaggonInfo wagg21 = new WaggonInfo("2", "401");
		wagg21.addAttribute("AbteilVeloRes");
		wagg20.addAttribute("WC");
		final WaggonInfo wagg22 = new WaggonInfo("2", "501");

		final WaggonInfo wagg23 = new WaggonInfo("2", "601");

		// Lugano ends with sectors A [LK, 1], B [WR, 2 with WC] and C [2 with AbteilVeloRes], and
		// Zug with C [2] and D [LK, 2], so sector C appears in both groups as separate lists.
		final GroupInfo groupLugano = new GroupInfo("Lugano");
		groupLugano.addWaggonInfo("A", lok);
		groupLugano.addWaggonInfo("A", wagg10);
		groupLugano.addWaggonInfo("B", waggR);
		groupLugano.addWaggonInfo("B", wagg20);
		groupLugano.addWaggonInfo("C", wagg21);

		final GroupInfo groupZug = new GroupInfo("Zug");
		groupZug.addWaggonInfo("C", wagg22);
		groupZug.addWaggonInfo("D", lok2);
		groupZug.addWaggonInfo("D", wagg23);

		final ConnectionFormation form = new ConnectionFormation();
		form.setDirection(ConnectionFormation.Direction.RIGHT);
		form.addGroup(groupLugano);
		form.addGroup(groupZug);
		// Legend keys "1" and "2" match waggon types, and "WC" and "AbteilVeloRes" match waggon
		// attributes.
		form.addLegend("1", "1. Klasse");
		form.addLegend("2", "2. Klasse");
		form.addLegend("D", "geschlossener Wagen");
		form.addLegend("WC", "liege und schlafwagen");
		form.addLegend("AbteilVeloRes", "Velo Pl\u00e4tze, reservierung erforderlich");

		return form;
	}
}
