/*
 * Lists the bank accounts a payment can be sent to. onCreate reads the optional payment method,
 * binds the placeholder layout and the recycler, and sets the toolbar. It then starts the
 * account-list request: getCall supplies that request for its indicator, and doOnApiCallSuccess
 * turns the response into String arrays for SuccessBankTransferRecyclerAdapter. paymentMethod is
 * the state the two steps share. For one transfer method it narrows the list to a single key and
 * switches which account-number field is read.
 */
package com.dev.obat24.transaction.success;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.Transaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class NoRekeningActivity extends ApiSupportedActivity {

    /**
     * Identifies the account-list request in getCall and doOnApiCallSuccess; other indicators fall
     * through to the base class.
     */
    private static final int INDICATOR_CALL_GET_REKENING = 1;

    /**
     * Intent extra key for the payment method; when it is absent, paymentMethod stays null and
     * every account is listed.
     */
    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";

    Transaction transaction;
    String orderCode;
    String paymentMethod;

    View defaultLayout;
    RecyclerView bankRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.no_rekening_activity);

        DebugUtils.getInstance().v("onCreate: NoRekeningActivity: " + orderCode);


        if(getIntentExtra(EXTRA_PAYMENT_METHOD, String.class)){
            this.paymentMethod = getIntent().getStringExtra(EXTRA_PAYMENT_METHOD);
        }

        defaultLayout = findViewById(R.id.no_rekening_activity_layout_default);
        bankRecycler = findViewById(R.id.no_rekening_recycler);

        initToolbar((Toolbar)findViewById(R.id.no_rekening_toolbar), "Nomor Rekening");

        // Called last so the views the success handler touches are already bound.
        initApiCall(INDICATOR_CALL_GET_REKENING);
    }


    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_GET_REKENING){
            return getApiService().getRekening();
        }else{
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_GET_REKENING){
            // Each member of "data" is one bank keyed by its name. Every value must be an object
            // holding kantor_cabang, atas_nama and the account-number field chosen below, or
            // getAsString fails. Only image is optional and defaults to an empty string.
            JsonObject data = response.body().get("data").getAsJsonObject();
            List<String[]> banks = new ArrayList<>();
            for(Map.Entry<String, JsonElement> single: data.entrySet()){
                String image = "";
                if(single.getValue().getAsJsonObject().has("image")){
                    image = single.getValue().getAsJsonObject().get("image").getAsString();
                }
                // For this one transfer method, only the entry whose key matches is kept, and its
                // no_rekening_otomatis number is shown, so three banks in "data" give a one-row
                // list. Any other method, or none, keeps every entry and reads no_rekening.
                if(this.paymentMethod != null && this.paymentMethod.equals("TRANSFER BCA")){
                    if(single.getKey().equals("BCA")){
                        // The array order is what the adapter reads by index: name, account
                        // number, branch, holder name, image.
                        String[] rekeningText = {single.getKey(), single.getValue().getAsJsonObject().get("no_rekening_otomatis").getAsString(), single.getValue().getAsJsonObject().get("kantor_cabang").getAsString(), single.getValue().getAsJsonObject().get("atas_nama").getAsString(), image};
                        banks.add(rekeningText);
                    }
                }else{
                    String[] rekeningText = {single.getKey(), single.getValue().getAsJsonObject().get("no_rekening").getAsString(), single.getValue().getAsJsonObject().get("kantor_cabang").getAsString(), single.getValue().getAsJsonObject().get("atas_nama").getAsString(), image};
                    banks.add(rekeningText);
                }
            }
            // The placeholder is swapped for the list only after every entry has been parsed.
            defaultLayout.setVisibility(View.GONE);
            bankRecycler.setVisibility(View.VISIBLE);

            bankRecycler.setLayoutManager(new LinearLayoutManager(act()));
            bankRecycler.setHasFixedSize(true);
            bankRecycler.setAdapter(new SuccessBankTransferRecyclerAdapter(act(), banks));

        }else{
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
