/*
 * Static helpers that turn timetable model values (journeys, connections, stops, service codes,
 * tariff network names, colour codes) into drawable, string and view id resources, and build small
 * message rows from them. getRTMessageView is the shared row builder: getHimMessageView,
 * getBfRMessageView and both addMessageView overloads pass their text and icon through it.
 * getPriorityRealTime draws on getHIMIcon, and the view builders size themselves with dpToPx.
 * Several lookups return -1 or 0 when nothing matches, so callers must check the id before using
 * it. The rest parses menu XML into MenuItem lists, runs a once-per-upgrade check against a stored
 * version code, and checks Play services availability and the OpenGL ES version.
 */
package ch.sbb.mobile.android.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.timetable.ConnectionMessageFragment;
import ch.sbb.mobile.android.lib.timetable.connection.Connection;
import ch.sbb.mobile.android.lib.timetable.connection.Info;
import ch.sbb.mobile.android.lib.timetable.connection.Journey;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyTransport;
import ch.sbb.mobile.android.lib.timetable.connection.JourneyWalk;
import ch.sbb.mobile.android.lib.timetable.connection.Stop;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

/**
 * class for utility, retrieve informations etc
 */
public class ResourceUtil
{
    /**
     * Shared colour values: RED_COLOR is built from RGB components and the other two reuse
     * platform constants.
     */
    public static int RED_COLOR = Color.rgb(237, 0, 0);
    public static int GRAY_COLOR = Color.GRAY;
    public static int BLACK_COLOR = Color.BLACK;
    
    /**
     * get the labeled icon based on the specific journey type
     * 
     * @param journey
     * @param isOevNaviSupported
     * @return
     */
    public static int getTransportIcon(Journey journey, boolean isOevNaviSupported)
    {
        // Starts with the default product icon. It is returned unchanged for journeys that are
        // neither transport nor walk, for transports without a category code, and for codes not
        // handled below.
        int iconResource = R.drawable.sbb_produkt_0;
        if (journey instanceof JourneyTransport)
        {
            JourneyTransport journeyTransport = (JourneyTransport) journey;

            // These log lines run only when the tag "sbbmobile" is loggable at DEBUG, so normal
            // runs skip building the message strings.
            if (Log.isLoggable("sbbmobile", Log.DEBUG)) //$NON-NLS-1$
            {
                Log.v("Resource", "is JourneyTransport"); //$NON-NLS-1$
            }

            if (journeyTransport.getCategoryAttribute() != null && journeyTransport.getCategoryAttribute().getCode() != null)
            {
                String code = journeyTransport.getCategoryAttribute().getCode();
                if (Log.isLoggable("sbbmobile", Log.DEBUG)) //$NON-NLS-1$
                {
                    Log.v("Resource", "CODE:" + code); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Codes are compared as exact strings, so a code with extra spaces or another form
                // matches no branch and keeps the default icon.
                if ("0".equals(code) || "2".equals(code) || "5".equals(code) || "8".equals(code)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                {
                    iconResource = R.drawable.sbb_produkt_0;
                }
                else if ("1".equals(code)) //$NON-NLS-1$
                {
                    // For code "1", only short names that begin with "icb" in any letter case get
                    // the code 6 icon. A null short name takes the default.
                    if (journeyTransport.getCategoryAttribute().getShort() != null
                            && journeyTransport.getCategoryAttribute().getShort().toLowerCase().startsWith("icb")) //$NON-NLS-1$
                    {
                        iconResource = R.drawable.sbb_produkt_6;
                    }
                    else
                    {
                        iconResource = R.drawable.sbb_produkt_0;
                    }
                }
                else if ("3".equals(code)) //$NON-NLS-1$
                {
                    // Code "3" gets its own icon only when the short name begins with "air",
                    // ignoring case. Otherwise it uses the default.
                    if (journeyTransport.getCategoryAttribute().getShort() != null
                            && journeyTransport.getCategoryAttribute().getShort().toLowerCase().startsWith("air")) //$NON-NLS-1$
                    {
                        iconResource = R.drawable.sbb_produkt_3;
                    }
                    else
                    {
                        iconResource = R.drawable.sbb_produkt_0;
                    }
                }
                else if ("4".equals(code)) //$NON-NLS-1$
                {
                    iconResource = R.drawable.sbb_produkt_4;
                }
                else if ("6".equals(code)) //$NON-NLS-1$
                {
                    // This is an equality test, not a prefix test: "TX" or "tx" gets the tx icon,
                    // but "TXB" gets the plain code 6 icon.
                    if (journeyTransport.getCategoryAttribute().getShort() != null
                            && journeyTransport.getCategoryAttribute().getShort().toLowerCase().equals("tx")) //$NON-NLS-1$
                    {
                        iconResource = R.drawable.sbb_produkt_6_tx;
                    }
                    else
                    {
                        iconResource = R.drawable.sbb_produkt_6;
                    }
                }
                else if ("7".equals(code)) //$NON-NLS-1$
                {
                    // The checks run in order: exact "fun", then prefix "g", then prefix "sl",
                    // else the plain code 7 icon. Example: short name "GB" lowercases to "gb",
                    // starts with "g", and gets the g icon.
                    if (journeyTransport.getCategoryAttribute().getShort() != null
                            && journeyTransport.getCategoryAttribute().getShort().toLowerCase().equals("fun")) //$NON-NLS-1$
                    {
                        iconResource = R.drawable.sbb_produkt_7_f;
                    }
                    else if (journeyTransport.getCategoryAttribute().getShort() != null
                            && journeyTransport.getCategoryAttribute().getShort().toLowerCase().startsWith("g")) //$NON-NLS-1$
                    {
                        iconResource = R.drawable.sbb_produkt_7_g;
                    }
                    else if (journeyTransport.getCategoryAttribute().getShort() != null
                            && journeyTransport.getCategoryAttribute().getShort().toLowerCase().startsWith("sl")) //$NON-NLS-1$
                    {
                        iconResource = R.drawable.sbb_produkt_7_sl;
                    }
                    else
                    {
                        iconResource = R.drawable.sbb_produkt_7;
                    }

                }
                else if ("9".equals(code)) //$NON-NLS-1$
                {
                    iconResource = R.drawable.sbb_produkt_9;
                }
            }
        }
        else if (journey instanceof JourneyWalk)
        {
            JourneyWalk journeyWalk = (JourneyWalk) journey;

            // A walk leg gets the OevNavi icon only when the leg is flagged and the caller passes
            // isOevNaviSupported as true. If either is false, it gets the plain walk icon.
            if (journeyWalk.isOevNaviJourney() && isOevNaviSupported)
            {
                iconResource = R.drawable.sbb_oevnavi;
            }
            else
            {
                iconResource = R.drawable.sbb_produkt_y;
            }
        }
        return iconResource;
    }
    
    /**
     * get the resource id for a stop utilization category or a tariff network name
     * 
     * @return resource id of the matching legend or icon, -1 if unknown
     */
    public static int getIconResourceID(String iconResource)
    {
        // -1 means no match, and a null input also gives -1. The three utilization names are
        // matched case-sensitively and return R.id values. The network names are matched ignoring
        // case and return drawables. Example: "ZVV" and "zvv" both match, but "high" does not.
        int iconResourceId = -1;
        if ("LOW_TO_MEDIUM".equals(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.id.legendLow; 
        } 
        else if ("HIGH".equals(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.id.legendMed; 
        } 
        else if ("VERY_HIGH".equals(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.id.legendHigh; 
        } 
        else if ("arcobaleno".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_arcobaleno;
        }
        else if ("a-welle".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_a_welle;
        }
        else if ("flextax".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_flextax;
        }
        else if ("frimobil".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_frimobil;
        }
        else if ("libero".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_libero;
        }
        else if ("mobilis".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_mobilis;
        }
        else if ("onde verte".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_onde_verte;
        }
        else if ("ostwind".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_ostwind;
        }
        else if ("passepartout".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_passepartout;
        }
        else if ("tnw".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_tnw;
        }
        else if ("tvbeo".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_tvbeo;
        }
        else if ("tvsz".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_tvsz;
        }
        else if ("tvzg".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_tvzg;
        }
        else if ("unireso".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_unireso;
        }
        else if ("zigzag".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_zigzag;
        }
        else if ("z-pass".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_z_pass;
        }
        else if ("zvv".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_zvv;
        }
        else if ("Z-PassA-Welle".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_zvv_a;
        }
        else if ("Z-PassFlexTax".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_zvv_sh;
        }
        else if ("Z-PassOstwind".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_zvv_ost;
        }
        else if ("Z-PassSchwyzZug".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_zvv_sz_sg;
        }
        else if ("tvoe".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_tvoe;
        }
        else if ("sparbillette".equalsIgnoreCase(iconResource)) //$NON-NLS-1$
        {
            iconResourceId = R.drawable.sbb_dialog_sparbillette;
        }
        return iconResourceId;
    }
    /**
     * get the resource id based on the category of the utilization of a stop
     * 
     * @return resources id of the stop utilization icon
     */
    public static int getUtilizationResource(Stop.Utilization utilization)
    {
        int iconResourceId = -1;
        // Switching on a null utilization throws NullPointerException, so callers must pass a
        // value. Any constant other than the three listed returns -1.
        switch (utilization)
        {
            case LOW_TO_MEDIUM:
                iconResourceId = R.drawable.sbb_belegung_med;
                break;
            case HIGH:
                iconResourceId = R.drawable.sbb_belegung_high;
                break;
            case VERY_HIGH:
                iconResourceId = R.drawable.sbb_belegung_veryhigh;
                break;
            default:
                iconResourceId = -1;
                break;
        }
        return iconResourceId;
    }
    /**
     * Mirrors getUtilizationResource but returns string ids for the same three levels, for use as
     * accessibility text. Unmatched values give -1 and a null argument throws.
     */
    public static int getUtilizationAccessibility(Stop.Utilization utilization)
    {
        int iconResourceId = -1;
        switch (utilization)
        {
            case LOW_TO_MEDIUM:
                iconResourceId = R.string.capacity1;
                break;
            case HIGH:
                iconResourceId = R.string.capacity2;
                break;
            case VERY_HIGH:
                iconResourceId = R.string.capacity3;
                break;
            default:
                iconResourceId = -1;
                break;
        }
        return iconResourceId;
    }
    
    /**
     * Pair of resource ids returned by getPriorityRealTime: an icon and its matching accessibility
     * text.
     */
    public static class RealTimeInfo
    {
        public int iconResId;
        public int accessibilityTextResId;
    }
    /**
     * return the icon for the realtime/display of priority traffic info for the list
     * 
     * @param connection
     * @return
     */
    public static RealTimeInfo getPriorityRealTime(Connection connection)
    {
        // Both ids start at -1, so a connection matching none of the checks returns -1 for each.
        // Callers must test for that before using the ids.
        int iconResource = -1;
        int accessibilityResource = -1;
        // The checks run from highest to lowest priority and the first true one wins. A connection
        // with both a transfer warning and a platform change shows only the transfer warning icon
        // and text.
        if (connection.hasTransferWarning())
        {
            iconResource = R.drawable.sbb_rt_achtung;
            accessibilityResource = R.string.messageTransferWarning;
        }
        else if (connection.hasWarning())
        {
            iconResource = R.drawable.sbb_rt_ausfall;
            accessibilityResource = R.string.messageWarning;
        }
        else if (connection.isAlternative())
        {
            iconResource = R.drawable.sbb_rt_ist_ersatz;
            accessibilityResource = R.string.messageIsAlternative;
        }            
        else if (connection.hasPassageStops())
        {
            iconResource = R.drawable.sbb_rt_durchfahrt;
            accessibilityResource = R.string.ausserordentlicheDurchfahrt;
        }
        else if (connection.hasNewStops())
        {
            iconResource = R.drawable.sbb_rt_halt;
            accessibilityResource = R.string.ausserordentlicherHalt;
        }
        else if (connection.hasDelayInfo())
        {
            iconResource = R.drawable.sbb_rt_gleiswechsel;
            accessibilityResource = R.string.messageDelayed;
        }
        else if (connection.hasPlatformChanges())
        {
            iconResource = R.drawable.sbb_rt_gleiswechsel;
            accessibilityResource = R.string.messagePlatformChange;
        }
        else if (connection.getMajorHimIcon() >= 0)
        {
            iconResource = ResourceUtil.getHIMIcon(connection.getMajorHimIcon());      
            accessibilityResource = R.string.him_additional_info;
        }

        RealTimeInfo info = new RealTimeInfo();
        info.iconResId = iconResource;
        info.accessibilityTextResId = accessibilityResource;

        return info;
    }
    /**
     * returns the icon for a given handicapped access category
     * 
     * @param category
     * @return
     */
    public static int getBfrIconResId(int category)
    {
        // Categories 1 to 4 have their own icons. 0, negatives and anything above 4 fall back to
        // the category 0 icon, which getBfRMessageView relies on for its 0 result.
        return category == 1  ? R.drawable.sbb_bfr_1 :
               category == 2  ? R.drawable.sbb_bfr_2 :
               category == 3  ? R.drawable.sbb_bfr_3 :
               category == 4  ? R.drawable.sbb_bfr_4 :
               R.drawable.sbb_bfr_0;
    }
    /**
     * returns the string for a given handicapped access category
     * 
     * @param category
     * @return
     */
    public static int getBfrTextResId(int category)
    {
        // Same branch structure as getBfrIconResId, so icon and legend text agree for any category
        // value.
        return category == 1  ? R.string.brf_legend_detail_1 :
               category == 2  ? R.string.brf_legend_detail_2 :
               category == 3  ? R.string.brf_legend_detail_3 :
               category == 4  ? R.string.brf_legend_detail_4 :
               R.string.brf_legend_detail_0;
    }
    /**
     * return the icon for a given him symbol
     * 
     * @param ico
     * @return
     */
    public static int getHIMIcon(int ico)
    {
       int res = R.drawable.sbb_him_info;

        // Symbols 0 and 5 share the info icon; every other value, negatives included, gets the
        // unknown icon. The starting value is overwritten in every branch.
        switch (ico)
        {
        case 0:
            res = R.drawable.sbb_him_info;
            break;
        case 1:
            res = R.drawable.sbb_him_baustelle;
            break;
        case 2:
            res = R.drawable.sbb_him_stoerung;
            break;
        case 3:
            res = R.drawable.sbb_him_verspaetung;
            break;
        case 4:
            res = R.drawable.sbb_him_busersatz;
            break;
        case 5:
            res = R.drawable.sbb_him_info;
            break;
        default:
            res = R.drawable.sbb_him_unbekannt;
        }
        return res;
    }
    /**
     * Get a formated delay string with the the difference from the to given WrappedDateTime objects
     * 
     * @param originalDate
     * @param lateDate
     * @param context
     * @param linebreak
     * @return
     */
    public static String getFormattedDelay(WrappedDateTime originalDate, WrappedDateTime lateDate, Context context, boolean linebreak)
    {
        // Difference in whole minutes, truncated toward zero: 12:00:00 to 12:07:59 gives 7.
        int diff = (int) ((lateDate.get().getTimeInMillis() - originalDate.get().getTimeInMillis()) / (1000 * 60));
        // Below 20 minutes the delay is shown as a formatted minute count, on two lines when
        // linebreak is true. From 20 upward the actual late time is shown instead. Example: a diff
        // of 7 fills the indicator with 7, while 25 shows the late time. A late time earlier than
        // the original gives a negative count, which also takes the short form.
        String delay = diff < 20 ? (linebreak ? String.format(context.getString(R.string.delayIndicator2Lines), diff) : String.format(context.getString(R.string.delayIndicator), diff))
                : DateFormatUtil.formatTime(lateDate.get());
        return delay;
    }
    /**
     * Create a message View with an icon, a message and a detail line
     * 
     * 
     * @param inflater
     *            for the context
     * @param message
     *            the first string line
     * @param detail
     *            the second string line
     * @param iconResourceId
     *            the icon (usually rt icons in blue) of the message
     * @param clickable
     *            if the icon can be clicked
     * @return
     */
    public static View getRTMessageView(LayoutInflater inflater, String message, String detail, int iconResourceId, boolean clickable)
    {
        // Inflated without a parent, so the root's layout attributes are not applied here. The
        // caller adds the returned view to a container.
        View messageView = inflater.inflate(R.layout.connection_detail_message, null);
        TextView text = (TextView) messageView.findViewById(R.id.messageText);
        ImageView icon = (ImageView) messageView.findViewById(R.id.messageIcon);
        ImageView button = (ImageView) messageView.findViewById(R.id.nextButton);        
        TextView detailView = (TextView) messageView.findViewById(R.id.messageTextDetail);
        
        // Only positive ids count as icons. The -1 or 0 returned by the lookups hides the icon
        // with INVISIBLE, which keeps its space so rows stay aligned.
        if (iconResourceId > 0)
        {
            icon.setImageResource(iconResourceId);
        }
        else
        {
            icon.setVisibility(View.INVISIBLE);
        }
        
        if (message != null)
        {
            // Newlines become <br/> because Html.fromHtml treats raw newlines as whitespace. The
            // text is parsed as HTML, so markup in message takes effect.
            text.setText(Html.fromHtml(message.replaceAll("\\n", "<br/>"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            // A missing line is removed with GONE so it takes no space, unlike the hidden icon.
            text.setVisibility(View.GONE);
        }
        
        if (detail != null)
        {
            detailView.setText(Html.fromHtml(detail.replaceAll("\\n", "<br/>"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            detailView.setVisibility(View.GONE);
        }
        
        // The arrow is shown only for clickable rows. The caller still has to attach a click
        // listener, as getHimMessageView does.
        messageView.setClickable(clickable);
        button.setVisibility(clickable ? View.VISIBLE : View.INVISIBLE);
        
        return messageView;
    }
    /**
     * Returns a spacer view
     * 
     * @param context
     * @param height value in dp
     * @return
     */
    public static final View getSpacer(final Context context, int height)
    {        
        View spacerView = new View(context);
        // Width fills the parent and the height is converted from dp: getSpacer(ctx, 8) on a 320
        // dpi screen is 16 px high.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dpToPx(context, height));
        spacerView.setLayoutParams(params);
        
    	return spacerView;
    }
    /**
     * return a nice View with the information of a him message
     * 
     * @param info
     * @param activity
     * @return
     */
    public static View getHimMessageView(final Info info, final Activity activity)
    {
        String headerTmp = ""; //$NON-NLS-1$
        // The header template is picked by which stations are known: both, only departure, only
        // arrival, or neither. Each template has its own placeholders (#dep and #arr, #st, or
        // none), which are filled in here.
        if (info.getArrivalStation() != null && info.getDepartureStation() != null)
        {
            headerTmp = activity.getString(R.string.messageHIM);
            headerTmp = headerTmp.replace("#dep", info.getDepartureStation()); //$NON-NLS-1$
            headerTmp = headerTmp.replace("#arr", info.getArrivalStation()); //$NON-NLS-1$
        }
        else if (info.getDepartureStation() != null)
        {
            headerTmp = activity.getString(R.string.messageHIMOneStation);
            headerTmp = headerTmp.replace("#st", info.getDepartureStation()); //$NON-NLS-1$
        }
        else if (info.getArrivalStation() != null)
        {
            headerTmp = activity.getString(R.string.messageHIMOneStation);
            headerTmp = headerTmp.replace("#st", info.getArrivalStation()); //$NON-NLS-1$
        }
        else
        {
            headerTmp = activity.getString(R.string.messageHIMWithoutStation);
        }

        // #prod and #message are replaced in every template, with empty text when the value is
        // null, so no placeholder is left visible.
        headerTmp = headerTmp.replace("#prod", info.getTransportName() != null ? info.getTransportName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
        headerTmp = headerTmp.replace("#message", info.getHeader() != null ? info.getHeader() : ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Final copy of the filled header so the click listener below can capture it.
        final String header = headerTmp;
        int icoRes = ResourceUtil.getHIMIcon(info.getSymbol());
                
        // The lead becomes the detail line and the row is made clickable. The full message is
        // shown only after a click.
        View v = ResourceUtil.getRTMessageView(activity.getLayoutInflater(), headerTmp, info.getLead(), icoRes, true);
        // The activity must be an AbstractTabFragmentActivity. The cast runs only when the row is
        // clicked, so a wrong activity type fails then, not while the view is built.
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //start fragment
                ConnectionMessageFragment messageFragement = new ConnectionMessageFragment();
                Bundle messageBundle = new Bundle();
                // These bundle keys must match what ConnectionMessageFragment reads. The title
                // passed is the already filled header.
                messageBundle.putString("bundle_him_title", header); //$NON-NLS-1$
                messageBundle.putString("bundle_him_message", info.getMessage()); //$NON-NLS-1$
                messageFragement.setArguments(messageBundle);
                ((AbstractTabFragmentActivity)activity).startFragment(messageFragement);
            }
        });
        
        return v;
    }
    /**
     * get the message view for the handicapped access of the journeys
     * 
     * @param journeys
     * @param activity
     * @return
     */
    public static View getBfRMessageView(List<Journey> journeys, Activity activity)
    {
        // Starts at 0, so an empty journey list also yields category 0.
        int worstBfr = 0;
        
        worstCheck:
        for (Journey j : journeys)
        {
            // The result is the highest category across every departure and arrival, except that a
            // 0 on any leg ends the scan and forces 0. Example: legs (2,3) and (1,4) give 4, while
            // legs (2,3) and (0,1) give 0. Every journey needs a non-null departure and arrival.
            int depBfr = j.getDeparture().getDepartureHandicappedAccess();
            int arrBfr = j.getArrival().getArrivalHandicappedAccess();
            if (depBfr == 0 || arrBfr == 0)
            {
                worstBfr = 0;
                break worstCheck;
            }
            if (depBfr > worstBfr)
            {
                worstBfr = depBfr;
            }
            if (arrBfr > worstBfr)
            {
                worstBfr = arrBfr;
            }                
        }
        int icoRes = ResourceUtil.getBfrIconResId(worstBfr);
        int textResId = ResourceUtil.getBfrTextResId(worstBfr);
        
        // Non-clickable row with the category legend as message and a fixed contact line as
        // detail.
        View view = ResourceUtil.getRTMessageView(activity.getLayoutInflater(), activity.getString(textResId), activity.getString(R.string.brf_contact), icoRes, false);
        return view;
    }
    /**
     * Creates a message view and inserts it into the layout
     * 
     * @param iconResId the message icon
     * @param titleResId the title resource
     * @param layout the layout of the detail view
     * @param layoutOffset the layout count offset used in the view (e.g messages and overflow menu)
     * @param activity the current Activity
     */
    public static void addMessageView(int iconResId, int titleResId, LinearLayout layout, int layoutOffset, Activity activity)
    {
        // Resolves the title from its resource id and shows no detail line.
        addMessageView(iconResId, activity.getString(titleResId), null, layout, layoutOffset, activity);
    }
    /**
     * Creates a message view and inserts it into the layout
     * 
     * @param iconResId the message icon
     * @param title the title text
     * @param message the detail message text
     * @param layout the layout of the detail view
     * @param layoutOffset the layout count offset used in the view (e.g messages and overflow menu)
     * @param activity the current Activity
     */
    public static void addMessageView(int iconResId, String title, String message, LinearLayout layout, int layoutOffset, Activity activity)
    {
        //add message
        View messageView = ResourceUtil.getRTMessageView(activity.getLayoutInflater(), title, message, iconResId, false);
        // Inserting at childCount minus layoutOffset keeps the last layoutOffset children at the
        // end. Example: with 5 children and offset 2, the message goes to index 3. With 6 children
        // the divider then goes to index 4, right after the message.
        layout.addView(messageView, layout.getChildCount() - layoutOffset);
        
        //add divider
        layout.addView(getDivider(activity), layout.getChildCount() - layoutOffset);
    }

    /**
     * Looks the drawable up by name in the calling app's package, so that app must ship it.
     * getIdentifier returns 0 when the name is absent, and a null code also gives 0.
     */
    public static int getServiceAttributeRes(String code, Context ctx)
    {
        int returnCode = 0;
        
        if (code == null)
        {
            returnCode = 0;
        }
        else if ("AbteilVeloRes".equals(code)) //$NON-NLS-1$
        {
            // A few codes map to fixed drawable names that do not follow the lowercase-code
            // pattern used in the last branch.
            returnCode = ctx.getResources().getIdentifier("sbb_sa_vr", "drawable", ctx.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if ("AbteilVeloPl".equals(code)) //$NON-NLS-1$
        {
            returnCode = ctx.getResources().getIdentifier("sbb_sa_velopl", "drawable", ctx.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if ("Reisegruppe".equals(code)) //$NON-NLS-1$
        {
            returnCode = ctx.getResources().getIdentifier("sbb_sa_res", "drawable", ctx.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if ("12".equals(code)) //$NON-NLS-1$
        {
            returnCode = ctx.getResources().getIdentifier("sbb_sa_1s", "drawable", ctx.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if ("HFS_WG_NUM".equals(code)) //$NON-NLS-1$
        {
            returnCode = ctx.getResources().getIdentifier("sbb_sa_dw", "drawable", ctx.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            // Other codes build the name from the lowercased, trimmed code, so " FZ " looks up
            // "sbb_sa_fz". Lowercasing uses the default locale.
            returnCode = ctx.getResources().getIdentifier("sbb_sa_" + code.toLowerCase().trim(), "drawable", ctx.getPackageName());                         //$NON-NLS-1$ //$NON-NLS-2$
        }
        return returnCode;
    }

    public static int getZoneMapMarker(String colorCode, Context ctx)
    {
        if (colorCode == null)
        {
            return 0;
        }
        
        // The name comes from the colour code with '#' removed, lowercased and trimmed: "#FF8800"
        // looks up "marker_ff8800", and 0 is returned when no such drawable exists.
        int resId = ctx.getResources().getIdentifier("marker_" + colorCode.toLowerCase().replace("#", "").trim(), "drawable", ctx.getPackageName());
        
        return resId;
    }
    /**
     * returns a Divider View
     * 
     * @param context
     * @return
     */
    public static final LinearLayout getDivider(Context context)
    {
        // A 1 dp high bar in the button background colour, inset 10 dp on each side. The params
        // are LinearLayout params, so the margins apply inside a LinearLayout such as the one in
        // addMessageView.
        LinearLayout v = new LinearLayout(context);
        v.setBackgroundColor(context.getResources().getColor(ch.sbb.mobile.android.lib.R.color.background_button));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ResourceUtil.dpToPx(context, 1));
        params.rightMargin = ResourceUtil.dpToPx(context, 10);
        params.leftMargin = ResourceUtil.dpToPx(context, 10);
        v.setLayoutParams(params);
        return v;
    }
    
    /**
     * converts a dp value to pixel
     * 
     * @param context
     * @param dp
     * @return
     */
    public static int dpToPx(Context context, int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline and rounds: 10 dp at 480 dpi gives 30 px,
        // and 3 dp at 240 dpi gives 4.5, rounded to 5 px.
        int px = Math.round(dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Reads a menu XML resource and appends each visible item tag to items in document order; the
     * list is not cleared first. Attributes are read from the android namespace. Any exception
     * only prints its stack trace and stops parsing, leaving items with the entries added so far.
     */
    public static void parseXml( int menu, Activity act, List<MenuItem> items)
    {
        XmlResourceParser xpp;
        try
        {
            xpp = act.getResources().getXml( menu );
            // Steps past the start-of-document event before the loop reads the current event type.
            xpp.next();
            int eventType = xpp.getEventType();
    
            while ( eventType != XmlResourceParser.END_DOCUMENT )
            {
                if ( eventType == XmlResourceParser.START_TAG )
                {
                    if ( xpp.getName().equals( "item" ) )
                    {
                        String textId = xpp.getAttributeValue( "http://schemas.android.com/apk/res/android", "title" );
                        String iconId = xpp.getAttributeValue( "http://schemas.android.com/apk/res/android", "icon" );
                        String resId = xpp.getAttributeValue( "http://schemas.android.com/apk/res/android", "id" );
                        String visible = xpp.getAttributeValue( "http://schemas.android.com/apk/res/android", "visible" );
                        String color = xpp.getAttributeValue( "http://schemas.android.com/apk/res/android", "textColor" );
                        String dataId = xpp.getAttributeValue( "http://schemas.android.com/apk/res/android", "data" );
    
                        MenuItem item = new MenuItem();
                        // In compiled XML a resource reference arrives as "@" followed by the
                        // decimal id, so stripping "@" yields the int. A missing id or icon
                        // becomes -1. A non-numeric value throws and ends parsing.
                        item.id = Integer.parseInt( resId == null ? "-1" : resId.replace( "@", "" ) );
                        item.icon = Integer.parseInt( iconId == null ? "-1" : iconId.replace( "@", "" ) );
                        item.label = resourceIdToString( textId, act );
                        // An item is visible when the attribute is absent or reads "true"; any
                        // other present value hides it.
                        item.visible = Boolean.parseBoolean( visible ) || visible == null;
                        item.data = resourceIdToString( dataId, act );
    
                        // textColor may be absent (-1), a resource reference resolved through the
                        // activity, or a literal colour string such as "#FF0000" parsed by
                        // Color.parseColor.
                        if ( color == null )
                        {
                            item.color = -1;
                        }
                        else if ( color.contains( "@" ) )
                        {
                            int colorRes = Integer.parseInt( color.replace( "@", "" ) );
                            item.color = act.getResources().getColor( colorRes );
                        }
                        else
                        {
                            item.color = Color.parseColor( color );
                        }
    
                        // Hidden items are dropped, so every item that reaches the list has
                        // visible set to true.
                        if ( item.visible )
                        {
                            items.add( item );
                        }
                    }
                }
                eventType = xpp.next();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * One parsed menu entry. label and data are resolved text, color is an ARGB value or -1, and
     * id and icon are resource ids or -1.
     */
    public static class MenuItem
    {
        public CharSequence label;
        public CharSequence data;
        public int color;
        public int id;
        public int icon;
        public boolean visible;
    }
    
    /**
     * Resolves an attribute value to text. null becomes an empty string, "@" plus an id is loaded
     * with getText and keeps any styling, and anything else is returned as is. A non-numeric id
     * throws NumberFormatException, which parseXml catches.
     */
    private static CharSequence resourceIdToString(String s, Activity act)
    {
        CharSequence txtRes = null;

        if ( s == null )
        {
            txtRes = "";
        }
        else
        {
            if ( s.contains( "@" ) )
            {
                // get the String of the id
                String id = s.replace( "@", "" );
                txtRes = act.getResources().getText( Integer.parseInt( id ) );
            }
            else
            {
                txtRes = s;
            }
        }
        return txtRes;
    }
    
    /**
     * Compares the installed versionCode with the one stored in default shared preferences. When
     * it is higher, it stores the new code and returns true, so later calls return false until the
     * next version increase. With nothing stored the baseline is 1, so a version code of 1 never
     * returns true.
     */
    public static boolean isFirstAppStartCallOnce(Context context)
    {
        boolean res = false;
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int currentVersion = info.versionCode;
            int previousVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("previousAppVersionInfo", 1);
            if(currentVersion > previousVersion)
            {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                e.putInt("previousAppVersionInfo", currentVersion);
                e.commit();
                res = true;
            }
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            // If the package lookup fails, the result stays false and nothing is stored.
            e1.printStackTrace();
        }
        
        return res;
    }

    /**
     * Status used when the Play services library cannot be loaded. It is not
     * ConnectionResult.SUCCESS, so isPlayServiceSupported returns false for it.
     */
    public static int PLAY_SERVICES_MISSING= -1; 
    private static int getPlayServicesSupportStatus(Context context)
    {
        int status = 0;
        try
        {
            // If the library classes are absent at runtime, loading them throws an Error rather
            // than an Exception. The catches below turn that into PLAY_SERVICES_MISSING.
            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        }
        catch (ExceptionInInitializerError e)
        {
            status = PLAY_SERVICES_MISSING;
        }
        catch (NoClassDefFoundError e)
        {
            status = PLAY_SERVICES_MISSING;
        }
        
        return status;
    }
    public static boolean isPlayServiceSupported(Context context)
    {
        // True only for SUCCESS; every other status, a missing library included, gives false.
        int status = getPlayServicesSupportStatus(context);
        return status == ConnectionResult.SUCCESS;
    }
    public static boolean isPlayServiceError(AbstractTabFragmentActivity activity)
    {
        int status = getPlayServicesSupportStatus(activity);
        // True only for the two states the library can resolve with its own dialog.
        return status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED;
    }

    public static void showPlayServicesError(AbstractTabFragmentActivity activity)
    {
        int status = getPlayServicesSupportStatus(activity);
        if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED)
        {
            // For those two states, the library's own dialog is wrapped in a GenericDialogFragment
            // and shown by the activity; 1 is passed as the dialog's request code. Any other state
            // shows the activity's error dialog for key "501".
            Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(status, activity, 1);
            GenericDialogFragment dialogFragment = new GenericDialogFragment();
            dialogFragment.setDialog(errDialog);           
            activity.showDialog(dialogFragment);
        }
        else
        {
            GenericDialogFragment dialogFragment = activity.getErrorDialog("501"); //$NON-NLS-1$
            activity.showDialog(dialogFragment);
        }
    }
    public static boolean isGlESV2Supported(Context context) 
    {
      // Based on the major GL ES version. getGlEsVersion falls back to 1 when the version can't be
      // read, so such devices count as unsupported.
      return getGlEsVersion(context) >= 2;
    }
    private static int getGlEsVersion(Context context)
    {
        // Check if the system supports OpenGL ES 2.0.
        final PackageManager packageManager = context.getPackageManager(); 
        final FeatureInfo[] featureInfos    = packageManager.getSystemAvailableFeatures();
        
        if (featureInfos == null ||
                featureInfos.length <= 0)
        {
            return 1;
        }

        // Returns at the first unnamed feature, and a zero reqGlEsVersion there also maps to 1.
        // Without an unnamed feature the loop ends and 1 is returned.
        for (FeatureInfo featureInfo : featureInfos)
        {
            // The feature without a name carries the OpenGL ES version.
            if (featureInfo.name == null)
            {
                // Get the reqGlEsVersion attribute.
                return featureInfo.reqGlEsVersion != 0 ? getMajorVersion(featureInfo.reqGlEsVersion) : 1;
            }
        }

        return 1; // Assume at this place a default version.
    }
    private static final int MAJOR_VERSION_MASK     = 0xFFFF0000;
    /**
     * The major version sits in the upper 16 bits: 0x00020000 gives 2 and 0x00030001 gives 3.
     */
    private static int getMajorVersion(int glEsVersion) { return (glEsVersion & MAJOR_VERSION_MASK) >> 16; }
}
