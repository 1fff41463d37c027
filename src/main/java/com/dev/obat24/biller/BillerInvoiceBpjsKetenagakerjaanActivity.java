/*
 * Loads and shows a paid BPJS Ketenagakerjaan invoice for the order code given in the intent.
 * onCreate binds the text views and starts action INDICATOR_GET_INVOICE; getCall maps that id to
 * the billerDetail request for the order code, and doOnApiCallSuccess fills the views. Status,
 * payment method, product name and client number come from fields of the "data" object. The rest
 * comes from its "invoice" array of name/value rows, matched by lowercase name.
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

public class BillerInvoiceBpjsKetenagakerjaanActivity extends ApiSupportedActivity {

    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    /**
     * One action id ties together the progress dialog, the request built in getCall and the branch
     * taken in doOnApiCallSuccess.
     */
    private static final int INDICATOR_GET_INVOICE = 1;

    TextView numberText, dateOneText, dateTwoText, statusText, paymentText, productText, codeText;
    TextView clientNumberText, nameText, jkkText, jkmText, jhtText, periodText, billText, adminText, totalText;
    TextView dateEfectiveText, dateEndText, branchOfficeText;

    String orderCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biller_invoice_bpjs_ketenagakerjaan_activity);

        // getCall builds the request from this field, so it has to be read before initApiCall;
        // without the extra it is null and billerDetail receives null.
        orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);

        initToolbar((Toolbar) findViewById(R.id.biller_invoice_bpjsket_act_toolbar), "Invoice BPJS Ketenagakerjaan");

        //Deklarasi TextView
        numberText = (TextView) findViewById(R.id.biller_invoice_bpjsket_number_text);
        dateOneText = (TextView) findViewById(R.id.biller_invoice_bpjsket_date_one_text);
        statusText = (TextView) findViewById(R.id.biller_invoice_bpjsket_status_text);
        paymentText = (TextView) findViewById(R.id.biller_invoice_bpjsket_payment_text);
        productText = (TextView) findViewById(R.id.biller_invoice_bpjsket_product_text);
        codeText = (TextView) findViewById(R.id.biller_invoice_bpjsket_code_text);
        dateTwoText = (TextView) findViewById(R.id.biller_invoice_bpjsket_date_two_text);
        clientNumberText = (TextView) findViewById(R.id.biller_invoice_bpjsket_client_number_text);
        nameText = (TextView) findViewById(R.id.biller_invoice_bpjsket_name_text);
        jkkText = (TextView) findViewById(R.id.biller_invoice_bpjsket_jkk_text);
        jkmText = (TextView) findViewById(R.id.biller_invoice_bpjsket_jkm_text);
        jhtText = (TextView) findViewById(R.id.biller_invoice_bpjsket_jht_text);
        periodText = (TextView) findViewById(R.id.biller_invoice_bpjsket_period_text);
        billText = (TextView) findViewById(R.id.biller_invoice_bpjsket_bill_text);
        adminText = (TextView) findViewById(R.id.biller_invoice_bpjsket_admin_text);
        totalText = (TextView) findViewById(R.id.biller_invoice_bpjsket_total_text);
        dateEfectiveText = (TextView) findViewById(R.id.biller_invoice_bpjsket_date_efective_text);
        dateEndText = (TextView) findViewById(R.id.biller_invoice_bpjsket_date_end_text);
        branchOfficeText = (TextView) findViewById(R.id.biller_invoice_bpjsket_branch_office_text);


        // Registers the progress dialog for this action before the request begins.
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

        // Unknown ids are left to the parent class.
        return super.getCall(actionId);
    }

    protected void doOnApiCallSuccess(int actionId, Response<JsonObject> response) {

        // The response may arrive after the screen has closed; checking act() and isFinishing
        // keeps the handler from writing into views of an activity that is gone.
        if(act() != null && !act().isFinishing()) {

            switch (actionId) {

                case INDICATOR_GET_INVOICE:

                    JsonObject content = response.body();

                    // Expects "data" to be an object with string fields status, payment_method,
                    // product_name and client_number plus an "invoice" array of objects; Gson's
                    // get returns null for an absent key, so any missing one throws in the chained
                    // call.
                    JsonObject detailObject = content.get("data").getAsJsonObject();

                    statusText.setText(detailObject.get("status").getAsString());
                    paymentText.setText(detailObject.get("payment_method").getAsString());
                    productText.setText(detailObject.get("product_name").getAsString());
                    clientNumberText.setText(detailObject.get("client_number").getAsString());

                    JsonArray detailItems = detailObject.get("invoice").getAsJsonArray();

                    for(int i = 0; i < detailItems.size(); i++) {
                        JsonObject detailItem = detailItems.get(i).getAsJsonObject();

                        // Lowercasing lets "Nama" or "NAMA" match "nama"; names not listed below
                        // are skipped, and a later duplicate overwrites an earlier one.
                        String detailItemName = detailItem.get("name").getAsString().toLowerCase();
                        String detailItemValue = detailItem.get("value").getAsString();

                        // The row labels do not follow the view names: "nomor kepesertaan" fills
                        // numberText, "kode iuran" fills codeText, "bulan" fills periodText and
                        // "total iuran" fills billText.
                        if(detailItemName.equals("kode iuran")) {
                            codeText.setText(detailItemValue);
                        } else if(detailItemName.equals("tanggal lunas")) {
                            // The payment date appears twice in the layout, so both date views get
                            // the same text.
                            dateOneText.setText(detailItemValue);
                            dateTwoText.setText(detailItemValue);
                        } else if(detailItemName.equals("nomor kepesertaan")) {
                            numberText.setText(detailItemValue);
                        } else if(detailItemName.equals("nama")) {
                            nameText.setText(detailItemValue);
                        } else if(detailItemName.equals("jkk")) {
                            jkkText.setText(detailItemValue);
                        } else if(detailItemName.equals("jkm")) {
                            jkmText.setText(detailItemValue);
                        } else if(detailItemName.equals("jht")) {
                            jhtText.setText(detailItemValue);
                        } else if(detailItemName.equals("bulan")) {
                            periodText.setText(detailItemValue);
                        } else if(detailItemName.equals("total iuran")) {
                            billText.setText(detailItemValue);
                        } else if(detailItemName.equals("biaya admin")) {
                            adminText.setText(detailItemValue);
                        } else if(detailItemName.equals("total bayar")) {
                            totalText.setText(detailItemValue);
                        } else if(detailItemName.equals("tanggal efektif")) {
                            dateEfectiveText.setText(detailItemValue);
                        } else if(detailItemName.equals("tanggal berakhir")) {
                            dateEndText.setText(detailItemValue);
                        } else if(detailItemName.equals("kantor cabang")) {
                            branchOfficeText.setText(detailItemValue);
                        }

                    }

                    break;


                default:
                    // Any other action id is passed to the parent's success handler.
                    super.doOnApiCallSuccess(actionId, response);
            }

        }
    }



}
