/*
 * Builds the animation settings screen from the app's root assets. Their names are decoded and
 * sorted, and a SeekBarPref with a thumbnail is added for each "_tr_" sprite. Rain and snowfall
 * sprites are left out unless those effects are switched on in the default shared preferences.
 * Each added preference is keyed "seekBar" plus a running index. Ads are handled next, and while
 * the screen is resumed any preference change raises the static changed flag.
 */
package com.soltarel.daisyphotolwp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AnimationsSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Raised by any preference change made while this fragment is resumed; nothing in this class
     * clears it.
     */
    public static boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_fragment_animations);

        PreferenceCategory category = (PreferenceCategory) findPreference("animationsCategory");
        int count = 0;

        // Reused for every sprite: with inJustDecodeBounds set, a decode fills only outWidth and
        // outHeight and allocates no pixels.
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String[] files = null;
        boolean rain = sharedPref.getBoolean("rain_enabled", false);
        boolean snowfall = sharedPref.getBoolean("snowfall_enabled", false);

        try {
            files = getActivity().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // unmangledFiles[i] is the decoded form of files[i]; decoded names drive the filtering,
        // raw names are needed to open the assets.
        String[] unmangledFiles = new String[files.length];

        for (int i=0;  i<files.length; i++) {
            unmangledFiles[i]=AssetUtils.decodeName(files[i]);
        }

        // Sort by decoded name, keeping the asset names in step
        for (int i = 0; i<unmangledFiles.length; i++) {
            for (int j = i+1; j< unmangledFiles.length; j++) {
                // Exchange sort on trimmed names, swapping both arrays together so index i still
                // pairs a decoded name with its asset; decoded ["b_sprite", " a_sprite"] compare
                // as "a_sprite" < "b_sprite", so both arrays swap.
                if (unmangledFiles[j].trim().compareTo(unmangledFiles[i].trim()) < 0) {
                    String temp = unmangledFiles[i];
                    unmangledFiles[i] = unmangledFiles[j];
                    unmangledFiles[j] = temp;
                    temp = files[i];
                    files[i] = files[j];
                    files[j] = temp;
                }
            }
        }

        // count advances for every sprite that passes the filters, including those without "_tr_"
        // that get no preference; sprites A(_tr_), B, C(_tr_) give keys seekBar0 and seekBar2.
        for (int i = 0; i < files.length; i++) {
            // Names without "sprite", and rain or snowfall sprites whose effect is off, are
            // skipped without advancing count.
            if (!unmangledFiles[i].contains("sprite")) {
                continue;
            } else if (unmangledFiles[i].contains("_rain") && rain==false) {
                continue;
            } else if (unmangledFiles[i].contains("_snowfall") && snowfall == false) {
                continue;
            } else if (unmangledFiles[i].contains("_tr_")) {
                int frameCount = 1;

                // The frame count is the name part ending in "fr"
                String[] fileData = unmangledFiles[i].split("_");
                for (int k = 0; k < fileData.length; k++) {
                    if (fileData[k].endsWith("fr")) {
                        // For example, "12fr" splits on lowercase letters to give "12", so
                        // frameCount is 12. If no part ends in "fr", it stays 1 and the whole
                        // image is used.
                        frameCount = Integer.valueOf(fileData[k].split("[a-z]")[0]);
                        break;
                    }
                }

                byte[] img = null;

                try {
                    img = AssetUtils.readBytes(getActivity().getAssets().open(files[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The bounds pass gives the whole sheet size, and the crop keeps the leftmost
                // frame: a 1200x100 sheet of 12 frames yields a 100x100 frame at x 0.
                BitmapFactory.decodeStream(new ByteArrayInputStream(img), null, boundsOptions);
                Bitmap actualImage = Bitmap.createBitmap(BitmapFactory.decodeByteArray(img, 0, img.length),
                        0, 0, boundsOptions.outWidth / frameCount, boundsOptions.outHeight);

                // Every thumbnail ends up 100x100 whatever the frame shape; false turns off
                // bilinear filtering.
                actualImage = Bitmap.createScaledBitmap(actualImage, 100, 100, false);

                SeekBarPref seekBarPreference = new SeekBarPref(getActivity(), actualImage, count);

                // Rain and snowfall sliders start at 100 instead of the SeekBarPref default.
                if (unmangledFiles[i].contains("_rain") || unmangledFiles[i].contains("_snowfall")) {
                    seekBarPreference.setValue(100);
                    seekBarPreference.setDefaultValue(100);
                }

                // Set before addPreference, the point where the value stored under this key is
                // looked up.
                seekBarPreference.setKey("seekBar" + count);

                count++;

                category.addPreference(seekBarPreference);
            } else {
                count++;
            }
        }

        // The banner goes into the activity's adViewBanner_LinearLayout, outside the preference
        // list; a resource value of "0" skips it.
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
            // A loaded interstitial is shown on creation, and the activity result is set to
            // RESULT_OK with adProcessed true.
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
        // Listening only between onResume and onPause limits changed to edits made while this
        // screen is showing.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }
}
