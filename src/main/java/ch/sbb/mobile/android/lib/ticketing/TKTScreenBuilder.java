/*
 * Turns a launch Intent, or an explicit screen id and type, into a ticketing screen inside an
 * AbstractTicketingFragmentActivity. buildScreen chooses a route from the id, the type and the
 * Intent extras. Most routes first store values in TKTVariables or shared preferences, then call
 * displayScreen with a fixed screen name. displayScreen either hands the name, this builder and
 * the activity to a TKTParseTask when the shared DialogParser is not initialized, or resolves an
 * alias and parses at once and continues in processParsedScreen. That method either starts a
 * TicketingFragment from the screen's items or runs the screen's control logic; the builder also
 * creates the dialogs this flow uses.
 */
package ch.sbb.mobile.android.lib.ticketing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.FTSoapResponseIntdataHandler;
import ch.sbb.mobile.android.lib.soap.FTTicketFavorit;
import ch.sbb.mobile.android.lib.ticketing.dlg.DialogParser;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgAction;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgButton;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTDlgScreen;
import ch.sbb.mobile.android.lib.ticketing.dlg.TKTIFDisplayItem;
import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.GenericDialogFragment;
import ch.sbb.mobile.android.lib.util.InAppUtil;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parcelable so the activity's screen stack can keep and restore it. mDlgScreen is only set once
 * processParsedScreen has run, and getScreenId, processScreenControl and clone dereference it.
 */
public class TKTScreenBuilder implements Parcelable {
	
	private static final String TAG = "TKTScreenBuilder";
	
	/**
	 * Selects which dialog getDialog builds; each constant has its own case there.
	 */
	public enum DialogEnum { NON_DIALOG_ALERT,
							 PROGRESS,
							 UPDATE_NOTWENDIG,
							 UPDATE_VERFUEGBAR};
	
	/**
	 * Title and message for the NON_DIALOG_ALERT dialog; displayNonDialogException sets both
	 * before it calls getDialog, which reads them.
	 */
	String mCurrentNonDialogAlertTitle;
	String mCurrentNonDialogAlertMsg;
	/**
	 * May be null when the id/type constructor is used; several buildScreen branches and clone
	 * test for that.
	 */
	private final Intent mData;
	/**
	 * Empty string when no id was given; any non-empty value overrides the screen type in
	 * buildScreen.
	 */
	private final String mScreenId;
	/**
	 * "NOT_SET" when the Intent carries no type, which matches none of the type branches in
	 * buildScreen.
	 */
	private final String mScreenType;
	/**
	 * Null until processParsedScreen stores the parsed screen.
	 */
	private TKTDlgScreen mDlgScreen;
	/**
	 * Stays -1 until startFragment returns an id for a screen with display items.
	 */
	private int mBackStackId = -1;
	/**
	 * Not written to a parcel nor copied by clone; displayScreen cancels it before starting a new
	 * one, and cancelling the progress dialog cancels it too.
	 */
	TKTParseTask mParseTask;


	/**
	 * A null Intent gives the same defaults as an Intent without the extras: id "" and type
	 * "NOT_SET".
	 */
	public TKTScreenBuilder(Intent data) {
		mData = data;
		mParseTask = null;
		
        if(mData != null){
			if (mData.hasExtra("SCREEN_TO_DISPLAY")) {
				mScreenId = data.getStringExtra("SCREEN_TO_DISPLAY");
			} else {
				mScreenId = "";
			}
			if (mData.hasExtra("SCREEN_TYPE")) {
				mScreenType =  data.getStringExtra("SCREEN_TYPE");
			} else {
				mScreenType = "NOT_SET";
			}
        } else {
        	mScreenId = "";
        	mScreenType = "NOT_SET";
        }
	}

	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one without the
	 * other would misread every later field. The parse task starts out empty.
	 */
	public TKTScreenBuilder(Parcel src) {
		mCurrentNonDialogAlertTitle = src.readString();
		mCurrentNonDialogAlertMsg = src.readString();
		mData = (Intent) src.readParcelable(Intent.class.getClassLoader());
		mScreenId = src.readString();
		mScreenType = src.readString();
		mDlgScreen = src.readParcelable(TKTDlgScreen.class.getClassLoader());
		mBackStackId = src.readInt();
		mParseTask = null;
	}


	/**
	 * No Intent is kept, so buildScreen branches that need extras only apply to builders made from
	 * an Intent.
	 */
	public TKTScreenBuilder(String screenId, String screenType) {
		mScreenId = screenId;
		mScreenType = screenType;
		mData = null;
		mParseTask = null;
	}


	/**
	 * Routing follows a fixed priority: a non-empty id always wins, then the screen types in the
	 * order listed, then the Intent extras xmlhandle, tktFav and the nonDialog pair, and otherwise
	 * the start screen. For example, id "" with type "AGBSCREEN" shows "showagbscreen"; type
	 * "NOT_SET" with a non-empty xmlhandle extra shows "buyconscreen".
	 */
	public void buildScreen(final AbstractTicketingFragmentActivity ticketingActivity) {

		if (mScreenId != null && mScreenId.length() > 0) {
			// explicit screen id from "SCREEN_TO_DISPLAY"
			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
				Log.d(TAG, "build Screen: "+mScreenId);
			}
			displayScreen(mScreenId, ticketingActivity);
			
		} else if ("ERRORSCREEN".equals(mScreenType)) {
			displayErrorScreen(ticketingActivity);
			
		} else if ("AGBSCREEN".equals(mScreenType)) {
			displayShowAgbScreen(ticketingActivity);
			
		} else if ("USERINFOSCREEN".equals(mScreenType)) {
			displayChangeUserInfoScreen(ticketingActivity);
			
		} else if ("TOPSELLERSCREEN".equals(mScreenType)) {
			displayBuyInAppScreen(mData, ticketingActivity);
			
		} else if ("RESERVATIONSCREEN".equals(mScreenType)) {
			displayReservationScreen(mData, ticketingActivity);
			
		} else if ("SPARSCREEN".equals(mScreenType)) {
			// aufruf von Intent in der Data bundle "xmlhandle"
			displaySparScreen(mData, ticketingActivity);
			
		} else if ("PROMOCODESCREEN".equals(mScreenType)) {
			// aufruf von Intent in der Data bundle "promocode"
			displayPromoCodeScreen(mData, ticketingActivity);
			
		} else if ("STARTSCREEN".equals(mScreenType)) {
			displayLoginScreen(mData, ticketingActivity);
			
		} else if ("SSOSCREEN".equals(mScreenType)) {
			displaySsoScreen(mData, ticketingActivity);
			
		} else if ("TICKETUPDATE".equals(mScreenType)) {
			doTicketUpdate(ticketingActivity);
			
		} else if ("HISTORYSCREEN".equals(mScreenType)) {
			displayTicketHistoryScreen(ticketingActivity);
			
		}else if (mData != null && mData.hasExtra("xmlhandle") && mData.getStringExtra("xmlhandle").length() > 0){
            displayFahrplanScreen (mData, ticketingActivity);
            
        }else if (mData != null && mData.hasExtra("tktFav")&& mData.getStringExtra("tktFav").length() > 0){
        	displayFavoriteScreen (mData, ticketingActivity);
        	
        }else if (mData != null && mData.hasExtra("nonDialogTitle") && mData.hasExtra("nonDialogMsg")){
        	String title = mData.getStringExtra("nonDialogTitle");
        	String msg = mData.getStringExtra("nonDialogMsg");
        	displayNonDialogException (title,msg, ticketingActivity);
        } else {
        	if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d(TAG, "Call displayStartScreen()");}
			displayStartScreen(ticketingActivity);
		}
	}

	
	/**
	 * The progress dialog is shown before parsing because parsing may run asynchronously;
	 * processParsedScreen dismisses it only when the screen has display items.
	 */
	private void displayStartScreen(AbstractTicketingFragmentActivity ticketingActivity) {
		// zeige den Ladebildschrim an
		GenericDialogFragment dialog = getDialog(DialogEnum.PROGRESS,ticketingActivity);
		ticketingActivity.showDialog(dialog);
		displayScreen("startscreen", ticketingActivity);
	}

	

	/**
	 * Stores the xmlhandle extra under "_con.xmlurl" before the screen is shown; displaySparScreen
	 * stores it the same way but shows a different screen.
	 */
	private void displayFahrplanScreen(Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
		String url=data.getStringExtra("xmlhandle");
        TKTVariables.addScreenVariable("_con.xmlurl",url);
        displayScreen("buyconscreen", ticketingActivity);
	}
	
	private void displaySparScreen(Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
		String url=data.getStringExtra("xmlhandle");
        TKTVariables.addScreenVariable("_con.xmlurl",url);
		displayScreen("buysparscreen", ticketingActivity);
	}
	
	/**
	 * A non-null result from InAppUtil.handleIntentBuyInApp is an error text, shown as an alert
	 * with an empty title in place of the reservation screen.
	 */
	private void displayReservationScreen(Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
		String errorMessage = InAppUtil.handleIntentBuyInApp(data, false);
		if (errorMessage != null) {
			displayNonDialogException("",errorMessage, ticketingActivity);
		}
		else {
			displayScreen("buyresscreen", ticketingActivity);

		}
	}
	
    /**
     * Looks up the favourite by its code, parses its XML with a SAX reader that has external
     * entities switched off, copies the parsed root variables into TKTVariables and keeps the raw
     * XML as "_favdata_xml". Any exception during lookup or parsing is printed and the flow falls
     * back to the start screen with its progress dialog.
     */
    private void displayFavoriteScreen (Intent data, AbstractTicketingFragmentActivity ticketingActivity){
        try{
        	String code = data.getStringExtra("tktFav");
            FTTicketFavorit fav = TicketManager.getFavoritObject(code, ticketingActivity);
            String favString = fav.getFavXML();
            
	        // read XML data
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // do not resolve external entities
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            
            //set content Handler
            FTSoapResponseIntdataHandler intdataHandler = new FTSoapResponseIntdataHandler();
            xmlReader.setContentHandler(intdataHandler);
            
            InputSource inSrc = new InputSource(new StringReader(favString));
            
            xmlReader.parse(inSrc);
            
            // extract results
            if (intdataHandler.getRootTKTVar() != null){
            	TKTVarDaten varDaten = intdataHandler.getRootTKTVar();
            	TKTVariables.addScreenVarDaten(varDaten);
            }
            
	        // keep the raw favourite XML as a screen variable
            TKTVariables.addScreenVariable("_favdata_xml", favString);

            
            
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d(TAG, "FAVXML: "+favString+"; "+fav.getFavXML());}
            displayScreen("buyfavscreen", ticketingActivity);
        }
        catch(Exception e){
            e.printStackTrace();
            displayStartScreen(ticketingActivity);
        }
    }

    
    private void displayErrorScreen(AbstractTicketingFragmentActivity ticketingActivity) {
		displayScreen("errorscreen", ticketingActivity);
	}

    private void displayChangeUserInfoScreen(AbstractTicketingFragmentActivity ticketingActivity) {
		displayScreen("changeuserinfoscreen", ticketingActivity);
	}

    private void displayShowAgbScreen(AbstractTicketingFragmentActivity ticketingActivity) {
		displayScreen("showagbscreen", ticketingActivity);
	}

    private void doTicketUpdate(AbstractTicketingFragmentActivity ticketingActivity) {
		displayScreen("ticketupdate", ticketingActivity);
	}
    
    private void displayTicketHistoryScreen(AbstractTicketingFragmentActivity ticketingActivity) {
		displayScreen("historyscreen", ticketingActivity);
	}
    
    /**
     * The fields must be set before getDialog runs, since the NON_DIALOG_ALERT case reads them
     * instead of taking parameters.
     */
    private void displayNonDialogException(String aTitle, String aMsg, AbstractTicketingFragmentActivity ticketingActivity) {
		mCurrentNonDialogAlertTitle = aTitle;
    	mCurrentNonDialogAlertMsg = aMsg;
    	GenericDialogFragment dialog = getDialog(DialogEnum.NON_DIALOG_ALERT,ticketingActivity);
		ticketingActivity.showDialog(dialog);
	}
    
    /**
     * Unlike the reservation route this passes true to handleIntentBuyInApp. When the Intent also
     * carries xmlhandle, the timetable screen is shown instead of "buyinappscreen"; here hasExtra
     * alone decides, with no length check.
     */
    private void displayBuyInAppScreen(final Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
		
		// Versuche die Daten aus dem Intent auszulesen
		String errorMessage = InAppUtil.handleIntentBuyInApp(data, true);
		// Fehler beim auslesen
		if (errorMessage != null) {
			displayNonDialogException("",errorMessage, ticketingActivity);
		}
		// Alles OK, zeige Screen an
		else {
			// Wenn ein Fahrplan mitkommt, wird dieser zuerst angezeigt
			if (data.hasExtra("xmlhandle")) {
				displayFahrplanScreen(data,ticketingActivity);
			}
			else {
				displayScreen("buyinappscreen", ticketingActivity);
			}
		}
	}
    
    
    /**
     * The promo code is stored with addSafeScreenVariable; the travel date and time are stored
     * only if DateFormatUtil accepts them, and are dropped silently otherwise. The screen is shown
     * in every case.
     */
    private void displayPromoCodeScreen(Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
    	// Wenn ein promocode mitgegeben wird, nehme diesen in die Variablenliste an    	
    	if (data.hasExtra("promocode")) {
    		TKTVariables.addSafeScreenVariable("_inapp.promocode", data.getStringExtra("promocode"));
    	}
    	if (data.hasExtra("resiedatum")) {
    		String datum = data.getStringExtra("resiedatum");
    		if (DateFormatUtil.isDateValid(datum)) {
    			TKTVariables.addScreenVariable("_inapp.reisedatum", datum);
    		}
    	}
    	if (data.hasExtra("reisezeit")) {
    		String zeit = data.getStringExtra("reisezeit");
    		if (DateFormatUtil.isTimeValid(zeit)) {
    			TKTVariables.addScreenVariable("_inapp.reisezeit", zeit);
    		}
    	}
		displayScreen("promoinappscreen", ticketingActivity);
	}
    
    /**
     * The username is stored first, so it is already in the variables when the start screen is
     * parsed.
     */
    private void displayLoginScreen(Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
    	// Wenn ein benuzername mitgegeben wird, nehme diesen in die Variablenliste an und zeige den Startscreen an
    	if (data.hasExtra("username")) {
    		TKTVariables.addSafeScreenVariable("_inapp.username", data.getStringExtra("username"));
    	}
    	displayStartScreen(ticketingActivity);
	}
    
    /**
     * In the B2B environment the fact that SSO was used is committed to the default preferences at
     * once. The SSO id, customer URL and customer are copied into the screen variables, and the
     * login URL goes into preferences before the SSO login screen is shown.
     */
    private void displaySsoScreen(Intent data, AbstractTicketingFragmentActivity ticketingActivity) {
    	if (EnvironmentUtil.isB2B(ticketingActivity)) {
	    	// Merke, dass SSO verwendet wurde
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ticketingActivity);
	    	prefs.edit().putBoolean("ch.sbb.mobile.android.hasUsedSSO", true).commit();
    	}
    	
        // Lade die Sso-Parameter in die Variablenliste
    	if (data.hasExtra("ssoId")) {
    		TKTVariables.addSafeScreenVariable("ssoID", data.getStringExtra("ssoId"));
    	}
    	if (data.hasExtra("ssoCustomerUrl")) {
    		try {
    			// The customer URL arrives URL-encoded and is decoded as UTF-8; if decoding
    			// throws, an empty value is stored and an error logged.
    			TKTVariables.addSafeScreenVariable("ssoCustomerURL", URLDecoder.decode(data.getStringExtra("ssoCustomerUrl"), "UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			TKTVariables.addScreenVariable("ssoCustomerURL", "");
    			Log.e(TAG, "SSO: Cannot decode url");
    		}
    	}
    	if (data.hasExtra("ssoCustomer")) {
    		TKTVariables.addScreenVariable("ssoCustomer", data.getStringExtra("ssoCustomer"));
    	}
    	
    	// Setze die nötigen Preferences
    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ticketingActivity).edit();
    	
        // Bestimme den korrekten Login-Aufruf
    	if (data.hasExtra("extraSsoLoginurl")) {
    		String stringExtra = mData.getStringExtra("extraSsoLoginurl");
    		try {
	    		// Decoded as UTF-8 before it is saved; if decoding throws, an empty string
	    		// replaces any earlier stored value.
	    		e.putString("ch.sbb.mobile.android.loginUrlSSO", URLDecoder.decode(stringExtra, "UTF-8"));
	    	} catch (UnsupportedEncodingException e1) {
	    		e.putString("ch.sbb.mobile.android.loginUrlSSO", "");
	    		Log.e(TAG, "SSO: Cannot decode url");
	    	}
    	}
    	
    	// Setze die nötigen Preferences
    	e.commit();
    	
        // Bestimme die benötigte Navigation
    	displayScreen("ssologinscreen", ticketingActivity);
	}
    
	
    
    /**
     * Zeigt den Screen an; ist der DialogParser noch nicht initialisiert, wird er in einem AsyncTask geparst.
     */
    private void displayScreen(String name, AbstractTicketingFragmentActivity ticketingActivity) {
    	if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d(TAG, "Display Screen: "+name+" of type "+mScreenType);}

    	// gleichzeitige Tasks deaktivieren
    	if (mParseTask != null) {
    		// Stops an earlier parse still running for this builder before another screen is
    		// requested.
    		mParseTask.cancel(true);
    	}

		DialogParser parser = AbstractTicketingFragmentActivity.getDialogParser();
		String screenName = name;
		
		// 1st check : Is dialogParser initialized
		if (!parser.isInitialized()) {
			// Task als Async weiterlaufen lassen und den Screen parsen.
			mParseTask = new TKTParseTask(screenName, this, ticketingActivity);
			mParseTask.execute();		// Async
		} else {
			// 2nd check : Is there an Alias for the screen -> if yes: parse the Alias, else simple parse the screen
			String parseScreen = parser.getRootAttribute(screenName);
			if (parseScreen == null) {
				parseScreen = screenName;
			}
		
			TKTDlgScreen parsedScrren = parser.getScreen(parseScreen);
            
			processParsedScreen(parsedScrren, ticketingActivity);
		}
    }
    
    
    /**
     * The screen is stored before the null check, so processScreenControl and getScreenId can use
     * it even if the activity was gone. With display items it gets a fresh variable map, the
     * progress dialog is dismissed and a TicketingFragment is started; without items the control
     * logic runs at once.
     */
    public void processParsedScreen(TKTDlgScreen parsedScreen, AbstractTicketingFragmentActivity ticketingActivity) {
    	mDlgScreen = parsedScreen;

    	if (ticketingActivity == null) {
    		if (Log.isLoggable("sbbmobile", Log.ERROR)) {Log.e(TAG, "Activity was null in processParsedScreen");}
    	}
    	else {
    		List<TKTIFDisplayItem> items = parsedScreen.getDisplayItems(ticketingActivity);


    		// check if we got display items (ViewItems for Ticketing Screen)
    		// no UI has to be handled as special case
    		if (items != null && items.size() > 0) {
    			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d(TAG, "Process parsed screen: "+parsedScreen.getId()+" (Items: "+items.size()+" ScreenType :"+mScreenType+") "+parsedScreen.toString());}

    			// create a new Variable Map for neew Screen
    			createNewVariableMapForScreen(parsedScreen.getId());

				ticketingActivity.dismissDialog();
				List<TKTDlgAction> actionItems = parsedScreen.getActionBarItems();
				List<TKTDlgButton> buttonItems = parsedScreen.getButtonbarItems();

				TicketingFragment currentFragment = new TicketingFragment();
				Bundle bundle = new Bundle();
				// The fragment gets its screen, display, action-bar and button-bar items and the
				// screen type only through these bundle keys.
				bundle.putParcelable("bundleScreen", parsedScreen);
				bundle.putParcelableArrayList("displayItems", new ArrayList<TKTIFDisplayItem>(items));
				bundle.putParcelableArrayList("actionItems", new ArrayList<TKTDlgAction>(actionItems));
				bundle.putParcelableArrayList("buttonItems", new ArrayList<TKTDlgButton>(buttonItems));
				bundle.putString("calleeType", mScreenType);
				currentFragment.setArguments(bundle);

				// When checkReplaceScreen reports that the current screen is replaced, the
				// fragment is not added to the back stack; the opposite flag tells
				// putScreenToStack that a replacement happened.
				boolean addToBackStack = !ticketingActivity.checkReplaceScreen(mScreenId, true);
				mBackStackId = ticketingActivity.startFragment(currentFragment, parsedScreen.getId(), addToBackStack, true);
				ticketingActivity.putScreenToStack(true, this, parsedScreen.getBackoption(), !addToBackStack);
    		}
    		// do some control
    		else {
    			if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d(TAG, "Process parsed screen: "+parsedScreen.getId()+" (No UI,  ScreenType :"+mScreenType+") "+parsedScreen.toString());}
    			// "wrap through" noUI Screens
    			ticketingActivity.putScreenToStack(false, this, parsedScreen.getBackoption(), false);
    			processScreenControl(true, ticketingActivity);
    		}
    	}

    }
    
    
    /**
     * With true the control gets a new variable map named "ControlScreen:" plus the screen id, and
     * evaluation restarts at its first index; with false it continues from where the last
     * evaluation stopped, as the "later" button of UPDATE_VERFUEGBAR does.
     */
    public void processScreenControl(boolean startFromFirstIndex, AbstractTicketingFragmentActivity ticketingActivity) {
    	// create a new Variable Map for Screen Control
    	if (startFromFirstIndex) {
    		createNewVariableMapForScreen("ControlScreen:"+mDlgScreen.getId());
    		mDlgScreen.getControl().resetStartIndexToEvaluate();
    	}
    	mDlgScreen.getControl().evaluate(ticketingActivity);
    }
    
    
    private void createNewVariableMapForScreen(String screenId) {
    	TKTVariables.createVariableMapForNewScreen(screenId);
    	if (Log.isLoggable("sbbmobile", Log.DEBUG)) {Log.d(TAG, "Created a new VariableMap for Screen: "+screenId);}
    }
    

    /**
     * Passes a null message, so UPDATE_VERFUEGBAR shows its default text.
     */
    public GenericDialogFragment getDialog(DialogEnum id, final AbstractTicketingFragmentActivity ticketingActivity) {
    	 return getDialog(id,null,ticketingActivity);
    }
    
    /**
     * Each call creates a new builder and fragment. The message is used only by UPDATE_VERFUEGBAR,
     * and only PROGRESS installs a cancel listener; any other value leaves the fragment without a
     * dialog.
     */
    public GenericDialogFragment getDialog(DialogEnum id, String message, final AbstractTicketingFragmentActivity ticketingActivity) {
        DialogInterface.OnCancelListener onCancelListener = null;
    	AlertDialog.Builder aBuilder = new AlertDialog.Builder(ticketingActivity);
    	GenericDialogFragment dialogFragment = new GenericDialogFragment();
    	dialogFragment.setOnCancelListener(onCancelListener);
    	
        switch (id) {
            case NON_DIALOG_ALERT:
        		aBuilder.setMessage(mCurrentNonDialogAlertMsg);
        		aBuilder.setTitle(mCurrentNonDialogAlertTitle);
        		// OK dismisses the alert and returns to the last visible screen, since the
        		// requested screen was not shown.
        		aBuilder.setPositiveButton(ticketingActivity.getString(R.string.ok) , new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				ticketingActivity.dismissDialog();
        				ticketingActivity.goToLastVisibleScreen();
        			}
        		});

        		dialogFragment.setDialog(aBuilder.create());
        		break;

            case PROGRESS:

    			ProgressDialog progressDialog = new ProgressDialog(ticketingActivity);
    			progressDialog.setMessage(ticketingActivity.getString(R.string.loading));

                // Cancelling the loading dialog stops a running parse for this builder and goes
                // back to the last visible screen.
                onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                    	if (mParseTask != null) {
                    		mParseTask.cancel(true);
                    	}
                    	ticketingActivity.goToLastVisibleScreen();
                    }
                };

    	    	dialogFragment.setDialog(progressDialog, true, true);
    	    	dialogFragment.setOnCancelListener(onCancelListener);

    			break;
    			

            case UPDATE_NOTWENDIG:

        		aBuilder.setMessage(ticketingActivity.getString(R.string.updateMsg));
        		aBuilder.setTitle(ticketingActivity.getString(R.string.updateTitle));
        		// The update button opens the store URI; if no activity can handle it, the
        		// NO_MARKET_ERROR dialog is shown instead.
        		aBuilder.setPositiveButton(ticketingActivity.getString(R.string.update) , new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				ticketingActivity.dismissDialog();
        				ticketingActivity.goToLastVisibleScreen();
        				// forwaarding to Market
        				try {
        					Intent intent_rate = new Intent(Intent.ACTION_VIEW, EnvironmentUtil.getStoreUri(ticketingActivity));
        					ticketingActivity.startActivity(intent_rate);
        				}
        				catch(ActivityNotFoundException e) {
        					GenericDialogFragment noMarketDialog = ticketingActivity.getDialog(AbstractTabFragmentActivity.DialogEnum.NO_MARKET_ERROR);
        					ticketingActivity.showDialog(noMarketDialog);
        				}
        			}
        		});

        		// "Later" on a required update only returns to the last visible screen, so the
        		// flow does not go on.
        		aBuilder.setNegativeButton(ticketingActivity.getString(R.string.later_dismiss) , new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				ticketingActivity.dismissDialog();
        				ticketingActivity.goToLastVisibleScreen();
        			}
        		});

        		dialogFragment.setDialog(aBuilder.create());
        		break;
        		
            case UPDATE_VERFUEGBAR:

            	// A caller's message replaces the default text; the title and buttons stay the
            	// same.
            	if (message != null) {
            		aBuilder.setMessage(message);
            	} else {
            		aBuilder.setMessage(ticketingActivity.getString(R.string.updateVerfuegbarMsg));
            	}
        		aBuilder.setTitle(ticketingActivity.getString(R.string.updateTitle));
        		aBuilder.setPositiveButton(ticketingActivity.getString(R.string.update) , new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				ticketingActivity.dismissDialog();
        				ticketingActivity.goToLastVisibleScreen();
        				// forwaarding to Market
        				try {
        					Intent intent_rate = new Intent(Intent.ACTION_VIEW, EnvironmentUtil.getStoreUri(ticketingActivity));
        					ticketingActivity.startActivity(intent_rate);
        				}
        				catch(ActivityNotFoundException e) {
        					GenericDialogFragment noMarketDialog = ticketingActivity.getDialog(AbstractTabFragmentActivity.DialogEnum.NO_MARKET_ERROR);
        					ticketingActivity.showDialog(noMarketDialog);
        				}
        			}
        		});

        		// "Later" on an optional update resumes the control evaluation of the current
        		// screen where it paused.
        		aBuilder.setNegativeButton(ticketingActivity.getString(R.string.later_dismiss) , new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				ticketingActivity.dismissDialog();
        				processScreenControl(false, ticketingActivity);
        			}
        		});

        		dialogFragment.setDialog(aBuilder.create());
        		break;
        		
        	default:
        		break;
        }
    	return dialogFragment;
    }
    
    
    public String getScreenType() {
    	return mScreenType;
    }
    
    /**
     * Returns the id of the parsed screen, which can differ from mScreenId, for instance when an
     * alias was parsed; it needs processParsedScreen to have run.
     */
    public String getScreenId() {
    	return mDlgScreen.getId();
    }
    
    public int getBackStackId() {
    	return mBackStackId;
    }
    
	@Override
    public int describeContents() {
        return 0;
    }

	
	/**
	 * Field order must stay in step with the Parcel constructor; the parse task is not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCurrentNonDialogAlertTitle);
		dest.writeString(mCurrentNonDialogAlertMsg);
		dest.writeParcelable(mData, flags);
		dest.writeString(mScreenId);
		dest.writeString(mScreenType);
		dest.writeParcelable(mDlgScreen, flags);
		dest.writeInt(mBackStackId);
	}
	
	
    public static final Parcelable.Creator<TKTScreenBuilder> CREATOR = new Parcelable.Creator<TKTScreenBuilder>() {
        public TKTScreenBuilder createFromParcel(Parcel in) {
            return new TKTScreenBuilder(in);
        }

        public TKTScreenBuilder[] newArray(int size) {
            return new TKTScreenBuilder[size];
        }
    };
    

    /**
     * With an Intent the id and type are derived again from its extras; otherwise both are copied.
     * The dialog screen is cloned, which needs it to be set, while the parse task starts out empty
     * in the copy.
     */
    public TKTScreenBuilder clone() {
    	TKTScreenBuilder result;
    	if (mData != null) {
    		result = new TKTScreenBuilder(mData);
    	} else {
    		result = new TKTScreenBuilder(mScreenId, mScreenType);
    	}
    	
    	result.mDlgScreen = mDlgScreen.clone();
    	result.mCurrentNonDialogAlertMsg = mCurrentNonDialogAlertMsg;
    	result.mCurrentNonDialogAlertTitle = mCurrentNonDialogAlertTitle;
    	result.mBackStackId = mBackStackId;
    	return result;
    }
    

    /**
     * Shows the id and then the type, e.g. an empty id with type "AGBSCREEN" gives " type:
     * AGBSCREEN".
     */
    public String toString() {
    	StringBuilder str = new StringBuilder(mScreenId);
    	str.append(" type: ").append(mScreenType);
    	return str.toString();
    }
}
