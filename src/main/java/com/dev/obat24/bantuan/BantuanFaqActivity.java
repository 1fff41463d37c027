/*
 * Fetches a list of entries from the API and shows it in a pull-to-refresh list. loadData starts
 * call 71 through the ApiSupportedActivity hooks, and getCall supplies the request.
 * doOnApiCallSuccess turns the "data" array into BantuanObject.Data items and swaps in a new
 * adapter, while doOnApiCallFinish stops the refresh spinner. Pulling down runs loadData again and
 * replaces the adapter each time.
 */
package com.dev.obat24.bantuan;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.bantuan.object.BantuanObject;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BantuanFaqActivity extends ApiSupportedActivity {
    RecyclerView recyclerView;
    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bantuan_list_activity);
        DebugUtils.getInstance().v("onCreate: BantuanFaqActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.bantuan_list_activity_toolbar);
        defaultLayout = (RelativeLayout) findViewById(R.id.bantuan_list_activity_layout_default);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.bantuan_list_activity_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.bantuan_list_activity_recycler);

        initToolbar(toolbar, getString(R.string.faq_title));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // The first load runs before the refresh listener is attached; both paths go through
        // loadData.
        loadData();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    private void loadData() {
        // The spinner shown here is cleared only in doOnApiCallFinish for call 71.
        swipeContainer.setRefreshing(true);
        // The field name matches the key read from the response body on success. The call number
        // must match the cases in getCall and in both callbacks.
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int callNumber) {
        switch (callNumber) {
            case 71:
                return getApiService().getFaq();
            default:
                // Other call numbers are left to the base class.
                return super.getCall(callNumber);
        }
    }

    @Override
    protected void doOnApiCallFinish(int callNumber) {
        switch (callNumber) {
            case 71:
                swipeContainer.setRefreshing(false);
                break;
            default:
                super.doOnApiCallFinish(callNumber);
                break;
        }
    }

    @Override
    protected void doOnApiCallSuccess(int callNumber, Response<JsonObject> response) {
        switch (callNumber) {
            case 71:
                JsonObject jsonElement = response.body();

                // A TypeToken subclass keeps the generic element type that erasure would drop, so
                // Gson builds BantuanObject.Data items instead of plain maps.
                Type type = new TypeToken<List<BantuanObject.Data>>(){}.getType();
                List<BantuanObject.Data> datas = AppUtils.getInstance().gsonFormatter().fromJson(jsonElement.get("data"), type);

                // This is the adapter from the object package, written fully qualified because
                // this package has its own BantuanRecyclerAdapter.
                com.dev.obat24.bantuan.object.BantuanRecyclerAdapter bantuanRecyclerAdapter = new com.dev.obat24.bantuan.object.BantuanRecyclerAdapter(BantuanFaqActivity.this, datas, true);
                recyclerView.setAdapter(bantuanRecyclerAdapter);
                // The default layout is hidden and the list shown only after a successful load.
                defaultLayout.setVisibility(View.GONE);
                swipeContainer.setVisibility(View.VISIBLE);
                break;
            default:
                super.doOnApiCallSuccess(callNumber, response);
                break;
        }
    }
}
