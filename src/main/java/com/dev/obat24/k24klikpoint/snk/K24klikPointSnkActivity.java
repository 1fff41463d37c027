/*
 * Shows the points terms text fetched from the API inside a WebView, with pull-to-refresh.
 * onCreate binds the views and calls loadData, which turns on the refresh spinner and starts
 * request tag 71 through the inherited ApiSupportedActivity calls. getCall supplies the
 * ketentuanpoin request for that tag, and the finish and success hooks stop the spinner and render
 * the first "text" entry of the response. Other tags go to the superclass handlers. A swipe
 * repeats loadData.
 */
package com.dev.obat24.k24klikpoint.snk;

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

public class K24klikPointSnkActivity extends ApiSupportedActivity {

    Toolbar toolbar;
    SwipeRefreshLayout swipeContainer;
    WebView webView;
    RelativeLayout defaultLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools_webviewer);
        DebugUtils.getInstance().v("onCreate: K24klikPointSnkActivity");

        toolbar = findViewById(R.id.tools_webviewer_toolbar);
        defaultLayout = findViewById(R.id.tools_webviewer_layout_default);
        swipeContainer = findViewById(R.id.tools_webviewer_swipe);
        webView = findViewById(R.id.tools_webviewer_webview);

        webView.setWebViewClient(new BaseWebViewClient());
        initToolbar(toolbar, getString(R.string.k24klikpoint_snk_title));
        // Runs only after swipeContainer is assigned above, because loadData calls setRefreshing
        // on it straight away.
        loadData();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    /**
     * Shared by the first load and every swipe, so both paths register the same field and tag
     * before starting the call.
     */
    private void loadData(){
        swipeContainer.setRefreshing(true);
        // Set for tag 71 before initApiCall, so it is already registered when that same tag's call
        // starts.
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int tag) {
        // Only tag 71 maps to the terms endpoint; any other tag keeps the superclass request.
        return (tag == 71) ? getApiService().ketentuanpoin(): super.getCall(tag);
    }

    @Override
    protected void doOnApiCallFinish(int tag) {
        if (tag == 71){
            // Turns off the spinner that loadData switched on.
            swipeContainer.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(tag);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int tag, Response<JsonObject> response) {
        if (tag == 71){
            // Each check guards the next: "data" must exist, be non-null and be a non-empty array,
            // and its first element must hold a non-null "text". For example, {"data":[]} stops at
            // the size check and the screen closes with a toast.
            if (response.body().has("data") && !response.body().get("data").isJsonNull()
                    && response.body().get("data").getAsJsonArray().size() > 0
                    && response.body().get("data").getAsJsonArray().get(0).getAsJsonObject().has("text")
                    && !response.body().get("data").getAsJsonArray().get(0).getAsJsonObject().get("text").isJsonNull()) {
                // Only the first array element is used; its HTML fragment is wrapped in a bare
                // html/body page.
                String summary = "<html><body>" + response.body().get("data").getAsJsonArray().get(0).getAsJsonObject().get("text").getAsString() + "</body></html>";
                // A null base URL with utf-8 encoding renders the string as inline HTML.
                webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);

                // The placeholder layout is hidden only after content arrives, so a failed load
                // never reveals an empty WebView.
                defaultLayout.setVisibility(View.GONE);
                swipeContainer.setVisibility(View.VISIBLE);
            } else {
                // Closes the screen instead of leaving an empty page when the response shape does
                // not match.
                finishWithToast("Terjadi kesalahan, silakan coba beberapa saat lagi");
            }
        } else {
            super.doOnApiCallSuccess(tag, response);
        }
    }
}
