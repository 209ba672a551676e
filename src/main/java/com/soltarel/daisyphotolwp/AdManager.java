package com.soltarel.daisyphotolwp;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the interstitial that SettingsActivity loads and the settings screens show.
 */
class AdManager {
    static InterstitialAd interstitialAd;
}
