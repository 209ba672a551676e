/*
 * Keeps the settings WebView on its starting page. Navigation to any other URL is cancelled and
 * handed to an outside app through a browsable VIEW intent. Load errors replace the page with an
 * empty HTML document. Both the request-based and the string-based callbacks are overridden so
 * these rules hold across Android versions.
 */
package com.soltarel.daisyphotolwp;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SettingsWebViewClient extends WebViewClient{

    final SettingsActivity activity;
    private final WebView webView;
    /**
     * Compared by exact string equality, so a URL differing only by a fragment or trailing slash
     * counts as external.
     */
    private final String initialUrl;

    SettingsWebViewClient(SettingsActivity theActivity, WebView theWebView, String url) {
        activity = theActivity;
        webView = theWebView;
        initialUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        // Makes the view re-measure once content has loaded, so its size follows the page.
        webView.requestLayout();
    }

    @Override
    public void onPageStarted(WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Shows a blank document in place of the WebView's own error page.
        webView.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html", "utf-8");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This is the API 23+ form, also called when an image or script fails. Only the page's own
        // failure forwards to the older overload, so both paths get the same blank-page handling.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        super.shouldOverrideUrlLoading(webView, request);
        boolean shouldOverride = false;
        // false lets the WebView load the initial page itself; true for any other URL keeps the
        // WebView where it is while the intent opens the link elsewhere.
        if (request.getUrl().toString().equals(initialUrl)) {
            shouldOverride = false;
        } else {
            shouldOverride = true;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(request.getUrl());
            // A link that no installed app opens is left alone.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return shouldOverride;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        super.shouldOverrideUrlLoading(webView, url);
        boolean shouldOverride = false;
        // Same rule for the string-based callback, which older Android versions call.
        if (url.equals(initialUrl)) {
            shouldOverride = false;
        } else {
            shouldOverride = true;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return shouldOverride;
    }
}
