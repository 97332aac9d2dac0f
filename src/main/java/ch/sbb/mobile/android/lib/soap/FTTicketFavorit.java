/*
 * Serializable favourite attached to a ticket, with its list view, text view and the favdata
 * subtree rebuilt as an XML string by the SOAP success handler.
 */
package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;

public class FTTicketFavorit implements Serializable {

	private static final long serialVersionUID = 7836354576759447156L;

	/**
	 * The code attribute, or the creation time in milliseconds when the attribute is missing.
	 */
	private String code;
	private FTListview listview;
	private String textview;
	/**
	 * Escaped XML of the whole favdata element, including its opening and closing tags.
	 */
	private String favXML;
	
	public FTTicketFavorit(String code) {
		setCode(code);
	}
	
	public void setCode(String code) {
		this.code=code;
	}
	public String getCode() {
		return code;
	}
	
	public void setListview(FTListview listview) {
		this.listview=listview;
	}
	public FTListview getListview() {
		return listview;
	}
	
	public void setTextview(String textview) {
		this.textview=textview;
	}
	public String getTextview() {
		return textview;
	}
	
	public void setFavXML(String favXML) {
		this.favXML=favXML;
	}
	public String getFavXML() {
		return favXML;
	}
	
	
}
