/*
 * Root of the teaser XML: strict = false lets Simple XML skip unknown content, and inline = true
 * reads teaser elements placed directly under the root into the list.
 */
package ch.sbb.mobile.android.lib.teaser;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@SuppressWarnings({"ArrayListSetSynchronization", "unused"})
@Root(name = "ghettoBoxTeasers", strict = false)
public class TeaserList {
    @ElementList(entry = "teaser", inline = true, required = false)
    ArrayList<TeaserElement> teaserList = new ArrayList<TeaserElement>();

    @Attribute(required = false)
    String lang;

    public String getLang() {
        return lang;
    }

    public List<TeaserElement> getTeaserList() {
        return teaserList;
    }
}
