/*
 * Runs the payment-method step of checkout. It builds grouped, expandable payment categories from
 * the locally stored method list. It then asks the server for each method's availability, promo
 * shipping and admin fee, plus the point balance and voucher, and keeps a price summary in step
 * with the user's choices. In a new checkout, the chosen method and all incoming checkout extras
 * go on to CheckoutConfirmActivity. When an order code arrives instead, the screen changes that
 * order's payment with a POST and then opens SuccessPorter. calculateSummary derives the displayed
 * total and may swap selectedPayment for the COD method when points cover everything, so every
 * change to points, voucher, subtotal or selection calls it again.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.PaymentCategory;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.ShippingRetrievalMethod;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.checkout.confirm.CheckoutConfirmActivity;
import com.dev.obat24.transaction.checkout.confirm.CheckoutConfirmSummaryRecyclerAdapter;
import com.dev.obat24.transaction.success.SuccessPorter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * All state lives in instance fields shared by the view callbacks and the API callbacks.
 * selectedPayment, oldPayment and the point flags are rewritten by calculateSummary as well as by
 * user taps, so read them only after that method has run.
 */
public class CheckoutPaymentShippingActivity extends ApiSupportedActivity {
    /**
     * Tag used by the DebugUtils log lines in this activity.
     */
    @Override
    public String getTag() {
        return "CheckoutPaymentShippingActivity";
    }

    /**
     * Intent extra keys read in onCreate and written again when forwarding to
     * CheckoutConfirmActivity; the order-code key is also passed on to SuccessPorter.
     */
    public static final String INDICATOR_EXTRA_CHECKOUT_ACCOUNT = "INDICATOR_EXTRA_CHECKOUT_ACCOUNT";
    public static final String INDICATOR_EXTRA_CHECKOUT_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME";
    public static final String INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE = "INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE";
    public static final String INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE = "INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE";
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED = "INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING = "INDICATOR_EXTRA_CHECKOUT_SHIPPING";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL = "INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST = "INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST";
    public static final String INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU = "INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU";
    public static final String INDICATOR_EXTRA_RESEP_IMAGE_PATH = "INDICATOR_EXTRA_RESEP_IMAGE_PATH";
    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public static final String INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS = "INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI = "INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI";
    public static final String INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO = "INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO";

    /**
     * Identifiers of the three API calls dispatched by getCall and doOnApiCallSuccess; the value 4
     * is instead the request code for SuccessPorter, checked in onActivityResult.
     */
    private static final int INDICATOR_CALL_CHECKOUT_PAYMENT = 1;
    private static final int INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA = 2;
    private static final int INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA = 3;
    private static final int INDICATOR_INTENT_SUCCESS_PORTER = 4;

    /**
     * Server message from "blockcod"; when set, it takes priority over the other reasons shown on
     * tapping the disabled COD category.
     */
    String disableBlockUserCOD;
    /**
     * Built from "cegahkarenamaxcod" with the formatted limit; stays null when the server gives no
     * positive limit.
     */
    String disableMaxCodMessage = null;
    int codPosition;
    /**
     * Recomputed on every calculateSummary pass: true only when the box is checked and the balance
     * exceeds 100. Forwarded to the confirm step.
     */
    boolean checkoutK24KlikPoint = true;
    /**
     * True when an order code came in, meaning an existing order's payment is being changed
     * instead of a new checkout.
     */
    boolean isChoosePayment = false;
    double k24klikPointBalance = 0;
    /**
     * Lower bound for the bank-transfer and VA methods in inputFieldAction, also forwarded to the
     * confirm step.
     */
    double minimalBankTransfer = 10000;
    double shippingCost = -1.0; // -1 when not known
    /**
     * Separate shipping price for COD, -1 until the server sends "shippingcod"; used in the
     * summary and forwarded only when COD is chosen.
     */
    double shippingCostCOD = -1.0;
    /**
     * Cache of the last getSubtotal result; inputFieldAction reads it directly instead of calling
     * getSubtotal.
     */
    double subtotal = 0;
    /**
     * Server subtotal; once set it replaces the sum of cart lines in getSubtotal.
     */
    Double subtotalOverride;
    double checkoutPackingKayu;
    Account checkoutAccount;
    /**
     * With voucherType "nominal" this is an amount; any other type treats it as a percentage of
     * the subtotal.
     */
    double voucherValue = 0.0;
    String voucherType;
    CheckoutAddress checkoutAddress;
    CheckoutCarts checkoutCarts;
    String checkoutDeliverySource;
    String checkoutDeliverySourceType;
    String checkoutAmbilDiApotekId;
    String checkoutAmbilDiApotekAddress;
    String checkoutAmbilDiApotekName;
    int checkoutIsNewAddress;
    int checkoutIsUnregistered;
    int checkoutPaketExpress;
    String resepImagePath;
    String checkoutWaktuEstimasi;
    boolean forcePriceWithoutPromo = false;
    int lastPaymentCategoryIdentifier = 0;
    ShippingMethod checkoutShipping;
    ShippingRetrievalMethod checkoutShippingRetrieval;
    PaymentCategory selectedPaymentCategory = null;
    /**
     * selectedPayment is what the summary and the next step use. oldPayment remembers the user's
     * own last pick so it can be restored when full-point payment is switched off. paymentPoint is
     * the method whose metode is "COD", substituted when points cover the whole total.
     */
    PaymentMethod selectedPayment = null;
    PaymentMethod oldPayment = null;
    PaymentMethod paymentPoint = null;
    /**
     * Loaded from the local database in onCreate, filtered there, then updated in place with the
     * server's flags; each method is added to exactly one PaymentCategory.
     */
    List<PaymentMethod> paymentList;
    List<PaymentCategory> paymentCategories = new ArrayList<>();
    CheckBox checkBoxK24KlikPoint;
    RelativeLayout layoutDefault;
    LinearLayout layoutK24KlikPoint;
    LinearLayout layoutPayment;
    NestedScrollView scrollView;
    RecyclerView summaryRecycler;
    TextView textK24KlikPoint;
    TextView textK24KlikPointFull;
    TextView textTotal;
    String orderCode;
    View viewK24KlikPoint;
    /**
     * True when calculateSummary found that points pay the whole total; forwarded to the confirm
     * step and used to pick which shipping cost is sent.
     */
    boolean useK24KlikPointFull;

    /**
     * Wraps the base context so that Calligraphy can apply its font settings to the views of this
     * activity.
     */
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * Reads the checkout extras, builds the payment category views from the stored method list,
     * draws a first summary and starts the server call for the current mode. An incomplete intent
     * finishes the activity at once.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_payment_shipping_activity);
        DebugUtils.getInstance().v("onCreate: CheckoutPaymentShippingActivity");

        // Logs a checkout event to Firebase Analytics and through MoEHelper each time onCreate
        // runs, recreation included.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("checkout",bundle);

        PayloadBuilder properties = new PayloadBuilder();
        MoEHelper helper = MoEHelper.getInstance(this);
        helper.trackEvent("Checkout", properties.build());

        // An order code alone is enough to enter choose-payment mode, even without the cart,
        // account and address extras checked below.
        if (getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)) {
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            isChoosePayment = true;
        }

        // A new checkout needs all five extras. In choose-payment mode they may be absent, so the
        // fields read below can be null or -1, and code using them, such as getSubtotal, must
        // tolerate that.
        if (
                (
                        getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class)
                        && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, int.class)
                        && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT, Parcelable.class)
                        && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, int.class)
                        && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, Parcelable.class)
                ) || isChoosePayment
        ) {
            // Optional extras read below fall back to null, -1 or 0 when absent.
            checkoutAccount = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
            checkoutAddress = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS);
            checkoutAmbilDiApotekAddress = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS);
            checkoutAmbilDiApotekId = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK);
            checkoutAmbilDiApotekName = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME);
            checkoutDeliverySource = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE);
            checkoutDeliverySourceType = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE);
            checkoutCarts = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);
            // -1 is the default when an int extra is missing; checkoutPaketExpress is compared
            // with 1 to tell express from regular shipping.
            checkoutIsNewAddress = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, -1);
            checkoutIsUnregistered = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, -1);
            checkoutShipping = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING);
            checkoutShippingRetrieval = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL);
            shippingCost = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, -1);
            checkoutPackingKayu = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, 0);
            checkoutPaketExpress = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS, -1);

            if (getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH, String.class))
                resepImagePath = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH);

            // An empty path is turned into null so later checks only need to test for null before
            // forwarding it.
            if (resepImagePath != null && resepImagePath.isEmpty())
                resepImagePath = null;

            if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI, String.class)) {
                checkoutWaktuEstimasi = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI);
            }

            // The boolean that getIntentExtra returns for this key is stored directly; no separate
            // read of the extra follows.
            forcePriceWithoutPromo = getIntentExtra(INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO, Boolean.class);

            initToolbar
                    (
                            (Toolbar) findViewById(R.id.checkout_payment_shipping_activity_toolbar),
                            getString(R.string.checkout_step_2)
                    );

            Button button = (Button) findViewById(R.id.checkout_payment_shipping_button);
            checkBoxK24KlikPoint = (CheckBox) findViewById(R.id.checkout_payment_shipping_activity_checkbox_k24klikpoint);
            layoutDefault = (RelativeLayout) findViewById(R.id.checkout_payment_shipping_activity_layout_default);
            layoutK24KlikPoint = (LinearLayout) findViewById(R.id.checkout_payment_shipping_activity_k24klikpoint_layout);
            layoutPayment = (LinearLayout) findViewById(R.id.checkout_payment_shipping_activity_payment_layout);
            scrollView = (NestedScrollView) findViewById(R.id.checkout_payment_shipping_activity_scroll);
            summaryRecycler = (RecyclerView) findViewById(R.id.checkout_address_activity_summary_recycler);
            textK24KlikPoint = (TextView) findViewById(R.id.checkout_payment_shipping_activity_text_k24klikpoint);
            textK24KlikPointFull = (TextView) findViewById(R.id.checkout_payment_shipping_activity_text_k24klikpoint_full);
            textTotal = (TextView) findViewById(R.id.checkout_payment_shipping_activity_text_total);
            viewK24KlikPoint = findViewById(R.id.checkout_payment_shipping_activity_view_k24klikpoint);

            // Server data in doOnApiCallSuccess only updates entries already in this list and
            // never adds new ones.
            paymentList = getDbHelper().getPaymentMethodList();

            // A checkout without an account hides the point row and its divider from the start.
            if (checkoutAccount == null) {
                layoutK24KlikPoint.setVisibility(View.GONE);
                viewK24KlikPoint.setVisibility(View.GONE);
            }

            // Iterator.remove is used because removing from paymentList inside a for-each would
            // throw ConcurrentModificationException. Four methods are always dropped; in
            // choose-payment mode the two in the inner test are dropped as well.
            Iterator<PaymentMethod> iterator = paymentList.iterator();
            while (iterator.hasNext()) {
                PaymentMethod paymentMethod = iterator.next();

                if (
                        paymentMethod.getMetode().equalsIgnoreCase("FASAPAY")
                                || paymentMethod.getMetode().equalsIgnoreCase("MUAMALAT")
                                || paymentMethod.getMetode().equalsIgnoreCase("PERMATANET")
                                || paymentMethod.getMetode().equalsIgnoreCase("CIMB CLICK")
                                || (
                                isChoosePayment
                                        && (
                                                paymentMethod.getMetode().equalsIgnoreCase("GOPAY")
                                                        || paymentMethod.getMetode().equalsIgnoreCase("DANA")
                                        )
                        )
                        ) {
                    iterator.remove();
                }
            }

            // Groups the remaining methods by category text in first-seen order, using a linear
            // search over the categories built so far.
            for (PaymentMethod paymentMethod : paymentList) {

                // If several methods had metode "COD", the last one would win; paymentPoint stays
                // null when none exists.
                if (paymentMethod.getMetode().equals("COD")) {
                    paymentPoint = paymentMethod;
                }


                // Methods with no category go under "Lainnya", so every method lands in some
                // group.
                if (paymentMethod.getCategory() == null || paymentMethod.getCategory().isEmpty()) {
                    paymentMethod.setCategory("Lainnya");
                }

                boolean listExist = false;
                for (PaymentCategory paymentCategory : paymentCategories) {
                    if (paymentCategory.getHeaderText().equals(paymentMethod.getCategory())) {
                        paymentCategory.addToList(paymentMethod);
                        listExist = true;
                        break;
                    }
                }

                if (listExist == false) {
                    PaymentCategory paymentCategory = new PaymentCategory();
                    paymentCategory.setHeaderText(paymentMethod.getCategory());
                    paymentCategory.addToList(paymentMethod);
                    paymentCategories.add(paymentCategory);
                }


            }

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.checkout_payment_shipping_activity_payment_linear);
            int i = 0;


            // One inflated block per category, added to the container in list order. Header,
            // recycler and chevron are kept on the category for later expand, collapse and disable
            // handling.
            for (final PaymentCategory paymentCategory : paymentCategories) {
                View view = getLayoutInflater().inflate(R.layout.checkout_payment_category_layout, linearLayout, false);
                linearLayout.addView(view);

                TextView textHeaderCategory = (TextView) view.findViewById(R.id.checkout_payment_category_header_text);
                ImageView imageChevron = (ImageView) view.findViewById(R.id.checkout_payment_category_chevron);

                // A count is appended only for groups of two or more; three methods give the
                // header text followed by " (3)".
                if (paymentCategory.getList().size() > 1) {
                    textHeaderCategory.setText(paymentCategory.getHeaderText() + " (" + paymentCategory.getList().size() + ")");
                } else {
                    textHeaderCategory.setText(paymentCategory.getHeaderText());
                }

                View header = view.findViewById(R.id.checkout_payment_category_header);
                RecyclerView recycler = (RecyclerView) view.findViewById(R.id.checkout_payment_category_recycler);

                // Categories built above always hold at least one method, since each is created
                // while adding one.
                if (paymentCategory.getList() != null && paymentCategory.getList().size() > 0) {
                    recycler.setLayoutManager(new LinearLayoutManager(act()));
                    recycler.setHasFixedSize(true);
                    recycler.setAdapter(new CheckoutRecyclerPayment(
                            CheckoutPaymentShippingActivity.this,
                            paymentCategory.getList()
                    ));
                    // Tapping a header expands it and auto-selects its first method through
                    // setSelectedPaymentCategoryPosition.
                    header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSelectedPaymentCategoryPosition(paymentCategory);
                        }
                    });
                    header.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.VISIBLE);
                    lastPaymentCategoryIdentifier = header.getId();
                } else {
                    header.setVisibility(View.GONE);
                    recycler.setVisibility(View.GONE);
                }

                paymentCategory
                        .setHeader(header)
                        .setHeaderTextView(textHeaderCategory)
                        .setRecycler(recycler)
                        .setImageChevron(imageChevron);

                if (paymentCategory.getHeaderText().equalsIgnoreCase("bayar di tempat")) {
                    codPosition = i;
                }

                i++;
            }

            // The first summary uses only intent data: shipping from the extra, with no voucher,
            // points or server subtotal. doOnApiCallSuccess redraws it when that data arrives.
            summaryRecycler.setLayoutManager(new LinearLayoutManager(act()));
            summaryRecycler.setHasFixedSize(true);
            calculateSummary();

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputFieldAction();
                }
            });

            // Choose-payment mode hides points, relabels the button and loads the order's payment
            // options. A new checkout instead posts the cart to get them. Both calls are marked
            // reloadable and share the same loading text.
            if (isChoosePayment) {
                layoutK24KlikPoint.setVisibility(View.GONE);
                button.setText("Ubah Metode");

                setProgressDialog(INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA, getString(R.string.checkout_payment_shipping_loading_text_ohd_odd));
                setCallAllowReload(INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA, true);
                initApiCall(INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA);
            } else {
                setProgressDialog(INDICATOR_CALL_CHECKOUT_PAYMENT, getString(R.string.checkout_payment_shipping_loading_text_ohd_odd));
                setCallAllowReload(INDICATOR_CALL_CHECKOUT_PAYMENT, true);
                initApiCall(INDICATOR_CALL_CHECKOUT_PAYMENT);
            }


        } else {
            // Without the required extras the screen cannot price anything, so it closes.
            DebugUtils.getInstance().v(getTag(), "onCreate: holder invalid, dumping activity");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the page visit each time the screen returns to the foreground.
        AppUtils.getInstance().addTrackingPage(act(), "Pembayaran");
    }

    /**
     * Returns the server subtotal when one was received, otherwise the sum of the cart lines, and
     * 0 when neither exists. As a side effect the result is also stored in subtotal.
     */
    public double getSubtotal() {
        double value = 0;

        if (subtotalOverride != null) {
            value = subtotalOverride;
        } else if (checkoutCarts != null) {

            for (Cart cart : checkoutCarts.getCartList()) {
                value += cart.getSubtotal();
            }

        }

        subtotal = value;

        return value;
    }

    /**
     * Rebuilds the price summary rows and the total from current state, and decides how many
     * points to use. It runs after every change that affects the price, and it can also change
     * selectedPayment and hide or show the payment list.
     */
    private void calculateSummary() {
        String shipping = getString(R.string.transaction_pengiriman_handled);

        // Until a shipping cost is known (-1), the shipping row shows a fixed text instead of an
        // amount.
        if (shippingCost >= 0)
            shipping = AppUtils.getInstance().summaryDoubleToString(shippingCost, false, true, true);

        double discount = 0;
        // Example: a 10 percent voucher on a 50000 subtotal gives round(0.10 × 50000) = 5000; a
        // "nominal" voucher of 5000 gives the same discount directly.
        if (voucherType != null && voucherValue > 0) {
            if (voucherType.equals("nominal"))
                discount = voucherValue;
            else
                discount = Math.round((voucherValue / 100) * getSubtotal());
        }


        double total = getSubtotal();

        if (shippingCost >= 0) {
            total += shippingCost;
        }

        // A zero packing cost adds nothing, so this only matters for positive values.
        if (checkoutPackingKayu >= 0) {
            total += checkoutPackingKayu;
        }

        total -= discount;

        useK24KlikPointFull = false;
        double useK24 = 0;

        // Points only count when the balance is above 100, the same threshold that hides the point
        // row in doOnApiCallSuccess.
        if (checkBoxK24KlikPoint.isChecked() && k24klikPointBalance > 100)
            checkoutK24KlikPoint = true;
        else
            checkoutK24KlikPoint = false;

        if (checkoutK24KlikPoint) {
            // With COD and a balance below the total, points may pay only the part without
            // shipping. Example: total 55000 with 10000 shipping and a balance of 50000 gives
            // 50000 >= 45000, so 45000 points are used and 10000 remain. A balance reaching the
            // full total takes the else branch and covers everything.
            if (selectedPayment != null && selectedPayment.getMetode().equals("COD") && k24klikPointBalance < total) {
                if (k24klikPointBalance >= (total - (shippingCost == -1 ? 0 : shippingCost)))
                    useK24 = total - (shippingCost == -1 ? 0 : shippingCost);
                else
                    useK24 = k24klikPointBalance - AppUtils.getInstance().mod(k24klikPointBalance, 100);
            } else {
                if (k24klikPointBalance >= total) {
                    useK24 = total;
                } else {
                    useK24 = k24klikPointBalance - AppUtils.getInstance().mod(k24klikPointBalance, 100);
                }
            }

            // Full coverage switches the selection to the COD method and hides the method list, so
            // no other method can be picked while points are on.
            useK24KlikPointFull = (total - useK24) == 0;

            if (useK24KlikPointFull) {
                selectedPayment = paymentPoint;
                layoutPayment.setVisibility(View.GONE);
            }
        } else {
            // Unchecking points restores the user's last manual pick, because full coverage
            // overwrote selectedPayment with paymentPoint.
            if (oldPayment != null) {
                selectedPayment = oldPayment;
            } else {
                selectedPayment = null;
            }

            if (layoutPayment.getVisibility() == View.GONE) {
                layoutPayment.setVisibility(View.VISIBLE);
            }
        }

        // The full-point notice shows exactly when the payment list is hidden.
        if (layoutPayment.getVisibility() == View.VISIBLE) {
            textK24KlikPointFull.setVisibility(View.GONE);
        } else {
            textK24KlikPointFull.setVisibility(View.VISIBLE);
        }

        List<String[]> summaryList = new ArrayList<>();

        summaryList.add(new String[]{
                getString(R.string.transaction_subtotal),
                AppUtils.getInstance().summaryDoubleToString(getSubtotal()),
                ""
        });

        if (voucherType != null && voucherValue > 0) {
            summaryList.add(new String[]
                    {
                            getString(R.string.transaction_voucher),
                            AppUtils.getInstance().summaryDoubleToString(discount, true),
                            ""
                    });
        }

        // The shipping row depends on the method: the current selection, or the remembered pick
        // when none is selected.
        PaymentMethod payment = null;

        if (selectedPayment != null) {
            payment = selectedPayment;
        } else {
            if (oldPayment != null)
                payment = oldPayment;
        }

        if (payment != null) {
            // Branches are tried in this order: full-point COD, regular promo, express promo,
            // server COD price, then the plain shipping row. Each of the first four recomputes the
            // total from subtotal, discount and packing, so its own shipping figure replaces the
            // one added above.
            if (payment.getMetode().equals("COD") && useK24KlikPointFull) {
                total = getSubtotal() - discount;

                if (shippingCost >= 0) {
                    total += shippingCost;
                }

                if (checkoutPackingKayu >= 0) {
                    total += checkoutPackingKayu;
                }

                summaryList.add(new String[]
                        {
                                getString(R.string.transaction_pengiriman),
                                AppUtils.getInstance().summaryDoubleToString(shippingCost),
                                ""
                        });
            } else if (payment.getPromoShipping() != null && checkoutPaketExpress != 1) { // cek promo shipping reguler
                total = getSubtotal() - discount;

                if (payment.getPromoShipping() >= 0) {
                    total += payment.getPromoShipping();
                }

                if (checkoutPackingKayu >= 0) {
                    total += checkoutPackingKayu;
                }

                //if fixed price
                if (payment.isFixPrice()) {
                    summaryList.add(new String[]
                            {
                                    getString(R.string.transaction_pengiriman),
                                    AppUtils.getInstance().summaryDoubleToString(payment.getPromoShipping()),
                                    ""
                            });
                } else {
                    // Without a fixed price the normal cost is shown with the strike-through
                    // marker in the third element, read by CheckoutConfirmSummaryRecyclerAdapter,
                    // and the promo price follows on an unlabelled row.
                    summaryList.add(new String[]
                            {
                                    getString(R.string.transaction_pengiriman),
                                    shipping,
                                    "TRANSACTION_SUMMARY_STRIKE_TROUGH"
                            });

                    summaryList.add(
                            new String[]{
                                    "",
                                    AppUtils.getInstance().summaryDoubleToString(payment.getPromoShipping(), false, true),
                                    ""
                            }
                    );
                }
            } else if (payment.getPromoShippingExspress() != null && checkoutPaketExpress == 1) { // cek promo shipping express
                // Same as the regular promo branch, but for express shipping (checkoutPaketExpress
                // == 1), using the express promo field.
                total = getSubtotal() - discount;

                if (payment.getPromoShippingExspress() >= 0) {
                    total += payment.getPromoShippingExspress();
                }

                if (checkoutPackingKayu >= 0) {
                    total += checkoutPackingKayu;
                }

                //if fixed price
                if (payment.isFixPrice()) {
                    summaryList.add(new String[]
                            {
                                    getString(R.string.transaction_pengiriman),
                                    AppUtils.getInstance().summaryDoubleToString(payment.getPromoShippingExspress()),
                                    ""
                            });
                } else {
                    summaryList.add(new String[]
                            {
                                    getString(R.string.transaction_pengiriman),
                                    shipping,
                                    "TRANSACTION_SUMMARY_STRIKE_TROUGH"
                            });

                    summaryList.add(
                            new String[]{
                                    "",
                                    AppUtils.getInstance().summaryDoubleToString(payment.getPromoShippingExspress()),
                                    ""
                            }
                    );
                }
            } else if (shippingCostCOD >= 0 && payment.getMetode().equals("COD")) {
                total = getSubtotal() - discount;

                if (shippingCostCOD >= 0) {
                    total += shippingCostCOD;
                }

                if (checkoutPackingKayu >= 0) {
                    total += checkoutPackingKayu;
                }

                summaryList.add(new String[]
                        {
                                getString(R.string.transaction_pengiriman),
                                AppUtils.getInstance().summaryDoubleToString(shippingCostCOD),
                                ""
                        });
            } else {
                summaryList.add(
                        new String[]{
                                getString(R.string.transaction_pengiriman),
                                shipping,
                                ""
                        }
                );
            }
        } else {
            summaryList.add(
                    new String[]{
                            getString(R.string.transaction_pengiriman),
                            shipping,
                            ""
                    }
            );
        }

        // The packing row appears only for a positive cost.
        if (checkoutPackingKayu > 0) {
            summaryList.add(
                    new String[]{
                            getString(R.string.transaction_packing_kayu),
                            AppUtils.getInstance().summaryDoubleToString(checkoutPackingKayu, false, true, true),
                            ""
                    }
            );
        }

        // Points are subtracted before the admin fee, so a percentage fee below is worked out on
        // the amount left after points.
        if (checkoutK24KlikPoint && useK24 > 0) {
            summaryList.add(new String[]
                    {
                            getString(R.string.transaction_menggunakan_k24klik_point),
                            AppUtils.getInstance().summaryDoubleToString(useK24, true),
                            ""
                    });
            total -= useK24;
        }

        // if biaya admin ada
        if (payment != null && payment.biayaAdminData != null && payment.biayaAdminData.value != null && payment.biayaAdminData.value > 0) {
            Double biayaAdmin = null;

            if (payment.biayaAdminData.type.equals("nominal")) {
                biayaAdmin = payment.biayaAdminData.value;

                summaryList.add(new String[]
                        {
                                "Biaya Admin",
                                AppUtils.getInstance().summaryDoubleToString(biayaAdmin),
                                ""
                        });
            } else if (payment.biayaAdminData.type.equals("persen")) {
                biayaAdmin = (Math.ceil((payment.biayaAdminData.value * total) / 100)) * 100;
                summaryList.add(new String[]
                        {
                                "Biaya Admin (estimasi)",
                                AppUtils.getInstance().summaryDoubleToString(biayaAdmin),
                                ""
                        });
            }

            if (biayaAdmin != null) {
                total = total + biayaAdmin;
            }
        }

        // A new adapter is set on every call, so the summary list always reflects the latest
        // state.
        textTotal.setText(AppUtils.getInstance().summaryDoubleToString(total, false, true));
        summaryRecycler.setAdapter(new CheckoutConfirmSummaryRecyclerAdapter(act(), summaryList, false));
    }

    /**
     * Called from the point row and checkbox taps. A checked box with a zero balance is unchecked
     * instead of recalculated, and setChecked does not fire the click listeners, so no summary
     * pass follows that uncheck.
     */
    private void refreshK24KlikPoint() {
        if (checkBoxK24KlikPoint.isChecked() && k24klikPointBalance == 0) {
            checkBoxK24KlikPoint.setChecked(false);
        } else {
            calculateSummary();
        }
    }

    /**
     * Collapses the previous category (deselects its header, hides its recycler, restores its
     * chevron), expands the new one and selects its first method. Passing null only collapses.
     */
    public void setSelectedPaymentCategoryPosition(PaymentCategory category) {
        if (selectedPaymentCategory != null) {
            selectedPaymentCategory.getHeader().setSelected(false);
            selectedPaymentCategory.getRecycler().setVisibility(View.GONE);
            selectedPaymentCategory.getImageChevron().setBackgroundResource(R.drawable.chevron_down_layout);
        }

        selectedPaymentCategory = category;

        if (selectedPaymentCategory != null) {
            if (selectedPaymentCategory.getHeader() != null) {
                selectedPaymentCategory.getHeader().setSelected(true);
                selectedPaymentCategory.getImageChevron().setBackgroundResource(0);
            }

            if (selectedPaymentCategory.getRecycler() != null) {
                selectedPaymentCategory.getRecycler().setVisibility(View.VISIBLE);
            }

            if (selectedPaymentCategory.getList() != null && selectedPaymentCategory.getList().size() >= 1) {
                setSelectedPaymentPosition(selectedPaymentCategory.getList().get(0));
            }
        }
    }

    /**
     * Looks the method up by metode in paymentList, so the adapter's instance and the list's need
     * not be the same object; with duplicates the last match wins. Inactive methods are ignored
     * and leave the current selection unchanged.
     */
    public void setSelectedPaymentPosition(PaymentMethod method) {
        PaymentMethod sp = null;

        for (PaymentMethod pm : paymentList)
            if (pm.getMetode().equals(method.getMetode()))
                sp = pm;

        if (sp == null) {
            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: selected payment is null");
        } else if (sp.isActive()) {
            if (selectedPayment != null && selectedPayment.getRadio() != null) {
                selectedPayment.getRadio().setChecked(false);
            }

            // Both fields are set so that a later point toggle in calculateSummary can restore
            // this pick.
            selectedPayment = sp;
            oldPayment = sp;

            if (selectedPayment.getRadio() != null) {
                selectedPayment.getRadio().setChecked(true);
            }

            calculateSummary();
            // The choice is stored in Holder; doOnApiCallSuccess reads it back by metode to
            // restore the selection when no "last_payment" is sent.
            Holder.getInstance().setCheckoutPayment(selectedPayment);
            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: " + selectedPayment.getMetode());
        }
    }

    /**
     * Applies each method's active flag to its view and drops the selection if that method became
     * inactive. For the "bayar di tempat" group it then greys out the header when the first method
     * is an inactive "COD". Must run after the server flags are merged.
     */
    public void updatePayment() {
        for (int i = 0; i < paymentList.size(); i++) {
            paymentList.get(i).setEnabled(act(), paymentList.get(i).isActive());

            if (selectedPayment != null && selectedPayment.getMetode().equals(paymentList.get(i).getMetode())) {
                if (paymentList.get(i).isActive() != true) {
                    if (selectedPayment.getRadio() != null) {
                        selectedPayment.getRadio().setChecked(false);
                    }

                    selectedPayment = null;
                    Holder.getInstance().setCheckoutPayment(selectedPayment);
                }
            }
        }

        for (PaymentCategory category : paymentCategories) {
            if (category.getHeaderText().equalsIgnoreCase("bayar di tempat")) {
                // Only the first method of the group is checked, and the loop stops at the first
                // matching group.
                boolean gambar = category.getList().get(0).isActive();
                String s = category.getList().get(0).getMetode();
                View view = category.getHeader();
                ImageView imageView = category.getImageChevron();
                if (s.equals("COD") && gambar != true) {
                    view.setBackgroundResource(R.drawable.payment_category_disabled);
                    imageView.setBackgroundResource(0);

                    // The new listener replaces the expand handler set in onCreate, so the
                    // disabled group shows a reason instead of opening. Reasons are chosen in
                    // order: the server block text, the fixed text for "PAKET" shipping, then the
                    // maximum COD text.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (disableBlockUserCOD != null && !disableBlockUserCOD.isEmpty()) {
                                new MessageHelper(act()).setMessage(disableBlockUserCOD).show();
                            } else {
                                if (checkoutShipping.getMetode().equals("PAKET")) {
                                    new MessageHelper(act()).setMessage(getString(R.string.checkout_payment_shipping_cod_disabled_because_paket)).show();
                                } else {
                                    new MessageHelper(act()).setMessage(disableMaxCodMessage).show();
                                }
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * The cart and address fields that checkoutNewPayment sends, and checkoutNewShipping on the
     * step before (CheckoutAddressActivity).
     */
    public static Map<String, Object> getCartParams(List<Cart> cartList, CheckoutAddress checkoutAddress, double subtotal, String userId) {
        // Keys use bracket notation with the cart index, as in troli[0][id], so one index ties the
        // troli and packingkayu entries for the same cart line.
        Map<String, Object> params = new HashMap<>();

        String cartData = "";

        for (int i = 0; i < cartList.size(); i++) {
            Cart cart = cartList.get(i);

            // cartData collects productId-quantity pairs joined by "&" and keeps any BING_ prefix,
            // since the id is stripped only below. For carts "A1" and "BING_7" it reads
            // "A1-q1&BING_7-q2&", with each quantity formatted by standardNumberFormat.
            cartData += cart.getProductId() + "-" + AppUtils.getInstance().standardNumberFormat(cart.getQuantity()) + "&";
            String id = cart.getProductId();

            // A line counts as bingkisan by its id prefix or by its flag. Such lines get
            // is_bingkisan in both groups and no name, and their id is sent with the prefix
            // removed.
            if (id.startsWith("BING_") == true || cart.isBingkisan == true) {
                id = id.replace("BING_", "");
                params.put("troli[" + i + "][is_bingkisan]", true);
                params.put("packingkayu[items][" + i + "][is_bingkisan]", true);
            } else {
                params.put("troli[" + i + "][name]", cart.getProductName());
            }

            params.put("troli[" + i + "][id]", id);
            // Quantity and price are truncated to int here, so a price of 12500.9 is sent as
            // 12500.
            params.put("troli[" + i + "][qty]", (int) cart.getQuantity());
            params.put("troli[" + i + "][price]", (int) cart.getProductPrice());
            params.put("packingkayu[items][" + i + "][id]", id);
            params.put("packingkayu[items][" + i + "][qty]", (int) cart.getQuantity());
            params.put("packingkayu[items][" + i + "][price]", (int) cart.getProductPrice());
        }

        // replaceAll("&$", "") drops only the final separator before encoding; an empty cart gives
        // an empty string.
        params.put("troliencoded", AppUtils.getInstance().base64encode(cartData.replaceAll("&$", "")));
        params.put("address[city_id]", checkoutAddress.getCityId());
        params.put("address[district_id]", checkoutAddress.getDistrictId());
        params.put("subtotal", subtotal);

        // Coordinates are sent only when both are non-zero.
        if (checkoutAddress.getLatitude() != 0 && checkoutAddress.getLongitude() != 0) {
            params.put("address[latitude]", checkoutAddress.getLatitude());
            params.put("address[longitude]", checkoutAddress.getLongitude());
        }

        if (userId != null)
            params.put("user_id", userId);

        // No user id means a new address ("baru"). A logged-in user sends "lain" with the address
        // id for another saved address, or "saya" otherwise.
        if (userId == null) {
            params.put("address[address_type]", "baru");
        } else {
            if (checkoutAddress.isOther()) {
                params.put("address[address_type]", "lain");
                params.put("address[address_id]", checkoutAddress.getId());
            } else {
                params.put("address[address_type]", "saya");
            }
        }
        return params;
    }

    /**
     * Builds the Retrofit call for each indicator; any other indicator goes to the base class.
     */
    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> call = null;

        if (indicator == INDICATOR_CALL_CHECKOUT_PAYMENT) {
            // Calling getSubtotal here also refreshes the cached subtotal field.
            double subtotal = getSubtotal();
            Map<String, Object> params = getCartParams(checkoutCarts.getCartList(), checkoutAddress, subtotal, getDbHelper().getUserId());
            params.put("shipping_method", checkoutShipping.getMetode());

            if (forcePriceWithoutPromo) {
                params.put("force_price_without_promo", true);
            }

            DebugUtils.getInstance().v(getTag(), "getCall: " + checkoutAddress.getCityId() + " | " + checkoutAddress.getDistrictId() + "|" + subtotal);
            call = getApiService().checkoutNewPayment(params);
        } else if (indicator == INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA) {
            call = getApiService().chooseNewPayment(orderCode, checkoutShipping.getMetode());
        } else if (indicator == INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA) {
            // Packing cost is sent as a whole-number string (15000.0 becomes "15000"), only for
            // "PAKET" with a positive cost; otherwise it is null.
            String packingKayu = null;

            if (checkoutShipping.getMetode().equals("PAKET")) {
                if (checkoutPackingKayu > 0) {
                    DecimalFormat decimalFormat = new DecimalFormat("#");
                    packingKayu = decimalFormat.format(checkoutPackingKayu);
                }
            }

            // The pickup store id is base64-encoded for "AMBIL DI APOTEK"; other methods send an
            // empty string, not null.
            String ambilDiApotek = "";
            if (checkoutShipping.getMetode().equals("AMBIL DI APOTEK")) {
                if (checkoutAmbilDiApotekId != null) {
                    ambilDiApotek = AppUtils.getInstance().base64encode(checkoutAmbilDiApotekId);
                }
            }

            // service is "express" or "regular" only for "PAKET"; it stays null for other shipping
            // methods.
            String service = null;

            if (checkoutShipping.getMetode().equals("PAKET") && checkoutPaketExpress == 1) {
                service = "express";
            } else if (checkoutShipping.getMetode().equals("PAKET") && checkoutPaketExpress != 1) {
                service = "regular";
            }

            // selectedPayment is non-null here because inputFieldAction starts this call only
            // after its null check.
            call = getApiService().postChoosePaymentData(
                    orderCode,
                    selectedPayment.getMetode(),
                    checkoutShipping.getMetode(),
                    AppUtils.getInstance().standardNumberFormat(shippingCost),
                    packingKayu,
                    ambilDiApotek,
                    service
            );
        } else {
            call = super.getCall(indicator);
        }

        return call;
    }

    /**
     * Handles both loading calls the same way. It reads points, subtotal, voucher, COD limits and
     * per-method data from the body, merges them, then restores a previous selection. The
     * choose-payment POST instead opens SuccessPorter.
     */
    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_CHECKOUT_PAYMENT || indicator == INDICATOR_CALL_GET_CHOOSE_PAYMENT_DATA) {
            if (response != null && response.body() != null) {

                // shippingCostCOD stays -1 when the key is absent.
                if (response.body().has("shippingcod")) {
                    shippingCostCOD = response.body().get("shippingcod").getAsDouble();
                }

                // A balance of 100 or less hides the point row, and so does a null or missing key.
                if (response.body().has("k24klikpoint") && !response.body().get("k24klikpoint").isJsonNull()) {
                    if (
                            response.body().get("k24klikpoint").getAsJsonObject().has("exist")
                                    && response.body().get("k24klikpoint").getAsJsonObject().get("exist").getAsBoolean()
                                    && response.body().get("k24klikpoint").getAsJsonObject().has("balance")
                            ) {
                        k24klikPointBalance = response.body().get("k24klikpoint").getAsJsonObject().get("balance").getAsDouble();

                        if (k24klikPointBalance <= 100) {
                            layoutK24KlikPoint.setVisibility(View.GONE);
                            viewK24KlikPoint.setVisibility(View.GONE);
                        }

                        textK24KlikPoint.setText(AppUtils.getInstance().currencyFormat(k24klikPointBalance));

                        // The row toggles the checkbox itself, so tapping anywhere on it acts like
                        // tapping the box; both paths end in refreshK24KlikPoint.
                        layoutK24KlikPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkBoxK24KlikPoint.isChecked()) {
                                    checkBoxK24KlikPoint.setChecked(false);
                                } else {
                                    checkBoxK24KlikPoint.setChecked(true);
                                }
                                refreshK24KlikPoint();
                            }
                        });

                        checkBoxK24KlikPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshK24KlikPoint();
                            }
                        });
                    }
                } else {
                    layoutK24KlikPoint.setVisibility(View.GONE);
                    viewK24KlikPoint.setVisibility(View.GONE);
                }

                // Each of these keys triggers its own calculateSummary pass, so the summary is
                // redrawn as soon as the value is stored.
                if (response.body().has("subtotal")) {
                    subtotalOverride = response.body().get("subtotal").getAsDouble();
                    calculateSummary();
                }

                if (response.body().has("voucher_data")) {
                    JsonObject voucher = response.body().get("voucher_data").getAsJsonObject();
                    // "jenis" and "value" feed voucherType and voucherValue, which
                    // calculateSummary reads.
                    voucherType = voucher.get("jenis").getAsString();
                    voucherValue = voucher.get("value").getAsDouble();
                    calculateSummary();
                }

                if (response.body().has("blockcod") && !response.body().get("blockcod").getAsString().isEmpty()) {
                    disableBlockUserCOD = response.body().get("blockcod").getAsString();
                }

                // The COD limit message is built only when "cegah" is true and the limit is
                // positive; the formatted amount fills the string resource.
                if (response.body().has("cegahkarenamaxcod")) {
                    if (response.body().get("cegahkarenamaxcod").getAsJsonObject() != null &&
                            response.body().get("cegahkarenamaxcod").getAsJsonObject().has("cegah") &&
                            response.body().get("cegahkarenamaxcod").getAsJsonObject().get("cegah").getAsBoolean() &&
                            response.body().get("cegahkarenamaxcod").getAsJsonObject().has("value") &&
                            response.body().get("cegahkarenamaxcod").getAsJsonObject().get("value").getAsDouble() > 0) {

                        String maxCodRaw = AppUtils.getInstance().currencyFormat(response.body().get("cegahkarenamaxcod").getAsJsonObject().get("value").getAsDouble());

                        disableMaxCodMessage = getString(R.string.checkout_payment_shipping_cod_disabled, maxCodRaw);
                    }
                }

                // Server entries are matched to local ones by metode. Server methods unknown
                // locally are ignored, and local methods absent from the response keep their
                // previous values.
                List<PaymentMethod> paymentMethodsUp = AppUtils.getInstance().gsonFormatter().
                        fromJson(response.body().get("payment"), new TypeToken<List<PaymentMethod>>() {
                        }.getType());

                for (int i = 0; i < paymentMethodsUp.size(); i++) {
                    for (int j = 0; j < paymentList.size(); j++) {
                        if (paymentMethodsUp.get(i).getMetode().equals(paymentList.get(j).getMetode())) {
                            paymentList.get(j).setActive(paymentMethodsUp.get(i).isActive());
                            paymentList.get(j).setMessage(paymentMethodsUp.get(i).getMessage());

                            paymentList.get(j).setFixPrice(paymentMethodsUp.get(i).isFixPrice());
                            paymentList.get(j).setPromoShipping(paymentMethodsUp.get(i).getPromoShipping());
                            paymentList.get(j).setPromoShippingExspress(paymentMethodsUp.get(i).getPromoShippingExspress());
                            paymentList.get(j).biayaAdminData = paymentMethodsUp.get(i).biayaAdminData;

                            break;
                        }
                    }
                }

                // updatePayment must follow the merge because it reads the fresh active flags.
                updatePayment();

                // All categories start collapsed before a previous choice is restored below.
                for (PaymentCategory category : paymentCategories) {
                    category.getHeader().setSelected(false);
                    category.getRecycler().setVisibility(View.GONE);
                }

                // A selection is restored only in choose-payment mode or when Holder already has
                // one; "last_payment" from the server wins over Holder's method.
                if (Holder.getInstance().getCheckoutPayment() != null || isChoosePayment) {
                    String nm = "";

                    if (response.body().has("last_payment")) {
                        nm = response.body().get("last_payment").getAsString();
                    } else {
                        if (Holder.getInstance().getCheckoutPayment() != null) {
                            nm = Holder.getInstance().getCheckoutPayment().getMetode();
                        }
                    }

                    for (PaymentMethod paymentMethod : paymentList) {
                        if (paymentMethod != null && paymentMethod.getMetode().equals(nm) && paymentMethod.isActive()) {
                            // The category is expanded first, which auto-selects its first method,
                            // and setSelectedPaymentPosition then replaces that with the intended
                            // one. Reversing these calls would leave the first method selected.
                            for (PaymentCategory paymentCategory : paymentCategories) {
                                if (paymentCategory.getList().contains(paymentMethod)) {
                                    setSelectedPaymentCategoryPosition(paymentCategory);
                                }
                            }
                            setSelectedPaymentPosition(paymentMethod);
                        }
                    }
                }

                // Hides the default layout once the data above has been applied.
                layoutDefault.setVisibility(View.GONE);
            } else {
                DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: response object is null");
                finish();
            }
        } else if (indicator == INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA) {
            // RESULT_OK tells the caller the payment change went through before the success screen
            // opens.
            setResult(RESULT_OK);

            Intent intent = new Intent(act(), SuccessPorter.class);
            intent.putExtra(INDICATOR_EXTRA_ORDER_CODE, orderCode);
            intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", selectedPayment.getMetode());
            intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", checkoutShipping.getMetode());
            intent.putExtra("INDICATOR_EXTRA_IS_CHOOSE_PAYMENT", true);

            // Only the VA methods carry a code, an expiry and a total. The code defaults to "-",
            // and the total falls back to the subtotal when the server sends none.
            if (selectedPayment.getMetode().equalsIgnoreCase("VA BCA") || selectedPayment.getMetode().equalsIgnoreCase("VA MANDIRI")) {
                String vacode = "-";
                String expire_date = null;
                double totalPrice = getSubtotal();

                if (response.body().has("va_code") && !response.body().get("va_code").isJsonNull() && !response.body().get("va_code").getAsString().isEmpty())
                    vacode = response.body().get("va_code").getAsString();

                if (response.body().has("expire_date") && !response.body().get("expire_date").isJsonNull() && !response.body().get("expire_date").getAsString().isEmpty())
                    expire_date = response.body().get("expire_date").getAsString();

                if (response.body().has("total_price") && !response.body().get("total_price").isJsonNull() && response.body().get("total_price").getAsDouble() >= 0)
                    totalPrice = response.body().get("total_price").getAsDouble();

                intent.putExtra("INDICATOR_EXTRA_VA_CODE", vacode);
                intent.putExtra("INDICATOR_EXTRA_VA_EXPIRE_DATE", expire_date);
                intent.putExtra("INDICATOR_EXTRA_TOTAL_PRICE", totalPrice);
            }


            // The result of SuccessPorter closes this activity in onActivityResult.
            startActivityForResult(intent, INDICATOR_INTENT_SUCCESS_PORTER);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * Validates the choice and enforces the minimum for bank-transfer and VA methods. It then
     * either posts the new method for the existing order or forwards every checkout value to
     * CheckoutConfirmActivity.
     */
    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();

        String error = "";

        if (selectedPayment == null) {
            error = getString(R.string.checkout_payment_shipping_payment_required);
        }

        if (error.isEmpty() && error.equals("")) {

            // For these four methods the check uses the cached subtotal plus known shipping,
            // rounded up to a multiple of 100. Example: 9850 with unknown shipping gives
            // ceil(98.5) × 100 = 9900, which is below 10000, so a message is shown and nothing
            // proceeds; 9950 rounds to 10000 and passes.
            if (Arrays.asList("BANK TRANSFER", "TRANSFER BCA", "VA BCA", "VA MANDIRI").indexOf(selectedPayment.getMetode()) != -1) {
                double subtotal = this.subtotal;
                double total_s = shippingCost == -1.0 ? 0.0 : shippingCost;
                subtotal += total_s;

                subtotal = (int) Math.ceil(subtotal / 100) * 100;

                if (subtotal < minimalBankTransfer) {
                    new MessageHelper(this)
                            .setMessage("Total transaksi Anda (" + AppUtils.getInstance().currencyFormat(subtotal) + ") tidak mencukupi untuk metode pembayaran yang dipilih. Minimal " + AppUtils.getInstance().currencyFormat(minimalBankTransfer))
                            .show();

                    return;
                }
            }

            // In choose-payment mode the POST starts here, and its success handler opens
            // SuccessPorter.
            if (isChoosePayment) {
                initApiCall(INDICATOR_CALL_POST_CHOOSE_PAYMENT_DATA);
            } else {
                Intent intent = new Intent(act(), CheckoutConfirmActivity.class);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT, checkoutAccount);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, checkoutAddress);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK, checkoutAmbilDiApotekId);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS, checkoutAmbilDiApotekAddress);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME, checkoutAmbilDiApotekName);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE, checkoutDeliverySource);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE, checkoutDeliverySourceType);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_CART, checkoutCarts);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, checkoutIsUnregistered);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, checkoutIsNewAddress);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, checkoutPackingKayu);
                intent.putExtra("INDICATOR_EXTRA_CHECKOUT_PAYMENT", selectedPayment);
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING, checkoutShipping);

                // The confirm step gets the COD price only for COD with a known COD cost and
                // points not covering everything. Otherwise it gets the regular shipping cost,
                // which is -1 when unknown.
                if (selectedPayment.getMetode().equals("COD") && shippingCostCOD >= 0 && !useK24KlikPointFull) {
                    intent.putExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, shippingCostCOD);
                } else {
                    intent.putExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, shippingCost == -1 ? -1 : shippingCost);
                }

                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL, checkoutShippingRetrieval);
                intent.putExtra("INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER", minimalBankTransfer);
                // Express shipping is forwarded as a boolean, while this activity received it as
                // an int.
                intent.putExtra(INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS, (checkoutPaketExpress == 1));

                if (resepImagePath != null && !resepImagePath.isEmpty())
                    intent.putExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH, resepImagePath);

                intent.putExtra("INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT", checkoutK24KlikPoint);
                intent.putExtra("INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_FULL", useK24KlikPointFull);

                // The pickup time estimate is passed only for "AMBIL DI APOTEK" shipping.
                if (checkoutWaktuEstimasi != null && checkoutShipping.getMetode().equals("AMBIL DI APOTEK")) {
                    intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI, checkoutWaktuEstimasi);
                }

                intent.putExtra("INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_BALANCE", k24klikPointBalance);

                if (forcePriceWithoutPromo) {
                    intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO, true);
                }

                startActivity(intent);
            }
        } else {
            new MessageHelper(this).setMessage(error).show();
        }
    }

    /**
     * Any result from SuccessPorter, whatever its result code, closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == INDICATOR_INTENT_SUCCESS_PORTER) {
            finish();
        }
    }
}
