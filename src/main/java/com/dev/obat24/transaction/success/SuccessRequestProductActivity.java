/*
 * Shows a success screen for a product request. It takes an order code from the intent, loads that
 * transaction from the API, then swaps a placeholder layout for a filled one showing the
 * customer's name and the order code. The views are bound before the request starts, and
 * doOnApiCallSuccess writes into them and flips the two layouts' visibility. The buttons open the
 * order history or the order's detail in MenuActivity, or compose an email about the order. Back,
 * like a missing order code, reopens MenuActivity on a cleared stack.
 */
package com.dev.obat24.transaction.success;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.Transaction;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class SuccessRequestProductActivity extends ApiSupportedActivity {
    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    /**
     * Fields rather than locals because doOnApiCallSuccess updates them after onCreate has
     * returned.
     */
    TextView nameText, orderCodeText;
    View defaultLayout, mainLayout;
    String orderCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.success_request_product_activity);

        // Without an order code no request is made and the user is sent to the menu.
        if(getIntentExtra(EXTRA_ORDER_CODE, String.class))
        {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);

            DebugUtils.getInstance().v("onCreate: SuccessCodActivity: " + orderCode);

            // defaultLayout stays visible until the transaction arrives; mainLayout replaces it in
            // doOnApiCallSuccess.
            defaultLayout = findViewById(R.id.success_cod_activity_layout_default);
            mainLayout = findViewById(R.id.success_cod_activity_layout_main);

            nameText = (TextView) findViewById(R.id.success_cod_text_name);
            orderCodeText = (TextView) findViewById(R.id.success_cod_activity_order_code);
            ImageView mainLogo = (ImageView) findViewById(R.id.success_cod_main_logo);
            TextView subText = (TextView) findViewById(R.id.success_cod_text_sub);

            // Started only after nameText, orderCodeText and both layouts are bound, because the
            // success handler writes into them.
            initApiCall(INDICATOR_CALL_GET_TRANSACTION_DATA);

            findViewById(R.id.success_cod_logo_toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            mainLogo.setImageResource(R.drawable.success_check);

            findViewById(R.id.success_cod_history_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    // This flag asks MenuActivity for the history view.
                    intent.putExtra("INDICATOR_EXTRA_SHOW_HISTORY", true);
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.success_cod_track_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    // Same pair of extras the other success screens send, asking MenuActivity for
                    // the detail of this order code.
                    intent.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL", true);
                    intent.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE", orderCode);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.success_cod_email_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this

                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"customercare@store.example"});
                    // The subject carries the order code so the message identifies which order it
                    // is about.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "PERTANYAAN TRANSAKSI ORDER CODE " + orderCode);

                    // Starts only when some app can handle mailto; with none installed the tap
                    // does nothing instead of throwing.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });
        }
        else
        {
            onBackPressed();
        }
    }

    /**
     * Holds the last loaded transaction; it is set only in doOnApiCallSuccess.
     */
    Transaction transaction;

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_GET_TRANSACTION_DATA) {
            // Fetches the transaction for this order code, passing null as the second argument.
            return getApiService().getTransaction(orderCode, null);
        }
        else
        {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_GET_TRANSACTION_DATA) {
            transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);
            // The template's "[prefix]", "[name]" and "[last_name]" placeholders are each replaced
            // with the matching value from the loaded transaction.
            final String nameStringLoaded = getString(R.string.success_activity_text_name_1).replace("[prefix]", transaction.getPrefix()).replace("[name]", transaction.getName()).replace("[last_name]", transaction.getLastName());
            nameText.setText(nameStringLoaded);
            // Shows the order code from the response, not the value read from the intent.
            orderCodeText.setText(transaction.getOrderCode());

            // Hiding the placeholder and showing the main layout happens only here, so a failed
            // request leaves the placeholder on screen.
            defaultLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    private static final int
            INDICATOR_CALL_GET_TRANSACTION_DATA = 61;

    @Override

    public void onBackPressed() {
        // Back never returns to the request flow: it reopens MenuActivity with CLEAR_TOP and
        // NEW_TASK and closes this screen.
        Intent intent = new Intent(act(), MenuActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
        finish();
    }

}
