/*
 * Routes a finished checkout to the success screen that matches its payment method. It forwards
 * the order code and shipping method, plus VA code, expiry, total and repay flags where a method
 * needs them, each under the key names that target expects. onCreate needs the payment method,
 * order code and shipping method extras. Most branches start their target on a new task and finish
 * at once; the DOKU-family branch and the repay web view are started for a result instead, and
 * onActivityResult then closes this activity passing on RESULT_OK or RESULT_CANCELED. A method
 * that matches no branch triggers a repay-link request, and its response opens
 * SuccessWebViewActivity.
 */
package com.dev.obat24.transaction.success;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.success.bebasbayar.SuccessBebasbayarActivity;
import com.dev.obat24.transaction.success.doku.SuccessDokuActivity;
import com.dev.obat24.transaction.success.doku.SuccessVaActivity;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

public class SuccessPorter extends ApiSupportedActivity {
    /**
     * Read once from the intent in onCreate; orderCode and paymentMethodString are used again in
     * the API request and in its response handler.
     */
    String orderCode,paymentMethodString,shippingMethodString;

    /**
     * Keys callers put into the launching intent. The targets receive differently named keys,
     * written as literals in each branch.
     */
    public static final String
            INDICATOR_EXTRA_PAYMENT_METHOD = "INDICATOR_EXTRA_PAYMENT_METHOD",
            INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE",
            INDICATOR_EXTRA_VA_CODE = "INDICATOR_EXTRA_VA_CODE",
            INDICATOR_EXTRA_VA_EXPIRE_DATE = "INDICATOR_EXTRA_VA_EXPIRE_DATE",
            INDICATOR_EXTRA_TOTAL_PRICE = "INDICATOR_EXTRA_TOTAL_PRICE",
            INDICATOR_EXTRA_IS_CHOOSE_PAYMENT = "INDICATOR_EXTRA_IS_CHOOSE_PAYMENT",
            INDICATOR_EXTRA_SHIPPING_METHOD = "INDICATOR_EXTRA_SHIPPING_METHOD",
            INDICATOR_EXTRA_IS_REPAY = "INDICATOR_EXTRA_IS_REPAY",
            INDICATOR_EXTRA_MIDTRANS_ALLOW_REPAY = "INDICATOR_EXTRA_MIDTRANS_ALLOW_REPAY";
    public static final String EXTRA_PAKET_EXPRESS = "EXTRA_PAKET_EXPRESS";

    /**
     * Copied from the intent and forwarded to the DOKU screen and to the repay web view.
     */
    boolean isRepay, isChoosePayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three extras must be present to pick a target; if any is missing, onBackPressed is
        // called straight away.
        if(getIntentExtra(INDICATOR_EXTRA_PAYMENT_METHOD, String.class)
                && getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)
                && getIntentExtra(INDICATOR_EXTRA_SHIPPING_METHOD, String.class)
                )
        {
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            paymentMethodString = getIntent().getStringExtra(INDICATOR_EXTRA_PAYMENT_METHOD);
            shippingMethodString = getIntent().getStringExtra(INDICATOR_EXTRA_SHIPPING_METHOD);

            // Stores whatever getIntentExtra reports for these Boolean extras.
            isRepay = getIntentExtra(INDICATOR_EXTRA_IS_REPAY, Boolean.class);
            isChoosePayment = getIntentExtra(INDICATOR_EXTRA_IS_CHOOSE_PAYMENT, Boolean.class);

            // COD, bank transfer, BEBASBAYAR and the DOKU group compare case-insensitively. The
            // VA, GOPAY and DANA branches use equals, so "gopay" in lower case falls through to
            // the repay-link request.
            if(paymentMethodString.equalsIgnoreCase("COD"))
            {
                Intent intent = new Intent(act(), SuccessCodActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethodString);
                // CLEAR_TOP with NEW_TASK, plus finish, replaces the checkout flow with the
                // success screen, so back from there cannot land on this activity.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

                finish();
            }
            else if(paymentMethodString.equalsIgnoreCase("BANK TRANSFER"))
            {
                Intent intent = new Intent(act(), SuccessBankTransferActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethodString);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

                finish();
            }
            else if(
                    paymentMethodString.equalsIgnoreCase("DOKU")
                            || paymentMethodString.equalsIgnoreCase("KARTU KREDIT")
                            || paymentMethodString.equalsIgnoreCase("ATM BERSAMA")
                            || paymentMethodString.equalsIgnoreCase("PROMO BNI")
                            || paymentMethodString.equalsIgnoreCase("BNI DEBIT ONLINE")
                            || paymentMethodString.equalsIgnoreCase("BUKOPIN")
                            || paymentMethodString.equalsIgnoreCase("MANDIRI CLICKPAY")
                            )
            {
                Intent intent = new Intent(act(), SuccessDokuActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethodString);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethodString);
                intent.putExtra("EXTRA_IS_REPAY", isRepay);
                intent.putExtra("EXTRA_IS_CHOOSE_PAYMENT", isChoosePayment);
                // Unlike the other branches this one does not finish. This activity waits in
                // onActivityResult for the DOKU screen's result and then closes itself.
                startActivityForResult(intent, INDICATOR_INTENT_RELOAD_IF_OK);
            }
            else if(paymentMethodString.equalsIgnoreCase("BEBASBAYAR"))
            {
                Intent intent = new Intent(act(), SuccessBebasbayarActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

                finish();
            }
            else if(
                    paymentMethodString.equals("VA BCA") || paymentMethodString.equals("VA MANDIRI")
                    )
            {
                // A missing VA code is sent as "-" rather than left out.
                String vaCode = "-";
                if(getIntentExtra(INDICATOR_EXTRA_VA_CODE, String.class)) {
                    vaCode = getIntent().getStringExtra(INDICATOR_EXTRA_VA_CODE);
                }

                String expireDate;
                if(getIntentExtra(INDICATOR_EXTRA_VA_EXPIRE_DATE, String.class)){
                    expireDate = getIntent().getStringExtra(INDICATOR_EXTRA_VA_EXPIRE_DATE);
                }
                else
                {
                    // With no expiry from the caller, the default is two calendar days after now
                    // at the same clock time, formatted "yyyy-MM-dd HH:mm" in the app locale. For
                    // example, a call at 14:05 yields 14:05 two days later.
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    c.add(Calendar.DATE, 2);
                    expireDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale()).format(c.getTime());
                }

                // A missing total is sent as 0.
                Double total = 0d;
                if(getIntentExtra(INDICATOR_EXTRA_TOTAL_PRICE, Double.class)) {
                    total = getIntent().getDoubleExtra(INDICATOR_EXTRA_TOTAL_PRICE,0d);
                }

                Intent intent = new Intent(this, SuccessVaActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", shippingMethodString);
                intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", paymentMethodString);
                intent.putExtra("INDICATOR_EXTRA_VA_CODE", vaCode);
                intent.putExtra("INDICATOR_EXTRA_DATE", expireDate);
                intent.putExtra("INDICATOR_EXTRA_TOTAL", total);

                // Set on every launch from here, so SuccessVaActivity always receives
                // INDICATOR_EXTRA_BACK_TO_HOME as true from this path.
                intent.putExtra("INDICATOR_EXTRA_BACK_TO_HOME", true);

                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

                finish();
            }
            else if(
                    paymentMethodString.equals("GOPAY")
                    )
            {

                Double total = 0d;
                if(getIntentExtra(INDICATOR_EXTRA_TOTAL_PRICE, Double.class)) {
                    total = getIntent().getDoubleExtra(INDICATOR_EXTRA_TOTAL_PRICE,0d);
                }

                Intent intent = new Intent(this, SuccessGopayActivity.class);

                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_TOTAL_PRICE", total);
                // EXTRA_FROM_DETAIL_TRANSACTION is true on every launch from here, for both GOPAY
                // and DANA.
                intent.putExtra("EXTRA_FROM_DETAIL_TRANSACTION", true);

                // EXTRA_ALLOW_REPAY is added only when getIntentExtra reports the Midtrans repay
                // extra; otherwise the key is absent.
                if(getIntentExtra(INDICATOR_EXTRA_MIDTRANS_ALLOW_REPAY, Boolean.class)) {
                    intent.putExtra("EXTRA_ALLOW_REPAY", true);
                }

                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

                finish();
            }
            else if(
                    paymentMethodString.equals("DANA")
                    )
            {
                // Unlike GOPAY, a missing total stays null here and EXTRA_TOTAL_PRICE is not added
                // at all, so the DANA screen gets no key rather than 0.
                Double total = null;
                if(getIntentExtra(INDICATOR_EXTRA_TOTAL_PRICE, Double.class)) {
                    total = getIntent().getDoubleExtra(INDICATOR_EXTRA_TOTAL_PRICE,0d);
                }

                Intent intent = new Intent(this, SuccessDanaActivity.class);

                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_FROM_DETAIL_TRANSACTION", true);
                if(total != null) {
                    intent.putExtra("EXTRA_TOTAL_PRICE", total);
                }

                intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                );

                startActivity(intent);

                finish();
            }
            else
            {
                // Fallback for any method not listed above. A progress dialog is registered under
                // the repay indicator before the request starts, and the response is handled in
                // doOnApiCallSuccess.
                setProgressDialog(INDICATOR_CALL_GET_REPAY_LINK, getString(R.string.success_porter_loading_repay));
                initApiCall(INDICATOR_CALL_GET_REPAY_LINK);
            }
        }
        else
        {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the DOKU or web view screen just before
        // this activity finishes.
        AppUtils.getInstance().addTrackingPage(act(), "Checkout 4 Sukses");
    }

    //    CALL API
    private static final int
            INDICATOR_INTENT_RELOAD_IF_OK = 9,
            INDICATOR_CALL_GET_REPAY_LINK = 4
    ;

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // Supplies the repay-link request for this order code; every other indicator is left to
        // the base class.
        if(indicator == INDICATOR_CALL_GET_REPAY_LINK) {
            return getApiService().getRepay(orderCode);
        }
        else
        {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_GET_REPAY_LINK) {
            // Both keys are required. A body holding only "url", for example, shows the
            // format-error message and calls onBackPressed instead of opening the web view.
            if(response.body().has("gateway_url") && response.body().has("url"))
            {
                Intent intent = new Intent(act(), SuccessWebViewActivity.class);
                final String gatewayUrl, targetUrl;
                gatewayUrl = response.body().get("gateway_url").getAsString();
                targetUrl = response.body().get("url").getAsString();
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethodString);
                intent.putExtra("EXTRA_GATEWAY_URL", gatewayUrl);
                intent.putExtra("EXTRA_TARGET_URL", targetUrl);

                // The web view receives this path fragment as the marker of a successful payment
                // URL.
                intent.putExtra("EXTRA_SUCCESS_URL_CONTAINS", "paymentGateway/success");
                intent.putExtra("EXTRA_IS_REPAY", isRepay);
                intent.putExtra("EXTRA_IS_REPAY", isRepay);
                // Started for a result so that onActivityResult can hand the outcome on to whoever
                // started this activity.
                startActivityForResult(intent, INDICATOR_INTENT_RELOAD_IF_OK);
            }
            else
            {
                new MessageHelper(this).setMessage(getString(R.string.connection_error_message_json_falseformat)).show();
                onBackPressed();
            }
        }
        else
        {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result finishes this activity. Only INDICATOR_INTENT_RELOAD_IF_OK with
        // RESULT_OK gives RESULT_OK; every other case gives RESULT_CANCELED, including a child
        // closed with back, which returns RESULT_CANCELED.
        if(requestCode == INDICATOR_INTENT_RELOAD_IF_OK && resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
