/*
 * Serializable content of one ticket: the sort attribute, a list view, copy and text view strings
 * and a list of extra views. The SOAP success handler sets these as the matching elements close.
 */
package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FTTicketData implements Serializable{

	private static final long serialVersionUID = -1089392262064358294L;

	/**
	 * sort attribute as read from ticketdata; may be null.
	 */
	private String sort;
	private FTListview listview;
	private String copyview;
	private String textview;
	private List<FTTicketExtraview> extraviews;
	
	public FTTicketData(String sort) {
		setSort(sort);
	}
	
	public void setSort(String sort) {
		this.sort=sort;
	}
	public String getSort() {
		return sort;
	}
	
	public void setListview(FTListview listview) {
		this.listview=listview;
	}
	public FTListview getListview() {
		return listview;
	}
	
	public void setCopyview(String copyview) {
		this.copyview=copyview;
	}
	public String getCopyview() {
		return copyview;
	}
	
	public void setTextview(String textview) {
		this.textview=textview;
	}
	public String getTextview() {
		return textview;
	}
	
	/**
	 * Creates the list on first use and keeps the insertion order.
	 */
	public void addExtraviews(FTTicketExtraview extraview) {
		if(extraviews==null) {
			extraviews=new ArrayList<FTTicketExtraview>();
		}
		extraviews.add(extraview);
	}
	/**
	 * Returns null, not an empty list, when nothing was added, and returns the internal list
	 * itself.
	 */
	public List<FTTicketExtraview> getExtraviews() {
		return extraviews;
	}
	
}
