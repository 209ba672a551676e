package com.soltarel.daisyphotolwp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The wallpaper's settings: one entry per WallpaperCategory, each opening its screen, and the
 * settings page below. With banners off an interstitial is kept loaded for the screens to show.
 */
public class SettingsActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ListView categories = findViewById(R.id.categories_ListView);
        categories.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.categoryTitles)));
        categories.setOnItemClickListener(this);

        WebView webView = findViewById(R.id.settings_WebView);
        String url = getString(R.string.settingsPage);
        webView.setWebViewClient(new SettingsWebViewClient(this, webView, url));
        webView.loadUrl(url);

        if (!SettingsFragmentActivity.bannerAdsEnabled) {
            loadInterstitial();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WallpaperCategory category = WallpaperCategory.values()[position];
        Intent intent = new Intent(this, SettingsFragmentActivity.class);
        intent.putExtra("category", category.ordinal());
        startActivityForResult(intent, category.ordinal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shown interstitial is spent, so a fresh one is loaded for the next screen.
        if (data != null && data.getBooleanExtra("adProcessed", false)) {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        AdManager.interstitialAd = new InterstitialAd(this);
        AdManager.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
