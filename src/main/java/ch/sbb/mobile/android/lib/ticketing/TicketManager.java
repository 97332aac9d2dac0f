/*
 * Stores, loads and deletes ticket and favorite objects through DataManager. Each ticket is kept
 * under TICKET_PREFIX plus its ID, and each favorite under FAVORITE_PREFIX plus its code after
 * StationQuery.reduce and space removal. The listing methods get every stored file name from
 * DataManager, keep those with one prefix, strip it and load the matching objects, so the prefix
 * alone tells tickets from favorites. saveTickets writes a whole batch and also passes each
 * ticket's favorite to FavoritesJourneyDatabase. The two comparators order tickets by numeric sort
 * value, highest first.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.content.Context;

import ch.sbb.mobile.android.lib.com.SBBServiceException;
import ch.sbb.mobile.android.lib.favorites.FavoritesJourneyDatabase;
import ch.sbb.mobile.android.lib.soap.FTListview;
import ch.sbb.mobile.android.lib.soap.FTListviewLightSortWrapper;
import ch.sbb.mobile.android.lib.soap.FTTicket;
import ch.sbb.mobile.android.lib.soap.FTTicketData;
import ch.sbb.mobile.android.lib.soap.FTTicketFavorit;
import ch.sbb.mobile.android.lib.timetable.station.StationQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketManager {

	public static final String TICKET_PREFIX = "ticket_";
	public static final String FAVORITE_PREFIX = "favorite_";
	
	/**
	 * Sorts descending by the sort string parsed as an int: sorts "3" and "7" give 7 - 3 = 4, so
	 * the "7" ticket comes first. A non-numeric sort, a null ticket or null ticket data yields 0,
	 * so such entries count as equal to any other.
	 */
	private static Comparator<FTTicket> ticketComparator = new Comparator<FTTicket>() {
		public int compare(FTTicket ticketOne, FTTicket ticketTwo) {
			int result = 0;
			try {
				int sortOne = Integer.parseInt(ticketOne.getTicketData()
						.getSort());
				int sortTwo = Integer.parseInt(ticketTwo.getTicketData()
						.getSort());
				result = sortTwo - sortOne;
			} catch (NumberFormatException nfe) {
			} catch (NullPointerException npe) {
			}

			return result;
		}
	};

	/**
	 * Same descending order as ticketComparator, on the sort string already copied into the
	 * wrapper.
	 */
	private static Comparator<FTListviewLightSortWrapper> ticketListViewComparator = new Comparator<FTListviewLightSortWrapper>() {
		public int compare(FTListviewLightSortWrapper ticketOne,
				FTListviewLightSortWrapper ticketTwo) {
			int result = 0;
			try {
				int sortOne = Integer.parseInt(ticketOne.getSort());
				int sortTwo = Integer.parseInt(ticketTwo.getSort());
				result = sortTwo - sortOne;
			} catch (NumberFormatException nfe) {
			} catch (NullPointerException npe) {
			}

			return result;
		}
	};
	
	/**
	 * Saves a single ticket
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void saveTicketObject(String key, FTTicket data,Context c) throws FileNotFoundException, IOException {
		DataManager.saveObjectData(TICKET_PREFIX+key, data,false, c);
	}

	/**
	 * Saves one favorite
	 * @return true if the favorite was saved
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean saveFavoriteObject(String code, FTTicketFavorit data,Context c) throws FileNotFoundException, IOException {
		boolean saved = false;
		// A null code saves nothing and returns false; the key is built exactly as in
		// getFavoritObject, so the two must change together.
		if(code!=null) {
			String filename = FAVORITE_PREFIX+StationQuery.reduce(code).replace(" ", "");
			DataManager.saveObjectData(filename,data,false,c);
			saved = true;
		}
		return saved;
	}

	/**
	 * Saves the Tickets 
	 * @return the result of the last favorite save
	 */
	public static boolean saveTickets(List<FTTicket> tickets, Context c) {
		boolean favoriteSaved = false;
		if(tickets != null) {
			// Each ticket has its own try block, so an exception from one ticket is printed and
			// the loop goes on with the next.
			for(FTTicket ticket:tickets) {
				try {
					TicketManager.saveTicketObject(ticket.getTicketID(),ticket, c);
					if(ticket.getTicketFavorit()!=null) {
						// Overwrites earlier results: if the last favorite has a null code the
						// batch returns false even when earlier favorites were saved, and a
						// throwing save leaves the previous value.
						favoriteSaved = TicketManager.saveFavoriteObject(ticket.getTicketFavorit().getCode(),ticket.getTicketFavorit(), c);
						FTListview lv = ticket.getTicketFavorit().getListview();
						// Runs after the favorite file is written, and also when the code is null.
						FavoritesJourneyDatabase.getInstance(c).insertFavoriteTicket(lv.getMainline(), lv.getSubline(), lv.getInfoline(), ticket.getTicketFavorit().getCode());
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return favoriteSaved;
	}
	
	/**
	 * Remove unwanted tickets
	 */
	public static void deleteTicketDatas(List<String>deleteTicketIDs,Context context) {
		if(deleteTicketIDs!=null) {
			for(String ticketDelete:deleteTicketIDs) {
				TicketManager.deleteTicketData(ticketDelete,context);
			}
		}
	}
	
	/**
	 * Returns the stored ticket data as string
	 * @throws SBBServiceException
	 */
	public static String getTicketData(String key,Context c) throws SBBServiceException {
		String data = null;
		String filename=TICKET_PREFIX+key;
		data = DataManager.loadData(filename,c);
		return data;
	}
	
	/**
	 * Reads a stored ticket object from disk
	 */
	public static FTTicket getTicketObject(String key,Context c) {
		String compositeKey = TICKET_PREFIX+key;
		// The cast assumes an FTTicket under this key; the result can be null, which
		// getAllTicketsListview checks for.
		return (FTTicket)DataManager.loadObject(compositeKey, false, c);
	}
	
	/**
	 * Reads a stored favorite object from disk
	 */
	public static FTTicketFavorit getFavoritObject(String code,Context c) {
		String compositeKey = FAVORITE_PREFIX+StationQuery.reduce(code).replace(" ", "");
		return (FTTicketFavorit)DataManager.loadObject(compositeKey, false, c);
	}

	
	
	/**
	 * Reads all Ticket IDs
	 */
	public static List<String> getAllTicketIDs(Context c) {
		List<String> ticketIDs = new ArrayList<String>();
		List<String> filenames = DataManager.getAllFilenames(c);
		
		for(String filename:filenames) {
			if(filename.startsWith(TICKET_PREFIX)) {
				// replaceFirst takes a regular expression, and "ticket_" has no special
				// characters, so "ticket_123" becomes "123".
				ticketIDs.add(filename.replaceFirst(TICKET_PREFIX, ""));
			}
		}
		return ticketIDs;
	}
	

	public static FTTicket getFirstTicket(Context c) {
		// Every ticket file is loaded, null results included; after sorting, index 0 holds the
		// highest sort value.
		List<FTTicket> ticketList = new ArrayList<FTTicket>();
		List<String> filenames = DataManager.getAllFilenames(c);

		for (String filename : filenames) {
			if (filename.startsWith(TICKET_PREFIX)) {
				String ticketId=filename.replaceFirst(TICKET_PREFIX,"");
				ticketList.add(TicketManager.getTicketObject(ticketId,c));
			}
		}

		Collections.sort(ticketList, ticketComparator);
		FTTicket ticket = null;
		// With no ticket files the result is null, which TicketViewerFragment shows as the
		// no-tickets case.
		if (!ticketList.isEmpty()) {
			ticket = ticketList.get(0);
		}
		return ticket;
	}
	
	/**
	 * Reads all Tickets 
	 */
	public static ArrayList<FTListviewLightSortWrapper> getAllTicketsListview(Context c) {
		ArrayList<FTListviewLightSortWrapper> ticketList = new ArrayList<FTListviewLightSortWrapper>();
		List<String> filenames = DataManager.getAllFilenames(c);
		
		for(String filename:filenames) {
			if(filename.startsWith(TICKET_PREFIX)) {
				String ticketId=filename.replaceFirst(TICKET_PREFIX,"");
				// An unreadable file makes getTicketObject's result null; such tickets are skipped.
				FTTicket stored = TicketManager.getTicketObject(ticketId,c);
				if(stored == null) {
					continue;
				}
				FTTicketData ticket = stored.getTicketData();
				ticketList.add(new FTListviewLightSortWrapper(ticket.getListview(),ticket.getSort()));
			}
		}
		Collections.sort(ticketList, ticketListViewComparator);
		return ticketList;
	}
	
	
	/**
	 * Reads and returns the list views of all favorites
	 * @param c Context
	 * @return the favorite list views
	 */
	public static ArrayList<FTListview> getAllFavorites(Context c) {
		ArrayList<FTListview> favListviews = new ArrayList<FTListview>();
		List<String> filenames = DataManager.getAllFilenames(c);
		
		for(String filename:filenames) {
			if(filename.startsWith(FAVORITE_PREFIX)) {
				// The stripped name goes back through getFavoritObject, which applies reduce and
				// space removal to it again before loading.
				favListviews.add(TicketManager.getFavoritObject(filename.replaceFirst(FAVORITE_PREFIX,""),c).getListview());
			}
		}
		return favListviews;
	}
	
	


	/**
	 * Deletes a single ticketData
	 */
	public static void deleteTicketData(String key, Context c) {
		String filenameWithExt = TICKET_PREFIX+key;
		DataManager.deleteData(filenameWithExt,c);
	}

	/**
	 * Deletes a single favoritData
	 */
	public static void deleteTicketFavorite(String tktID, Context c) {
		// Unlike saveFavoriteObject, the argument is appended without reduce or space removal, so
		// callers must pass the already reduced key.
		String filenameWithExt = FAVORITE_PREFIX+tktID;
		DataManager.deleteData(filenameWithExt,c);
	}

	/**
	 * Deletes all tickets 
	 * @param c Context
	 */
	public static void deleteAllTicketData(Context c) {
		// Only the ticket prefix is given, so favorite files are left in place.
		DataManager.deleteAllDataWithPrefix(TICKET_PREFIX,c);
	}
	
	
	/**
	 * Returns whether any ticket is stored
	 */
	public static boolean hasTicketDataInMemory(Context c) {
		boolean hasData = false;
		List<String> filenames = DataManager.getAllFilenames(c);

		for (String filename : filenames) {
			if (filename.startsWith(TICKET_PREFIX)) {
				hasData = true;
				break;
			}
		}

		return hasData;
	}
	

	
}
