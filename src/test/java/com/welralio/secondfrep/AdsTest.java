package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ads.BannerView;

/**
 * Ads and consent from the app's start: the consent flow, the banner on the macro list,
 * the consent form from the settings, and the fallback view with the loader's retries.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void reset() {
        FrepSession.instance = null;
        PopupMenuHelper.dialog = null;
    }

    @After
    public void clear() {
        BannerView.failLoads = 0;
        FrepSession.instance = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static FrameLayout banner(MainActivity main) {
        return ((FingerListFragment) main.getCurrentSection()).bannerContainer;
    }

    @Test
    public void consentAtStartThenTheBannerShowsOnTheList() {
        final MainActivity main = start();
        assertTrue(main.prefs.getBoolean("initconsent", false));
        final FrameLayout container = banner(main);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(main.adController.adView, container.getChildAt(0));
        assertEquals(1, main.adController.adView.getChildCount());
    }

    @Test
    public void consentFormIsShownAtStartWhereOneIsNeeded() {
        zza.a(RuntimeEnvironment.getApplication()).b().formNeeded = true;
        final MainActivity main = start();
        assertEquals(zzj.OBTAINED, zza.a(main).b().a());
        assertTrue(main.prefs.getBoolean("initconsent", false));
        assertSame(main.adController.adView, banner(main).getChildAt(0));
    }

    @Test
    public void adsStartWhenTheConsentUpdateFails() {
        zza.a(RuntimeEnvironment.getApplication()).b().updateFails = true;
        final MainActivity main = start();
        assertTrue(!main.prefs.getBoolean("initconsent", false));
        assertSame(main.adController.adView, banner(main).getChildAt(0));
    }

    @Test
    public void consentFromTheSettings() {
        final MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_prefs_finger);
        idle();
        final SecondFrepSettingsFragment settings = (SecondFrepSettingsFragment) main.getCurrentSection();
        // No form is offered: a message says that no consent is needed.
        settings.headerFragment.findPreference("open_eea").performClick();
        idle();
        assertEquals(main.getString(R.string.msg_consent_not_required), snackbarText(main));
        // Where a form is offered it is shown again, whatever the consent given before.
        final zzj info = zza.a(main).b();
        info.formNeeded = true;
        settings.headerFragment.findPreference("open_eea").performClick();
        idle();
        assertEquals(zzj.OBTAINED, info.a());
    }

    private static String snackbarText(MainActivity main) {
        return String.valueOf(((android.widget.TextView) main.snackbar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText());
    }

    @Test
    public void failedLoadsShowTheFallbackAndRetryTwice() {
        BannerView.failLoads = 5;
        final MainActivity main = start();
        final AdController ads = main.adController;
        final View fallback = banner(main).getChildAt(0);
        assertSame(ads.fallbackView, fallback);
        assertEquals(1, ads.failCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(3, ads.failCount);
        assertEquals(2, BannerView.failLoads);
        assertSame(fallback, banner(main).getChildAt(0));

        // A tap on the fallback asks again: the ad loads and takes its place.
        BannerView.failLoads = 0;
        fallback.performClick();
        idle();
        assertSame(ads.adView, banner(main).getChildAt(0));
    }
}
