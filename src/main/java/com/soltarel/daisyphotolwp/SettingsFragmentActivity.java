/*
 * Turns the "category" extra into one of four settings fragments and puts it in the frame layout,
 * but only on a fresh start. A missing extra means ordinal 0. An ordinal that matches none of the
 * named cases gets the common fragment.
 */
package com.soltarel.daisyphotolwp;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Shows the settings fragment of the WallpaperCategory whose ordinal came in the "category" extra,
 * with room for a banner below it.
 */
public class SettingsFragmentActivity extends Activity {
    /**
     * SettingsActivity reads this and loads an interstitial only while it is false.
     */
    static boolean bannerAdsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fragment);

        // After recreation the fragment manager restores the old fragment, so it is added only on
        // a fresh start.
        if (savedInstanceState == null) {
            Fragment fragment;
            // An ordinal of WallpaperCategory.values().length or more throws
            // ArrayIndexOutOfBoundsException.
            switch (WallpaperCategory.values()[getIntent().getIntExtra("category", 0)]) {
                case ANIMATIONS:
                    fragment = new AnimationsSettingsFragment();
                    break;
                case BACKGROUNDS:
                    fragment = new BackgroundsSettingsFragment();
                    break;
                case EFFECTS:
                    fragment = new EffectsSettingsFragment();
                    break;
                default:
                    fragment = new CommonSettingsFragment();
            }
            getFragmentManager().beginTransaction().replace(R.id.settingsFragment_FrameLayout, fragment).commit();
        }
    }
}
