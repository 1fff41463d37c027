/*
 * Shows the tracking history of a shipment. onCreate reads the INDICATOR_EXTRA_NO_RESI and
 * INDICATOR_EXTRA_COURIER extras, binds a vertical RecyclerView to shippingStatusList, and starts
 * request 71. getCall turns 71 into a shippingStatus request for those two values.
 * doOnApiCallSuccess parses the response's "data" array into ShippingStatus items and refills the
 * list in place. The adapter holds this same list object, so the refresh has to mutate the list
 * rather than reassign the field.
 */
package com.dev.obat24.transaction.detail;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ShippingStatusActivity extends ApiSupportedActivity {

    public static final String INDICATOR_EXTRA_NO_RESI = "INDICATOR_EXTRA_NO_RESI";
    public static final String INDICATOR_EXTRA_COURIER = "INDICATOR_EXTRA_COURIER";

    // Recycler
    RecyclerView recyclerView;
    LinearLayoutManager layoutShippingStatus;
    ShippingStatusRecyclerAdapter shippingStatusAdapter;

    String noResi;
    String courier;

    TextView empty;

    /**
     * This list is handed to the adapter by reference; replacing the field instead of clearing and
     * refilling it would leave the adapter showing the old list.
     */
    List<ShippingStatus> shippingStatusList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_status_activity);

        DebugUtils.getInstance().v("onCreate: BantuanActivity");

        Toolbar toolbar = findViewById(R.id.shipping_status_activity_toolbar);
        recyclerView = findViewById(R.id.shipping_status_activity_recycler);
        empty = findViewById(R.id.shipping_status_activity_empty);

        initToolbar(toolbar, "Status Pengiriman");

        shippingStatusAdapter = new ShippingStatusRecyclerAdapter(this, shippingStatusList);
        layoutShippingStatus = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutShippingStatus);
        recyclerView.setAdapter(shippingStatusAdapter);

        noResi = getIntent().getStringExtra(INDICATOR_EXTRA_NO_RESI);
        courier = getIntent().getStringExtra(INDICATOR_EXTRA_COURIER);

        // Missing extras become empty strings, so the request is always built from non-null
        // values.
        if(noResi == null) noResi = "";
        if(courier == null) courier = "";

        // The number 71 keys the progress dialog, the reload setting, the request in getCall and
        // the branch in doOnApiCallSuccess, so all four must stay in step.
        setProgressDialog(71, "Loading");
        setCallAllowReload(71, true);
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == 71) return getApiService().shippingStatus(noResi, courier);
        else return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        switch (indicator){
            case 71:
                Type type = new TypeToken<Collection<ShippingStatus>>(){}.getType();
                // This local list shadows the field; below, "this." refers to the list that is
                // shared with the adapter.
                List<ShippingStatus> shippingStatusList = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data").getAsJsonArray(), type);

                // A non-empty result replaces all entries and redraws them. An empty array leaves
                // the current entries as they are and only reveals the empty label.
                if(shippingStatusList.size() > 0){
                    this.shippingStatusList.clear();
                    this.shippingStatusList.addAll(shippingStatusList);
                    shippingStatusAdapter.notifyDataSetChanged();
                } else {
                    empty.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
