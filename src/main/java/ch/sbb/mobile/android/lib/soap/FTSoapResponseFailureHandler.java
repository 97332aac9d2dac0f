package ch.sbb.mobile.android.lib.soap;

import ch.sbb.mobile.android.lib.ticketing.TKTVarXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

// ################################################################################
// Handling of Failure Response
// ################################################################################
public class FTSoapResponseFailureHandler extends TKTVarXmlHandler {

  /* ****************************************************************************** */
  /* [SAX Handler Methods] */
  /* ****************************************************************************** */
  /**
   * Passes on only the elements inside the fault detail element
   */
  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    // Only content inside the fault detail element is passed to the variable handler; everything
    // else in the fault envelope is ignored.
    if ("detail".equalsIgnoreCase(localName)) {
      _insideFailureDetail = true;
    }

    // just store all data inside detail
    if (_insideFailureDetail) {
      super.startElement(uri, localName, qName, attributes);
    }
    // reset character data buffer
    resetCharacters();
  }

  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    // The closing detail tag is still passed on before the flag is cleared, balancing the start
    // tag passed on earlier.
    if (_insideFailureDetail) {
      super.endElement(uri, localName, qName);
    }

    // check for disabled
    if ("detail".equalsIgnoreCase(localName)) {
      _insideFailureDetail = false;
    }
  }

  /* ****************************************************************************** */
  /* [Private Members] */
  /* ****************************************************************************** */
  private boolean _insideFailureDetail = false;
}
