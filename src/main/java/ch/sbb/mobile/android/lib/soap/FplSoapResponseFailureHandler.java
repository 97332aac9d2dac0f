package ch.sbb.mobile.android.lib.soap;

import ch.sbb.mobile.android.lib.ticketing.TKTVarXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Behandlung der XML Reponse Elemente des Services. Wird aufgerufen, wenn bei der Erzeugung ein Fehler entstand. Wir unterscheiden hier keine
 * Fachlicher-Fehler oder Technischer-Fehler sondern packen alles in ein TKTVarDaten. Dies erlaubt uns, dass wir alles an einer Stelle mit den Screenvariablen
 * behandeln.
 * 
 */
public class FplSoapResponseFailureHandler extends TKTVarXmlHandler {

	private boolean _insideFailureDetail = false;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

		// Everything from the first detail element up to its closing tag is passed on to the
		// screen variable parser.
		if ("detail".equalsIgnoreCase(localName)) {
			_insideFailureDetail = true;
		}

		// Wir behandeln erst die Details
		if (_insideFailureDetail) {
			// Wir verwenden die gleich Implementierung wie die Screen-Variable
			super.startElement(namespaceURI, localName, qName, attributes);
		}

		// Reset der Characters FIFO
		resetCharacters();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// Wir behandeln erst die Details
		if (_insideFailureDetail) {
			// Wir verwenden die gleich Implementierung wie die Screen-Variable
			super.endElement(namespaceURI, localName, qName);
		}

		// Element endet mit
		if ("detail".equalsIgnoreCase(localName)) {
			// The flag is cleared only after the closing detail tag itself has been passed to the
			// parent class.
			_insideFailureDetail = false;
		}
	}
}
