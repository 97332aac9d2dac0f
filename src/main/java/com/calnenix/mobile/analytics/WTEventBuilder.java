/*
 * Builds the key-value pairs for each kind of analytics event, one static method per kind. Every
 * method follows one recipe: copy the caller's custom data, stamp the current time under wt.ets,
 * set dcsuri from the given path or a fixed default, copy the description or name into both wt.ti
 * and wt.pi, then add a fixed wt.sys tag, a wt.dl value and any kind-specific keys. The methods
 * share no state, and each call returns a fresh object that the caller then owns.
 */
package com.calnenix.mobile.analytics;

import java.util.Map;

/* package */ class WTEventBuilder {

    /**
     * For a button click, a null eventPath falls back to "/button", so buildButtonClick(null,
     * "Buy", "click", data) yields dcsuri "/button". Only null triggers the fallback; an empty
     * path is stored as given.
     */
    protected static WTKeyValuePairs buildButtonClick(String eventPath, String eventDesc, String eventType,
                                                      Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        // Caller data is copied first, so every key the builder writes below is the last write for
        // that key. For example, a custom entry named wt.sys is followed by the builder's own
        // wt.sys.
        event.putAll(customData);
        // This is the wall-clock time in milliseconds when the event is built, not when it is
        // later sent, written as a decimal string.
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/button" : eventPath);
        // The same description fills both wt.ti and wt.pi; every builder here does this with its
        // description or name.
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "button");
        event.put("wt.dl", "60");
        return event;
    }

    /**
     * This is like the button click but writes no wt.ev, because no event type is passed in; the
     * default path is "/custom".
     */
    protected static WTKeyValuePairs buildCustomEvent(String eventPath, String eventDesc,
                                                      Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/custom" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.dl", "0");
        event.put("wt.sys", "custom");
        return event;
    }

    /**
     * The application and activity lifecycle builders take no path. Each has a fixed dcsuri, puts
     * the application or activity name into wt.ti and wt.pi, and writes wt.dl "61". Among these
     * six builders, only dcsuri and the wt.sys tag differ.
     */
    protected static WTKeyValuePairs buildApplicationStart(String applicationName,
                                                           Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", "/application/start");
        event.put("wt.ti", applicationName);
        event.put("wt.pi", applicationName);
        event.put("wt.sys", "startup");
        event.put("wt.dl", "61");
        return event;
    }

    protected static WTKeyValuePairs buildApplicationError(String applicationName,
                                                           Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", "/application/error");
        event.put("wt.ti", applicationName);
        event.put("wt.pi", applicationName);
        event.put("wt.sys", "error");
        event.put("wt.dl", "61");
        return event;
    }

    protected static WTKeyValuePairs buildApplicationTerminate(String applicationName,
                                                               Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", "/application/terminate");
        event.put("wt.ti", applicationName);
        event.put("wt.pi", applicationName);
        event.put("wt.sys", "exit");
        event.put("wt.dl", "61");
        return event;
    }

    /**
     * The activity builders mirror the application ones, using /activity/start, /activity/pause
     * and /activity/end paths with the matching wt.sys tags.
     */
    protected static WTKeyValuePairs buildActivityStart(String activityName,
                                                        Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", "/activity/start");
        event.put("wt.ti", activityName);
        event.put("wt.pi", activityName);
        event.put("wt.sys", "start");
        event.put("wt.dl", "61");
        return event;
    }

    protected static WTKeyValuePairs buildActivityPause(String activityName,
                                                        Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", "/activity/pause");
        event.put("wt.ti", activityName);
        event.put("wt.pi", activityName);
        event.put("wt.sys", "pause");
        event.put("wt.dl", "61");
        return event;
    }

    protected static WTKeyValuePairs buildActivityEnd(String activityName,
                                                      Map<String, String> customData) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", "/activity/end");
        event.put("wt.ti", activityName);
        event.put("wt.pi", activityName);
        event.put("wt.sys", "end");
        event.put("wt.dl", "61");
        return event;
    }

    /**
     * An ad click names a single ad in wt.a_an and always sets wt.a_ac to "1"; a null eventPath
     * becomes "/ad/click".
     */
    protected static WTKeyValuePairs buildAdClickEvent(String eventPath, String eventDesc, String eventType,
                                                       Map<String, String> customData,
                                                       String adName) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/ad/click" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "adclick");
        event.put("wt.dl", "60");
        event.put("wt.a_an", adName);
        event.put("wt.a_ac", "1");
        return event;
    }

    protected static WTKeyValuePairs buildAdImpressionEvent(String eventPath, String eventDesc,
                                                            String eventType, Map<String, String> customData,
                                                            String[] adNames) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/ad/impression" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "adimpression");
        event.put("wt.dl", "60");
        // When adNames is null, neither ad key is written; an empty array still writes both.
        // wt.a_an joins the names with ';', and wt.a_ai is built from "1", adNames.length and the
        // same ';' separator, so both values are derived from the same array.
        if (adNames != null) {
            event.put("wt.a_an", WTUtils.join(adNames, ';'));
            event.put("wt.a_ai", WTUtils.repeat("1", adNames.length, ';'));
        }
        return event;
    }

    /**
     * A conversion adds the content group, the conversion name and a constant wt.si_cs of "1"; the
     * default path is "/conversion".
     */
    protected static WTKeyValuePairs buildConversionEvent(String eventPath, String eventDesc, String eventType,
                                                          Map<String, String> customData, String contentGroup,
                                                          String conversionName) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/conversion" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "conversion");
        event.put("wt.dl", "0");
        event.put("wt.cg_n", contentGroup);
        event.put("wt.conv", conversionName);
        event.put("wt.si_cs", "1");
        return event;
    }

    /**
     * Media events add four keys: the content group, the media event type, the media name and the
     * media type. The parameters arrive as mediaName, mediaType, mediaEventType, while wt.clip_ev
     * is written first; the order of writes does not change the result.
     */
    protected static WTKeyValuePairs buildMediaEvent(String eventPath, String eventDesc, String eventType,
                                                     Map<String, String> customData, String contentGroup,
                                                     String mediaName, String mediaType,
                                                     String mediaEventType) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/media" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "media");
        event.put("wt.dl", "60");
        event.put("wt.cg_n", contentGroup);
        event.put("wt.clip_ev", mediaEventType);
        event.put("wt.clip_n", mediaName);
        event.put("wt.clip_t", mediaType);
        return event;
    }

    /**
     * wt.pn_id and wt.pn_sku are taken directly from productId and productSku; the default path is
     * "/product/view".
     */
    protected static WTKeyValuePairs buildProductView(String eventPath, String eventDesc, String eventType,
                                                      Map<String, String> customData, String contentGroup,
                                                      String productId, String productSku) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/product/view" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "product");
        event.put("wt.dl", "0");
        event.put("wt.cg_n", contentGroup);
        event.put("wt.pn_id", productId);
        event.put("wt.pn_sku", productSku);
        return event;
    }

    /**
     * A screen view carries only the common keys plus wt.cg_n, with default path "/screen/view".
     */
    protected static WTKeyValuePairs buildScreenView(String eventPath, String eventDesc, String eventType,
                                                     Map<String, String> customData, String contentGroup) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/screen/view" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "screen");
        event.put("wt.dl", "0");
        event.put("wt.cg_n", contentGroup);
        return event;
    }

    /**
     * The search phrase goes to wt.oss and the result string to wt.oss_r, both unchanged; the
     * default path is "/search".
     */
    protected static WTKeyValuePairs buildSearchEvent(String eventPath, String eventDesc, String eventType,
                                                      Map<String, String> customData, String searchPhrase,
                                                      String searchResult) {
        final WTKeyValuePairs event = new WTKeyValuePairs();
        event.putAll(customData);
        event.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        event.put("dcsuri", eventPath == null ? "/search" : eventPath);
        event.put("wt.ti", eventDesc);
        event.put("wt.pi", eventDesc);
        event.put("wt.ev", eventType);
        event.put("wt.sys", "search");
        event.put("wt.dl", "0");
        event.put("wt.oss", searchPhrase);
        event.put("wt.oss_r", searchResult);
        return event;
    }
}
