/*
 * Supplies the rows of a station-search drop-down. For typed text, a Filter queries favorites,
 * phone contacts and the station database in a fixed order, merges their rows into a list and
 * publishes that list into the adapter. Each row is an Item that inflates or refills its own view,
 * and getView reuses a recycled view only when it last showed an item of the same class. Item
 * views and strings go through the static _ctx, which every constructor overwrites, so an adapter
 * must exist before any item is rendered. markAsFavorite and markAsNormal swap rows in place,
 * while pause, resume and cancel decide whether held items get appended.
 */
package ch.sbb.mobile.android.lib.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.contact.ContactQuery;
import ch.sbb.mobile.android.lib.timetable.station.FavoritesDatabase;
import ch.sbb.mobile.android.lib.timetable.station.StationQuery;
import ch.sbb.mobile.android.lib.util.LocationUtil;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class StationAdapter extends BaseAdapter implements Filterable {

	/**
	 * Contact type codes read from column 3 of the contact cursor; when a contact row has no
	 * label, these pick the home, work or other string resource.
	 */
	private static final int TYPE_HOME = 1;
	private static final int TYPE_WORK = 2;
	private static final int TYPE_OTHER = 3;

	/**
	 * Row for typed text; it shows the raw input and its toString is that input, which the filter
	 * compares case-insensitively to drop it when a stored entry of the same name arrives.
	 */
	public static class UnknownItem implements Item, Serializable {

		private static final long serialVersionUID = 2584227842344605497L;
		private final CharSequence _input;

		public UnknownItem(CharSequence input) {
			_input = input;
		}

		@Override
		public View getView() {

			// Uses the shared static context set by the most recent adapter constructor.
			View view = ((LayoutInflater) StationAdapter._ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.unknown_item, null);

			TextView input = (TextView) view.findViewById(R.id.input);
			input.setText(_input);

			return view;
		}
		
		/**
		 * Only called by getView after it checked the recycled view last showed an item of exactly
		 * this class, so the input TextView is present.
		 */
		public void reuseView(View oldView)
		{
		    TextView input = (TextView) oldView.findViewById(R.id.input);
            input.setText(_input);
		}

		@Override
		public String toString() {
			return _input.toString();
		}
	}

	/**
	 * Same view and text as UnknownItem, but because it is a subclass the filter's instanceof
	 * check also treats it as a user-input row and removes it when a same-named stored entry
	 * arrives.
	 */
	public static class KnownItem extends UnknownItem {
		private static final long serialVersionUID = 5031702819057796900L;

		public KnownItem(CharSequence input) {
			super(input);
		}

	}

	/**
	 * Position row that builds no view of its own: getView returns null and reuseView does
	 * nothing.
	 */
	public static class CoordItem implements Item, Serializable {

		private static final long serialVersionUID = -5865472543991683970L;
		private final WrappedLocation _loc;
		private String _name = null;

		public CoordItem(WrappedLocation loc, String name) {
			_loc = loc;
			_name = name;
		}

		@Override
		public View getView() {
			return null;
		}
		
		@Override
		public void reuseView(View oldView)
		{		    
		}

		/**
		 * A null name falls back to the localized "my location" string via the static context;
		 * createCoordItem(loc) fills in the coordinate string instead.
		 */
		@Override
		public String toString() {
			if (_name != null)
				return _name;
			else
				return _ctx.getString(R.string.my_location);
		}

		public WrappedLocation getLocation() {
			return _loc;
		}
	}

	/**
	 * Favorite row pairing a display name with its deserialized connection point; toString gives
	 * "" for a null name.
	 */
	public static class FavoriteItem implements Item, Serializable {
		private static final long serialVersionUID = 872561194984746255L;
		private final ConnectionPoint _cp;
		private final CharSequence _favoriteName;

		public FavoriteItem(CharSequence name, ConnectionPoint cp) {
			_cp = cp;
			_favoriteName = name;
		}

		@Override
		public View getView() {

			View view = ((LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.favorite_item, null);

			TextView favoriteName = (TextView) view.findViewById(R.id.favoriteName);
			favoriteName.setText(_favoriteName);

			return view;
		}
		
		@Override
        public void reuseView(View oldView)
        {		    
		    TextView favoriteName = (TextView) oldView.findViewById(R.id.favoriteName);
            favoriteName.setText(_favoriteName);
        }

		@Override
		public String toString() {
			return (_favoriteName == null) ? "" : _favoriteName.toString();
		}

		public ConnectionPoint getConnectionPoint() {
			return _cp;
		}
	}

	/**
	 * Contact row; _label is package-visible and mutable so the filter code can clear it after the
	 * row is built.
	 */
	public static class ContactItem implements Item, Serializable {

		private static final long serialVersionUID = -5865472543991683970L;
		private final String _name;
		private final String _address;
		String _label;

		public ContactItem(String name, String address, String label) {
			_name = name;
			_address = address;
			_label = label;
		}

		@Override
		public View getView() {

			View view = ((LayoutInflater) StationAdapter._ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, null);

			TextView contactName = (TextView) view.findViewById(R.id.contactName);

			// Example: name "Anna" with label "Work" shows "Anna, Work"; a null label shows just
			// "Anna", the same text toString returns.
			if (_label != null)
				contactName.setText(_name + ", " + _label);
			else
				contactName.setText(_name);

			return view;
		}
		
		@Override
        public void reuseView(View oldView)
        {		    
		    TextView contactName = (TextView) oldView.findViewById(R.id.contactName);

            if (_label != null)
                contactName.setText(_name + ", " + _label);
            else
                contactName.setText(_name);
        }

		@Override
		public String toString() {
			return _name + ((_label == null) ? "" : ", " + _label);
		}

		public String getAddress() {
			return _address;
		}
	}

	/**
	 * Station database row wrapping a connection point; both the shown text and toString are the
	 * point's name.
	 */
	public static class StationItem implements Item, Serializable {

		private static final long serialVersionUID = -3229287928323789783L;
		final ConnectionPoint _connectionPoint;

		public StationItem(ConnectionPoint connectionPoint) {
			_connectionPoint = connectionPoint;
		}

		@Override
		public View getView() {

			View view = ((LayoutInflater) StationAdapter._ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.station_item, null);

			TextView stationName = (TextView) view.findViewById(R.id.stationName);
			stationName.setText(_connectionPoint.getName());

			return view;
		}
		
		@Override
		public void reuseView(View oldView)
		{		    
		    TextView stationName = (TextView) oldView.findViewById(R.id.stationName);
            stationName.setText(_connectionPoint.getName());
		}

		@Override
		public String toString() {
			return _connectionPoint.getName();
		}

		public ConnectionPoint getConnectionPoint() {
			return _connectionPoint;
		}
	}

	/**
	 * Shared by every item type and the filter for inflation and string lookup; each constructor
	 * replaces it, so all items use the most recently created adapter's context.
	 */
	static Context _ctx;

	public static StationItem createStationItem(ConnectionPoint cp) {
		return new StationItem(cp);
	}

	/**
	 * Looks up the favorite by name and returns a FavoriteItem when a serialized connection point
	 * is stored; otherwise the name becomes a KnownItem that LocationUtil may turn into a
	 * CoordItem.
	 */
	public static Item createFavoriteItem(String input, Context context) {
		ConnectionPoint cp = null;

		Cursor c = FavoritesDatabase.getInstance(context).fetchFavorite(input);

		// Only the first matching row is read; no row or a null blob leaves cp null.
		if (c.moveToFirst()) {
			if (c.getBlob(c.getColumnIndex("serialized_connection_point")) != null)
				cp = ConnectionPoint.load(c.getBlob(c.getColumnIndex("serialized_connection_point")));
		}
		c.close();

		Item item;
		if (cp == null) {
			KnownItem station = new KnownItem(input);
			item = LocationUtil.convertToCoordItemIfPossible(station);
		} 
		else
		    item = new FavoriteItem(input, cp);

		return item;
	}

	public static UnknownItem createUnknownItem(String input) {
		return new UnknownItem(input);
	}

	public static CoordItem createCoordItem(WrappedLocation loc, String name) {
		return new CoordItem(loc, name);
	}

	/**
	 * Names the point by its coordinate string, so toString shows coordinates instead of the "my
	 * location" fallback.
	 */
	public static CoordItem createCoordItem(WrappedLocation loc) {
		return new CoordItem(loc, loc.getCoordinateString());
	}

	/**
	 * toString is each row's text for the filter's duplicate check, the content description and
	 * listContainsItem lookups.
	 */
	public interface Item {
		public View getView();
		
		public void reuseView(View oldView);
	}
	
	public static class FilterParams {
		public int queryNr;
		public int resultCount;
		public CharSequence constraint;
		public boolean noContacts;
	}

	/**
	 * Replaced wholesale by publishResults and edited in place by the mark methods, cancelQuery
	 * and resumeUpdate.
	 */
	final List<Item> _items = new LinkedList<StationAdapter.Item>(); // table content: favorites, contacts (if known), stations
	/**
	 * Cleared by pauseUpdate and appended to _items by resumeUpdate unless a cancel happened.
	 */
	final List<Item> _pauseAddedItems = new LinkedList<StationAdapter.Item>();
	final StationQuery _stationQuery;
	final ContactQuery _contactQuery;

	final View _postView;
	final SharedPreferences _prefs;

	// if false the contacts can be shown
	boolean _noContacts;

	StationFilter _stationFilter;
	
	/**
	 * Set by cancelQuery; once set, resumeUpdate appends nothing, does not refilter and does not
	 * notify.
	 */
	private boolean _hasCanceled;
	
	boolean _inPauseMode;
	
	/**
	 * When true the filter puts the typed text in as the first row; the three-argument constructor
	 * passes true.
	 */
	final boolean mShowUserInput;

	/**
	 * performFiltering walks these by ordinal, so declaration order is query order: favorites,
	 * then contacts, then the station database, each trying town before station and prefix before
	 * substring.
	 */
	public enum queryType {
		QUERY_FAVORITES_TOWN_BEGINNING,
		QUERY_FAVORITES_STATION_BEGINNING,
		QUERY_FAVORITES_TOWN_ANYWHERE,
		QUERY_FAVORITES_STATION_ANYWHERE,
		QUERY_CONTACTS,
		QUERY_STATIONDB_TOWN_BEGINNING,
		QUERY_STATIONDB_STATION_BEGINNING,
		QUERY_STATIONDB_TOWN_ANYWHERE,
		QUERY_STATIONDB_STATION_ANYWHERE;
	}

	/**
	 * performFiltering builds a new list without touching _items and publishResults swaps it in;
	 * Android's Filter runs the first on a worker thread and the second on the UI thread.
	 */
	private class StationFilter extends Filter {

		private final Context mContext;

		public StationFilter(Context context) {
			mContext = context;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			LinkedList<Item> results = new LinkedList<Item>();

			// Null or empty text yields an empty result, which is how filter("") in cancelQuery
			// and resumeUpdate clears the list.
			if (constraint != null && constraint.length() > 0) {	    
			    if(mShowUserInput)
			    {
			    	//first entry should always be the user input
			    	results.add(new UnknownItem(constraint));
			    }
			    // Contacts are searched only when the preference is set (read here with default
			    // false) and _noContacts is false.
			    boolean noContacts = true;
			    if(_prefs.getBoolean("searchContactsPrefNew", false))
			    {
			        noContacts = _noContacts;
			    }

				// Each query gets resultCount as its row limit, starting at 20 and recomputed
				// after every query. Example: the input row plus 5 favorite towns gives 6 results,
				// so the next query asks for at most 14. The loop ends at 20 rows or after all
				// nine kinds; the contact query takes no limit.
				final int ITEMS_MAX_COUNT = 20;

				int resultCount = ITEMS_MAX_COUNT;

				for (int queryNr = 0; (results.size() < ITEMS_MAX_COUNT) && (queryNr < queryType.values().length); queryNr++) {
					final queryType queryTypeNr = queryType.values()[queryNr];

					Cursor c = null;
					try {
						// The third argument is true for the ANYWHERE kinds and the fourth for the
						// FAVORITES kinds, matching each enum name.
						switch (queryTypeNr) {
						case QUERY_FAVORITES_TOWN_BEGINNING:{
							c = _stationQuery.queryTownName(constraint, resultCount, false, true, mContext);
						}break;

						case QUERY_FAVORITES_STATION_BEGINNING: {
							c = _stationQuery.queryStationName(constraint, resultCount, false, true, mContext);						
						}break;

						case QUERY_FAVORITES_TOWN_ANYWHERE: {
							c = _stationQuery.queryTownName(constraint, resultCount, true, true, mContext);
						}break;

						case QUERY_FAVORITES_STATION_ANYWHERE: {
							c = _stationQuery.queryStationName(constraint, resultCount, true, true, mContext);
						}break;

						case QUERY_CONTACTS: {
							// With contacts off, c stays null and this kind adds nothing.
							if(!noContacts)
								c = _contactQuery.query(constraint);
						}break;

						case QUERY_STATIONDB_TOWN_BEGINNING: {
							c = _stationQuery.queryTownName(constraint, resultCount, false, false, mContext);
						}break;

						case QUERY_STATIONDB_STATION_BEGINNING: {
							c = _stationQuery.queryStationName(constraint, resultCount, false, false, mContext);
						}break;

						case QUERY_STATIONDB_TOWN_ANYWHERE: {
							c = _stationQuery.queryTownName(constraint, resultCount, true, false, mContext);
						}break;

						case QUERY_STATIONDB_STATION_ANYWHERE: {
							c = _stationQuery.queryStationName(constraint, resultCount, true, false, mContext);
						}break;

						default: {
							Log.w("StationAdapter", "Invalid query identifier in StationFilter.query");
							return filterResults;
						}
						}

						// A null or empty cursor skips row processing but still reaches the
						// finally block and the resultCount update.
						if (c != null && c.moveToFirst()) {

							Hashtable<String, ArrayList<ContactItem>> contacts = new Hashtable<String, ArrayList<ContactItem>>();

							do {
								Item item;
								// check whether the query is related to contacts
								if(queryTypeNr == queryType.QUERY_CONTACTS){
									// Contact cursor columns: 1 name, 2 address, 3 type code, 4
									// label.
									String name = c.getString(1);
									String address = c.getString(2);
									final int type = c.getInt(3);
									String label = c.getString(4);
									
									// An explicit label wins; otherwise type code 1, 2 or 3 gives
									// the home, work or other string, and any other code leaves
									// label null.
									if(label== null && type==TYPE_HOME)
										label = _ctx.getString(R.string.type_home);
									else if(label== null && type==TYPE_WORK)
										label = _ctx.getString(R.string.type_work);
									else if(label== null && type==TYPE_OTHER)
										label = _ctx.getString(R.string.type_other);


									item = new ContactItem(name, address, label);

									// Contact rows are appended without the duplicate-name check
									// that station and favorite rows go through.
									results.add(item);
								}
								// if not the query is related to a station
								else {

									if (queryTypeNr == queryType.QUERY_FAVORITES_TOWN_BEGINNING 
											|| queryTypeNr == queryType.QUERY_FAVORITES_STATION_BEGINNING 
											|| queryTypeNr == queryType.QUERY_FAVORITES_TOWN_ANYWHERE
											|| queryTypeNr == queryType.QUERY_FAVORITES_TOWN_BEGINNING
											|| queryTypeNr == queryType.QUERY_FAVORITES_STATION_ANYWHERE) {

										ConnectionPoint cp = null;

										// get byte in serialized byte array
										byte[] cpBytes = c.getBlob(4);
										// Favorite cursor rows hold the display name in column 3
										// and the serialized connection point in column 4.
										if (cpBytes != null)
											cp = ConnectionPoint.load(cpBytes);

										// Without a stored point it is offered by name, as createFavoriteItem does.
										item = (cp != null) ? new FavoriteItem(c.getString(3), cp)
												: LocationUtil.convertToCoordItemIfPossible(new KnownItem(c.getString(3)));
									} 
									else {

										// Station cursor columns: 1 longitude, 2 latitude, 5 name;
										// altitude is fixed at 0 with provider "Database".
										final StationConnectionPoint cp = new StationConnectionPoint(c.getString(5));
										final Location stationLoc = new Location("Database");
										stationLoc.setLongitude(c.getDouble(1));
										stationLoc.setLatitude(c.getDouble(2));
										stationLoc.setAltitude(0);

										cp.setLocation(new WrappedLocation(stationLoc));
										item = new StationItem(cp);
									}

									// drop the user input entry with the same name, skip the item if already listed
									boolean isContained = false;
									
									// Compares names case-insensitively against rows gathered so
									// far. A same-named user-input row is removed so the stored
									// entry replaces it, while any other same-named row means this
									// one is skipped. Example: typing "bern" and then finding
									// station "Bern" drops the "bern" row and adds "Bern".
									for(int j=0;j<results.size();j++){
										Item i = results.get(j);
										if(i.toString().equalsIgnoreCase(item.toString())){
											if (i instanceof UnknownItem)
												results.remove(j);
											else {
												isContained = true;
												break;
											}
										}
									}

									// add item (if not the same name)
									if (!isContained)
										results.add(item);
								}
							} while (c.moveToNext());

							// label items
							if (!contacts.isEmpty()) {
								for (String key : contacts.keySet()) {
									ArrayList<ContactItem> contactItems = contacts.get(key);
									// drop the label if only one item exists for one contact
									if (contactItems.size() == 1) {
										contactItems.get(0)._label = null;
									}
								}
							}
						}
					} catch (Exception e) {
						// A failing query is only printed; finally closes its cursor and the loop
						// moves on to the next kind.
						e.printStackTrace();
					} finally {
						if (c != null)
							c.close();
					}

					resultCount = ITEMS_MAX_COUNT - results.size();

				}
			}

			filterResults.values = results;
			filterResults.count = results.size();

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults filterResults) {

			// Replaces the whole list, keeping only rows that pass isValidItem.
			LinkedList<Item> results = (LinkedList<Item>) filterResults.values;

			_items.clear();

			if (results != null) {
				for (int i = 0; i < results.size(); i++) {
					if(isValidItem(results.get(i)))
						_items.add(results.get(i));
					else{
						if (Log.isLoggable("sbbmobile", Log.DEBUG))
							Log.d("StationAdapter", "no adding invalid item to StationAdapterList");
					}
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Rejects null items and any FavoriteItem whose connection point or its name is null, also
		 * deleting that favorite from the database by display name; an exception during the check
		 * keeps the item.
		 */
		private boolean isValidItem(Item item){
			boolean itemValid = true;
			try{
				if(item!=null && item instanceof FavoriteItem){
					FavoriteItem favItem = (FavoriteItem)item;
					if(favItem.getConnectionPoint() == null || favItem.getConnectionPoint().getName() == null){
						itemValid = false;
						FavoritesDatabase.getInstance(mContext).removeFavorite(favItem.toString());
					}
				}
						
			} catch (Exception e) {
				itemValid = true;
			}
			if(item ==null){
				itemValid = false;
			}
			return itemValid;
		}
	}

	public StationAdapter(Context ctx, View postView, boolean noContacts) {	    
	    this(ctx, postView, noContacts, true); 	    
	}
	
	/**
	 * Contacts start enabled only when the preference (read here with default true) is on and the
	 * caller passes false; otherwise _noContacts is forced to true.
	 */
	public StationAdapter(Context ctx, View postView, boolean noContacts, boolean showUserInput)
	{
	    _ctx = ctx;
	    
	    _stationQuery = new StationQuery();
        _contactQuery = new ContactQuery(ctx.getContentResolver());
        
        _postView = postView;
        _prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        if(_prefs.getBoolean("searchContactsPrefNew", true))
            _noContacts = noContacts;
        else
            _noContacts = true;
                
                    	       
        mShowUserInput = showUserInput;
        _stationFilter = new StationFilter(_ctx);
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public Object getItem(int i) {
		// An index at or past the end gives null instead of throwing.
		return (i < _items.size()) ? _items.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids change whenever the list is refiltered.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
	    Item item = _items.get(i);
		// The tag holds the item last bound to this view; reuse needs an exact class match, so a
		// KnownItem view is not refilled for an UnknownItem even though one subclasses the other.
		if (view != null && view.getTag() != null && view.getTag().getClass() == item.getClass()) 
		{
		    _items.get(i).reuseView(view);		    
		} 
		else 
		{
			view = _items.get(i).getView();
		}
		// Content description and tag are set on both paths so the next recycle check sees the
		// current item.
		view.setContentDescription(_items.get(i).toString());
		view.setTag(item);		
		return view;
	}

	/**
	 * filter("") runs asynchronously and later publishes an empty list; _items is also cleared
	 * right away so the list empties before that.
	 */
	public void cancelQuery() {

		if (_stationFilter != null)
			_stationFilter.filter("");
		
		//cancel // => will not add items
		_hasCanceled = true;
		
		//clear current items
		_items.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Resets _setFilterNullAfterPause, so resuming refilters only if it is set true in the
	 * meantime.
	 */
	public void pauseUpdate(){
	    _pauseAddedItems.clear();
	    
	    _inPauseMode = true;
	    
	    _setFilterNullAfterPause = false;
	}
	
	boolean _setFilterNullAfterPause;
	
	/**
	 * Always leaves pause mode, but appends the held items, optionally refilters with "" and
	 * notifies only when no cancel has happened.
	 */
	public void resumeUpdate(){
	    _inPauseMode = false;
	    //if canceled will not add items
	    if(!_hasCanceled ){
	        //append
	        _items.addAll(_pauseAddedItems);
	        
	        if(_setFilterNullAfterPause){
	            // reset the filter
	            _stationFilter.filter("");
	        }
	        
	        //notify change
	        notifyDataSetChanged();
	    }
	}

	/**
	 * Replaces the contacts choice, then starts an asynchronous filter run for s whose results
	 * reach _items through publishResults.
	 */
	public void update(CharSequence s, boolean noContacts) {
		_noContacts = noContacts;
		_stationFilter.filter(s);

	}

	/**
	 * Exact, case-sensitive match on each row's toString, returning the last matching index or -1.
	 * Example: rows "Bern", "Zürich", "Bern" and input "Bern" give 2.
	 */
	int listContainsItem(String s) {
		int pos = -1;

		for (int i = 0; i < _items.size(); i++) {
			if (_items.get(i).toString().equals(s)) {
				pos = i;
			}
		}

		return pos;
	}

	/**
	 * Replaces the named row with a FavoriteItem at the same index; only a StationItem hands over
	 * its connection point, so any other row or a missing one gives a FavoriteItem with a null
	 * point.
	 */
	public void markAsFavorite(String name) {
		int pos = listContainsItem(name);

		Item item = null;
		if (pos >= 0)
			item = _items.get(pos);

		if (pos >= 0)
			_items.remove(pos);

		ConnectionPoint cp = null;
		if (item instanceof StationItem)
			cp = ((StationItem) item).getConnectionPoint();

		// A name not yet listed is inserted at index 1, just below the user-input row, or first
		// when the list is empty.
		_items.add((pos >= 0) ? pos : Math.min(1, _items.size()), new FavoriteItem(name, cp));

		notifyDataSetChanged();
	}

	/**
	 * Removes the named row; a FavoriteItem holding a StationConnectionPoint comes back as a
	 * StationItem at the same index, and any other row is just dropped. An absent name changes
	 * nothing and sends no notification.
	 */
	public void markAsNormal(String name) {
		int pos = listContainsItem(name);
		Item item = (pos >= 0) ? _items.get(pos) : null;

		if (pos >= 0) {
			_items.remove(pos);

			if (item instanceof FavoriteItem) {
				FavoriteItem favItem = (FavoriteItem) item;
				if (favItem.getConnectionPoint() instanceof StationConnectionPoint)
					_items.add(pos, new StationItem(favItem.getConnectionPoint()));
			}

			notifyDataSetChanged();
		}
	}

	@Override
	public Filter getFilter() {
		// The same instance for the adapter's whole life, created in the constructor.
		return _stationFilter;
	}

}
