package ch.sbb.mobile.android.lib.com;

import org.xml.sax.SAXException;

/**
 * just a special Exception, which is thrown if the SBBMobile-service object doesn't match with the Java-Programm object (ConnectionPoints,...)
 */
public class InputInvalidException extends SAXException {
	private static final long serialVersionUID = -1762639922362874146L;
	/**
	 * Because it extends SAXException, it can be thrown from handler callbacks and travels through
	 * the parse call.
	 */
	public InputInvalidException(final String string) {
		super(string);
	}
}
