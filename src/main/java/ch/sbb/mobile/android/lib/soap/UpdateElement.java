/*
 * Result of an update check. It carries the server time and last check date, ticket and store IDs
 * to delete, ticket and store payloads keyed by ID, update-availability strings and parsed
 * tickets. Each collection is created lazily on the first add, so its getter returns null until
 * then and afterwards returns the live collection.
 */
package ch.sbb.mobile.android.lib.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateElement {
	private String servertime;
	/**
	 * Starts as "" and the setter never stores null or empty, so the getter never returns null.
	 */
	private String lastservercheckdate = "";
	private List<String> deleteTicketIDs;
	private Map<String, String> ticketUpdate;
	private Map<String, String> storeUpdate;
	private List<String> deleteStoreIDs;
	private String dlgupdate;
	private String updateVerfuegbar;
	private String updateVerfuegbarMessage;
	private String updateNotwendig;
	private List<FTTicket> tickets;

	public UpdateElement(String servertime, String lastservercheckdate) {

		setServertime(servertime);
		setLastservercheckdate(lastservercheckdate);

	}

	public void setServertime(String servertime) {
		this.servertime = servertime;
	}

	public String getServertime() {
		return this.servertime;
	}

	/**
	 * A null or empty argument is ignored and the previous value is kept. For example, passing ""
	 * after "x" leaves "x".
	 */
	public void setLastservercheckdate(String lastservercheckdate) {
		if (lastservercheckdate != null && lastservercheckdate.length() > 0)
			this.lastservercheckdate = lastservercheckdate;
	}

	public String getLastservercheckdate() {
		return this.lastservercheckdate;
	}

	public void addDeleteTicketID(String deleteTicketID) {
		if (deleteTicketIDs == null) {
			deleteTicketIDs = new ArrayList<String>();
		}
		deleteTicketIDs.add(deleteTicketID);

	}

	/**
	 * Returns null if addDeleteTicketID was never called.
	 */
	public List<String> getDeleteTicketIDs() {
		return deleteTicketIDs;
	}

	/**
	 * A repeated ID replaces the earlier value, because HashMap.put overwrites.
	 */
	public void addTicketUpdate(String id, String ticketValue) {
		if (ticketUpdate == null) {
			ticketUpdate = new HashMap<String, String>();
		}
		ticketUpdate.put(id, ticketValue);
	}

	public Map<String, String> getTicketUpdate() {
		return ticketUpdate;
	}

	public void addStoreUpdate(String id, String storeValue) {
		if (storeUpdate == null) {
			storeUpdate = new HashMap<String, String>();
		}
		storeUpdate.put(id, storeValue);
	}

	public Map<String, String> getStoreUpdate() {
		return storeUpdate;
	}

	public void addDeleteStoreID(String deleteStoreID) {
		if (deleteStoreIDs == null) {
			deleteStoreIDs = new ArrayList<String>();
		}
		deleteStoreIDs.add(deleteStoreID);
	}

	public List<String> getDeleteStoreIDs() {
		return deleteStoreIDs;
	}

	public void setDlgupdate(String dlgupdate) {
		this.dlgupdate = dlgupdate;
	}

	public String getDlgupdate() {
		return dlgupdate;
	}

	public void setUpdateVerfuegbar(String updateVerfuegbar) {
		this.updateVerfuegbar = updateVerfuegbar;
	}

	/**
	 * Only the exact string "0" gives false; "1", "" or "no" all give true. setUpdateVerfuegbar
	 * must be called first, because calling equals on a null field throws a NullPointerException.
	 */
	public boolean isUpdateVerfuegbar() {
		if (updateVerfuegbar.equals("0")) {
			return false;
		}
		return true;
	}

	public String getUpdateVerfuegbarMessage() {
		return this.updateVerfuegbarMessage;
	}

	public void setUpdateVerfuegbarMessage(String updateVerfuegbarMessage) {
		this.updateVerfuegbarMessage = updateVerfuegbarMessage;
	}

	public void setUpdateNotwendig(String updateNotwendig) {
		this.updateNotwendig = updateNotwendig;
	}

	/**
	 * Only the exact string "1" gives true; "true" or " 1" give false. setUpdateNotwendig must be
	 * called first, for the same NullPointerException reason.
	 */
	public boolean isUpdateNotwendig() {
		if (updateNotwendig.equals("1")) {
			return true;
		}
		return false;
	}

	public void addTicket( FTTicket ticket ) {
		if (tickets == null) {
			tickets = new ArrayList<FTTicket>();
		}
		tickets.add( ticket );
	}

	public List<FTTicket> getTickets() {
		return tickets;
	}
}
