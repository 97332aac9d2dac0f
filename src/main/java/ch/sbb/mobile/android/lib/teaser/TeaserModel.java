/*
 * Serializable form of a teaser kept in the stored teaser map, with a read flag and parsed on and
 * off times. Its name sets both its colour and whether it applies to the current app variant.
 * isValid combines that category check with the display window and a non-empty text.
 */
package ch.sbb.mobile.android.lib.teaser;

import android.content.Context;
import android.graphics.Color;

import ch.sbb.mobile.android.lib.util.DateFormatUtil;
import ch.sbb.mobile.android.lib.util.EnvironmentUtil;

import java.io.Serializable;
import java.util.GregorianCalendar;

@SuppressWarnings("UnusedDeclaration")
public class TeaserModel implements Serializable {
    private static final String SYSTEM_B2C = "Systeminformation B2C";
    private static final String SYSTEM_B2B = "Systeminformation B2B";
    private static final String TRAFFIC = "Bahnverkehrsinfo";
    private static final long serialVersionUID = -833547812127465193L;

    String name;
    String title;
    String linkMobileApp;
    GregorianCalendar offTime;
    GregorianCalendar onTime;

    /**
     * Starts false; each sync copies the flag over from the stored map, and markTeaserRead sets
     * it.
     */
    boolean read = false;

    String textMobileApp;



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextMobileApp() {
        return textMobileApp;
    }

    public void setTextMobileApp(String textMobileApp) {
        this.textMobileApp = textMobileApp;
    }

    public String getLinkMobileApp() {
        return linkMobileApp;
    }

    public void setLinkMobileApp(String linkMobileApp) {
        this.linkMobileApp = linkMobileApp;
    }

    public GregorianCalendar getOffTime() {
        return offTime;
    }

    public void setOffTime(String offTime) {
        // The result of DateFormatUtil is stored as it comes, and isValid treats a null time as
        // outside the window; the Z in the pattern expects a numeric offset such as +0100.
        this.offTime = DateFormatUtil.parseDateTimeWithFormat(offTime, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public GregorianCalendar getOnTime() {
        return onTime;
    }

    public void setOnTime(String onTime) {
        this.onTime = DateFormatUtil.parseDateTimeWithFormat(onTime, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getColor() {
        // Both system information names give blue; any other name, including the traffic name and
        // null, gives red.
        if (SYSTEM_B2C.equals(getName()) || SYSTEM_B2B.equals(getName())) {
            return Color.BLUE;
        }

        return Color.RED;
    }


    /**
     * Check here if the current Model is valid, this is
     * - The category is correct
     * - The Teaser is in time to be shown
     * - The Teaser Content is valid for the Mobile App
     *
     * @param context the application context
     * @return true, if the teaser content & the category is correct, otherwise false
     */
    public boolean isValid(Context context) {
        boolean correctCategory = false;


        // Check if correct category for current platform (B2C/B2B)
        if ((EnvironmentUtil.isB2B(context) && SYSTEM_B2B.equals(getName()))
                || (!EnvironmentUtil.isB2B(context) && SYSTEM_B2C.equals(getName()))
                || TRAFFIC.equals(getName())) {
            correctCategory = true;
        }


        // Check if correct timespan
        boolean correctTime = false;
        long nowMillis = System.currentTimeMillis();
        // Both bounds are exclusive and both must be present: with on at 10:00 and off at 12:00,
        // 11:00 passes while exactly 10:00 fails.
        if (getOnTime() != null && getOffTime() != null) {
            if (nowMillis > getOnTime().getTimeInMillis() && nowMillis < getOffTime().getTimeInMillis()) {
                correctTime = true;
            }
        }

        boolean correctContent = textMobileApp !=null && textMobileApp.length() > 0;

        return correctCategory && correctTime && correctContent;
    }
}
