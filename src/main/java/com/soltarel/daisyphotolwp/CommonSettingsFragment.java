/*
 * Fits the common settings screen to the app's assets. The volume slider is taken out and put back
 * only when a decoded asset name mentions a sound. The transition and animation speed lists are
 * removed when any asset name contains "background". Ads are then handled, and while the screen is
 * resumed any preference change raises the static changed flag.
 */
package com.soltarel.daisyphotolwp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class CommonSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_fragment_common);

        String[] files = null;

        try {
            files = getActivity().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        PreferenceScreen commonSettingsScreen = (PreferenceScreen) findPreference("common_settings_screen");
        ListPreference transitionType = (ListPreference) findPreference("transition");
        ListPreference animationSpeed = (ListPreference) findPreference("period");
        SeekBarPref volumeLevel = (SeekBarPref) findPreference("volumeLevel");

        // Removed first but kept by reference, so the sound loop can add the same object back;
        // with no sound asset it stays off the screen.
        commonSettingsScreen.removePreference(volumeLevel);

        // One matching asset is enough; the loop breaks after removing both lists.
        for (String file : files) {
            String name = AssetUtils.decodeName(file);
            try {
                if (AssetUtils.decodeName(name).contains("background")) {
                    commonSettingsScreen.removePreference(transitionType);
                    commonSettingsScreen.removePreference(animationSpeed);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (String file : files) {
            String name = AssetUtils.decodeName(file);
            try {
                // Any name containing "sound_" or "_sound" qualifies, such as "bird_sound"; the
                // first match re-adds the slider and ends the loop.
                if (name.contains("_sound_") || name.contains("sound_") || name.contains("_sound")) {
                    commonSettingsScreen.addPreference(volumeLevel);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The banner goes into the activity's adViewBanner_LinearLayout; with banners off, a
        // loaded interstitial is shown and the result carries adProcessed true.
        if (SettingsFragmentActivity.bannerAdsEnabled) {
            String adUnitID = getResources().getString(R.string.bannerAd);

            if (!adUnitID.equals("0")) {
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(adUnitID);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                LinearLayout bannerAdLayout = getActivity().findViewById(R.id.adViewBanner_LinearLayout);
                bannerAdLayout.addView(adView);
            }
        } else if (!SettingsFragmentActivity.bannerAdsEnabled && AdManager.interstitialAd != null) {
            if (AdManager.interstitialAd.isLoaded()) {
                AdManager.interstitialAd.show();
                Intent data = new Intent();
                data.putExtra("adProcessed", true);
                getActivity().setResult(Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        changed = true;
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Listening only while resumed ties changed to edits made on this screen.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }
}
