/*
 * Fetches the service terms as an array of HTML snippets and shows each snippet as a title and
 * description row. loadData turns the spinner on and starts request 71. getCall supplies the API
 * call for that id, doOnApiCallSuccess splits each snippet and fills the list, and
 * doOnApiCallFinish turns the spinner off. Every hook passes any other request id to the parent
 * class. A pull-to-refresh runs the same path and replaces the adapter with a new one.
 */
package com.dev.obat24.bantuan;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.bantuan.object.BantuanObject;
import com.dev.obat24.bantuan.object.BantuanRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class KetentuanLayananActivity extends ApiSupportedActivity {

    RelativeLayout defaultLayout;
    SwipeRefreshLayout swipeContainer;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bantuan_list_activity);
        DebugUtils.getInstance().v("onCreate: KetentuanLayananActivity");

        Toolbar toolbar = findViewById(R.id.bantuan_list_activity_toolbar);
        defaultLayout = findViewById(R.id.bantuan_list_activity_layout_default);
        swipeContainer = findViewById(R.id.bantuan_list_activity_swipe);
        recyclerView = findViewById(R.id.bantuan_list_activity_recycler);

        initToolbar(toolbar, getString(R.string.ketentuan_layanan_title));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        loadData();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    /**
     * The spinner is turned on here and only turned off in doOnApiCallFinish, so both must use the
     * same request id, 71.
     */
    private void loadData() {
        swipeContainer.setRefreshing(true);
        // Names "data" as the response field tied to request 71, and is called before the call is
        // started.
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int request) {
        if(71 == request) return getApiService().getKetentuanLayanan();
        else return super.getCall(request);
    }

    @Override
    protected void doOnApiCallFinish(int request) {
        if(71 == request) swipeContainer.setRefreshing(false);
        else super.doOnApiCallFinish(request);
    }

    @Override
    protected void doOnApiCallSuccess(int request, Response<JsonObject> response) {
        if(71 == request) {
            // The "data" field is read as an array of strings, each one an HTML fragment.
            String[] htmlText = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), String[].class);
            List<BantuanObject.Data> bantuans = new ArrayList<>();
            for (String aHtmlText : htmlText) {
                // The limit of 2 splits only at the first closing h3 or h4 tag. For
                // "<h3>Syarat</h3><p>Isi</p>" the title becomes "<h3>Syarat" and the description
                // "<p>Isi</p>". Any later closing heading tags stay inside the description.
                String[] splited = aHtmlText.split("<\\/h(3|4)>", 2);
                BantuanObject.Data bantuan = new BantuanObject.Data();
                bantuan.setTitle(splited[0]);
                // With no closing heading tag the split gives one part, copyOfRange(1, 1) is
                // empty, and the description is "". Otherwise the join returns the single
                // remaining part unchanged.
                bantuan.setDescription(TextUtils.join("", Arrays.copyOfRange(splited, 1, splited.length)));
                bantuans.add(bantuan);
            }
            // Passing false makes the adapter run filterUtf8 on each title and description before
            // parsing it as HTML.
            recyclerView.setAdapter(new BantuanRecyclerAdapter(act(), bantuans, false));

            // The placeholder is hidden and the list shown only after a successful load.
            defaultLayout.setVisibility(View.GONE);
            swipeContainer.setVisibility(View.VISIBLE);
        }
        else super.doOnApiCallSuccess(request, response);
    }
}
