/*
 * Shows the ATM Bersama payment code for one order. onCreate reads the order code and amount from
 * the intent, shows them, and registers one API call under INDICATOR_CALL_DOKU_ATM. getCall builds
 * that request, and doOnApiCallSuccess stores the returned code, shows it and swaps the
 * placeholder layout for the main one. paymentCode stays null until that answer is handled, so the
 * copy button has nothing to copy before then.
 */
package com.dev.obat24.transaction.success.doku;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Payment through ATM Bersama: the app's server asks DOKU for a payment code for the order, which
 * the user then pays at any ATM of the network. The screen shows the code and the amount with the
 * steps; "Selesai" returns RESULT_OK.
 */
public class SuccessDokuAtmActivity extends ApiSupportedActivity {
    /**
     * Both extras must be present or onCreate closes the screen at once; the amount travels as a
     * double.
     */
    public static final String INDICATOR_EXTRA_ID = "INDICATOR_EXTRA_ID";
    public static final String INDICATOR_EXTRA_AMOUNT = "INDICATOR_EXTRA_AMOUNT";

    private static final int INDICATOR_CALL_DOKU_ATM = 1;

    String orderCode;
    double amount;
    /**
     * Null until the DOKU answer is handled; the copy button checks it before using it.
     */
    String paymentCode;
    View defaultLayout;
    View mainLayout;

    @Override
    public String getTag() {
        return "SuccessDokuAtmActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_doku_atm_activity);

        // Checked before any view is touched, so a screen opened without the order code or amount
        // finishes without calling the server.
        if (!getIntentExtra(INDICATOR_EXTRA_ID, String.class) || !getIntentExtra(INDICATOR_EXTRA_AMOUNT, Double.class)) {
            finish();
            return;
        }
        orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ID);
        amount = getIntent().getDoubleExtra(INDICATOR_EXTRA_AMOUNT, 0);
        DebugUtils.getInstance().v("onCreate: SuccessDokuAtmActivity: " + orderCode);

        initToolbar((Toolbar) findViewById(R.id.success_doku_atm_toolbar), getString(R.string.success_doku_atm_title));
        defaultLayout = findViewById(R.id.success_doku_atm_layout_default);
        mainLayout = findViewById(R.id.success_doku_atm_layout_main);

        LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_atm_order_code), orderCode);
        LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_atm_amount), AppUtils.getInstance().currencyFormat(amount));

        findViewById(R.id.success_doku_atm_copy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Before the code arrives, or without a clipboard service, a tap is ignored with
                // no message.
                if (clipboardManager != null && paymentCode != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("ATM BERSAMA", paymentCode));
                    Toast.makeText(act(), getString(R.string.success_doku_atm_copied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.success_doku_atm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // These three settings and initApiCall share INDICATOR_CALL_DOKU_ATM with getCall and
        // doOnApiCallSuccess below. "payment_code" is named here as the field the answer must
        // carry, and doOnApiCallSuccess reads it without a check of its own.
        setCallRequiredField(INDICATOR_CALL_DOKU_ATM, "payment_code");
        setProgressDialog(INDICATOR_CALL_DOKU_ATM, getString(R.string.success_doku_loading_text));
        setCallAllowReload(INDICATOR_CALL_DOKU_ATM, true);
        initApiCall(INDICATOR_CALL_DOKU_ATM);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_DOKU_ATM) {
            // The double is turned to text and then to two decimals: 150000.0 gives "150000.00". A
            // large value that String.valueOf writes as "1.5E7" still gives "15000000.00", because
            // BigDecimal reads the exponent and toPlainString writes it out in full.
            return getApiService().dokuAtm(getString(R.string.doku_mall_id), getString(R.string.doku_chain_merchant),
                    getString(R.string.doku_currency), DokuUtil.generateMoneyFormat(String.valueOf(amount)), orderCode);
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_DOKU_ATM) {
            paymentCode = response.body().get("payment_code").getAsString();
            LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_atm_payment_code), paymentCode);
            // The default layout stays until here, so the code area is shown only once a code has
            // been filled in.
            defaultLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        } else super.doOnApiCallSuccess(indicator, response);
    }
}
