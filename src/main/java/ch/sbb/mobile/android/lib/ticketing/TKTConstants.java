/*
 * Collects string constants for the ticketing package: key names such as SCREEN_TO_DISPLAY and
 * TICKET_ID, a dialog file-name prefix, screen-type codes, and markers used for list iteration.
 * The class holds only static final fields and has no behavior.
 */
package ch.sbb.mobile.android.lib.ticketing;

/**
 * Ticketing constants
 */
public class TKTConstants {
    public static final String SCREEN_TO_DISPLAY = "SCREEN_TO_DISPLAY";
    public static final String SCREEN_TYPE = "SCREEN_TYPE";
    public static final String TICKET_ID = "TICKET_ID";
    public static final String TICKET_POS = "TICKET_POS";
    public static final String DIALOGFILE_PREFIX = "dialog_";
    public static final String LASTSERVERREQUEST = "LASTSERVERREQUEST";

    public static final String SCREEN_ID_NOT_SET = "";

    /**
     * Screen types are plain strings, so code comparing them needs equals() and the exact
     * upper-case text.
     */
    public static final String SCREEN_TYPE_NEXTSCREEN = "NEXTSCREEN";
    public static final String SCREEN_TYPE_AGBSCREEN = "AGBSCREEN";
    public static final String SCREEN_TYPE_SUBSCREEN = "SUBSCREEN";
    public static final String SCREEN_TYPE_RESERVATION = "RESERVATIONSCREEN";
    public static final String SCREEN_TYPE_ERRORSCREEN = "ERRORSCREEN";
    public static final String SCREEN_TYPE_REPLACESCREEN = "REPLACESCREEN";
    public static final String SCREEN_TYPE_TICKETUPDATE = "TICKETUPDATE";
    public static final String SCREEN_TYPE_HISTORYSCREEN = "HISTORYSCREEN";
    public static final String SCREEN_TYPE_SSOSCREEN = "SSOSCREEN";
    public static final String SCREEN_TYPE_USERINFOSCREEN = "USERINFOSCREEN";
    /**
     * The value differs from the constant's name, and the value is what gets compared.
     */
    public static final String SCREEN_TYPE_BUYINAPPSCREEN = "TOPSELLERSCREEN";
    /**
     * Here too the stored code is "STARTSCREEN", not a string matching the name LOGIN.
     */
    public static final String SCREEN_TYPE_LOGIN = "STARTSCREEN";
    public static final String SCREEN_TYPE_PROMOCODESCREEN = "PROMOCODESCREEN";
    public static final String SCREEN_TYPE_SPAR = "SPARSCREEN";
    /**
     * This type code is separate from SCREEN_ID_NOT_SET above; one marks an unset type, the other
     * an unset screen ID.
     */
    public static final String SCREEN_TYPE_NOT_SET = "NOT_SET";

    // liste
    public static final String ITERATIONS_KLAMMER_START = "[";
    public static final String ITERATIONS_KLAMMER_ENDE = "]";
    /**
     * The placeholders are literal text, so any match must include the dollar sign and both
     * parentheses exactly.
     */
    public static final String ITERATIONS_VARIABEL = "$(_iter)";
    public static final String ITERATIONS_VARIABEL_COLLECTION = "$(_c_iter)";
}
