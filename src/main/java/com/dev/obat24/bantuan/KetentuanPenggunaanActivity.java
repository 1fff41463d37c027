/*
 * Loads the terms of use as structured items and lists them as title and description rows.
 * loadData turns the spinner on and starts request 71. getCall supplies the API call, the success
 * hook builds the adapter, and the finish hook turns the spinner off. Other request ids go to the
 * parent class. Unlike the service terms screen, the "data" field is deserialized straight into
 * BantuanObject.Data objects, so no HTML splitting happens here.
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
import com.dev.obat24.bantuan.object.BantuanRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class KetentuanPenggunaanActivity extends ApiSupportedActivity {

    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeContainer;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bantuan_list_activity);
        DebugUtils.getInstance().v("onCreate: KetentuanPenggunaanActivity");

        Toolbar toolbar = findViewById(R.id.bantuan_list_activity_toolbar);
        defaultLayout = findViewById(R.id.bantuan_list_activity_layout_default);
        swipeContainer = findViewById(R.id.bantuan_list_activity_swipe);
        recyclerView = findViewById(R.id.bantuan_list_activity_recycler);

        initToolbar(toolbar, getString(R.string.ketentuan_penggunaan_title));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // The listener is attached before the first load, so both the initial load and any pull
        // gesture go through loadData with the same request id.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        loadData();
    }

    private void loadData() {
        swipeContainer.setRefreshing(true);
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int request) {
        if(71 == request) return getApiService().getKetentuanPenggunaan();
        else return super.getCall(request);
    }

    @Override
    protected void doOnApiCallFinish(int request) {
        // Only the spinner is stopped here. The list and placeholder visibility change only in the
        // success hook, so this class leaves the views as they were when a call does not succeed.
        if(71 == request) swipeContainer.setRefreshing(false);
        else super.doOnApiCallFinish(request);
    }

    @Override
    protected void doOnApiCallSuccess(int request, Response<JsonObject> response) {
        if(71 == request) {
            // The TypeToken keeps the List element type available at runtime, so Gson builds
            // BantuanObject.Data items instead of generic maps.
            List<BantuanObject.Data> bantuans = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), new TypeToken<List<BantuanObject.Data>>(){}.getType());
            // Passing false sends each title and body through filterUtf8 before HTML parsing.
            recyclerView.setAdapter(new BantuanRecyclerAdapter(this, bantuans, false));

            defaultLayout.setVisibility(View.GONE);
            swipeContainer.setVisibility(View.VISIBLE);
        }
        else super.doOnApiCallSuccess(request, response);
    }
}
