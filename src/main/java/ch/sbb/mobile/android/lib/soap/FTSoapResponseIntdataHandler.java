/*
 * Filters SAX events so that the inherited TKTVarXmlHandler sees only elements nested inside an
 * intdata element, matched by local name ignoring case; the intdata tags themselves and everything
 * outside them are dropped.
 */
package ch.sbb.mobile.android.lib.soap;

import ch.sbb.mobile.android.lib.ticketing.TKTVarXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FTSoapResponseIntdataHandler extends TKTVarXmlHandler {
	private boolean _insideIntdata = false;
	
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if("intdata".equalsIgnoreCase(localName)){
			_insideIntdata = true;
		}
		else if (_insideIntdata) {
			super.startElement(uri, localName, qName, attributes);
		}
		// Runs for every start tag, whether it was forwarded or not.
		resetCharacters();
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if("intdata".equalsIgnoreCase(localName)){
			_insideIntdata = false;
		}
		else if (_insideIntdata) {
			super.endElement(uri, localName, qName);
		}
	}
}
