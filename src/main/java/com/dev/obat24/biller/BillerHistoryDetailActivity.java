/*
 * Loads one biller order by its order code and shows its product, date, payment method, status and
 * client number. It offers reorder, repayment and, for the two BPJS categories, an invoice screen.
 * Fields filled from the response are null until the first successful load, and the button
 * handlers check them before acting. Pressing back returns the last loaded status together with
 * the list position received at launch, so the caller can update that row.
 */
package com.dev.obat24.biller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class BillerHistoryDetailActivity extends ApiSupportedActivity{
    /**
     * Tag shared by the initial load and pull-to-refresh; both go through the same getCall and
     * doOnApiCallSuccess branch.
     */
    private static final int INDICATOR_LOAD_DATA = 1;

    public final static String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public final static String INDICATOR_EXTRA_POSITION = "INDICATOR_EXTRA_POSITION";

    String category, clientNumber, orderCode, status;
    /**
     * Boxed so null can mean "not loaded yet"; the repayment handler relies on that.
     */
    Integer position, salesPrice;

    RelativeLayout btnInvoice, btnReorder, btnRepayment;
    TextView clientNumberText, dateText, orderCodeText, paymentText, productNameText, statusText;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biller_history_detail_activity);

        orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
        position = getIntent().getIntExtra(INDICATOR_EXTRA_POSITION, 0);
        initToolbar((Toolbar) findViewById(R.id.biller_history_detail_act_toolbar), "Detail Pembelian");

        btnInvoice = (RelativeLayout)findViewById(R.id.biller_history_detail_button_invoice);
        btnReorder = (RelativeLayout)findViewById(R.id.biller_history_detail_button_reorder);
        btnRepayment = (RelativeLayout)findViewById(R.id.biller_history_detail_button_repay);
        clientNumberText = (TextView)findViewById(R.id.biller_history_detail_act_client_number_text);
        dateText = (TextView)findViewById(R.id.biller_history_detail_act_date_text);
        orderCodeText = (TextView)findViewById(R.id.biller_history_detail_act_order_code_text);
        paymentText = (TextView)findViewById(R.id.biller_history_detail_act_payment_text);
        productNameText = (TextView)findViewById(R.id.biller_history_detail_act_product_name_text);
        statusText = (TextView)findViewById(R.id.biller_history_detail_act_status_text);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.biller_history_detail_act_main_layout);

        btnReorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a load has set both values. The category is lowercased
                // because it is passed on as the item screen's type.
                if (clientNumber != null && category != null) {
                    Intent intent = new Intent(act(), BillerItemActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_IS_REORDER", true);
                    intent.putExtra("INDICATOR_EXTRA_CLIENT_NUMBER", clientNumber);
                    intent.putExtra("INDICATOR_EXTRA_TITLE", "Pesan Ulang");
                    intent.putExtra("INDICATOR_EXTRA_TYPE", category.toLowerCase());
                    act().startActivity(intent);
                }
            }
        });
        btnRepayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same success screen that a fresh checkout reaches, reusing this
                // order's code and the loaded sales price.
                if (salesPrice != null) {
                    Intent i = new Intent(act(), BillerSuccessOrderActivity.class);
                    i.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                    i.putExtra("INDICATOR_EXTRA_TOTAL_PRICE", salesPrice);
                    act().startActivity(i);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setProgressDialog(INDICATOR_LOAD_DATA, "Loading");
                initApiCall(INDICATOR_LOAD_DATA);
            }
        });

        setProgressDialog(INDICATOR_LOAD_DATA, "Loading");
        initApiCall(INDICATOR_LOAD_DATA);
    }

    @Override
    protected Call<JsonObject> getCall(int what) {
        if (what == INDICATOR_LOAD_DATA) {
            return getApiService().billerDetail(orderCode);
        }
        return super.getCall(what);
    }

    @Override
    protected void doOnApiCallSuccess(int what, Response<JsonObject> response) {
        // Skips UI updates when the response arrives after the screen is closing.
        if (act() == null || act().isFinishing()) {
            return;
        }
        if (what == INDICATOR_LOAD_DATA) {
            // The content container is shown, and its refresh spinner stopped, only after a
            // successful response.
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
            JsonObject data = response.body().get("data").getAsJsonObject();

            clientNumber = data.get("client_number").getAsString();
            salesPrice = data.get("sales_price").getAsInt();
            status = data.get("status").getAsString();

            productNameText.setText(data.get("product_name").getAsString());
            orderCodeText.setText(data.get("order_code").getAsString());
            dateText.setText(data.get("date").getAsString());
            paymentText.setText(data.get("payment_method").getAsString());
            statusText.setText(data.get("status").getAsString());
            clientNumberText.setText(clientNumber);

            category = data.get("category").getAsString();
            // The category match ignores case. Each BPJS category gets its own invoice screen, and
            // every other category hides the invoice button.
            if (category.toLowerCase().equals("bpjs_kesehatan")) {
                btnInvoice.setVisibility(View.VISIBLE);
                btnInvoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act(), BillerInvoiceBpjsKesehatanActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                        act().startActivity(intent);
                    }
                });
            } else if (category.toLowerCase().equals("bpjs_ketenagakerjaan")) {
                btnInvoice.setVisibility(View.VISIBLE);
                btnInvoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act(), BillerInvoiceBpjsKetenagakerjaanActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                        act().startActivity(intent);
                    }
                });
            } else {
                btnInvoice.setVisibility(View.GONE);
            }

            // Repayment is offered only for status "waiting payment" in any letter case. This code
            // only ever hides the button, so after a reload that changes the status back it stays
            // hidden.
            if (!data.get("status").getAsString().toLowerCase().equals("waiting payment")) {
                btnRepayment.setVisibility(View.GONE);
            }

        } else {
            super.doOnApiCallSuccess(what, response);
        }
    }

    @Override
    public void onBackPressed() {
        // The status is null if no load ever succeeded, and the position falls back to 0 when the
        // launching intent had none.
        getIntent().putExtra("INTENT_STATUS", status);
        getIntent().putExtra("INTENT_POSITION", position);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
