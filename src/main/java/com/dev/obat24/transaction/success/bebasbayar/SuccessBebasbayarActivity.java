/*
 * Shows the result screen for an order paid through the bebasbayar flow, and lets the user act on
 * that payment. onCreate reads the order code and builds a BebasBayarObject, then fetches the
 * order data. getCall sends every request to postBebasBayar with the object's fields, and each
 * action adds its own flag to those fields. doOnApiCallSuccess branches on the same request code
 * to update the object and the views, and showLayout draws the order once a Transaction has been
 * parsed. onBackPressed decides whether leaving returns to the previous screen or restarts the
 * menu.
 */
package com.dev.obat24.transaction.success.bebasbayar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.merchandise.Merchandise;
import com.dev.obat24.merchandise.MerchandiseRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.detail.TransactionDetailProductRecyclerAdapter;
import com.dev.obat24.transaction.detail.TransactionDetailSummaryRecyclerAdapter;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class SuccessBebasbayarActivity extends ApiSupportedActivity {

    /**
     * Intent extra keys. The order code is required, and without it the screen closes at once.
     */
    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public static final String INDICATOR_EXTRA_IS_FROM_CHECKOUT = "INDICATOR_EXTRA_IS_FROM_CHECKOUT";

    /**
     * Distinct request codes. Each one picks both the request built in getCall and the branch
     * taken in doOnApiCallSuccess.
     */
    private static final int INDICATOR_CALL_GET_DATA = 71;
    private static final int INDICATOR_CALL_PAYMENT_CODE = 72;
    private static final int INDICATOR_CALL_RESEND = 73;
    private static final int INDICATOR_CALL_CHANGE_MOBILE_PHONE = 74;

    /**
     * Shown until showLayout succeeds, then swapped out for mainLayout.
     */
    View defaultLayout;

    NestedScrollView mainLayout;

    TextView nameText;
    TextView orderCodeText;
    TextView totalText;
    RecyclerView productRecycler;
    RecyclerView merchandiseRecycler;
    RecyclerView summaryRecycler;
    TextView orderReffText;
    TextView messageText;
    TextView successInfoText;

    InputField paymentCodeField;
    InputField mobilePhoneField;

    /**
     * Stays null until a response carries transaction_data. showLayout and doOnApiCallFail both
     * test it to tell whether the order has loaded.
     */
    Transaction transaction;
    /**
     * Holds the request state shared by every API call: order code, user id, payment code, mobile
     * phone and order reference. Setters run before each call so getFields picks up the latest
     * values.
     */
    BebasBayarObject bebasBayarObject;

    /**
     * Stays null if onCreate exits early, and onBackPressed treats null the same as true.
     */
    Boolean isFromCheckout;

    @Override
    public String getTag() {
        return "SuccessBebasBayarActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_bebasbayar_activity);

        // At this point isFromCheckout is still null, so onBackPressed takes the menu-restart
        // branch.
        if (!getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)) onBackPressed();
        else {
            String orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            isFromCheckout = getIntentExtra(INDICATOR_EXTRA_IS_FROM_CHECKOUT, Boolean.class);
            DebugUtils.getInstance().v("onCreate: SuccessBebasbayarActivity: "+orderCode);

            defaultLayout = findViewById(R.id.success_bebasbayar_activity_layout_default);
            mainLayout = (NestedScrollView) findViewById(R.id.success_bebasbayar_activity_layout_main);

            nameText = (TextView) findViewById(R.id.success_bebasbayar_text_name);
            orderCodeText = (TextView) findViewById(R.id.success_bebasbayar_activity_order_code);
            totalText = (TextView) findViewById(R.id.success_bebasbayar_activity_total);
            productRecycler = (RecyclerView) findViewById(R.id.success_bebasbayar_product_recycler);
            merchandiseRecycler = (RecyclerView) findViewById(R.id.success_bebasbayar_merchandise_recycler);
            summaryRecycler = (RecyclerView) findViewById(R.id.success_bebasbayar_summary_recycler);
            orderReffText = (TextView) findViewById(R.id.success_bebasbayar_activity_order_reff);
            messageText = (TextView) findViewById(R.id.success_bebasbayar_activity_message);
            successInfoText = (TextView) findViewById(R.id.success_info_text);

            // When the screen is reached from checkout, the logo acts as the way out. Otherwise
            // the logo container is hidden and a standard toolbar with a title is set up.
            if (isFromCheckout) {
                findViewById(R.id.success_bebasbayar_logo_toolbar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            } else {
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.success_bebasbayar_activity_toolbar_container), false);
                initToolbar(
                        (Toolbar) findViewById(R.id.success_bebasbayar_activity_toolbar),
                        getString(R.string.success_bebasbayar_title)
                );
            }

            // Built before the first call, because getCall reads its fields for the data request.
            bebasBayarObject = new BebasBayarObject();
            bebasBayarObject.setOrderCode(orderCode);
            bebasBayarObject.setUserId(getDbHelper().getUserId());

            // Loads the order data. The response fills the order reference, the phone and the
            // transaction, then calls showLayout.
            initApiCall(INDICATOR_CALL_GET_DATA);

            paymentCodeField = new InputField().setEditor(findViewById(R.id.success_bebasbayar_activity_payment_code))
                    .setLayout(findViewById(R.id.success_bebasbayar_activity_payment_code_layout))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.success_bebasbayar_payment_code_label);

            findViewById(R.id.success_bebasbayar_activity_payment_code_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field sits in the shared inputFieldList only for this click, so that
                    // validation covers it. It is then removed so it does not stay in the list for
                    // the other button's check.
                    inputFieldList.add(paymentCodeField);
                    if (validateInputFields(false)) {
                        // Stored on the object before the call, so getCall sends it together with
                        // the submit_payment_code flag.
                        bebasBayarObject.setPaymentCode(paymentCodeField.getText());
                        setProgressDialog(INDICATOR_CALL_PAYMENT_CODE, "Loading");
                        initApiCall(INDICATOR_CALL_PAYMENT_CODE);
                    }
                    inputFieldList.remove(paymentCodeField);
                }
            });

            findViewById(R.id.success_bebasbayar_activity_resend_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A resend needs a known phone. That value comes from the data response or
                    // from a successful phone change.
                    if (bebasBayarObject.getMobilePhone() != null) {
                        setProgressDialog(INDICATOR_CALL_RESEND, "Loading");
                        initApiCall(INDICATOR_CALL_RESEND);
                    } else {
                        Toast.makeText(getBaseContext(), "Nomor HP tidak valid", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            findViewById(R.id.success_bebasbayar_activity_mobile_phone_show_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View changeMobilePhoneLayout = findViewById(R.id.success_bebasbayar_change_mobile_phone_layout);
                    // Toggles the change-phone section. When the section is being opened, the
                    // scroll is posted so it runs after the view has been laid out with the new
                    // section, and the scroll to the bottom then reaches it.
                    Boolean isHidden = changeMobilePhoneLayout.getVisibility() == View.GONE;
                    LayoutUtils.getInstance().setVisibility(changeMobilePhoneLayout, isHidden);
                    if (isHidden) {
                        mainLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mainLayout.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
            });

            mobilePhoneField = new InputField().setEditor(findViewById(R.id.success_bebasbayar_activity_mobile_phone))
                    .setLayout(findViewById(R.id.success_bebasbayar_activity_mobile_phone_layout))
                    .setValidation(new Integer[]{1, 4})
                    .setLabelResource(R.string.success_bebasbayar_change_mobile_phone_label);
            // Adds the phone text watcher from InputField to the editor, so typed input goes
            // through it before validation.
            mobilePhoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(mobilePhoneField.getEditor()));
            findViewById(R.id.success_bebasbayar_activity_mobile_phone_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputFieldList.add(mobilePhoneField);
                    if (validateInputFields(false)) {
                        // The phone is set on the object before the change request, so the request
                        // carries the new number.
                        bebasBayarObject.setMobilePhone(mobilePhoneField.getText());
                        setProgressDialog(INDICATOR_CALL_CHANGE_MOBILE_PHONE, "Loading");
                        initApiCall(INDICATOR_CALL_CHANGE_MOBILE_PHONE);
                    }
                    inputFieldList.remove(mobilePhoneField);
                }
            });
        }
    }

    @Override
    protected Call<JsonObject> getCall(int callIndicator) {
        // Every branch starts from getFields and adds one boolean flag. For example, a resend
        // posts the order fields plus request_order_reff=true, and the data request posts the
        // fields with no flag. Codes this class does not own go to the parent.
        Call<JsonObject> call = null;
        if (callIndicator == INDICATOR_CALL_GET_DATA) {
            Map<String, Object> params = bebasBayarObject.getFields();
            call = getApiService().postBebasBayar(params);
        } else if (callIndicator == INDICATOR_CALL_RESEND) {
            Map<String, Object> params = bebasBayarObject.getFields();
            params.put("request_order_reff", true);
            call = getApiService().postBebasBayar(params);
        } else if (callIndicator == INDICATOR_CALL_CHANGE_MOBILE_PHONE) {
            Map<String, Object> params = bebasBayarObject.getFields();
            params.put("change_mobile_phone", true);
            call = getApiService().postBebasBayar(params);
        } else if (callIndicator == INDICATOR_CALL_PAYMENT_CODE) {
            Map<String, Object> params = bebasBayarObject.getFields();
            params.put("submit_payment_code", true);
            call = getApiService().postBebasBayar(params);
        } else {
            call = super.getCall(callIndicator);
        }
        return call;
    }

    @Override
    protected void doOnApiCallSuccess(int callIndicator, Response<JsonObject> response) {
        if (callIndicator == INDICATOR_CALL_GET_DATA) {
            // Any message is shown first, and then the body decides the outcome. A hard_close
            // action or a true is_paid closes the screen. Otherwise the page is filled.
            if (response.body().has("message")) {
                Toast.makeText(getBaseContext(), response.body().get("message").getAsString(), Toast.LENGTH_SHORT).show();
            }
            if (response.body().has("action") && response.body().get("action").getAsString().equals("hard_close")) {
                onBackPressed();
            } else if (response.body().has("is_paid") && !(response.body().get("is_paid") instanceof JsonNull) && response.body().get("is_paid").getAsBoolean()) {
                Toast.makeText(getBaseContext(), "Transaksi sudah terbayar", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                // The order reference is stored on the object as well as shown. showLayout checks
                // the object to choose between showing the reference and showing the retry text.
                if (response.body().has("order_reff") && !(response.body().get("order_reff") instanceof JsonNull) && response.body().get("order_reff") != null) {
                    String orderReff = response.body().get("order_reff").getAsString();
                    bebasBayarObject.setOrderReff(orderReff);
                    orderReffText.setText(orderReff);
                }
                // The phone returned by the server fills the change-phone editor, and it is also
                // what allows a resend.
                if (response.body().has("mobile_phone") && !(response.body().get("mobile_phone") instanceof JsonNull)) {
                    String mobilePhone = response.body().get("mobile_phone").getAsString();
                    bebasBayarObject.setMobilePhone(mobilePhone);
                    mobilePhoneField.getEditor().setText(mobilePhone);
                }
                // The info text is always made visible. Its text is replaced only when the
                // shipping method is not PAKET, so for PAKET the text from the layout stays.
                if (response.body().has("transaction_data")) {
                    transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("transaction_data"), Transaction.class);
                    successInfoText.setVisibility(View.VISIBLE);
                    if (!transaction.getShippingMethod().equals("PAKET")) {
                        successInfoText.setText(
                                getString(R.string.success_info_miltiple_shipping).replace(
                                        "[shipping]",
                                        TransactionUtils.getInstance().convertShippingTextStandardToDisplay(transaction.getShippingMethod())
                                )
                        );
                    }
                }
                // Runs even without transaction_data, but then showLayout draws nothing because
                // transaction is still null.
                showLayout();
            }
        } else if (callIndicator == INDICATOR_CALL_RESEND) {
            // Success is marked by action_success equal to the string "1". If the server sends no
            // message, a default text is shown: a toast on success, or a dialog on failure.
            if (response.body().has("action_success") && response.body().get("action_success").getAsString().equals("1")) {
                if (response.body().has("order_reff") && !(response.body().get("order_reff") instanceof JsonNull) && response.body().get("order_reff") != null) {
                    String orderReff = response.body().get("order_reff").getAsString();
                    bebasBayarObject.setOrderReff(orderReff);
                    orderReffText.setText(orderReff);
                }
                String message = response.body().has("message") ? response.body().get("message").getAsString() : "Berhasil mengirim ulang SMS";
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                String message = response.body().has("message") ? response.body().get("message").getAsString() : "Terjadi kesalahan saat mengirim ulang SMS";
                showBaseDialog(act(), message, "", "OK", false, false);
            }
        } else if (callIndicator == INDICATOR_CALL_CHANGE_MOBILE_PHONE) {
            if (response.body().has("action_success") && response.body().get("action_success").getAsString().equals("1")) {
                if (response.body().has("order_reff") && !(response.body().get("order_reff") instanceof JsonNull) && response.body().get("order_reff") != null) {
                    String orderReff = response.body().get("order_reff").getAsString();
                    bebasBayarObject.setOrderReff(orderReff);
                    orderReffText.setText(orderReff);
                }
                String message = response.body().has("message") ? response.body().get("message").getAsString() : "Berhasil mengganti nomor HP dan mengirim ulang SMS";
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                // After a successful change, the change-phone section is hidden again.
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.success_bebasbayar_change_mobile_phone_layout), false);
            } else {
                String message = response.body().has("message") ? response.body().get("message").getAsString() : "Terjadi kesalahan saat mengganti nomor HP dan mengirim ulang SMS";
                showBaseDialog(act(), message, "", "OK", false, false);
            }
        } else if (callIndicator == INDICATOR_CALL_PAYMENT_CODE) {
            if (response.body().has("action_success") && response.body().get("action_success").getAsString().equals("1")) {
                String message = response.body().has("message") ? response.body().get("message").getAsString() : "Berhasil melakukan konfirmasi pembayaran";
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                // The result is set before onBackPressed, so the caller receives RESULT_OK when
                // this screen finishes.
                setResult(Activity.RESULT_OK);
                onBackPressed();
            } else {
                String message = response.body().has("message") ? response.body().get("message").getAsString() : "Terjadi kesalahan saat melakukan konfirmasi pembayaran";
                showBaseDialog(act(), message, "", "OK", false, false);
            }
        } else {
            super.doOnApiCallSuccess(callIndicator, response);
        }
    }

    @Override
    protected void doOnApiCallFail(int callIndicator, String message) {
        super.doOnApiCallFail(callIndicator, message);
        // The screen closes only if no transaction has loaded yet. For example, a failed first
        // data call leaves the user on the screen with no content, so it exits. A failed resend
        // after the page has loaded keeps the page open.
        if (transaction == null) onBackPressed();
    }

    private void showLayout() {
        if (transaction != null) {
            // The name template's placeholders are filled from the logged-in account when there is
            // one, and from the transaction's own name fields otherwise.
            String name = getString(R.string.success_activity_text_name_1);
            Account account = getDbHelper().getLoggedinAccount();
            if (account != null) {
                name = name.replace("[prefix]", account.getPrefix())
                        .replace("[name]", account.getName())
                        .replace("[last_name]", account.getLastName());
            } else {
                name = name.replace("[prefix]", transaction.getPrefix())
                        .replace("[name]", transaction.getName())
                        .replace("[last_name]", transaction.getLastName());
            }
            nameText.setText(name);
            orderCodeText.setText(transaction.getOrderCode());
            totalText.setText(transaction.getTotalStringAlterZeroToGratis());

            // Each section reads from transaction, so these run only inside the null check above.
            prepareProduct();
            prepareMerchandise();
            prepareSummary();

            // With no order reference, the field turns into a red retry link that makes the same
            // resend request as the resend button. Once a reference exists, the text turns blue
            // and the click listener is removed, so a later redraw does not keep an old retry
            // action.
            if (bebasBayarObject.getOrderReff() == null) {
                orderReffText.setText("Coba lagi");
                orderReffText.setTextColor(Color.RED);
                orderReffText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bebasBayarObject.getMobilePhone() != null) {
                            setProgressDialog(INDICATOR_CALL_RESEND, "Loading");
                            initApiCall(INDICATOR_CALL_RESEND);
                        } else {
                            Toast.makeText(getBaseContext(), "Nomor HP tidak valid", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                DebugUtils.getInstance().v(getTag(), "showLayout: ");
            } else {
                orderReffText.setText(bebasBayarObject.getOrderReff());
                orderReffText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryBlue));
                orderReffText.setOnClickListener(null);
            }
            // A missing phone becomes an empty string, so the format argument is never null.
            messageText.setText(
                    getString(
                            R.string.success_bebasbayar_message,
                            bebasBayarObject.getMobilePhone() == null ? "" : bebasBayarObject.getMobilePhone()
                    )
            );

            // The loading layout is swapped for the scroll content only after every view has been
            // filled.
            LayoutUtils.getInstance().setVisibility(defaultLayout, false);
            LayoutUtils.getInstance().setVisibility(mainLayout, true);
        }
    }

    private void prepareProduct() {
        // The product list from the transaction is handed straight to the adapter. The merchandise
        // list below is handled the same way.
        List<Cart> productList = transaction.getProductList();
        productRecycler.setLayoutManager(new LinearLayoutManager(act()));
        productRecycler.setHasFixedSize(true);
        productRecycler.setAdapter(new TransactionDetailProductRecyclerAdapter(act(), productList));
    }

    private void prepareMerchandise() {
        List<Merchandise> merchandiseList = transaction.getMerchandiseList();
        merchandiseRecycler.setLayoutManager(new LinearLayoutManager(act()));
        merchandiseRecycler.setHasFixedSize(true);
        merchandiseRecycler.setAdapter(new MerchandiseRecyclerAdapter(act(), merchandiseList));
    }

    private void prepareSummary() {
        // Each row holds a label, a value and a marker. Rows whose value is an empty string are
        // left out, and the total row is always added last with the TRANSACTION_SUMMARY_IS_TOTAL
        // marker. For example, if only the subtotal and shipping values are non-empty, three rows
        // are shown: subtotal, shipping and total.
        List<String[]> data = new ArrayList<>();
        if (!transaction.getSubtotalString().equals("")) data.add(new String[]{
                getString(R.string.transaction_subtotal),
                transaction.getSubtotalString(), ""
        });
        if (!transaction.getPotonganString().equals("")) data.add(new String[]{
                getString(R.string.transaction_potongan),
                transaction.getPotonganString(), ""
        });
        if (!transaction.getVoucherString().equals("")) data.add(new String[]{
                getString(R.string.transaction_voucher),
                transaction.getVoucherString(), ""
        });
        if (!transaction.getPengirimanString().equals("")) data.add(new String[]{
                getString(R.string.transaction_pengiriman),
                transaction.getPengirimanString(), ""
        });
        if (!transaction.getPackingKayuString().equals("")) data.add(new String[]{
                getString(R.string.transaction_packing_kayu),
                transaction.getPackingKayuString(), ""
        });
        if (!transaction.getPembulatanString().equals("")) data.add(new String[]{
                getString(R.string.transaction_pembulatan),
                transaction.getPembulatanString(), ""
        });
        if (!transaction.getBiayaAdminString().equals("")) data.add(new String[]{
                getString(R.string.transaction_biaya_admin),
                transaction.getBiayaAdminString(), ""
        });
        data.add(new String[]{
                getString(R.string.transaction_total),
                transaction.getTotalString(), "TRANSACTION_SUMMARY_IS_TOTAL"
        });
        // The summary recycler uses the same vertical list setup as the product and merchandise
        // lists.
        summaryRecycler.setLayoutManager(new LinearLayoutManager(act()));
        summaryRecycler.setHasFixedSize(true);
        summaryRecycler.setAdapter(new TransactionDetailSummaryRecyclerAdapter(act(), data));
    }

    @Override
    public void onBackPressed() {
        // A normal back happens only when isFromCheckout is explicitly false. When it is true or
        // null, MenuActivity is started with CLEAR_TOP and NEW_TASK, and this screen finishes, so
        // back never returns to the checkout screens.
        if (isFromCheckout != null && !isFromCheckout) {
            super.onBackPressed();
        } else {
            Intent i = new Intent(act(), MenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }
}
