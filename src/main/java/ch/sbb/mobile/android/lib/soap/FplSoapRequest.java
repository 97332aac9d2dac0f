package ch.sbb.mobile.android.lib.soap;

import android.content.Context;

import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.TKTVarDaten;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Klasse zum Umgang mit Soap Calls nach SparplanFiltern. Stellt auch Helfer Methoden für die Reaktionen nach dem Aufruf zur Verfügung.
 */
public class FplSoapRequest {

	private final SoapRequest soapRequest;
	private static final String URL_EXTENSION = "ticketservice/services/ticketPreisAbfragenServiceSOAP";

	// <fplURL> Tag
	private static final String FPLURL = "<fplURL con_id=\"#id#\" url=\"#url#\"/>";

	private String errorMsg = "";
	private SoapRequest.RequestResult errorType = SoapRequest.RequestResult.SUCCESS;

	private HashMap<String, PreisInfo> preisInfo;

	private final Context _ctx;

	public FplSoapRequest(Context context) {
		_ctx = context;
		String baseUrl = "";
		if ("test".equals(EnvironmentUtil.getEnvironmentName(context))) {
			// In the test environment only the first fastrack base URL is used, so this request
			// never falls back to another endpoint.
			baseUrl = EnvironmentUtil.getFastrackBaseUrl(context)[0] + "/mct/ft/" + URL_EXTENSION;
		} else {
			baseUrl = EnvironmentUtil.getSparplanBaseUrl(context);
		}
		// The single-URL constructor leaves the extension empty, so baseUrl must already be the
		// full service address.
		soapRequest = new SoapRequest(baseUrl, context);
	}

	/**
	 * Sendet eine Anfrage mit Verbindungen an den SOAP Service, welcher dann Preisauskünfte dazu liefert. true bei Erfolg, sonst false.
	 * 
	 * @param connections
	 */
	public boolean sendSoapRequest(ArrayList<Connection> connections) {

		boolean requestSuccess = false;
		// A null list is rejected before any network call; errorType and errorMsg keep their
		// previous values in that case.
		if (connections == null) {
			return false;
		}

		// Sende-Prozess
		FplSoapResponseSuccessHandler successHandler = new FplSoapResponseSuccessHandler();
		FplSoapResponseFailureHandler failureHandler = new FplSoapResponseFailureHandler();
		// No extra headers are passed; the handlers collect the parsed body and must be read only
		// after this call returns.
		errorType = soapRequest.sendSoapRequest(getRequest(connections), null, successHandler, failureHandler);
		errorMsg = soapRequest.getErrorMsg();

		// Check Ergebnis
		if (errorType.equals(SoapRequest.RequestResult.ERROR_INTERNAL_SERVER)) {

			// Wir haben ein FaultRootElement bekommen
			if (failureHandler.getRootTKTVar() != null) {

				TKTVarDaten varDaten = failureHandler.getRootTKTVar();
				// Screenvariablen -> Errors bekommen wir im Screen
				TKTVariables.addScreenVarDaten(varDaten);
				errorMsg = "Internal ServerError";
				errorType = SoapRequest.RequestResult.ERROR_INTERNAL_SERVER;
			} else {
				// Es gibt KEIN Detail um näher zu sagen, was falsch gelaufen ist
				// Gut, liefern wir einen generischen Fehler
				errorMsg = String.format(_ctx.getString(R.string.errorServerConnectionGeneral), "SOAP No Detail");
				errorType = SoapRequest.RequestResult.ERROR_CONNECTION;
			}

		}
		// SUCCESS Case
		else if (errorType.equals(SoapRequest.RequestResult.SUCCESS)) {

			// A 200 reply with no usable preisinfo element leaves the map null, and the method
			// then returns false even though errorType is SUCCESS.
			if (successHandler.getPreisInfoMap() != null) {
				preisInfo = successHandler.getPreisInfoMap();
				requestSuccess = true;
			}
		}

		return requestSuccess;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public SoapRequest.RequestResult getErrorType() {
		return errorType;
	}

	public HashMap<String, PreisInfo> getPreisInfo() {
		return preisInfo;
	}

	/**
	 * Erzeugt anhand einer Liste von Verbindungen einen String, welcher an die SoapService Adresse geschickt werden kann. Es wird per String-Append
	 * gelöst.
	 * 
	 * @param connections
	 */
	public String getRequest(ArrayList<Connection> connections) {

		StringBuilder request = new StringBuilder();

		request.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://mcs.sbb.ch/fasttrack/v1-0/ticket/ticketverwalten/service\">");
		request.append("<soapenv:Header/>");
		request.append("<soapenv:Body>");
		request.append("<ser:getFahrplanPreise>");
		request.append("<request>");
		request.append("<requestInfo name=\"ANDROID\" kanal=\"MOBILE\">");
		// The empty bemerkung element must keep exactly this spelling, because SoapRequest swaps
		// it for the endpoint URL by plain string replacement.
		request.append("<bemerkung></bemerkung>"); // leere "bemerkung", welche später im SoapRequest ersetzt wird
		request.append("</requestInfo>");

		// Schleife über alle urls
		for (Connection connection : connections) {

			String connectionUrl = connection.getTktUrlEncoded();
			// Id and URL are inserted without XML escaping, so the URL must already be encoded and
			// the id must not contain quotes.
			String fplUrl = FPLURL.replace("#id#", connection.getId()).replace("#url#", connectionUrl);
			request.append(fplUrl);
		}

		request.append("</request>");
		request.append("</ser:getFahrplanPreise>");
		request.append("</soapenv:Body>");
		request.append("</soapenv:Envelope>");
		return request.toString();
	}
}
