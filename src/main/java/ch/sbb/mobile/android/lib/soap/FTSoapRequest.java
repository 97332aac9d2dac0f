/*
 * Wraps SoapRequest for ticketing calls. sendSoapRequest builds an iddata block describing the
 * device, the app, the stored tickets and the store objects, and exposes it as the screen variable
 * "_" while variables in the request text are resolved. It then sends the request with an optional
 * SSO session header. A success and a failure SAX handler parse the response; parsed variable data
 * is merged into TKTVariables, and an update block saves and deletes tickets and store data. The
 * outcome is returned as a RequestResult, and getErrorMsg and addedFavorite read state left by the
 * last call.
 */
package ch.sbb.mobile.android.lib.soap;

import android.content.Context;
import android.util.Log;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.soap.SoapRequest.RequestResult;
import ch.sbb.mobile.android.lib.ticketing.DataManager;
import ch.sbb.mobile.android.lib.ticketing.StoreManager;
import ch.sbb.mobile.android.lib.ticketing.TKTVarDaten;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketManager;
import ch.sbb.mobile.android.lib.ticketing.util.SsoSessionPing;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;
import ch.sbb.mobile.android.lib.util.compat.DisplaySizeUtil;
import ch.sbb.mobile.android.lib.util.compat.RotationUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/*
 * This class needs to configured at AndroidManifest.xml
 * <uses-permission android:name="android.permission.INTERNET"></uses-permission>
 */
public class FTSoapRequest {

  public static final String  BEMERKUNG_EMPTY = "<bemerkung></bemerkung>";
  /**
   * Name of the screen variable that carries the iddata XML; it exists only while sendSoapRequest
   * runs, which removes it before returning.
   */
  private static final String IDDATA_VAR      = "_";

  private final SoapRequest   soapRequest;
  /**
   * Set from TicketManager.saveTickets in handleUpdateBlock and not reset per call, so a request
   * without an update block keeps the previous value.
   */
  private boolean             favoriteAdded   = false;

  /**
   * Constructor
   * 
   * @param urlextension the url extension
   */
  public FTSoapRequest(final String urlextension, final String username, final String password,
      final Context context) {
    _ctx = context;
    soapRequest = new SoapRequest(urlextension, username, password, context);
  }

  /**
   * Method used to send the soap request
   * 
   * @param soapcontent the soap content
   * @return <code>RequestResult</code> result of the soap request
   */
  public RequestResult sendSoapRequest(final String soapcontent) {
    // add iddata variable
    TKTVariables.addScreenVariable(IDDATA_VAR, getIDData(_ctx));

    // resolve variables in the request content
    final String soapcontentToSend = TKTVariables.getValue(soapcontent, _ctx);

    // handle requests
    final FTSoapResponseSuccessHandler successHandler = new FTSoapResponseSuccessHandler();
    final FTSoapResponseFailureHandler failureHandler = new FTSoapResponseFailureHandler();

    // send the SSO session id along if there is one
    String sessionId = SsoSessionPing.getSessionId();
	// isSSO comes from the $(isSSO) variable; the header is sent only when that is true and a
	// non-empty session id exists.
	boolean isSSO = TKTUtils.isExpressionTrue( TKTVariables.getValue( "$(isSSO)", _ctx ) );
    HashMap<String, String> headers = null;
	if (isSSO && sessionId.length() > 0) {
      headers = new HashMap<String, String>();
      headers.put("X-Session-Id", sessionId);
	}

    RequestResult errorType = soapRequest.sendSoapRequest(soapcontentToSend, headers, successHandler, failureHandler);
	// Starts from SoapRequest's message; only the internal-server-error and update branches below
	// overwrite it.
	errorMsg = soapRequest.getErrorMsg();
	
    // In SSO mode, the first X-Session-Id response header, matched case-insensitively, replaces
    // the stored session id, so the next request sends the new one.
    if (isSSO) {
		Header[] recvHeaders = soapRequest.getHeaders();
        if (recvHeaders != null) {
			for (Header header : recvHeaders) {
				if ("X-Session-Id".equalsIgnoreCase(header.getName())) {
					SsoSessionPing.setSessionId(header.getValue());
					break;
				}
			}
		}
    }

	// A server error with parsed fault detail stays an internal server error with code 303;
	// without detail it is reported as a connection error with code 304.
	if( errorType.equals( RequestResult.ERROR_INTERNAL_SERVER ) )
	{
      final TKTVarDaten varDaten = failureHandler.getRootTKTVar();
      if( varDaten != null ) {
        TKTVariables.addScreenVarDaten(varDaten);
        errorMsg = String.format(_ctx.getString(R.string.errorServerConnectionGeneral), "303");
        errorType = RequestResult.ERROR_INTERNAL_SERVER;
      } else {
	      errorMsg = String.format(_ctx.getString(R.string.errorServerConnectionGeneral), "304");
      	errorType = RequestResult.ERROR_CONNECTION;
      }
    } else if( errorType.equals( RequestResult.SUCCESS ) )
    {
	  // Variables from the success body are merged into the screen variable space before any
	  // update block is applied.
	  if (successHandler.getRootTKTVar() != null) {
        final TKTVarDaten varDaten = successHandler.getRootTKTVar();
        TKTVariables.addScreenVarDaten(varDaten);
      }

      if (successHandler.getUpdateElement() != null) {
    	  //direktupdate
        try {
            final UpdateElement updateElement = successHandler.getUpdateElement();

            errorType = handleUpdateBlock( updateElement, _ctx );

            // is update verfuegbar?
            if( RequestResult.UPDATE_VERFUEGBAR.equals( errorType ) ) {
              errorMsg = updateElement.getUpdateVerfuegbarMessage();
            }

            // calculate received ticket notification
            if (successHandler.getUpdateElement().getTickets() != null
                && successHandler.getUpdateElement().getTickets().size() > 0) {
              // Runs after handleUpdateBlock has saved the new tickets, so the list passed to the
              // notification includes them.
              final List<FTListviewLightSortWrapper> tktList = TicketManager.getAllTicketsListview(_ctx);
              TKTUtils.showAvailableTicketsNotification(tktList, _ctx);
            }
        }
        catch(final Exception e) {
          // Any exception from applying the update or building the notification turns the result
          // into ERROR_UNKNOWN, with the exception's message in the general error text.
          errorMsg = String.format(_ctx.getString(R.string.errorServerConnectionGeneral), e.getMessage());	// $codepro.audit.disable logExceptions
          errorType = RequestResult.ERROR_UNKNOWN;
        }
      }
    }

    // remove iddata variable
    TKTVariables.deleteScreenVariable(IDDATA_VAR);
    return errorType;
  }

  private RequestResult handleUpdateBlock(final UpdateElement updateElement, Context ctx) throws FileNotFoundException, IOException {
	  	// Store saves and deletes both run before the reload check, so one reload covers both
	  	// kinds of change.
	  	boolean storeDataSaved = StoreManager.saveStoreDatas(updateElement.getStoreUpdate(), ctx);
		boolean storeDataDeleted = StoreManager.deleteStoreDatas(updateElement.getDeleteStoreIDs(), ctx);
	    if( Log.isLoggable( "sbbmobile", Log.DEBUG ) )
			Log.v("SOAP", "StoreDataSaved: " + storeDataSaved + "; storeDataDeleted: " + storeDataDeleted);

		// ws request: ctrl
		if( storeDataDeleted || storeDataSaved ) {
		    // reload store data into text var space
		    TKTVariables.clearStoreData();
		    // Runs only when something in the store changed, and after clearStoreData, so
		    // unchanged store data is not reloaded.
		    StoreManager.loadStoreDatasIntoVariableSpace( ctx );
		}

		// save updates
		favoriteAdded = TicketManager.saveTickets(updateElement.getTickets(), _ctx);
        TicketManager.deleteTicketDatas(updateElement.getDeleteTicketIDs(), ctx);
        // The stored date is read back by getIDData as lastservercheckdate on the next request;
        // the result then ranks a required update above an available one, and both above plain
        // success.
        DataManager.saveData("LASTSERVERREQUEST", updateElement.getLastservercheckdate(), ctx);

        // is update notwendig?
        return updateElement.isUpdateNotwendig() ? RequestResult.UPDATE_NOTWENDIG : updateElement.isUpdateVerfuegbar() ? RequestResult.UPDATE_VERFUEGBAR : RequestResult.SUCCESS;
  }
  
  /**
   * Method used to get the error message
   * 
   * @return String the error message
   */
  public String getErrorMsg() {
    return errorMsg;
  }

  /**
   * Method used to get if a favorite have been added
   * 
   * @return boolean added a favorite
   */
  public boolean addedFavorite() {
    return favoriteAdded;
  }

  /* ####################################################################################################################################### */
  /* [SUB-METHODS] */
  /* ####################################################################################################################################### */
  /**
   * Method used to build the iddata content from the current device and app state
   */
  private String getIDData(Context ctx) {

    final String DEVICE_NAME = EnvironmentUtil.getAndroidVersion(ctx, true);
    final String LASTSERVERCHECKDATE = DataManager.loadData("LASTSERVERREQUEST", ctx);

    // calculate screen resolution
    String DISPLAY_X = "";
    String DISPLAY_Y = "";
	// Portrait reports width then height; otherwise the two are swapped, so getWidth 1920 and
	// getHeight 1080 give x="1080" y="1920".
	if (RotationUtil.isPortrait(ctx)) {
		DISPLAY_X = String.valueOf(DisplaySizeUtil.getWidth(ctx));
		DISPLAY_Y = String.valueOf(DisplaySizeUtil.getHeight(ctx));
	} else {
		DISPLAY_X = String.valueOf(DisplaySizeUtil.getHeight(ctx));
		DISPLAY_Y = String.valueOf(DisplaySizeUtil.getWidth(ctx));
	}

    // calculate list of ticketids
    final StringBuffer ticketIDsBuffer = new StringBuffer("");
    // Each stored ticket id becomes an empty ticket element, so the request lists the tickets the
    // device already holds.
    for (final String ticketID : TicketManager.getAllTicketIDs(ctx)) {
      ticketIDsBuffer.append("<ticket id=\"" + ticketID + "\"/>");
    }

    // calculate list of store id's
    final StringBuffer storeIDsBuffer = new StringBuffer("");
    for (final String storeID : StoreManager.getAllStoreIDs(ctx)) {
        storeIDsBuffer.append("<object id=\"" + storeID + "\"/>");
    }

    // calculate accessid optional
    StringBuffer accessidElem = new StringBuffer("");
    final String accessid = TKTVariables.getValue("$(_inapp.iddata.accessid)", ctx);
    // The accessID element is added only for a non-blank access id, with the app id as its info
    // attribute.
    if( !TKTUtils.isBlank( accessid ) ) {
      final String appid = TKTVariables.getValue("$(_inapp.iddata.appid)", ctx);
      accessidElem.append("<accessID id=\"").append(accessid).append("\" info=\"").append(appid).append("\"/>");
    }

    // remove variables
    TKTVariables.deleteScreenVariable("_inapp.iddata.appid");
    TKTVariables.deleteScreenVariable("_inapp.iddata.accessid");

    final String appver = EnvironmentUtil.getVersionName(ctx);
    // Produces two sibling elements, iddata and requestInfo, rather than one root; requestInfo
    // always ends with an empty bemerkung element.
    return "<iddata lastservercheckdate=\"" + LASTSERVERCHECKDATE + "\">"
          + "<appver id=\"" + appver + "\"/>"
          + "<dlg id=\"" + TKTVariables.getValue("{versionid}", _ctx) + "\"/>"
          + "<lang key=\"" + _ctx.getString(R.string.lang) + "\"/>"
          + ticketIDsBuffer.toString() + storeIDsBuffer.toString()
          + "<device name=\"" + DEVICE_NAME + "\"/>"
          + "<display x=\"" + DISPLAY_X + "\" y=\"" + DISPLAY_Y + "\"/>"
          + "</iddata>"
          + "<requestInfo name=\"ANDROID\" kanal=\"MOBILE\">" + accessidElem.toString() + "<bemerkung></bemerkung>" + "</requestInfo>"; 
  }
  private final Context _ctx;
  /**
   * Replaced on every sendSoapRequest call and empty until the first one.
   */
  private String errorMsg    = "";

}
