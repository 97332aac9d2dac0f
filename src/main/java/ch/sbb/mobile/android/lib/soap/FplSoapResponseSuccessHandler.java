package ch.sbb.mobile.android.lib.soap;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Behandlung der XML Reponse Elemente des Services. Wird aufgerufen, wenn kein fachlicher Fehler aufgetreten ist. Es wird eine Map zurückgeliefert die wie
 * folgt aufgebaut ist. <li>ID => Verbindungs ID (welche vorher an den Service geschickt wurde) <li>PreisInfo => Enthält die Preisinformation zu dieser
 * Verbindungsnummer.
 */
public class FplSoapResponseSuccessHandler extends DefaultHandler {

	/**
	 * This map stays null until the first complete preisinfo element arrives, so callers must
	 * check for null.
	 */
	private HashMap<String, PreisInfo> returnElement = null;
	private boolean insideReturnBlock = false;
	private String currentId;

	public HashMap<String, PreisInfo> getPreisInfoMap() {
		return returnElement;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {

		if ("return".equalsIgnoreCase(localName)) {
			insideReturnBlock = true;
		} else if ("fahrplanpreis".equalsIgnoreCase(localName) && insideReturnBlock) {
			// The con_id of the enclosing fahrplanpreis element keys the entry for the preisinfo
			// element that follows.
			currentId = attributes.getValue("con_id");
		} else if ("preisinfo".equalsIgnoreCase(localName) && insideReturnBlock) {

			double preis = 0.0;
			String preisStr = attributes.getValue("preis");
			String type = attributes.getValue("typ");
			String info = attributes.getValue("info");
			if (preisStr != null) {
				try {
					// If preis is missing or cannot be parsed, the entry still gets stored with
					// price 0.0, which has4004 then reads as no price.
					preis = Double.parseDouble(preisStr);
				} catch (NumberFormatException e) {
					Log.e("FplSoapResponseSuccessHandler", e.getMessage());
				}
			}
			// A preisinfo element without info or without a preceding con_id is dropped.
			if (currentId != null && info != null) {
				if (returnElement == null) {
					returnElement = new HashMap<String, PreisInfo>();
				}
				PreisInfo preisInfo = returnElement.get(currentId);
				if (preisInfo == null) {
					preisInfo = new PreisInfo(currentId);
					returnElement.put(currentId, preisInfo);
				}

				// Only these two types are stored; any other typ still creates an empty entry for
				// the id.
				if ("ART125".equals(type)) {
					preisInfo.setPreis125(preis);
					preisInfo.setInfo125(info);
				} else if ("ART4004".equals(type)) {
					preisInfo.setPreis4004(preis);
					preisInfo.setInfo4004(info);
				}
			}

			// Clearing the id means only the first preisinfo after each fahrplanpreis is kept;
			// later ones lack an id and are skipped.
			currentId = null; // das currentID nicht mehr benötigt
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// Element endet mit
		if ("return".equalsIgnoreCase(localName)) {
			insideReturnBlock = false;
			// Closing return calls endDocument directly; any later elements are still parsed but
			// ignored because the flag is false.
			endDocument();
		}
	}
}
