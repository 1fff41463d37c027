/*
 * Lets the user pick a new payment method and shipping method for an existing transaction, which
 * is taken from the Holder singleton, and posts that choice to the API. onCreate starts a GET call
 * whose success handler records the server's disable rules and the JSON for delivery and cost,
 * loads the payment and shipping lists from the local database, and builds the screen in
 * setupLayout. afterSetupLayout turns the saved JSON into the allowed shipping options and a cost
 * per shipping code, but only once both public load flags are true. After that, picking a payment
 * filters shipping through loopShipping and picking a shipping filters payment through
 * loopPayment. The main button checks the selection, works out the cost, posts it, and opens
 * SuccessPorter; that activity's return closes this one.
 */
package com.dev.obat24.transaction.choose;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.PaymentCategory;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.checkout.payment.CheckoutRecyclerPayment;
import com.dev.obat24.transaction.checkout.payment.CheckoutRecyclerShipping;
import com.dev.obat24.transaction.success.SuccessPorter;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class ChoosePaymentActivity extends ApiSupportedActivity {

    /**
     * Indicators passed to setProgressDialog, initApiCall, getCall and the success and failure
     * handlers, so one set of callbacks can tell the GET call from the POST call.
     */
    private static final int INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA = 2;
    private static final int INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA = 4;

    /**
     * Request code for the SuccessPorter screen; onActivityResult closes this activity when a
     * result arrives under it.
     */
    private static final int INDICATOR_INTENT_SUCCESS_PORTER = 11;

    /**
     * Compared case-insensitively with PaymentMethod.getShippingStatus(): a payment with this
     * status works with every shipping method, while any other status limits it to its own
     * shipping list.
     */
    private static final String SHIPPING_ACTIVE_ALL = "ALL";
    private static final String SHIPPING_ACTIVE_LIMITED = "LIMITED";

    Transaction transaction;

    RecyclerView shippingRecycler;

    Button mainButton;

    NestedScrollView scrollView;

    View topPadder;

    RadioButton rbExpress, rbRegular;

    /**
     * Filled by setupLayout, which groups payments by category text; categories keep the order in
     * which their first payment appears.
     */
    List<PaymentCategory> paymentCategories = new ArrayList<>();
    List<ShippingMethod> shippingList;
    List<PaymentMethod> paymentList;

    View layoutAmbilDiApotek,layoutPackingKayu, layoutPaketRegularExpress;
    CheckBox checkboxPackingKayu;

    TextView ambilDiApotekText, errorText, phoneAlert;

    /**
     * Both come from the optional "packing_kayu" object in the GET response; the cost is sent as a
     * whole number only for PAKET shipping with the checkbox ticked.
     */
    boolean packingKayuEnabled = false;
    double packingKayuCost = 0.0;

    /**
     * A non-null, non-empty message makes loopPayment mark the matching payment inactive and show
     * the message as its note; all stay null when the response carries no such rule.
     */
    String disableCodMessage = null;
    String disableVaBcaMessage = null;
    String disableVaMandiriMessage = null;
    String disableBankTransferMessage = null;
    String disableTransferBcaMessage = null;
    String disableCodFromBlockUser = null;

    /**
     * Shipping code to cost, filled in afterSetupLayout from "shipping_cost"; inputFieldAction
     * treats a missing key as an invalid cost and refuses to post.
     */
    Map<String, Double> shippingCostMap = new HashMap<>();

    /**
     * Raw sections of the GET response, kept until afterSetupLayout can read them after both lists
     * are laid out.
     */
    JsonObject responseOhdOdd;
    JsonObject responseShippingCost;

    PaymentCategory selectedPaymentCategory = null;
    PaymentMethod selectedPayment = null;
    ShippingMethod selectedShipping = null;

    /**
     * Stays empty when every product can be sent by PAKET; otherwise holds the product names from
     * the response, and PAKET is left out of the allowed shipping list.
     */
    String produkTidakBisaPaket = "";

    /**
     * Pickup outlet ids and names; the plain pair comes from the nearest-outlet JSON, and the "Co"
     * pair is shown instead when COD is the selected payment.
     */
    String ambilDiApotekId, ambilDiApotekName,
            ambilDiApotekCoId, ambilDiApotekCoName;

    /**
     * Set by inputFieldAction just before the POST call and read in getCall; -1 marks a cost that
     * could not be found.
     */
    double shippingCost;

    /**
     * afterSetupLayout does nothing until both are true, so it can be called after each part
     * finishes and still run its work only once both are done.
     */
    public boolean shippingLayoutDoneLoad = false;
    public boolean paymentLayoutDoneLoad = false;

    /**
     * Index of the last category that has payments; opening that category scrolls the page to the
     * bottom.
     */
    int lastPaymentCategoryIdentifier = 0;

    /**
     * paketExpress follows the express and regular radio buttons, and shippingExpress holds the
     * express amount from "shipping_cost"; express is used only when the flag is set and the
     * amount is above zero.
     */
    boolean paketExpress = false;
    double shippingExpress = 0.0;

    @Override
    public String getTag() {
        return "ChoosePaymentActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.checkout_payment_shipping_activity);

        topPadder = findViewById(R.id.checkout_payment_shipping_top_padder);
        shippingRecycler = (RecyclerView) findViewById(R.id.checkout_payment_shipping_activity_shipping_recycler);
        mainButton = (Button) findViewById(R.id.checkout_payment_shipping_button);

        View stepLayout = findViewById(R.id.checkout_payment_shipping_activity_step_layout);
        scrollView = (NestedScrollView) findViewById(R.id.checkout_payment_shipping_activity_scroll);

        // The shared checkout layout is reused, so its step indicator is hidden and the button
        // text is replaced for this screen.
        stepLayout.setVisibility(View.GONE);
        mainButton.setText(getString(R.string.choose_payment_button_text));
        layoutPaketRegularExpress = findViewById(R.id.checkout_payment_shipping_activity_regular_express);
        rbExpress = (RadioButton) findViewById(R.id.radio_paket_express);
        rbRegular = (RadioButton) findViewById(R.id.radio_paket_regular);

        initToolbar((Toolbar) findViewById(R.id.checkout_payment_shipping_activity_toolbar)
                , getString(R.string.choose_payment_title));

        // With no transaction there is no order code to query, so the screen is left at once and
        // no API call is made.
        transaction = Holder.getInstance().getTransactionForChoosePayment();

        if (transaction == null) {
            onBackPressed();
        } else {
            DebugUtils.getInstance().v("onCreate: ChoosePaymentActivity: "+transaction.getOrderCode());
            layoutPackingKayu = findViewById(R.id.checkout_payment_shipping_activity_packing_kayu_layout);
            checkboxPackingKayu = (CheckBox) findViewById(R.id.checkout_payment_shipping_activity_packing_kayu_checkbox);
            layoutAmbilDiApotek = findViewById(R.id.checkout_payment_shipping_activity_ambil_di_apotek_layout);
            ambilDiApotekText = (TextView) findViewById(R.id.checkout_payment_shipping_activity_ambil_di_apotek_text);
            errorText = (TextView) findViewById(R.id.checkout_payment_shipping_activity_error_text);
            phoneAlert = (TextView) findViewById(R.id.checkout_payment_shipping_activity_phone_alert);
            LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.btn_tutorial_pengiriman), false);

            // Ticking wooden packing forces regular PAKET: express is disabled, regular is checked
            // and paketExpress is cleared. Unticking enables express again only if the
            // shipping-cost JSON has an "express" key. The state is also stored in Holder.
            checkboxPackingKayu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Holder.getInstance().setCheckoutShippingIsPackingKayu(checkboxPackingKayu.isChecked());
                    if (checkboxPackingKayu.isChecked()){
                        rbExpress.setEnabled(false);
                        rbRegular.setChecked(true);
                        paketExpress = false;
                    } else {
                        rbExpress.setEnabled(responseShippingCost != null && responseShippingCost.has("express"));
                    }
                }
            });

            // Tapping the packing row only shows an explanation dialog; the checkbox handles the
            // state.
            layoutPackingKayu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(act())
                            .setMessage(R.string.checkout_packing_kayu_keterangan)
                            .setPositiveButton("OK", null)
                            .setNegativeButton("", null)
                            .show();

                }
            });

            // The progress dialog is registered under the same indicator before the call starts;
            // the result comes back through doOnApiCallSuccess or doOnApiCallFail.
            setProgressDialog(INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA, getString(R.string.choose_payment_loading_text));
            initApiCall(INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA);
        }

    }

    private void setupLayout() {

        // Shipping options are shown in a two-column grid; the adapter gets this activity together
        // with the shared shippingList.
        shippingRecycler.setLayoutManager(new GridLayoutManager(act(), 2));
        shippingRecycler.setHasFixedSize(false);
        shippingRecycler.setAdapter(new CheckoutRecyclerShipping(this, shippingList));

        // The iterator's remove avoids a ConcurrentModificationException while entries are
        // dropped. Four gateway codes are removed, and so is the transaction's current payment
        // method, compared ignoring case, so "cod" on the transaction removes "COD".
        Iterator<PaymentMethod> iterator = paymentList.iterator();

        while (iterator.hasNext()) {
            PaymentMethod payment = iterator.next();

            if (payment.getMetode().equalsIgnoreCase("FASAPAY")
                    || payment.getMetode().equalsIgnoreCase("MUAMALAT")
                    || payment.getMetode().equalsIgnoreCase("PERMATANET")
                    || payment.getMetode().equalsIgnoreCase("CIMB CLICK")
                    || payment.getMetode().equalsIgnoreCase(transaction.getPaymentMethod())) {
                iterator.remove();
            }
        }

        // Payments without a category go under "Lainnya". Each one joins the first category with
        // exactly equal header text, or starts a new one; for example A(X), B(none), C(X) gives
        // X[A, C] and Lainnya[B].
        for (PaymentMethod payment : paymentList) {

            if (payment.getCategory() == null || payment.getCategory().isEmpty()) {
                payment.setCategory("Lainnya");
            }

            boolean categoryFound = false;
            for (PaymentCategory category : paymentCategories) {
                if (category.getHeaderText().equals(payment.getCategory())) {
                    category.addToList(payment);
                    categoryFound = true;
                    break;
                }
            }

            if (!categoryFound) {
                PaymentCategory category = new PaymentCategory();
                category.setHeaderText(payment.getCategory());
                category.addToList(payment);
                paymentCategories.add(category);
            }

        }

        LinearLayout paymentLayout = (LinearLayout) findViewById(R.id.checkout_payment_shipping_activity_payment_linear);

        // Each category gets an inflated header with its own recycler of payments, and tapping the
        // header goes through setSelectedPaymentCategoryPosition.
        for (final PaymentCategory paymentCategory : paymentCategories) {
            View viewCategory = getLayoutInflater().inflate(R.layout.checkout_payment_category_layout, paymentLayout, false);
            paymentLayout.addView(viewCategory);

            TextView headerTextView = (TextView) viewCategory.findViewById(R.id.checkout_payment_category_header_text);
            ImageView imageChevron = (ImageView) viewCategory.findViewById(R.id.checkout_payment_category_chevron);
            headerTextView.setText(paymentCategory.getHeaderText());

            View header = viewCategory.findViewById(R.id.checkout_payment_category_header);
            RecyclerView recycler = (RecyclerView) viewCategory.findViewById(R.id.checkout_payment_category_recycler);

            if (paymentCategory.getList() != null && paymentCategory.getList().size() > 0) {
                recycler.setLayoutManager(new LinearLayoutManager(act()));
                recycler.setHasFixedSize(true);
                recycler.setAdapter(new CheckoutRecyclerPayment(this, paymentCategory.getList()));
                header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChoosePaymentActivity.this.setSelectedPaymentCategoryPosition(paymentCategory);
                    }
                });
                header.setVisibility(View.VISIBLE);
                recycler.setVisibility(View.VISIBLE);

                // Overwritten on each non-empty category, so after the loop it holds the index of
                // the last one.
                lastPaymentCategoryIdentifier = paymentCategories.indexOf(paymentCategory);

            } else {
                header.setVisibility(View.GONE);
                recycler.setVisibility(View.GONE);
            }

            // The views are kept on the category so that selection code can later toggle the
            // header, the list and the chevron.
            paymentCategory.setHeader(header)
                    .setHeaderTextView(headerTextView)
                    .setRecycler(recycler)
                    .setImageChevron(imageChevron);

        }

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });

    }

    public void afterSetupLayout() {

        // Both load flags are checked here, so an early call returns without doing anything.
        if (shippingLayoutDoneLoad && paymentLayoutDoneLoad) {

            // The work runs 100 ms later on the thread that created this Handler, after the
            // current layout pass.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // True means no product blocks PAKET; it is passed as the PAKET flag to
                    // validateAfterCall.
                    boolean produkTidakBisaPaketResult = produkTidakBisaPaket.isEmpty();

                    boolean ohd = false, odd = false, ambil = false;

                    // Delivery options are considered only when "allow" is true and both "type"
                    // and "list_outlet" are non-empty strings; otherwise all three flags stay
                    // false and at most PAKET is offered.
                    if (responseOhdOdd != null &&
                            responseOhdOdd.has("allow") &&
                            AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("allow"), Boolean.class) &&
                            responseOhdOdd.has("type") && !responseOhdOdd.get("type").getAsString().isEmpty() &&
                            responseOhdOdd.has("list_outlet") && !responseOhdOdd.get("list_outlet").getAsString().isEmpty()) {

                        // Decides by type, lower-cased and trimmed. "all" with configODD and
                        // catODD turns on all three options; "all" with configODD alone gives OHD
                        // and pickup; "all" otherwise gives OHD only. "odd" with "t" gives ODD and
                        // pickup, "odd" without it gives ODD only, and "ambil" gives pickup only.
                        // Any other type leaves all three off.
                        if (responseOhdOdd.has("type") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("type"), String.class).toLowerCase().trim().equals("all") &&
                                responseOhdOdd.has("configODD") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("configODD"), Boolean.class) &&
                                responseOhdOdd.has("catODD") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("catODD"), Boolean.class)) {
                            ohd = true;
                            odd = true;
                            ambil = true;
                        } else if (responseOhdOdd.has("type") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("type"), String.class).toLowerCase().trim().equals("all") &&
                                responseOhdOdd.has("configODD") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("configODD"), Boolean.class)) {
                            ohd = true;
                            odd = false;
                            ambil = true;
                        } else if (responseOhdOdd.has("type") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("type"), String.class).toLowerCase().trim().equals("all") &&
                                (!responseOhdOdd.has("configODD") || !AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("configODD"), Boolean.class) ||
                                        !responseOhdOdd.has("catODD") || !AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("catODD"), Boolean.class))) {
                            ohd = true;
                            odd = false;
                            ambil = false;
                        } else if (responseOhdOdd.has("type") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("type"), String.class).toLowerCase().trim().equals("odd") &&
                                responseOhdOdd.has("t") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("t"), Boolean.class)) {
                            ohd = false;
                            odd = true;
                            ambil = true;
                        } else if (responseOhdOdd.has("type") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("type"), String.class).toLowerCase().trim().equals("odd") &&
                                (!responseOhdOdd.has("t") || !AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("t"), Boolean.class))) {
                            ohd = false;
                            odd = true;
                            ambil = false;
                        } else if (responseOhdOdd.has("type") && AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("type"), String.class).toLowerCase().trim().equals("ambil")) {
                            ohd = false;
                            odd = false;
                            ambil = true;
                        }

                        // A nearest-outlet key that is present with a null value, or for which
                        // isJsonNull() is true, switches that option off. An absent key leaves the
                        // flag as the type ladder set it.
                        if (responseOhdOdd.has("outlet_terdekat") && (responseOhdOdd.get("outlet_terdekat") == null || responseOhdOdd.get("outlet_terdekat").isJsonNull())) {
                            ohd = false;
                        }

                        if (responseOhdOdd.has("outlet_terdekat_odd") && (responseOhdOdd.get("outlet_terdekat_odd") == null || responseOhdOdd.get("outlet_terdekat_odd").isJsonNull())) {
                            odd = false;
                        }

                        if (responseOhdOdd.has("outlet_terdekat_ambil") && (responseOhdOdd.get("outlet_terdekat_ambil") == null || responseOhdOdd.get("outlet_terdekat_ambil").isJsonNull())) {
                            ambil = false;
                        }

                        // A "status" of false in "shipping_cost" turns OHD or ODD off even when
                        // ohdodd allowed it. A section that is not an object throws, which is
                        // logged, and any flag already cleared stays cleared.
                        try {
                            if (responseShippingCost != null && responseShippingCost.has("ohd") &&
                                    responseShippingCost.get("ohd").getAsJsonObject().has("status") &&
                                    !AppUtils.getInstance().gsonFormatter().fromJson(responseShippingCost.get("ohd").getAsJsonObject().get("status"), Boolean.class)) {
                                ohd = false;
                            }

                            if (responseShippingCost != null && responseShippingCost.has("odd") &&
                                    responseShippingCost.get("odd").getAsJsonObject().has("status") &&
                                    !AppUtils.getInstance().gsonFormatter().fromJson(responseShippingCost.get("odd").getAsJsonObject().get("status"), Boolean.class)) {
                                odd = false;
                            }
                        } catch (Exception e) {
                            DebugUtils.getInstance().v("CheckoutPaymentShipping:: getohdodd: " + e.getMessage());
                        }

                        // "disable_special" maps a payment code to extra shipping codes that are
                        // added to that payment's shipping list; for example {"COD":["LANGSUNG"]}
                        // lets COD stay active when LANGSUNG is chosen.
                        if (responseOhdOdd.has("disable_special")) {
                            Map<String, String[]> specialMap = AppUtils.getInstance().gsonFormatter().fromJson(responseOhdOdd.get("disable_special"),
                                    new TypeToken<Map<String, String[]>>() {
                                    }.getType());

                            for (PaymentMethod payment : paymentList) {
                                if (specialMap.containsKey(payment.getMetode())) {
                                    String[] shippingMethods = specialMap.get(payment.getMetode());
                                    for (String shippingMethod : shippingMethods) {
                                        payment.putShippingList(shippingMethod);
                                    }
                                }
                            }
                        }

                        // Shipping availability is applied before the outlet details are parsed,
                        // so a bad outlet object cannot stop the options from being enabled.
                        ChoosePaymentActivity.this.validateAfterCall(ohd, odd, ambil, produkTidakBisaPaketResult);

                        // The pickup outlet comes from "outlet_terdekat_ambil" first and falls
                        // back to "outlet_terdekat". The separate "_co" outlet, used with COD, is
                        // read only when its key exists. A parse error is logged and leaves the
                        // fields as they were.
                        if (ambil) {
                            try {
                                JsonObject outletJson = null;
                                if (responseOhdOdd.has("outlet_terdekat_ambil") && !responseOhdOdd.get("outlet_terdekat_ambil").isJsonNull()) {
                                    outletJson = responseOhdOdd.get("outlet_terdekat_ambil").getAsJsonObject();
                                } else if (responseOhdOdd.has("outlet_terdekat") && !responseOhdOdd.get("outlet_terdekat").isJsonNull()) {
                                    outletJson = responseOhdOdd.get("outlet_terdekat").getAsJsonObject();
                                }

                                if (outletJson != null) {
                                    if (outletJson.has("id")) ambilDiApotekId = outletJson.get("id").getAsString();
                                    if (outletJson.has("name")) ambilDiApotekName = outletJson.get("name").getAsString();
                                    ambilDiApotekText.setText(getString(R.string.checkout_ambil_di_apotek_name, ambilDiApotekName));
                                }

                                if (responseOhdOdd.has("outlet_terdekat_ambil_co")) {
                                    outletJson = responseOhdOdd.get("outlet_terdekat_ambil_co").getAsJsonObject();
                                    if (outletJson.has("id")) ambilDiApotekCoId = outletJson.get("id").getAsString();
                                    if (outletJson.has("name")) ambilDiApotekCoName = outletJson.get("name").getAsString();
                                }
                            } catch (Exception e) {
                                DebugUtils.getInstance().v("CheckoutPaymentShipping:: outlet_terdekat object incorrect: " + e.getMessage());
                            }
                        }

                    } else {
                        validateAfterCall(ohd, odd, ambil, produkTidakBisaPaketResult);
                    }

                    // SHIPPING PRICE HERE
                    if (responseShippingCost.has("ohd")) {
                        JsonObject ohdJson = responseShippingCost.get("ohd").getAsJsonObject();
                        if (ohdJson.get("status").getAsBoolean()) {
                            shippingCostMap.put("UNDER ONE HOUR", ohdJson.get("amount").getAsDouble());

                            DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: OHD GET "+ohdJson.get("amount").getAsDouble());
                            shippingCostMap.put("AMBIL DI APOTEK", 0.0);
                        }
                    }

                    if (responseShippingCost.has("odd")) {
                        JsonObject oddJson = responseShippingCost.get("odd").getAsJsonObject();
                        if (oddJson.get("status").getAsBoolean()) {
                            shippingCostMap.put("LANGSUNG", oddJson.get("amount").getAsDouble());

                            DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: odd GET "+oddJson.get("amount").getAsDouble());
                        }
                    }

                    if (responseShippingCost.has("paket")) {
                        JsonObject paketJson = responseShippingCost.get("paket").getAsJsonObject();
                        if (paketJson.get("status").getAsBoolean()) {
                            shippingCostMap.put("PAKET", paketJson.get("amount").getAsDouble());
                            DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: paket GET "+paketJson.get("amount").getAsDouble());
                        }
                    }

                    // A missing "express" section disables the express radio. A false status keeps
                    // shippingExpress at 0, so express is never charged or sent even if the user
                    // picks it.
                    if (responseShippingCost.has("express")) {
                        JsonObject expressJson = responseShippingCost.get("express").getAsJsonObject();
                        if (expressJson.get("status").getAsBoolean()) {
                            shippingExpress = expressJson.get("amount").getAsDouble();
                            DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: paketExpress GET "+expressJson.get("amount").getAsDouble());
                        }
                    } else {
                        rbExpress.setEnabled(false);
                    }

                    // make sure categories not selected yet
                    // make sure category style to normal
                    for (PaymentCategory c : paymentCategories) {
                        c.getHeader().setSelected(false);
                        c.getRecycler().setVisibility(View.GONE);
                    }

                    topPadder.setVisibility(View.GONE);

                }
            }, 100);
        }

    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> call;

        // The GET call needs only the order code of the held transaction.
        if (indicator == INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA) {
            call = this.getApiService().getChoosePaymentData(transaction.getOrderCode());
        } else if (indicator == INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA) {

            // Wooden packing is sent only for PAKET when it is enabled and ticked.
            // DecimalFormat("#") drops the decimals with half-even rounding, so 25000.0 becomes
            // "25000" and 12.5 becomes "12"; otherwise null is sent.
            String packingKayu = null;
            if (selectedShipping.getMetode().equals("PAKET") &&
                    packingKayuEnabled &&
                    checkboxPackingKayu != null &&
                    checkboxPackingKayu.isChecked()) {
                DecimalFormat formatter = new DecimalFormat("#");
                packingKayu = formatter.format(packingKayuCost);
            }

            // The pickup outlet id is Base64-encoded and sent only for pickup shipping with a
            // known outlet; every other case sends an empty string.
            String ambil = "";
            if (selectedShipping.getMetode().equals("AMBIL DI APOTEK") && ambilDiApotekId != null) {
                ambil = AppUtils.getInstance().base64encode(ambilDiApotekId);
            }

            // PAKET always sends "express" or "regular", with express only when it is chosen and
            // its amount is above zero; other shipping methods send null.
            String paket = null;
            if (selectedShipping.getMetode().equals("PAKET")) {
                if (paketExpress && shippingExpress > 0) {
                    paket = "express";
                } else {
                    paket = "regular";
                }
            }

            // inputFieldAction calls this only after checking that both selections exist and that
            // shippingCost is zero or more.
            call = this.getApiService().postChoosePaymentData(
                    transaction.getOrderCode(),
                    selectedPayment.getMetode(),
                    selectedShipping.getMetode(),
                    AppUtils.getInstance().standardNumberFormat(shippingCost),
                    packingKayu, ambil, paket
            );
        } else {
            call = super.getCall(indicator);
        }
        return call;
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        super.doOnApiCallFail(indicator, message);
        // A failed GET leaves nothing to show, so the screen closes; a failed POST keeps it open
        // so the user can try again.
        if (indicator == INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA) {
            finish();
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA) {
            
            // All four sections must be present; otherwise an error message is shown and no
            // options are built.
            if (response.body().has("payment") && response.body().has("shipping")
                    && response.body().has("ohdodd") && response.body().has("shipping_cost")) {

                // A non-empty "block_cod" string becomes the note on COD and disables it in
                // loopPayment.
                if (response.body().has("block_cod") && !response.body().get("block_cod").getAsString().isEmpty()) {
                    disableCodFromBlockUser = response.body().get("block_cod").getAsString();
                }

                // When "cegah" is true, COD is blocked with a default message, which is replaced
                // by one with the formatted amount when "value" is above zero.
                if (response.body().has("cegahkarenamaxcod") && response.body().get("cegahkarenamaxcod").getAsJsonObject() != null) {
                    if (response.body().get("cegahkarenamaxcod").getAsJsonObject().has("cegah") && response.body().get("cegahkarenamaxcod").getAsJsonObject().get("cegah").getAsBoolean()) {
                        disableCodMessage = getString(R.string.transaction_max_pembelian_cod_message_default);
                        if (response.body().get("cegahkarenamaxcod").getAsJsonObject().has("value")) {
                            if (response.body().get("cegahkarenamaxcod").getAsJsonObject().get("value").getAsDouble() > 0) {
                                disableCodMessage = getString(R.string.transaction_max_pembelian_cod_message,
                                        AppUtils.getInstance().currencyFormat(response.body().get("cegahkarenamaxcod").getAsJsonObject().get("value").getAsDouble()));
                            }
                        }
                    }
                }

                // The same pattern follows for VA BCA, VA Mandiri, bank transfer and BCA transfer:
                // "cegah" sets the shared minimum-purchase message, and a positive "value" adds
                // the formatted amount.
                if (response.body().has("cegahkarenaminvabca") && response.body().get("cegahkarenaminvabca").getAsJsonObject() != null) {
                    if (response.body().get("cegahkarenaminvabca").getAsJsonObject().has("cegah") && response.body().get("cegahkarenaminvabca").getAsJsonObject().get("cegah").getAsBoolean()) {
                        disableVaBcaMessage = getString(R.string.transaction_min_pembelian_va_message);
                        if (response.body().get("cegahkarenaminvabca").getAsJsonObject().has("value")) {
                            if (response.body().get("cegahkarenaminvabca").getAsJsonObject().get("value").getAsDouble() > 0) {
                                disableVaBcaMessage = getString(R.string.transaction_min_pembelian_va_message,
                                        AppUtils.getInstance().currencyFormat(response.body().get("cegahkarenaminvabca").getAsJsonObject().get("value").getAsDouble()));
                            }
                        }
                    }
                }

                if (response.body().has("cegahkarenaminvamandiri") && response.body().get("cegahkarenaminvamandiri").getAsJsonObject() != null) {
                    if (response.body().get("cegahkarenaminvamandiri").getAsJsonObject().has("cegah") && response.body().get("cegahkarenaminvamandiri").getAsJsonObject().get("cegah").getAsBoolean()) {
                        disableVaMandiriMessage = getString(R.string.transaction_min_pembelian_va_message);
                        if (response.body().get("cegahkarenaminvamandiri").getAsJsonObject().has("value")) {
                            if (response.body().get("cegahkarenaminvamandiri").getAsJsonObject().get("value").getAsDouble() > 0) {
                                disableVaMandiriMessage = getString(R.string.transaction_min_pembelian_va_message,
                                        AppUtils.getInstance().currencyFormat(response.body().get("cegahkarenaminvamandiri").getAsJsonObject().get("value").getAsDouble()));
                            }
                        }
                    }
                }

                if (response.body().has("cegahkarenaminbanktransfer") && response.body().get("cegahkarenaminbanktransfer").getAsJsonObject() != null) {
                    if (response.body().get("cegahkarenaminbanktransfer").getAsJsonObject().has("cegah") && response.body().get("cegahkarenaminbanktransfer").getAsJsonObject().get("cegah").getAsBoolean()) {
                        disableBankTransferMessage = getString(R.string.transaction_min_pembelian_va_message);
                        if (response.body().get("cegahkarenaminbanktransfer").getAsJsonObject().has("value")) {
                            if (response.body().get("cegahkarenaminbanktransfer").getAsJsonObject().get("value").getAsDouble() > 0) {
                                disableBankTransferMessage = getString(R.string.transaction_min_pembelian_va_message,
                                        AppUtils.getInstance().currencyFormat(response.body().get("cegahkarenaminbanktransfer").getAsJsonObject().get("value").getAsDouble()));
                            }
                        }
                    }
                }

                if (response.body().has("cegahkarenamintransferbca") && response.body().get("cegahkarenamintransferbca").getAsJsonObject() != null) {
                    if (response.body().get("cegahkarenamintransferbca").getAsJsonObject().has("cegah") && response.body().get("cegahkarenamintransferbca").getAsJsonObject().get("cegah").getAsBoolean()) {
                        disableTransferBcaMessage = getString(R.string.transaction_min_pembelian_va_message);
                        if (response.body().get("cegahkarenamintransferbca").getAsJsonObject().has("value")) {
                            if (response.body().get("cegahkarenamintransferbca").getAsJsonObject().get("value").getAsDouble() > 0) {
                                disableTransferBcaMessage = getString(R.string.transaction_min_pembelian_va_message,
                                        AppUtils.getInstance().currencyFormat(response.body().get("cegahkarenamintransferbca").getAsJsonObject().get("value").getAsDouble()));
                            }
                        }
                    }
                }

                // The method lists come from the local database; the response's "payment" and
                // "shipping" keys are only checked for presence above.
                paymentList = this.getDbHelper().getPaymentMethodList();
                shippingList = this.getDbHelper().getShippingMethodList();

                responseOhdOdd = response.body().get("ohdodd").getAsJsonObject();
                responseShippingCost = response.body().get("shipping_cost").getAsJsonObject();

                // All conditions must hold, "success" equal to "1" and non-empty "data" and
                // "data_name", for the product names to be shown and PAKET to be held back.
                if (response.body().has("produktidakbisapaket") &&
                        response.body().get("produktidakbisapaket").getAsJsonObject().has("success") &&
                        response.body().get("produktidakbisapaket").getAsJsonObject().get("success").getAsString().equals("1") &&
                        response.body().get("produktidakbisapaket").getAsJsonObject().has("data") && !response.body().get("produktidakbisapaket").getAsJsonObject().get("data").getAsString().isEmpty() &&
                        response.body().get("produktidakbisapaket").getAsJsonObject().has("data_name") && !response.body().get("produktidakbisapaket").getAsJsonObject().get("data_name").getAsString().isEmpty()) {
                    produkTidakBisaPaket = response.body().get("produktidakbisapaket").getAsJsonObject().get("data_name").getAsString();
                    errorText.setText(getString(R.string.cart_product_tidak_bisa_paket, produkTidakBisaPaket));
                    LayoutUtils.getInstance().setVisibility(errorText, true);
                }

                // Reset before reading, so a response without "packing_kayu" means no packing cost
                // and packing disabled; when the object exists, "harga" must be present, and
                // "isBotol" equal to 1 enables the option.
                packingKayuCost = 0.0;
                if (response.body().has("packing_kayu")) {
                    JsonObject packingKayu = response.body().get("packing_kayu").getAsJsonObject();
                    packingKayuCost = packingKayu.get("harga").getAsDouble();
                    packingKayuEnabled = packingKayu.has("isBotol") && packingKayu.get("isBotol").getAsInt() == 1;
                }

                // Runs last because it needs paymentList, shippingList and the transaction set
                // above.
                setupLayout();

            } else {
                new MessageHelper(this)
                        .setMessage(getString(R.string.connection_error_message_json_falseformat))
                        .show();
            }
        } else if (indicator == INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA) {
            // RESULT_OK tells the caller that the choice was saved; SuccessPorter receives the
            // order, the two method codes, the express flag and a marker for this flow.
            setResult(RESULT_OK);
            Intent intent = new Intent(act(), SuccessPorter.class);
            intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
            intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", selectedPayment.getMetode());
            intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", selectedShipping.getMetode());
            intent.putExtra("EXTRA_PAKET_EXPRESS", paketExpress);
            intent.putExtra("INDICATOR_EXTRA_IS_CHOOSE_PAYMENT", true);

            // Only VA payments carry extra data. The VA code defaults to "-" and the expiry to
            // null, and the total falls back to the transaction's total unless "total_price" is
            // zero or more; 0 is accepted and -1 is ignored.
            if (selectedPayment.getMetode().equalsIgnoreCase("VA BCA")
                    || selectedPayment.getMetode().equalsIgnoreCase("VA MANDIRI")) {
                String vaCode = "-";
                if (response.body().has("va_code") && !response.body().get("va_code").isJsonNull()
                        && !response.body().get("va_code").getAsString().isEmpty()) {
                    vaCode = response.body().get("va_code").getAsString();
                }

                String expireDate = null;
                if (response.body().has("expire_date") && !response.body().get("expire_date").isJsonNull()
                        && !response.body().get("expire_date").getAsString().isEmpty()) {
                    expireDate = response.body().get("expire_date").getAsString();
                }

                Double totalPrice = transaction.getTotal();

                if (response.body().has("total_price") && !response.body().get("total_price").isJsonNull()) {
                    if (response.body().get("total_price").getAsDouble() >= 0) {
                        totalPrice = response.body().get("total_price").getAsDouble();
                    }
                }

                intent.putExtra("INDICATOR_EXTRA_VA_CODE", vaCode);
                intent.putExtra("INDICATOR_EXTRA_VA_EXPIRE_DATE", expireDate);
                intent.putExtra("INDICATOR_EXTRA_TOTAL_PRICE", totalPrice);
            }

            // Started for a result so that its return reaches onActivityResult, which closes this
            // screen.
            startActivityForResult(intent, INDICATOR_INTENT_SUCCESS_PORTER);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    public void setSelectedPaymentCategoryPosition(PaymentCategory paymentCategory) {

        // Switching to a different category that is also the last non-empty one scrolls to the
        // bottom after 100 ms so its opened list can be seen.
        if (selectedPaymentCategory == null || !selectedPaymentCategory.equals(paymentCategory)) {
            if (paymentCategory != null && lastPaymentCategoryIdentifier == paymentCategories.indexOf(paymentCategory)) {
                // scroll to bottom
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, scrollView.getBottom()+200);
                    }
                }, 100);
            }
        }

        // The previous category is collapsed first; choosing the same category again collapses it
        // and then opens it again.
        if (selectedPaymentCategory != null) {
            selectedPaymentCategory.getHeader().setSelected(false);
            selectedPaymentCategory.getRecycler().setVisibility(View.GONE);
            selectedPaymentCategory.getImageChevron().setBackgroundResource(R.drawable.chevron_down_layout);
        }
        // A null argument only collapses the current category and leaves nothing selected.
        selectedPaymentCategory = paymentCategory;
        if (selectedPaymentCategory != null) {

            if (selectedPaymentCategory.getHeader() != null) {
                selectedPaymentCategory.getHeader().setSelected(true);
                selectedPaymentCategory.getImageChevron().setBackgroundResource(R.drawable.chevron_up_layout);
            }
            if (selectedPaymentCategory.getRecycler() != null) {
                selectedPaymentCategory.getRecycler().setVisibility(View.VISIBLE);
            }

            // Opening a category selects its first payment, which also filters the shipping
            // options through setSelectedPaymentPosition.
            if (selectedPaymentCategory.getList() != null && selectedPaymentCategory.getList().size() >= 1) {

                // auto select first child
                setSelectedPaymentPosition(selectedPaymentCategory.getList().get(0));

            }

        }

    }

    public void setSelectedPaymentPosition(PaymentMethod paymentMethod) {

        // Matches by code against paymentList, and the last match wins; a code that is not found
        // or a method that is inactive changes nothing.
        PaymentMethod selectedPaymentMethod = null;
        for (PaymentMethod pm : paymentList) {
            if (pm.getMetode().equals(paymentMethod.getMetode())) {
                selectedPaymentMethod = pm;
            }
        }

        if (selectedPaymentMethod == null) {
            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: selected payment is null");
        } else if (selectedPaymentMethod.isActive()) {

            // Only one payment radio stays checked across categories because the previous one is
            // unchecked by hand.
            if (selectedPayment != null && selectedPayment.getRadio() != null) {
                selectedPayment.getRadio().setChecked(false);
            }
            selectedPayment = selectedPaymentMethod;
            selectedPayment.getRadio().setChecked(true);

            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: " + selectedPayment.getMetode());

            // A payment with status ALL enables every shipping method under key 2; otherwise only
            // its shipping list does. Key 1 comes from validateAfterCall, and isActive() on the
            // method gives the result read back in loopShipping.
            if (selectedPayment.getShippingStatus().equalsIgnoreCase(SHIPPING_ACTIVE_ALL)) {
                loopShipping(2, true, null);
            } else {
                loopShipping(2, false, Arrays.asList(selectedPayment.getShippingList()));
            }

            // Refreshes the pickup outlet text, which depends on whether COD is now the selected
            // payment.
            afterSetSelectedPaymentOrShipping();
        }

    }

    public void setSelectedShippingPosition(int position) {

        // Taps on inactive shipping options are ignored, so the current selection stays.
        if (shippingList.get(position).isActive()) {

            if (selectedShipping != null && selectedShipping.getLayout() != null) {
                selectedShipping.getLayout().setSelected(false);
                DebugUtils.getInstance().v(getTag(), "setSelectedShippingPosition: unchecked " + selectedShipping.getName());
            }

            selectedShipping = shippingList.get(position);
            if (selectedShipping.getLayout() != null) {
                selectedShipping.getLayout().setSelected(true);
            }

            DebugUtils.getInstance().v(getTag(), "setSelectedShippingPosition: " + selectedShipping.getName());

            // Ticking the box here sets off its listener, which disables express and checks
            // regular, so PAKET with packing always starts as regular.
            if (packingKayuEnabled && selectedShipping.getMetode().equals("PAKET")) {
                layoutPackingKayu.setVisibility(View.VISIBLE);
                checkboxPackingKayu.setChecked(true);
            } else {
                layoutPackingKayu.setVisibility(View.GONE);
            }

            if (selectedShipping.getMetode().equals("PAKET")){
                layoutPaketRegularExpress.setVisibility(View.VISIBLE);
            } else {
                layoutPaketRegularExpress.setVisibility(View.GONE);
            }

            if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {
                if (layoutAmbilDiApotek != null) {
                    layoutAmbilDiApotek.setVisibility(View.VISIBLE);
                }
            } else {
                if (layoutAmbilDiApotek != null) {
                    layoutAmbilDiApotek.setVisibility(View.GONE);
                }
            }

            // The phone notice is shown only for the two courier-delivery codes, UNDER ONE HOUR
            // and LANGSUNG.
            if (selectedShipping.getMetode().equals("UNDER ONE HOUR") || selectedShipping.getMetode().equals("LANGSUNG")) {
                phoneAlert.setVisibility(View.VISIBLE);
            } else {
                phoneAlert.setVisibility(View.GONE);
            }

            // Payments are filtered by the chosen shipping code with no separate list, so a
            // payment stays active only through its ALL status or its shipping list.
            loopPayment(false, selectedShipping.getMetode(), null);

            afterSetSelectedPaymentOrShipping();

        }

    }

    /**
     * For pickup, COD shows the outlet from "outlet_terdekat_ambil_co" and every other payment
     * shows the regular pickup outlet name; other shipping methods leave the text alone.
     */
    public void afterSetSelectedPaymentOrShipping() {
        if (selectedShipping != null && selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {
            if (selectedPayment != null && selectedPayment.getMetode().equals("COD")) {
                ambilDiApotekText.setText(ambilDiApotekCoName);
            } else {
                ambilDiApotekText.setText(ambilDiApotekName);
            }
        }
    }

    private void validateAfterCall(boolean ohd, boolean odd, boolean ambil, boolean produkTidakBisaPaket) {

        DebugUtils.getInstance().v("validate after call on ohd:"+ohd+"|odd:"+odd+"|ambil:"+ambil+"|paket:"+produkTidakBisaPaket);

        // Allowed codes in a fixed order; for example OHD, ODD and PAKET allowed without pickup
        // gives [UNDER ONE HOUR, LANGSUNG, PAKET].
        List<String> shippingList = new ArrayList<>();
        if (ohd) shippingList.add("UNDER ONE HOUR");
        if (ambil) shippingList.add("AMBIL DI APOTEK");
        if (odd) shippingList.add("LANGSUNG");
        if (produkTidakBisaPaket) shippingList.add("PAKET");

        loopShipping(1, false, shippingList);
    }

    /**
     * loopParent is the key under which each ShippingMethod records its state: 1 comes from the
     * server rules and 2 from the chosen payment.
     */
    private void loopShipping(int loopParent, boolean isAllActive, List<String> shippingActiveList) {

        // Both start true, so a list without those codes counts them as active for the COD check
        // below.
        boolean isOhdActive = true, isOddActive = true;

        for (ShippingMethod shipping : shippingList) {

            // With isAllActive false and a null list, every method is made inactive under this
            // key.
            boolean isActive = isAllActive || (shippingActiveList != null && shippingActiveList.contains(shipping.getMetode()));

            shipping.setActive(loopParent, isActive);

            shipping.setEnabled(act(), shipping.isActive());

            if (shipping.getMetode().equals("UNDER ONE HOUR")) {
                isOhdActive = shipping.isActive();
            } else if (shipping.getMetode().equals("LANGSUNG")) {
                isOddActive = shipping.isActive();
            }

            // A selected shipping that has just become inactive is cleared, so inputFieldAction
            // will ask for a new one.
            if (selectedShipping != null && selectedShipping.getMetode().equals(shipping.getMetode())) {
                if (!shipping.isActive()) {
                    if (selectedShipping.getLayout() != null) {
                        selectedShipping.getLayout().setSelected(false);
                    }
                    selectedShipping = null;
                }
            }

        }

        // Only for the server pass: when exactly one code is allowed it is selected automatically;
        // for example only PAKET selects PAKET, which also filters payments.
        if (loopParent == 1 && shippingActiveList != null && shippingActiveList.size() == 1) {
            for (int i = 0; i < shippingList.size(); i++) {
                ShippingMethod s = shippingList.get(i);
                if (s.getMetode().equals(shippingActiveList.get(0))) {
                    setSelectedShippingPosition(i);
                    break;
                }
            }
        }

        // The branch is empty when OHD or LANGSUNG is active and no COD limit message is set;
        // otherwise payments are filtered again with COD as the only listed code.
        if ((isOhdActive || isOddActive) &&
                (disableCodMessage == null || disableCodMessage.isEmpty()) &&
                (disableCodMessage == null || disableCodMessage.isEmpty())) {
            // do nothing
        } else {
            // In this pass every payment other than COD comes out active, and COD stays active
            // only through its ALL status or its shipping list; the disable messages still apply
            // afterwards.
            List<String> paymentList = new ArrayList<>();
            paymentList.add("COD");
            loopPayment(false, "", paymentList);
        }

    }

    private void loopPayment(boolean isAllActive, String shippingMethod, List<String> paymentActiveList) {

        boolean isCodActive = true;
        for (PaymentMethod payment : this.paymentList) {

            // When called from setSelectedShippingPosition the list is null, so for example a
            // payment limited to [PAKET] becomes inactive when LANGSUNG is chosen, and one with
            // ALL status stays active.
            boolean isActive = isAllActive || (paymentActiveList != null && !paymentActiveList.contains(payment.getMetode())) ||
                    payment.getShippingStatus().equalsIgnoreCase(SHIPPING_ACTIVE_ALL) ||
                    Arrays.asList(payment.getShippingList()).contains(shippingMethod);

            // Server rules override the computed state. COD checks the maximum-purchase message
            // before the user block, so only one note is set per payment.
            if (payment.getMetode().equals("COD") && disableCodMessage != null && !disableCodMessage.isEmpty()) {
                payment.setNote(disableCodMessage);
                isActive = false;
            } else if (payment.getMetode().equals("COD") && disableCodFromBlockUser != null && !disableCodFromBlockUser.isEmpty()) {
                payment.setNote(disableCodFromBlockUser);
                isActive = false;
            } else if (payment.getMetode().equals("VA BCA") && disableVaBcaMessage != null && !disableVaBcaMessage.isEmpty()) {
                payment.setNote(disableVaBcaMessage);
                isActive = false;
            } else if (payment.getMetode().equals("VA MANDIRI") && disableVaMandiriMessage != null && !disableVaMandiriMessage.isEmpty()) {
                payment.setNote(disableVaMandiriMessage);
                isActive = false;
            } else if (payment.getMetode().equals("BANK TRANSFER") && disableBankTransferMessage != null && !disableBankTransferMessage.isEmpty()) {
                payment.setNote(disableBankTransferMessage);
                isActive = false;
            } else if (payment.getMetode().equals("TRANSFER BCA") && disableTransferBcaMessage != null && !disableTransferBcaMessage.isEmpty()) {
                payment.setNote(disableTransferBcaMessage);
                isActive = false;
            }

            payment.setActive(isActive);

            payment.setEnabled(act(), payment.isActive());

            if (payment.getMetode().equals("COD")) {
                isCodActive = payment.isActive();
            }

            // An inactive selected payment is unchecked and cleared, so the user has to pick again
            // before posting.
            if (selectedPayment != null && selectedPayment.getMetode().equals(payment.getMetode())) {
                if (!payment.isActive()) {
                    if (selectedPayment.getRadio() != null) {
                        selectedPayment.getRadio().setChecked(false);
                    }
                    selectedPayment = null;
                }
            }

        }

    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();

        String message = "";

        // Payment is checked before shipping, so only the first missing selection is reported.
        if (selectedPayment == null) {
            message = getString(R.string.checkout_payment_shipping_payment_required);
        } else if (selectedShipping == null) {
            message = getString(R.string.checkout_payment_shipping_shipping_required);
        }

        if (message.isEmpty() && message.equals("")) {

            // -1 marks a cost that was not found. PAKET uses the express amount when express is
            // chosen and priced; for example PAKET=20000 with express 35000 gives 35000, and with
            // express at 0 it gives 20000. Express also needs a PAKET entry in the map.
            shippingCost = -1;
            if (shippingCostMap.containsKey(selectedShipping.getMetode())) {
                if (selectedShipping.getMetode().equals("PAKET")){
                    if (paketExpress && shippingExpress > 0){

                        shippingCost = shippingExpress;
                    } else {
                        shippingCost = shippingCostMap.get(selectedShipping.getMetode());
                    }
                } else {
                    shippingCost = shippingCostMap.get(selectedShipping.getMetode());
                }
            }

            // A cost of zero is valid, as for pickup at 0.0; only the -1 marker blocks the POST.
            if (shippingCost >= 0) {
                setProgressDialog(INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA, getString(R.string.choose_payment_loading_post));
                initApiCall(INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA);
            } else {
                DebugUtils.getInstance().v(getTag(), "inputFieldAction: shipping cost invalid");
                new MessageHelper(this).setMessage("Biaya pengiriman tidak valid").show();
            }

        } else {
            new MessageHelper(this).setMessage(message).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from SuccessPorter, including a cancel, closes this screen, because the
        // RESULT_OK for the caller was already set after the POST.
        if (requestCode == INDICATOR_INTENT_SUCCESS_PORTER) {
            finish();
        }
    }

    public void onRadioButtonPaketClicked(View view) {

        // Only the radio button that became checked updates paketExpress; getCall and
        // inputFieldAction read it later.
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.radio_paket_express:
                if (checked) {
                    paketExpress = true;
                }
                break;
            case R.id.radio_paket_regular:
                if (checked) {
                    paketExpress = false;
                }
                break;
        }
    }

}
