/*
 * Shows the web page whose address comes in the intent's "url" extra, in a WebView that fills the
 * whole screen.
 */
package com.valnelor.catalogs.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of a page link (extra "url").
 */
public class AppWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a plain WebViewClient set, links the user taps load inside this WebView and are not
        // handed to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
