package com.calnenix.mobile.analytics;

/**
 * Contains all configuration keys for the Calnenix mobile library configuration.
 */
public class WTConfigKeys {

    // The ID of the data colection server
    public static final String DCSID = "wt_dc_dcsid";

    // The URL for the API to send requests to.
    public static final String COLLECTION_URL_BASE = "wt_dc_collection_url_base";

    // DCSVERBOSE
    public static final String DEBUG = "wt_dc_debug";

    // The exhaustive hard limit for the number of events in the persistent storage at any one time
    public static final String MAX_PERSISTED_EVENTS = "wt_dc_event_table_size_maximum";

    // The number of events to add to a send attempt
    public static final String EVENTS_PER_SEND = "wt_dc_event_send_maximum";

    /**
     * A distinct string from EVENTS_PER_SEND above, naming a separate setting.
     */
    public static final String MAX_EVENTS_PER_REQUEST = "wt_dc_max_events_per_request";

    // The number of milliseconds between checks whether to send
    public static final String SEND_INTERVAL_MILLIS = "wt_dc_send_interval_millis";

    // The percent of the max event store at which a send should be performed
    public static final String AUTO_SEND_THRESHOLD_PERCENT = "wt_dc_auto_send_threshold_percent";

    // The number of milliseconds after last activity that the session should be invalidated
    public static final String SESSION_TIMEOUT_MILLIS = "wt_dc_session_timeout_millis";

    // The number of milliseconds after last activity that a foreground session should be invalidated
    public static final String MAX_SESSION_MILLIS = "wt_dc_max_session_millis";

    // The duration in milliseconds after attempting to retrieve referrer data when activity will be added to event queue
    public static final String REFERRER_CHECK_TIMEOUT_MILLIS = "wt_dc_referrer_check_timeout_millis";

    // Configuration for RCS url
    public static final String RCS_URL_BASE = "wt_dc_rcs_url_base";

    // Enable or disable rcs restful web service
    public static final String RCS_ENABLED = "wt_dc_rcs_enabled";

    // The amount of time between polling for settings changes
    public static final String RCS_POLL_INTERVAL_MILLIS = "wt_dc_rcs_poll_interval_millis";

    // Disabling of all data collection termed as "opt-out"
    public static final String ENABLED = "wt_dc_enabled";

    // The target timezone offset
    public static final String TIMEZONE = "wt_dc_timezone";

    // Enabling of all automatically generated events
    public static final String ACTIVITY_AUTOMATICS_ENABLED = "wt_dc_activity_automatics_enabled";
    
    // The connect timeout (in milliseconds) when opnening HTTP(S) URL connection
    public static final String HTTP_CONNECT_TIMEOUT_MILLIS = "wt_dc_http_connect_timeout_millis";

    // The read timeout (in milliseconds) when reading an HTTP(S) stream
    public static final String HTTP_READ_TIMEOUT_MILLIS = "wt_dc_http_read_timeout_millis";

    // The frequency of battery charge check and/or persist.
    public static final String BATTERY_CHECK_MILLIS = "wt_dc_battery_check_millis";

    // The threshold of battery charge (wrt to the last saved) in percent to check and/or persist.
    public static final String BATTERY_MIN_CHG_PERCENT = "wt_dc_battery_min_charge_percent";
}
