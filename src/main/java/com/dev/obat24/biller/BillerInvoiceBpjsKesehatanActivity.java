/*
 * Loads and shows a paid BPJS Kesehatan invoice for the order code passed in the intent. onCreate
 * binds the text views and starts action INDICATOR_GET_INVOICE; getCall turns that id into the
 * billerDetail request for the order code, and doOnApiCallSuccess fills the views from the
 * response. Top-level fields of the "data" object fill the status, payment method, order code and
 * VA number. The "invoice" array of name/value rows is matched by lowercase name onto the
 * remaining views.
 */
package com.dev.obat24.biller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class BillerInvoiceBpjsKesehatanActivity extends ApiSupportedActivity {

    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    /**
     * Action id shared by setProgressDialog, initApiCall, getCall and doOnApiCallSuccess, so that
     * all four refer to the same request.
     */
    private static final int INDICATOR_GET_INVOICE = 1;

    TextView numberText, dateOneText, dateTwoText, statusText, paymentText, orderCodeText, vakkText, vaText, nameText;
    TextView familyAmountText, periodText, billText, adminText, totalText;

    String orderCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biller_invoice_bpjs_kesehatan_activity);

        // getCall builds the request from this field, so it is read before the call starts;
        // without the extra it is null and billerDetail receives null.
        orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);

        initToolbar((Toolbar) findViewById(R.id.biller_invoice_bpjskes_act_toolbar), "Invoice BPJS Kesehatan");

        //Deklarasi TextView
        numberText = (TextView) findViewById(R.id.biller_invoice_bpjskes_number_text);
        dateOneText = (TextView) findViewById(R.id.biller_invoice_bpjskes_date_one_text);
        statusText = (TextView) findViewById(R.id.biller_invoice_bpjskes_status_text);
        paymentText = (TextView) findViewById(R.id.biller_invoice_bpjskes_payment_text);
        orderCodeText = (TextView) findViewById(R.id.biller_invoice_bpjskes_order_code_text);
        dateTwoText = (TextView) findViewById(R.id.biller_invoice_bpjskes_date_two_text);
        vakkText = (TextView) findViewById(R.id.biller_invoice_bpjskes_va_kk_text);
        vaText = (TextView) findViewById(R.id.biller_invoice_bpjskes_va_text);
        nameText = (TextView) findViewById(R.id.biller_invoice_bpjskes_name_text);
        familyAmountText = (TextView) findViewById(R.id.biller_invoice_bpjskes_family_amount_text);
        periodText = (TextView) findViewById(R.id.biller_invoice_bpjskes_period_text);
        billText = (TextView) findViewById(R.id.biller_invoice_bpjskes_bill_text);
        adminText = (TextView) findViewById(R.id.biller_invoice_bpjskes_admin_text);
        totalText = (TextView) findViewById(R.id.biller_invoice_bpjskes_total_text);

        // The progress dialog is registered under the same action id before the call is started.
        setProgressDialog(INDICATOR_GET_INVOICE, "Loading");

        initApiCall(INDICATOR_GET_INVOICE);

    }

    protected Call<JsonObject> getCall(int actionId) {
        switch (actionId) {

            case INDICATOR_GET_INVOICE:
                Call<JsonObject> getInvoiceCall;
                getInvoiceCall = getApiService().billerDetail(orderCode);
                return getInvoiceCall;

        }

        // Other ids fall through to the parent's request lookup.
        return super.getCall(actionId);
    }

    protected void doOnApiCallSuccess(int actionId, Response<JsonObject> response) {

        // Skips every view update when the activity is gone or closing, since the response can
        // arrive after the user has left the screen.
        if(act() != null && !act().isFinishing()) {

            switch (actionId) {

                case INDICATOR_GET_INVOICE:

                    JsonObject content = response.body();

                    // The body must hold a "data" object with string fields status,
                    // payment_method, order_code and client_number plus an "invoice" array; Gson's
                    // get returns null for an absent key, so a missing one makes the chained call
                    // throw.
                    JsonObject detailObject = content.get("data").getAsJsonObject();

                    statusText.setText(detailObject.get("status").getAsString());
                    paymentText.setText(detailObject.get("payment_method").getAsString());
                    orderCodeText.setText(detailObject.get("order_code").getAsString());
                    vaText.setText(detailObject.get("client_number").getAsString());

                    JsonArray detailItems = detailObject.get("invoice").getAsJsonArray();

                    for(int i = 0; i < detailItems.size(); i++) {
                        JsonObject detailItem = detailItems.get(i).getAsJsonObject();

                        // Names are lowercased before matching, so the server's casing does not
                        // matter; rows with other names are ignored, and a repeated name
                        // overwrites the earlier value.
                        String detailItemName = detailItem.get("name").getAsString().toLowerCase();
                        String detailItemValue = detailItem.get("value").getAsString();

                        if(detailItemName.equals("nomor referensi")) {
                            numberText.setText(detailItemValue);
                        } else if(detailItemName.equals("tanggal lunas")) {
                            // The payment date is shown in two places in the layout, so both views
                            // take the same value.
                            dateOneText.setText(detailItemValue);
                            dateTwoText.setText(detailItemValue);
                        } else if(detailItemName.equals("no. va keluarga")) {
                            vakkText.setText(detailItemValue);
                        } else if(detailItemName.equals("nama")) {
                            nameText.setText(detailItemValue);
                        } else if(detailItemName.equals("jml. keluarga")) {
                            familyAmountText.setText(detailItemValue);
                        } else if(detailItemName.equals("periode")) {
                            periodText.setText(detailItemValue);
                        } else if(detailItemName.equals("premi")) {
                            billText.setText(detailItemValue);
                        } else if(detailItemName.equals("biaya admin")) {
                            adminText.setText(detailItemValue);
                        } else if(detailItemName.equals("total bayar")) {
                            totalText.setText(detailItemValue);
                        }

                    }

                    break;


                default:
                    // Other action ids go to the parent's success handling.
                    super.doOnApiCallSuccess(actionId, response);
            }

        }
    }

}
