/*
 * Shows a delivery tracking page in a WebView inside a pull-to-refresh container, loading a URL
 * from an intent extra or a built-in default. onCreate binds the views, reads the extra,
 * configures the WebView and loads the page; every pull-to-refresh reloads that same URL. The
 * WebViewClient keeps all navigation inside the WebView and uses the loadingFinished and redirect
 * flags so the refresh spinner turns on when any page starts and turns off only on a finish that
 * is not part of a redirect chain.
 */
package com.dev.obat24.transaction.tracking;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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

public class TrackingGoSendActivity  extends ApiSupportedActivity {
    public static final String INDICATOR_EXTRA_URL_GO_SEND              = "INDICATOR_EXTRA_URL_GO_SEND";

    SwipeRefreshLayout swipeContainer;
    RelativeLayout defaultLayout;
    Toolbar toolbar;
    WebView webView;
    /**
     * Both flags are read and written only by the WebViewClient callbacks and together decide when
     * the spinner may stop.
     */
    boolean loadingFinished = true;
    boolean redirect = false;

    String  urlGoSend = "https://www.google.com";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_webviewer);
        DebugUtils.getInstance().v("onCreate: TrackingGoSendActivity");

        toolbar = (Toolbar) findViewById(R.id.tools_webviewer_toolbar);
        defaultLayout = (RelativeLayout) findViewById(R.id.tools_webviewer_layout_default);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.tools_webviewer_swipe);
        webView = (WebView) findViewById(R.id.tools_webviewer_webview);

        initToolbar(toolbar, "Lacak Pengiriman Go-Send");

        // The default URL is replaced only when the extra is present as a String.
        if (getIntentExtra(getIntent(), INDICATOR_EXTRA_URL_GO_SEND, String.class)) {
            urlGoSend = getIntent().getStringExtra(INDICATOR_EXTRA_URL_GO_SEND);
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // A new navigation arriving while a load is unfinished is treated as a redirect,
                // so the next onPageFinished keeps the spinner running.
                if (!loadingFinished) redirect = true;
                loadingFinished = false; view.loadUrl(urlNewString);
                // Returning true tells the WebView the URL was already handled here through
                // loadUrl, so it does not load it a second time.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                loadingFinished = false; swipeContainer.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stop the refresh indicator only once no redirect is pending
                if(!redirect) loadingFinished = true;
                // Trace: page A starts (loadingFinished false), a navigation to B comes before A
                // finishes (redirect true), A's finish keeps the spinner and clears redirect, then
                // B's finish sets loadingFinished and stops the spinner.
                if(loadingFinished && !redirect) swipeContainer.setRefreshing(false);
                else redirect = false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void loadData() {
        webView.loadUrl(urlGoSend);
        // The placeholder layout is hidden and the container shown on every load, including each
        // refresh.
        defaultLayout.setVisibility(View.GONE); swipeContainer.setVisibility(View.VISIBLE);
    }
}
