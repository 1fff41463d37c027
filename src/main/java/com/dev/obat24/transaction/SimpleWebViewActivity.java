/*
 * Shows one web page in a WebView inside a pull-to-refresh container, under a toolbar titled for
 * payment verification. onCreate binds the views, takes the URL from the intent extra when one is
 * present, installs a client that keeps link navigation inside the WebView, and then loads the
 * page. Two flags shared by the client callbacks keep the refresh spinner running through a
 * redirect and hide it only when a page finishes with no redirect pending.
 */
package com.dev.obat24.transaction;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;

public class SimpleWebViewActivity extends ApiSupportedActivity {

    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeContainer;
    WebView webView;
    public static final String INDICATOR_EXTRA_URL = "INDICATOR_EXTRA_URL";

    String url = "https://www.google.com";
    Toolbar toolbar;
    boolean loadingFinished = true;
    /**
     * Set when a new URL is requested before the previous load has finished, so that load's finish
     * is treated as part of a redirect.
     */
    boolean redirect = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tools_webviewer);
        DebugUtils.getInstance().v("onCreate: SimpleWebViewActivity");

        toolbar = (Toolbar) findViewById(R.id.tools_webviewer_toolbar);
        defaultLayout = (RelativeLayout) findViewById(R.id.tools_webviewer_layout_default);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.tools_webviewer_swipe);
        webView = (WebView) findViewById(R.id.tools_webviewer_webview);

        this.initToolbar(toolbar, "Verifikasi Pembayaran");
        // The default URL is replaced only when getIntentExtra returns true for a String extra
        // under this key.
        if (getIntentExtra(getIntent(), INDICATOR_EXTRA_URL, String.class)) {
            this.url = getIntent().getStringExtra(INDICATOR_EXTRA_URL);
        }

        setWebView();
        loadData();
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps the navigation in this WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!loadingFinished) {
                    redirect = true;
                }
                loadingFinished = false;
                view.loadUrl(url);
                return true;
            }

            public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
                loadingFinished = false;
                //SHOW LOADING IF IT ISNT ALREADY VISIBLE
                swipeContainer.setRefreshing(true);
            }

            public void onPageFinished(WebView view, String url) {
                // Example: page A is loading and redirects to B, so redirect becomes true. When
                // A's finish arrives, redirect is cleared and the spinner keeps running; B's
                // finish then hides it.
                if (!redirect) {
                    loadingFinished = true;
                }
                // HIDE LOADING IF IT HAS FINISHED
                if (loadingFinished && !redirect) {
                    swipeContainer.setRefreshing(false);
                } else {
                    redirect = false;
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Always loads the starting URL, so pulling to refresh goes back to it rather than reloading
     * the page currently shown.
     */
    private void loadData() {
        webView.loadUrl(url);
        defaultLayout.setVisibility(View.GONE);
        swipeContainer.setVisibility(View.VISIBLE);
    }
}
