package ch.sbb.mobile.android.lib.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.calnenix.mobile.analytics.AnalyticsCollectorTest;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import ch.sbb.mobile.android.lib.AppRunner;
import ch.sbb.mobile.android.lib.AppTestRunner;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.stationservices.ServicesFragmentActivity;

/**
 * Ads through the real controller on the services screen, which the drawer opens with its interstitial zone: the b2b
 * app (this one) shows none; the b2c variant of the screen shows banner and interstitial (with "prefads" never set)
 * unless the user set "prefads" (hide advertising) on; interstitials are never shown in landscape.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w300dp-h600dp-xhdpi")
public class AdserverControllerTest {

    /** The services screen as the b2c build runs it (R.bool.is_b2b answers false). */
    public static class B2cServicesActivity extends ServicesFragmentActivity {
        /**
         * Built on first use and kept, so every lookup on this screen sees the same b2c answers.
         */
        private Resources mResources;

        @Override
        public Resources getResources() {
            return mResources != null ? mResources : (mResources = AnalyticsCollectorTest.b2c(super.getResources()));
        }
    }

    @After
    public void tearDown() throws Exception {
        // the b2c screens start the analytics collector as well
        AnalyticsCollectorTest.stopCollector();
    }

    /** Opens the services screen from the drawer; as the b2c build if asked (same intent, b2c screen). */
    private static Activity openServices(boolean b2c) throws Exception {
        Activity services = AppRunner.openDrawerItem(AppRunner.start(), R.id.nav_services);
        // The drawer passes the services interstitial zone in the intent, and the b2c screen
        // reuses that intent, so both variants ask for the same zone.
        assertEquals("INTERSTITAL_SERVICES", services.getIntent().getStringExtra("adsZoneId"));
        // A copy of the drawer's intent with only the class swapped, so every extra reaches the
        // b2c screen unchanged.
        return b2c ? AppRunner.launch(new Intent(services.getIntent()).setClass(services, B2cServicesActivity.class)) : services;
    }

    private static ViewGroup banner(Activity screen) {
        return (ViewGroup) screen.findViewById(R.id.bannerLayout);
    }

    private static ViewGroup overlay(Activity screen) {
        return (ViewGroup) screen.findViewById(R.id.overlay);
    }

    @Test
    public void b2bAppShowsNoAds() throws Exception {
        Activity services = openServices(false);
        assertEquals(View.GONE, banner(services).getVisibility());
        // Only "not visible" is asserted, so an overlay left INVISIBLE or GONE both pass.
        assertNotEquals(View.VISIBLE, overlay(services).getVisibility());
    }

    @Test
    public void b2cScreenShowsBannerFittedToTheDisplayAndTheInterstitial() throws Exception {
        Activity services = openServices(true);
        assertEquals(View.VISIBLE, overlay(services).getVisibility());
        assertTrue(overlay(services).getChildAt(0) instanceof SASInterstitialView);
        assertEquals(View.VISIBLE, banner(services).getVisibility());
        View ad = banner(services).getChildAt(0);
        assertTrue(ad instanceof SASBannerView);
        // the 320x50 dp ad is 640 px wide at this density: capped at the 600 px display, keeping its ratio
        assertEquals(600, ad.getLayoutParams().width);
        // 600 × 50 / 320 = 93.75, rounded to 94 px.
        assertEquals(94, ad.getLayoutParams().height);
        // closing the interstitial takes its overlay off the screen
        ((SASInterstitialView) overlay(services).getChildAt(0)).close();
        // Lets the work posted by close() run before the overlay is checked.
        AppRunner.idle();
        assertNotEquals(View.VISIBLE, overlay(services).getVisibility());
    }

    @Test
    public void prefadsOnTurnsBothOff() throws Exception {
        // Committed synchronously before the screen starts, so the screen reads it while it is
        // being created.
        AppRunner.prefs().edit().putBoolean("prefads", true).commit();
        Activity services = openServices(true);
        assertEquals(View.GONE, banner(services).getVisibility());
        assertNotEquals(View.VISIBLE, overlay(services).getVisibility());
    }

    /**
     * Width and height swapped against the class default, so the screen runs in landscape.
     */
    @Test
    @Config(qualifiers = "w600dp-h300dp-xhdpi")
    public void landscapeKeepsTheBannerButNoInterstitial() throws Exception {
        Activity services = openServices(true);
        assertEquals(View.VISIBLE, banner(services).getVisibility());
        assertNotEquals(View.VISIBLE, overlay(services).getVisibility());
    }
}
