/*
 * Serializable extra view of a ticket. label, type and option come from the extraview attributes,
 * and the image is added later from the element's text.
 */
package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;

public class FTTicketExtraview implements Serializable {
	
	private static final long serialVersionUID = -6977494214045510606L;

	private String label;
	private String type;
	private String option;
	/**
	 * Base64 text from the element body; null until setBase64EncodedImage is called.
	 */
	private String image64;
	
	public FTTicketExtraview(String label, String type, String option) {
		setLabel(label);
		setType(type);
		setOption(option);
	}

	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}

	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}

	public void setOption(String option) {
		this.option = option;
	}
	public String getOption() {
		return option;
	}
	
	public void setBase64EncodedImage(String base64EncodedImageString) {
		image64=base64EncodedImageString;
	}
	public String getImage64() {
		return image64;
	}

}
