/*
 * Loads the transaction terms as one HTML text and renders it in a WebView inside a
 * pull-to-refresh container. loadData turns the spinner on and starts request 71. getCall supplies
 * the API call, the success hook wraps and loads the HTML, and the finish hook turns the spinner
 * off. Other request ids go to the parent class.
 */
package com.dev.obat24.bantuan;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.BaseWebViewClient;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class KetentuanTransaksiActivity extends ApiSupportedActivity {

    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeContainer;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_webviewer);
        DebugUtils.getInstance().v("onCreate: KetentuanTransaksiActivity");

        Toolbar toolbar = findViewById(R.id.tools_webviewer_toolbar);
        defaultLayout = findViewById(R.id.tools_webviewer_layout_default);
        swipeContainer = findViewById(R.id.tools_webviewer_swipe);
        webView = findViewById(R.id.tools_webviewer_webview);

        // The client is installed before the first load, so it is already in place when the first
        // page is shown.
        webView.setWebViewClient(new BaseWebViewClient());

        initToolbar(toolbar, getString(R.string.ketentuan_transaksi_title));

        loadData();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    private void loadData() {
        swipeContainer.setRefreshing(true);
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int request) {
        if (71 == request) return getApiService().getKetentuanTransaksi();
        else return super.getCall(request);
    }

    @Override
    protected void doOnApiCallFinish(int request) {
        if (71 == request) swipeContainer.setRefreshing(false);
        else super.doOnApiCallFinish(request);
    }

    @Override
    protected void doOnApiCallSuccess(int request, Response<JsonObject> response) {
        if (71 == request) {
            // Expects "data" to be an object with a string field "text". The fragment is wrapped
            // in html and body tags to make a full document.
            String html = "<html><body>" + response.body().get("data").getAsJsonObject().get("text").getAsString() + "</body></html>";
            // With a null base URL and a null history URL the string is loaded directly, and
            // "utf-8" tells the WebView how to read it.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            defaultLayout.setVisibility(View.GONE);
            swipeContainer.setVisibility(View.VISIBLE);
        } else super.doOnApiCallSuccess(request, response);
    }
}
