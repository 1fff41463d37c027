/*
 * Shows the confirmation for a placed order and starts its payment. onCreate reads the order code
 * and payment method from the intent, maps the method to an SDK payment channel and a set of
 * merchant credentials, then requests the transaction. doOnApiCallSuccess fills in the greeting,
 * totals and three lists, or, in repay mode, goes straight to checkout. inputFieldAction checks
 * the phone-state permission and then calls doCheckoutDoku. That method opens the ATM or Clickpay
 * screen, or runs the DirectSDK form; an approved SDK response is posted to the own server, and
 * then the result screen opens. Child results arrive with request code 9, and the repay and
 * choose-payment flags decide whether the activity closes with a result or returns to the menu.
 */
package com.dev.obat24.transaction.success.doku;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.merchandise.Merchandise;
import com.dev.obat24.merchandise.MerchandiseRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.StringUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.detail.TransactionDetailProductRecyclerAdapter;
import com.dev.obat24.transaction.detail.TransactionDetailSummaryRecyclerAdapter;
import com.doku.sdkocov2.DirectSDK;
import com.doku.sdkocov2.interfaces.iPaymentCallback;
import com.doku.sdkocov2.model.LayoutItems;
import com.doku.sdkocov2.model.PaymentItems;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The indicators handed to initApiCall are the same values that getCall and doOnApiCallSuccess
 * branch on, so each request kind needs its own constant.
 */
public class SuccessDokuActivity extends ApiSupportedActivity {

    /**
     * Order code and payment method are required string extras. Shipping method is optional and is
     * later overwritten by the value in the fetched transaction.
     */
    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";
    public static final String EXTRA_SHIPPING_METHOD = "EXTRA_SHIPPING_METHOD";
    /**
     * In repay mode the app bar is hidden, the window is transparent, the summary is skipped,
     * checkout starts as soon as the transaction loads, and most outcomes finish the activity.
     */
    public static final String EXTRA_IS_REPAY = "EXTRA_IS_REPAY";
    /**
     * Like repay, this flag makes back navigation and child results simply finish this activity
     * instead of going to the menu, and a RESULT_OK from a child is passed on to the caller.
     */
    public static final String EXTRA_IS_CHOOSE_PAYMENT = "EXTRA_IS_CHOOSE_PAYMENT";

    /**
     * These values must stay distinct from each other, because getCall and doOnApiCallSuccess tell
     * requests apart only by this number.
     */
    private static final int INDICATOR_CALL_GET_TRANSACTION_DATA = 61;
    private static final int INDICATOR_CALL_DOKU_WALLET_TO_OWN_SERVER = 62;
    private static final int INDICATOR_CALL_DOKU_KARTU_KREDIT_TO_OWN_SERVER = 63;

    /**
     * This is the request code for every child payment or result screen; onActivityResult reacts
     * to no other code.
     */
    private static final int INDICATOR_INTENT_FINISH_IF_OK = 9;

    String orderCode;
    String paymentMethod;
    String shippingMethod;
    /**
     * The three credentials are set in onCreate for the wallet and the four credit-card-channel
     * methods, and stay null for ATM and Clickpay, which never read them. The shared key only goes
     * into the SHA1 words and is not sent on its own.
     */
    String mallIdBasedOnPaymentMethod;
    String sharedKeyBasedOnPaymentMethod;
    String publicKeyBasedOnPaymentMethod;
    /**
     * -1 means no SDK channel was chosen. Together with the ATM and Clickpay flags it decides
     * whether the payment method is accepted.
     */
    int selectedPaymentChannel = -1;

    /**
     * Null until the transaction call succeeds; doCheckoutDoku does nothing, or finishes a repay,
     * while it is still null.
     */
    Transaction transaction;
    DirectSDK directSDK;
    /**
     * Holds the SDK success JSON for the wallet and credit-card channels alike. getCall reads
     * res_amount, res_transaction_id, res_token_id, res_pairing_code and res_device_id from it, so
     * it must be set before either own-server indicator is sent.
     */
    JsonObject dokuWalletResult;

    /**
     * Set for a repay just before the SDK form opens, so that coming back to this activity without
     * a success callback (for example the user leaving the form) closes it in onResume.
     */
    boolean finishOnResume = false;
    /**
     * Set by the SDK success callback so that the resume after the form does not close the
     * activity while the own-server call runs. It is cleared again once that call succeeds.
     */
    boolean handleFinishOnResume = false;
    boolean isAtmMethod = false;
    boolean isMandiriClickpayMethod = false;
    boolean isRepay = false;
    boolean isChoosePayment = false;

    View defaultLayout;
    View mainLayout;

    TextView successInfoText;
    TextView nameText;
    TextView orderCodeText;
    TextView totalText;

    RecyclerView productRecycler;
    RecyclerView merchandiseRecycler;
    RecyclerView summaryRecycler;

    Button mainButton;

    boolean paketExpress;

    @Override
    public String getTag() {
        // Used as the log tag in every DebugUtils call in this activity.
        return "SuccessDokuActivity";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_doku_activity);

        // Both required extras must be present, otherwise the screen leaves at once through
        // onBackPressed.
        if (getIntentExtra(EXTRA_ORDER_CODE, String.class) &&
                getIntentExtra(EXTRA_PAYMENT_METHOD, String.class)) {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
            paymentMethod = getIntent().getStringExtra(EXTRA_PAYMENT_METHOD);
            DebugUtils.getInstance().v("onCreate: " + getTag() + ": " + orderCode);

            if (getIntentExtra(EXTRA_SHIPPING_METHOD, String.class))
                shippingMethod = getIntent().getStringExtra(EXTRA_SHIPPING_METHOD);

            isRepay = getIntentExtra(EXTRA_IS_REPAY, Boolean.class);

            isChoosePayment = getIntentExtra(EXTRA_IS_CHOOSE_PAYMENT, Boolean.class);

            // Repay hides the app bar and makes the window transparent, because the summary layout
            // is never shown in that mode.
            if (isRepay) {
                findViewById(R.id.success_doku_activity_app_bar_layout).setVisibility(View.GONE);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // get payment channel value
            if (paymentMethod.equalsIgnoreCase("DOKU")) {
                // Method names are compared ignoring case. The wallet and KARTU KREDIT use the
                // same default credential set, while the other three credit-card-channel methods
                // each read their own set. Any other name leaves the channel at -1 and both flags
                // false.
                selectedPaymentChannel = getResources().getInteger(R.integer.doku_payment_channel_wallet);
                mallIdBasedOnPaymentMethod = getString(R.string.doku_mall_id);
                sharedKeyBasedOnPaymentMethod = getString(R.string.doku_shared_key);
                publicKeyBasedOnPaymentMethod = getString(R.string.doku_public_key);
            } else if (paymentMethod.equalsIgnoreCase("ATM BERSAMA")) {
                isAtmMethod = true;
            } else if (paymentMethod.equalsIgnoreCase("MANDIRI CLICKPAY")) {
                isMandiriClickpayMethod = true;
            } else if (paymentMethod.equalsIgnoreCase("KARTU KREDIT") ||
                    paymentMethod.equalsIgnoreCase("PROMO BNI") ||
                    paymentMethod.equalsIgnoreCase("BNI DEBIT ONLINE") ||
                    paymentMethod.equalsIgnoreCase("BUKOPIN")) {
                selectedPaymentChannel = getResources().getInteger(R.integer.doku_payment_channel_credit_card);
                if (paymentMethod.equalsIgnoreCase("KARTU KREDIT")) {
                    mallIdBasedOnPaymentMethod = getString(R.string.doku_mall_id);
                    sharedKeyBasedOnPaymentMethod = getString(R.string.doku_shared_key);
                    publicKeyBasedOnPaymentMethod = getString(R.string.doku_public_key);
                } else if (paymentMethod.equalsIgnoreCase("PROMO BNI")) {
                    mallIdBasedOnPaymentMethod = getString(R.string.doku_mall_id_bni_promo);
                    sharedKeyBasedOnPaymentMethod = getString(R.string.doku_shared_key_bni_promo);
                    publicKeyBasedOnPaymentMethod = getString(R.string.doku_public_key_bni_promo);
                } else if (paymentMethod.equalsIgnoreCase("BNI DEBIT ONLINE")) {
                    mallIdBasedOnPaymentMethod = getString(R.string.doku_mall_id_bni_debit_online);
                    sharedKeyBasedOnPaymentMethod = getString(R.string.doku_shared_key_bni_debit_online);
                    publicKeyBasedOnPaymentMethod = getString(R.string.doku_public_key_bni_debit_online);
                } else if (paymentMethod.equalsIgnoreCase("BUKOPIN")) {
                    mallIdBasedOnPaymentMethod = getString(R.string.doku_mall_id_bukopin);
                    sharedKeyBasedOnPaymentMethod = getString(R.string.doku_shared_key_bukopin);
                    publicKeyBasedOnPaymentMethod = getString(R.string.doku_public_key_bukopin);
                }
            }

            // Example: "ATM BERSAMA" leaves the channel at -1 but sets isAtmMethod, so setup
            // continues. An unknown name such as "COD" has -1 and no flag, so it is logged and the
            // screen leaves through onBackPressed without binding any views.
            if (selectedPaymentChannel < 0 && !isAtmMethod && !isMandiriClickpayMethod) {
                DebugUtils.getInstance().e("Doku payment channel invalid");
                onBackPressed();
            } else {
                // init
                defaultLayout = findViewById(R.id.success_doku_activity_layout_default);
                mainLayout = findViewById(R.id.success_doku_activity_layout_main);

                nameText = (TextView) findViewById(R.id.success_doku_text_name);
                orderCodeText = (TextView) findViewById(R.id.success_doku_activity_order_code);
                totalText = (TextView) findViewById(R.id.success_doku_activity_total);

                productRecycler = (RecyclerView) findViewById(R.id.success_doku_product_recycler);
                merchandiseRecycler = (RecyclerView) findViewById(R.id.success_doku_merchandise_recycler);
                summaryRecycler = (RecyclerView) findViewById(R.id.success_doku_summary_recycler);

                mainButton = (Button) findViewById(R.id.success_doku_main_button);

                successInfoText = (TextView) findViewById(R.id.success_info_text);

                // listener
                findViewById(R.id.success_doku_logo_toolbar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                // Until the transaction has loaded, doCheckoutDoku returns without doing anything
                // for a non-repay order, so an early tap has no effect apart from the permission
                // request.
                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputFieldAction();
                    }
                });

                // call api
                initApiCall(INDICATOR_CALL_GET_TRANSACTION_DATA);

                // Opens chat, using this activity as the context.
                findViewById(R.id.success_doku_chat_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatUtils.getInstance().initChat(act());
                    }
                });

                if (!isRepay && isChoosePayment) {
                }
            }
        } else
            onBackPressed();
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // Builds the Retrofit call for an indicator; indicators not handled here go to the
        // superclass.
        Call<JsonObject> call;
        if (indicator == INDICATOR_CALL_GET_TRANSACTION_DATA)
            call = getApiService().
                    getTransaction(orderCode, null);
        else if (indicator == INDICATOR_CALL_DOKU_WALLET_TO_OWN_SERVER) {
            // res_amount is read as a double and turned back into text before formatting. For
            // example, an amount of 150000 becomes "150000.0" and is then passed to
            // generateMoneyFormat.
            String responseAmount = DokuUtil.generateMoneyFormat(String.valueOf(dokuWalletResult.get("res_amount").getAsDouble()));

            // The wallet confirmation sends the merchant id, chain, currency, formatted amount and
            // the SDK's transaction id, token, pairing code and device id.
            call = getApiService().
                    dokuWallet(mallIdBasedOnPaymentMethod, getString(R.string.doku_chain_merchant),
                            getString(R.string.doku_currency), responseAmount, dokuWalletResult.get("res_transaction_id").getAsString(),
                            dokuWalletResult.get("res_token_id").getAsString(), dokuWalletResult.get("res_pairing_code").getAsString(),
                            dokuWalletResult.get("res_device_id").getAsString());
        } else if (indicator == INDICATOR_CALL_DOKU_KARTU_KREDIT_TO_OWN_SERVER) {
            String responseAmount = DokuUtil.generateMoneyFormat(String.valueOf(dokuWalletResult.get("res_amount").getAsDouble()));

            // Only the three non-default credit-card methods reach the special endpoint. Because
            // the condition matches only those three, bnk always ends up as one of the three codes
            // below and never stays empty.
            if (paymentMethod.equalsIgnoreCase("PROMO BNI") ||
                    paymentMethod.equalsIgnoreCase("BNI DEBIT ONLINE") ||
                    paymentMethod.equalsIgnoreCase("BUKOPIN")) {
                // bnk mapping to doku
                String bnk = "";
                if (paymentMethod.equalsIgnoreCase("PROMO BNI")) {
                    bnk = "BNI";
                } else if (paymentMethod.equalsIgnoreCase("BNI DEBIT ONLINE")) {
                    bnk = "BDO";
                } else if (paymentMethod.equalsIgnoreCase("BUKOPIN")) {
                    bnk = "Bukopin";
                }

                call = getApiService().
                        dokuKartuKreditSpecial(bnk, mallIdBasedOnPaymentMethod, getString(R.string.doku_chain_merchant),
                                getString(R.string.doku_currency), responseAmount, dokuWalletResult.get("res_transaction_id").getAsString(),
                                dokuWalletResult.get("res_token_id").getAsString(), dokuWalletResult.get("res_pairing_code").getAsString(),
                                dokuWalletResult.get("res_device_id").getAsString());
            } else {
                // KARTU KREDIT uses the plain card endpoint with the default credentials chosen in
                // onCreate.
                call = getApiService().
                        dokuKartuKredit(mallIdBasedOnPaymentMethod, getString(R.string.doku_chain_merchant),
                                getString(R.string.doku_currency), responseAmount, dokuWalletResult.get("res_transaction_id").getAsString(),
                                dokuWalletResult.get("res_token_id").getAsString(), dokuWalletResult.get("res_pairing_code").getAsString(),
                                dokuWalletResult.get("res_device_id").getAsString());
            }
        } else
            call = super.getCall(indicator);

        return call;
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_GET_TRANSACTION_DATA) {
            // The body is parsed with the app's shared Gson formatter into a Transaction, which
            // every later step reads.
            transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);

            successInfoText.setVisibility(View.VISIBLE);
            // The shipping method from the server replaces the one from the intent, so the result
            // screens receive the server's value. For "PAKET" the info text is made visible but
            // keeps its layout text.
            shippingMethod = transaction.getShippingMethod();
            if (!shippingMethod.equals("PAKET")) {
                successInfoText.setText(getString(R.string.success_info_miltiple_shipping).
                        replace("[shipping]", TransactionUtils.getInstance().convertShippingTextStandardToDisplay(shippingMethod)));
            }

            // Repay skips filling the screen and goes directly to the permission check and
            // checkout, so the default layout stays visible.
            if (isRepay)
                inputFieldAction();
            else {
                String nameString = getString(R.string.success_activity_text_name_1);

                // The logged-in account's prefix and names fill the [prefix], [name] and
                // [last_name] placeholders; with no account, the names stored on the transaction
                // are used instead.
                Account account = getDbHelper().getLoggedinAccount();
                if (account != null)
                    nameString = nameString.replace("[prefix]", account.getPrefix())
                            .replace("[name]", account.getName())
                            .replace("[last_name]", account.getLastName());
                else
                    nameString = nameString.replace("[prefix]", transaction.getPrefix())
                            .replace("[name]", transaction.getName())
                            .replace("[last_name]", transaction.getLastName());

                nameText.setText(nameString);
                orderCodeText.setText(transaction.getOrderCode());
                totalText.setText(transaction.getTotalString());

                prepareProduct();
                prepareMerchandise();
                prepareSummary();

                // The views are swapped only after every text and list is filled, so the main
                // layout is never shown half-built.
                defaultLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        } else if (indicator == INDICATOR_CALL_DOKU_WALLET_TO_OWN_SERVER) {
            // Both own-server successes do the same thing: clear the resume guard and open the
            // result screen with the shipping method under request code 9.
            handleFinishOnResume = false;
            Intent intent = new Intent(act(), SuccessDokuResultActivity.class);
            intent.putExtra(EXTRA_SHIPPING_METHOD, shippingMethod);
            startActivityForResult(intent, INDICATOR_INTENT_FINISH_IF_OK);
        } else if (indicator == INDICATOR_CALL_DOKU_KARTU_KREDIT_TO_OWN_SERVER) {
            handleFinishOnResume = false;
            Intent intent = new Intent(act(), SuccessDokuResultActivity.class);
            intent.putExtra(EXTRA_SHIPPING_METHOD, shippingMethod);
            startActivityForResult(intent, INDICATOR_INTENT_FINISH_IF_OK);
        } else
            super.doOnApiCallSuccess(indicator, response);
    }

    /**
     * Lists the ordered products in a vertical list with a fixed size.
     */
    private void prepareProduct() {
        List<Cart> productList = transaction.getProductList();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(act());

        productRecycler.setLayoutManager(layoutManager);
        productRecycler.setHasFixedSize(true);

        RecyclerView.Adapter adapter = new TransactionDetailProductRecyclerAdapter(act(), productList);
        productRecycler.setAdapter(adapter);
    }

    /**
     * Lists the order's merchandise in the same way as the products.
     */
    private void prepareMerchandise() {
        List<Merchandise> merchandiseList = transaction.getMerchandiseList();
        RecyclerView.LayoutManager merchandiseLayoutManager = new LinearLayoutManager(act());

        merchandiseRecycler.setLayoutManager(merchandiseLayoutManager);
        merchandiseRecycler.setHasFixedSize(true);

        RecyclerView.Adapter merchandiseAdapter =
                new MerchandiseRecyclerAdapter(act(), merchandiseList);
        merchandiseRecycler.setAdapter(merchandiseAdapter);
    }

    private void prepareSummary() {
        // Each row is {label, value, marker}. A row whose value string is empty is left out; for
        // example, an order with no voucher has no voucher row. The total row is always added
        // last, with the marker "TRANSACTION_SUMMARY_IS_TOTAL".
        List<String[]> summaryList = new ArrayList<>();

        if (!transaction.getSubtotalString().equals(""))
            summaryList.add(new String[]{getString(R.string.transaction_subtotal),
                    transaction.getSubtotalString(), ""});

        if (!transaction.getPotonganString().equals(""))
            summaryList.add(new String[]{getString(R.string.transaction_potongan),
                    transaction.getPotonganString(), ""});

        if (!transaction.getVoucherString().equals(""))
            summaryList.add(new String[]{getString(R.string.transaction_voucher),
                    transaction.getVoucherString(), ""});

        // The shipping getter takes a context and is called twice: once for the test and once for
        // the value.
        if (!transaction.getPengirimanStringAlterZeroToGratis(this).equals(""))
            summaryList.add(new String[]{getString(R.string.transaction_pengiriman),
                    transaction.getPengirimanStringAlterZeroToGratis(this), ""});

        if (!transaction.getPackingKayuString().equals(""))
            summaryList.add(new String[]{getString(R.string.transaction_packing_kayu),
                    transaction.getPackingKayuString(), ""});

        if (!transaction.getPembulatanString().equals(""))
            summaryList.add(new String[]{getString(R.string.transaction_pembulatan),
                    transaction.getPembulatanString(), ""});

        // The admin fee label is chosen by StringUtils from the transaction's payment method, so
        // it differs per method.
        if (!transaction.getBiayaAdminString().equals(""))
            summaryList.add(new String[]{getString(StringUtils.getInstance()
                    .getBiayaAdminLabelRes(transaction.getPaymentMethod())),
                    transaction.getBiayaAdminString(), ""});

        // last item
        summaryList.add(new String[]{getString(R.string.transaction_total),
                transaction.getTotalString(), "TRANSACTION_SUMMARY_IS_TOTAL"});

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(act());

        summaryRecycler.setLayoutManager(layoutManager);
        summaryRecycler.setHasFixedSize(true);

        RecyclerView.Adapter adapter = new TransactionDetailSummaryRecyclerAdapter(act(), summaryList);
        summaryRecycler.setAdapter(adapter);
    }

    @Override
    protected void inputFieldAction() {
        // The request code 3 used below is the one onRequestPermissionsResult checks for.
        super.inputFieldAction();

        // The phone-state permission is needed because doCheckoutDoku reads the device id and SIM
        // number on the DOKU channels; ATM and Clickpay do not. If it is denied, checkout does not
        // start and a repay closes.
        if (isAtmMethod || isMandiriClickpayMethod ||
                ContextCompat.checkSelfPermission(act(), Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED)
            doCheckoutDoku();
        else
            ActivityCompat.requestPermissions(act(),
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If the request is granted, checkout starts. If it is denied, or an empty result comes
        // back because the request was cancelled, a repay closes and a normal order stays on the
        // summary.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doCheckoutDoku();
                } else if (isRepay)
                    finish();
            default:
                break;
        }

        // The superclass is called for every request code, including 3.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void doCheckoutDoku() {
        // Checkout needs a live activity and a loaded transaction. If either is missing, a repay
        // finishes and a normal order does nothing.
        if (act() != null && !act().isFinishing()) {
            if (transaction != null) {
                // The telephony service is looked up for every branch, but only the SDK branch
                // reads it.
                TelephonyManager telephonyManager =
                        (TelephonyManager) act().getSystemService(Context.TELEPHONY_SERVICE);

                String orderId = transaction.getOrderCode();

                if (isAtmMethod) {
                    // The ATM screen gets the order code from the intent and the raw total. A
                    // repay finishes right after launching it, without waiting for its result.
                    Intent intent = new Intent(act(), SuccessDokuAtmActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_ID", orderCode);
                    intent.putExtra("INDICATOR_EXTRA_AMOUNT", transaction.getTotal());
                    startActivityForResult(intent, INDICATOR_INTENT_FINISH_IF_OK);

                    if (isRepay)
                        finish();
                } else if (isMandiriClickpayMethod) {
                    if (transaction != null) {
                        // Phone normalization: trimmed, a leading +62 becomes 0, then any other
                        // plus sign is removed; for example, " +628123 " becomes "08123".
                        String mobilePhone = transaction.getMobilePhone().trim().replace("+62", "0").replace("+", "");

                        // Clickpay gets the order code, the total in the app's standard number
                        // format, the normalized phone, the address text and the shipping method.
                        // A repay again finishes right after launching it.
                        Intent intent = new Intent(act(), SuccessDokuMandiriClickpayActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                        intent.putExtra("INDICATOR_EXTRA_AMOUNT",
                                AppUtils.getInstance().standardNumberFormat(transaction.getTotal()));
                        intent.putExtra("INDICATOR_EXTRA_MOBILE_PHONE", mobilePhone);
                        intent.putExtra("INDICATOR_EXTRA_ADDRESS",
                                transaction.getAddressString(act()));
                        intent.putExtra(EXTRA_SHIPPING_METHOD, shippingMethod);
                        startActivityForResult(intent, INDICATOR_INTENT_FINISH_IF_OK);
                    } else {
                        DebugUtils.getInstance().v(getTag(), "doCheckoutDoku: transaction is null");
                    }

                    if (isRepay)
                        finish();
                } else {
                    // The SDK branch covers the wallet and credit-card channels; the total is sent
                    // as the plain string value of getTotal.
                    String totalAmount = String.valueOf(transaction.getTotal());
                    String mobilePhone = "";
                    String deviceId = "";

                    // The device id falls back to an empty string. The phone comes from the
                    // logged-in account if it is non-empty, otherwise from the SIM line number. If
                    // the telephony service is null, both stay empty.
                    if (telephonyManager != null) {
                        if (telephonyManager.getDeviceId() != null)
                            deviceId = telephonyManager.getDeviceId();

                        Account account = getDbHelper().getLoggedinAccount();
                        if (account != null && account.getMobilePhone() != null && !account.getMobilePhone().isEmpty())
                            mobilePhone = account.getMobilePhone();
                        // phone number from SIM card
                        else if (telephonyManager.getLine1Number() != null)
                            mobilePhone = telephonyManager.getLine1Number();
                    }

                    // The same normalization as for Clickpay, applied to whichever phone source
                    // was picked.
                    mobilePhone = mobilePhone.trim().replace("+62", "0").replace("+", "");

                    // basket
                    List<DokuBasket> dokuBasketList = new ArrayList<>();
                    // Each cart line becomes one basket entry with name, price, quantity and
                    // subtotal, serialized by Gson as a JSON array.
                    for (Cart cart : transaction.getProductList())
                        dokuBasketList.add(new DokuBasket(cart.getProductName(),
                                cart.getProductPrice(), cart.getQuantity(), cart.getSubtotal()));

                    String basket = new Gson().toJson(dokuBasketList);
                    directSDK = new DirectSDK();
                    PaymentItems paymentItems = new PaymentItems();
                    // A new session id is created for each checkout.
                    paymentItems.setDataSessionID(String.valueOf(DokuUtil.nDigitRandomNo(9)));
                    paymentItems.setDataMerchantCode(mallIdBasedOnPaymentMethod);
                    paymentItems.setDataMerchantChain(getString(R.string.doku_chain_merchant));
                    paymentItems.setPublicKey(publicKeyBasedOnPaymentMethod);
                    // The words value is the SHA1 of the formatted amount, mall id, shared key,
                    // order id, currency and device id joined in that order; changing any part or
                    // the order changes the digest. The amount here must match the one set by
                    // setDataAmount, so both use generateMoneyFormat on the same totalAmount.
                    paymentItems.setDataWords(DokuUtil.SHA1(DokuUtil.generateMoneyFormat(totalAmount) +
                            mallIdBasedOnPaymentMethod + sharedKeyBasedOnPaymentMethod + orderId +
                            getString(R.string.doku_currency) + deviceId));
                    paymentItems.setDataCurrency(getString(R.string.doku_currency));
                    paymentItems.setDataTransactionID(orderId);
                    paymentItems.setDataAmount(DokuUtil.generateMoneyFormat(totalAmount));
                    paymentItems.setDataImei(deviceId);
                    paymentItems.setMobilePhone(mobilePhone);
                    paymentItems.setDataBasket(basket);
                    paymentItems.isProduction(true);

                    directSDK.setCart_details(paymentItems);
                    // The channel set in onCreate decides whether the SDK shows the wallet form or
                    // the card form.
                    directSDK.setPaymentChannel(selectedPaymentChannel);

                    // These are only the colors and button drawable of the SDK's payment screens.
                    LayoutItems layoutItems = new LayoutItems();
                    layoutItems.setToolbarColor("#00A13A");
                    layoutItems.setToolbarTextColor("#FFFFFF");
                    layoutItems.setFontColor("#121212");
                    layoutItems.setBackgroundColor("#eaeaea");
                    layoutItems.setLabelTextColor("#9a9a9a");
                    layoutItems.setButtonBackground(getResources().getDrawable(R.drawable.klik_button_selector));
                    layoutItems.setButtonTextColor("#00A13A");
                    directSDK.setLayout(layoutItems);

                    // Arms the resume guard for a repay before the form opens; onSuccess disarms
                    // it through handleFinishOnResume, and onError clears it.
                    if (isRepay)
                        finishOnResume = true;

                    directSDK.getResponse(new iPaymentCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // the response carries payment tokens, so it is not logged
                            DebugUtils.getInstance().v(getTag(), "onSuccess");
                            // Set before any check, so the resume after the SDK form does not
                            // close the activity during the own-server call.
                            handleFinishOnResume = true;
                            dokuWalletResult = AppUtils.getInstance().gsonFormatter().fromJson(response, JsonObject.class);
                            // Only response code "0000" is forwarded to the own server, and the
                            // channel decides which endpoint is used. Any other code is logged
                            // and closes a repay.
                            if (dokuWalletResult.get("res_response_code").getAsString().equalsIgnoreCase("0000")) {
                                // The channel is compared against the same integer resources that
                                // onCreate used, so only the wallet and credit-card channels can
                                // trigger a server call.
                                if (selectedPaymentChannel == getResources().getInteger(R.integer.doku_payment_channel_wallet)) {
                                    setProgressDialog(INDICATOR_CALL_DOKU_WALLET_TO_OWN_SERVER,
                                            getString(R.string.success_doku_loading_text));
                                    initApiCall(INDICATOR_CALL_DOKU_WALLET_TO_OWN_SERVER);
                                } else if (selectedPaymentChannel == getResources().getInteger(R.integer.doku_payment_channel_credit_card)) {
                                    setProgressDialog(INDICATOR_CALL_DOKU_KARTU_KREDIT_TO_OWN_SERVER,
                                            getString(R.string.success_doku_loading_text));
                                    initApiCall(INDICATOR_CALL_DOKU_KARTU_KREDIT_TO_OWN_SERVER);
                                }
                            } else {
                                DebugUtils.getInstance().v(getTag(), "onSuccess: response code false");
                                if (isRepay)
                                    finish();
                            }
                        }

                        @Override
                        public void onError(String response) {
                            // Clearing the guard keeps a repay open so the error dialog can be
                            // read. The raw response is shown unless it parses as JSON with a
                            // non-blank res_response_msg; a parse failure only prints a stack
                            // trace and keeps the raw text.
                            finishOnResume = false;
                            DebugUtils.getInstance().v(getTag(), "onError: " + response);
                            try {
                                JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
                                if (responseJson.has("res_response_msg") &&
                                        responseJson.get("res_response_msg") != null &&
                                        responseJson.get("res_response_msg").getAsString() != null &&
                                        !responseJson.get("res_response_msg").getAsString().trim().isEmpty()) {
                                    response = responseJson.get("res_response_msg").getAsString().trim();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The dialog is shown only if the activity is still alive. Pressing OK
                            // closes a repay; a normal order stays on the summary.
                            if (act() != null && !act().isFinishing()) {
                                AlertDialog dialog = new AlertDialog.Builder(act()).setMessage(response)
                                        .setPositiveButton(getResources().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        if (isRepay)
                                                            finish();
                                                    }
                                                }).create();
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.show();
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            // On an SDK exception, a repay closes and a normal order stays on the
                            // summary.
                            DebugUtils.getInstance().v(getTag(), "onException: ");
                            e.printStackTrace();
                            if (isRepay)
                                finish();
                        }
                    }, getApplicationContext());
                }
            } else if (isRepay)
                finish();
        } else if (isRepay)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a repay that came back from the SDK form without a success callback. After the
        // own-server call succeeds, handleFinishOnResume is false again, so the next resume also
        // closes a repay.
        if (finishOnResume && !handleFinishOnResume)
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 9 comes from the ATM, Clickpay and result screens. Repay and choose-payment always
        // finish and pass on RESULT_OK when the child sent it. A normal order returns to the menu
        // only on RESULT_OK and otherwise stays here.
        if (requestCode == INDICATOR_INTENT_FINISH_IF_OK) {
            if (isRepay || isChoosePayment) {
                if (resultCode == RESULT_OK)
                    setResult(RESULT_OK);

                finish();
            } else if (resultCode == RESULT_OK)
                onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Repay and choose-payment return to their caller. Otherwise the menu is opened with
        // CLEAR_TOP so it sits on top of the task, and this screen finishes; onCreate also uses
        // this path for invalid input.
        if (isRepay || isChoosePayment)
            finish();
        else {
            Intent intent = new Intent(act(), MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
