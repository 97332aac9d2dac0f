/*
 * Holds the application's error and result codes as string constants, grouped by numeric range:
 * 1xx for network and I/O failures, 2xx for parsing, protocol and general exceptions, 3xx for
 * response and update outcomes and for widget errors, 5xx for store and memory errors, and 6xx for
 * cloud service errors. Because some values carry a trailing dot or are a single character, the
 * codes must be handled as text, not numbers. Constants are not declared in numeric order.
 */
package ch.sbb.mobile.android.lib.util;

public class ErrorCodes {
	/**
	 * HTTP_EXECPTION and WIFI_EXECPTION end in a dot and SSL_EXECPTION is one digit, unlike the
	 * plain three-digit codes.
	 */
	public static final String HTTP_EXECPTION = "201.";
	public static final String SSL_EXECPTION = "9";
	public static final String WIFI_EXECPTION = "400.";
	public static final String HTTPRESPONSE_EXECPTION = "102";
	public static final String SOCKETTIMEOUT_EXECPTION = "103";
	public static final String CONNECTTIMEOUT_EXECPTION = "104";
	public static final String UNKNOWNHOST_EXECPTION = "105";
	public static final String IO_EXECPTION = "106";
	public static final String SOCKET_EXECPTION = "107";
	public static final String SAX_EXECPTION = "202";
	public static final String PARSERCONFIGURATOIN_EXECPTION = "203";
	public static final String UNSUPPORTEDENCODING_EXECPTION = "204";
	public static final String CLIENTPROTOCOL_EXECPTION = "205";
	public static final String ILLEGALSTATE_EXECPTION = "206";
	public static final String EXCEPTION = "207";
	public static final String STREAMCLOSE_EXECPTION = "208";
	public static final String SHOP_MAINTENANCE = "209";
	public static final String FILENOTEFOUND_EXCEPTION = "210";

	public static final String PLAY_STORE_EXECPTION = "501";
	public static final String OUTOFMEMORY_ERROR = "502";

	public static final String MESSAGE_NOT_SET = "301";
	public static final String SUCCESS = "302";
	public static final String INTERNAL_SERVER_ERROR_HTTP_500 = "303";
	public static final String NO_DETAIL_IN_SOAP = "304";
	public static final String RETURN_OR_UPDATE_ELEMENT_NULL = "305";
	public static final String NO_ACTION = "306";
	public static final String NO_URL_CHECKSUM = "307";

	public static final String CHECKSUM_FAILED = "309";

	/**
	 * A letter that is not in the ENDPOINTS array.
	 */
	public static final String ENDPOINT_UNKNOWN = "Z";

	/**
	 * Declared after 309 though its number is 308.
	 */
	public static final String DB_UPDATE_FAILED = "308";

	// HAFAS-CLOUD Fehlercodes Start
	public static final String HCSS_DB_ERROR = "601";
	public static final String HCSS_REQLIST_NOK = "602";
	public static final String HCSS_NO_ERRORCODE = "603";
	public static final String HCSS_EMPTY_RESPONSELIST = "604";
	public static final String HCSS_CREATE_ERROR = "605";
	public static final String HCSS_UPDATE_ERROR = "606";
	public static final String HCSS_DELETE_ERROR = "607";
	public static final String HCSS_NO_ACTION = "608";
	public static final String HCSS_UPDATE_REQUIRED = "609";
	public static final String HCSS_USERID_BLANK = "611";
	public static final String HCSS_REGID_BLANK = "612";
	public static final String HCSS_FPL_ERROR = "613";
	public static final String HCSS_FPL_NOABO = "614";
	// HAFAS-CLOUD Fehlercodes Ende

	public static final String WIDGET_NO_LOCATION = "310";
	public static final String WIDGET_NO_DB_STATION = "311";
	public static final String WIDGET_NO_STATION = "312";
	public static final String WIDGET_UNKNOWN = "313";
	public static final String WIDGET_NO_TRAINS = "314";
	public static final String WIDGET_QUERYTASK = "315";
	public static final String WIDGET_ANSWERNULL = "316";

    /**
     * Five single-letter endpoint labels; ENDPOINT_UNKNOWN is not one of them.
     */
    public static final String[] ENDPOINTS = new String[]{"A", "B", "C", "D", "E"};
}
