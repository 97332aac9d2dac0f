/*
 * Serializable holder for one ticket from a ticket update, filled by the SOAP success handler: its
 * id, plus ticket data and a favourite that stay null unless their elements were present.
 */
package ch.sbb.mobile.android.lib.soap;

import java.io.Serializable;

public class FTTicket implements Serializable{
	
	
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 8803498107372913508L;
	private String ticketID;
	private FTTicketData ticketData;
	private FTTicketFavorit ticketFavorit;
	
	public FTTicket(String ticketID) {
		setTicketID(ticketID);
	}

	public void setTicketID(String ticketID) {
		this.ticketID = ticketID;
	}
	public String getTicketID() {
		return ticketID;
	}

	public void setTicketData(FTTicketData ticketData) {
		this.ticketData=ticketData;
	}
	public FTTicketData getTicketData() {
		return ticketData;
	}
	
	public void setTicketFavorit(FTTicketFavorit ticketFavorit) {
		this.ticketFavorit=ticketFavorit;
	}
	public FTTicketFavorit getTicketFavorit() {
		return ticketFavorit;
	}
	
}
