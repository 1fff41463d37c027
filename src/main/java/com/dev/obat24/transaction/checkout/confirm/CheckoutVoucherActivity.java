/*
 * Lets the user enter or pick a voucher code for a pending checkout, has the server check it
 * against the order, and returns the accepted voucher to the caller. onCreate reads the account,
 * carts, payment, shipping and shipping cost from the launching intent, then starts the call that
 * loads the user's voucher list into a RecyclerView. Both validateVoucher methods run the same
 * check call: getCall builds the request from the stored checkout data, and doOnApiCallSuccess
 * parses the reply. On success, the activity finishes with RESULT_OK, putting the voucher and its
 * fix-price flag into the intent it was started with. The voucher field holds only the last
 * accepted result, and it is cleared when a new check starts or fails.
 */
package com.dev.obat24.transaction.checkout.confirm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.home.voucher.VoucherList;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Voucher;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class CheckoutVoucherActivity extends ApiSupportedActivity {

    /**
     * Each indicator selects a branch in getCall and in doOnApiCallSuccess, so both methods must
     * handle the same value for a call.
     */
    private static final int INDICATOR_CALL_VOUCHER = 1;
    private static final int INDICATOR_CALL_LIST_VOUCHER = 2;

    /**
     * Callers put these extras on the launching intent. The account, cart, payment and shipping
     * values are dereferenced in getCall without null checks.
     */
    public static final String INDICATOR_EXTRA_CHECKOUT_ACCOUNT = "INDICATOR_EXTRA_CHECKOUT_ACCOUNT";
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED = "INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED";
    public static final String INDICATOR_EXTRA_CHECKOUT_PAYMENT = "INDICATOR_EXTRA_CHECKOUT_PAYMENT";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING = "INDICATOR_EXTRA_CHECKOUT_SHIPPING";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST = "INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST";
    public static final String INDICATOR_EXTRA_SUBTOTAL_OVERRIDE = "INDICATOR_EXTRA_SUBTOTAL_OVERRIDE";

    Account checkoutAccount;
    CheckoutCarts checkoutCarts;
    /**
     * This is -1 when the extra is absent. Only the exact value 1 makes the request send login
     * "0".
     */
    int checkoutIsUnregistered;
    PaymentMethod checkoutPayment;
    ShippingMethod checkoutShipping;
    /**
     * -1 means no cost was given. getCall then sends the text "null" instead of a formatted
     * number.
     */
    double checkoutShippingCost;
    /**
     * null means the subtotal is summed from the carts in getSubtotal.
     */
    Double subtotalOverride;

    InputField inputVoucher;

    Voucher voucher;
    List<VoucherList> voucherLists = new ArrayList<>();
    boolean voucherFixPrice= false;

    RelativeLayout listVoucherLayout;
    RecyclerView voucherRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_voucher_activity);

        DebugUtils.getInstance().v("onCreate: CheckoutConfirmActivity");

        initToolbar((Toolbar)findViewById(R.id.checkout_voucher_activity_toolbar), "Gunakan Voucher");

        checkoutAccount = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
        checkoutCarts = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);
        checkoutIsUnregistered = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, -1);
        checkoutPayment = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_PAYMENT);
        checkoutShipping = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING);
        checkoutShippingCost = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, -1);

        // A negative override, including the -1 default returned when the extra cannot be read as
        // a double, is treated as absent.
        if(getIntentExtra(INDICATOR_EXTRA_SUBTOTAL_OVERRIDE, Double.class)) {
            subtotalOverride = getIntent().getDoubleExtra(INDICATOR_EXTRA_SUBTOTAL_OVERRIDE, -1);
            if(subtotalOverride < 0) {
                subtotalOverride = null;
            }
        }

        Button voucherCheck = (Button)findViewById(R.id.checkout_voucher_button_check);
        listVoucherLayout = (RelativeLayout) findViewById(R.id.checkout_voucher_list_layout);
        voucherRecycler = (RecyclerView) findViewById(R.id.checkout_voucher_activity_recycler);

        inputVoucher = new InputField()
                .setEditor(findViewById(R.id.checkout_voucher_edit_text_voucher))
                .setValidation(new Integer[] { 0 })
                .setLabelResource(R.string.checkout_confirm_hint_voucher);
        // AllCaps uppercases typed input, so the code sent to the server and later stored with
        // setKode is upper case.
        inputVoucher.getEditor().setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        voucherCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateVoucher();
            }
        });

        // The literal 2 equals INDICATOR_CALL_LIST_VOUCHER, so this dialog belongs to the list
        // call. dismissLoading in its success branch closes it.
        setProgressDialog(2, "Load data voucher");
        initApiCall(INDICATOR_CALL_LIST_VOUCHER);
    }

    private void validateVoucher() {
        // A null or blank code only shows the empty-field message, and no request is made.
        if(inputVoucher.getText() == null || inputVoucher.getText().trim().isEmpty()) {
            new MessageHelper(CheckoutVoucherActivity.this).setMessage(String.format(getString(R.string.field_empty), getString(R.string.checkout_confirm_hint_voucher_small))).show();
        }
        else {
            setProgressDialog(INDICATOR_CALL_VOUCHER, getString(R.string.checkout_confirm_voucher_loading));
            setCallRequiredField(INDICATOR_CALL_VOUCHER, "status");
            initApiCall(INDICATOR_CALL_VOUCHER);
        }
    }

    /**
     * Puts the code into the field first, because getCall and setKode read the code from
     * inputVoucher. Unlike the private overload, this method does no empty check.
     */
    public void validateVoucher(String kodeVoucher) {
        inputVoucher.getEditor().setText(kodeVoucher);
        setProgressDialog(INDICATOR_CALL_VOUCHER, getString(R.string.checkout_confirm_voucher_loading));
        setCallRequiredField(INDICATOR_CALL_VOUCHER, "status");
        initApiCall(INDICATOR_CALL_VOUCHER);
    }

    /**
     * A non-null override wins over the carts. For example, an override of 12000 ignores the
     * carts, while no override with cart subtotals 10000 and 5000 gives 15000. With neither
     * available, it returns 0.
     */
    private double getSubtotal() {
        double subtotal = 0;
        if(subtotalOverride != null) {
            subtotal = subtotalOverride;
        }
        else if(checkoutCarts != null) {
            for(Cart cart : checkoutCarts.getCartList()) {
                subtotal += cart.getSubtotal();
            }
        }
        return subtotal;
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_VOUCHER) {
            // Clears the previous result when a check starts, so a back press during or after a
            // failed check returns no voucher.
            voucher = null;
            Map<String, Object> call = new HashMap<>();
            call.put("voucher", inputVoucher.getText());
            call.put("subtotal", getSubtotal());
            call.put("delivery", checkoutShipping.getName());
            // A known cost is sent through standardNumberFormat. The -1 default is sent as the
            // text "null".
            call.put("feeship", checkoutShippingCost >= 0 ? AppUtils.getInstance().standardNumberFormat(checkoutShippingCost) : "null");
            call.put("payment", checkoutPayment.getName());
            call.put("email", checkoutAccount.getUsername());
            // Any value except 1 sends "1", including the -1 default.
            call.put("login", checkoutIsUnregistered != 1 ? "1" : "0");
            // The index comes from the full cart list, so skipped items leave gaps in the keys.
            // For carts [A, BING_x, B], the request carries troli[0] and troli[2].
            for (int i = 0 ; i < checkoutCarts.getCartList().size() ; i++) {
                Cart cart = checkoutCarts.getCartList().get(i);
                if(!cart.getProductId().startsWith("BING_") && !cart.isBingkisan) { // bingkisan items are not sent
                    call.put("troli["+ i + "][id]", cart.getProductId());
                    // The cast truncates the quantity, so 2.9 is sent as 2.
                    call.put("troli["+ i + "][qty]", (int) cart.getQuantity());
                }
            }
            return (getApiService().voucher(call));
        }
        else if(indicator == INDICATOR_CALL_LIST_VOUCHER){
            return (getApiService().getDataVoucher(getDbHelper().getUserId()));
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_VOUCHER) {
            boolean success = false;
            // The voucher is parsed only when status, jenis and biaya are all present. Otherwise
            // success stays false and the failure branch runs.
            if (response.body().has("status") && response.body().has("jenis") && response.body().has("biaya")) {
                voucher = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Voucher.class);
                // The code comes from the input field, so the returned Voucher carries exactly the
                // code that was checked.
                voucher.setKode(inputVoucher.getText());
                success = voucher.isOk();
            }
            // Only the string "1" turns the flag on. A missing key or any other value sets it to
            // false, and this happens even when the voucher fails.
            if(response.body().has("fix_price") && response.body().get("fix_price").getAsString().equals("1")) {
                voucherFixPrice = true;
            }
            else {
                voucherFixPrice = false;
            }


            // The result is only returned after the user taps Ok. Reusing getIntent sends the
            // caller's own extras back along with the voucher and the fix-price flag.
            if (success) {
                new MessageHelper(CheckoutVoucherActivity.this).setMessage(getString(R.string.checkout_confirm_voucher_success)).setOkButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getIntent().putExtra("INDICATOR_EXTRA_VOUCHER", voucher);
                        getIntent().putExtra("INDICATOR_EXTRA_VOUCHER_FIX_PRICE", voucherFixPrice);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                }).show();
            } else {
                // Clearing the voucher here keeps onBackPressed from returning a rejected code.
                voucher = null;
                // A non-empty fail message from the server takes priority over the generic
                // failed-voucher string.
                if (response.body().has("voucher_fail_message") && response.body().get("voucher_fail_message").getAsString() != null && !response.body().get("voucher_fail_message").getAsString().isEmpty()) {
                    new MessageHelper(CheckoutVoucherActivity.this).setMessage(response.body().get("voucher_fail_message").getAsString()).show();
                }
                else {
                    new MessageHelper(CheckoutVoucherActivity.this).setMessage(getString(R.string.checkout_confirm_voucher_failed)).show();
                }
            }
        }
        else if(indicator == INDICATOR_CALL_LIST_VOUCHER) {
            dismissLoading();
            // Each element of the voucher array under data must have every key read below. Only
            // nominal and persen may be JSON null; they become null and an empty string
            // respectively.
            JsonArray arrayData = response.body().get("data").getAsJsonObject().getAsJsonArray("voucher_k24klik");
            List<VoucherList> tempVoucherLists = new ArrayList<>();
            // An empty array hides the list section, but the adapter is still set below with the
            // empty list.
            if(arrayData.size() > 0) {
                for(int i=0; i<arrayData.size(); i++) {
                    JsonObject data = arrayData.get(i).getAsJsonObject();
                    String jenis_voucher = data.get("jenis_voucher").getAsString();
                    String kode_voucher = data.get("kode_voucher").getAsString();
                    Integer minimal_transaksi = data.get("minimal_transaksi").getAsInt();
                    Boolean fix_price = data.get("fix_price").getAsBoolean();
                    String produk = data.get("produk").getAsString();
                    Integer nominal = !data.get("nominal").isJsonNull() ? data.get("nominal").getAsInt() : null;
                    String persen = !data.get("persen").isJsonNull() ? data.get("persen").getAsString() : "";
                    String masa_berlaku = data.get("masa_berlaku").getAsString();
                    VoucherList setVoucher = new VoucherList(jenis_voucher, kode_voucher, minimal_transaksi, fix_price, produk, nominal, persen, masa_berlaku);
                    tempVoucherLists.add(setVoucher);
                }
                listVoucherLayout.setVisibility(View.VISIBLE);
            }
            else {
                listVoucherLayout.setVisibility(View.GONE);
            }

            // The list is replaced rather than appended, so a repeated load does not duplicate
            // entries.
            voucherLists = tempVoucherLists;

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            voucherRecycler.setLayoutManager(layoutManager);
            voucherRecycler.setHasFixedSize(true);
            voucherRecycler.setAdapter(new CheckoutVoucherListAdapter(this, voucherLists));
            voucherRecycler.setNestedScrollingEnabled(false);
        }
        else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press with an accepted voucher returns it exactly as the Ok button does.
        // Otherwise the activity finishes without setting a result, so the caller gets
        // RESULT_CANCELED.
        if(voucher != null) {
            getIntent().putExtra("INDICATOR_EXTRA_VOUCHER", voucher);
            getIntent().putExtra("INDICATOR_EXTRA_VOUCHER_FIX_PRICE", voucherFixPrice);
            setResult(RESULT_OK, getIntent());
            finish();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing focus on every resume keeps the voucher field from holding focus when the
        // screen comes back.
        inputVoucher.getEditor().clearFocus();
    }
}
