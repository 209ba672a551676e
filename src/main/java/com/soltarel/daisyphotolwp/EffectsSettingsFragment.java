/*
 * Builds the effects settings screen from an XML resource, then scans the decoded names of the
 * app's top-level assets to decide which effect check boxes to keep. Boxes with no matching assets
 * are removed from the screen. The remaining boxes, plus "none", go into one list shared by a
 * single ExclusiveCheckListener, which leaves only the clicked box checked. After that the
 * fragment either adds a banner ad to the host activity's layout or shows a loaded interstitial
 * and reports it through the activity result. While resumed, any shared-preference change raises
 * the static settingsChanged flag.
 */
package com.soltarel.daisyphotolwp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class EffectsSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
   /**
    * Set to true by onSharedPreferenceChanged for any key; nothing in this class sets it back to
    * false.
    */
   public static boolean settingsChanged = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_fragment_effects);

        AssetManager assetManager = getActivity().getAssets();
        String[] filesNames = null;
        try {
            // An empty path lists only the root of the assets folder, so assets inside subfolders
            // are not seen by the scan below.
            filesNames = assetManager.list("");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Each flag keeps a box on screen; a flag turns true once a matching asset name is found
        // and stays true.
        boolean hasDropsOnGlassEffects = false;
        boolean hasMistedGlassEffects = false;
        boolean hasFrozenGlassEffects = false;
        boolean hasCrashGlassEffects = false;
        boolean hasOverlays = false;
        boolean hasRain = false;
        boolean hasSnowFlakes = false;
        boolean hasSparks = false;
        boolean hasFireworks = false;
        boolean hasMist = false;
        boolean hasStamps = false;
        boolean hasWeb = false;
        for (String fName : filesNames) {
            // Matching runs on the decoded name, so the substrings below must appear after
            // AssetUtils.decodeName.
            fName = AssetUtils.decodeName(fName);
            // Each name sets at most one flag per pass, tested in this order; because most tests
            // also require their flag to still be false, a repeat match falls through to later
            // tests, e.g. a second "drops_on_glass_x_hor" skips the first branch and is checked
            // for "misted_glass" and the rest. The glass effects and web count only names that
            // also contain "_hor".
            if (fName.contains("drops_on_glass") && fName.contains("_hor") && !hasDropsOnGlassEffects)
                hasDropsOnGlassEffects = true;
            else if (fName.contains("misted_glass") && fName.contains("_hor") && !hasMistedGlassEffects)
                hasMistedGlassEffects = true;
            else if (fName.contains("frozen_glass") && fName.contains("_hor") && !hasFrozenGlassEffects)
                hasFrozenGlassEffects = true;
            else if (fName.contains("crash_glass") && fName.contains("_hor") && !hasCrashGlassEffects)
                hasCrashGlassEffects = true;
            else if (fName.contains("overlay_") && !hasOverlays)
                hasOverlays = true;
            else if (fName.contains("_rain") && !hasRain)
                hasRain = true;
            else if (fName.contains("_snowfall") && !hasSnowFlakes)
                hasSnowFlakes = true;
            else if (fName.contains("spark_") && !hasSparks)
                hasSparks = true;
            else if (fName.contains("firework_") && !hasFireworks)
                hasFireworks = true;
            else if (fName.contains("stamp_") && !hasStamps)
                hasStamps = true;
            else if (fName.contains("fog_"))
                hasMist = true;
            else if (fName.contains("web_") && fName.contains("_hor") && !hasWeb)
                hasWeb = true;
        }
        // The boxes below are removed from this screen, so each must be a direct child of it for
        // removal to take effect.
        PreferenceScreen effectsSettingsScreen = (PreferenceScreen) findPreference("effects_settings_screen");
        ArrayList<CheckBoxPreference> checkBoxPrefsList = new ArrayList<>();
        // The listener keeps a reference to the list, so boxes added to it after this line are
        // still covered.
        ExclusiveCheckListener listener = new ExclusiveCheckListener(checkBoxPrefsList);
        CheckBoxPreference none = (CheckBoxPreference) findPreference("none");
        CheckBoxPreference dropsOnGlassEffects = (CheckBoxPreference) findPreference("drops_on_glass");
        CheckBoxPreference mistedGlassEffects = (CheckBoxPreference) findPreference("misted_glass");
        CheckBoxPreference frozenGlassEffects = (CheckBoxPreference) findPreference("frozen_glass");
        CheckBoxPreference crashGlassEffects = (CheckBoxPreference) findPreference("crash_glass");
        CheckBoxPreference overlays = (CheckBoxPreference) findPreference("overlay_enabled");
        CheckBoxPreference rain = (CheckBoxPreference) findPreference("rain_enabled");
        CheckBoxPreference snowflakes = (CheckBoxPreference) findPreference("snowfall_enabled");
        CheckBoxPreference sparks = (CheckBoxPreference) findPreference("sparks_enabled");
        CheckBoxPreference fireworks = (CheckBoxPreference) findPreference("fireworks_enabled");
        CheckBoxPreference stamps = (CheckBoxPreference) findPreference("stamps_enabled");
        CheckBoxPreference mist = (CheckBoxPreference) findPreference("mist_enabled");
        CheckBoxPreference web = (CheckBoxPreference) findPreference("web_enabled");

        // "none" is never removed and is always the first entry in the exclusive group.
        none.setOnPreferenceClickListener(listener);
        checkBoxPrefsList.add(none);

        // Same pattern for every effect: with no assets the box is taken off the screen; otherwise
        // it joins the exclusive group.
        if (!hasDropsOnGlassEffects) {
            effectsSettingsScreen.removePreference(dropsOnGlassEffects);
        }
        else {
            dropsOnGlassEffects.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(dropsOnGlassEffects);
        }

        if (!hasMistedGlassEffects) {
            effectsSettingsScreen.removePreference(mistedGlassEffects);
        }
        else {
            mistedGlassEffects.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(mistedGlassEffects);
        }


        if (!hasFrozenGlassEffects) {
            effectsSettingsScreen.removePreference(frozenGlassEffects);
        }
        else {
            frozenGlassEffects.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(frozenGlassEffects);
        }

        if (!hasCrashGlassEffects) {
            effectsSettingsScreen.removePreference(crashGlassEffects);
        }
        else {
            crashGlassEffects.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(crashGlassEffects);
        }


        if (!hasOverlays) {
            effectsSettingsScreen.removePreference(overlays);
        }
        else {
            overlays.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(overlays);
        }


        if (!hasRain) {
            effectsSettingsScreen.removePreference(rain);
        }
        else {
            rain.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(rain);
        }

        if (!hasSnowFlakes) {
            effectsSettingsScreen.removePreference(snowflakes);
        }
        else {
            snowflakes.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(snowflakes);
        }

        if (!hasSparks) {
            effectsSettingsScreen.removePreference(sparks);
        }
        else {
            sparks.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(sparks);
        }

        if (!hasFireworks) {
            effectsSettingsScreen.removePreference(fireworks);
        }
        else {
            fireworks.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(fireworks);
        }

        if (!hasStamps) {
            effectsSettingsScreen.removePreference(stamps);
        }
        else {
            stamps.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(stamps);
        }

        // Any name containing "fog_" keeps this box.
        if (!hasMist) {
            effectsSettingsScreen.removePreference(mist);
        }
        else {
            mist.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(mist);
        }

        if (!hasWeb) {
            effectsSettingsScreen.removePreference(web);
        }
        else {
            web.setOnPreferenceClickListener(listener);
            checkBoxPrefsList.add(web);
        }
        // The banner is placed in a layout found in the host activity's views, so that activity
        // must already contain adViewBanner_LinearLayout when this fragment is created.
        if (SettingsFragmentActivity.bannerAdsEnabled)
        {
            Resources resources = getResources();
            String bannerID = resources.getString(R.string.bannerAd);
            // A banner ad string of "0" turns the banner off even when banner ads are enabled.
            if (!bannerID.equals("0")) {
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(bannerID);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                LinearLayout layout = getActivity().findViewById(R.id.adViewBanner_LinearLayout);
                layout.addView(adView);
            }
        }
        else if (!SettingsFragmentActivity.bannerAdsEnabled && AdManager.interstitialAd != null
                && AdManager.interstitialAd.isLoaded())
        {
            // The interstitial is shown only if it is already loaded; the result returned to the
            // starting activity then carries adProcessed=true.
            AdManager.interstitialAd.show();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("adProcessed",true);
            getActivity().setResult(Activity.RESULT_OK,returnIntent);
        }
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so changes made while this fragment is paused
        // do not set settingsChanged.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    /**
     * This class represents OnPreferenceClickListener needed to ensure that only one check box preference may be active at a time
     */
    class ExclusiveCheckListener implements CheckBoxPreference.OnPreferenceClickListener {

        /**
         * The list built in onCreate; it holds "none" and every effect box that stayed on screen.
         */
        private final ArrayList<CheckBoxPreference> checkBoxes;

        ExclusiveCheckListener(ArrayList<CheckBoxPreference> checkBoxes) {
            this.checkBoxes = checkBoxes;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The framework toggles a CheckBoxPreference before calling this listener. Clicking
            // snowfall while rain is checked leaves snowfall checked, and this loop unchecks rain.
            // Clicking rain while it is checked first unchecks it, and the second branch checks it
            // again, so a click never leaves the group empty.
            for (Iterator<CheckBoxPreference> iter = checkBoxes.iterator();iter.hasNext();) {
                CheckBoxPreference checkBoxPreference = iter.next();

                if (!checkBoxPreference.getKey().equals(preference.getKey()) && checkBoxPreference.isChecked()) {
                    checkBoxPreference.setChecked(false);
                }
                else if (checkBoxPreference.getKey().equals(preference.getKey()) && !checkBoxPreference.isChecked())
                {
                    checkBoxPreference.setChecked(true);
                }
            }
            // Returning false reports the click as unhandled, so the preference's default click
            // handling still runs.
            return false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored; any change marks the settings as changed.
        settingsChanged = true;
    }
}
