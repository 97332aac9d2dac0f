// Stand-in for Android's platform SAX parser factory: Android's parser reports element local names, the JVM's default
// factory is not namespace aware (localName is ""). This factory gives what Android gives; it is registered through
// the system property javax.xml.parsers.SAXParserFactory for the test and start runs.
package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory platform = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSAXParserFactory() {
        platform.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
        return platform.newSAXParser();
    }

    /**
     * Ignored here, so setNamespaceAware(false) still yields namespace-aware parsers, unlike
     * SAXParserFactory, which stores the flag.
     */
    @Override
    public void setNamespaceAware(boolean awareness) {
        // Android's parser always reports local names.
    }

    @Override
    public boolean isNamespaceAware() {
        return true;
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        platform.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return platform.getFeature(name);
    }
}
