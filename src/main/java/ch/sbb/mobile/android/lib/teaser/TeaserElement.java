/*
 * One teaser entry as parsed by Simple XML; every attribute and element is optional and kept as a
 * raw string until TeaserService copies it into a TeaserModel.
 */
package ch.sbb.mobile.android.lib.teaser;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@SuppressWarnings("UnusedDeclaration")
public class TeaserElement {
    @Attribute(required = false)
    String name;

    @Element(required = false)
    String title;

    @Element(required = false)
    String linkMobileApp;

    @Element(required = false)
    String offTime;

    @Element(required = false)
    String onTime;

    @Element(required = false)
    String textMobileApp;

}
