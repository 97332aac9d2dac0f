/*
 * Helps the timetable screens decide whether connections can still be ticketed, and starts the
 * ticketing screen. Ticket URLs carry an xmlId query parameter with an embedded timestamp in
 * seconds, and that timestamp must be within VALID_DURATION_MILLIS of the current Swiss time;
 * hasConnectionSetValidContext applies this test across a list. isNational classifies a connection
 * by the UIC codes of its stations, accepting Swiss codes and the border stations listed in a
 * resource array. startTicketing builds the intent for the ticketing activity, and getDialog wraps
 * the reservation error alerts in a GenericDialogFragment.
 */
package ch.sbb.mobile.android.lib.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.TKTVariables;
import ch.sbb.mobile.android.lib.ticketing.TicketingFragmentActivity;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.SBBStation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FahrplanUtil {

    /**
     * 1200 seconds, i.e. 1,200,000 ms or 20 minutes: the greatest age a ticket URL timestamp may
     * have.
     */
    public final static long VALID_DURATION_MILLIS = (1200 * 1000L);

    /**
     * Minimum lead time, in hours, before departure; used by isSparBilletteTimeRight.
     */
    private static int SPARANGETBOT_TIMEDIFFERENCE = 1; // in stunden

    public static final String UIC_SCHWEIZ_PREFIX = "85";

    /**
     * Swiss codes have exactly this many digits and start with UIC_SCHWEIZ_PREFIX.
     */
    public static final int UIC_CODE_SIZE = 7;

    public static final boolean isHafasUrlGueltig(String tktUrl) {
        boolean returnValue = false;
        // Turns XML-escaped ampersands back into plain ones so the query parameters split
        // correctly.
        tktUrl = tktUrl.replace("&amp;", "&");
        final Uri uri = Uri.parse(tktUrl);
        if (uri != null) {
            final String xmlId = uri.getQueryParameter("xmlId");
            if (xmlId != null) {
                final int colonFirstIndex = xmlId.indexOf(":");
                final int dotLastIndex = xmlId.lastIndexOf(".");
                // Needs a colon and a dot past the first character. The digits between the last
                // dot and the first colon are parsed as seconds, so the dot must come first and
                // the text between must be numeric; otherwise substring or Long.parseLong throws
                // to the caller.
                if ((colonFirstIndex > 0) && (dotLastIndex > 0)) {
                    final String timestamp = xmlId.substring(dotLastIndex + 1, colonFirstIndex);
                    // Example: xmlId a.1000:b gives 1000 s, i.e. 1,000,000 ms, which is valid only
                    // while it is later than the current Swiss time minus 1,200,000 ms.
                    final long timeInMillis = Long.parseLong(timestamp) * 1000;
                    if (timeInMillis > (DateFormatUtil.getCurrentSwissTime() - VALID_DURATION_MILLIS)) {
                        returnValue = true;
                    } else {
                        returnValue = false;
                    }
                }

            }
        }
        // Stays false when there is no xmlId or either separator is missing.
        return returnValue;
    }

    public static final boolean hasConnectionSetValidContext(final ArrayList<Connection> connections) {
        boolean foundAtLesatOneValidUrl = false;
        // Checks every connection without stopping early, so a malformed URL anywhere in the list
        // throws; an empty list gives false.
        for (final Connection connection : connections) {
            if (isHafasUrlGueltig(connection.getTktUrlEncoded())) {
                foundAtLesatOneValidUrl = true;
            }
        }
        return foundAtLesatOneValidUrl;
    }

    /***
     * Ueberprueft ob eine Connection national ist, d.h. konsultiert die resources um festzustelen ob Grenzbahnöfe gemeint sind.
     */
    public static boolean isNational(final Connection connection, final Context context) {
        // Starts true, so an empty journey list, or one with no station points, counts as
        // national.
        boolean isNational = true;
        for (final Journey journey : connection.getJourneyList()) {
            // Journeys missing a departure or arrival are skipped rather than treated as foreign,
            // and only SBBStation points add a UIC code to the check.
            if ((journey != null) && (journey.getDeparture() != null) && (journey.getArrival() != null)) {
                if ((journey.getDeparture().getConnectionPoint() != null) && (journey.getDeparture().getConnectionPoint() instanceof SBBStation)) {
                    final SBBStation cpDep = (SBBStation) journey.getDeparture().getConnectionPoint();
                    final long uicDep = ConnectionUtil.getUIC(cpDep.getExternalId());
                    isNational &= isUICCodeNationalOrGrenze(uicDep, context);
                }

                if ((journey.getArrival().getConnectionPoint() != null) && (journey.getArrival().getConnectionPoint() instanceof SBBStation)) {
                    final SBBStation cpArr = (SBBStation) journey.getArrival().getConnectionPoint();
                    final long uicArr = ConnectionUtil.getUIC(cpArr.getExternalId());
                    isNational &= isUICCodeNationalOrGrenze(uicArr, context);

                }
            }
            // Stops at the first journey that turned the result false, since the AND can no longer
            // become true.
            if (!isNational) {
                break;
            }
        }
        return isNational;
    }

    public static  boolean isSBRequired(final Connection connection, final Context  context){
        // True when the selected journey attributes contain the key SB.
        final boolean isSbRequired = ConnectionUtil.getSelectedJourneyAttributes(connection, context).containsKey("SB");
        return isSbRequired;
    }

    public static boolean isUICCodeNationalOrGrenze(final long uic, final Context context) {
        // The border-station array is read from resources on every call.
        final String[] grenzBahnhoefeArr = context.getResources().getStringArray(R.array.grenzBahnhoefe);
        final List<String> grenzBahnhoefe = Arrays.asList(grenzBahnhoefeArr);
        final String uiccode = String.valueOf(uic);

        // Example: 8507000 has seven digits and starts with 85, so it is national; 850700 has six
        // digits and passes only if it is in the border list.
        return (uiccode.length() == UIC_CODE_SIZE && uiccode.startsWith(UIC_SCHWEIZ_PREFIX)) || (grenzBahnhoefe.contains(String.valueOf(uic)));
    }

    public static void startTicketing(final String url, final UrlType type, final String from, final String to, final AbstractTabFragmentActivity activity) {
        // Clears the shared ticketing screen data before the new activity starts, so it begins
        // with an empty list.
        TKTVariables.clearScreenDataList();
        final Intent intent = new Intent(activity, TicketingFragmentActivity.class);
        // TICKET falls to default, so that intent carries only xmlhandle, with no screen type or
        // stations.
        switch (type) {
            case SPAR:
                intent.putExtra("SCREEN_TYPE", "SPARSCREEN");
                break;
            case SITZ:
                intent.putExtra("from", from);
                intent.putExtra("to", to);
                // isVelo is passed as the string 0 or 1, not as a boolean.
                intent.putExtra("isVelo", "0");
                intent.putExtra("SCREEN_TYPE", "RESERVATIONSCREEN");
                break;
            case VELO:
                intent.putExtra("from", from);
                intent.putExtra("to", to);
                intent.putExtra("isVelo", "1");
                intent.putExtra("SCREEN_TYPE", "RESERVATIONSCREEN");
                break;

            default:
                break;
        }
        intent.putExtra("xmlhandle", url);
        // NEW_TASK together with CLEAR_TOP brings an existing ticketing activity in the task to
        // the front and closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static GenericDialogFragment getDialog(final DialogEnum id, final AbstractTabFragmentActivity activity) {
        Dialog dialog = null;
        DialogInterface.OnCancelListener onCancelListener = null;

        // Both cases build an alert whose OK button calls activity.dismissDialog(); any other id
        // leaves dialog null, and the fragment then dismisses itself when shown.
        switch (id) {
            case RESA_SITZ_ERROR:
                final AlertDialog.Builder builderResaError = new AlertDialog.Builder(activity);
                builderResaError.setTitle(activity.getString(R.string.resa_not_possible_titel));
                builderResaError.setMessage(activity.getString(R.string.resa_not_possible_sitz));
                builderResaError.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        activity.dismissDialog();
                    }
                });
                dialog = builderResaError.create();
                break;
            case RESA_VELO_ERROR:
                final AlertDialog.Builder builderResaVeloError = new AlertDialog.Builder(activity);
                builderResaVeloError.setTitle(activity.getString(R.string.resa_not_possible_titel));
                builderResaVeloError.setMessage(activity.getString(R.string.resa_not_possible_velo));
                builderResaVeloError.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        activity.dismissDialog();
                    }
                });
                dialog = builderResaVeloError.create();
                break;
        }
        final GenericDialogFragment dialogFragment = new GenericDialogFragment();
        // The cancel listener is always null here, so cancelling runs no callback.
        dialogFragment.setOnCancelListener(onCancelListener);
        dialogFragment.setDialog(dialog);

        return dialogFragment;
    }

    public static boolean isSparBilletteTimeRight(final long connectionDepInMs) {
        final long timeDifference = connectionDepInMs - System.currentTimeMillis();
        // True only when departure is more than one hour (3,600,000 ms) away; exactly one hour, or
        // a departure in the past, gives false.
        if (timeDifference > (SPARANGETBOT_TIMEDIFFERENCE * 60 * 60 * 1000)) {
            return true;
        } else {
            return false;
        }
    }

    public static enum DialogEnum {
        RESA_SITZ_ERROR, RESA_VELO_ERROR
    }

    public static enum UrlType {
        TICKET, VELO, SITZ, SPAR
    }
}
