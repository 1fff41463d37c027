/*
 * Shows health-info articles as an endlessly scrolling list. Page 1 loads on start, and each
 * scroll to the end requests the next page until a short page marks the end. All requests use API
 * id 71 and pass through the base class hooks getCall, doOnApiCallSuccess and doOnApiCallFail. The
 * adapter reads infoSehatItems directly, so new items are appended to that list and then the
 * adapter is notified.
 */
package com.dev.obat24.home.infosehat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.EndlessScrollListener;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class InfoSehatActivity extends ApiSupportedActivity {

    /**
     * A page with fewer items than this marks the end. For example, 2 items sets reachEnd, while 3
     * items allows one more request.
     */
    private static final int PER_PAGE_SHOULD_BE = 3;

    private View progressBar;
    private View progressBarBottom;
    private View layoutMain;
    private RecyclerView recyclerView;

    private List<InfoSehat.Item> infoSehatItems = new ArrayList<>();
    /**
     * Pages start at 1, and page is raised before each load-more request is built.
     */
    private int page = 1;
    private boolean reachEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infosehat_activity);
        initToolbar((Toolbar) findViewById(R.id.toolbar), "Info Sehat");

        progressBar = findViewById(R.id.progressBar);
        layoutMain = findViewById(R.id.layoutMain);
        progressBarBottom = findViewById(R.id.progressBarBottom);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(new InfoSehat.Adapter(this, infoSehatItems));
        recyclerView.addOnScrollListener(new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int i, int i1) {
                // Once a short page has set reachEnd, scrolling makes no further requests.
                if (!reachEnd) {
                    page++;
                    initApiCall(71);
                }
            }
        });

        // 71: info sehat API call id
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int apiId) {
        if (apiId == 71) {
            // A first-page request clears the end flag and shows the bottom spinner for later
            // pages.
            if (page == 1) {
                reachEnd = false;
                LayoutUtils.getInstance().setVisibility(progressBarBottom, true);
            }
            return getApiService().getInfoSehat(page);
        }
        return super.getCall(apiId);
    }

    @Override
    protected void doOnApiCallFail(int apiId, String message) {
        // Only a first-page failure shows a dialog that leaves the screen, because there is
        // nothing to show yet. Failures on later pages go to the base handling and keep the items
        // already loaded.
        if (apiId == 71 && page == 1) {
            new MessageHelper(this)
                    .setMessage(message)
                    .setOkButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onBackPressed();
                        }
                    })
                    .show();
            return;
        }
        super.doOnApiCallFail(apiId, message);
    }

    @Override
    protected void doOnApiCallSuccess(int apiId, Response<JsonObject> response) {
        super.doOnApiCallSuccess(apiId, response);
        if (apiId == 71) {
            // The list is cleared on page 1 so a reload does not duplicate earlier items.
            if (page == 1) infoSehatItems.clear();
            // When the body has no "info_sehat" key, the list and both spinners stay unchanged.
            if (response.body().has("info_sehat")) {
                List<InfoSehat.Item> items = AppUtils.getInstance()
                        .gsonFormatter()
                        .fromJson(
                                response.body().get("info_sehat"),
                                new TypeToken<List<InfoSehat.Item>>() {}.getType()
                        );
                // A short page also hides the bottom spinner, since no more pages will load.
                if (items.size() < PER_PAGE_SHOULD_BE) {
                    reachEnd = true;
                    LayoutUtils.getInstance().setVisibility(progressBarBottom, false);
                }
                infoSehatItems.addAll(items);
                recyclerView.getAdapter().notifyDataSetChanged();
                // After any successful page, the full-screen spinner is swapped for the content.
                LayoutUtils.getInstance().setVisibility(progressBar, false);
                LayoutUtils.getInstance().setVisibility(layoutMain, true);
            }
        }
    }

}
