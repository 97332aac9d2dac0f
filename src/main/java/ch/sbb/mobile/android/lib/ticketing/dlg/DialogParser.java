/*
 * Turns a dialog XML resource into in-memory screen definitions: a map from screen id to screen
 * object, plus a map of the dialogtree element's attributes. init runs parse, which walks the
 * pull-parser events and, for most elements it recognises, hands the parser to a recursive-descent
 * helper that builds the object and leaves the parser on that element's own end tag, so the
 * caller's next() resumes after it. Parts are attached to the most recently opened screen, which
 * is stored when its end tag arrives. The _okOption field carries the okoption of the last content
 * element parsed into the next nextscreen parsed after it. getScreen and getRootAttribute need a
 * prior init.
 */
package ch.sbb.mobile.android.lib.ticketing.dlg;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class DialogParser {
	private static final String TAG = "DialogParser";
	/**
	 * Screen id to parsed screen. It is null until an init call finishes. If parsing threw an XML
	 * or I/O exception it is an empty map, which still makes isInitialized return true.
	 */
	private HashMap<String, TKTDlgScreen> mScreens;
	/**
	 * Attributes of the dialogtree element, keyed by attribute name. It is assigned only when
	 * parse meets a dialogtree start tag, so it can stay null after a successful init whose
	 * resource has no such element.
	 */
	private HashMap<String, String> mEntryScreens;

	/**
	 * Okoption of the content element parsed most recently. parseDlgContent writes it,
	 * parseDlgNextscreen reads and clears it, and every screen start tag clears it, so a value is
	 * not carried from one screen into the next.
	 */
	private String _okOption = null;

	/**
	 * Parses the library's default dialog resource, R.xml.dialog. Only XmlPullParserException and
	 * IOException are caught; they are printed and replaced by an empty map, so a broken resource
	 * yields no screens. Runtime exceptions from parse still propagate to the caller.
	 */
	public void init(Context mainActivityContext) {
		try {
			 mScreens = parse(mainActivityContext, R.xml.dialog);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			mScreens = new HashMap<String, TKTDlgScreen>();
		} catch (IOException e) {
			e.printStackTrace();
			mScreens = new HashMap<String, TKTDlgScreen>();
		}
	}

	/**
	 * Same as the default init but for a caller-chosen XML resource id. Each call replaces the
	 * whole screen map, while mEntryScreens keeps its old value unless the new resource has its
	 * own dialogtree element.
	 */
	public void init(Context mainActivityContext, int resourceId) {
		try {
			mScreens = parse(mainActivityContext, resourceId);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			mScreens = new HashMap<String, TKTDlgScreen>();
		} catch (IOException e) {
			e.printStackTrace();
			mScreens = new HashMap<String, TKTDlgScreen>();
		}
	}

	/**
	 * Reports only whether init has run. It does not tell whether parsing succeeded, since failed
	 * parsing also leaves a non-null empty map, nor whether root attributes are present.
	 */
	public boolean isInitialized() {
		return (mScreens != null);
	}

	/**
	 * Looks a screen up by id and returns the result of clone() on it rather than the instance
	 * kept in the map. Throws IllegalStateException before init.
	 */
	public TKTDlgScreen getScreen(String screenId) {
		if (mScreens == null) {
			throw new IllegalStateException(
					"DialogParser not initilialized while getting screen " + screenId);
		}
        // The id must exist. For an unknown id, or after a failed parse that left the map empty,
        // get returns null and the clone call throws NullPointerException.
        return mScreens.get(screenId).clone();
	}

	/**
	 * Returns one of the dialogtree attributes stored by parseRootAtributes, for example
	 * getRootAttribute("startscreen"). The result is null both for a key outside the stored set
	 * and for an attribute absent from the XML element.
	 */
	public String getRootAttribute(String name) {
		// The check is on mEntryScreens, not mScreens, so it throws even after init when the
		// resource held no dialogtree element.
		if (mEntryScreens == null) {
			throw new IllegalStateException(
					"DialogParser not initilialized while getting attribute " + name);
		}
		return mEntryScreens.get(name);
	}

	/**
	 * Makes a single pass over the pull-parser events of the resource; the parser starts at
	 * START_DOCUMENT, which the loop passes like any other non-tag event. The loop reacts to start
	 * tags at any depth that no helper has consumed. Helpers that finish on their own end tag hide
	 * their children from it, so for example a content element inside a form belongs to the form
	 * and never triggers screen.setContent.
	 */
	private HashMap<String, TKTDlgScreen> parse(Context context, int resourceId)
			throws XmlPullParserException, IOException {
		HashMap<String, TKTDlgScreen> screens = new HashMap<String, TKTDlgScreen>();

		XmlResourceParser xmlResParser = context.getResources().getXml(resourceId);
		// Placeholder, so that parts met before the first screen start tag have an object to
		// attach to. That object is never put into the map.
		TKTDlgScreen screen = new TKTDlgScreen();
		while (xmlResParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			// Kinder des Root-Elements
			if (xmlResParser.getEventType() == XmlResourceParser.START_TAG) {
				String tagName = xmlResParser.getName();
				// A new screen object replaces the current one here. All following form, menu,
				// content, control, notification, actionbar and buttonbar elements are set on it
				// until the next screen start tag.
				if ("screen".equals(tagName)) {
					String title = xmlResParser.getAttributeValue(null, "title");
					String backoption = xmlResParser.getAttributeValue(null, "backoption");
					String rendered = xmlResParser.getAttributeValue(null, "rendered");
					// getIdAttribute reads the element's id attribute. Every screen element needs
					// one, because the equals calls below are made on it directly.
					String id = xmlResParser.getIdAttribute();
					screen = new TKTDlgScreen();
					// Only two ids, main and main_limit, get the main-screen flag.
					if (id.equals("main") || id.equals("main_limit")) {
						screen.setIsMainOrMainLimit();
					}
					screen.setTitle(title);
					screen.setBackoption(backoption);
					screen.setRendered(rendered);
					screen.setId(id);
					// Resets the okoption carry-over so a nextscreen in this screen cannot pick up
					// a content okoption from the previous screen.
					_okOption = null;
				} else if ("form".equals(tagName)) {
					// Each helper below leaves the parser on the element's end tag. A second
					// element of the same kind in one screen calls the setter again on the same
					// screen object.
					TKTDlgForm form = parseDlgForm(xmlResParser);
					screen.setForm(form);
				} else if ("menu".equals(tagName)) {
					TKTDlgMenu menu = parseDlgMenu(xmlResParser);
					screen.setMenu(menu);
				} else if ("content".equals(tagName)) {
					TKTDlgContent content = parseDlgContent(xmlResParser);
					screen.setContent(content);
				} else if ("control".equals(tagName)) {
					// The control helper gets the Context because it reads the SSO flag and string
					// resources while parsing authalert.
					TKTDlgControl control = parseDlgControl(xmlResParser, context);
					screen.setControl(control);
				} else if ("notification".equals(tagName)) {
					TKTDlgNotification notification = parseDlgNotification(xmlResParser);
					screen.setNotification(notification);
				} else if ("actionbar".equals(tagName)) {
					List<TKTDlgAction> actionItems = parseDlgActionBar(xmlResParser);
					screen.setActionbar(actionItems);
				} else if ("buttonbar".equals(tagName)) {
					// The buttonbarvar attribute is read here from the buttonbar element and
					// copied onto each of its buttons.
					String buttonbarVar = xmlResParser.getAttributeValue(null, "buttonbarvar");
					List<TKTDlgButton> buttons = parseDlgButtonBar(xmlResParser, buttonbarVar);
					screen.setButtonbar(buttons);
				} else if ("dialogtree".equals(tagName)) {
					// Root attributes are read without moving the parser, so the loop's next()
					// goes on into the dialogtree children.
					mEntryScreens = parseRootAtributes(xmlResParser);
				}
			} else if (xmlResParser.getEventType() == XmlResourceParser.END_TAG) {
				// Only the screen end tag is acted on. End tags of consumed parts never reach
				// here, because the loop's next() steps past them, and other end tags are ignored.
				String tagName = xmlResParser.getName();
				if ("screen".equals(tagName)) {
					// A duplicate id is only logged. put then replaces the earlier screen, so of
					// two screens with the same id the one later in the file wins.
					if (screens.containsKey(screen.getId())) {
						Log.e(TAG, "ERROR: Screen with ID: " + screen.getId() + " exists twice");
					}
					screens.put(screen.getId(), screen);
				}
			}
			// Advances after every event. Since helpers leave the parser on their own end tag,
			// this step is also what moves past each consumed element.
			xmlResParser.next();
		}
		// Releases the resource parser once the document end is reached. The returned map has one
		// entry per distinct screen id.
		xmlResParser.close();
		return screens;
	}

	/**
	 * Builds an authalert from its four attributes and skips any content up to its end tag. Used
	 * by parseDlgConditional, and by parseDlgControl when the SSO flag is off.
	 */
	private TKTDlgAuthalert parseDlgAuthalert(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String var = parser.getAttributeValue(null, "var");
		String title = parser.getAttributeValue(null, "title");
		String cancel = parser.getAttributeValue(null, "cancel");
		String ok = parser.getAttributeValue(null, "ok");
		TKTDlgAuthalert authalert = new TKTDlgAuthalert(var, title, cancel, ok);

		finishParsingElement(currentElementName, parser);
		return authalert;
	}

	/**
	 * Calls addDisplayItem for the form's display items in document order. Each recognised child
	 * is parsed by its own helper. Unrecognised start tags are stepped over, but their recognised
	 * descendants are still added because the loop keeps reading inside them. Returns on the
	 * form's own end tag.
	 */
	private TKTDlgForm parseDlgForm(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String buttonvar = parser.getAttributeValue(null, "buttonvar");
		String nexttext = parser.getAttributeValue(null, "nexttext");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgForm form = new TKTDlgForm(buttonvar, nexttext, rendered);
		// Steps off the form start tag before the loop, so the first event examined is the first
		// thing inside the form.
		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if ("content".equals(elementName)) {
					TKTDlgContent tktContent = parseDlgContent(parser);
					form.addDisplayItem(tktContent);
				} else if ("checkbox".equals(elementName)) {
					TKTDlgCheckbox checkbox = parseDlgCheckbox(parser);
					form.addDisplayItem(checkbox);
				} else if ("radio".equals(elementName)) {
					TKTDlgRadio radio = parseDlgRadio(parser);
					form.addDisplayItem(radio);
				} else if ("dateinput".equals(elementName)) {
					TKTDlgDateinput dateinput = parseDlgDateinput(parser);
					form.addDisplayItem(dateinput);
				} else if ("timeinput".equals(elementName)) {
					TKTDlgTimeinput timeinput = parseDlgTimeinput(parser);
					form.addDisplayItem(timeinput);
				} else if ("textinput".equals(elementName)) {
					TKTDlgTextinput textinput = parseDlgTextinput(parser);
					form.addDisplayItem(textinput);
				} else if ("button".equals(elementName)) {
					TKTDlgButton button = parseDlgButton(parser);
					// Buttons inside a form take the form's buttonvar; the buttonbar path does the
					// same with buttonbarvar.
					button.setButtonvar(buttonvar);
					form.addDisplayItem(button);
				} else if ("separator".equals(elementName)) {
					// Separators have only a rendered attribute and are not consumed here. The
					// loop later passes their end tag without effect.
					String renderedSeparator = parser.getAttributeValue(null, "rendered");
					TKTDlgSeparator separator = new TKTDlgSeparator(renderedSeparator);
					form.addDisplayItem(separator);				
				} else if ("collection".equals(elementName)) {
					TKTDlgCollection collection = parseDlgCollection(parser);
					form.addDisplayItem(collection);				
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				return form;
			}
			parser.next();
		}
		return form;
	}

	private TKTDlgNotification parseDlgNotification(XmlResourceParser parser) throws XmlPullParserException,
			IOException {
		String currentElementName = parser.getName();
		String title = parser.getAttributeValue(null, "title");
		String text = parser.getAttributeValue(null, "text");
		String okButton = parser.getAttributeValue(null, "okButton");
		String actionButton = parser.getAttributeValue(null, "actionButton");
		String actionUrl = parser.getAttributeValue(null, "actionUrl");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgNotification notification = new TKTDlgNotification(title, text, okButton, actionButton, actionUrl, rendered);

		finishParsingElement(currentElementName, parser);
		return notification;
	}
	
	/**
	 * Collects action children in document order and returns on the actionbar end tag. The list is
	 * created lazily, so an actionbar with no action children yields null, not an empty list, and
	 * setActionbar receives null.
	 */
	private List<TKTDlgAction> parseDlgActionBar(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		List<TKTDlgAction> actions = null;

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String tagName = parser.getName();
				if ("action".equals(tagName)) {
					if (actions == null) {
						actions = new ArrayList<TKTDlgAction>();
					}
					TKTDlgAction action = parseDlgAction(parser);
					actions.add(action);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return actions;
			}
			parser.next();
		}

		return actions;
	}

	/**
	 * Follows the action bar pattern: button children only, and a lazy list, so an empty bar gives
	 * null. Every button gets buttonbarVar from the enclosing buttonbar element.
	 */
	private List<TKTDlgButton> parseDlgButtonBar(XmlResourceParser parser, String buttonbarVar)
			throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		List<TKTDlgButton> buttons = null;

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String tagName = parser.getName();
				if ("button".equals(tagName)) {
					if (buttons == null) {
						buttons = new ArrayList<TKTDlgButton>();
					}
					TKTDlgButton button = parseDlgButton(parser);
					button.setButtonvar(buttonbarVar);
					buttons.add(button);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return buttons;
			}
			parser.next();
		}

		return buttons;
	}
	
	/**
	 * Reads label, icon, url and rendered, then skips to the action's end tag.
	 */
	private TKTDlgAction parseDlgAction(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String icon = parser.getAttributeValue(null, "icon");
		String url = parser.getAttributeValue(null, "url");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgAction action = new TKTDlgAction(label, icon, url, rendered);

		finishParsingElement(currentElementName, parser);
		return action;
	}
	
	
	/**
	 * Reads the button's seven attributes and skips to its end tag. The button var is set
	 * afterwards by the caller, from the form or the buttonbar.
	 */
	private TKTDlgButton parseDlgButton(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String sublabel = parser.getAttributeValue(null, "sublabel");
		String value = parser.getAttributeValue(null, "value");
		String layout = parser.getAttributeValue(null, "layout");
		String url = parser.getAttributeValue(null, "url");
		String background = parser.getAttributeValue(null, "background");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgButton button = new TKTDlgButton(label, sublabel, value, layout, url, background, rendered);

		finishParsingElement(currentElementName, parser);
		return button;
	}

	/**
	 * All text input attributes, maxlen included, are passed on as raw strings, then the rest of
	 * the element is skipped.
	 */
	private TKTDlgTextinput parseDlgTextinput(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String variable = parser.getAttributeValue(null, "variable");
		String type = parser.getAttributeValue(null, "type");
		String maxlen = parser.getAttributeValue(null, "maxlen");
		String preset = parser.getAttributeValue(null, "preset");
		String filter = parser.getAttributeValue(null, "filter");
		String stationtype = parser.getAttributeValue(null, "stationtype");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgTextinput textinput = new TKTDlgTextinput(label, variable, type, maxlen, preset, filter, stationtype,
				rendered);

		finishParsingElement(currentElementName, parser);
		return textinput;
	}

	/**
	 * Reads the time input's label, variable, earliest, latest, preset and rendered attributes,
	 * then skips to its end tag.
	 */
	private TKTDlgTimeinput parseDlgTimeinput(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String variable = parser.getAttributeValue(null, "variable");
		String earliest = parser.getAttributeValue(null, "earliest");
		String latest = parser.getAttributeValue(null, "latest");
		String preset = parser.getAttributeValue(null, "preset");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgTimeinput timeinput = new TKTDlgTimeinput(label, variable, earliest, latest, preset, rendered);

		finishParsingElement(currentElementName, parser);
		return timeinput;
	}

	/**
	 * Same as the time input, plus a format attribute.
	 */
	private TKTDlgDateinput parseDlgDateinput(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String variable = parser.getAttributeValue(null, "variable");
		String earliest = parser.getAttributeValue(null, "earliest");
		String latest = parser.getAttributeValue(null, "latest");
		String preset = parser.getAttributeValue(null, "preset");
		String format = parser.getAttributeValue(null, "format");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgDateinput dateinput = new TKTDlgDateinput(label, variable, earliest, latest, preset, format, rendered);

		finishParsingElement(currentElementName, parser);
		return dateinput;
	}

	/**
	 * Builds a radio group from its attributes and adds each item child in document order,
	 * returning on the radio end tag. Also called from parseDlgCollection for radios inside a
	 * collection.
	 */
	private TKTDlgRadio parseDlgRadio(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String sublabel = parser.getAttributeValue(null, "sublabel");
		String choicebox = parser.getAttributeValue(null, "choicebox");
		String variable = parser.getAttributeValue(null, "variable");
		String preset = parser.getAttributeValue(null, "preset");
		String iterate = parser.getAttributeValue(null, "iterate");
		String iterateindex = parser.getAttributeValue(null, "iterateindex");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgRadio radio = new TKTDlgRadio(label, sublabel, choicebox, variable, preset, iterate, iterateindex,
				rendered);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if ("item".equals(elementName)) {
					TKTDlgItem item = parseDlgItem(parser);
					radio.addItem(item);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return radio;
			}
			parser.next();
		}

		return radio;
	}

	/**
	 * Parses a checkbox group like a radio: attributes first, then every item child added,
	 * returning on the checkbox end tag.
	 */
	private TKTDlgCheckbox parseDlgCheckbox(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String label = parser.getAttributeValue(null, "label");
		String variable = parser.getAttributeValue(null, "variable");
		String iterate = parser.getAttributeValue(null, "iterate");
		String iterateindex = parser.getAttributeValue(null, "iterateindex");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgCheckbox checkbox = new TKTDlgCheckbox(label, variable, iterate, iterateindex, rendered);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if ("item".equals(elementName)) {
					TKTDlgItem item = parseDlgItem(parser);
					checkbox.addItem(item);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return checkbox;
			}
			parser.next();
		}

		return checkbox;
	}

	/**
	 * Leaf element: value, label, selected and rendered are read, and anything inside the item is
	 * skipped.
	 */
	private TKTDlgItem parseDlgItem(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String value = parser.getAttributeValue(null, "value");
		String label = parser.getAttributeValue(null, "label");
		String selected = parser.getAttributeValue(null, "selected");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgItem item = new TKTDlgItem(value, label, selected, rendered);

		finishParsingElement(currentElementName, parser);
		return item;
	}

	/**
	 * Builds a menu from its attributes. A content child becomes the menu's content, so with two
	 * content children setTktContent is called twice. Menuitem and separator children are added in
	 * document order.
	 */
	private TKTDlgMenu parseDlgMenu(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String variable = parser.getAttributeValue(null, "variable");
		String iterate = parser.getAttributeValue(null, "iterate");
		String iterateIndex = parser.getAttributeValue(null, "iterateindex");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgMenu menu = new TKTDlgMenu(variable, iterate, iterateIndex, rendered);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if ("content".equals(elementName)) {
					TKTDlgContent tktContent = parseDlgContent(parser);
					menu.setTktContent(tktContent);
				} else if ("menuitem".equals(elementName)) {
					TKTDlgMenuitem menuitem = parseDlgMenuitem(parser);
					menu.addItem(menuitem);
				} else if ("separator".equals(elementName)) {
					String renderedSep = parser.getAttributeValue(null, "rendered");
					// A separator is stored as a menu item with empty value, label, sublabel, icon
					// and sort fields, its own rendered value, and clickable set to "0".
					TKTDlgMenuitem separator = new TKTDlgMenuitem("", "", "", "", "", renderedSep, "0");
					menu.addItem(separator);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return menu;
			}
			parser.next();
		}

		return menu;
	}
	
	/**
	 * Reads the collection attributes under the names c_variable and c_iterate and adds each radio
	 * child. Other children are not dispatched.
	 */
	private TKTDlgCollection parseDlgCollection(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String variable = parser.getAttributeValue(null, "c_variable");
		String iterate = parser.getAttributeValue(null, "c_iterate");
		String rendered = parser.getAttributeValue(null, "rendered");
		// The constructor takes iterate before variable, the reverse of the order in which they
		// are read above.
		TKTDlgCollection collection = new TKTDlgCollection(iterate, variable, rendered);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if ("radio".equals(elementName)) {
					TKTDlgRadio radio = parseDlgRadio(parser);
					collection.addItem(radio);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return collection;
			}
			parser.next();
		}

		return collection;
	}

	/**
	 * Reads seven attributes. clickable stays null when absent, whereas the separator path in
	 * parseDlgMenu passes "0".
	 */
	private TKTDlgMenuitem parseDlgMenuitem(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String value = parser.getAttributeValue(null, "value");
		String label = parser.getAttributeValue(null, "label");
		String sublabel = parser.getAttributeValue(null, "sublabel");
		String icon = parser.getAttributeValue(null, "icon");
		String sortAnpassAnzeige = parser.getAttributeValue(null, "sortAnpassAnzeig");
		String rendered = parser.getAttributeValue(null, "rendered");
		String clickable = parser.getAttributeValue(null, "clickable");
		TKTDlgMenuitem menuitem = new TKTDlgMenuitem(value, label, sublabel, icon, sortAnpassAnzeige, rendered,
				clickable);

		finishParsingElement(currentElementName, parser);
		return menuitem;
	}

	/**
	 * Reads the content attributes, records okoption in _okOption for the next nextscreen, and
	 * stores the element's text, returning on the content end tag. Content nested in a form or
	 * menu also updates _okOption.
	 */
	private TKTDlgContent parseDlgContent(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String okoption = parser.getAttributeValue(null, "okoption");
		String url = parser.getAttributeValue(null, "url");
		String rendered = parser.getAttributeValue(null, "rendered");
		TKTDlgContent content = new TKTDlgContent(okoption, url, rendered);
		// Set even when the attribute is absent, so a content element without okoption clears any
		// value left by an earlier content in the same screen. Example: content okoption="a", then
		// a content without it, then a nextscreen: the nextscreen gets null.
		_okOption = okoption;

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			// setContent is called once per TEXT event inside the element.
			if (parser.getEventType() == XmlResourceParser.TEXT) {
				String contentString = parser.getText();
				content.setContent(contentString);
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return content;
			}
			parser.next();
		}

		return content;
	}

	/**
	 * Reads the alert's six attributes and skips to its end tag.
	 */
	private TKTDlgAlert parseDlgAlert(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String title = parser.getAttributeValue(null, "title");
		String text = parser.getAttributeValue(null, "text");
		String cancelButton = parser.getAttributeValue(null, "cancelButton");
		String okButton = parser.getAttributeValue(null, "okButton");
		String actionButton = parser.getAttributeValue(null, "actionButton");
		String actionurl = parser.getAttributeValue(null, "actionUrl");
		// Argument order differs from the read order: okButton is passed last, after actionButton
		// and actionurl.
		TKTDlgAlert alert = new TKTDlgAlert(title, text, cancelButton, actionButton, actionurl, okButton);

		finishParsingElement(currentElementName, parser);
		return alert;
	}

	/**
	 * Builds a screen's control block. Assign, pick, conditional, subscreen, serverrequest,
	 * authalert, alert, setSortimentIsUpdated and checkSortimentUpdate are appended with
	 * addTktCtrlItem. Nextscreen, return, ticketlist, zonenplan and contactimport go to
	 * setTktCtrlExec instead. Feedcheck, exit, showticket and favorites are matched but produce
	 * nothing. Returns on the control end tag.
	 */
	private TKTDlgControl parseDlgControl(XmlResourceParser parser, Context context)
			throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		TKTDlgControl ctrl = new TKTDlgControl();

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if ("assign".equals(elementName)) {
					TKTDlgAssign tktCtrlAssign = parseDlgAssign(parser);
					ctrl.addTktCtrlItem(tktCtrlAssign);
				} else if ("pick".equals(elementName)) {
					TKTDlgPick tktCtrlPick = parseDlgPick(parser);
					ctrl.addTktCtrlItem(tktCtrlPick);
				} else if ("conditional".equals(elementName)) {
					TKTDlgConditional tktCtrlConditional = parseDlgConditional(parser);
					ctrl.addTktCtrlItem(tktCtrlConditional);
				} else if ("subscreen".equals(elementName)) {
					TKTDlgSubscreen tktCtrlSubscreen = parseDlgSubscreen(parser);
					ctrl.addTktCtrlItem(tktCtrlSubscreen);
				} else if ("serverrequest".equals(elementName)) {
					TKTDlgServerrequest tktCtrlServerrequest = parseDlgServerrequest(parser);
					ctrl.addTktCtrlItem(tktCtrlServerrequest);
				} else if ("feedcheck".equals(elementName)) {
				} else if ("authalert".equals(elementName)) {
					// The SSO flag is looked up through TKTVariables at parse time, so the parsed
					// control depends on the flag's value when init runs. Only the exact string
					// "1" counts as on.
					String isSSO = TKTVariables.getValue("$(isSSO)", context);
					boolean boolSSO = "1".equals(isSSO);
					TKTIFControlItems controlItem;
					// With SSO on, the authalert's attributes are not read. A plain alert with the
					// no-password text takes its place, whose OK goes on with the control, and the
					// main loop then steps through the authalert's children and end tag.
					if (boolSSO) {
						controlItem = new TKTDlgAlert(null, context.getString(R.string.sso_no_password), null, null, null, context.getString(R.string.ok));
					} else {
						controlItem = parseDlgAuthalert(parser);
					}
					ctrl.addTktCtrlItem(controlItem);
				} else if ("alert".equals(elementName)) {
					TKTDlgAlert alert = parseDlgAlert(parser);
					ctrl.addTktCtrlItem(alert);
				} else if ("setSortimentIsUpdated".equals(elementName)) {
					// These marker elements carry no attributes and are not consumed. Their end
					// tags pass through the loop with no effect.
					TKTDlgSortimentIsUpdated sortimentUpdated = new TKTDlgSortimentIsUpdated();
					ctrl.addTktCtrlItem(sortimentUpdated);
				} else if ("checkSortimentUpdate".equals(elementName)) {
					TKTDlgSortimentUpdateCheck sortimentUpdateCheck = new TKTDlgSortimentUpdateCheck();
					ctrl.addTktCtrlItem(sortimentUpdateCheck);
				} else if ("nextscreen".equals(elementName)) {
					// parseDlgNextscreen also takes over the current _okOption and clears it.
					TKTDlgNextscreen tktCtrlNextscreen = parseDlgNextscreen(parser);
					ctrl.setTktCtrlExec(tktCtrlNextscreen);
				} else if ("exit".equals(elementName)) {
				} else if ("return".equals(elementName)) {
					// Return and ticketlist have no attributes and are not consumed. The loop
					// walks past their end tags.
					TKTDlgReturn tktDlgReturn = new TKTDlgReturn();
					ctrl.setTktCtrlExec(tktDlgReturn);
				} else if ("showticket".equals(elementName)) {
				} else if ("ticketlist".equals(elementName)) {
					TKTDlgTktList tktDlgTktList = new TKTDlgTktList();
					ctrl.setTktCtrlExec(tktDlgTktList);
				} else if ("favorites".equals(elementName)) {
				} else if ("zonenplan".equals(elementName)) {
					// Zonenplan and contactimport read their attributes in place without moving
					// the parser.
					String alias = parser.getAttributeValue(null, "alias");
					TKTDlgZoneMap tktDlgZoneMap = new TKTDlgZoneMap(alias);
					ctrl.setTktCtrlExec(tktDlgZoneMap);
				} else if ("contactimport".equals(elementName)) {
					String nameVar = parser.getAttributeValue(null, "nameVar");
					String vornameVar = parser.getAttributeValue(null, "vornameVar");
					String geburtstagVar = parser.getAttributeValue(null, "geburtsdatumVar");
					TKTDlgContactImport contactImport = new TKTDlgContactImport(nameVar, vornameVar, geburtstagVar);
					ctrl.setTktCtrlExec(contactImport);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return ctrl;
			}
			// This next() also steps into the children of elements that are not consumed. So
			// assign or alert tags wrapped in an ignored element such as feedcheck are still added
			// to the control.
			parser.next();
		}

		return ctrl;
	}

	/**
	 * Reads the pick's five attributes and skips to its end tag.
	 */
	private TKTDlgPick parseDlgPick(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String variable = parser.getAttributeValue(null, "variable");
		String iterate = parser.getAttributeValue(null, "iterate");
		String search = parser.getAttributeValue(null, "search");
		String refattr = parser.getAttributeValue(null, "refattr");
		String result = parser.getAttributeValue(null, "result");
		TKTDlgPick pick = new TKTDlgPick(variable, iterate, search, refattr, result);

		finishParsingElement(currentElementName, parser);
		return pick;
	}

	/**
	 * Reads the request attributes, with the vertragsnummer attribute passed as the contract
	 * argument. The element's text is stored as the request data, with setRequestdata called once
	 * per TEXT event. Returns on the serverrequest end tag.
	 */
	private TKTDlgServerrequest parseDlgServerrequest(XmlResourceParser parser) throws XmlPullParserException,
			IOException {
		String currentElementName = parser.getName();
		String urlextension = parser.getAttributeValue(null, "urlextension");
		String username = parser.getAttributeValue(null, "username");
		String password = parser.getAttributeValue(null, "password");
		String contract = parser.getAttributeValue(null, "vertragsnummer");
		String abortable = parser.getAttributeValue(null, "abortable");
		TKTDlgServerrequest serverrequest = new TKTDlgServerrequest(urlextension, username, password, contract,
				abortable);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.TEXT) {
				String requestdata = parser.getText();
				serverrequest.setRequestdata(requestdata);
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return serverrequest;
			}
			parser.next();
		}

		return serverrequest;
	}

	/**
	 * Reads screenid and replaceLastUiScreenByUi, then skips to the subscreen end tag.
	 */
	private TKTDlgSubscreen parseDlgSubscreen(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String screenID = parser.getAttributeValue(null, "screenid");
		String replaceId = parser.getAttributeValue(null, "replaceLastUiScreenByUi");
		TKTDlgSubscreen subscreen = new TKTDlgSubscreen(screenID, replaceId);

		finishParsingElement(currentElementName, parser);
		return subscreen;
	}

	/**
	 * Builds a nextscreen target from screenid and replaceLastUiScreenByUi. At its end tag it
	 * receives the pending okoption from the last content parsed and clears it, so only the first
	 * nextscreen after a content gets the value. Example: content okoption="x", then two
	 * nextscreen elements: the first gets "x", the second null.
	 */
	private TKTDlgNextscreen parseDlgNextscreen(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String screenID = parser.getAttributeValue(null, "screenid");
		String replaceId = parser.getAttributeValue(null, "replaceLastUiScreenByUi");
		TKTDlgNextscreen nextscreen = new TKTDlgNextscreen(screenID, replaceId);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.END_TAG) {
				String tagName = parser.getName();
				if (currentElementName.equals(tagName)) {
					// When <nextscreen ...> </nextscreen> end tag is reached, return element
					nextscreen.setOkOption(_okOption);
					// Cleared so a later nextscreen, in this control or in a conditional, does not
					// reuse the same okoption.
					_okOption = null;
					return nextscreen;
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return nextscreen;
			}
			parser.next();
		}

		return nextscreen;
	}

	/**
	 * Builds one conditional. Term, operand, not and func children go to setExpr, and every other
	 * recognised child goes to setExecution. Here authalert is parsed from its attributes without
	 * checking the SSO flag, unlike in parseDlgControl. Feedcheck, exit, showticket and favorites
	 * are matched but ignored. Returns on the conditional end tag.
	 */
	private TKTDlgConditional parseDlgConditional(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		TKTDlgConditional tktCtrlConditional = new TKTDlgConditional();

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				// Expressions are:
				if ("term".equals(elementName)) {
					TKTDlgTerm expr = parseDlgTerm(parser);
					tktCtrlConditional.setExpr(expr);
				} else if ("operand".equals(elementName)) {
					TKTDlgOperand expr = parseDlgOperand(parser);
					tktCtrlConditional.setExpr(expr);
				} else if ("not".equals(elementName)) {
					TKTDlgNot expr = parseDlgNot(parser);
					tktCtrlConditional.setExpr(expr);
				} else if ("func".equals(elementName)) {
					TKTDlgFunc expr = parseDlgFunc(parser);
					tktCtrlConditional.setExpr(expr);
				}

				// Executions are:
				else if ("assign".equals(elementName)) {
					TKTDlgAssign exec = parseDlgAssign(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("pick".equals(elementName)) {
					TKTDlgPick exec = parseDlgPick(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("serverrequest".equals(elementName)) {
					TKTDlgServerrequest exec = parseDlgServerrequest(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("nextscreen".equals(elementName)) {
					TKTIFConditionalExec exec = parseDlgNextscreen(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("alert".equals(elementName)) {
					TKTIFConditionalExec exec = parseDlgAlert(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("authalert".equals(elementName)) {
					TKTIFConditionalExec exec = parseDlgAuthalert(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("feedcheck".equals(elementName)) {
				} else if ("subscreen".equals(elementName)) {
					TKTDlgSubscreen exec = parseDlgSubscreen(parser);
					tktCtrlConditional.setExecution(exec);
				} else if ("return".equals(elementName)) {
					TKTDlgReturn exec = new TKTDlgReturn();
					tktCtrlConditional.setExecution(exec);
				} else if ("exit".equals(elementName)) {
				} else if ("showticket".equals(elementName)) {
				} else if ("ticketlist".equals(elementName)) {
					TKTDlgTktList exec = new TKTDlgTktList();
					tktCtrlConditional.setExecution(exec);
				} else if ("favorites".equals(elementName)) {
				} else if ("setSortimentDescription".equals(elementName)) {
					// The forValue attribute is read as the description key; the element is not
					// consumed.
					String key = parser.getAttributeValue(null, "forValue");
					TKTDlgSortimentDescription sortimentDesrc = new TKTDlgSortimentDescription(key);
					tktCtrlConditional.setExecution(sortimentDesrc);
				} else if ("zonenplan".equals(elementName)) {
					String alias = parser.getAttributeValue(null, "alias");
					TKTDlgZoneMap tktDlgZoneMap = new TKTDlgZoneMap(alias);
					tktCtrlConditional.setExecution(tktDlgZoneMap);
				} else if ("contactimport".equals(elementName)) {
					String nameVar = parser.getAttributeValue(null, "nameVar");
					String vornameVar = parser.getAttributeValue(null, "vornameVar");
					String geburtstagVar = parser.getAttributeValue(null, "geburtsdatumVar");
					TKTDlgContactImport contactImport = new TKTDlgContactImport(nameVar, vornameVar, geburtstagVar);
					tktCtrlConditional.setExecution(contactImport);
				} else if ("setSortimentIsUpdated".equals(elementName)) {
					TKTDlgSortimentIsUpdated sortimentUpdated = new TKTDlgSortimentIsUpdated();
					tktCtrlConditional.setExecution(sortimentUpdated);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return tktCtrlConditional;
			}
			parser.next();
		}

		return tktCtrlConditional;
	}

	/**
	 * Parses an expression tree recursively. Each term, operand, not or func child is added with
	 * addExpr, so a term can hold several sub-expressions. A nested term returns on its own end
	 * tag before the outer loop continues, which keeps the name-only end-tag check working for
	 * nesting.
	 */
	private TKTDlgTerm parseDlgTerm(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String operator = parser.getAttributeValue(null, "operator");
		TKTDlgTerm term = new TKTDlgTerm(operator);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				// Expressions are:
				if ("term".equals(elementName)) {
					TKTDlgTerm expr = parseDlgTerm(parser);
					term.addExpr(expr);
				} else if ("operand".equals(elementName)) {
					TKTDlgOperand expr = parseDlgOperand(parser);
					term.addExpr(expr);
				} else if ("not".equals(elementName)) {
					TKTDlgNot expr = parseDlgNot(parser);
					term.addExpr(expr);
				} else if ("func".equals(elementName)) {
					TKTDlgFunc expr = parseDlgFunc(parser);
					term.addExpr(expr);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return term;
			}
			parser.next();
		}

		return term;
	}

	/**
	 * Function expression: the operation attribute goes to the constructor and format goes to
	 * setFormat. Each expression child is passed to setExpr, whereas a term adds each one.
	 */
	private TKTDlgFunc parseDlgFunc(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String operation = parser.getAttributeValue(null, "operation");
		String format = parser.getAttributeValue(null, "format");
		TKTDlgFunc func = new TKTDlgFunc(operation);
		func.setFormat(format);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				// Expressions are:
				if ("term".equals(elementName)) {
					TKTDlgTerm expr = parseDlgTerm(parser);
					func.setExpr(expr);
				} else if ("operand".equals(elementName)) {
					TKTDlgOperand expr = parseDlgOperand(parser);
					func.setExpr(expr);
				} else if ("not".equals(elementName)) {
					TKTDlgNot expr = parseDlgNot(parser);
					func.setExpr(expr);
				} else if ("func".equals(elementName)) {
					TKTDlgFunc expr = parseDlgFunc(parser);
					func.setExpr(expr);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return func;
			}
			parser.next();
		}

		return func;
	}

	/**
	 * Negation: accepts term, operand and func children through setExpr. A not child is not among
	 * the dispatched names.
	 */
	private TKTDlgNot parseDlgNot(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		TKTDlgNot not = new TKTDlgNot();

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				// Expressions are:
				if ("term".equals(elementName)) {
					TKTDlgTerm expr = parseDlgTerm(parser);
					not.setExpr(expr);
				} else if ("operand".equals(elementName)) {
					TKTDlgOperand expr = parseDlgOperand(parser);
					not.setExpr(expr);
				} else if ("func".equals(elementName)) {
					TKTDlgFunc expr = parseDlgFunc(parser);
					not.setExpr(expr);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return not;
			}
			parser.next();
		}

		return not;
	}

	/**
	 * Assignment to the variable attribute. Each expression child among term, operand, not and
	 * func is passed to setExpr.
	 */
	private TKTDlgAssign parseDlgAssign(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String variable = parser.getAttributeValue(null, "variable");
		TKTDlgAssign tktCtrlAssign = new TKTDlgAssign(variable);

		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				// Expressions are:
				if ("term".equals(elementName)) {
					TKTDlgTerm expr = parseDlgTerm(parser);
					tktCtrlAssign.setExpr(expr);
				} else if ("operand".equals(elementName)) {
					TKTDlgOperand expr = parseDlgOperand(parser);
					tktCtrlAssign.setExpr(expr);
				} else if ("not".equals(elementName)) {
					TKTDlgNot expr = parseDlgNot(parser);
					tktCtrlAssign.setExpr(expr);
				} else if ("func".equals(elementName)) {
					TKTDlgFunc expr = parseDlgFunc(parser);
					tktCtrlAssign.setExpr(expr);
				}
			} else if (isEndTagFor(currentElementName, parser)) {
				// When end tag is reached, return elements
				return tktCtrlAssign;
			}
			parser.next();
		}

		return tktCtrlAssign;
	}

	/**
	 * Leaf expression holding the value attribute; anything inside it is skipped.
	 */
	private TKTDlgOperand parseDlgOperand(XmlResourceParser parser) throws XmlPullParserException, IOException {
		String currentElementName = parser.getName();
		String value = parser.getAttributeValue(null, "value");
		TKTDlgOperand operand = new TKTDlgOperand(value);

		finishParsingElement(currentElementName, parser);
		return operand;
	}

	/**
	 * Public helper that reads forward from the parser's current position to the first start tag
	 * named element. It returns the named attribute's value, or null if either the element or the
	 * attribute is absent. On a normal return it has closed the parser, found or not, so the
	 * parser must not be used afterwards. Uses no field of this class.
	 */
	public String getAttributeFromElement(XmlResourceParser parser, String element, String attribute)
			throws XmlPullParserException, IOException {
		String returnValue = null;
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			// Continue until the end of the document is reached
			if (parser.getEventType() == XmlResourceParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals(element)) {
					returnValue = parser.getAttributeValue(null, attribute);
					break;
				}
			}
			parser.next();
		}
		parser.close();
		return returnValue;
	}

	/**
	 * Copies thirteen fixed attributes of the dialogtree element into a new map. Every key is
	 * present, and an attribute missing from the XML is stored as a null value. The parser is not
	 * moved.
	 */
	private HashMap<String, String> parseRootAtributes(XmlResourceParser parser) {
		HashMap<String, String> rootAtributes = new HashMap<String, String>();
		rootAtributes.put("versionid", parser.getAttributeValue(null, "versionid"));
		rootAtributes.put("startscreen", parser.getAttributeValue(null, "startscreen"));
		rootAtributes.put("errorscreen", parser.getAttributeValue(null, "errorscreen"));
		rootAtributes.put("buyconscreen", parser.getAttributeValue(null, "buyconscreen"));
		rootAtributes.put("buyresscreen", parser.getAttributeValue(null, "buyresscreen"));
		rootAtributes.put("buyfavscreen", parser.getAttributeValue(null, "buyfavscreen"));
		rootAtributes.put("ticketupdate", parser.getAttributeValue(null, "ticketupdate"));
		rootAtributes.put("historyscreen", parser.getAttributeValue(null, "historyscreen"));
		rootAtributes.put("showagbscreen", parser.getAttributeValue(null, "showagbscreen"));
		rootAtributes.put("buyinappscreen", parser.getAttributeValue(null, "buyinappscreen"));
		rootAtributes.put("promoinappscreen", parser.getAttributeValue(null, "promoinappscreen"));
		rootAtributes.put("ssologinscreen", parser.getAttributeValue(null, "ssologinscreen"));
		rootAtributes.put("buysparscreen", parser.getAttributeValue(null, "buysparscreen"));
		return rootAtributes;
	}

	/**
	 * Matches by name only, with no depth count. It relies on same-named nested elements being
	 * consumed by recursive calls before the outer loop sees their end tags.
	 */
	private boolean isEndTagFor(String currentElementName, XmlResourceParser parser) throws XmlPullParserException {
		// True when the parser is at the end tag of the given element
		boolean isEndTag = false;

		// A null name never matches, which keeps equals from being called on null.
		if (currentElementName == null) {
			isEndTag = false;
		} else if (parser.getEventType() == XmlResourceParser.END_TAG) {
			String parsedElement = parser.getName();
			if (currentElementName.equals(parsedElement)) {
				isEndTag = true;
			}
		}
		return isEndTag;
	}

	/**
	 * Skips to the end tag of the element the parser started on, ignoring children and text, and
	 * leaves the parser on that end tag so the caller's next() moves past it. Matching is by name
	 * only, so an element handled this way must not contain a descendant of the same name, whose
	 * end tag would stop the skip early. At END_DOCUMENT it returns without a match.
	 */
	private void finishParsingElement(String currentElementName, XmlResourceParser parser)
			throws XmlPullParserException, IOException {
		// Moves off the start tag first. A self-closing element such as <operand value="1"/>
		// yields its END_TAG right here.
		parser.next();
		while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlResourceParser.END_TAG) {
				String parsedElement = parser.getName();
				if (currentElementName.equals(parsedElement)) {
					// When end tag is reached, escape text processing loop. data in child elements is already parsed, not text handled
					break;
				}
			}
			parser.next();
		}

	}
}
