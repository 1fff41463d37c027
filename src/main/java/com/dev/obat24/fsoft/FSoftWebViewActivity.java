/*
 * Hosts an FSoft web page in a WebView with pull-to-refresh. onCreate takes the start URL from the
 * INDICATOR_EXTRA_URL extra or keeps the default, then sets up the WebView and loads it. The
 * WebView client keeps the refresh spinner turning until a load that is not part of a redirect
 * chain finishes. The options menu offers home, which returns to MenuActivity, and logout, which
 * first clears the stored FSoft session and id; back always leads to MenuActivity in a fresh task.
 */
package com.dev.obat24.fsoft;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.DebugUtils;

public class FSoftWebViewActivity extends ApiSupportedActivity { WebView webView;
    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeContainer;
    Toolbar toolbar;

    String url = "https://www.pharmacy-shop.example";

    MenuItem menuItemHome, menuItemLogout;
    /**
     * loadingFinished and redirect are shared by the WebView client callbacks to tell a final page
     * finish from one interrupted by a redirect.
     */
    boolean loadingFinished = true;
    boolean redirect = false;

    public static final String INDICATOR_EXTRA_URL = "INDICATOR_EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_webviewer);

        DebugUtils.getInstance().v("onCreate: FSoftWebViewActivity");

        toolbar = (Toolbar)findViewById(R.id.tools_webviewer_toolbar);
        defaultLayout = (RelativeLayout) findViewById(R.id.tools_webviewer_layout_default);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.tools_webviewer_swipe);
        webView = (WebView) findViewById(R.id.tools_webviewer_webview);

        initToolbar(toolbar, "FSoft",false);

        // The extra replaces the default URL only when present; pull-to-refresh always reloads
        // this start URL, not the page currently shown.
        if(getIntentExtra(getIntent(), INDICATOR_EXTRA_URL, String.class)){
            url = getIntent().getStringExtra(INDICATOR_EXTRA_URL);
        }

        setWebView();
        loadData();

        /* reload the page on pull to refresh */
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(){
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation that arrives while a page is still loading counts as a redirect;
                // every link loads in this same WebView, and returning true stops the default
                // handling.
                if(!loadingFinished){
                    redirect = true;
                }

                loadingFinished = false;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
                swipeContainer.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: page A starts, so loadingFinished is false, and A redirects to B before
                // finishing, which sets redirect. When A finishes, loadingFinished stays false,
                // the spinner stays on and redirect is cleared. When B finishes, loadingFinished
                // becomes true and the spinner stops.
                if(!redirect){
                    loadingFinished = true;
                }

                if(loadingFinished && !redirect){
                    swipeContainer.setRefreshing(false);
                } else {
                    redirect = false;
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void loadData(){
        webView.loadUrl(url);
        // Each time a load starts, the default layout is hidden and the swipe container shown.
        defaultLayout.setVisibility(View.GONE);
        swipeContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_logout, menu);

        menuItemHome = menu.findItem(R.id.menu_home_logout_home);
        menuItemLogout = menu.findItem(R.id.menu_home_logout_logout);

        menuItemHome.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onBackPressed();
                // Returning false leaves the item unconsumed, so the normal options item handling
                // may still run.
                return false;
            }
        });

        menuItemLogout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                // Putting null removes each key, which ends the FSoft session stored by
                // FSoftLoginActivity before returning home.
                editor.putString("SESSION_FSOFT",null);
                editor.putString("ID_FSOFT",null);
                editor.apply();
                editor.commit();

                onBackPressed();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MenuActivity.class);
        // The superclass is not called; instead the current task is cleared and MenuActivity
        // starts as the root of a new one, which also removes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
