/*
 * Shows the confirmation screen for a placed order. onCreate reads the order code from the intent,
 * wires the views and buttons, and starts the transaction request under a private indicator.
 * getCall maps that indicator to getTransaction. doOnApiCallSuccess parses the reply into a
 * Transaction, fills in name, order code and total, then swaps the placeholder layout for the main
 * one. The shipping-method extra only affects the logo, the subtitle and the info line, and back,
 * history and tracking all leave through MenuActivity with the screens above it cleared.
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
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Transaction;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class SuccessCodActivity extends ApiSupportedActivity {

    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public static final String EXTRA_SHIPPING_METHOD = "EXTRA_SHIPPING_METHOD";
    public static final String EXTRA_APOTEK_NAME = "EXTRA_APOTEK_NAME";

    /**
     * Passed to initApiCall and matched again in getCall and doOnApiCallSuccess; any other
     * indicator falls through to the base class, so this value must not collide with one the base
     * class handles.
     */
    private static final int INDICATOR_CALL_GET_TRANSACTION_DATA = 61;

    String orderCode;
    /**
     * Set only when the transaction request succeeds and stays null until then.
     */
    Transaction transaction;
    View mainLayout;
    View defaultLayout;
    TextView nameText;
    TextView orderCodeText;
    TextView totalText;
    TextView successInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_cod_activity);

        // Without an order code nothing is set up, and the screen leaves at once through the
        // overridden onBackPressed, which opens MenuActivity and finishes.
        if (getIntentExtra(EXTRA_ORDER_CODE, String.class)) {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
            DebugUtils.getInstance().v("onCreate: SuccessCodActivity: " + orderCode);

            defaultLayout = findViewById(R.id.success_cod_activity_layout_default);
            mainLayout = findViewById(R.id.success_cod_activity_layout_main);
            nameText = (TextView) findViewById(R.id.success_cod_text_name);
            orderCodeText = (TextView) findViewById(R.id.success_cod_activity_order_code);
            totalText = (TextView) findViewById(R.id.success_cod_activity_total);
            successInfoText = (TextView) findViewById(R.id.success_info_text);
            ImageView logoImage = (ImageView) findViewById(R.id.success_cod_main_logo);
            TextView subText = (TextView) findViewById(R.id.success_cod_text_sub);

            // doOnApiCallSuccess writes into the text fields and layouts looked up above, so those
            // lookups must come before the request is started.
            initApiCall(INDICATOR_CALL_GET_TRANSACTION_DATA);

            findViewById(R.id.success_cod_logo_toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // ShippingMethod is built only to carry the method string into getShippingImage, which
            // picks the logo for it.
            if (getIntentExtra(EXTRA_SHIPPING_METHOD, String.class)) {
                ShippingMethod shippingMethod = new ShippingMethod();
                shippingMethod.setMetode(getIntent().getStringExtra(EXTRA_SHIPPING_METHOD));
                TransactionUtils.getInstance().getShippingImage(shippingMethod, act(), logoImage);

                // The pharmacy subtitle replaces the default only for pickup orders that also name
                // a pharmacy; the comparison ignores case, so 'ambil di apotek' matches as well.
                if (getIntent().getStringExtra(EXTRA_SHIPPING_METHOD).equalsIgnoreCase("AMBIL DI APOTEK") && getIntentExtra(EXTRA_APOTEK_NAME, String.class)) {
                    subText.setText(getString(R.string.success_activity_text_name_2_alt, getIntent().getStringExtra(EXTRA_APOTEK_NAME)));
                }

                // The info line is made visible for any shipping method, but its text is replaced
                // only for a non-empty method other than exactly 'PAKET'; for 'PAKET' the layout's
                // own text stays.
                successInfoText.setVisibility(View.VISIBLE);
                String shipping = getIntent().getStringExtra(EXTRA_SHIPPING_METHOD);
                if (shipping != null && !shipping.isEmpty() && !shipping.equals("PAKET")) {
                    // The display form returned by convertShippingTextStandardToDisplay takes the
                    // place of the [shipping] placeholder in the string resource.
                    successInfoText.setText(getString(R.string.success_info_miltiple_shipping).replace("[shipping]", TransactionUtils.getInstance().convertShippingTextStandardToDisplay(shipping)));
                }
            } else {
                // Without a shipping method the generic check image is shown, and the subtitle and
                // info line keep their layout defaults.
                logoImage.setImageResource(R.drawable.success_check);
            }

            findViewById(R.id.success_cod_chat_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.getInstance().initChat(act());
                    finish();
                }
            });

            findViewById(R.id.success_cod_history_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    // CLEAR_TOP with NEW_TASK brings an existing MenuActivity forward and drops
                    // the screens above it; the boolean extra asks it to open the history.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("INDICATOR_EXTRA_SHOW_HISTORY", true);
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.success_cod_track_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    // The order code travels along so MenuActivity can go on to this transaction's
                    // detail.
                    intent.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL", true);
                    intent.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE", orderCode);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.success_cod_email_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps, and the
                    // subject carries the order code.
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"customercare@pharmacy.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "PERTANYAAN TRANSAKSI ORDER CODE " + orderCode);
                    // startActivity would throw ActivityNotFoundException when no app handles the
                    // intent, so the tap does nothing on such devices.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

        } else {
            onBackPressed();
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_GET_TRANSACTION_DATA) {
            return getApiService().getTransaction(orderCode, null);
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_GET_TRANSACTION_DATA) {
            // The whole response body is mapped onto Transaction by the shared Gson instance.
            transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);

            // Each placeholder in the template is replaced in turn; String.replace throws on a
            // null replacement, so prefix, name and last name must all be present in the reply.
            String fullName = getString(R.string.success_activity_text_name_1)
                    .replace("[prefix]", transaction.getPrefix())
                    .replace("[name]", transaction.getName())
                    .replace("[last_name]", transaction.getLastName());
            nameText.setText(fullName);
            orderCodeText.setText(transaction.getOrderCode());
            totalText.setText(transaction.getTotalString());

            // The placeholder layout is hidden only after every field is filled, so the main
            // layout never appears with empty values.
            defaultLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(act(), MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

}
