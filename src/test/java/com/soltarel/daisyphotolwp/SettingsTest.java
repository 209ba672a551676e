/*
 * Drives the settings screens end to end under Robolectric. SettingsActivity's category list
 * starts SettingsFragmentActivity for a result, and the test builds that activity from the started
 * intent. It then reads the preference fragment's rows and views and checks what SharedPreferences
 * hold after a tap, check or slide. A subclass swaps in the layered test assets to show which rows
 * disappear when those assets lack them. Static ad switches on SettingsFragmentActivity and
 * AdManager are reset before each test, and the last test follows an interstitial from loading on
 * the home screen, through being shown, to being reported back.
 */
package com.soltarel.daisyphotolwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The settings jobs, from SettingsActivity's list to each category screen, reading what the
 * screens show and what a tap or slide stores for the wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Rebuilt for every test; the interstitial test builds a second one after switching banners
     * off.
     */
    private SettingsActivity home;
    private SharedPreferences prefs;
    /**
     * Intent of the most recent open, kept so the home screen can receive a result for it.
     */
    private Intent lastStarted;

    @Before
    public void setUp() {
        // Both fields are static, so without this a value left by the previous test would carry
        // over. With banners on, no interstitial is expected.
        SettingsFragmentActivity.bannerAdsEnabled = true;
        AdManager.interstitialAd = null;
        home = Robolectric.setupActivity(SettingsActivity.class);
        // The same default preferences the screens write, read back by the assertions.
        prefs = PreferenceManager.getDefaultSharedPreferences(home);
    }

    private Activity open(WallpaperCategory category) {
        // Opening goes through the real list: clicking row N must start the next screen for a
        // result with request code N, the category's ordinal. The activity is then built from that
        // very intent and driven through setup.
        shadowOf((ListView) home.findViewById(R.id.categories_ListView)).performItemClick(category.ordinal());
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(category.ordinal(), started.requestCode);
        lastStarted = started.intent;
        return Robolectric.buildActivity(SettingsFragmentActivity.class, started.intent).setup().get();
    }

    private static PreferenceFragment fragment(Activity screen) {
        // Each category screen holds its PreferenceFragment in settingsFragment_FrameLayout.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.settingsFragment_FrameLayout);
    }

    private static void tapRow(Activity screen, int position) {
        // Positions are list rows, not preference indices. Where a category header is shown it
        // takes row 0, so in the backgrounds screen row 3 is the preference at index 2.
        shadowOf((ListView) fragment(screen).getView().findViewById(android.R.id.list)).performItemClick(position);
    }

    /** A category screen over the layered test assets: a background, two sprites, a stamp, no sound. */
    public static class LayeredSettings extends SettingsFragmentActivity {
        @Override
        public AssetManager getAssets() {
            // testAssets builds a new AssetManager over target/layered.ap_ on each call, so every
            // asset lookup by this screen sees only the layered set.
            return HostedEngine.testAssets("layered");
        }
    }

    private static Activity openLayered(WallpaperCategory category) {
        // Skips the home list and passes the category ordinal directly as the "category" extra, so
        // no result request is involved.
        Intent intent = new Intent().putExtra("category", category.ordinal());
        return Robolectric.buildActivity(LayeredSettings.class, intent).setup().get();
    }

    @Test
    public void homeListsTheCategoriesAndOpensEachOnesScreen() {
        // Indexed by ordinal, so this order must follow WallpaperCategory's declaration order.
        Class<?>[] screens = {CommonSettingsFragment.class, AnimationsSettingsFragment.class,
                BackgroundsSettingsFragment.class, EffectsSettingsFragment.class};
        assertEquals(4, ((ListView) home.findViewById(R.id.categories_ListView)).getCount());
        for (WallpaperCategory category : WallpaperCategory.values()) {
            assertEquals(screens[category.ordinal()], fragment(open(category)).getClass());
        }
    }

    @Test
    public void homePageLoadsInsideWhileOtherLinksGoToABrowserAndErrorsShowABlankPage() {
        WebView web = home.findViewById(R.id.settings_WebView);
        String page = home.getString(R.string.settingsPage);
        // The page is expected in the WebView as soon as the home activity is set up.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The settings page itself stays in the WebView: false lets the WebView load it, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, page));
        assertNull(shadowOf(home).getNextStartedActivity());
        // Any other URL, even the page with a fragment, goes to an ACTION_VIEW intent that carries
        // the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, page + "#more"));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page + "#more", browser.getDataString());
        // A link that no installed app opens leaves the screen as it is.
        shadowOf(home.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "nohandler:page"));

        // On a load error the WebView is filled with an empty HTML document.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", page);
        assertEquals("<!DOCTYPE html><html><head></head><body></body></html>", shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void commonScreenOffersListsAndAVolumeSliderThatStoresItsLevel() {
        Activity screen = open(WallpaperCategory.COMMON);
        assertNotNull(fragment(screen).findPreference("transition"));
        assertNotNull(fragment(screen).findPreference("period"));
        assertNotNull(fragment(screen).findPreference("volumeLevel"));
        // Opening the screen stores the default volume of 50; reading with a default of 0 proves
        // the value was written.
        assertEquals(50, prefs.getInt("volumeLevel", 0));
        ((SeekBar) screen.findViewById(R.id.seekBarPref_SeekBar)).setProgress(70);
        // The slider's new level is in the preferences right after setProgress, with no separate
        // save step.
        assertEquals(70, prefs.getInt("volumeLevel", 0));

        // With a layered background and no sound asset, none of the three is offered.
        PreferenceFragment layered = fragment(openLayered(WallpaperCategory.COMMON));
        assertNull(layered.findPreference("transition"));
        assertNull(layered.findPreference("period"));
        assertNull(layered.findPreference("volumeLevel"));
    }

    @Test
    public void animationsScreenHasASliderPerTrSpriteStoringItsCountAndSwitch() {
        Activity screen = open(WallpaperCategory.ANIMATIONS);
        PreferenceGroup sliders = (PreferenceGroup) fragment(screen).findPreference("animationsCategory");
        // With the default assets only one sprite carries the tr token, so there is a single
        // slider, keyed seekBar0.
        assertEquals(1, sliders.getPreferenceCount());
        assertEquals("seekBar0", sliders.getPreference(0).getKey());
        assertNotNull(((ImageView) screen.findViewById(R.id.seekBarPref_ImageView)).getDrawable());
        ((SeekBar) screen.findViewById(R.id.seekBarPref_SeekBar)).setProgress(3);
        // Read with a default of 10, so 3 can only come from the slider.
        assertEquals(3, prefs.getInt("seekBar0", 10));
        ((CheckBox) screen.findViewById(R.id.seekBarPref_CheckBox)).setChecked(false);
        assertFalse(prefs.getBoolean("seekBarEnabled0", true));
        // Unchecking also disables the same preference's SeekBar.
        assertFalse(((SeekBarPref) sliders.getPreference(0)).seekBar.isEnabled());

        // Rain's slider appears while rain is chosen, after the butterflies', starting at 100.
        prefs.edit().putBoolean("rain_enabled", true).commit();
        // The preferences persist within the test, so the reopened screen sees rain switched on.
        sliders = (PreferenceGroup) fragment(open(WallpaperCategory.ANIMATIONS)).findPreference("animationsCategory");
        assertEquals(2, sliders.getPreferenceCount());
        assertEquals("seekBar1", sliders.getPreference(1).getKey());
        // Read with a default of 0, so the 100 must have been stored when the slider was built.
        assertEquals(100, prefs.getInt("seekBar1", 0));
        // Layered scenes' sprites have no "tr" token: no sliders.
        assertEquals(0, ((PreferenceGroup) fragment(openLayered(WallpaperCategory.ANIMATIONS))
                .findPreference("animationsCategory")).getPreferenceCount());
    }

    @Test
    public void backgroundsScreenOffersTheGalleryThenEachPhotoAndStoresTheCheckedOne() {
        Activity screen = open(WallpaperCategory.BACKGROUNDS);
        PreferenceGroup photos = (PreferenceGroup) fragment(screen).findPreference("backgroundsCategory");
        // The gallery entry comes first with key "-1", followed by the two photos, meadow before
        // sunset.
        assertEquals(3, photos.getPreferenceCount());
        assertEquals("-1", photos.getPreference(0).getKey());
        assertEquals(home.getString(R.string.galleryDynamic), photos.getPreference(0).getTitle());
        assertEquals("ground_meadow_hor.png", photos.getPreference(1).getKey());
        assertEquals("ground_sunset_hor.png", photos.getPreference(2).getKey());
        assertNotNull(photos.getPreference(2).getIcon());

        // Tapping the sunset row checks it and stores its file name.
        tapRow(screen, 3);
        assertTrue(((BackgroundPreference) photos.getPreference(2)).isChecked());
        assertEquals("ground_sunset_hor.png", prefs.getString("listBackground", null));
        // A second tap unchecks the row but leaves the stored choice as it was.
        tapRow(screen, 3);
        assertFalse(((BackgroundPreference) photos.getPreference(2)).isChecked());
        assertEquals("ground_sunset_hor.png", prefs.getString("listBackground", null));
        // Row 1 is the gallery entry, and its key "-1" replaces the photo as the stored
        // background.
        tapRow(screen, 1);
        assertEquals("-1", prefs.getString("listBackground", null));
    }

    @Test
    public void effectsScreenOffersEffectsWithAssetsAndKeepsOneChosen() {
        Activity screen = open(WallpaperCategory.EFFECTS);
        PreferenceGroup effects = (PreferenceGroup) fragment(screen).findPreference("effects_settings_screen");
        // Thirteen rows are expected with the default assets. Here rows and preference indices
        // match, so row 6 is rain.
        assertEquals(13, effects.getPreferenceCount());
        tapRow(screen, 6);
        assertEquals("rain_enabled", effects.getPreference(6).getKey());
        assertTrue(prefs.getBoolean("rain_enabled", false));
        // Choosing rain turns the "none" entry off.
        assertFalse(prefs.getBoolean("none", true));
        tapRow(screen, 12);
        assertTrue(prefs.getBoolean("web_enabled", false));
        // Choosing web turns rain off, so only one effect stays chosen.
        assertFalse(prefs.getBoolean("rain_enabled", true));
        tapRow(screen, 12);
        // Tapping the chosen effect again keeps it checked, so a second tap cannot clear the
        // choice.
        assertTrue(((CheckBoxPreference) effects.getPreference(12)).isChecked());

        PreferenceGroup layered = (PreferenceGroup) fragment(openLayered(WallpaperCategory.EFFECTS))
                .findPreference("effects_settings_screen");
        // With the layered assets only "none" and stamps are offered.
        assertEquals(2, layered.getPreferenceCount());
        assertEquals("none", layered.getPreference(0).getKey());
        assertEquals("stamps_enabled", layered.getPreference(1).getKey());
    }

    @Test
    public void eachScreenShowsABannerWhileBannersAreOn() {
        for (WallpaperCategory category : WallpaperCategory.values()) {
            LinearLayout banner = open(category).findViewById(R.id.adViewBanner_LinearLayout);
            // Every category screen is expected to put exactly one AdView into its banner layout.
            assertEquals(1, banner.getChildCount());
            assertTrue(banner.getChildAt(0) instanceof AdView);
        }
        // None of these opens created an interstitial while banners were on.
        assertNull(AdManager.interstitialAd);
    }

    @Test
    public void withBannersOffALoadedInterstitialIsShownOnceAndReported() {
        // Banners go off before the new home activity is set up, so that home screen loads an
        // interstitial.
        SettingsFragmentActivity.bannerAdsEnabled = false;
        home = Robolectric.setupActivity(SettingsActivity.class);
        for (WallpaperCategory category : WallpaperCategory.values()) {
            // The ad loaded for this round, kept to compare against the next one.
            InterstitialAd loaded = AdManager.interstitialAd;
            assertTrue(loaded.isLoaded());
            Activity screen = open(category);
            // Opening a screen shows the ad, which leaves it no longer loaded, and puts no banner
            // in the layout.
            assertFalse(loaded.isLoaded());
            assertEquals(0, ((LinearLayout) screen.findViewById(R.id.adViewBanner_LinearLayout)).getChildCount());
            // The screen reports the shown ad to its caller with RESULT_OK and adProcessed set.
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("adProcessed", false));
            // The spent one shows nothing; back home with the result, a fresh one loads.
            assertNull(shadowOf(open(category)).getResultIntent());
            // lastStarted now holds the second open's intent for the same category, so the result
            // goes to the matching request. Handling it makes AdManager hold a new interstitial
            // for the next round.
            shadowOf(home).receiveResult(lastStarted, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
            assertNotSame(loaded, AdManager.interstitialAd);
        }
        // With no interstitial at all, a screen sets no result.
        AdManager.interstitialAd = null;
        assertNull(shadowOf(open(WallpaperCategory.COMMON)).getResultIntent());
    }
}
