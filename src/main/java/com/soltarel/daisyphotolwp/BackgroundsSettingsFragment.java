/*
 * Builds the background chooser. A fixed "-1" entry for the dynamic gallery option comes first,
 * then one BackgroundPreference with a downsampled thumbnail for each root asset whose decoded
 * name is a background in the detected orientation. One shared BackgroundClickListener reads the
 * backgrounds and sharedPref fields, so both are filled in onCreate before any click can arrive.
 * Ads are then handled, and while the screen is resumed preference changes raise the static
 * changed flag.
 */
package com.soltarel.daisyphotolwp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

public class BackgroundsSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Raised by any change while resumed, including the "listBackground" write from the click
     * listener; this class never clears it.
     */
    public static boolean changed = false;
    /**
     * Every entry added to the category, the dynamic one first; the click listener walks this list
     * to check or uncheck entries by key.
     */
    ArrayList<BackgroundPreference> backgrounds;
    /**
     * Default shared preferences, where the click listener saves the chosen key.
     */
    SharedPreferences sharedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_fragment_backgrounds);

        PreferenceCategory category = (PreferenceCategory) findPreference("backgroundsCategory");

        backgrounds = new ArrayList<>();

        String[] backgroundFiles = null;

        try {
            backgroundFiles = getActivity().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Find the orientation suffix used by the background assets
        String discriminator = "background";

        // The first decoded name with "ground_" and an orientation marker decides, and within one
        // name landscape markers win over portrait ones. If none matches, the default requires
        // "background". For example "background_01_vert" sets "_vert", so only "_vert" backgrounds
        // are listed.
        for (String S : backgroundFiles) {
            String str = AssetUtils.decodeName(S);

            if (str.contains("_hor") || str.contains("_landscape")) {
                if (str.contains("ground_")) {
                    if (str.contains("_hor")) {
                        discriminator = "_hor";
                    } else if (str.contains("_landscape")) {
                        discriminator = "_landscape";
                    }
                    break;
                }
            }
            if (str.contains("_vert") || str.contains("_portrait")) {
                if (str.contains("ground_")) {
                    if (str.contains("_vert")) {
                        discriminator = "_vert";
                    } else if (str.contains("_portrait")) {
                        discriminator = "_portrait";
                    }
                    break;
                }
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps every fourth pixel in each direction, so a 1080x1920 image gives a 270x480 icon.
        options.inSampleSize = 4;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        BackgroundClickListener backgroundsHandler = new BackgroundClickListener(this);

        // Has no icon; its key "-1" is stored under "listBackground" like any asset name.
        BackgroundPreference dynamicBackgroundPreference = new BackgroundPreference(getActivity());
        dynamicBackgroundPreference.setEnabled(true);
        dynamicBackgroundPreference.setKey("-1");
        dynamicBackgroundPreference.setLabel(getResources().getString(R.string.galleryDynamic));
        dynamicBackgroundPreference.setSelectable(true);
        dynamicBackgroundPreference.setDefaultValue(false);
        dynamicBackgroundPreference.setOnPreferenceClickListener(backgroundsHandler);
        dynamicBackgroundPreference.setIcon(null);
        backgrounds.add(dynamicBackgroundPreference);
        category.addPreference(dynamicBackgroundPreference);

        for (String file : backgroundFiles) {
            String str = AssetUtils.decodeName(file);

            // Any exception while building one entry, such as a failed decode, skips it before it
            // reaches backgrounds or the category, and the loop moves on.
            try {
                // Top and bottom pieces and "blankstub" assets pass the orientation and "ground_"
                // tests but are excluded here.
                if (str.contains(discriminator) && str.contains("ground_") && !str.contains("_top")
                            && !str.contains("_bottom") && !str.contains("blankstub")) {
                    BackgroundPreference backgroundPreference = new BackgroundPreference(getActivity());
                    // The raw asset name, not the decoded one, is the key and so the value saved
                    // under "listBackground".
                    backgroundPreference.setKey(file);
                    backgroundPreference.setEnabled(true);
                    backgroundPreference.setSelectable(true);
                    backgroundPreference.setDefaultValue(false);
                    backgroundPreference.setOnPreferenceClickListener(backgroundsHandler);

                    byte[] imgBackground = null;

                    try {
                        imgBackground = AssetUtils.readBytes(getActivity().getAssets().open(file));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    backgroundPreference.setIcon(new BitmapDrawable(getResources(),
                            BitmapFactory.decodeByteArray(imgBackground, 0, imgBackground.length, options)));

                    backgrounds.add(backgroundPreference);
                    category.addPreference(backgroundPreference);
                }
            } catch (Exception e) {

            }
        }

        // The banner needs the activity's adViewBanner_LinearLayout; with banners off, a loaded
        // interstitial is shown and the result carries adProcessed true.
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
        // Registered only while resumed, so changed reflects edits made while this screen is
        // showing.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }
}
