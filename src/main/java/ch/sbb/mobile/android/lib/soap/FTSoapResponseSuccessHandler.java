/*
 * Reads a SOAP success response as a SAX handler and turns its update block into an UpdateElement,
 * which callers fetch with getUpdateElement after parsing. On the return tag, the sessionID and
 * ssoSessionIDValid attributes become screen variables. Inside update, ticket updates build
 * FTTicket objects with ticket data, list views, extra views and favourites, while store updates
 * collect deletes and id/text pairs. Boolean flags shared by both callbacks track the current
 * nesting, and each favdata subtree is also copied back into an escaped XML string. Elements of
 * return that come after update has closed are handed to the base handler.
 */
package ch.sbb.mobile.android.lib.soap;

import android.text.TextUtils;

import ch.sbb.mobile.android.lib.ticketing.TKTVarXmlHandler;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;

import java.util.GregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FTSoapResponseSuccessHandler extends TKTVarXmlHandler {
	private boolean _insideReturnBlock=false;
	private boolean _insideUpdateBlock=false;
	/**
	 * Set when update closes and not reset in this class, so only return children after the update
	 * block reach the base handler.
	 */
	private boolean _updateBlockPassed=false;
	/**
	 * Created at the update start tag and null before it, so getUpdateElement returns null for a
	 * response without update.
	 */
	private UpdateElement _updateElement;
	
	private FTTicket _currentTicket=null;
	private boolean _insideTicket=false;
	
	private FTTicketData _currentTicketData=null;
	private boolean _insideTicketData=false;
	
	private FTListview _currentListview=null;

	private FTTicketExtraview _currentExtraview=null;
	
	private FTTicketFavorit _currentTicketFavorit=null;
	private boolean _insideTicketFavorit=false;
	/**
	 * Rebuilt XML of the open favdata subtree; replaced at each favdata start tag and set to null
	 * once stored on the favourite.
	 */
	private StringBuilder _intdataFavorit=new StringBuilder();
	
	/**
	 * While true, none of the structural branches in startElement run, so intdata children end up
	 * only in the favdata copy.
	 */
	private boolean _insideIntdata = false;
	
	/**
	 * id of the open store object, paired with that object's text at its end tag.
	 */
	private String _tmpID="";
	
	private boolean _insideTicketUpdate=false;
	
	
	
	private boolean _insideStoreUpdate;
	
	public UpdateElement getUpdateElement(){
		return _updateElement;
	}
	
	
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		// Copies each start tag inside favdata into the buffer with HTML-encoded attribute values,
		// so a="1&2" is written as a="1&amp;2". The favdata tag itself is written by its own
		// branch below, because this flag is still false when that tag arrives.
		if (_insideTicketFavorit) {
			_intdataFavorit.append("<"+localName);
			for (int i=0;i<attributes.getLength();i++) {
				_intdataFavorit.append(" "+attributes.getLocalName(i)+"=\""+TextUtils.htmlEncode(attributes.getValue(i))+"\"");
			}
			_intdataFavorit.append(">");
		}
		if(!_insideIntdata) { //FTTicketFavoriten-Daten, muessen unveraendert eine Ebene weitergereicht werden
			
			if("return".equalsIgnoreCase(localName)){
				_insideReturnBlock=true;
				// Each attribute is stored only when present, so a missing one leaves any earlier
				// screen variable untouched here.
				if(attributes.getValue("sessionID")!=null)TKTVariables.addScreenVariable("sessionID", attributes.getValue("sessionID"));
				if(attributes.getValue("ssoSessionIDValid")!=null)TKTVariables.addScreenVariable("ssoSessionIDValid", attributes.getValue("ssoSessionIDValid"));
			}
			else if("update".equalsIgnoreCase(localName)){
				_insideUpdateBlock=true;
				// Both attributes are passed as read and may be null.
				_updateElement=new UpdateElement(attributes.getValue("servertime"), attributes.getValue("lastservercheckdate"));
			}
			
			//Ticket-Updates
			else if("ticketupdate".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				_insideTicketUpdate=true;
			}
			else if("delete".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate) {
				_updateElement.addDeleteTicketID(attributes.getValue("id"));
			}
			else if("ticket".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate) {
				// The ticket stays open until its end tag adds it to the update element.
				_currentTicket=new FTTicket(attributes.getValue("id"));
				_insideTicket=true;
			}
			else if("ticketdata".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate && _insideTicket) {
				_currentTicketData=new FTTicketData(attributes.getValue("sort"));
				_insideTicketData=true;
			}
			else if("listview".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate && _insideTicket) {
				// Keyed by the enclosing ticket id; the end tag attaches it to the open ticket
				// data or to the favourite.
				_currentListview=new FTListview(_currentTicket.getTicketID());
			}
			else if("extraview".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate && _insideTicket) {
				String label=attributes.getValue("label");
				String type=attributes.getValue("type");
				String option=attributes.getValue("option");
				_currentExtraview=new FTTicketExtraview(label,type,option);
			}
			else if("favdata".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate && _insideTicket) {
				// Without a code attribute, the favourite's code is the current time in
				// milliseconds and the copy opens with a bare favdata tag; otherwise the code is
				// HTML-encoded into the opening tag.
				String code=attributes.getValue("code");
				_insideTicketFavorit=true;
				_intdataFavorit=null;
				if(code==null) {
					GregorianCalendar cal=new GregorianCalendar();
					_currentTicketFavorit=new FTTicketFavorit(Long.toString(cal.getTimeInMillis()));
					_intdataFavorit=new StringBuilder("<favdata>");
				}
				else {
					_currentTicketFavorit=new FTTicketFavorit(code);
					_intdataFavorit=new StringBuilder("<favdata code=\""+TextUtils.htmlEncode(code)+"\">");
				}
			}
			
			
			else if("intdata".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideTicketUpdate && _insideTicket && _insideTicketFavorit) {
				_insideIntdata=true;
			}
			
			//StoreUpdates
			else if("storeupdate".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				_insideStoreUpdate=true;
			}
			else if("delete".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideStoreUpdate) {
				_updateElement.addDeleteStoreID(attributes.getValue("id"));
			}
			else if("object".equalsIgnoreCase(localName) && _insideUpdateBlock && _insideStoreUpdate) {
				// Only the id is read here; the object's text arrives with its end tag.
				_tmpID=attributes.getValue("id");
			}
			
			//dlgupdate
			else if("dlgupdate".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				_updateElement.setDlgupdate(attributes.getValue("id"));
			}
			
			//Update-Elemente
			else if("appUpdateVerfuegbar".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				String message=attributes.getValue("message");
				_updateElement.setUpdateVerfuegbarMessage(message);
			}
			else if("appUpdateNotwendig".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				// handled in endElement
			}
			
			else if(_insideReturnBlock && _updateBlockPassed) { 
				super.startElement(uri, localName, qName, attributes);
			}
		}
		resetCharacters();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Trimmed text of the closing element, read before the favourite branch resets it.
		String tmpStringVal=getCharacters().toString().trim();	
		
		// Appends the HTML-encoded text and the closing tag to the copy. This also writes the
		// closing favdata tag, because the flag is cleared only further down.
		if (_insideTicketFavorit) {
			_intdataFavorit.append(TextUtils.htmlEncode(tmpStringVal));
			_intdataFavorit.append("</"+localName+">");
			resetCharacters();
		}
		
		// Ends the intdata region, so the following tags are handled structurally again.
		if("intdata".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketFavorit) {
			_insideIntdata=false;
		}
		else if(!_insideIntdata) { 
			if("return".equalsIgnoreCase(localName)){
				_insideReturnBlock=false;
			}
			else if("update".equalsIgnoreCase(localName)){
				// From here on, further return children are forwarded to the base handler.
				_updateBlockPassed=true;
				_insideUpdateBlock=false;
			}
			
			//Ticket-Updates
			else if("ticketupdate".equalsIgnoreCase(localName)) {
				_insideTicketUpdate=false;
			}
			else if("ticket".equalsIgnoreCase(localName) && _insideTicketUpdate) {
				_updateElement.addTicket(_currentTicket);
				_currentTicket=null;
				_insideTicket=false;
			}

			else if("mainline".equalsIgnoreCase(localName) && _insideTicketUpdate) {
				_currentListview.setMainline(tmpStringVal);
			}
			else if ("subline".equalsIgnoreCase(localName) && _insideTicketUpdate) {
				_currentListview.setSubline(tmpStringVal);
			}
			else if ("infoline".equalsIgnoreCase(localName) && _insideTicketUpdate) {
				_currentListview.setInfoline(tmpStringVal);
			}
			else if("listview".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketData) {
				_currentTicketData.setListview(_currentListview);
				_currentListview=null;
			}
			else if("copyview".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketData) {
				_currentTicketData.setCopyview(tmpStringVal);
			}
			else if("textview".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketData) {
				_currentTicketData.setTextview(tmpStringVal);
			}
			else if("extraview".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketData) {
				// The element text is kept as the base64 image, and the view is appended to the
				// ticket data's list.
				_currentExtraview.setBase64EncodedImage(tmpStringVal);
				_currentTicketData.addExtraviews(_currentExtraview);
				_currentExtraview=null;
			}
			
			else if("listview".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketFavorit) {
				_currentTicketFavorit.setListview(_currentListview);
				_currentListview=null;
			}
			else if("textview".equalsIgnoreCase(localName) && _insideTicketUpdate && _insideTicketFavorit) {
				_currentTicketFavorit.setTextview(tmpStringVal);
			}
			
			else if("ticketdata".equalsIgnoreCase(localName) && _insideTicketUpdate) {
				// _currentTicketData is not cleared here; the next ticketdata start tag replaces
				// it.
				_currentTicket.setTicketData(_currentTicketData);
				_insideTicketData=false;
			}
			else if("favdata".equalsIgnoreCase(localName) && _insideTicketUpdate) {
				// The copied XML, which already ends with the closing favdata tag, is stored
				// before the buffer is dropped.
				_currentTicket.setTicketFavorit(_currentTicketFavorit);
				_insideTicketFavorit=false;
				_currentTicketFavorit.setFavXML(_intdataFavorit.toString());
				_intdataFavorit=null;
			}
			
			//stores
			else if("storeupdate".equalsIgnoreCase(localName)) {
				_insideStoreUpdate=false;
			}
			else if ("object".equalsIgnoreCase(localName) && _insideStoreUpdate) {
				// Pairs the id from the start tag with the trimmed element text.
				_updateElement.addStoreUpdate(_tmpID, tmpStringVal);
			}
			
			//Update-Elemente
			else if("appUpdateVerfuegbar".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				// The message came from the start tag attribute; the element text is stored
				// separately here.
				_updateElement.setUpdateVerfuegbar(tmpStringVal);
			}
			else if("appUpdateNotwendig".equalsIgnoreCase(localName) && _insideUpdateBlock) {
				_updateElement.setUpdateNotwendig(tmpStringVal);
			}
			
			
			else if(_insideReturnBlock && _updateBlockPassed) { 
				super.endElement(uri, localName, qName);
			}
		}
	}

}
