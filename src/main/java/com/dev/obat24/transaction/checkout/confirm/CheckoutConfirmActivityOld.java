/*
 * Runs the last step of checkout. It reads the cart, account, address, payment and shipping
 * choices from the launching intent and asks the server for a payment discount, shipping-cost
 * changes, merchandise, a notes hint and the point balance. It then rebuilds the price summary
 * whenever points or a voucher are toggled, and submits the order, as a multipart request when a
 * prescription image is attached. Each request is identified by a call index that getCall,
 * doOnApiCallSuccess and doOnApiCallFail dispatch on. Response handlers write discount, voucher,
 * shipping and balance fields that calculateSummary reads, and calculateSummary in turn sets the
 * totals and payment flags that inputFieldAction and the checkout success branch depend on.
 */
package com.dev.obat24.transaction.checkout.confirm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.merchandise.Merchandise;
import com.dev.obat24.merchandise.MerchandiseRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.ResepHelper;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.CheckoutCallObject;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Voucher;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.checkout.payment.CheckoutPaymentShippingActivity;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.dev.obat24.transaction.success.SuccessBankTransferActivity;
import com.dev.obat24.transaction.success.SuccessCodActivity;
import com.dev.obat24.transaction.success.SuccessK24KlikPointActivity;
import com.dev.obat24.transaction.success.SuccessWebViewActivity;
import com.dev.obat24.transaction.success.bebasbayar.SuccessBebasbayarActivity;
import com.dev.obat24.transaction.success.doku.SuccessDokuActivity;
import com.dev.obat24.transaction.success.doku.SuccessVaActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Confirmation screen built on ApiSupportedActivity: requests are started with initApiCall(index)
 * and answered through the overridden getCall and doOnApiCall* hooks.
 */
public class CheckoutConfirmActivityOld extends ApiSupportedActivity {
    /**
     * Call indices passed to the base class when showing progress, marking required response
     * fields and starting calls; getCall and the response handlers branch on the same values.
     */
    private static final int INDICATOR_CALL_CHECK_POTONGAN_PAYMENT = 1;
    private static final int INDICATOR_CALL_VOUCHER = 2;
    private static final int INDICATOR_CALL_DO_CHECKOUT = 101;
    private static final int INDICATOR_CALL_SEND_SMART_TRIGGER = 102;

    /**
     * Request code for the startActivityForResult in backToShippingPayment; onActivityResult does
     * not branch on it.
     */
    private static final int INDICATOR_INTENT_BACK_PAYMENT_SHIPPING = 81;

    /**
     * Extra keys the launching screen must fill; onCreate finishes at once unless the cart, both
     * int flags, account, address, payment, shipping, packing cost and outlet id extras are all
     * present.
     */
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED = "INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED";
    public static final String INDICATOR_EXTRA_CHECKOUT_ACCOUNT = "INDICATOR_EXTRA_CHECKOUT_ACCOUNT";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_PAYMENT = "INDICATOR_EXTRA_CHECKOUT_PAYMENT";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING = "INDICATOR_EXTRA_CHECKOUT_SHIPPING";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST = "INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST";
    public static final String INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU = "INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI = "INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI";
    /**
     * A boolean rather than a key string; onCreate passes String.valueOf of it, the text "false",
     * as the extra name for the express-package flag.
     */
    public static final boolean INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS = false;
    public static final String INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER = "INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER";
    public static final String INDICATOR_EXTRA_RESEP_IMAGE_PATH = "INDICATOR_EXTRA_RESEP_IMAGE_PATH";

    /**
     * Checkout inputs copied from the intent in onCreate; the two int flags use 1 for true, as the
     * comparisons in getCall show.
     */
    CheckoutCarts checkoutCarts;
    int checkoutIsUnregistered;
    Account checkoutAccount;
    int checkoutIsNewAddress;
    CheckoutAddress checkoutAddress;
    PaymentMethod checkoutPayment;
    ShippingMethod checkoutShipping;
    /**
     * Negative when no shipping cost is known, in which case it is never added to the total and
     * feeship is sent as "null"; the discount response may replace it with a discounted or
     * fixed-price value.
     */
    double checkoutShippingCost;
    double checkoutPackingKayu;
    String checkoutAmbilDiApotekId;
    String checkoutAmbilDiApotekName;
    String checkoutAmbilDiApotekAddress;
    String checkoutWaktuEstimasi;
    boolean paketExpress;
    /**
     * Point balance from the discount response, left null whenever it is absent or below 100, so
     * every null check also means "points cannot be used".
     */
    Double k24klikPointBalance;
    /**
     * Recomputed by calculateSummary on each run; true only when the points exactly cover the
     * rounded total.
     */
    Boolean useK24KlikPointFull = false;
    /**
     * Minimum total for bank-transfer and VA methods, replaced only when the minimal-bank-transfer
     * extra is present.
     */
    double minimalBankTransfer = 10000;

    /**
     * Discount from the server, subtracted by calculateSummary only while neither a "voucher"-type
     * voucher nor points are in use.
     */
    double potonganPayment = 0;
    Voucher voucher;
    /**
     * Rounded grand total before any point deduction; this is what the checkout request and the
     * analytics events receive.
     */
    double totalPrice = 0;
    /**
     * Total after point deduction, set on every calculateSummary run; inputFieldAction compares it
     * with minimalBankTransfer.
     */
    Double totalTermasukK24klikPoints;
    List<Merchandise> merchandiseList = new ArrayList<>();

    /**
     * Toggled by tapping the notes title; notes are only validated and sent while this is true.
     */
    boolean useNotes = false;
    LinearLayout addressLayout;
    LinearLayout outletLayout;
    TextView outletNameText;
    TextView outletNameAddress;
    View k24klikPointLayout;
    TextView k24klikPointTextBalance;
    CheckBox k24klikPointCheckBox;
    View voucherContainer;
    CheckBox voucherCheckBox;
    InputField voucherField;
    RecyclerView productRecycler;
    RecyclerView merchandiseRecycler;
    RecyclerView summaryRecycler;
    TextView totalTextView;
    TextView pengirimanEstimasiNote;
    TextView notesTitleTextView;
    EditText notesEditText;
    TextView vaBcaOrderCodeText;
    TextView obatResepNote;

    TextView shippingText;
    ImageView shippingImage;
    TextView paymentText;
    ImageView paymentImage;

    String listObatResep = "";
    /**
     * Null when no prescription image is attached (an empty extra is normalised to null);
     * uploadFile repoints it to the re-encoded copy it saves inside the app.
     */
    String resepImagePath;
    /**
     * Last path segment of the image, set by uploadFile and used as both the multipart file name
     * and the resep_file_name field.
     */
    String resepImageName;

    /**
     * Set by the discount response when the server sends a non-fixed shipping discount:
     * realDeliveryValue keeps the undiscounted cost and deliveryFeeValue the discount, so
     * calculateSummary can show the original struck through.
     */
    boolean deliveryFeeFixPrice = true;
    Double realDeliveryValue = null;
    Double deliveryFeeValue = null;

    /**
     * Order code kept between the checkout response and the background trigger call, because
     * getCall receives only the call index.
     */
    String smartTriggerOrderCode;

    /**
     * forceCOD is recomputed by calculateSummary when a voucher brings the payable total to zero
     * or below; voucherFixPrice comes from the voucher response and collapses the shipping rows
     * into one.
     */
    boolean forceCOD = false;
    boolean voucherFixPrice = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Validates the intent, starts the discount call, binds views and listeners, fills the
     * receiver, shipping and payment info, and draws the first summary from the intent values
     * alone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_confirm_activity);
        DebugUtils.getInstance().v("onCreate: CheckoutConfirmActivity");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Each listed extra must be present with the given type, as judged by the base class
        // getIntentExtra; shipping cost, outlet name and address, estimate, minimum and image path
        // are optional.
        if(getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, int.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT, Parcelable.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, int.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, Parcelable.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_PAYMENT, Parcelable.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING, Parcelable.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, double.class)
                && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK, String.class)
                ){
            // get params
            checkoutCarts = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);
            // The -1 defaults are never used here because the check above requires both int
            // extras.
            checkoutIsUnregistered = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, -1);
            checkoutAccount = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
            checkoutIsNewAddress = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, -1);
            checkoutAddress = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS);
            checkoutPayment = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_PAYMENT);
            checkoutShipping = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING);
            // Defaults to -1 ("no cost known") when the extra is missing, which keeps shipping out
            // of the total.
            checkoutShippingCost = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, -1);
            checkoutPackingKayu = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, 0);
            checkoutAmbilDiApotekId = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK);

            // The key is the text "false" because the constant is a boolean, so the sender must
            // use that same key.
            paketExpress = getIntent().getBooleanExtra(String.valueOf(INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS), false);
            // The guard tests the outlet id extra, which the outer check already requires, so the
            // name is read every time and stays null if its own extra is absent.
            if(getIntentExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK, String.class))
                checkoutAmbilDiApotekName = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME);
            if(getIntentExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS, String.class))
                checkoutAmbilDiApotekAddress = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS);
            if(getIntentExtra(INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI, String.class))
                checkoutWaktuEstimasi = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI);

            // Only an extra that is present overrides the 10000 default, so a missing value never
            // turns the minimum into zero.
            if(getIntentExtra(INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER, Double.class))
                minimalBankTransfer = getIntent().getDoubleExtra(INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER, minimalBankTransfer);

            if(getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH, String.class))
                resepImagePath = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH);

            // An empty path is treated like no image, so inputFieldAction sends the plain checkout
            // instead of calling uploadFile.
            if(resepImagePath != null && resepImagePath.isEmpty())
                resepImagePath = null;

            // check for potongan payment
            setProgressDialog(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT, getString(R.string.checkout_confirm_potongan_payment_loading));
            // Names "ada" as the field this call needs in its response; doOnApiCallSuccess reads
            // it without checking for its presence.
            setCallRequiredField(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT, "ada");
            setCallAllowReload(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT, true);
            initApiCall(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT);

            // init componen
            productRecycler = findViewById(R.id.checkout_confirm_product_recycler);
            merchandiseRecycler = findViewById(R.id.checkout_confirm_merchandise_recycler);
            summaryRecycler = findViewById(R.id.checkout_confirm_summary_recycler);
            TextView receiverNameView = findViewById(R.id.checkout_confirm_receiver_name);
            TextView receiverAddressView = findViewById(R.id.checkout_confirm_receiver_address);
            pengirimanEstimasiNote = findViewById(R.id.checkout_confirm_pengiriman_estimasi);
            totalTextView = findViewById(R.id.checkout_confirm_total);
            notesTitleTextView = findViewById(R.id.checkout_confirm_notes_title);
            notesEditText = findViewById(R.id.checkout_confirm_notes_edit);
            vaBcaOrderCodeText = findViewById(R.id.checkout_confirm_text_vabca_alert);
            obatResepNote = findViewById(R.id.checkout_confirm_obat_resep);
            addressLayout = findViewById(R.id.checkout_confirm_address_layout);
            outletLayout = findViewById(R.id.checkout_confirm_outlet_layout);
            outletNameText = findViewById(R.id.checkout_confirm_outlet_name);
            outletNameAddress = findViewById(R.id.checkout_confirm_outlet_address);

            k24klikPointLayout = findViewById(R.id.checkout_confirm_layout_k24klikpoint);
            k24klikPointTextBalance = findViewById(R.id.checkout_confirm_text_k24klikpoint_balance);
            k24klikPointCheckBox = findViewById(R.id.checkout_confirm_checkbox_k24klikpoint);
            // Points and voucher exclude each other: refreshUseK24KlikPoint unchecks the voucher
            // box and refreshUseVoucher unchecks this one, and each change reruns its own
            // listener.
            k24klikPointCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    refreshUseK24KlikPoint();
                }
            });
            voucherContainer = findViewById(R.id.checkout_confirm_voucher_container);
            voucherCheckBox = findViewById(R.id.checkout_confirm_checkbox_voucher);
            voucherCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    refreshUseVoucher();
                }
            });
            // Wraps the voucher editor so validateVoucher and getCall can read the typed code
            // through getText.
            voucherField = new InputField()
                    .setEditor(findViewById(R.id.checkout_confirm_voucher))
                    .setValidation(new Integer[]{
                            0
                    })
                    .setLabelResource(R.string.checkout_confirm_hint_voucher);
            // The apply button only validates locally and then starts the voucher call; the
            // summary changes only if the server accepts the code.
            findViewById(R.id.checkout_confirm_voucher_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateVoucher();
                }
            });

            shippingText = findViewById(R.id.checkout_confirm_shipping_text);
            shippingImage = findViewById(R.id.checkout_confirm_shipping_image);
            paymentText = findViewById(R.id.checkout_confirm_payment_text);
            paymentImage = findViewById(R.id.checkout_confirm_payment_image);
            Button mainButton = findViewById(R.id.checkout_confirm_main_button);
            initToolbar( (Toolbar) findViewById(R.id.checkout_confirm_activity_toolbar), getString(R.string.checkout_confirm_title));

            // fill component
            receiverNameView.setText(checkoutAddress.getName());
            receiverAddressView.setText(checkoutAddress.getAddressString(act()));

            shippingText.setText(checkoutShipping.getName());
            paymentText.setText(checkoutPayment.getName());

            // tambah info paket regular atau express
            if(checkoutShipping.getName().equals("PAKET") && paketExpress) {
                shippingText.setText(checkoutShipping.getName() + " (EXPRESS)");

            }else if(checkoutShipping.getName().equals("PAKET")) {
                shippingText.setText(checkoutShipping.getName() + " (REGULER)");
            }

            // jika ambil di apotek
            if(checkoutShipping.getName().equals("AMBIL DI APOTEK")) {
                addressLayout.setVisibility(View.GONE);
                outletLayout.setVisibility(View.VISIBLE);

                if(checkoutAmbilDiApotekName != null) {
                    outletNameText.setText(checkoutAmbilDiApotekName);
                }

                if(checkoutAmbilDiApotekAddress != null) {
                    outletNameAddress.setText(checkoutAmbilDiApotekAddress);
                }

            } else {
                addressLayout.setVisibility(View.VISIBLE);
                outletLayout.setVisibility(View.GONE);
            }

            DebugUtils.getInstance().v(getTag(), "onCreate: image url "+checkoutShipping.getUrlLogo()+" | "+checkoutPayment.getUrlLogo());
            TransactionUtils.getInstance().getShippingImage(checkoutShipping, act(), shippingImage);
            paymentText.setText(checkoutPayment.getName());
            TransactionUtils.getInstance().getPaymentImage(checkoutPayment, act(), paymentImage);

            productRecycler.setLayoutManager(new LinearLayoutManager(act()));
            productRecycler.setHasFixedSize(true);
            // The product list is built once from the cart; later price changes only rebuild the
            // summary list.
            productRecycler.setAdapter(new CheckoutConfirmProductRecyclerAdapter(act(), checkoutCarts.getCartList()));

            summaryRecycler.setLayoutManager(new LinearLayoutManager(act()));
            summaryRecycler.setHasFixedSize(true);
            // First summary from intent values alone; it is rebuilt once the discount response
            // changes the discount or the shipping cost.
            calculateSummary();

            // Flips the notes editor between VISIBLE and GONE and keeps useNotes in step; any
            // other visibility state leaves it unchanged.
            notesTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(notesEditText != null && notesTitleTextView != null) {
                        if(notesEditText.getVisibility() == View.VISIBLE) {
                            useNotes = false;
                            notesTitleTextView.setText(getString(R.string.transaction_checkout_notes_default));
                            LayoutUtils.getInstance().setVisibility(notesEditText, false);

                        } else if(notesEditText.getVisibility() == View.GONE) {
                            useNotes = true;
                            notesTitleTextView.setText(getString(R.string.transaction_checkout_notes_alt));
                            LayoutUtils.getInstance().setVisibility(notesEditText, true);
                        }
                    }
                }
            });

            // Submission goes through inputFieldAction, which checks the minimum and the notes
            // before sending or uploading.
            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputFieldAction();
                }
            });

        } else {
            // Missing or mistyped extras end the screen without showing anything.
            DebugUtils.getInstance().v(getTag(), "onCreate: holder invalid, dumping activity");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen under the name "Checkout 3 (Konfirmasi)" on each resume.
        AppUtils.getInstance().addTrackingPage(act(), "Checkout 3 (Konfirmasi)");
    }

    /**
     * Handles a change of the points checkbox. A check with no usable balance is undone, and that
     * uncheck re-enters this method through the listener, which then recomputes with points off. A
     * valid check clears the voucher box first.
     */
    private void refreshUseK24KlikPoint() {
        if(k24klikPointCheckBox.isChecked()) {
            if(k24klikPointBalance != null && k24klikPointBalance != 0) {
                voucherCheckBox.setChecked(false);

            } else {
                k24klikPointCheckBox.setChecked(false);
                return;
            }
        }
        // The summary must run before the label choice below, because it recomputes
        // useK24KlikPointFull and may already have set a COD label.
        calculateSummary();

        // Full coverage by points shows the points method in place of the chosen one; the same
        // switch is applied to the payment method when the order succeeds.
        if(useK24KlikPointFull){
            paymentText.setText("K24KLIK POINT");
            TransactionUtils.getInstance().getPaymentImage("K24KLIK POINT", act(), paymentImage);

        } else {
            paymentText.setText(checkoutPayment.getName());
            TransactionUtils.getInstance().getPaymentImage(checkoutPayment, act(), paymentImage);
        }
    }

    /**
     * Showing the voucher field clears the points box, whose listener recomputes the summary;
     * hiding it also discards the typed code and any applied voucher before recomputing.
     */
    private void refreshUseVoucher() {
        if(voucherCheckBox.isChecked()) {
            LayoutUtils.getInstance().setVisibility(voucherContainer, true);
            k24klikPointCheckBox.setChecked(false);

        } else {
            LayoutUtils.getInstance().setVisibility(voucherContainer, false);
            LayoutUtils.getInstance().setText(voucherField.getEditor(), "");
            voucher = null;
            calculateSummary();
        }
    }

    /**
     * Sums cart line subtotals fresh on each call, giving 0 when there is no cart;
     * calculateSummary and the voucher request both use it.
     */
    private double getSubtotal() {
        double subtotal = 0.0;
        if(checkoutCarts != null) {
            for (Cart cart: checkoutCarts.getCartList()){
                subtotal += cart.getSubtotal();
            }
        }
        return subtotal;
    }

    /**
     * Rebuilds the price summary and total. It applies voucher, shipping discount, packing
     * correction, payment discount, rounding to 100 and points, in that order. It also sets
     * totalPrice, totalTermasukK24klikPoints, useK24KlikPointFull and forceCOD, and updates the
     * payment label and summary list. Because of those side effects it must run again after any
     * input changes.
     */
    private void calculateSummary() {
        double subtotal = 0.0;
        double pengiriman = -1;
        // original delivery fee shown struck through, -1 when not shown
        double pengirimanAwal = -1;
        double packingKayu = -1;
        double pembulatan = 0.0;
        double k24KlikPointPayment = -1;
        double total = 0.0;
        String pengirimanText = null;

        // hasVoucherOngkir is true only for a valid voucher of jenis "voucher", and that voucher
        // reduces the item subtotal; the "ongkir" jenis is handled separately in the shipping
        // block.
        boolean hasVoucher = (voucher != null && voucher.isOk());
        boolean hasVoucherOngkir = (hasVoucher && voucher.isOkAndJenisAndValid("voucher"));
        // Points count only for a balance strictly above 100; a balance of exactly 100 survives
        // the response check but gives no deduction here.
        boolean hasK24KlikPoint = (k24klikPointCheckBox.isChecked() && k24klikPointBalance != null && k24klikPointBalance > 100);
        boolean hasPotongan = (!hasVoucherOngkir && !hasK24KlikPoint && potonganPayment > 0);

        // The "handled" text stays as the shipping amount whenever the cost is negative, so no
        // strike-through row is ever produced in that case.
        pengiriman = checkoutShippingCost;
        pengirimanText = getString(R.string.transaction_pengiriman_handled);

        packingKayu = checkoutPackingKayu;
        // Decided from the original packing cost, so the packing row still shows after a later
        // correction has reduced it to 0.
        boolean hasPackingKayu = packingKayu > 0;

        if(pengiriman >= 0){
            // An "ongkir" voucher replaces the shipping cost with its biaya and keeps the old cost
            // for the struck-through row. Any leftover discount goes against packing, never below
            // 0: packing 15000 with 20000 left over becomes 0.
            if(voucher != null && voucher.isOkAndJenisAndValid("ongkir")){
                pengirimanAwal = pengiriman;
                pengiriman = voucher.getBiaya();
                pengirimanText = AppUtils.getInstance().summaryDoubleToString(pengiriman, false, true);

                // correct packing kayu
                if(voucher.getSisaPotonganVoucher() != null) {
                    packingKayu = packingKayu - voucher.getSisaPotonganVoucher();

                    if(packingKayu < 0) {
                        packingKayu = 0;
                    }
                }

            } else {

                // A non-fixed server discount recomputes shipping from the real cost, and any
                // excess over that cost reduces packing. Real 20000 with discount 25000 gives
                // shipping 0 and takes 5000 off packing, so 12000 becomes 7000; discount 5000
                // gives shipping 15000.
                if(!deliveryFeeFixPrice && deliveryFeeValue != null && realDeliveryValue != null) {
                    pengirimanAwal = realDeliveryValue;
                    Double pengirimanDiskon = null;

                    if(deliveryFeeValue > realDeliveryValue) {
                        pengirimanDiskon = (deliveryFeeValue - realDeliveryValue);
                        pengiriman = (double) 0;
                    } else {
                        pengiriman = (realDeliveryValue - deliveryFeeValue);
                    }

                    pengirimanText = AppUtils.getInstance().summaryDoubleToString(pengiriman, false, true);

                    // correct packing kayu
                    if(pengirimanDiskon != null) {
                        packingKayu = packingKayu - pengirimanDiskon;

                        if(packingKayu < 0) {
                            packingKayu = 0;
                        }
                    }
                } else {
                    // Fixed-price or undiscounted shipping is shown plainly, formatted with the
                    // four-argument variant.
                    pengirimanText = AppUtils.getInstance().summaryDoubleToString(pengiriman, false, true, true);
                }
            }
        }

        subtotal += getSubtotal();
        // The voucher biaya is taken off the items but the subtotal never goes below 0: 50000 with
        // a 60000 voucher gives 0.
        if(hasVoucherOngkir){
            if(subtotal > voucher.getBiaya()){
                subtotal = subtotal - voucher.getBiaya();
            } else {
                subtotal = 0;
            }
        }

        total = subtotal;
        if(pengiriman >= 0){
            total += pengiriman;
        }

        // Packing starts at the intent value (0 when missing), so this test passes whenever that
        // value is non-negative.
        if(packingKayu >= 0){
            total += packingKayu;
        }

        if(hasPotongan){
            total -= potonganPayment;
        }

        // tambahkan pembulatan
        if(AppUtils.getInstance().mod(total, 100) > 0){
            pembulatan = 100 - (AppUtils.getInstance().mod(total, 100));
        }
        total += pembulatan;
        subtotal += pembulatan;

        useK24KlikPointFull = false;
        if(hasK24KlikPoint){

            // COD pays only the subtotal with points, other methods the full total
            k24KlikPointPayment = subtotal;
            if(!checkoutPayment.getMetode().equals("COD")) {
                k24KlikPointPayment = total;
            }

            // exceed balance
            if(k24klikPointBalance < k24KlikPointPayment) {
                k24KlikPointPayment = k24klikPointBalance - (AppUtils.getInstance().mod(k24klikPointBalance, 100));
            }

            // check if full use k24 pay
            if((total - k24KlikPointPayment) == 0) {
                useK24KlikPointFull = true;
            }

        }

        // summary list
        List<String[]> summaryList = new ArrayList<>();
        // [0] keterangan
        // [1] nominal
        // [2] style
        summaryList.add(new String[]{getString(R.string.transaction_subtotal), AppUtils.getInstance().summaryDoubleToString(getSubtotal(), false), ""});
        if(hasPotongan){
            summaryList.add(new String[]{getString(R.string.transaction_potongan), AppUtils.getInstance().summaryDoubleToString(potonganPayment, true), ""});
        }
        if(hasVoucherOngkir){
            summaryList.add(new String[]{getString(R.string.transaction_voucher), AppUtils.getInstance().summaryDoubleToString(voucher.getBiaya(), true), ""});
        }
        // With an original shipping cost the list shows either just the final amount (voucher
        // fixed price) or the old amount struck through followed by an unlabelled row with the new
        // one.
        if(pengirimanAwal >= 0) {
            if(voucherFixPrice) {
                summaryList.add(new String[]{getString(R.string.transaction_pengiriman), pengirimanText, ""});

            } else {
                summaryList.add(new String[]{getString(R.string.transaction_pengiriman), AppUtils.getInstance().summaryDoubleToString(pengirimanAwal, false)
                        , "TRANSACTION_SUMMARY_STRIKE_TROUGH"});
                summaryList.add(new String[]{"", pengirimanText, ""});
            }
        } else {
            summaryList.add(new String[]{getString(R.string.transaction_pengiriman), pengirimanText, ""});
        }
        if(hasPackingKayu) {
            summaryList.add(new String[]{getString(R.string.transaction_packing_kayu), AppUtils.getInstance().summaryDoubleToString(packingKayu, false, true, true), ""});
        }
        if(pembulatan > 0){
            summaryList.add(new String[]{getString(R.string.transaction_pembulatan), AppUtils.getInstance().summaryDoubleToString(pembulatan, false), ""});
        }

        // Captured before the point deduction, so the server and analytics get the full rounded
        // total while the screen shows what is left to pay.
        totalPrice = total;
        if(hasK24KlikPoint && k24KlikPointPayment > 0){
            summaryList.add(new String[]{getString(R.string.transaction_menggunakan_k24klik_point), AppUtils.getInstance().summaryDoubleToString(k24KlikPointPayment, true), ""});
            total = total - k24KlikPointPayment;
        }
        totalTermasukK24klikPoints = total;


        // voucher used but still have sisa
        // change payment to cod
        if(hasVoucher && total <= 0) {
            paymentText.setText(getResources().getString(R.string.checkout_payment_shipping_category_bayar_di_tempat).toUpperCase());
            TransactionUtils.getInstance().getPaymentImage("COD", act(), paymentImage);
            forceCOD = true;

        } else {
            paymentText.setText(checkoutPayment.getName());
            TransactionUtils.getInstance().getPaymentImage(checkoutPayment, act(), paymentImage);
            forceCOD = false;
        }

        totalTextView.setText(AppUtils.getInstance().summaryDoubleToString(total, false, true));


        // The estimate note applies only to COD orders with UNDER ONE HOUR or LANGSUNG shipping
        // and a positive shipping cost; the same flag is passed to the summary adapter.
        Boolean showEstimateNote = (checkoutPayment.getMetode().equals("COD") &&
                (checkoutShipping.getMetode().equals("UNDER ONE HOUR")
                        || checkoutShipping.getMetode().equals("LANGSUNG")) && pengiriman > 0);

        LayoutUtils.getInstance().setVisibility(pengirimanEstimasiNote, showEstimateNote);

        // A fresh adapter on each run replaces the whole list instead of updating rows.
        summaryRecycler.setAdapter(new CheckoutConfirmSummaryRecyclerAdapter(act(), summaryList, showEstimateNote));
    }

    /**
     * Rejects a blank code locally; otherwise starts the voucher call and makes "status" a
     * required field of its response.
     */
    private void validateVoucher() {
        if(voucherField.getText() == null || voucherField.getText().trim().isEmpty()){
            new MessageHelper(this)
                    .setMessage(String.format(getString(R.string.field_empty), getString(R.string.checkout_confirm_hint_voucher_small)))
                    .show();
            return;
        }

        setProgressDialog(INDICATOR_CALL_VOUCHER, getString(R.string.checkout_confirm_voucher_loading));
        setCallRequiredField(INDICATOR_CALL_VOUCHER, "status");
        initApiCall(INDICATOR_CALL_VOUCHER);
    }

    /**
     * Builds the request for each call index from current state. The values are read when the call
     * starts, so the discount request uses the intent values and the checkout request uses
     * whatever the last calculateSummary left.
     */
    @Override
    protected Call<JsonObject> getCall(int callIndex) {
        Call<JsonObject> call = null;
        if(callIndex == INDICATOR_CALL_CHECK_POTONGAN_PAYMENT) {
            Map params = new HashMap<>();
            // The user id is sent only for registered checkouts whose account is present.
            if(checkoutIsUnregistered != 1 && checkoutAccount != null) {
                params.put("user_id", checkoutAccount.getID());
            }
            params.put("metodePembayaran", checkoutPayment.getMetode());
            params.put("metodePengiriman", checkoutShipping.getMetode());

            // cart items
            for (int i = 0; i < checkoutCarts.getCartList().size(); i++) {
                String cartProductId = checkoutCarts.getCartList().get(i).getProductId();
                if (!cartProductId.startsWith("BING_") && !checkoutCarts.getCartList().get(i).isBingkisan) {
                    params.put("items[" + i + "][id]", AppUtils.getInstance().standardNumberFormat(
                            Integer.parseInt(cartProductId)));
                    params.put("items[" + i + "][qty]", AppUtils.getInstance().standardNumberFormat(
                            checkoutCarts.getCartList().get(i).getQuantity()));
                }
            }

            // Asks the server for any earlier VA order of a registered user when paying by VA BCA
            // or VA MANDIRI; the answer arrives as vabca_ordercode_tobe_removed.
            String loggedInUserId = "";
            loggedInUserId = getDbHelper().getUserId();
            if(checkoutIsUnregistered != 1 && loggedInUserId != null) {
                if (checkoutPayment.getMetode().equals("VA BCA") ||
                        checkoutPayment.getMetode().equals("VA MANDIRI")) {
                    params.put("checkVaBcaWithUserId", loggedInUserId);
                }
            }

            call = getApiService().postPotonganPayment(params);

        } else if(callIndex == INDICATOR_CALL_VOUCHER) {
            // Drops any previously applied voucher before asking, so only the response to this
            // request can install one.
            voucher = null;

            Map params = new HashMap<>();
            params.put("voucher", voucherField.getText());
            params.put("subtotal", getSubtotal());
            params.put("delivery", checkoutShipping.getName());
            // A negative (unknown) shipping cost is sent as the text "null" rather than a number,
            // in both the voucher and checkout requests.
            params.put("feeship", checkoutShippingCost >= 0 ? AppUtils.getInstance().standardNumberFormat(checkoutShippingCost) : "null");
            params.put("payment", checkoutPayment.getName());
            params.put("email", checkoutAccount.getUsername());
            params.put("login", checkoutIsUnregistered == 1 ? "0" : "1" );
            // Same gift-item filter and index gaps as the discount request, but ids are sent as
            // strings and quantities are truncated to int.
            for (int i = 0; i < checkoutCarts.getCartList().size(); i++) {
                Cart cart = checkoutCarts.getCartList().get(i);
                if(!cart.getProductId().startsWith("BING_") && !cart.isBingkisan) {
                    params.put("troli[" + i + "][id]", cart.getProductId());
                    params.put("troli[" + i + "][qty]", (int) cart.getQuantity());
                }
            }

            call = getApiService().voucher(params);

        } else if(callIndex == INDICATOR_CALL_DO_CHECKOUT) {

            // Collects everything the order needs, including the state changed by responses: the
            // possibly discounted shipping cost, the payment discount, the voucher and totalPrice
            // from the last summary.
            CheckoutCallObject callObject = new CheckoutCallObject().init()
                    .setCheckoutIsUnregistered(checkoutIsUnregistered  == 1)
                    .setCheckoutAccount(checkoutAccount)
                    .setCheckoutAddress(checkoutAddress)
                    .setCheckoutCart(checkoutCarts.getCartList())
                    .setPaymentMethod(checkoutPayment)
                    .setShippingMethod(checkoutShipping)
                    .setShippingCost(checkoutShippingCost >= 0 ? AppUtils.getInstance().standardNumberFormat(checkoutShippingCost) : "null")
                    .setPackingKayu(checkoutPackingKayu)
                    .setAmbilDiApotekId(checkoutAmbilDiApotekId)
                    .setIsNewAddress(checkoutIsNewAddress == 1)
                    .setPotonganPayment(potonganPayment)
                    .setVoucher(voucher)
                    .setTotalPrice(totalPrice)
                    .setWaktuEstimasi(checkoutWaktuEstimasi)
                    .setAndroidVersion(AppUtils.getInstance().getVersionNow(this))
                    ;


            // Package type is set from the shipping metode here, whereas the label in onCreate
            // tests the shipping name.
            if(checkoutShipping.getMetode().equals("PAKET") && paketExpress){
                callObject.setTypePaket("express");

            } else if(checkoutShipping.getMetode().equals("PAKET")) {
                callObject.setTypePaket("regular");
            }

            // set k24 point use
            if(k24klikPointCheckBox.isChecked() && k24klikPointBalance != null && k24klikPointBalance > 0){
                callObject.usingK24KlikPoint = true;
            }

            // notes
            if(useNotes && notesEditText != null && notesEditText.getText() != null
                    && !notesEditText.getText().toString().isEmpty()
                    && !notesEditText.getText().toString().toLowerCase().equals("null")) {
                callObject.setNotes(AppUtils.getInstance().filterAscii(notesEditText.getText().toString()));
            }

            // obat resep
            if(resepImagePath == null) {
                call = getApiService().postCheckout(callObject.getFields(), "", "");

            } else {
                File file = new File(resepImagePath);
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", resepImageName, requestFile);

                Map<String, RequestBody> params = callObject.getRequests();
                params.put("with_resep", RequestBody.create(MediaType.parse("text/plain"), "1"));
                params.put("resep_file_name", RequestBody.create(MediaType.parse("text/plain"), resepImageName));

                // The multipart request goes through a service newly created by
                // ApiServiceGenerator instead of getApiService.
                call = ApiServiceGenerator
                        .createService(act(), ApiService.class, true)
                        .postCheckout(params, body);
            }

        } else if(callIndex == INDICATOR_CALL_SEND_SMART_TRIGGER) {
            // Fired in the background after a successful order, using the order code stored by the
            // success handler.
            call = getApiService().sendSmartTrigger(smartTriggerOrderCode);

        } else {
            call = super.getCall(callIndex);
        }
        return call;
    }

    /**
     * Only checkout failures get custom text; other calls fall through to the base class. The
     * single-argument failure hook runs first, then the message is built and shown.
     */
    @Override
    protected void doOnApiCallFail(int callIndex, Response<JsonObject> response) {
        if(callIndex == INDICATOR_CALL_DO_CHECKOUT){
            doOnApiCallFail(callIndex);
            DebugUtils.getInstance().v(getTag(), "doOnApiCallFail: callindex "+callIndex+" response "+response);

            String errorMessage = "";
            // error_user is expected as an object of string arrays, and each string becomes one
            // line. Malformed content is logged and keeps whatever lines were collected before the
            // error.
            if(response.body().has("error_user")) {
                try {
                    for (Map.Entry<String, JsonElement> entry : response.body().get("error_user").getAsJsonObject().entrySet()) {
                        for (JsonElement element : entry.getValue().getAsJsonArray()) {
                            errorMessage += element.getAsString() + "\n";
                        }
                    }
                } catch (Exception e) {
                    DebugUtils.getInstance().v(getTag(), "error_user not a json");
                }

            } else if (response.body().has("message")) {
                errorMessage = response.body().get("message").getAsString();
            }

            errorMessage = errorMessage.trim();
            // Empty or whitespace-only server text falls back to the generic wrong-format message.
            if(errorMessage.isEmpty()){
                errorMessage = getString(R.string.connection_error_message_json_falseformat);
            }

            doOnApiCallFail(callIndex, errorMessage);

        } else {
            super.doOnApiCallFail(callIndex, response);
        }
    }

    /**
     * Applies the three responses. The discount response updates discount, merchandise, shipping
     * cost, notes hint, VA notice and point balance, and recomputes only if discount or shipping
     * changed. The voucher response installs the voucher, and the checkout response stores login,
     * logs analytics, clears the cart and opens the success screen.
     */
    @Override
    protected void doOnApiCallSuccess(int callIndex, Response<JsonObject> response) {
        if(callIndex == INDICATOR_CALL_CHECK_POTONGAN_PAYMENT) {

            // check potongan
            Boolean calculateAgain = false;
            // "ada" must equal "1" and a potongan value must be present; otherwise the discount
            // stays at 0.
            if(response.body().get("ada").getAsString().equals("1") && response.body().has("potongan")){
                potonganPayment = response.body().get("potongan").getAsDouble();
                calculateAgain = true;
            }


            // check apakah ada merchandise
            // jika ada, tampilkan
            if (response.body().has("merchandise")) {
                if (response.body().get("merchandise").getAsJsonObject().has("exist")
                        && response.body().get("merchandise").getAsJsonObject().get("exist").getAsBoolean()
                        && response.body().get("merchandise").getAsJsonObject().has("data")) {
                    merchandiseList = AppUtils.getInstance().gsonFormatter().fromJson(
                            response.body().get("merchandise").getAsJsonObject().get("data"),
                            new TypeToken<ArrayList<Merchandise>>(){}.getType()
                    );

                    // tampilkan merchandise
                    if(merchandiseList.size() > 0) {
                        merchandiseRecycler.setLayoutManager(new LinearLayoutManager(act()));
                        merchandiseRecycler.setHasFixedSize(false);
                        merchandiseRecycler.setAdapter(new MerchandiseRecyclerAdapter(act(), merchandiseList));
                    }
                }
            }


            // Shipping changes apply only when a cost is known and fix_price, percentage and value
            // are all present.
            if(checkoutShippingCost >= 0 && response.body().has("update_shipping_cost")
                && response.body().get("update_shipping_cost").getAsJsonObject().has("fix_price")
                && response.body().get("update_shipping_cost").getAsJsonObject().has("percentage")
                && response.body().get("update_shipping_cost").getAsJsonObject().has("value")
                ) {

                // change shipping cost real
                if(response.body().get("update_shipping_cost").getAsJsonObject().get("fix_price").getAsInt() == 0) {
                    deliveryFeeFixPrice = false;
                    realDeliveryValue = checkoutShippingCost;

                    if (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").isJsonNull()) {
                        if(response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble() <= checkoutShippingCost) {
                            // percentase null maka value diskon
                            checkoutShippingCost = checkoutShippingCost - response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble();
                        } else {
                            checkoutShippingCost = 0;
                        }
                        deliveryFeeValue = response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble();

                    } else {
                        // jika percentase diskon, maka fix price = 0
                        Double percentageDiskon = (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").getAsDouble() / 100) * checkoutShippingCost;
                        checkoutShippingCost = checkoutShippingCost - percentageDiskon;
                        deliveryFeeValue = percentageDiskon;
                    }

                } else {
                    // dapatkan harga baru sesuai fix price
                    if (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").isJsonNull()) {
                        checkoutShippingCost = response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble();
                    } else {
                        checkoutShippingCost = (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").getAsDouble() / 100) * checkoutShippingCost;
                    }
                }

                calculateAgain = true;
            }

            // check checkout notes
            if (response.body().has("checkout_notes") && !response.body().get("checkout_notes").getAsString().isEmpty() && notesEditText != null) {
                notesEditText.setHint(response.body().get("checkout_notes").getAsString());
            }

            // check vabca old ordercode
            if (response.body().has("vabca_ordercode_tobe_removed") && !response.body().get("vabca_ordercode_tobe_removed").getAsString().isEmpty()) {
                final String vaBcaOrderCode = response.body().get("vabca_ordercode_tobe_removed").getAsString();

                // show the note
                if(vaBcaOrderCodeText != null){
                    LayoutUtils.getInstance().setText(vaBcaOrderCodeText, getString(R.string.checkout_confirm_vabca_ordercode_default_text, vaBcaOrderCode));
                    LayoutUtils.getInstance().setVisibility(vaBcaOrderCodeText, true);
                    vaBcaOrderCodeText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(act(), TransactionDetailActivity.class);
                            intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", vaBcaOrderCode);
                            intent.putExtra("INDICATOR_EXTRA_HIDE_BUTTONS", true);
                            startActivity(intent);
                        }
                    });
                }
            }

            // check user k24point
            if(response.body().has("k24klikpoint") && response.body().get("k24klikpoint").isJsonNull() == false) {
                if(response.body().get("k24klikpoint").getAsJsonObject().has("exist")
                       && response.body().get("k24klikpoint").getAsJsonObject().get("exist").getAsBoolean()
                       && response.body().get("k24klikpoint").getAsJsonObject().has("balance")
                        ) {
                    k24klikPointBalance = response.body().get("k24klikpoint").getAsJsonObject().get("balance").getAsDouble();
                    if(k24klikPointBalance >= 100) {
                        LayoutUtils.getInstance().setText(k24klikPointTextBalance, AppUtils.getInstance().currencyFormat(k24klikPointBalance));
                        k24klikPointCheckBox.setHint(getString(R.string.checkout_confirm_use_k24klikpoint));
                        k24klikPointCheckBox.setEnabled(true);

                    } else {
                        LayoutUtils.getInstance().setText(k24klikPointTextBalance, AppUtils.getInstance().currencyFormat(k24klikPointBalance));
                        k24klikPointCheckBox.setHint(getString(R.string.checkout_confirm_use_k24klikpoint) + " (min Rp 100)");
                        k24klikPointCheckBox.setEnabled(false);
                        k24klikPointBalance = null;
                    }

                } else {
                    LayoutUtils.getInstance().setText(k24klikPointTextBalance, AppUtils.getInstance().currencyFormat(0.0));
                    k24klikPointCheckBox.setHint(getString(R.string.checkout_confirm_use_k24klikpoint) + " (tidak mencukupi)");
                    k24klikPointCheckBox.setEnabled(false);
                    k24klikPointBalance = null;
                }

                LayoutUtils.getInstance().setVisibility(k24klikPointLayout, true);
            }

            // Merchandise, hints and balance need no recompute; only the discount and shipping
            // cost feed calculateSummary.
            if(calculateAgain){
                calculateSummary();
            }

        } else if(callIndex == INDICATOR_CALL_VOUCHER){
            // A voucher is built only when status, jenis and biaya are all present; the typed code
            // is stored on it for the checkout request.
            boolean voucherOk = false;
            if(response.body().has("status") && response.body().has("jenis") && response.body().has("biaya")){
                voucher = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Voucher.class);
                voucher.setKode(voucherField.getText());
                voucherOk = voucher.isOk();
            }

            // check for apa fix price untuk shipping
            if(response.body().has("fix_price") && response.body().get("fix_price").getAsString().equals("1")) {
                voucherFixPrice = true;

            } else{
                voucherFixPrice = false;
            }

            // Only an accepted voucher recomputes the summary. Otherwise the server's fail
            // message, or else a generic one, is shown, while the old summary stays on screen with
            // the voucher already cleared.
            if(voucherOk) {
                calculateSummary();
                new MessageHelper(this).setMessage(
                        getString(R.string.checkout_confirm_voucher_success)
                ).show();

            } else if(response.body().has("voucher_fail_message") && response.body().get("voucher_fail_message").getAsString() !=null
                && !response.body().get("voucher_fail_message").getAsString().isEmpty()){
                new MessageHelper(this).setMessage(
                        response.body().get("voucher_fail_message").getAsString()
                ).show();

            } else {
                new MessageHelper(this).setMessage(
                        getString(R.string.checkout_confirm_voucher_failed)
                ).show();
            }

        } else if(callIndex == INDICATOR_CALL_DO_CHECKOUT){
            // order_code is read without a presence check. A non-empty code also triggers the
            // background smart-trigger call.
            String orderCode = response.body().get("order_code").getAsString();
            String paymentMethod = checkoutPayment.getMetode();
            String shippingMethod = checkoutShipping.getMetode();


            // send smart trigger
            if(orderCode != null && !orderCode.isEmpty()) {
                smartTriggerOrderCode = orderCode;
                setCallAllowOnBackground(INDICATOR_CALL_SEND_SMART_TRIGGER, true);
                initApiCall(INDICATOR_CALL_SEND_SMART_TRIGGER);
            }



            // k24KlikPointPayment is enabled
            if(k24klikPointCheckBox.isChecked() && k24klikPointBalance != null && k24klikPointBalance > 0) {
                if(useK24KlikPointFull) {
                    paymentMethod = "K24KLIK POINT";
                }
            }

            if(forceCOD) {
                paymentMethod = "COD";

            }

            // update db helper
            int accountId = Integer.parseInt(AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("user_id"), int.class).toString());
            Account accountDb = new Account();
            accountDb.setID(accountId);
            accountDb.setUsername(checkoutAccount.getUsername());
            accountDb.setPassword(checkoutAccount.getPasswordDecrypted());
            accountDb.setName(checkoutAccount.getName());
            accountDb.setLastName(checkoutAccount.getLastName());
            accountDb.setGender(checkoutAccount.getGender());
            accountDb.setPrefix(checkoutAccount.getPrefix());
            accountDb.setMobilePhone(checkoutAccount.getMobilePhone());
            accountDb.setMobilePhoneVerified(checkoutAccount.getMobilePhoneVerified());
            getDbHelper().setLogin(accountDb);


            // check for kode va if exist
            String vaBCACode = "";
            // The VA code is reported to analytics only for VA BCA; other methods send an empty
            // string.
            if(paymentMethod.equalsIgnoreCase("VA BCA")
                    && response.body().has("va_code")
                    && response.body().get("va_code").isJsonNull() == false
                    && !response.body().get("va_code").getAsString().isEmpty()) {
                vaBCACode = response.body().get("va_code").getAsString();
            }

            // track event
            PayloadBuilder properties = new PayloadBuilder();
            properties.putAttrString("Metode Pengiriman", shippingMethod);
            properties.putAttrString("Metode Pembayaran", paymentMethod);
            properties.putAttrString("Kode Order", orderCode);
            properties.putAttrDouble("Total", totalPrice); // in double
            properties.putAttrString("Kode VA BCA", vaBCACode);
            MoEHelper.getInstance(this).trackEvent("Sukses Checkout",properties.build());

            Bundle eventLogFirebase = new Bundle();
            eventLogFirebase.putString("metode_pengiriman", shippingMethod);
            eventLogFirebase.putString("metode_pembayaran", paymentMethod);
            eventLogFirebase.putString("kode_order", orderCode);
            eventLogFirebase.putDouble("total", totalPrice);
            eventLogFirebase.putString("kode_va_bca", vaBCACode);
            mFirebaseAnalytics.logEvent("sukses_checkout", eventLogFirebase);

            Bundle parameters = new Bundle();
            parameters.putString("shipping_method", shippingMethod);
            parameters.putString("payment_method", paymentMethod);
            parameters.putString("order_code", orderCode);
            parameters.putDouble("total", totalPrice);
            AppEventsLogger.newLogger(this).logEvent("purchase", parameters);

            // clear cart
            getDbHelper().clearCart();

            // delete file resep
            if(resepImagePath != null && !resepImagePath.isEmpty()) {
                new ResepHelper(this).delete(resepImagePath);
            }

            // go to respectively activity
            if(paymentMethod.equalsIgnoreCase("COD")){
                Intent intent = new Intent(act(), SuccessCodActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                if(checkoutAmbilDiApotekName != null && !checkoutAmbilDiApotekName.isEmpty()) {
                    intent.putExtra("EXTRA_APOTEK_NAME", checkoutAmbilDiApotekName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if(paymentMethod.equalsIgnoreCase("BANK TRANSFER")){
                Intent intent = new Intent(act(), SuccessBankTransferActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if(paymentMethod.equalsIgnoreCase("TRANSFER BCA")) {
                Intent intent = new Intent(act(), SuccessBankTransferActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.putExtra("EXTRA_PAYMENT_METHOD", "TRANSFER BCA");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if(paymentMethod.equalsIgnoreCase("DOKU")
                    || paymentMethod.equalsIgnoreCase("KARTU KREDIT")
                    || paymentMethod.equalsIgnoreCase("ATM BERSAMA")
                    || paymentMethod.equalsIgnoreCase("PROMO BNI")
                    || paymentMethod.equalsIgnoreCase("BNI DEBIT ONLINE")
                    || paymentMethod.equalsIgnoreCase("BUKOPIN")
                    || paymentMethod.equalsIgnoreCase("MANDIRI CLICKPAY")){
                Intent intent = new Intent(act(), SuccessDokuActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if(paymentMethod.equalsIgnoreCase("BEBASBAYAR")) {
                Intent intent = new Intent(act(), SuccessBebasbayarActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("INDICATOR_EXTRA_IS_FROM_CHECKOUT", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();

            } else if(paymentMethod.equalsIgnoreCase("VA BCA")
                      || paymentMethod.equalsIgnoreCase("VA MANDIRI")) {
                // Fallbacks for VA details: the code "-", an expiry two days from now formatted as
                // yyyy-MM-dd HH:mm, and the local totalPrice unless the server sends a
                // non-negative total_price.
                String vaCode = "-";
                String date = "";
                Double total = totalPrice;

                // get va_code
                if(response.body().has("va_code")
                        && response.body().get("va_code").isJsonNull() == false
                        && !response.body().get("va_code").getAsString().isEmpty()) {
                    vaCode = response.body().get("va_code").getAsString();
                }

                // get expire date
                if(response.body().has("expire_date")
                        && response.body().get("expire_date").isJsonNull() == false
                        && !response.body().get("expire_date").getAsString().isEmpty()) {
                    date = response.body().get("expire_date").getAsString();
                } else {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    c.add(Calendar.DAY_OF_MONTH, 2);
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale()).format(c.getTime());
                }

                if(response.body().has("total_price")
                        && response.body().get("total_price").isJsonNull() == false
                        && response.body().get("total_price").getAsDouble() >= 0) {
                    total = response.body().get("total_price").getAsDouble();
                }

                // start activity
                Intent intent = new Intent(this, SuccessVaActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", paymentMethod);
                intent.putExtra("INDICATOR_EXTRA_VA_CODE", vaCode);
                intent.putExtra("INDICATOR_EXTRA_DATE", date);
                intent.putExtra("INDICATOR_EXTRA_TOTAL", total);
                intent.putExtra("INDICATOR_EXTRA_BACK_TO_HOME", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();


            } else if(paymentMethod.equalsIgnoreCase("K24KLIK POINT")) {
                Intent intent = new Intent(act(), SuccessK24KlikPointActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_PATIENT_NAME", checkoutAccount.getPrefix() + " " + checkoutAccount.getName() + " " + checkoutAccount.getLastName());
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                if(checkoutAmbilDiApotekName != null && !checkoutAmbilDiApotekName.isEmpty()) {
                    intent.putExtra("EXTRA_APOTEK_NAME", checkoutAmbilDiApotekName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // Unlisted methods go to a web view and need gateway_url and url in the response.
                // EXTRA_ORDER_CODE gets success_url when that is non-empty, otherwise the order
                // code, and the page detects success by the paymentGateway/success fragment.
                String successUrl = response.body().get("gateway_url").getAsString();
                String targetUrl = response.body().get("url").getAsString();
                String referenceUrl = "paymentGateway/success";

                Intent intent = new Intent(act(), SuccessWebViewActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE",
                        response.body().has("success_url") && response.body().get("success_url").getAsString() !=null
                        && !response.body().get("success_url").getAsString().isEmpty()
                            ? response.body().get("success_url").getAsString()
                                : orderCode);
                intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);
                intent.putExtra("EXTRA_GATEWAY_URL", successUrl);
                intent.putExtra("EXTRA_TARGET_URL", targetUrl);
                intent.putExtra("EXTRA_SUCCESS_URL_CONTAINS", referenceUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

        } else {
            super.doOnApiCallSuccess(callIndex, response);
        }
    }

    /**
     * Reopens the payment and shipping screen marked as coming from checkout, expecting a result
     * under request code 81.
     */
    private void backToShippingPayment() {
        Intent intent = new Intent(act(), CheckoutPaymentShippingActivity.class);
        intent.putExtra("EXTRA_IS_FROM_CHECKOUT_PAGE", true);
        startActivityForResult(intent, INDICATOR_INTENT_BACK_PAYMENT_SHIPPING);
    }

    /**
     * Results are passed straight to the base class; nothing here reacts to the payment and
     * shipping screen's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the main button after the base class action. The checks are ordered: minimum amount,
     * then notes, then either uploadFile, which starts checkout itself, or a direct checkout call.
     */
    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();

        // check minimal total for bank transfer and VA payment
        if(Arrays.asList("BANK TRANSFER", "TRANSFER BCA", "VA BCA", "VA MANDIRI").contains(checkoutPayment.getMetode()) && !forceCOD && !useK24KlikPointFull && totalTermasukK24klikPoints < minimalBankTransfer) {
            new MessageHelper(this)
                    .setMessage("Total transaksi Anda (" + AppUtils.getInstance().currencyFormat(totalTermasukK24klikPoints.doubleValue()) + ") tidak mencukupi untuk metode pembayaran yang dipilih. Minimal " + AppUtils.getInstance().currencyFormat(minimalBankTransfer))
                    .show();
            return;
        }

        // notes validation
        if(useNotes && notesEditText != null && notesEditText.getText() != null
                && !notesEditText.getText().toString().isEmpty()
                && !notesEditText.getText().toString().toLowerCase().equals("null")) {
            String notes = notesEditText.getText().toString();
            String notes_ = AppUtils.getInstance().filterAscii(notes);
            // If ASCII filtering changes the notes, the filtered text is put back into the editor
            // and submission stops, so the user confirms it by pressing again.
            if(!notes.equals(notes_)) {
                notesEditText.setText(notes_);
                new MessageHelper(this)
                        .setMessage(getString(R.string.transaction_checkout_notes_error_ascii))
                        .show();
                return;
            }
        }

        // do obat resep
        if(resepImagePath != null && !resepImagePath.isEmpty()) {
            uploadFile();

        } else {
            setProgressDialog(INDICATOR_CALL_DO_CHECKOUT, getString(R.string.checkout_confirm_do_checkout_loading));
            initApiCall(INDICATOR_CALL_DO_CHECKOUT);
        }
    }

    /**
     * Re-encodes the prescription image into app storage before checkout. It reads the bounds,
     * picks inSampleSize for RESEP_RESOLUTION, decodes, rotates with the original path and writes
     * a PNG named after the original file. Checkout starts only if every step worked; an
     * undecodable image or a write failure shows the same error.
     */
    private void uploadFile() {
        DebugUtils.getInstance().v(getTag() + ":: uploadFile");
        showLoading(getString(R.string.resep_processing_text));

        boolean success = true;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Returns null, sizes are in the options variable
        BitmapFactory.decodeFile(resepImagePath, options);

        // Calculate inSampleSize
        options.inSampleSize = AppUtils.getInstance().calculateInSampleSize(options, AppUtils.RESEP_RESOLUTION, AppUtils.RESEP_RESOLUTION);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap picture = BitmapFactory.decodeFile(resepImagePath, options);
        if(picture == null) {
            dismissLoading();
            new MessageHelper(this)
                    .setTitle("Oops").setMessage("Gambar resep yang Anda pilih tidak valid, silakan cek ulang dari halaman troli")
                    .show();
            return;
        }

        // rotate image
        picture = AppUtils.getInstance().rotateImage(picture, resepImagePath);

        // change path to private app
        String[] imagepath = resepImagePath.split(Pattern.quote("/"));
        // The name is the last path segment; "resep.png" is used only when splitting yields no
        // segments, as for a path of only slashes.
        resepImageName = (imagepath.length > 0) ? imagepath[imagepath.length - 1] : "resep.png";
        resepImageName = resepImageName.trim();


        // save image to app path
        FileOutputStream fileOutputStream = null;
        try {
            File pictureFile = AppUtils.getInstance().getOutputMediaFile(getApplicationContext(), resepImageName);
            if (pictureFile == null) {
                DebugUtils.getInstance().e(getTag(), "uploadFile: picture file path failed");
                success = false;

            } else {

                // Write the file
                fileOutputStream = new FileOutputStream(pictureFile);
                // PNG is lossless, so the quality argument of 100 has no effect; the bytes are PNG
                // even when the name keeps another extension.
                picture.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                // Pointing the field at the copy makes the checkout upload it and the success
                // handler delete it afterwards.
                resepImagePath = pictureFile.getAbsolutePath();
                DebugUtils.getInstance().e(getTag(), "uploadFile: " + resepImagePath);
            }
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        } finally {

            // The stream is closed in finally so a failed compress does not leave it open; close
            // errors are only printed.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The bitmap is released only after writing, and before the checkout call starts.
        picture.recycle();
        dismissLoading();

        if(success) {
            setProgressDialog(INDICATOR_CALL_DO_CHECKOUT, getString(R.string.checkout_confirm_do_checkout_loading));
            initApiCall(INDICATOR_CALL_DO_CHECKOUT);

        } else {
            new MessageHelper(this)
                    .setTitle("Oops").setMessage("Gambar resep yang Anda pilih tidak valid, silakan cek ulang dari halaman troli")
                    .show();
        }
    }
}
