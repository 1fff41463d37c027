/*
 * Shows the logged-in user's Medi-call orders in a pull-to-refresh list. loadData starts the
 * orders call. doOnApiCallSuccess refills orderList from the parsed "orders" array, and
 * doOnApiCallFinish stops the spinner. OrderAdapter reads orderList for its rows and opens the
 * detail screen for a tapped order; a RESULT_OK from that screen runs loadData again. The config
 * and login checks in onCreate run before any view is set up, and account must be set before
 * getCall runs.
 */
package com.dev.obat24.medicall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The logged-in user's Medi-call orders (getAllMedicallData). A row opens MedicallDetailActivity;
 * when that reports a change (RESULT_OK) the list is loaded again. Like the other Medi-call
 * screens it is open only while the INAPP_MEDICALL_ACTIVE config is "1".
 */
public class MedicallListActivity extends ApiSupportedActivity {

    /**
     * The call indicator and the request code share the value 1 but never meet: one goes to
     * initApiCall, the other to startActivityForResult.
     */
    private static final int INDICATOR_CALL_GET_ORDERS = 1;
    private static final int INDICATOR_INTENT_DETAIL = 1;

    Account account;
    /**
     * One list instance that the adapter reads. Each load clears and refills it instead of
     * replacing it.
     */
    List<MedicallOrder> orderList = new ArrayList<>();
    OrderAdapter orderAdapter;
    SwipeRefreshLayout swipeContainer;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicall_list_activity);
        DebugUtils.getInstance().v("onCreate: MedicallListActivity");

        // The default "" means a missing config also closes the screen. The return keeps the setup
        // below from running on a finishing activity.
        if (!getDbHelper().getConfigParam("INAPP_MEDICALL_ACTIVE", "").equals("1")) {
            finish();
            return;
        }
        account = getDbHelper().getLoggedinAccount();
        // getCall reads account.getID(), so the screen closes before any call when nobody is
        // logged in.
        if (account == null) {
            finishWithToast(getString(R.string.need_login));
            return;
        }

        initToolbar((Toolbar) findViewById(R.id.medicall_list_activity_toolbar), getString(R.string.medicall_list_title));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.medicall_list_activity_recycler);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.medicall_list_activity_swipe);
        emptyText = (TextView) findViewById(R.id.medicall_list_activity_empty);

        orderAdapter = new OrderAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(orderAdapter);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // This is the first load; a pull and a changed detail screen call loadData again.
        loadData();
    }

    private void loadData() {
        // The spinner shows for the first load too, not only for a pull.
        swipeContainer.setRefreshing(true);
        setCallRequiredField(INDICATOR_CALL_GET_ORDERS, "orders");
        initApiCall(INDICATOR_CALL_GET_ORDERS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen that returns RESULT_OK causes a reload; back or cancel keeps the
        // current list.
        if (requestCode == INDICATOR_INTENT_DETAIL && resultCode == RESULT_OK) loadData();
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_GET_ORDERS) {
            return getApiService().getAllMedicallData(account.getID());
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        if (indicator == INDICATOR_CALL_GET_ORDERS) {
            // Runs on success and failure alike, so the spinner stops either way. Other indicators
            // go to the base handling.
            swipeContainer.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_GET_ORDERS) {
            // Gson, given the TypeToken, turns the "orders" array into MedicallOrder objects by
            // their @SerializedName keys.
            List<MedicallOrder> orders = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("orders"),
                    new TypeToken<List<MedicallOrder>>() {}.getType());
            // Clear and addAll keep the adapter's list reference, so notifyDataSetChanged redraws
            // from the new contents. An empty answer empties the list and shows emptyText.
            orderList.clear();
            orderList.addAll(orders);
            orderAdapter.notifyDataSetChanged();
            LayoutUtils.getInstance().setVisibility(emptyText, orderList.isEmpty());
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * One row per order: its number, the doctor (once assigned), the status and the total.
     */
    class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.medicall_list_recycler, parent, false);
            return new OrderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final OrderViewHolder holder, int position) {
            MedicallOrder order = orderList.get(position);
            holder.number.setText("# " + order.medicallTransactionId);
            // Missing values show "-". An empty doctor name counts as missing, as when no doctor
            // is assigned yet.
            holder.doctor.setText(order.doctorName != null && !order.doctorName.isEmpty() ? order.doctorName : "-");
            holder.status.setText(order.statusText != null ? order.statusText : "-");
            // A null totalFee shows "-" rather than a zero amount.
            holder.total.setText(order.totalFee != null ? "IDR " + AppUtils.getInstance().standardNumberFormat(order.totalFee, true) : "-");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again at click time, because the list may have been
                    // reloaded since binding. A -1 (no position) or an index past the end is
                    // ignored.
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position >= orderList.size()) return;
                    Intent intent = new Intent(act(), MedicallDetailActivity.class);
                    // The order goes as a Parcelable, so the detail screen gets its own copy
                    // rather than the list's object.
                    intent.putExtra(MedicallDetailActivity.EXTRA_MEDICALL_ORDER, orderList.get(position));
                    startActivityForResult(intent, INDICATOR_INTENT_DETAIL);
                }
            });
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }

        class OrderViewHolder extends RecyclerView.ViewHolder {
            TextView number, doctor, status, total;

            OrderViewHolder(View v) {
                super(v);
                number = (TextView) v.findViewById(R.id.medicall_list_recycler_number);
                doctor = (TextView) v.findViewById(R.id.medicall_list_recycler_doctor);
                status = (TextView) v.findViewById(R.id.medicall_list_recycler_status);
                total = (TextView) v.findViewById(R.id.medicall_list_recycler_total);
            }
        }
    }
}
