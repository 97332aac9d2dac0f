package ch.sbb.mobile.android.lib.soap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback that collects the text of the elements version, description, gueltigAb, gueltigBis
 * and language into strings. The parser drives startElement, characters and endElement in document
 * order through one shared buffer. The getters are read after parsing and give an empty string for
 * any element that never closed.
 */
public class SortimentAnpassungHandlerSAX extends DefaultHandler {
	/**
	 * The shared text buffer. It is reset only when one of the five known elements opens, so it
	 * collects all character data that follows, including text inside nested unknown elements.
	 */
	private StringBuilder _tmpValue = new StringBuilder("");
	private String _version;
	private String _description;
	private String _gueltigAb;
	private String _gueltigBis;
	public String _lang;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Matching uses localName, so the parser must report local names (namespace-aware); the
		// comparison ignores case, so both "Version" and "VERSION" match.
		if ("version".equalsIgnoreCase(localName)) {
			_tmpValue = new StringBuilder();
		} else if ("description".equalsIgnoreCase(localName)) {
			_tmpValue = new StringBuilder();
		} else if ("gueltigAb".equalsIgnoreCase(localName)) {
			_tmpValue = new StringBuilder();
		} else if ("gueltigBis".equalsIgnoreCase(localName)) {
			_tmpValue = new StringBuilder();
		} else if ("language".equalsIgnoreCase(localName)) {
			_tmpValue = new StringBuilder();
		}
	}

	/**
	 * A parser may split one text node across several calls, so this appends instead of assigning.
	 * For example, "12" and "34" arrive as "1234".
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		_tmpValue.append(ch, start, length);
	}

	/**
	 * If an element occurs more than once, the last closing tag wins and overwrites the earlier
	 * value.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("version".equalsIgnoreCase(localName)) {
			_version = _tmpValue.toString();
		} else if ("description".equalsIgnoreCase(localName)) {
			_description = _tmpValue.toString();
		} else if ("gueltigAb".equalsIgnoreCase(localName)) {
			_gueltigAb = _tmpValue.toString();
		} else if ("gueltigBis".equalsIgnoreCase(localName)) {
			_gueltigBis = _tmpValue.toString();
		} else if ("language".equalsIgnoreCase(localName)) {
			_lang = _tmpValue.toString();
		}
	}

	/**
	 * Callers can tell a missing element from an empty one only by other means, because both
	 * return "".
	 */
	public String getVersion() {
		return _version == null ? "" : _version;
	}

	public String getDescription() {
		return _description == null ? "" : _description;
	}

	public String getGueltigAb() {
		return _gueltigAb == null ? "" : _gueltigAb;
	}

	public String getGueltigBis() {
		return _gueltigBis == null ? "" : _gueltigBis;
	}

	public String getLanguage() {
		return _lang == null ? "" : _lang;
	}
}
