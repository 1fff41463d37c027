/*
 * Shows one URL in an in-app WebView with pull-to-refresh, a default layout shown while loading,
 * and an error layout with a reload action. Factory.launch rewrites some blog URLs and passes the
 * URL as an intent extra. onCreate reads that extra, wires the inner WebViewClient, may attach a
 * bundled certificate for SSL checks, and loads the page. The inner client records whether the
 * main-frame load failed. When the page finishes, it shows either the swipe container or the error
 * layout. Back steps through WebView history, except that one success URL sends the user home.
 */
package com.dev.obat24.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.RedirectHelper;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

@SuppressWarnings("FieldCanBeLocal")
public class BaseWebViewActivity extends ApiSupportedActivity {

    /**
     * Intent extra key shared by Factory.launch, which writes it, and onCreate, which reads it.
     */
    private static final String EXTRA_URL = "EXTRA_URL";

    String url;
    SwipeRefreshLayout swipeContainer;
    WebView webView;
    View defaultLayout;
    View errorLayout;

    public static class Factory {

        public static void launch(Context context, String url) {
            // blog links are opened over https on the www host with a redirect flag
            if (url.contains("pharmacy.example/blog/")) {
                  url = url.replace("http://", "https://")
                      .replace("//pharmacy", "//www.pharmacy");
                  url += url.contains("?") ? "&" : "?";
                  url += "redirect=1";
            }
            Intent intent = new Intent(context, BaseWebViewActivity.class);
            intent.putExtra(EXTRA_URL, url);
            context.startActivity(intent);
        }

    }

    @Override
    public String getTag() {
        return "BaseWebViewActivity";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tools_webviewer);

        DebugUtils.getInstance().v(getTag(), "onCreate: ");

        // Setup runs only when getIntentExtra reports the URL extra; otherwise the activity
        // finishes at once, so url and the views stay null.
        if (getIntentExtra(EXTRA_URL, String.class)) {
            url = getIntent().getStringExtra(EXTRA_URL);

            Toolbar toolbar = (Toolbar) findViewById(R.id.tools_webviewer_toolbar);
            defaultLayout = findViewById(R.id.tools_webviewer_layout_default);
            errorLayout = findViewById(R.id.tools_webviewer_layout_reload);
            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.tools_webviewer_swipe);
            webView = (WebView) findViewById(R.id.tools_webviewer_webview);

            initToolbar(toolbar, null);

            final WebViewClient webViewClient = new WebViewClient()
                    .setActivity(this)
                    .setSwipeRefreshLayout(swipeContainer);
            // Any failure while reading or parsing the bundled certificate is only logged, leaving
            // the client without a certificate, so SSL errors get the default WebViewClient
            // handling.
            try {

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = this.getResources().openRawResource(R.raw.my_cert);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();
                webViewClient.setCertificate(ca);

            } catch (Exception e) {
                e.printStackTrace();
                DebugUtils.getInstance().e("SuccessWebViewActivity:: "+e.getMessage());
            }

            if (url.toLowerCase().contains("devserver.example")) url = url.replace("devserver.example", "10.0.2.2");
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            CookieManager.getInstance().setAcceptCookie(true);
            // setAcceptThirdPartyCookies only exists from Lollipop on, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.loadUrl(url);

            // A pull reloads the page; the client's onPageFinished later clears the refreshing
            // indicator and re-picks the visible layout.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    webView.reload();
                }
            });
        } else {
            DebugUtils.getInstance().v(getTag(), "finish: invalid extra");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_only, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.menu_home_only_home:
                actionBaseWebViewToHome(null);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onBackPressed() {
        // Checks the url field as set in onCreate, not the page the WebView currently shows, so
        // the home redirect depends only on the launch URL.
        boolean forceExit = url.contains("pharmacy.example/linkAja/success");

        if (forceExit) {
            actionBaseWebViewToHome(null);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When the error layout is visible, it switches back to the default layout and hides both the
     * error and web content until onPageFinished decides again; the reload then runs in every
     * case.
     */
    public void actionBaseWebViewReload(View view) {
        if (errorLayout.getVisibility() == View.VISIBLE) {
            LayoutUtils.getInstance().setVisibility(defaultLayout, true);
            LayoutUtils.getInstance().setVisibility(errorLayout, false);
            LayoutUtils.getInstance().setVisibility(swipeContainer, false);
        }
        webView.reload();
    }

    /**
     * Opens the menu screen; this activity is not finished here.
     */
    public void actionBaseWebViewToHome(View view) {
        MenuActivity.Factory.launch(this);
    }


    /**
     * webviewSuccess starts true and is reset to true by handleUri and onPageStarted. Main-frame
     * errors clear it, and onPageFinished reads it, so it reflects only the latest load.
     */
    class WebViewClient extends BaseWebViewClient {

        private boolean webviewSuccess = true;
        private BaseWebViewActivity activity;
        private SwipeRefreshLayout swipeRefreshLayout;

        public WebViewClient setActivity(BaseWebViewActivity activity) {
            this.activity = activity;
            return this;
        }

        public WebViewClient setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
            this.swipeRefreshLayout = swipeRefreshLayout;
            return this;
        }

        /**
         * RedirectHelper is tried first, but only when the activity exists and is not finishing;
         * if it does not handle the URI, the base handleUri gets its turn.
         */
        @Override
        public boolean handleUri(WebView webView, Uri uri){
            DebugUtils.getInstance().v(getTag(), "handleUri: "+uri.toString());
            webviewSuccess = true;
            return (activity != null && !activity.isFinishing() &&
                    new RedirectHelper(activity)
                            .setUri(uri)
                            .showWebPageIfFail(false)
                            .redirectHandled())
                    || super.handleUri(webView, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webviewSuccess = true;
        }

        /**
         * Always hides the default layout and shows exactly one of the error layout and the swipe
         * container, based on whether an error arrived since the load started.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LayoutUtils.getInstance().setVisibility(defaultLayout, false);
            LayoutUtils.getInstance().setVisibility(errorLayout, !webviewSuccess);
            LayoutUtils.getInstance().setVisibility(swipeContainer, webviewSuccess);

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Only main-frame failures are forwarded to the legacy overload, so a failed subresource
         * such as an image does not switch the page to the error layout.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        /**
         * Both error callbacks end here; the flag is only read later, in onPageFinished.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webviewSuccess = false;
        }
    }

}
