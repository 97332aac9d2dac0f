/*
 * Turns incoming deep-link URIs into Intents. Each parseUri method tags the Intent with a "link"
 * extra naming the link kind, then copies selected query parameters into extras. Every method
 * first replaces the HTML-escaped "&amp;" with "&" and parses the URI again, so parameters from
 * links taken out of HTML split correctly. A parameter that is absent or empty adds no extra, so
 * every extra is optional for whoever reads the Intent. Only parseUriFahrplan checks the accessid,
 * through the environment-dependent isAccessIdValid, and marks a match with "linkvalid".
 */
package ch.sbb.mobile.android.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;

public class UriUtil {

    /**
     * Builds a timetable request. String parameters are copied unchanged, directsearch becomes a
     * boolean extra and time becomes a long extra.
     */
    public static Intent parseUriFahrplan(Uri uri, Context ctx) {

        // Without this, "?from=Bern&amp;to=Basel" would yield a parameter named "amp;to" instead
        // of "to", and the destination would be lost.
        String replacedUri = uri.toString().replace("&amp;", "&");

        uri = Uri.parse(replacedUri);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.v("URI", "Found: " + uri.toString().replace("&amp;", "&"));
        }

        // The Intent carries no action or component, only extras.
        Intent intent = new Intent();
        intent.putExtra("link", "timetable");

        String from = uri.getQueryParameter("from");
        String to = uri.getQueryParameter("to");
        // Only the first via stop, via0, is read, and it is stored under the key "via".
        String via = uri.getQueryParameter("via0");
        String timemode = uri.getQueryParameter("timemode");
        String directsearch = uri.getQueryParameter("directsearch");
        String time = uri.getQueryParameter("time");
        String fromll = uri.getQueryParameter("fromll");
        String toll = uri.getQueryParameter("toll");

        String accessid = uri.getQueryParameter("accessid");

        // Empty values are treated like missing ones, here and for every parameter below.
        if (from != null && !"".equals(from)) {
            intent.putExtra("from", from);
        }
        if (to != null && !"".equals(to)) {
            intent.putExtra("to", to);
        }
        if (via != null && !"".equals(via)) {
            intent.putExtra("via", via);
        }
        if (timemode != null && !"".equals(timemode)) {
            intent.putExtra("timemode", timemode);
        }
        if (fromll != null && !"".equals(fromll)) {
            intent.putExtra("fromll", fromll);
        }
        if (toll != null && !"".equals(toll)) {
            intent.putExtra("toll", toll);
        }

        if (directsearch != null && !"".equals(directsearch)) {
            try {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                // other non-empty text, such as "1" or "yes", stores false.
                intent.putExtra("directsearch", Boolean.parseBoolean(directsearch));
            } catch (NumberFormatException e) {
                Log.w("UriUtil", "directsearch is not a boolean");
            }
        }

        if (time != null && !"".equals(time)) {
            try {
                // A value that is not a decimal long, such as "12:30" or a number beyond
                // Long.MAX_VALUE, is logged and dropped rather than stored.
                long seconds = Long.parseLong(time);
                intent.putExtra("time", seconds);
            } catch (NumberFormatException e) {
                Log.w("UriUtil", "time is not a long");
            }
        }

        // linkvalid is only ever set to true. An invalid or missing accessid leaves the extra
        // absent rather than false.
        if (isAccessIdValid(accessid, ctx)) {

            intent.putExtra("linkvalid", true);
        }
        return intent;
    }

    /**
     * Copies only the username parameter, unchanged.
     */
    public static Intent parseUriLogin(Uri uri) {

        String replacedUri = uri.toString().replace("&amp;", "&");

        uri = Uri.parse(replacedUri);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
            Log.v("URI", "Found: " + uri.toString().replace("&amp;", "&"));
        }

        Intent intent = new Intent();
        intent.putExtra("link", "login");

        String username = uri.getQueryParameter("username");
        if (username != null && !"".equals(username)) {
            intent.putExtra("username", username);
        }
        return intent;
    }

    /**
     * Builds a ticket purchase request. Most values stay exactly as getQueryParameter returned
     * them. Only from, to and xmlhandle get a second URL decode, and isvelo is limited to "0" or
     * "1".
     */
    public static Intent parseUriTicketing(Uri uri) {

        String replacedUri = uri.toString().replace("&amp;", "&");

        uri = Uri.parse(replacedUri);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {

            Log.v("URI", "Found: " + uri.toString().replace("&amp;", "&"));
        }

        Intent intent = new Intent();
        intent.putExtra("link", "ticket");

        String artikel = uri.getQueryParameter("article");
        String reisedatum = uri.getQueryParameter("traveldate");
        String reisezeit = uri.getQueryParameter("traveltime");

        String from = uri.getQueryParameter("from");
        String to = uri.getQueryParameter("to");
        String via = uri.getQueryParameter("via0");
        String isVeloReservation = uri.getQueryParameter("isvelo");
        String accessid = uri.getQueryParameter("accessid");

        String tktclass = uri.getQueryParameter("class");
        String reduced = uri.getQueryParameter("reduced");
        String journeytype = uri.getQueryParameter("journeytype");

        String fromcode = uri.getQueryParameter("fromcode");
        String tocode = uri.getQueryParameter("tocode");
        String viacode = uri.getQueryParameter("via0code");

        String xmlHandle = uri.getQueryParameter("xmlhandle");
        String zones = uri.getQueryParameter("zones");

        if (artikel != null && !"".equals(artikel)) {
            intent.putExtra("artikel", artikel);
        }
        if (reisezeit != null && !"".equals(reisezeit)) {
            intent.putExtra("reisezeit", reisezeit);
        }
        if (reisedatum != null && !"".equals(reisedatum)) {
            // The traveldate value is stored under the key "resiedatum", the same key
            // parseUriPromocode uses, so both link kinds share it.
            intent.putExtra("resiedatum", reisedatum);
        }
        // Unlike the timetable link, the accessid is not checked here, and any non-empty value is
        // passed on.
        if (accessid != null && !"".equals(accessid)) {
            intent.putExtra("accessid", accessid);
        }
        if (isVeloReservation != null && !"".equals(isVeloReservation)) {
            // Any other value, such as "2" or "true", is dropped, and an accepted value stays a
            // string.
            if ("0".equals(isVeloReservation) || "1".equals(isVeloReservation)) {
                intent.putExtra("isVelo", isVeloReservation);
            }
        }

        if (from != null && !"".equals(from)) {
            try {
                // getQueryParameter already decodes once, so this second decode turns a
                // double-encoded value into plain text, and a literal '+' becomes a space. A
                // literal '%' left by the first decode shows that the text is plain already.
                from = URLDecoder.decode(from, "UTF-8");
                intent.putExtra("from", from);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // A malformed escape such as "50%" or "%zz" makes decode throw, and the
                // once-decoded value is stored instead so the parameter is not lost.
                intent.putExtra("from", from);
            }
        }

        if (to != null && !"".equals(to)) {
            try {
                // Same double decode and fallback as for from.
                to = URLDecoder.decode(to, "UTF-8");
                intent.putExtra("to", to);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                intent.putExtra("to", to);
            }
        }

        if (via != null && !"".equals(via)) {
            // via does not get the second decode that from and to get, so a double-encoded via
            // keeps its escapes.
            intent.putExtra("via", via);
        }

        if (tktclass != null && !"".equals(tktclass)) {
            intent.putExtra("class", tktclass);
        }

        if (reduced != null && !"".equals(reduced)) {
            intent.putExtra("reduced", reduced);
        }

        if (journeytype != null && !"".equals(journeytype)) {
            intent.putExtra("journeytype", journeytype);
        }

        if (fromcode != null && !"".equals(fromcode)) {
            intent.putExtra("fromcode", fromcode);
        }

        if (tocode != null && !"".equals(tocode)) {
            intent.putExtra("tocode", tocode);
        }

        if (viacode != null && !"".equals(viacode)) {
            // The via0code parameter keeps its own name as the key, whereas via0 above is stored
            // as "via".
            intent.putExtra("via0code", viacode);
        }
        if (xmlHandle != null && !"".equals(xmlHandle)) {
            try {
                // Decoded twice like from and to, and it falls back to the once-decoded text on a
                // malformed escape.
                xmlHandle = URLDecoder.decode(xmlHandle, "UTF-8");
                intent.putExtra("xmlhandle", xmlHandle);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                intent.putExtra("xmlhandle", xmlHandle);
            }
        }
        if (zones != null && !"".equals(zones)) {
            intent.putExtra("zones", zones);
        }
        return intent;

    }

    /**
     * Builds a promotion request. The code parameter becomes "promocode", and travel date and time
     * use the same keys as the ticketing link.
     */
    public static Intent parseUriPromocode(Uri uri) {

        String replacedUri = uri.toString().replace("&amp;", "&");

        uri = Uri.parse(replacedUri);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {

            Log.v("URI", "Found: " + uri.toString().replace("&amp;", "&"));
        }

        Intent intent = new Intent();
        intent.putExtra("link", "promotion");

        String promotion = uri.getQueryParameter("code");
        String reisedatum = uri.getQueryParameter("traveldate");
        String reisezeit = uri.getQueryParameter("traveltime");

        if (promotion != null && !"".equals(promotion)) {
            intent.putExtra("promocode", promotion);
        }
        if (reisezeit != null && !"".equals(reisezeit)) {
            intent.putExtra("reisezeit", reisezeit);
        }
        if (reisedatum != null && !"".equals(reisedatum)) {
            intent.putExtra("resiedatum", reisedatum);
        }
        return intent;
    }

    /**
     * Copies the four SSO parameters unchanged. loginUrl is stored as "extraSsoLoginurl", while
     * the others get an "sso" prefix.
     */
    public static Intent parseUriSso(Uri uri) {

        String replacedUri = uri.toString().replace("&amp;", "&");

        uri = Uri.parse(replacedUri);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {

            Log.v("URI", "Found: " + uri.toString().replace("&amp;", "&"));
        }

        Intent intent = new Intent();
        intent.putExtra("link", "sso");

        String ssoId = uri.getQueryParameter("id");
        String ssoCustomer = uri.getQueryParameter("customer");
        String ssoCustomerUrl = uri.getQueryParameter("customerUrl");
        String ssoLoginUrl = uri.getQueryParameter("loginUrl");

        if (ssoId != null && !"".equals(ssoId)) {
            intent.putExtra("ssoId", ssoId);
        }
        if (ssoCustomer != null && !"".equals(ssoCustomer)) {
            intent.putExtra("ssoCustomer", ssoCustomer);
        }
        if (ssoCustomerUrl != null && !"".equals(ssoCustomerUrl)) {
            intent.putExtra("ssoCustomerUrl", ssoCustomerUrl);
        }

        if (ssoLoginUrl != null && !"".equals(ssoLoginUrl)) {
            intent.putExtra("extraSsoLoginurl", ssoLoginUrl);
        }

        return intent;
    }

    /**
     * Copies the line info parameters as raw strings under keys equal to their parameter names.
     * Time, coordinates and numbers are not parsed here, so the code that reads them must validate
     * them.
     */
    public static Intent parseUriLineinfo(Uri uri) {

        String replacedUri = uri.toString().replace("&amp;", "&");

        uri = Uri.parse(replacedUri);

        if (Log.isLoggable("sbbmobile", Log.DEBUG)) {

            Log.v("URI", "Found: " + uri.toString().replace("&amp;", "&"));
        }

        Intent intent = new Intent();
        intent.putExtra("link", "lineinfo");

        String time = uri.getQueryParameter("lineinfoTime");
        String externalId = uri.getQueryParameter("lineinfoExternalId");
        String name = uri.getQueryParameter("lineinfoName");
        String locationX = uri.getQueryParameter("lineinfoLocationX");
        String locationY = uri.getQueryParameter("lineinfoLocationY");

        String tNr = uri.getQueryParameter("lineinfoTNr");
        String cycle = uri.getQueryParameter("lineinfoCycle");
        String puic = uri.getQueryParameter("lineinfoPuic");

        if (time != null && !"".equals(time)) {
            intent.putExtra("lineinfoTime", time);
        }
        if (externalId != null && !"".equals(externalId)) {
            intent.putExtra("lineinfoExternalId", externalId);
        }
        if (name != null && !"".equals(name)) {
            intent.putExtra("lineinfoName", name);
        }

        if (locationX != null && !"".equals(locationX)) {
            intent.putExtra("lineinfoLocationX", locationX);
        }
        if (locationY != null && !"".equals(locationY)) {
            intent.putExtra("lineinfoLocationY", locationY);
        }
        if (tNr != null && !"".equals(tNr)) {
            intent.putExtra("lineinfoTNr", tNr);
        }

        if (cycle != null && !"".equals(cycle)) {
            intent.putExtra("lineinfoCycle", cycle);
        }

        if (puic != null && !"".equals(puic)) {
            intent.putExtra("lineinfoPuic", puic);
        }

        return intent;
    }

    /**
     * Returns true only when accessId is in the production set on production builds, or when it
     * equals the single test id on other builds. A null accessId never matches, because no null is
     * added to the set and String.equals returns false for null.
     */
    public static boolean isAccessIdValid(String accessId, Context ctx) {
        boolean isValid = false;
        // The set is rebuilt on every call, so changing the accepted ids means editing the list
        // below.
        HashSet<String> validProdIds = new HashSet<String>();
        validProdIds.add("ACCESS_ID_PLACEHOLDER_01");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_02");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_03");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_04");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_05");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_06");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_07");

        validProdIds.add("ACCESS_ID_PLACEHOLDER_08");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_09");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_10");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_11");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_12");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_13");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_14");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_15");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_16");

        validProdIds.add("ACCESS_ID_PLACEHOLDER_17");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_18");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_19");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_20");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_21");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_22");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_23");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_24");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_25");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_26");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_27");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_28");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_29");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_30");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_31");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_32");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_33");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_34");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_35");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_36");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_37");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_38");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_39");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_40");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_41");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_42");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_43");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_44");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_45");
        validProdIds.add("ACCESS_ID_PLACEHOLDER_46");

        // EnvironmentUtil.isProd picks which list applies, so a production id is rejected on other
        // builds and the test id is rejected on production.
        if (EnvironmentUtil.isProd(ctx)) {
            if (validProdIds.contains(accessId)) {
                isValid = true;
            }
        } else {
            // TEST Key
            if ("TEST_ACCESS_ID_PLACEHOLDER".equals(accessId)) {
                isValid = true;
            }

        }

        return isValid;
    }

}
