/*
 * Describes the notice XML that AppUpdateInfoService reads with the Simple XML Persister. The root
 * is a lenient msg element with an optional title and text, optional string attributes for active,
 * blocked state and version, and a btns list of url and title buttons.
 */
package ch.sbb.mobile.android.lib.appupdateinfo;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "msg", strict = false)
public class AppUpdateInfoElement {
	

	    @Element(required = false)
	    String title;

	    @Element(required = false)
	    String text;
	    
	    @Attribute(required = false)
	    String active;
	    
	    @Attribute(required = false)
	    String appBlocked;
	    
	    @Attribute(required = false)
	    String ver;
	    
	    /**
	     * Unlike the other mappings, btns keeps the default required setting, so a message without
	     * it fails to parse.
	     */
	    @ElementList(name = "btns")
	    List<AppUpdateInfoButton> buttons;

	    public static class AppUpdateInfoButton {
	    	
	    	@Attribute(required = false)
		    String url;
	    	
	    	@Attribute(required = false)
		    String title;

	    }

}
