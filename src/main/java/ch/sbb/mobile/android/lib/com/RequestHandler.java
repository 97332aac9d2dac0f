/*
 * Parses XML timetable responses, read as SAX-style element events, into connection, journey,
 * stop, formation and info objects using nested element handlers. Each inner handler reacts in
 * startElement to the child elements it cares about and pushes a narrower handler with
 * pushHandler. It then collects that child's result in childHandlerFinished, matched by the same
 * element name. Helpers on the outer class turn attributes or text into model values, and throw
 * SBBServiceException built with the stored Context when required attributes are missing. The
 * connection date flows down through ConSectionHandler, JourneyHandler, BasicStopHandler and
 * DepArrHandler to TimeHandler, so time text can be combined with a day.
 */
package ch.sbb.mobile.android.lib.com;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.abfahrt.journey.JourneyTransportSTB;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.ConnectionFormation;
import ch.sbb.mobile.android.lib.timetable.connection.CoordConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyAttribute;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyWalk;
import ch.sbb.mobile.android.lib.timetable.connection.Line;
import ch.sbb.mobile.android.lib.timetable.connection.PointOfInterestConnectionPoint;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;
import ch.sbb.mobile.android.lib.util.CalendarUtil;
import ch.sbb.mobile.android.lib.util.Duration;
import ch.sbb.mobile.android.lib.util.WrappedDateTime;
import ch.sbb.mobile.android.lib.util.WrappedLocation;

import java.util.GregorianCalendar;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The base class of all request handlers.
 */
public abstract class RequestHandler extends AbstractRequestHandler {

	/**
	 * Used to build every SBBServiceException thrown here and to resolve an address string in
	 * processAddress.
	 */
	Context context;

	public RequestHandler(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Processes a single station.
	 * 
	 * @param attrs
	 *            Attributes
	 * @return SBBStation
	 * @throws SBBServiceException
	 */
	SBBStation processStation(Attributes attrs) throws SBBServiceException {
		// Only name and externalId are required; x and y are passed to WrappedLocation as read,
		// even when absent.
		String name = attrs.getValue("name");
		String externalId = attrs.getValue("externalId");
		String x = attrs.getValue("x");
		String y = attrs.getValue("y");
		if (name == null) {
			throw new SBBServiceException(context);
		}
		if (externalId == null) {
			throw new SBBServiceException(context);
		}
		// The location is set after construction, so a station always carries a WrappedLocation
		// object, whatever x and y held.
		SBBStation station = new SBBStation(name, externalId);
		station.setLocation(new WrappedLocation(x, y));
		return station;
	}

	/**
	 * Builds a coordinate point from an Address element; the name is required, while coordinates
	 * are passed on unchecked like in processStation.
	 */
	CoordConnectionPoint processAddress(Attributes attrs) throws SBBServiceException {
		final String name = attrs.getValue("name");
		final String x = attrs.getValue("x");
		final String y = attrs.getValue("y");
		if (name == null) {
			throw new SBBServiceException(context);
		}
		// The location must exist before the name is chosen, because an "unknown" name is replaced
		// by text derived from this location.
		CoordConnectionPoint station = new CoordConnectionPoint(new WrappedLocation(x, y));
		// Example: name="unknown" with x and y set gives a point named by
		// getAddressString(context) for those coordinates; any other name is kept verbatim.
		if ("unknown".equals(name)) {
			station.setName(station.getLocation().getAddressString(context));
		} else {
			station.setName(name);
		}

		return station;
	}

	PointOfInterestConnectionPoint processPoi(Attributes attrs) throws SBBServiceException {
		String name = attrs.getValue("name");

		// The message is built before the null check, so a missing name is logged as "FOUND POI:
		// null" just before the exception is thrown.
		if (Log.isLoggable("sbbmobile", Log.DEBUG))
			Log.v("Requesthandler.processPOI", "FOUND POI: " + name);
		final String x = attrs.getValue("x");
		final String y = attrs.getValue("y");
		if (name == null) {
			throw new SBBServiceException(context);
		}
		// Unlike processAddress, no fallback name is derived for a point of interest; the given
		// name is used as is.
		PointOfInterestConnectionPoint station = new PointOfInterestConnectionPoint(name);

		station.setLocation(new WrappedLocation(x, y));

		return station;
	}

	/**
	 * Returns true if the stop attribute marks a realtime station.
	 */
	boolean processStAttr(Attributes attrs) {
		// Both code and text must be present, because equals is called on them directly.
		String code = attrs.getValue("code");
		String text = attrs.getValue("text");
		// True only for the exact pair code "RA" and text "RT_BHF"; matching is case-sensitive and
		// untrimmed.
		return code.equals("RA") && text.equals("RT_BHF");

	}

	/**
	 * Converts the given String into a Utilization enum and returns the resulting
	 * Utilization.
	 * 
	 * @param utilization
	 *            String
	 * @return Utilization
	 */
	Stop.Utilization getUtilization(String utilization) {
		Stop.Utilization result;

		// Null and empty input skip parsing and map straight to UNKNOWN.
		if (utilization != null && utilization.length() != 0) {
			try {
				// Only newlines are stripped, so "2\n" parses to 2, but " 2" or "2\r" throw
				// NumberFormatException and become UNKNOWN.
				final int util = Integer.parseInt(utilization.replace("\n", ""));
				// Mapping: 1 is LOW_TO_MEDIUM, 2 is HIGH, 3 is VERY_HIGH; any other integer such
				// as 0 or 4 gives UNKNOWN.
				if (util == 1) {
					result = Stop.Utilization.LOW_TO_MEDIUM;
				} else if (util == 2) {
					result = Stop.Utilization.HIGH;
				} else if (util == 3) {
					result = Stop.Utilization.VERY_HIGH;
				} else {
					result = Stop.Utilization.UNKNOWN;
				}
			} catch (NumberFormatException e) {
				result = Stop.Utilization.UNKNOWN;
			}
		} else {
			result = Stop.Utilization.UNKNOWN;
		}

		return result;
	}

	/**
	 * Maps the numeric info type to Info.Type; IListHandler passes -1 when the text is not a
	 * number, which lands in default.
	 */
	Info.Type getType(int type) {
		Info.Type infoType;
		switch (type) {
		case 0:
			infoType = Info.Type.NORMAL;
			break;
		case 1:
			infoType = Info.Type.COMMON;
			break;
		case 2:
			infoType = Info.Type.CANCELATION_TRAIN;
			break;
		case 3:
			infoType = Info.Type.NEWS;
			break;
		case 4:
			infoType = Info.Type.TELETEXT;
			break;
		// There is no case 5, so type 5 maps to UNKNOWN like any unlisted value.
		case 6:
			infoType = Info.Type.CANCELATION_STOP;
			break;
		default:
			infoType = Info.Type.UNKNOWN;
			break;
		}
		return infoType;
	}

	/**
	 * Collects the element's text and converts it to a Duration once the element ends; parents
	 * read _duration in childHandlerFinished.
	 */
	class DurationHandler extends SimpleHandler {
		Duration _duration;

		@Override
		public void finished() throws SAXException {
			this._duration = new Duration(this.getReadCharacters());
		}
	}

	/**
	 * Builds a JourneyWalk from a GisRoute or Transfer element; the isTransfer flag comes from the
	 * parent, and child elements fill in duration, distance and attributes.
	 */
	protected class GisRouteHandler extends SimpleHandler {

		final JourneyWalk mJourneyWalk;

		public GisRouteHandler(final boolean isTransfer) {
			super();
			mJourneyWalk = new JourneyWalk(isTransfer);
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Duration".equals(localName)) {
				pushHandler(new DurationHandler());
			} else if ("Distance".equals(localName)) {
				// Distance only needs its raw text, so a plain SimpleHandler is enough; the number
				// is parsed when the child finishes.
				pushHandler(new SimpleHandler());
			} else if ("JourneyAttributeList".equals(localName)) {
				// The attribute list handler writes straight into mJourneyWalk, so
				// childHandlerFinished needs no branch for it.
				pushHandler(new WalkJourneyAttributeListHandler(mJourneyWalk));
			}
		}

		@Override
		public void childHandlerFinished(final String localName, final SimpleHandler child) throws SAXException {
			if ("Duration".equals(localName)) {
				mJourneyWalk.setDuration(((DurationHandler) child)._duration);
			} else if ("Distance".equals(localName)) {
				try {
					// A non-numeric or missing distance throws NumberFormatException, which is
					// swallowed and leaves the walk's length unset.
					mJourneyWalk.setLength(Integer.parseInt(child.getReadCharacters()));
				} catch (final NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Builds a walk from a Walk element; the walk starts as a transfer, and an attribute with code
	 * "Y" can clear that flag later.
	 */
	protected class WalkHandler extends SimpleHandler {

		final JourneyWalk mJourneyWalk;

		public WalkHandler(final Attributes attrs) {
			super();
			this.mJourneyWalk = new JourneyWalk(true);
			try {
				// The length comes from an attribute instead of a child element;
				// Integer.parseInt(null) also throws NumberFormatException, so a missing attribute
				// is ignored the same way.
				final int length = Integer.parseInt(attrs.getValue("length"));
				mJourneyWalk.setLength(length);
			} catch (final NumberFormatException e) {
				// ignore
			}

		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Duration".equals(localName)) {
				pushHandler(new DurationHandler());
			} else if ("JourneyAttributeList".equals(localName)) {
				pushHandler(new WalkJourneyAttributeListHandler(mJourneyWalk));
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("Duration".equals(localName)) {
				this.mJourneyWalk.setDuration(((DurationHandler) child)._duration);
			} else if ("JourneyAttributeList".equals(localName)) {
				// do nothing
			}
		}
	}

	/**
	 * Fills the SHORT, NORMAL and LONG texts of one JourneyAttribute from its AttributeVariant
	 * children.
	 */
	protected class AttributeHandler extends SimpleHandler {

		private final JourneyAttribute _attribute;
		/**
		 * Set when a variant starts and read when it finishes, so it ties each variant's text to
		 * its type attribute; it is not reset between variants.
		 */
		private String _currentVariant;

		public AttributeHandler(JourneyAttribute attribute) {
			this._attribute = attribute;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("AttributeVariant".equals(localName)) {
				this._currentVariant = attributes.getValue("type");
				RequestHandler.this.pushHandler(new SimpleHandler());
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("AttributeVariant".equals(localName)) {
				// A variant with no text leaves the attribute unchanged instead of calling trim on
				// null.
				if (child.getReadCharacters() == null) {
					return;
				}
				if ("SHORT".equals(this._currentVariant)) {
					this._attribute.setShort(child.getReadCharacters().trim());
				} else if ("NORMAL".equals(this._currentVariant)) {
					this._attribute.setNormal(child.getReadCharacters().trim());
				} else if ("LONG".equals(this._currentVariant)) {
					this._attribute.setLong(child.getReadCharacters().trim());
				} else {
					// A missing or unrecognised variant type is stored as the normal text, so a
					// later NORMAL variant can overwrite it.
					this._attribute.setNormal(child.getReadCharacters().trim());
				}
			}
		}
	}

	/**
	 * Handles one JourneyAttribute element of a walk, adding each coded Attribute to the walk and
	 * reading its texts.
	 */
	protected class WalkJourneyAttributeHandler extends SimpleHandler {
		private final JourneyWalk mJourneyWalk;
		private JourneyAttribute mAttribute;

		public WalkJourneyAttributeHandler(JourneyWalk journey) {
			this.mJourneyWalk = journey;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Attribute".equals(localName)) {
				final String code = attributes.getValue("code");
				// An Attribute without a code is neither stored nor given a handler.
				if (code != null) {

					// The attribute is added to the walk before its texts exist; the pushed
					// AttributeHandler fills the same object afterwards.
					mAttribute = new JourneyAttribute(null, null, code);
					mJourneyWalk.addAdditionalAttribute(mAttribute);
					// Comparison ignores case and surrounding spaces, so " y " also marks the walk
					// as not a transfer.
					if ("Y".equals(code.trim().toUpperCase())) {
						mJourneyWalk.setTransfer(false);
					}
					pushHandler(new AttributeHandler(mAttribute));
				}
			}
		}
	}

	/**
	 * Only dispatches each JourneyAttribute child to a WalkJourneyAttributeHandler that shares the
	 * same walk; it keeps no state of its own.
	 */
	protected class WalkJourneyAttributeListHandler extends SimpleHandler {
		private final JourneyWalk mJourneyWalk;

		public WalkJourneyAttributeListHandler(JourneyWalk journey) {
			this.mJourneyWalk = journey;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("JourneyAttribute".equals(localName)) {
				pushHandler(new WalkJourneyAttributeHandler(mJourneyWalk));
			}
		}
	}

	/**
	 * Maps the Attribute inside a transport's JourneyAttribute element onto the matching slot of
	 * the journey, carrying the from and to values of the enclosing element.
	 */
	protected class JourneyAttributeHandler extends SimpleHandler {

		private final JourneyTransport _journey;
		private final String mFrom;
		private final String mTo;
		private JourneyAttribute _attribute;

		public JourneyAttributeHandler(final JourneyTransport journey, final String from, final String to) {
			this._journey = journey;
			this.mFrom = from;
			this.mTo = to;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Attribute".equals(localName)) {
				final String type = attributes.getValue("type");
				final String code = attributes.getValue("code");

				// The attribute is created before the type check so every branch below can attach
				// the same instance and have its texts filled by AttributeHandler.
				this._attribute = new JourneyAttribute(mFrom, mTo, code);
				if (type != null) {
					if ("CATEGORY".equals(type)) {
						this._journey.setCategoryAttribute(this._attribute);
					} else if ("LINE".equals(type)) {
						this._journey.setLineAttribute(this._attribute);
					} else if ("DIRECTION".equals(type)) {
						this._journey.setDirectionAttribute(this._attribute);
					} else if ("OPERATOR".equals(type)) {
						this._journey.setOperatorAttribute(this._attribute);
					} else if ("NUMBER".equals(type)) {
						this._journey.setNumberAttribute(this._attribute);
					} else if ("ADMINISTRATION".equals(type)) {
						this._journey.setAdministrationAttribute(this._attribute);
					} else if ("NAMEFORMATTED".equals(type)) {
						// For the formatted-name and info types, the raw code is handed to the
						// journey next to the attribute object.
						this._journey.setNameFormattedAttribute(this._attribute, code);
					} else if ("INFO".equals(type)) {
						this._journey.setInfoAttribute(this._attribute, code);
					}
					RequestHandler.this.pushHandler(new AttributeHandler(this._attribute));
				} else if (code != null) {
					this._journey.addAdditionalAttribute(this._attribute);
					RequestHandler.this.pushHandler(new AttributeHandler(this._attribute));
				}
			}
		}
	}

	/**
	 * Reads the real-time status of a transport journey from its JStatus child and sets the
	 * matching flag on the journey.
	 */
	protected class JProgHandler extends SimpleHandler {

		private final JourneyTransport _journey;

		public JProgHandler(final JourneyTransport journey) {
			this._journey = journey;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("AnnoList".equals(localName)) {
				// do nothing
			} else if ("JStatus".equals(localName)) {
				RequestHandler.this.pushHandler(new SimpleHandler());
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("JStatus".equals(localName)) {
				Log.v("RequestHandler", child.getReadCharacters());
				// Status text is matched exactly, without trimming; an unmatched value leaves the
				// journey's flags unchanged.
				if ("PARTIAL_FAILURE".equals(child.getReadCharacters())) {
					this._journey.setPartialFailure();
					return;
				} else if ("FAILURE".equals(child.getReadCharacters())) {
					this._journey.setFailure();
					return;
				} else if ("NEW".equals(child.getReadCharacters())) {
					this._journey.setNew();
					return;
				} else if ("ADDITIONAL".equals(child.getReadCharacters())) {
					this._journey.setAdditional();
					return;
				} else if ("REDIRECTION".equals(child.getReadCharacters())) {
					this._journey.setRedirection();
					return;
				} else if ("REPLACEMENT".equals(child.getReadCharacters())) {
					this._journey.setReplacement();
					return;
				} else if ("REDIRECTION_NEW".equals(child.getReadCharacters())) {
					this._journey.setRedirectionNew();
					return;
				} else if ("REDIRECTION_PASSAGE".equals(child.getReadCharacters())) {
					this._journey.setRedirectionPassage();
					return;
				} else if ("REDIRECTION_PASSAGENEW".equals(child.getReadCharacters())) {
					// The combined status sets both the passage and the new redirection flags.
					this._journey.setRedirectionPassage();
					this._journey.setRedirectionNew();
					return;
				}
			}
		}
	}

	/**
	 * Collects the journey's BasicStop elements into its pass list in document order.
	 */
	protected class PassListHandler extends SimpleHandler {

		private final JourneyTransport _journey;
		private final GregorianCalendar _baseDate;

		public PassListHandler(final JourneyTransport journey, final GregorianCalendar baseDate) {
			this._journey = journey;
			this._baseDate = baseDate;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("BasicStop".equals(localName)) {
				RequestHandler.this.pushHandler(new BasicStopHandler(this._baseDate));
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("BasicStop".equals(localName)) {
				// Appends the parsed stop; ConSectionHandler later relies on the first and last
				// entries of this list.
				this._journey.getPassList().add(((BasicStopHandler) child)._stop);
			}
		}
	}

	/**
	 * Builds a JourneyTransport from a Journey element: attributes, the transport handle, the pass
	 * list and the status all write into the same journey object.
	 */
	protected class JourneyHandler extends SimpleHandler {

		/**
		 * Created with the handler, so the parent can read it after the element ends even when no
		 * child elements were present.
		 */
		final JourneyTransport _journey = new JourneyTransport();
		private final GregorianCalendar _baseDate;

		public JourneyHandler(final GregorianCalendar baseDate) {
			this._baseDate = baseDate;
		}

		public JourneyTransport getJourney() {
			return this._journey;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("JourneyAttribute".equals(localName)) {
				final String from = attributes.getValue("from");
				final String to = attributes.getValue("to");
				RequestHandler.this.pushHandler(new JourneyAttributeHandler(this._journey, from, to));
			} else if ("JHandle".equals(localName)) {
				final String tNr = attributes.getValue("tNr");
				final String puic = attributes.getValue("puic");
				final String cycle = attributes.getValue("cycle");
				// All three handle attributes are required; if any is missing, parsing of the
				// response fails with SBBServiceException.
				if (tNr == null || puic == null || cycle == null) {
					throw new SBBServiceException(context);
				}

				this._journey.setTransportHandler(new TransportHandler(tNr, puic, cycle));
			} else if ("PassList".equals(localName)) {
				RequestHandler.this.pushHandler(new PassListHandler(this._journey, this._baseDate));
			} else if ("JProg".equals(localName)) {
				RequestHandler.this.pushHandler(new JProgHandler(this._journey));
			}
		}

		/**
		 * Nothing is finalised here; ConSectionHandler takes _journey directly and adds the
		 * departure and arrival stops.
		 */
		@Override
		public void finished() throws SAXException {
		}
	}

	/**
	 * A handler for free text messages in various prognoses.
	 */
	protected class FreeTextLHandler extends SimpleHandler {

		/**
		 * StopPrognosisHandler reads only mText from this handler; the code and validFor texts are
		 * collected alongside it.
		 */
		String mCode;
		String mText;
		String mValidFor;

		public FreeTextLHandler() {
			super();
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Text".equals(localName)) {
				pushHandler(new SimpleHandler());
			} else if ("Code".equals(localName)) {
				pushHandler(new SimpleHandler());
			} else if ("validFor".equals(localName)) {
				pushHandler(new SimpleHandler());
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {

			if ("Text".equals(localName)) {
				mText = child.getReadCharacters();
			} else if ("Code".equals(localName)) {
				mCode = child.getReadCharacters();
			} else if ("validFor".equals(localName)) {
				mValidFor = child.getReadCharacters();
			}
		}
	}

	/**
	 * A handler for departure and arrival prognoses on individual stations.
	 */
	protected class StopPrognosisHandler extends SimpleHandler {

		/**
		 * Defaults hold when the prognosis has no capacity element, so the stop gets UNKNOWN
		 * instead of null.
		 */
		Stop.Utilization mUtilizationFirst = Stop.Utilization.UNKNOWN;
		Stop.Utilization mUtilizationSecond = Stop.Utilization.UNKNOWN;
		WrappedDateTime mArrChangedTime;
		WrappedDateTime mDepChangedTime;
		String mDepPrognosisPlatform;
		String mArrPrognosisPlatform;
		String mStatus;
		String mFreeText;
		/**
		 * -1 means no handicapped-access value; it stays -1 when the attribute is missing or
		 * non-numeric.
		 */
		int mDepHandicappedAccess = -1;
		int mArrHandicappedAccess = -1;
		private final GregorianCalendar mBaseDate;

		public StopPrognosisHandler(final GregorianCalendar baseDate) {
			super();
			mBaseDate = baseDate;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Capacity1st".equals(localName) || "Capacity2nd".equals(localName)) {
				pushHandler(new SimpleHandler());
			} else if ("Dep".equals(localName)) {
				try {
					// Integer.valueOf(null) throws NumberFormatException too, so a missing
					// attribute keeps the -1 default.
					mDepHandicappedAccess = Integer.valueOf(attributes.getValue("handicappedAccess"));
				} catch (final NumberFormatException e) {
					// do nothing
				}

				// Prognosis Dep and Arr reuse DepArrHandler, so prognosed time and platform are
				// parsed the same way as planned ones and compared in BasicStopHandler.
				pushHandler(new DepArrHandler(mBaseDate));
			} else if ("Arr".equals(localName)) {
				try {
					mArrHandicappedAccess = Integer.valueOf(attributes.getValue("handicappedAccess"));
				} catch (final NumberFormatException e) {
					// do nothing
				}
				pushHandler(new DepArrHandler(mBaseDate));
			} else if ("Status".equals(localName)) {
				pushHandler(new SimpleHandler());
			} else if ("FreeTextL".equals(localName)) {
				pushHandler(new FreeTextLHandler());
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {

			// Capacity text is turned into a Utilization value by getUtilization, for example "3"
			// becomes VERY_HIGH.
			if ("Capacity1st".equals(localName)) {
				mUtilizationFirst = getUtilization(child.getReadCharacters());
			} else if ("Capacity2nd".equals(localName)) {
				mUtilizationSecond = getUtilization(child.getReadCharacters());
			} else if ("Dep".equals(localName)) {
				final DepArrHandler handler = (DepArrHandler) child;
				mDepPrognosisPlatform = handler._platform;
				mDepChangedTime = handler._time;

			} else if ("Arr".equals(localName)) {
				final DepArrHandler handler = (DepArrHandler) child;
				mArrPrognosisPlatform = handler._platform;
				mArrChangedTime = handler._time;
			} else if ("Status".equals(localName)) {

				mStatus = child.getReadCharacters();

			} else if ("FreeTextL".equals(localName)) {

				// Only the free text itself is kept from the FreeTextL element.
				mFreeText = ((FreeTextLHandler) child).mText;
			}
		}
	}

	/**
	 * Parses a Dep or Arr element into a platform, a time combined with the base date, and an
	 * optional train formation.
	 */
	protected class DepArrHandler extends SimpleHandler {

		String _platform;
		WrappedDateTime _time;
		private ConnectionFormation mFormation;
		private final GregorianCalendar _baseDate;

		public DepArrHandler(final GregorianCalendar baseDate) {
			this._baseDate = baseDate;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			// The time text is read by a TimeHandler so it can be combined with the base date
			// passed down from the connection.
			if ("Time".equals(localName)) {
				RequestHandler.this.pushHandler(new TimeHandler(this._baseDate));
			} else if ("Platform".equals(localName)) {
				RequestHandler.this.pushHandler(new SimpleHandler());

			} else if ("SFormation".equals(localName)) {
				// A new formation is created for each SFormation element, so a later one replaces
				// the earlier.
				mFormation = new ConnectionFormation();
				final String dir = attributes.getValue("leavingDirection");
				// Only the exact values "left" and "right" set a direction; anything else,
				// including a missing attribute, gives NONE.
				if ("left".equals(dir)) {
					mFormation.setDirection(ConnectionFormation.Direction.LEFT);
				} else if ("right".equals(dir)) {
					mFormation.setDirection(ConnectionFormation.Direction.RIGHT);
				} else {
					mFormation.setDirection(ConnectionFormation.Direction.NONE);
				}
				// FormationHandler fills this same object, so it is complete once the SFormation
				// element ends.
				pushHandler(new FormationHandler(mFormation));

			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			// The time is matched by handler class instead of element name; the platform is
			// matched by name.
			if (child instanceof TimeHandler) {
				this._time = ((TimeHandler) child)._time;
			} else if ("Platform".equals(localName) && child.getReadCharacters() != null) {
				this._platform = child.getReadCharacters().trim();
			}
		}

		/**
		 * Returns null when the element had no SFormation.
		 */
		public ConnectionFormation getForamtion() {
			return mFormation;
		}
	}

	/**
	 * Wraps a Departure or Arrival element and keeps the stop parsed from its BasicStop child.
	 */
	protected class DepartureArrivalHandler extends SimpleHandler {

		Stop _basicStop;
		private final GregorianCalendar _baseDate;

		public DepartureArrivalHandler(final GregorianCalendar baseDate) {
			this._baseDate = baseDate;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("BasicStop".equals(localName)) {
				RequestHandler.this.pushHandler(new BasicStopHandler(this._baseDate));
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("BasicStop".equals(localName)) {
				final BasicStopHandler handler = (BasicStopHandler) child;
				// If several BasicStop children occur, the last one is kept.
				this._basicStop = handler._stop;
			}
		}
	}

	/**
	 * A handler for the attributes of a car in a formation.
	 */
	protected class FormatiomCarAttributesHandler extends SimpleHandler {

		/**
		 * Collects the attribute codes of one car into the WaggonInfo already registered with its
		 * group.
		 */
		private final ConnectionFormation.WaggonInfo mWaggon;

		public FormatiomCarAttributesHandler(ConnectionFormation.WaggonInfo waggonInfo) {
			mWaggon = waggonInfo;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			// Each Attr adds its code as is, so a missing code attribute adds null.
			if ("Attr".equals(localName)) {
				final String code = attributes.getValue("code");
				mWaggon.addAttribute(code);
			}
		}
	}

	/**
	 * A handler for train groups of formations.
	 */
	protected class FormationTrainGroupHandler extends SimpleHandler {

		/**
		 * Turns each Car of a train group into a WaggonInfo filed under its section.
		 */
		private final ConnectionFormation.GroupInfo mGroup;

		public FormationTrainGroupHandler(ConnectionFormation.GroupInfo groupInfo) {
			mGroup = groupInfo;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			// The sector comes from the "section" attribute; type and number go into the
			// WaggonInfo.
			if ("Car".equals(localName)) {
				final String type = attributes.getValue("type");
				final String sector = attributes.getValue("section");
				final String number = attributes.getValue("number");
				final ConnectionFormation.WaggonInfo wi = new ConnectionFormation.WaggonInfo(
						type, number);
				// The car is registered before its attributes are read;
				// FormatiomCarAttributesHandler then adds codes to the same object.
				mGroup.addWaggonInfo(sector, wi);
				pushHandler(new FormatiomCarAttributesHandler(wi));
			}
		}
	}

	/**
	 * A handler for formations.
	 */
	protected class FormationHandler extends SimpleHandler {

		/**
		 * Fills a ConnectionFormation with train groups and legend texts from an SFormation
		 * element.
		 */
		private final ConnectionFormation mFormation;
		private String mCurrentLegendId = null;

		public FormationHandler(final ConnectionFormation formation) {
			mFormation = formation;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			// The group is created on start and added to the formation; FormationTrainGroupHandler
			// fills it afterwards, so nothing is needed when it finishes.
			if ("TrainGroup".equals(localName)) {
				final String destination = attributes.getValue("destination");
				final ConnectionFormation.GroupInfo group = new ConnectionFormation.GroupInfo(
						destination);
				pushHandler(new FormationTrainGroupHandler(group));
				mFormation.addGroup(group);
			} else if ("LegendItem".equals(localName)) {
				// The legend id must be held until the element ends, because the text is only
				// available when its child handler finishes.
				mCurrentLegendId = attributes.getValue("id");
				pushHandler(new SimpleHandler());
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("TrainGroup".equals(localName)) {
				// groups are added when the element starts
			} else if ("LegendItem".equals(localName)) {
				// A LegendItem without an id is dropped; the id is cleared afterwards so one id
				// cannot attach to a later item's text.
				if (mCurrentLegendId != null) {
					final String legendText = child.getReadCharacters();
					mFormation.addLegend(mCurrentLegendId, legendText);
					mCurrentLegendId = null;
				}
			}
		}
	}

	/**
	 * Builds one Stop: its point from Station, Address or Poi, planned times and platforms from
	 * Dep and Arr, then prognosis values layered on top.
	 */
	protected class BasicStopHandler extends SimpleHandler {

		final Stop _stop = new Stop();
		private final GregorianCalendar _baseDate;

		public BasicStopHandler(final GregorianCalendar baseDate) {
			this._baseDate = baseDate;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			// Station, Address and Poi each replace the point, so the last one in the element
			// wins; processStation and processPoi throw when a required attribute is missing.
			if ("Station".equals(localName)) {
				this._stop.setConnectionPoint(processStation(attributes));
			} else if ("Address".equals(localName)) {
				this._stop.setConnectionPoint(processAddress(attributes));
			} else if ("Poi".equals(localName)) {
				this._stop.setConnectionPoint(processPoi(attributes));
			} else if ("Dep".equals(localName) || "Arr".equals(localName)) {
				RequestHandler.this.pushHandler(new DepArrHandler(this._baseDate));
			} else if ("StopPrognosis".equals(localName)) {
				RequestHandler.this.pushHandler(new StopPrognosisHandler(this._baseDate));
			} else if ("StAttrList".equals(localName)) {
				// The list starts by resetting the flag, then each StAttr may set it to true.
				_stop.setIsRealtimeStop(false);
			} else if ("StAttr".equals(localName)) {
				// Once any StAttr marks the stop as real-time, later ones are not checked, so the
				// flag cannot return to false within the list.
				if (!_stop.isRealtimeStop()) {
					_stop.setIsRealtimeStop(processStAttr(attributes));
				}
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("Dep".equals(localName)) {
				final DepArrHandler handler = (DepArrHandler) child;
				this._stop.setDepartureDate(handler._time);
				this._stop.setDeparturePlatform(handler._platform);
				// Dep and Arr both set the formation, so the one ending later replaces the
				// earlier, even with null when it had no SFormation.
				this._stop.setFormation(handler.getForamtion());
			} else if ("Arr".equals(localName)) {
				final DepArrHandler handler = (DepArrHandler) child;
				this._stop.setArrivalDate(handler._time);
				this._stop.setArrivalPlatform(handler._platform);
				this._stop.setFormation(handler.getForamtion());
			} else if ("StopPrognosis".equals(localName)) {
				final StopPrognosisHandler handler = (StopPrognosisHandler) child;
				this._stop.setUtilizationFirstClass(handler.mUtilizationFirst);
				this._stop.setUtilizationSecondClass(handler.mUtilizationSecond);
				this._stop.setStatus(handler.mStatus);
				this._stop.setFreeText(handler.mFreeText);
				this._stop.setArrivalHandicappedAccess(handler.mArrHandicappedAccess);
				this._stop.setDepartureHandicappedAccess(handler.mDepHandicappedAccess);

				// The prognosis is compared with the planned values already on the stop, so
				// StopPrognosis must follow Dep and Arr in the element for this to work.
				if (handler.mDepPrognosisPlatform != null && this._stop.getDeparturePlatform() != null
						&& !this._stop.getDeparturePlatform().contains(handler.mDepPrognosisPlatform)) {
					this._stop.setChangedDeparturePlatform(handler.mDepPrognosisPlatform);
				} else if (handler.mDepPrognosisPlatform != null && handler.mDepPrognosisPlatform.length() > 0) {
					this._stop.setDeparturePlatform(handler.mDepPrognosisPlatform);
				}

				// Times are compared with equals on WrappedDateTime; a differing prognosis, or no
				// prognosed time at all, is recorded as the changed departure date.
				if (this._stop.getDepartureDate() != null
						&& !this._stop.getDepartureDate().equals(handler.mDepChangedTime)) {
					this._stop.setChangedDepartureDate(handler.mDepChangedTime);
				}

				// Same rule as for departure: a non-contained prognosis becomes the changed
				// arrival platform, otherwise a non-empty one replaces the planned platform.
				if (handler.mArrPrognosisPlatform != null && this._stop.getArrivalPlatform() != null
						&& !this._stop.getArrivalPlatform().contains(handler.mArrPrognosisPlatform)) {
					this._stop.setChangedArrivalPlatform(handler.mArrPrognosisPlatform);
				} else if (handler.mArrPrognosisPlatform != null && handler.mArrPrognosisPlatform.length() > 0) {
					this._stop.setArrivalPlatform(handler.mArrPrognosisPlatform);
				}

				// As for departure, a planned arrival time without an equal prognosis stores the
				// prognosed value, which may be null, as the changed arrival date.
				if (this._stop.getArrivalDate() != null
						&& !this._stop.getArrivalDate().equals(handler.mArrChangedTime)) {
					this._stop.setChangedArrivalDate(handler.mArrChangedTime);
				}

			}
		}
	}

	/**
	 * Builds one section of a connection from its departure and arrival stops and exactly one
	 * journey, walk or route, and appends it to the connection's journey list.
	 */
	protected class ConSectionHandler extends SimpleHandler {

		private final Connection _conn;
		private Stop _departure;
		private Stop _arrival;
		private Journey _journey;

		public ConSectionHandler(final Connection conn) {
			this._conn = conn;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			// The base date is read from the connection when the child is pushed, so the
			// connection date must already be set by the time a section starts.
			if ("Departure".equals(localName) || "Arrival".equals(localName)) {
				pushHandler(new DepartureArrivalHandler(this._conn.getDate()));
			} else if ("Journey".equals(localName)) {
				RequestHandler.this.pushHandler(new JourneyHandler(this._conn.getDate()));
			} else if ("Walk".equals(localName)) {
				RequestHandler.this.pushHandler(new WalkHandler(attributes));
			} else if ("Transfer".equals(localName)) {
				RequestHandler.this.pushHandler(new GisRouteHandler(true));
			} else if ("GisRoute".equals(localName)) {
				// Only a GisRoute of type FOOT, in any case, is a plain walk; any other or missing
				// type is treated as a transfer.
				final boolean isWalk = attributes.getValue("type") != null
						&& "FOOT".equals(attributes.getValue("type").toUpperCase());
				RequestHandler.this.pushHandler(new GisRouteHandler(!isWalk));
			}

		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("Departure".equals(localName)) {
				this._departure = ((DepartureArrivalHandler) child)._basicStop;
			} else if ("Arrival".equals(localName)) {
				this._arrival = ((DepartureArrivalHandler) child)._basicStop;
			} else if ("Journey".equals(localName)) {
				this._journey = ((JourneyHandler) child)._journey;
			} else if ("Walk".equals(localName)) {
				// Journey, Walk, GisRoute and Transfer all write the same field, so if several
				// occur, the last one finished becomes the section's journey.
				this._journey = ((WalkHandler) child).mJourneyWalk;
			} else if ("GisRoute".equals(localName) || "Transfer".equals(localName)) {
				this._journey = ((GisRouteHandler) child).mJourneyWalk;
			}
		}

		@Override
		public void finished() throws SAXException {
			// For a transport, the section's departure and arrival stops replace the first and
			// last pass-list entries, after taking over their utilization values.
			if (this._journey instanceof JourneyTransport) {
				final JourneyTransport transport = (JourneyTransport) this._journey;

				// Needs a non-empty pass list and both Departure and Arrival elements; utilization
				// from the pass list is copied first because it is lost when the entries are
				// replaced.
				this._departure.setUtilizationFirstClass(transport.getPassList().get(0)
						.getUtilizationFirstClass());
				this._departure.setUtilizationSecondClass(transport.getPassList().get(0)
						.getUtilizationSecondClass());
				this._arrival.setUtilizationFirstClass(transport.getPassList().get(
						transport.getPassList().size() - 1).getUtilizationFirstClass());
				this._arrival.setUtilizationSecondClass(transport.getPassList().get(
						transport.getPassList().size() - 1).getUtilizationSecondClass());

				// Example: with five pass-list stops, index 0 becomes the departure and index 4
				// the arrival; with one stop, the arrival ends up at index 0.
				transport.getPassList().set(0, this._departure);
				transport.getPassList().set(transport.getPassList().size() - 1, this._arrival);
			}
			// A section without any journey-type element adds nothing to the connection.
			if (this._journey != null) {
				this._journey.setDeparture(this._departure);
				this._journey.setArrival(this._arrival);
				this._conn.getJourneyList().add(this._journey);
			}

		}
	}

	/**
	 * Reads the summary of a connection: date, transfer count, duration, service-day texts and the
	 * ticket URL.
	 */
	protected class OverviewHandler extends SimpleHandler {

		private final Connection _conn;

		public OverviewHandler(final Connection conn) {
			this._conn = conn;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("Date".equals(localName)) {
				RequestHandler.this.pushHandler(new DateHandler());
			} else if ("Transfers".equals(localName)) {
				RequestHandler.this.pushHandler(new SimpleHandler());
			} else if ("Duration".equals(localName)) {
				RequestHandler.this.pushHandler(new DurationHandler());
			} else if ("RegularServiceText".equals(localName)) {
				RequestHandler.this.pushHandler(new SimpleHandler());
			} else if ("IrregularServiceText".equals(localName)) {
				RequestHandler.this.pushHandler(new SimpleHandler());
			} else if ("XMLHandle".equals(localName)) {
				// The URL is read from the attribute when the element starts; no child handler is
				// needed.
				this._conn.setTktUrl(attributes.getValue("url"));
			}
		}

		@Override
		public void childHandlerFinished(String localName, SimpleHandler child) throws SAXException {
			if ("Date".equals(localName)) {
				this._conn.setDate(((DateHandler) child)._date);
			} else if ("Transfers".equals(localName)) {
				// Unlike the other numeric fields here, a non-numeric or missing transfer count is
				// not caught, so the NumberFormatException propagates.
				this._conn.setNumTransfers(Integer.parseInt(child.getReadCharacters()));
			} else if ("Duration".equals(localName)) {
				this._conn.setDuration(((DurationHandler) child)._duration);
			} else if ("RegularServiceText".equals(localName)) {
				this._conn.addRegularServiceDaysText(child.getReadCharacters());
			} else if ("IrregularServiceText".equals(localName)) {
				this._conn.addIrregularServiceDaysText(child.getReadCharacters());
			}
		}
	}

	/**
	 * Turns RtState values into warning and status flags on the connection; flags are only ever
	 * set to true, and unknown values are ignored.
	 */
	protected class RtStateListHandler extends SimpleHandler {

		private final Connection _conn;

		public RtStateListHandler(final Connection conn) {
			this._conn = conn;
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("RtState".equals(localName)) {
				final String value = attributes.getValue("value");
				if ("WARNING_TRANSFER".equals(value)) {
					this._conn.setHasTransferWarning(true);
				} else if ("WARNING".equals(value)) {
					this._conn.setHasWarning(true);
				} else if ("IS_ALTERNATIVE".equals(value)) {
					this._conn.setIsAlternative(true);
				} else if ("HAS_DELAYINFO".equals(value)) {
					this._conn.setHasDelayInfo(true);
				}
			}

		}
	}

	protected class IListHandler extends SimpleHandler {

		private Connection _conn;
		private final List<Info> _infoList;

		/**
		 * Storing the connection enables the section lookup in startElement; the other
		 * constructors leave _conn null, so section indexes are ignored for them.
		 */
		public IListHandler(final Connection conn) {
			this._conn = conn;
			// Infos are appended to whatever list getInfoListPrioritySorted returns at
			// construction time.
			this._infoList = conn.getInfoListPrioritySorted();
		}

		public IListHandler(final Line line) {
			this._infoList = line.getInfoList();
		}

		public IListHandler(final JourneyTransportSTB journey) {
			this._infoList = journey.getInfoListPrioritySorted();
		}

		@Override
		public void startElement(String localName, Attributes attributes) throws SAXException {
			if ("I".equals(localName)) {
				final String header = attributes.getValue("header");
				final String lead = attributes.getValue("lead");
				final String message = attributes.getValue("text");
				final String type = attributes.getValue("type");
				final String dep = attributes.getValue("dep");
				final String arr = attributes.getValue("arr");
				final String sectionIndex = attributes.getValue("section");
				final String uriCustom = attributes.getValue("uriCustom");
				final String symbol = attributes.getValue("symbol");
				final String altRouteStart = attributes.getValue("altRouteStart");
				final String altRouteEnd = attributes.getValue("altRouteEnd");

				Log.v("RequestHandler.startElement", "Symbol: " + symbol + " -----" + header);

				final Info info = new Info();
				info.setHeader(header);
				info.setLead(lead);
				info.setMessage(message);
				info.setArrivalStation(arr);
				info.setDepartureStation(dep);
				info.setUriCustom(uriCustom);
				info.setAltRouteStart(altRouteStart);
				info.setAltRouteEnd(altRouteEnd);
				// A missing type leaves the Info's type untouched, while a non-numeric one becomes
				// -1 and maps to UNKNOWN through getType.
				if (type != null) {
					int intType = -1;
					try {
						intType = Integer.parseInt(type);
					} catch (final NumberFormatException e) {
						// ignore
					}
					info.setType(getType(intType));
				}
				if (symbol != null) {
					// A non-numeric symbol is stored as -1; a missing one leaves the symbol unset.
					int intSymbol = -1;
					try {
						intSymbol = Integer.parseInt(symbol);
					} catch (final NumberFormatException e) {
						// ignore
					}
					info.setSymbol(intSymbol);
				}
				// The section index is zero-based into the connection's journey list: "2" with
				// three sections refers to the third one.
				if (sectionIndex != null) {
					int sectionIndexInt = -1;
					try {
						sectionIndexInt = Integer.parseInt(sectionIndex);
					} catch (final NumberFormatException e) {
						// ignore
					}
					// Out-of-range, negative or unparsed indexes are skipped, and so is any
					// section not yet added, so these infos must follow the sections in the
					// response.
					if (_conn != null && sectionIndexInt >= 0 && sectionIndexInt < this._conn.getJourneyList().size()) {

						// The info is attached to that section and also added to the shared list
						// below.
						Journey journey = this._conn.getJourneyList().get(sectionIndexInt);
						journey.addInfo(info);

						// add train name
						if (journey instanceof JourneyTransport) {
							journey = (JourneyTransport) journey;
							// For transport sections, the info also gets the train text in the
							// FORMATTED_NAME_VMAKURZ_LINIE format.
							final String transportAttr = ((JourneyTransport) journey).getTrainText(JourneyTransport.FORMATTED_NAME_VMAKURZ_LINIE);
							info.setTransportName(transportAttr);

						}

					}

				}
				this._infoList.add(info);
			}
		}
	}

	/**
	 * Reads a time text and combines it with the base date passed in from the enclosing handlers.
	 */
	private class TimeHandler extends SimpleHandler {

		WrappedDateTime _time;
		private final GregorianCalendar _baseDate;

		public TimeHandler(final GregorianCalendar baseDate) {
			this._baseDate = baseDate;
		}

		@Override
		public void finished() throws SAXException {
			// The combination happens only when the element ends, because the full text is only
			// known then.
			this._time = new WrappedDateTime(this._baseDate, this.getReadCharacters());
		}
	}

	/**
	 * Parses a date text with CalendarUtil.parseDate; OverviewHandler stores the result as the
	 * connection date, which later sections use as their base date.
	 */
	class DateHandler extends SimpleHandler {

		GregorianCalendar _date;

		@Override
		public void finished() throws SAXException {
			this._date = CalendarUtil.parseDate(this.getReadCharacters());
		}
	}
}
