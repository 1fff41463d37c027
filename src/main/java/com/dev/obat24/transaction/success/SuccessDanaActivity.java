/*
 * Shows an order's payment screen for an external checkout link and tracks whether the order has
 * been paid. The order code, total and checkout URL come from intent extras, and a missing order
 * code sends the user away. Request 71 runs when no URL is known and again on every onResume, so
 * coming back from the browser re-checks the status. Its reply either switches the views to the
 * paid state or stores a checkout URL, which doPayment opens in a browser. paymentAutoProcess ties
 * a pay tap made before the URL is known to the reply that later delivers it.
 */
package com.dev.obat24.transaction.success;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class SuccessDanaActivity extends ApiSupportedActivity {

    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public static final String EXTRA_TOTAL_PRICE = "EXTRA_TOTAL_PRICE";
    public static final String EXTRA_DANA_CHECKOUT_URL = "EXTRA_DANA_CHECKOUT_URL";
    public static final String EXTRA_FROM_DETAIL_TRANSACTION = "EXTRA_FROM_DETAIL_TRANSACTION";

    String orderCode = null;
    /**
     * Boxed so that null can mark a missing extra; a null or negative value hides the total.
     */
    Double totalPrice = null;
    String danaCheckoutUrl = null;
    /**
     * Set by doPayment while the URL is still unknown, and cleared when a reply carrying a URL
     * arrives.
     */
    boolean paymentAutoProcess = false;
    /**
     * Once true, back goes straight home without the reminder dialog.
     */
    boolean paymentSucceed = false;

    TextView textViewNote;
    TextView textViewSuccess;
    Button buttonPay;
    Button buttonChat;
    Button buttonToHome;
    Button buttonToTransactionDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_dana_activity);

        if (getIntentExtra(EXTRA_ORDER_CODE, String.class)) {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
        }
        if (getIntentExtra(EXTRA_TOTAL_PRICE, Double.class)) {
            // The -1 default is negative, so the display check below treats it as no total.
            totalPrice = getIntent().getDoubleExtra(EXTRA_TOTAL_PRICE, -1);
        }
        if (getIntentExtra(EXTRA_DANA_CHECKOUT_URL, String.class)) {
            danaCheckoutUrl = getIntent().getStringExtra(EXTRA_DANA_CHECKOUT_URL);
        }

        // With no order code nothing is set up; onBackPressed may only show a dialog here, so the
        // activity can stay open with unbound views.
        if (orderCode == null || orderCode.isEmpty()) {
            onBackPressed();
        } else {

            textViewNote = (TextView) findViewById(R.id.textViewNote);
            textViewSuccess = (TextView) findViewById(R.id.textViewSuccess);
            buttonPay = (Button) findViewById(R.id.buttonPay);
            buttonChat = (Button) findViewById(R.id.buttonChat);
            buttonToHome = (Button) findViewById(R.id.buttonToHome);
            buttonToTransactionDetail = (Button) findViewById(R.id.buttonToTransactionDetail);

            // Without a URL from the intent the screen asks for it, or for the paid state, at
            // once; the loading indicator stays until the success or failure handler dismisses it.
            if (danaCheckoutUrl == null || danaCheckoutUrl.isEmpty()) {
                showLoading();
                initApiCall(71);
            }

            // When opened from the detail screen, the detail button is hidden and the pay and home
            // buttons are relabelled as retry and back.
            if (getIntentExtra(EXTRA_FROM_DETAIL_TRANSACTION, Boolean.class)) {
                LayoutUtils.getInstance().setVisibility(buttonToTransactionDetail, false);
                LayoutUtils.getInstance().setText(buttonPay, "ULANGI PEMBAYARAN");
                LayoutUtils.getInstance().setText(buttonToHome, "KEMBALI");
            }

            LayoutUtils.getInstance().setText(findViewById(R.id.textViewOrderCode), orderCode);
            // The negated test also rejects NaN; e.g. a missing extra or the -1 default hides both
            // the amount and its label, while 0 or more shows the formatted amount.
            if (totalPrice == null || !(totalPrice >= 0)) {
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPrice), false);
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPriceLabel), false);
            } else {
                LayoutUtils.getInstance().setText(findViewById(R.id.textViewTotalPrice), AppUtils.getInstance().currencyFormat(totalPrice));
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPrice), true);
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPriceLabel), true);
            }

            buttonPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPayment();
                }
            });
            buttonChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.getInstance().initChat(act());
                }
            });
            buttonToHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the back logic, so a tap shows the reminder dialog unless payment has
                    // succeeded or the screen came from the detail.
                    onBackPressed();
                }
            });
            buttonToTransactionDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the home path, this keeps the current screen on the stack beneath the
                    // detail.
                    Intent intent = new Intent(act(), TransactionDetailActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", orderCode);
                    intent.putExtra("INDICATOR_EXTRA_HIDE_BUTTONS", true);
                    startActivity(intent);
                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as in onCreate, where the activity may still be open without an order code.
        if (orderCode == null || orderCode.isEmpty()) {
            return;
        }
        // Runs on the first start as well as on every return, so the status is refreshed after the
        // user comes back from the checkout page.
        showLoading();
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // 71: checks the payment status or fetches the DANA checkout URL
        if (indicator == 71) {
            return getApiService().danaPayment(orderCode);
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        // Each request is started with the loading indicator showing, so it is dismissed before
        // the base class reports the failure.
        dismissLoading();
        super.doOnApiCallFail(indicator, message);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        dismissLoading();

        if (indicator == 71) {
            // isValid is checked before get so a missing key never reaches getAsBoolean; a true
            // payment_success takes priority over any URL in the same reply.
            if (DataUtils.getInstance().isValid(response.body(), "payment_success") && response.body().get("payment_success").getAsBoolean()) {
                paymentSucceed = true;

                // Switches the screen to its paid state: note, pay and chat buttons go, and the
                // success text appears.
                LayoutUtils.getInstance().setVisibility(textViewNote, false);
                LayoutUtils.getInstance().setVisibility(textViewSuccess, true);
                LayoutUtils.getInstance().setVisibility(buttonPay, false);
                LayoutUtils.getInstance().setVisibility(buttonChat, false);
            } else if (DataUtils.getInstance().isValid(response.body(), "dana_checkout_url")) {
                danaCheckoutUrl = response.body().get("dana_checkout_url").getAsString();
                // The flag is set only by doPayment when no URL was known yet, so the checkout
                // opens as soon as the URL arrives. It is cleared here, so later responses with a
                // URL do not open it again.
                if (paymentAutoProcess) {
                    paymentAutoProcess = false;
                    doPayment();
                }
            } else {
                // A reply with neither a completed payment nor a URL shows a generic retry message
                // and leaves all state unchanged.
                new MessageHelper(this).setMessage("Terjadi kesalahan, silakan coba beberapa saat lagi...").show();
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * Opens the known checkout URL with ACTION_VIEW, or, when none is known, sends request 71 with
     * paymentAutoProcess set so the reply opens it; e.g. tapping pay on a screen started without a
     * URL extra opens the browser once dana_checkout_url arrives.
     */
    public void doPayment() {
        if (danaCheckoutUrl == null || danaCheckoutUrl.isEmpty()) {
            paymentAutoProcess = true;
            initApiCall(71);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(danaCheckoutUrl));
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from the detail screen, back behaves normally and returns there.
        if (getIntentExtra(EXTRA_FROM_DETAIL_TRANSACTION, Boolean.class)) {
            super.onBackPressed();
        } else {
            if (paymentSucceed) {
                toHome();
            } else {
                // Unpaid, the dialog offers going home or staying; staying keeps the activity open
                // so payment can still be made.
                new MessageHelper(this)
                        .setMessage("Anda dapat melakukan pembayaran di halaman history / detail transaksi")
                        .setOkButton("Beranda", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toHome();
                            }
                        }).setCancelButton("Tetap disini")
                        .show();
            }
        }
    }

    private void toHome() {
        // Opens MenuActivity with the screens above it cleared and finishes this one.
        Intent intent = new Intent(act(), MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

}
