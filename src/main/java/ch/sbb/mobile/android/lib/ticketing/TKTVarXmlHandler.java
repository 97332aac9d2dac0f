/*
 * Builds a variable tree from XML through SAX callbacks. A stack holds the open elements, and the
 * first start tag pushes an extra root node that stays at the bottom. Each element becomes a new
 * entry in its parent's list under the element name, attributes become child entries holding their
 * values, and collected text becomes an element's value when it closes. getRootTKTVar is meant for
 * after parsing, when only that root is left.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser for a basic XML Document to TKTVarDaten.
 * 
 */
public class TKTVarXmlHandler extends DefaultHandler {

	private static final String TAG = "TKTVarXmlHandler";
	private Stack<TKTVarDatenContent> mVarDatenContentStack = new Stack<TKTVarDatenContent>();
	private StringBuilder mValue = new StringBuilder("");

	public TKTVarXmlHandler() {
	}

	public String getCharacters() {
		return mValue.toString();
	}

	public void resetCharacters() {
		mValue.setLength(0);
	}

	/**
	 * For <r><a x="1">v</a></r> it returns a map with r, whose entry holds a with value v and a
	 * child x with value 1. If the stack does not hold exactly the root, it returns null.
	 */
	public TKTVarDaten getRootTKTVar() {
		TKTVarDaten tktVarDaten = null;

		// XML ist zu Ende geparst.
		// nur noch ein Item im Stack, namlich das oberste, das sogenannte
		// Root-Item, was alle VarDateninhalte beinhaltet
		if (mVarDatenContentStack.size() == 1 && mVarDatenContentStack.peek() != null) {

			TKTVarDatenContent tktVarDatenContent = mVarDatenContentStack.peek();
			if (tktVarDatenContent != null) {
				tktVarDaten = tktVarDatenContent.getVarDaten();

				if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
					Log.d(TAG, tktVarDaten.toString());
				}
			}
		} else {
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.e(TAG, "Parsing not correctly finished. Stack Size is: " + mVarDatenContentStack.size());
			}

		}

		return tktVarDaten;

	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// The root is created lazily so the first real element has a parent with a map to join.
		if (mVarDatenContentStack.empty()) {
			TKTVarDatenContent rootVarDatenContent = new TKTVarDatenContent();
			rootVarDatenContent.setVarDaten(new TKTVarDaten());
			mVarDatenContentStack.push(rootVarDatenContent);
		}

		TKTVarDatenContent parent = mVarDatenContentStack.peek();
		TKTVarDatenContent localNode = createNode(localName, attributes, parent);
		mVarDatenContentStack.push(localNode);
		resetCharacters();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mValue.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		TKTVarDatenContent localNode = mVarDatenContentStack.pop();

		// Text is collected anew at each element start, so a parent's value holds only text after
		// its last child.
		if (mValue.length() > 0) {
			// Empty text leaves the value null rather than an empty string.
			localNode.setValue(mValue.toString());
		}
		resetCharacters();

	}

	public TKTVarDatenContent createNode(String localName, Attributes attributes, TKTVarDatenContent parent) {

		// Create Node
		TKTVarDaten localNodes = parent.getVarDaten();
		if (localNodes == null) {
			localNodes = new TKTVarDaten();
			parent.setVarDaten(localNodes);
		}

		// Repeated sibling elements with the same name are appended to one list, so the second <a>
		// under a parent becomes entry 1 of a.
		List<TKTVarDatenContent> nodeList = localNodes.get(localName);
		if (nodeList == null) {
			nodeList = new ArrayList<TKTVarDatenContent>();

			// Add node to parent.
			localNodes.put(localName, nodeList);
		}

		TKTVarDatenContent localNode = new TKTVarDatenContent();
		nodeList.add(localNode);

		// Check Attributes
		for (int i = 0; i < attributes.getLength(); i++) {

			// Create Node
			String attributeName = attributes.getLocalName(i);
			String attribteValue = attributes.getValue(i);
			TKTVarDatenContent attributeValueNode = new TKTVarDatenContent();
			attributeValueNode.setValue(attribteValue);

			// Add Node to nodelist
			TKTVarDaten childNodes = localNode.getVarDaten();
			if (childNodes == null) {
				childNodes = new TKTVarDaten();
				localNode.setVarDaten(childNodes);
			}

			List<TKTVarDatenContent> attributeList = childNodes.get(attributeName);
			if (attributeList == null) {
				attributeList = new ArrayList<TKTVarDatenContent>();
				childNodes.put(attributeName, attributeList);
			}
			attributeList.add(attributeValueNode);
			childNodes.put(attributeName, attributeList);

		}

		return localNode;
	}
}
