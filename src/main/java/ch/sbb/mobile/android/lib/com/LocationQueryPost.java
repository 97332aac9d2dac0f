package ch.sbb.mobile.android.lib.com;

import android.content.Context;

import ch.sbb.mobile.android.lib.timetable.connection.AddressConnectionPoint;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * Holds the request resolving names or coordinates to locations. Every query is sent under its key, and
 * the answer holds the found locations under the same key.
 */
public class LocationQueryPost extends Post {

	/** The key the results of a refine request are stored under. */
	private static final String REFINE_KEY = "refine";

	/**
	 * The code is sent as the type attribute of ReqLoc.
	 */
	public enum LocationQueryType {
		/** stations only */
		STATION("ST"),
		/** stations, addresses and points of interest */
		ALL("ALLTYPE");

		private final String mType;

		private LocationQueryType(final String type) {
			mType = type;
		}

		public String getType() {
			return mType;
		}
	}

	/**
	 * One location query: a name of a given type, or a coordinate.
	 */
	public static class LocationQuery {
		private final String _name;
		private final LocationQueryType _type;
		private final WrappedLocation _location;

		/**
		 * The name may be null; it is then sent as an empty match.
		 */
		public LocationQuery(final String name, final LocationQueryType type) {
			_name = name;
			_type = type;
			_location = null;
		}

		/**
		 * A coordinate query always uses ALL; its type is never sent, because a set location takes
		 * the Coord branch.
		 */
		public LocationQuery(final WrappedLocation location) {
			_name = null;
			_type = LocationQueryType.ALL;
			_location = location;
		}
	}

	/**
	 * Every key a request element was built for. getAnswer uses it to add empty lists for keys the
	 * server did not answer.
	 */
	private final List<String> _keys = new ArrayList<String>();

	/**
	 * @param ctx the context is used to generate the useragent
	 * @param queries the queries by the key their results are stored under
	 */
	public LocationQueryPost(final Context ctx, final Hashtable<String, LocationQuery> queries) {
		super(ctx);

		// Hashtable iteration order is unspecified, so the request elements follow no fixed order;
		// answers are matched by key, not by position.
		for (final Map.Entry<String, LocationQuery> query : queries.entrySet()) {
			final LocationQuery q = query.getValue();
			final Element req;
			// A location wins over a name; the name of such a query is never used.
			if (q._location != null) {
				final Element coord = createElement("Coord");
				coord.setAttribute("x", q._location.getXE6());
				coord.setAttribute("y", q._location.getYE6());
				coord.setAttribute("type", "WGS84");
				req = generateReq(query.getKey(), coord);
			} else {
				req = generateReq(query.getKey(), generateReqLoc(q._type.getType(), q._name));
			}
			addPostElement(req);
		}
	}

	/**
	 * Refines an earlier ambiguous answer. The results are stored under the key "refine".
	 * @param ctx the context is used to generate the useragent
	 * @param refine the element the user picked
	 */
	public LocationQueryPost(final Context ctx, final LocationQueryAnswer.RefineElement refine) {
		super(ctx);

		// The type comes from the server's refine element, not from LocationQueryType.
		addPostElement(generateReq(REFINE_KEY, generateReqLoc(refine.getType(), refine.getRefineValue())));
	}

	/**
	 * Returns the converted answer from the Web-Service. Every requested key has a list, empty if nothing was found.
	 * @throws IOException
	 * @throws SBBServiceException
	 */
	public LocationQueryAnswer getAnswer() throws IOException, SBBServiceException {
		final LocationQueryHandler handler = new LocationQueryHandler(_ctx);

		post(handler);

		final LocationQueryAnswer answer = handler.getBuiltAnswer();
		// Keys without a LocValRes in the answer get an empty list, so every requested key can be
		// looked up.
		for (final String key : _keys) {
			if (!answer.contains(key)) {
				answer.addResults(key, new ArrayList<LocationQueryAnswer.ResultElement>());
			}
		}
		return answer;
	}

	private Element generateReq(final String key, final Element child) {
		// Recording the key here covers both constructors, including the refine key.
		_keys.add(key);

		final Element elem = createElement("LocValReq");
		elem.setAttribute("id", key);
		elem.setAttribute("sMode", "1");
		elem.appendChild(child);
		return elem;
	}

	private Element generateReqLoc(final String type, final String match) {
		final Element elem = createElement("ReqLoc");
		elem.setAttribute("type", type);
		// A null name is sent as an empty match rather than an absent attribute.
		elem.setAttribute("match", match == null ? "" : match);
		return elem;
	}

	/**
	 * Parses the LocValRes elements, one per requested key.
	 */
	static class LocationQueryHandler extends RequestHandler {

		private final LocationQueryAnswer _builtAnswer = new LocationQueryAnswer();

		public LocationQueryHandler(final Context context) {
			super(context);
		}

		@Override
		protected SimpleHandler getRootHandler() {
			return new RootHandler();
		}

		public LocationQueryAnswer getBuiltAnswer() {
			return _builtAnswer;
		}

		class RootHandler extends SimpleHandler {
			@Override
			public void startElement(final String localName, final Attributes attributes) throws SAXException {
				// An Err element aborts the whole parse, so no partial answer is returned.
				if ("Err".equals(localName)) {
					throw new SBBServiceException(attributes, context);
				} else if ("LocValRes".equals(localName)) {
					// The id echoes the key the request was sent under.
					pushHandler(new LocValResHandler(attributes.getValue("id")));
				}
			}
		}

		class LocValResHandler extends SimpleHandler {
			private final String mKey;
			// An ArrayList, as the results are put into Bundles
			private final List<LocationQueryAnswer.ResultElement> mResults = new ArrayList<LocationQueryAnswer.ResultElement>();

			LocValResHandler(final String key) {
				mKey = key;
			}

			@Override
			public void startElement(final String localName, final Attributes attributes) throws SAXException {
				if ("Station".equals(localName)) {
					mResults.add(new LocationQueryAnswer.ConnectionPointElement(processStation(attributes)));
				} else if ("Address".equals(localName)) {
					final String name = attributes.getValue("name");
					// An address without a name fails the whole answer, not just this entry.
					if (name == null) {
						throw new SBBServiceException(context);
					}
					final AddressConnectionPoint address = new AddressConnectionPoint(name);
					// x and y are passed as received and may be null.
					address.setLocation(new WrappedLocation(attributes.getValue("x"), attributes.getValue("y")));
					mResults.add(new LocationQueryAnswer.ConnectionPointElement(address));
				} else if ("Poi".equals(localName)) {
					mResults.add(new LocationQueryAnswer.ConnectionPointElement(processPoi(attributes)));
				} else if ("Refine".equals(localName)) {
					// A refine entry marks an ambiguous match; it is returned among the locations
					// so the user can pick it and send it back through the refine constructor.
					mResults.add(new LocationQueryAnswer.RefineElement(attributes.getValue("refineValue"),
							attributes.getValue("type"), attributes.getValue("output")));
				}
			}

			@Override
			public void finished() throws SAXException {
				// Results of a LocValRes without an id have no key to go under and are dropped.
				if (mKey != null) {
					_builtAnswer.addResults(mKey, mResults);
				}
			}
		}
	}
}
