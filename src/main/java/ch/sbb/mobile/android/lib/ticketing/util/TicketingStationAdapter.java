/*
 * Supplies the rows of a station search list: the raw typed text first, then stations found by a
 * chain of background database queries, plus favorite, contact and coordinate entries that callers
 * can create or insert. update starts a StationFilter with query number 0, and each filter's
 * onPostExecute merges its rows into _items by display name; while fewer rows than the budget were
 * added, it starts the next filter with a higher query number. While a filter is active, getCount
 * adds one trailing progress row. pauseUpdate and resumeUpdate buffer new rows in a second list so
 * the shown list stays still in between, and cancelQuery stops the chain and empties the list.
 */
package ch.sbb.mobile.android.lib.ticketing.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.StationConnectionPoint;
import ch.sbb.mobile.android.lib.util.BackgroundTask;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class TicketingStationAdapter extends BaseAdapter {
	final TicketingStationQuery mStationQuery;
	private FilterParams _params;
	private boolean _hasCanceled;
	/**
	 * Set when the last query of a chain finishes during a pause, so that resumeUpdate clears
	 * _stationFilter and the progress row goes away then.
	 */
	boolean _setFilterNullAfterPause;
	boolean _inPauseMode;
	/**
	 * Static and overwritten by every constructor, so all item classes inflate and look up text
	 * with the context of the most recently built adapter.
	 */
	static Context _ctx;
	final View mPostView;
	/**
	 * Non-null while a query chain is running; getCount uses this to add the progress row.
	 */
	StationFilter _stationFilter;

	public enum queryType {
		QUERY_STATIONDB_TICKET_EXACT, QUERY_STATIONDB_TICKET_BEGINNING, QUERY_STATIONDB_TICKET_ANYWHERE
	}

	final String mFilter;
	final String mStationType;

	final List<Item> _items = new LinkedList<Item>();
	/**
	 * Rows found while paused; resumeUpdate appends them to _items unless cancelQuery ran in
	 * between.
	 */
	final List<Item> _pauseAddedItems = new LinkedList<Item>();

	public TicketingStationAdapter(Context ctx, View postView, String filter, String stationType) {
		_ctx = ctx;
		mStationQuery = new TicketingStationQuery();
		mPostView = postView;
		mFilter = filter;
		mStationType = stationType;
	}

	public int getCount() {
		int size = _items.size();
		// One extra row while a filter runs, e.g. 3 items and an active filter give 4 rows, the
		// last one being the progress view.
		return (_stationFilter == null ? 0 : 1) + size;
	}

	@Override
	public Object getItem(int position) {
		// The progress row has no item and yields null.
		return position < _items.size() ? _items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		// Positions past the items are the progress row; a recycled view is reused only if it is a
		// ProgressBar, otherwise a new one is inflated.
		if (position >= _items.size()) {
			if (convertView == null || !(convertView instanceof ProgressBar)) {
				view = getProgressBarView();
			} else {
				view = convertView;
			}
		} else {
			Item item = _items.get(position);
			// The tag holds the item last bound to the view, so a view is recycled only for an
			// item of the same class, whose layout matches.
			if (convertView == null || convertView.getTag() == null || convertView.getTag().getClass() != item.getClass()) {
				view = _items.get(position).getView();
			} else {
				view = convertView;
				_items.get(position).reuseView(view);
			}
			view.setTag(item);
		}

		return view;
	}

	public void cancelQuery() {
		if (_stationFilter != null) {
			_stationFilter.cancel();
			_stationFilter = null;
		}
		// Marks the cancel so that a later resumeUpdate does not bring back rows buffered during
		// the pause.
		_hasCanceled = true;
		_items.clear();

		notifyDataSetChanged();
	}

	public void pauseUpdate() {
		// Starts a fresh buffer, dropping rows left over from an earlier pause.
		_pauseAddedItems.clear();
		_inPauseMode = true;
		_setFilterNullAfterPause = false;
	}

	public void resumeUpdate() {
		_inPauseMode = false;
		if (!_hasCanceled) {
			// Buffered rows go after the rows already shown, in the order they arrived.
			_items.addAll(_pauseAddedItems);
			if (_setFilterNullAfterPause) {
				_stationFilter = null;
			}
			notifyDataSetChanged();
		}
	}

	public void update(CharSequence constraint, boolean noContacts, Context context) {
		// Stops any running chain before a new text is handled.
		if (_stationFilter != null) {
			_stationFilter.cancel();
			_stationFilter = null;
		}
		// An empty or null text leaves no filter running, so the list ends up empty with no
		// progress row.
		if (constraint == null || (constraint.length() == 0)) {
			// nothing to query, clear all items
			_items.clear();
		} else {
			_params = new FilterParams();
			// The budget of rows the whole chain may add; each step subtracts what it added before
			// the next one starts.
			_params.resultCount = 20;
			_params.constraint = constraint;
			// Query number 0 is the exact-name query.
			_params.queryNr = 0;
			_stationFilter = (new StationFilter(_params, context));
			_hasCanceled = false;
			_stationFilter.execute(mPostView);
			_items.clear();
			// The typed text is the first row until a query returns a station of the same name,
			// which then replaces it in place.
			_items.add(new UnknownItem(constraint));
		}
		notifyDataSetChanged();
	}

	/**
	 * Compares display names and returns the last matching index, or -1 when none matches.
	 */
	int listContainsItem(String name) {
		int res = -1;
		for (int i = 0; i < _items.size(); i++) {
			if (_items.get(i).toString().equals(name)) {
				res = i;
			}
		}

		return res;
	}

	private boolean pauseListContainsItem(String name) {
		for (Item item : _pauseAddedItems) {
			if (item.toString().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public void markAsFavorite(String name) {
		// A listed name keeps its position, so the favorite replaces the old row in place.
		int pos = listContainsItem(name);

		Item item = (pos >= 0) ? _items.get(pos) : null;

		if (pos >= 0) {
			_items.remove(pos);
		}
		ConnectionPoint cp = null;
		// Only a StationItem passes its connection point on; any other row, or a name not listed,
		// gives a favorite with a null connection point.
		if (item instanceof StationItem) {
			cp = ((StationItem) item)._connectionPoint;
		}
		// When the name is not listed, the favorite goes to index 1, just after the placeholder,
		// or first when the list is empty.
		_items.add(pos >= 0 ? pos : Math.min(1, _items.size()), new FavoriteItem(name, cp));
		notifyDataSetChanged();
	}

	public void markAsNormal(String name) {
		int pos = listContainsItem(name);
		Item item = (pos >= 0) ? _items.get(pos) : null;
		if (pos >= 0) {
			_items.remove(pos);
			// A favorite backed by a station turns back into a StationItem at the same position;
			// any other matching row is removed without replacement.
			if (item instanceof FavoriteItem) {
				if (((FavoriteItem) item).getConnectionPoint() instanceof StationConnectionPoint) {
					_items.add(pos, new StationItem(((FavoriteItem) item).getConnectionPoint()));
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Row contract: getView builds a new view, and reuseView rebinds a recycled view that was
	 * built for an item of the same class.
	 */
	public interface Item {
		public View getView();

		public void reuseView(View v);
	}

	/**
	 * Station entry. Inflates view from xml.
	 * 
	 */
	public static class StationItem implements Item, Serializable {
		private static final long serialVersionUID = -3229287928323789783L;
		final ConnectionPoint _connectionPoint;

		public StationItem(ConnectionPoint connectionPoint) {
			super();
			_connectionPoint = connectionPoint;
		}

		@Override
		public View getView() {
			// Inflating the view from xml layout file.
			LayoutInflater mInflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.station_item, null);
			TextView stationName = (TextView) view.findViewById(R.id.stationName);
			stationName.setText(_connectionPoint.getName());
			return view;
		}

		@Override
		public void reuseView(View v) {
			TextView stationName = (TextView) v.findViewById(R.id.stationName);
			stationName.setText(_connectionPoint.getName());
		}

		@Override
		public String toString() {
			return _connectionPoint.getName();
		}

		/**
		 * @return the _connectionPoint
		 */
		public ConnectionPoint getConnectionPoint() {
			return _connectionPoint;
		}

	}

	/**
	 * Contact entry. Inflates view from xml.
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
			LayoutInflater mInflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.contact_item, null);
			TextView contactName = (TextView) view.findViewById(R.id.contactName);
			if (_label != null) {
				contactName.setText(_name + ", " + _label);
			} else {
				contactName.setText(_name);
			}

			return view;
		}

		@Override
		public void reuseView(View v) {
			TextView contactName = (TextView) v.findViewById(R.id.contactName);
			if (_label != null) {
				contactName.setText(_name + ", " + _label);
			} else {
				contactName.setText(_name);
			}
		}

		@Override
		public String toString() {
			// Shown text and match key agree, e.g. a name with label Home becomes "name, Home".
			return _name + ((_label == null) ? "" : ", " + _label);
		}

		public String getAddress() {
			return _address;
		}

	}

	/**
	 * Coordinate entry. Has no view of its own.
	 */
	public static class CoordItem implements Item, Serializable {
		private static final long serialVersionUID = -5865472543991683970L;

		private String _name = null;
		private final WrappedLocation _loc;

		public CoordItem(WrappedLocation loc, String name) {
			_loc = loc;
			_name = name;
		}

		@Override
		public View getView() {
			return null;
		}

		@Override
		public void reuseView(View v) {

		}

		@Override
		public String toString() {
			// Without a name the row shows the localized my-location text.
			return _name != null ? _name : _ctx.getString(R.string.my_location);
		}

		public WrappedLocation getLocation() {
			return _loc;
		}

	}

	/**
	 * Favorite entry. Inflates view from xml.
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
			LayoutInflater mInflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.favorite_item, null);
			TextView favoriteName = (TextView) view.findViewById(R.id.favoriteName);
			favoriteName.setText(_favoriteName);
			return view;
		}

		@Override
		public void reuseView(View v) {
			TextView favoriteName = (TextView) v.findViewById(R.id.favoriteName);
			favoriteName.setText(_favoriteName);
		}

		@Override
		public String toString() {
			return _favoriteName.toString();
		}

		public ConnectionPoint getConnectionPoint() {
			return _cp;
		}

	}

	/**
	 * Entry for the raw user input. Inflates view from xml.
	 */
	public static class UnknownItem implements Item, Serializable {
		private static final long serialVersionUID = 2584227842344605497L;

		private final CharSequence _input;

		public UnknownItem(CharSequence input) {
			_input = input;
		}

		@Override
		public View getView() {

			// Inflating the layout from xml file.
			LayoutInflater mInflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.unknown_item, null);
			TextView input = (TextView) view.findViewById(R.id.input);
			input.setText(_input);

			return view;
		}

		@Override
		public void reuseView(View v) {
			TextView input = (TextView) v.findViewById(R.id.input);
			input.setText(_input);
		}

		@Override
		public String toString() {
			return _input.toString();
		}

	}

	/**
	 * As a subclass, a KnownItem also counts as a placeholder that a query result of the same name
	 * replaces in onPostExecute.
	 */
	public static class KnownItem extends UnknownItem {
		private static final long serialVersionUID = 5031702819057796900L;

		public KnownItem(CharSequence input) {
			super(input);
		}

	}

	public UnknownItem createUnknownItem(String input) {
		return new UnknownItem(input);
	}

	public StationItem createStationItem(ConnectionPoint cp) {
		return new StationItem(cp);
	}

	public CoordItem createCoordItem(WrappedLocation loc, String name) {
		return new CoordItem(loc, name);
	}

	public CoordItem createCoordItem(WrappedLocation loc) {
		// Uses the location's coordinate string as the display name.
		return new CoordItem(loc, loc.getCoordinateString());
	}

	/**
	 * One instance is shared by every filter of a chain; onPostExecute advances queryNr and lowers
	 * resultCount on it before starting the next filter.
	 */
	static class FilterParams {
		public CharSequence constraint;
		public boolean noContacts;
		public int queryNr;
		public int resultCount;
	}

	private View getProgressBarView() {
		View view = View.inflate(_ctx, R.layout.progress_item, null);
		return view;
	}

	private class StationFilter extends BackgroundTask<List<Item>> {

		private final FilterParams _params;
		private final Context mContext;

		public StationFilter(FilterParams params, Context context) {
			super();
			_params = params;
			mContext = context;
		}

		/**
		 * Maps the query type to the searchAnywhere and exactMatch flags of queryTownName and
		 * appends one StationItem per cursor row; an exception stops reading but keeps rows
		 * already added, and the cursor is closed in finally.
		 */
		private void query(CharSequence constraint, int resultCount, queryType queryNr, LinkedList<Item> results) {
			Cursor c = null;
			try {
				switch (queryNr) {
				case QUERY_STATIONDB_TICKET_EXACT:
					c = mStationQuery.queryTownName(constraint, resultCount, false, true, mFilter, mStationType, mContext);
					break;
				case QUERY_STATIONDB_TICKET_BEGINNING:
					c = mStationQuery.queryTownName(constraint, resultCount, false, false, mFilter, mStationType, mContext);
					break;
				case QUERY_STATIONDB_TICKET_ANYWHERE:
					c = mStationQuery.queryTownName(constraint, resultCount, true, false, mFilter, mStationType, mContext);
					break;
				default:
					Log.w("StationAdapter", "Invalid query identifier in StationFilter.query");
					return;
				}

				if (c != null) {

					while (c.moveToNext()) {
						// The connection point is named by ticket_name and placed at the row's
						// longitude and latitude.
						StationConnectionPoint cp = new StationConnectionPoint(c.getString(c.getColumnIndex("ticket_name")));
						android.location.Location stationLoc = new android.location.Location("Database");
						stationLoc.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
						stationLoc.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
						// elevation is not in use
						stationLoc.setAltitude(0);
						cp.setLocation(new WrappedLocation(stationLoc));
						results.add(new StationItem(cp));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		@Override
		protected List<Item> onBackgroundExecute() {
			LinkedList<Item> results = new LinkedList<Item>();
			// queryNr indexes the enum in declaration order: 0 exact, 1 beginning, 2 anywhere.
			query(_params.constraint, _params.resultCount, queryType.values()[_params.queryNr], results);
			return results;
		}

		@Override
		protected void onPostExecute(List<Item> results) {
			boolean changed = false;
			int numAddedItems = 0;
			for (int i = 0; i < results.size(); i++) {
				// Rows are matched by display name, so a station already shown, e.g. from the
				// exact query, is not added again by a later query.
				int itemPosition = listContainsItem(results.get(i).toString());
				Item stationItem = results.get(i);
				if (itemPosition < 0) {
					// While paused, new rows go to the buffer, and names already buffered are
					// skipped.
					if (_inPauseMode && pauseListContainsItem(stationItem.toString())) {
						continue;
					}
					numAddedItems++;
					if (_inPauseMode) {
						_pauseAddedItems.add(stationItem);
					} else {
						_items.add(stationItem);
					}
					changed = true;
				} else {
					Item foundItem = _items.get(itemPosition);
					// Only the typed-text placeholder is replaced; a favorite or station of the
					// same name stays as it is.
					if (foundItem instanceof UnknownItem) {
						_items.set(itemPosition, stationItem);
						changed = true;
					}
				}
			}
			// The chain continues while budget is left and a later query type exists. Example:
			// with budget 20, the exact query adds 1, so query 1 runs with budget 19; after query
			// 2 nothing follows.
			boolean hasMoreQueries = _params.resultCount - numAddedItems > 0 && _params.queryNr < queryType.values().length - 1;
			// The list is refreshed only on a change or at the end of the chain; the end clears
			// _stationFilter so the progress row disappears, or defers that clearing while paused.
			if (changed || !hasMoreQueries) {
				if (_inPauseMode) {
					if (!hasMoreQueries) {
						_setFilterNullAfterPause = true;
					}
				} else {
					if (!hasMoreQueries) {
						_stationFilter = null;
					}
					notifyDataSetChanged();
				}
			}
			if (hasMoreQueries) {
				_params.queryNr++;
				_params.resultCount -= numAddedItems;
				// The next step runs as a new filter with the same params and becomes
				// _stationFilter, so cancelQuery and update can stop it.
				_stationFilter = (new StationFilter(_params, mContext));
				_stationFilter.execute(mPostView);
			}

		}
	}

}
