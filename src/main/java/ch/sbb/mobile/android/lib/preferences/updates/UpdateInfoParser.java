/*
 * Builds an UpdateInfo from an update-description XML stream with a SAX handler. parse sets this
 * object as the content handler. startElement creates the objects for the updates, update,
 * trafficNetworks, notifications and notification tags, characters gathers text, and endElement
 * stores that text and links each finished object into its parent. The objects under construction
 * live in fields shared by the three callbacks, so nested tags must arrive inside the update
 * element they belong to. Only updates whose client attribute is android or all are kept.
 */
package ch.sbb.mobile.android.lib.preferences.updates;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateInfoParser extends DefaultHandler
{
    /** XML Tags */
    private static final String TAG_UPDATES = "updates";
    private static final String TAG_UPDATE = "update";

    /** XML Tags */
    private static final String TAG_SIZEKB = "sizeKb";
    private static final String TAG_CHECKSUMSHA1 = "checksumSHA1";
    private static final String TAG_URL = "url";

    /** XML Tag */
    private static final String TAG_TRAFFICNETWORKS = "trafficNetworks";
    private static final String TAG_TRAFFICNETWORK = "trafficNetwork";

    /** XML Tag */
    private static final String TAG_NOTIFICATIONS = "notifications";
    private static final String TAG_NOTIFICATION = "notification";

    /** XML STatic Fields */
    public static final String CLIENTID_ANDROID = "android";
    public static final String CLIENTID_ALL = "all";

    private StringBuilder mCurrentText = null;

    private List<String> trafficNetworks = null;
    private UpdateElement update = null;
    private UpdateNotification notification = null;
    private UpdateNotifications notifications = null;
    private UpdateInfo updateInfo = null;

    public UpdateInfo parse(InputStream input)
    {
        try
        {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every tag comparison in the
            // callbacks uses.
            factory.setNamespaceAware(true);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            // external entities are not resolved
            disableFeature(xmlReader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(xmlReader, "http://xml.org/sax/features/external-parameter-entities");
            xmlReader.setContentHandler(this);
            InputSource inSrc = new InputSource(input);
            // Parse XML File
            xmlReader.parse(inSrc);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }

        // Returns null when the stream has no updates element, and returns whatever was built so
        // far when one of the caught exceptions stops parsing.
        return updateInfo;
    }

    /**
     * Turns off a parser feature; parsers not knowing the feature are left as they are.
     */
    private static void disableFeature(XMLReader xmlReader, String feature)
    {
        try
        {
            xmlReader.setFeature(feature, false);
        }
        catch (SAXException e)
        {
            // feature not supported by this parser
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Each start tag discards earlier text, so at an end tag the buffer holds only the text
        // since the most recent start tag, for example "120" for a sizeKb element containing 120.
        mCurrentText = new StringBuilder();

        if (TAG_UPDATES.equals(localName))
        {
            updateInfo = new UpdateInfo();
        }
        else if (TAG_UPDATE.equals(localName))
        {
            String type = attributes.getValue("type");
            String client = attributes.getValue("client");
            String version = attributes.getValue("version");

            // Absent attributes come back from getValue as null and are passed on as they are.
            update = new UpdateElement(type, version, client);
        }
        else if (TAG_SIZEKB.equals(localName))
        {

        }
        else if (TAG_CHECKSUMSHA1.equals(localName))
        {

        }
        else if (TAG_URL.equals(localName))
        {

        }
        else if (TAG_TRAFFICNETWORKS.equals(localName))
        {
            // A new list is made for each trafficNetworks element; each trafficNetwork end tag
            // appends to it.
            trafficNetworks = new ArrayList<String>();
        }
        else if (TAG_TRAFFICNETWORK.equals(localName))
        {

        }

        else if (TAG_NOTIFICATIONS.equals(localName))
        {
            String from = attributes.getValue("from");
            String to = attributes.getValue("to");

            // Replaces the current set; it is attached to the current update only at the
            // notifications end tag.
            notifications = new UpdateNotifications(from, to);
        }
        else if (TAG_NOTIFICATION.equals(localName))
        {
            String lang = attributes.getValue("lang");

            notification = new UpdateNotification(lang);
        }
    }


    @Override
    public void characters(char ch[], int start, int length) throws SAXException
    {
        mCurrentText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (TAG_UPDATES.equals(localName))
        {
            // ignore end-tag
        }
        else if (TAG_UPDATE.equals(localName))
        {
            // if client NOT (android or ALL) -> ignore
            if (update != null && (CLIENTID_ANDROID.equalsIgnoreCase(update.getClient()) || CLIENTID_ALL.equalsIgnoreCase(update.getClient())))
            {
                // equalsIgnoreCase makes client="ANDROID" count as android, while a missing client
                // (null) or one such as "ios" leaves the update out of the result.
                updateInfo.addUpdate(update);
            }
        }
        else if (TAG_SIZEKB.equals(localName))
        {
            // Text-valued child tags are stored on the current update as raw strings, without
            // trimming.
            update.setSizeKb(mCurrentText.toString());
        }
        else if (TAG_CHECKSUMSHA1.equals(localName))
        {
            update.setChecksumSha1(mCurrentText.toString());
        }
        else if (TAG_URL.equals(localName))
        {
            update.setUrl(mCurrentText.toString());
        }
        else if (TAG_TRAFFICNETWORKS.equals(localName))
        {
            // Hands over the list object itself, holding the networks gathered between the two
            // tags.
            update.setTrafficNetworks(trafficNetworks);
        }
        else if (TAG_TRAFFICNETWORK.equals(localName))
        {
            // add text string to current list of trafficNetworks
            trafficNetworks.add(mCurrentText.toString());
        }
        else if (TAG_NOTIFICATION.equals(localName))
        {
            String text = mCurrentText.toString();

            // The text is set at the notification's own end tag, and then the notification joins
            // the set opened by the enclosing notifications element.
            notification.setText(text);

            notifications.addNotification(notification);
        }
        else if (TAG_NOTIFICATIONS.equals(localName))
        {
            // Linking happens at the end tag, so the set is complete when the update receives it.
            update.setNotifications(notifications);
        }
    }
}
