/*
 * Runs the last checkout step. It reads the cart, account, address, shipping, payment and point
 * options from the launching intent, shows them with a price summary, and places the order. On
 * start it asks the server for a payment discount, merchandise, shipping-fee updates, a subtotal
 * override and product price overrides, and each answer that changes money updates fields and
 * reruns calculateSummary, which derives the totals. The main button runs inputFieldAction, which
 * checks the bank-transfer minimum, rewrites the resep image through uploadFile when one is set,
 * and starts the checkout call built in getCall. On success it stores the login, clears the cart,
 * feeds three event logs and opens a result screen chosen by payment method, then finishes.
 */
package com.dev.obat24.transaction.checkout.confirm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.merchandise.Merchandise;
import com.dev.obat24.merchandise.MerchandiseRecyclerAdapter;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.ResepHelper;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.CheckoutCallObject;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.ShippingRetrievalMethod;
import com.dev.obat24.transaction.Voucher;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.dev.obat24.transaction.success.SuccessBankTransferActivity;
import com.dev.obat24.transaction.success.SuccessCodActivity;
import com.dev.obat24.transaction.success.SuccessDanaActivity;
import com.dev.obat24.transaction.success.SuccessGopayActivity;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The fields below hold checkout state copied from the intent, plus values that the discount call
 * and the voucher screen change. calculateSummary reads them all and writes totalPrice,
 * totalTermasukK24klikPoints and forceCOD, which inputFieldAction, getCall and the success handler
 * then rely on, so any change to how totals are derived must keep those three in step.
 */
public class CheckoutConfirmActivity extends ApiSupportedActivity {
    /**
     * Intent extra keys shared with the launching screen; the voucher button also forwards several
     * of them to CheckoutVoucherActivity.
     */
    public static final String INDICATOR_EXTRA_CHECKOUT_ACCOUNT = "INDICATOR_EXTRA_CHECKOUT_ACCOUNT";
    public static final String INDICATOR_EXTRA_CHECKOUT_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME";
    public static final String INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART";
    public static final String INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE = "INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE";
    public static final String INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE = "INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED = "INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED";
    public static final String INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT = "INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT";
    public static final String INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_BALANCE = "INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_BALANCE";
    public static final String INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_FULL = "INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_FULL";
    public static final String INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU = "INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU";
    public static final String INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS = "INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_PAYMENT = "INDICATOR_EXTRA_CHECKOUT_PAYMENT";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING = "INDICATOR_EXTRA_CHECKOUT_SHIPPING";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST = "INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST";
    public static final String INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL = "INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL";
    public static final String INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI = "INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI";
    public static final String INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO = "INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO";
    public static final String INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER = "INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER";
    public static final String INDICATOR_EXTRA_RESEP_IMAGE_PATH = "INDICATOR_EXTRA_RESEP_IMAGE_PATH";
    public static final String INDICATOR_EXTRA_VOUCHER = "INDICATOR_EXTRA_VOUCHER";
    public static final String INDICATOR_EXTRA_VOUCHER_FIX_PRICE = "INDICATOR_EXTRA_VOUCHER_FIX_PRICE";
    /**
     * Call indexes handed to initApiCall. getCall, doOnApiCallSuccess and doOnApiCallFail switch
     * on them, and any other index falls through to the superclass.
     */
    private static final int INDICATOR_CALL_CHECK_POTONGAN_PAYMENT = 0x1;
    private static final int INDICATOR_CALL_DO_CHECKOUT = 0x2;
    private static final int INDICATOR_CALL_SEND_SMART_TRIGGER = 0x3;
    /**
     * Request code for the voucher screen; onActivityResult only acts on this code when the
     * returned data is non-null.
     */
    private static final int INDICATOR_INTENT_CHECK_VOUCHER = 0x4;
    View buttonKeterangan;
    ImageView buttonKeteranganIcon;
    View buttonkuitansi;
    ImageView buttonkuitansiIcon;
    Account checkoutAccount;
    CheckoutAddress checkoutAddress;
    String checkoutAmbilDiApotekAddress;
    String checkoutAmbilDiApotekId;
    String checkoutAmbilDiApotekName;
    CheckoutCarts checkoutCarts;
    String checkoutDeliverySource;
    String checkoutDeliverySourceType;
    /**
     * Only the value 1 counts as a new address when the flag is sent in getCall.
     */
    int checkoutIsNewAddress;
    /**
     * Compared with 1 only. A value of 1 keeps user_id out of the discount call and the stored
     * user id out of the VA check, and it marks the checkout object as unregistered. The -1
     * default from onCreate counts as registered.
     */
    int checkoutIsUnregistered;
    String checkoutKeterangan;
    double checkoutPackingKayu;
    PaymentMethod checkoutPayment;
    ShippingMethod checkoutShipping;
    /**
     * Shipping cost without packing. -1 means the cost is handled later: it is shown as text, left
     * out of the totals and sent as the string "null". The discount call may lower or replace it.
     */
    double checkoutShippingCost;
    ShippingRetrievalMethod checkoutShippingRetrieval;
    String checkoutWaktuEstimasi;
    Boolean checkoutkuitansiIncludeOngkir;
    String checkoutkuitansiNama;
    String checkoutkuitansiNamaDokter;
    ImageView imagePaymentMethod;
    ImageView imageProductTitle;
    ImageView imageShippingMethod;
    View kuitansiButtonClose;
    View kuitansiButtonDelete;
    View kuitansiButtonSave;
    CheckBox kuitansiCheckboxIncludeOngkir;
    EditText kuitansiEditTextName;
    EditText kuitansiEditTextNameDokter;
    View kuitansiLayout;
    LinearLayout layoutAddress;
    RelativeLayout layoutDefault;
    LinearLayout layoutProductItem;
    RelativeLayout layoutProductTitle;
    LinearLayout layoutTakenDateTime;
    RelativeLayout layoutVoucher;
    RelativeLayout layoutVoucherButton;
    RelativeLayout layoutVoucherText;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Filled only from the discount answer; it feeds the merchandise list.
     */
    List<Merchandise> merchandiseList = new ArrayList<>();
    RecyclerView merchandiseRecycler;
    View noteButtonClose;
    View noteButtonDelete;
    View noteButtonSave;
    EditText noteEditText;
    View noteLayout;
    boolean paketExpress;
    RecyclerView productRecycler;
    /**
     * Set by uploadFile from the last segment of the image path; the multipart checkout sends it
     * as the file name.
     */
    String resepImageName;
    String resepImagePath;
    /**
     * Order code of the last successful checkout, read by getCall for the smart-trigger call.
     */
    String smartTriggerOrderCode;
    /**
     * Server-supplied subtotal. When it is set, getSubtotal returns it instead of summing the cart
     * lines, and the voucher screen receives it in force-price mode.
     */
    Double subtotalOverride;
    RecyclerView summaryRecycler;
    TextView textAddressType;
    TextView textEstimasi;
    TextView textObatResepNote;
    TextView textOrderCodeVBCA;
    TextView textPaymentMethod;
    TextView textProductTitle;
    TextView textRemoveVoucher;
    TextView textShippingMethod;
    TextView textShippingValue;
    TextView textTakenDate;
    TextView textTakenTime;
    TextView textTotal;
    TextView textVoucher;
    Voucher voucher;
    /**
     * The default true is replaced in onCreate by the intent value, which defaults to false. While
     * it is true, vouchers are blocked and the payment discount is ignored.
     */
    boolean checkoutK24KlikPoint = true;
    /**
     * Set to false only when the discount answer reports fix_price 0. Together with
     * deliveryFeeValue and realDeliveryValue it selects the struck-through shipping layout in
     * calculateSummary.
     */
    boolean deliveryFeeFixPrice = true;
    boolean forceCOD = false;
    boolean useK24KlikPointFull = false;
    boolean voucherFixPrice = false;
    /**
     * Amount the server takes off the shipping cost; realDeliveryValue keeps the cost from before
     * that cut.
     */
    Double deliveryFeeValue = null;
    Double k24klikPointBalance = null;
    /**
     * Total after points but before the admin fee. The bank-transfer minimum in inputFieldAction
     * is checked against this value.
     */
    Double totalTermasukK24klikPoints = null;
    Double realDeliveryValue = null;
    /**
     * Default minimum for the bank-transfer and VA methods, replaced when the intent carries one.
     */
    double minimalBankTransfer = 10000.0;
    /**
     * Payment discount from the server. It is counted only when no plain voucher and no points are
     * in use.
     */
    double potonganPayment = 0.0;
    /**
     * Total after rounding, before points and admin fee. It is sent with the checkout and reported
     * to the event logs.
     */
    double totalPrice = 0.0;
    boolean forcePriceWithoutPromo = false;

    /**
     * Requires the cart, unregistered flag, account, new-address flag, address, payment, shipping
     * and packing extras. If any check fails, the screen finishes right away after setContentView.
     * Optional extras only overwrite the defaults when they are present. The last step starts the
     * discount call, whose answer may change the totals shown by the first calculateSummary run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_confirm_activity);
        DebugUtils.getInstance().v("onCreate: CheckoutConfirmActivity");
        if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, int.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT, Parcelable.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, int.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, Parcelable.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_PAYMENT, Parcelable.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING, Parcelable.class) && getIntentExtra(INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, double.class)) {
            this.checkoutAccount = (Account) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
            this.checkoutAddress = (CheckoutAddress) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS);
            this.checkoutAmbilDiApotekId = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK);
            this.checkoutCarts = (CheckoutCarts) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);
            // The -1 defaults never equal 1, so a missing flag reads as false everywhere it is
            // tested.
            this.checkoutIsNewAddress = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, -1);
            this.checkoutIsUnregistered = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, -1);
            this.checkoutK24KlikPoint = getIntent().getBooleanExtra(INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT, false);
            this.checkoutPackingKayu = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, 0.0d);
            this.checkoutPayment = (PaymentMethod) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_PAYMENT);
            this.checkoutShipping = (ShippingMethod) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING);
            // The -1 default doubles as the handled-later sentinel used in the display, the totals
            // and the checkout call.
            this.checkoutShippingCost = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, -1.0d);
            this.checkoutShippingRetrieval = (ShippingRetrievalMethod) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL);
            this.k24klikPointBalance = getIntent().getDoubleExtra(INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_BALANCE, -1.0d);
            this.paketExpress = getIntent().getBooleanExtra(INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS, false);
            this.useK24KlikPointFull = getIntent().getBooleanExtra(INDICATOR_EXTRA_CHECKOUT_K24KLIKPOINT_FULL, false);
            // A missing outlet id is sent as "-" in the checkout call rather than null.
            if (this.checkoutAmbilDiApotekId == null) {
                this.checkoutAmbilDiApotekId = "-";
            }
            // The outlet name is read only when the outlet id extra is present, not when the name
            // extra alone exists.
            if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK, String.class)) {
                this.checkoutAmbilDiApotekName = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME);
            }
            if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS, String.class)) {
                this.checkoutAmbilDiApotekAddress = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS);
            }
            if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE, String.class)) {
                this.checkoutDeliverySource = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE);
            }
            if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE, String.class)) {
                this.checkoutDeliverySourceType = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE);
            }
            if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI, String.class)) {
                this.checkoutWaktuEstimasi = getIntent().getStringExtra(INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI);
            }
            // The current minimum is passed as the fallback, so an extra that getDoubleExtra
            // cannot read as a double leaves 10,000 in place.
            if (getIntentExtra(INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER, Double.class)) {
                this.minimalBankTransfer = getIntent().getDoubleExtra(INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER, this.minimalBankTransfer);
            }
            if (getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH, String.class)) {
                this.resepImagePath = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH);
            }
            // An empty resep path is treated as none, so inputFieldAction takes the plain form
            // checkout instead of uploadFile and the multipart call.
            if (this.resepImagePath != null && this.resepImagePath.isEmpty()) {
                this.resepImagePath = null;
            }
            this.forcePriceWithoutPromo = getIntentExtra(INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO, Boolean.class);
            initToolbar((Toolbar) findViewById(R.id.checkout_confirm_toolbar), getString(R.string.checkout_step_3));
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Button mainButton = (Button) findViewById(R.id.checkout_confirm_main_button);
            TextView textReceiverAddress = (TextView) findViewById(R.id.checkout_confirm_receiver_address);
            TextView textReceiverName = (TextView) findViewById(R.id.checkout_confirm_receiver_name);
            this.layoutAddress = (LinearLayout) findViewById(R.id.checkout_confirm_address_layout);
            this.layoutTakenDateTime = (LinearLayout) findViewById(R.id.checkout_confirm_date_time_layout);
            this.layoutDefault = (RelativeLayout) findViewById(R.id.checkout_confirm_layout_default);
            this.layoutProductTitle = (RelativeLayout) findViewById(R.id.checkout_confirm_product_title_layout);
            this.layoutProductItem = (LinearLayout) findViewById(R.id.checkout_confirm_product_item_layout);
            this.layoutVoucher = (RelativeLayout) findViewById(R.id.checkout_confirm_voucher_layout);
            this.layoutVoucherButton = (RelativeLayout) findViewById(R.id.checkout_confirm_voucher_layout_button);
            this.layoutVoucherText = (RelativeLayout) findViewById(R.id.checkout_confirm_voucher_layout_text);
            this.textAddressType = (TextView) findViewById(R.id.checkout_confirm_text_address_type);
            this.textEstimasi = (TextView) findViewById(R.id.checkout_confirm_pengiriman_estimasi);
            this.textObatResepNote = (TextView) findViewById(R.id.checkout_confirm_obat_resep);
            this.textOrderCodeVBCA = (TextView) findViewById(R.id.checkout_confirm_text_vabca_alert);
            this.textProductTitle = (TextView) findViewById(R.id.checkout_confirm_product_title);
            this.textPaymentMethod = (TextView) findViewById(R.id.checkout_confirm_text_payment_method);
            this.textRemoveVoucher = (TextView) findViewById(R.id.checkout_confirm_text_remove_voucher);
            this.textShippingMethod = (TextView) findViewById(R.id.checkout_confirm_text_shipping_method);
            this.textShippingValue = (TextView) findViewById(R.id.checkout_confirm_text_shipping_value);
            this.textTakenDate = (TextView) findViewById(R.id.checkout_confirm_text_date);
            this.textTakenTime = (TextView) findViewById(R.id.checkout_confirm_text_time);
            this.textTotal = (TextView) findViewById(R.id.checkout_confirm_total);
            this.textVoucher = (TextView) findViewById(R.id.checkout_confirm_text_voucher);
            this.imageProductTitle = (ImageView) findViewById(R.id.checkout_confirm_image_product_title);
            this.imageShippingMethod = (ImageView) findViewById(R.id.checkout_confirm_image_shipping_method);
            this.imagePaymentMethod = (ImageView) findViewById(R.id.checkout_confirm_image_payment_method);
            this.merchandiseRecycler = (RecyclerView) findViewById(R.id.checkout_confirm_merchandise_recycler);
            this.productRecycler = (RecyclerView) findViewById(R.id.checkout_confirm_product_recycler);
            this.summaryRecycler = (RecyclerView) findViewById(R.id.checkout_confirm_summary_recycler);
            this.buttonKeterangan = findViewById(R.id.checkout_confirm_button_notes);
            this.buttonKeteranganIcon = (ImageView) findViewById(R.id.checkout_confirm_button_notes_icon);
            this.buttonkuitansi = findViewById(R.id.checkout_confirm_button_kuitansi);
            this.buttonkuitansiIcon = (ImageView) findViewById(R.id.checkout_confirm_button_kuitansi_icon);
            this.noteLayout = findViewById(R.id.note_layout);
            this.noteEditText = (EditText) findViewById(R.id.note_edittext);
            this.noteButtonClose = findViewById(R.id.note_button_close);
            this.noteButtonDelete = findViewById(R.id.note_button_delete);
            this.noteButtonSave = findViewById(R.id.note_button_save);
            this.kuitansiLayout = findViewById(R.id.kuitansi_layout);
            this.kuitansiEditTextName = (EditText) findViewById(R.id.kuitansi_edittext_name);
            this.kuitansiCheckboxIncludeOngkir = (CheckBox) findViewById(R.id.kuitansi_checkbox_include_ongkir);
            this.kuitansiEditTextNameDokter = (EditText) findViewById(R.id.kuitansi_edittext_name_dokter);
            this.kuitansiButtonClose = findViewById(R.id.kuitansi_button_close);
            this.kuitansiButtonDelete = findViewById(R.id.kuitansi_button_delete);
            this.kuitansiButtonSave = findViewById(R.id.kuitansi_button_save);
            // Vouchers and points are exclusive: with points on, a message is shown and the
            // voucher screen is not opened. Otherwise the voucher screen receives the account,
            // cart, payment, shipping and current shipping cost.
            this.layoutVoucherButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (CheckoutConfirmActivity.this.checkoutK24KlikPoint) {
                        new MessageHelper(CheckoutConfirmActivity.this.act()).setMessage(CheckoutConfirmActivity.this.getString(R.string.checkout_confirm_voucher_disabled)).show();
                        return;
                    }
                    Intent intent = new Intent(CheckoutConfirmActivity.this.act(), CheckoutVoucherActivity.class);
                    intent.putExtra(CheckoutConfirmActivity.INDICATOR_EXTRA_CHECKOUT_ACCOUNT, CheckoutConfirmActivity.this.checkoutAccount);
                    intent.putExtra(CheckoutConfirmActivity.INDICATOR_EXTRA_CHECKOUT_CART, CheckoutConfirmActivity.this.checkoutCarts);
                    intent.putExtra(CheckoutConfirmActivity.INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, CheckoutConfirmActivity.this.checkoutIsUnregistered);
                    intent.putExtra(CheckoutConfirmActivity.INDICATOR_EXTRA_CHECKOUT_PAYMENT, CheckoutConfirmActivity.this.checkoutPayment);
                    intent.putExtra(CheckoutConfirmActivity.INDICATOR_EXTRA_CHECKOUT_SHIPPING, CheckoutConfirmActivity.this.checkoutShipping);
                    intent.putExtra(CheckoutConfirmActivity.INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, CheckoutConfirmActivity.this.checkoutShippingCost);
                    // In force-price mode the server subtotal is forwarded, so the voucher screen
                    // prices against the same subtotal as this screen's summary.
                    if (CheckoutConfirmActivity.this.forcePriceWithoutPromo && CheckoutConfirmActivity.this.subtotalOverride != null) {
                        intent.putExtra(CheckoutVoucherActivity.INDICATOR_EXTRA_SUBTOTAL_OVERRIDE, CheckoutConfirmActivity.this.subtotalOverride.doubleValue());
                    }
                    // The chosen voucher comes back in onActivityResult.
                    CheckoutConfirmActivity.this.startActivityForResult(intent, INDICATOR_INTENT_CHECK_VOUCHER);
                }
            });
            // Removing a voucher asks for confirmation, then restores the voucher button and
            // reruns calculateSummary, so the voucher row, the voucher shipping charge and any
            // forced COD disappear from the totals.
            this.textRemoveVoucher.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new MessageHelper(CheckoutConfirmActivity.this.act()).setMessage(CheckoutConfirmActivity.this.getString(R.string.remove_voucher)).setOkButton(CheckoutConfirmActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CheckoutConfirmActivity.this.voucher = null;
                            CheckoutConfirmActivity.this.textRemoveVoucher.setVisibility(View.GONE);
                            CheckoutConfirmActivity.this.textVoucher.setText("");
                            CheckoutConfirmActivity.this.layoutVoucherButton.setVisibility(View.VISIBLE);
                            CheckoutConfirmActivity.this.layoutVoucherText.setVisibility(View.GONE);
                            CheckoutConfirmActivity.this.calculateSummary();
                        }
                    }).setCancelButton(CheckoutConfirmActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
            // The receiver lines default to the delivery address. For the "AMBIL DI APOTEK"
            // shipping method they are replaced by the outlet name and address, each only when its
            // extra arrived.
            textReceiverName.setText(this.checkoutAddress.getName());
            textReceiverAddress.setText(this.checkoutAddress.getAddressString(act()));
            if (this.checkoutShipping.getMetode().equals("AMBIL DI APOTEK")) {
                this.textAddressType.setText(getString(R.string.checkout_confirm_outlet_title));
                if (this.checkoutAmbilDiApotekName != null) {
                    textReceiverName.setText(this.checkoutAmbilDiApotekName);
                }
                if (this.checkoutAmbilDiApotekAddress != null) {
                    textReceiverAddress.setText(this.checkoutAmbilDiApotekAddress);
                }
            }
            // Toggles the product list between visible and gone and flips the chevron; an
            // INVISIBLE list is left as it is.
            this.layoutProductTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (CheckoutConfirmActivity.this.layoutProductItem.getVisibility() == View.VISIBLE) {
                        CheckoutConfirmActivity.this.layoutProductItem.setVisibility(View.GONE);
                        CheckoutConfirmActivity.this.imageProductTitle.setBackgroundResource(R.drawable.chevron_down_layout);
                    } else if (CheckoutConfirmActivity.this.layoutProductItem.getVisibility() == View.GONE) {
                        CheckoutConfirmActivity.this.layoutProductItem.setVisibility(View.VISIBLE);
                        CheckoutConfirmActivity.this.imageProductTitle.setBackgroundResource(R.drawable.chevron_up_layout);
                    }
                }
            });
            // The [amount] placeholder becomes the cart line count in brackets, e.g. three lines
            // give "(3)".
            this.textProductTitle.setText(getString(R.string.checkout_confirm_product_title).replace("[amount]", "(" + this.checkoutCarts.getCartList().size() + ")"));
            this.productRecycler.setLayoutManager(new LinearLayoutManager(act()));
            this.productRecycler.setHasFixedSize(true);
            this.productRecycler.setAdapter(new CheckoutConfirmProductRecyclerAdapter(act(), this.checkoutCarts.getCartList()));
            TransactionUtils.getInstance().getShippingImage(this.checkoutShippingRetrieval, act(), this.imageShippingMethod);
            // For pickup, the estimate in "yyyy-MM-dd HH:mm" form is shown as a long date and an
            // hour line instead of the method name, and the shipping value is the fixed text
            // "Gratis".
            if (this.checkoutShipping.getMetode().equals("AMBIL DI APOTEK")) {
                this.layoutTakenDateTime.setVisibility(View.VISIBLE);
                this.textShippingMethod.setVisibility(View.GONE);
                SimpleDateFormat estimasiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale());
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy", AppUtils.getInstance().getLocale());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", AppUtils.getInstance().getLocale());
                Date takenDate = null;
                if (this.checkoutWaktuEstimasi != null) {
                    try {
                        takenDate = estimasiFormat.parse(this.checkoutWaktuEstimasi);
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
                // With no estimate, or one that fails to parse, the retrieval method name is shown
                // instead of the date and time.
                if (takenDate != null) {
                    this.textTakenDate.setText(dateFormat.format(takenDate));
                    this.textTakenTime.setText("Pukul " + timeFormat.format(takenDate));
                } else {
                    this.textShippingMethod.setVisibility(View.VISIBLE);
                    this.textShippingMethod.setText(this.checkoutShippingRetrieval.getName());
                }
                this.textShippingValue.setText("Gratis");
            } else {
                this.textShippingMethod.setVisibility(View.VISIBLE);
                this.textShippingMethod.setText(this.checkoutShippingRetrieval.getName());
                // The -1 sentinel shows the handled-later text. Otherwise shipping and packing are
                // shown as one amount, e.g. 12,000 plus 2,000 packing shows 14,000, while
                // calculateSummary lists them as separate rows.
                if (this.checkoutShippingCost == -1.0d) {
                    this.textShippingValue.setText(getString(R.string.transaction_pengiriman_handled));
                } else {
                    this.textShippingValue.setText(AppUtils.getInstance().currencyFormat(this.checkoutShippingCost + this.checkoutPackingKayu));
                }
            }
            // In full-point mode the payment line shows points regardless of checkoutPayment;
            // calculateSummary sets this line again on every run.
            if (this.useK24KlikPointFull) {
                this.textPaymentMethod.setText("K24KLIK POINT");
                TransactionUtils.getInstance().getPaymentImage("K24KLIK POINT", act(), this.imagePaymentMethod);
            } else {
                this.textPaymentMethod.setText(this.checkoutPayment.getName());
                TransactionUtils.getInstance().getPaymentImage(this.checkoutPayment, act(), this.imagePaymentMethod);
            }
            DebugUtils.getInstance().v(getTag(), "onCreate: image url " + this.checkoutShipping.getUrlLogo() + " | " + this.checkoutPayment.getUrlLogo());
            // Opening the note panel preloads the saved note; edits only reach checkoutKeterangan
            // through Save.
            this.buttonKeterangan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.noteEditText.setText(CheckoutConfirmActivity.this.checkoutKeterangan);
                    LayoutUtils.getInstance().setVisibility(CheckoutConfirmActivity.this.noteLayout, true);
                }
            });
            this.noteButtonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.hideKeterangan();
                }
            });
            this.noteButtonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.checkoutKeterangan = null;
                    CheckoutConfirmActivity.this.hideKeterangan();
                }
            });
            // Save rejects the note when filtering it to ASCII would change it, so the stored note
            // is never silently altered. The kuitansi panel filters its names instead of rejecting
            // them.
            this.noteButtonSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String checkoutInputKeterangan = CheckoutConfirmActivity.this.noteEditText.getText().toString();
                    if (!checkoutInputKeterangan.equals(AppUtils.getInstance().filterAscii(checkoutInputKeterangan))) {
                        new MessageHelper(CheckoutConfirmActivity.this.act()).setMessage(CheckoutConfirmActivity.this.getString(R.string.transaction_checkout_notes_error_ascii)).show();
                        return;
                    }
                    CheckoutConfirmActivity.this.checkoutKeterangan = CheckoutConfirmActivity.this.noteEditText.getText().toString();
                    CheckoutConfirmActivity.this.hideKeterangan();
                }
            });
            findViewById(R.id.note_back_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.hideKeterangan();
                }
            });
            // The kuitansi panel is refilled from the saved values, and a null include-ongkir flag
            // counts as unchecked.
            this.buttonkuitansi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.kuitansiEditTextName.setText(CheckoutConfirmActivity.this.checkoutkuitansiNama);
                    CheckoutConfirmActivity.this.kuitansiCheckboxIncludeOngkir.setChecked(CheckoutConfirmActivity.this.checkoutkuitansiIncludeOngkir == null ? false : CheckoutConfirmActivity.this.checkoutkuitansiIncludeOngkir);
                    CheckoutConfirmActivity.this.kuitansiEditTextNameDokter.setText(CheckoutConfirmActivity.this.checkoutkuitansiNamaDokter);
                    LayoutUtils.getInstance().setVisibility(CheckoutConfirmActivity.this.kuitansiLayout, true);
                }
            });
            this.kuitansiButtonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.hideKuitansi();
                }
            });
            // Delete clears all three kuitansi values, so getCall sends no kuitansi and the icon
            // returns to its default.
            this.kuitansiButtonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.checkoutkuitansiNama = null;
                    CheckoutConfirmActivity.this.checkoutkuitansiIncludeOngkir = null;
                    CheckoutConfirmActivity.this.checkoutkuitansiNamaDokter = null;
                    CheckoutConfirmActivity.this.hideKuitansi();
                }
            });
            // Save stores the ASCII-filtered names and the checkbox state; getCall only sends them
            // when the name is non-empty.
            this.kuitansiButtonSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.checkoutkuitansiNama = AppUtils.getInstance().filterAscii(CheckoutConfirmActivity.this.kuitansiEditTextName.getText().toString());
                    CheckoutConfirmActivity.this.checkoutkuitansiIncludeOngkir = CheckoutConfirmActivity.this.kuitansiCheckboxIncludeOngkir.isChecked();
                    CheckoutConfirmActivity.this.checkoutkuitansiNamaDokter = AppUtils.getInstance().filterAscii(CheckoutConfirmActivity.this.kuitansiEditTextNameDokter.getText().toString());
                    CheckoutConfirmActivity.this.hideKuitansi();
                }
            });
            findViewById(R.id.kuitansi_back_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.hideKuitansi();
                }
            });
            // The first summary uses intent values only. The discount answer may change the
            // shipping cost, subtotal or discount and rerun it.
            this.summaryRecycler.setLayoutManager(new LinearLayoutManager(act()));
            this.summaryRecycler.setHasFixedSize(true);
            calculateSummary();
            mainButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CheckoutConfirmActivity.this.inputFieldAction();
                }
            });
            // The discount call shows a loading dialog, is registered with "ada" as a required
            // field and may be reloaded. Its answer lands in doOnApiCallSuccess.
            setProgressDialog(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT, getString(R.string.checkout_confirm_potongan_payment_loading));
            setCallRequiredField(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT, "ada");
            setCallAllowReload(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT, true);
            initApiCall(INDICATOR_CALL_CHECK_POTONGAN_PAYMENT);
            return;
        }
        // Any missing required extra ends the screen here.
        DebugUtils.getInstance().v(getTag(), "onCreate: holder invalid, dumping activity");
        finish();
    }

    /**
     * Wraps the base context with Calligraphy so that fonts declared in the layouts are applied
     * when views inflate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Records a page named "Konfirmasi" each time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getInstance().addTrackingPage(act(), "Konfirmasi");
    }

    /**
     * Shared exit for the note panel: hide it, drop the keyboard, then refresh the icons so a
     * saved or deleted note shows at once.
     */
    private void hideKeterangan() {
        LayoutUtils.getInstance().setVisibility(this.noteLayout, false);
        LayoutUtils.getInstance().hideKeyboard(act(), this.noteEditText);
        refreshNoteAndKuitansiIcon();
    }

    /**
     * Both edit fields are passed to hideKeyboard because either of them may hold focus.
     */
    private void hideKuitansi() {
        LayoutUtils.getInstance().setVisibility(this.kuitansiLayout, false);
        LayoutUtils.getInstance().hideKeyboard(act(), this.kuitansiEditTextName);
        LayoutUtils.getInstance().hideKeyboard(act(), this.kuitansiEditTextNameDokter);
        refreshNoteAndKuitansiIcon();
    }

    /**
     * An icon shows a check only when its value is non-empty. The kuitansi icon depends on the
     * name alone, not on the doctor name or the checkbox.
     */
    private void refreshNoteAndKuitansiIcon() {
        this.buttonKeteranganIcon.setImageDrawable(ContextCompat.getDrawable(this, (this.checkoutKeterangan == null || this.checkoutKeterangan.isEmpty()) ? R.drawable.ic_note_add_primary : R.drawable.ic_check));
        this.buttonkuitansiIcon.setImageDrawable(ContextCompat.getDrawable(this, (this.checkoutkuitansiNama == null || this.checkoutkuitansiNama.isEmpty()) ? R.drawable.ic_assignment_primary_24dp : R.drawable.ic_check));
    }

    /**
     * The server override wins; otherwise the cart line subtotals are summed, e.g. lines of 20,000
     * and 15,500 give 35,500. With neither, 0 is returned.
     */
    private double getSubtotal() {
        double subtotal = 0.0d;
        if (this.subtotalOverride != null) {
            subtotal = this.subtotalOverride;
        } else if (this.checkoutCarts != null) {
            for (Cart cart : this.checkoutCarts.getCartList()) {
                subtotal += cart.getSubtotal();
            }
        }
        return subtotal;
    }

    /**
     * Derives every shown amount from the current fields and rebuilds the summary adapter. It must
     * be rerun after any change to the voucher, shipping cost, discount or subtotal. It also
     * writes totalPrice, totalTermasukK24klikPoints and forceCOD and rewrites the payment method
     * line.
     */
    private void calculateSummary() {
        // useVoucherOnly is a valid voucher of type "voucher", which cuts the subtotal. A valid
        // type "ongkir" voucher instead replaces the shipping charge below.
        boolean useVoucher = this.voucher != null && this.voucher.isOk();
        boolean useVoucherOnly = useVoucher && this.voucher.isOkAndJenisAndValid("voucher");
        boolean usek24klikpoint = this.checkoutK24KlikPoint;
        // Example: with points on, a 5,000 payment discount is neither subtracted nor listed.
        boolean usePotongan = !useVoucherOnly && !usek24klikpoint && this.potonganPayment > 0.0d;
        double shippingValue = this.checkoutShippingCost;
        double packingValue = this.checkoutPackingKayu;
        boolean usePackingKayu = packingValue > 0.0d;
        String shippingValueStr = getString(R.string.transaction_pengiriman_handled);
        double shippingOngkir = this.checkoutShippingCost;
        // original shipping cost shown struck through; null when there is none to show
        Double shippingStrike = null;
        // Three shipping cases, all skipped for the -1 sentinel: an ongkir voucher, a fixed or
        // unknown fee shown as it is, or a server fee cut shown against the cost from before the
        // cut.
        if (this.checkoutShippingCost >= 0.0d) {
            if (this.voucher != null && this.voucher.isOkAndJenisAndValid("ongkir")) {
                shippingStrike = shippingValue;
                // The voucher's biaya becomes the charged shipping. Any leftover voucher amount
                // comes off the packing fee, floored at 0, e.g. packing of 2,000 with a leftover
                // of 3,000 gives 0.
                shippingOngkir = this.voucher.getBiaya();
                shippingValueStr = AppUtils.getInstance().summaryDoubleToString(shippingOngkir, false, true);
                if (this.voucher.getSisaPotonganVoucher() != null) {
                    packingValue -= this.voucher.getSisaPotonganVoucher();
                    if (packingValue < 0.0d) {
                        packingValue = 0.0d;
                    }
                }
            } else if (this.deliveryFeeFixPrice || this.deliveryFeeValue == null || this.realDeliveryValue == null) {
                shippingValueStr = AppUtils.getInstance().summaryDoubleToString(this.checkoutShippingCost, false, true, true);
            } else {
                // Example: a real cost of 12,000 with a 5,000 cut charges 7,000. A 15,000 cut
                // charges 0, and the extra 3,000 comes off packing, floored at 0.
                shippingStrike = this.realDeliveryValue;
                if (this.deliveryFeeValue > this.realDeliveryValue) {
                    shippingOngkir = 0.0d;
                    packingValue -= this.deliveryFeeValue - this.realDeliveryValue;
                    if (packingValue < 0.0d) {
                        packingValue = 0.0d;
                    }
                } else {
                    shippingOngkir = this.realDeliveryValue - this.deliveryFeeValue;
                }
                shippingValueStr = AppUtils.getInstance().summaryDoubleToString(shippingOngkir, false, true);
            }
        }
        double subtotal = getSubtotal() + 0.0d;
        // The voucher cut is floored at zero, e.g. a 60,000 voucher on a 50,000 subtotal leaves 0,
        // not -10,000.
        if (useVoucherOnly) {
            if (subtotal > this.voucher.getBiaya()) {
                subtotal -= this.voucher.getBiaya();
            } else {
                subtotal = 0.0d;
            }
        }
        double totalBeforeRounding = subtotal;
        // A negative shipping value, the -1 sentinel, is left out of the total.
        if (shippingOngkir >= 0.0d) {
            totalBeforeRounding += shippingOngkir;
        }
        if (packingValue >= 0.0d) {
            totalBeforeRounding += packingValue;
        }
        if (usePotongan) {
            totalBeforeRounding -= this.potonganPayment;
        }
        // Rounds up to the next multiple of 100: 107,250 has a remainder of 50, so 50 is added for
        // 107,300, and an exact multiple adds nothing.
        double pembulatan = 0.0d;
        double tempMod = AppUtils.getInstance().mod(totalBeforeRounding, 100.0d);
        if (tempMod > 0.0d) {
            pembulatan = 100.0d - tempMod;
        }
        double total = totalBeforeRounding + pembulatan;
        double menggunakan = 0.0d;
        // For COD outside full-point mode, points cover only the subtotal plus rounding; for other
        // methods, or in full-point mode, they cover the whole total. When the balance is too
        // small, the usable amount is the balance rounded down to 100, e.g. 7,250 gives 7,200.
        if (usek24klikpoint) {
            double totalK24KLikPoint = subtotal + pembulatan;
            if (!this.checkoutPayment.getMetode().equals("COD")) {
                totalK24KLikPoint = total;
            }
            if (this.useK24KlikPointFull) {
                totalK24KLikPoint = total;
            }
            if (this.k24klikPointBalance >= totalK24KLikPoint) {
                menggunakan = totalK24KLikPoint;
            } else {
                menggunakan = this.k24klikPointBalance - AppUtils.getInstance().mod(this.k24klikPointBalance, 100.0d);
            }
        }
        // Each row holds a label, the amount text and a style marker for
        // CheckoutConfirmSummaryRecyclerAdapter. The subtotal row shows the amount before the
        // voucher cut, which gets its own row.
        List<String[]> summaryList = new ArrayList<>();
        summaryList.add(new String[]{getString(R.string.transaction_subtotal), AppUtils.getInstance().summaryDoubleToString(getSubtotal(), false), ""});
        if (usePotongan) {
            summaryList.add(new String[]{getString(R.string.transaction_potongan), AppUtils.getInstance().summaryDoubleToString(this.potonganPayment, true), ""});
        }
        if (useVoucherOnly) {
            summaryList.add(new String[]{getString(R.string.transaction_voucher), AppUtils.getInstance().summaryDoubleToString(this.voucher.getBiaya(), true), ""});
        }
        // The strike-through layout puts the original shipping over the charged amount on an
        // unlabeled second row. It is skipped when there is nothing to strike or when the returned
        // voucher set voucherFixPrice.
        if (shippingStrike == null || shippingStrike < 0.0d) {
            summaryList.add(new String[]{getString(R.string.transaction_pengiriman), shippingValueStr, ""});
        } else if (this.voucherFixPrice) {
            summaryList.add(new String[]{getString(R.string.transaction_pengiriman), shippingValueStr, ""});
        } else {
            summaryList.add(new String[]{getString(R.string.transaction_pengiriman), AppUtils.getInstance().summaryDoubleToString(shippingStrike, false), "TRANSACTION_SUMMARY_STRIKE_TROUGH"});
            summaryList.add(new String[]{"", shippingValueStr, ""});
        }
        if (usePackingKayu) {
            summaryList.add(new String[]{getString(R.string.transaction_packing_kayu), AppUtils.getInstance().summaryDoubleToString(packingValue, false, true, true), ""});
        }
        if (pembulatan > 0.0d) {
            summaryList.add(new String[]{getString(R.string.transaction_pembulatan), AppUtils.getInstance().summaryDoubleToString(pembulatan, false), ""});
        }
        // totalPrice is captured before points and the admin fee are taken off or added; the
        // checkout call and the event logs use this value.
        this.totalPrice = total;
        if (usek24klikpoint && menggunakan > 0.0d) {
            summaryList.add(new String[]{getString(R.string.transaction_menggunakan_k24klik_point), AppUtils.getInstance().summaryDoubleToString(menggunakan, true), ""});
            total -= menggunakan;
        }
        this.totalTermasukK24klikPoints = total;
        // A voucher that brings the payable total to zero or below switches the display to pay on
        // delivery and sets forceCOD. forceCOD skips the transfer minimum and sends the success
        // handler to the COD screen.
        if (useVoucher && total <= 0.0d) {
            this.textPaymentMethod.setText(getResources().getString(R.string.checkout_payment_shipping_category_bayar_di_tempat).toUpperCase());
            TransactionUtils.getInstance().getPaymentImage("COD", act(), this.imagePaymentMethod);
            this.forceCOD = true;
        } else if (this.useK24KlikPointFull) {
            this.textPaymentMethod.setText("K24KLIK POINT");
            TransactionUtils.getInstance().getPaymentImage("K24KLIK POINT", act(), this.imagePaymentMethod);
            this.forceCOD = false;
        } else {
            this.textPaymentMethod.setText(this.checkoutPayment.getName());
            TransactionUtils.getInstance().getPaymentImage(this.checkoutPayment, act(), this.imagePaymentMethod);
            this.forceCOD = false;
        }
        // The estimate note appears only for COD with UNDER ONE HOUR or LANGSUNG shipping and a
        // positive shipping charge.
        boolean tampilkanEstimasi = false;
        if (this.checkoutPayment.getMetode().equals("COD") && (this.checkoutShipping.getMetode().equals("UNDER ONE HOUR") || this.checkoutShipping.getMetode().equals("LANGSUNG")) && shippingOngkir > 0.0d) {
            tampilkanEstimasi = true;
        }
        // An admin fee of type nominal or persen is added only to the shown total; totalPrice and
        // totalTermasukK24klikPoints are already set without it. Any other type adds no row and no
        // amount.
        if (this.checkoutPayment != null && this.checkoutPayment.biayaAdminData != null && this.checkoutPayment.biayaAdminData.value != null && this.checkoutPayment.biayaAdminData.value > 0.0d) {
            Double biayaAdmin = null;
            if (this.checkoutPayment.biayaAdminData.type.equals("nominal")) {
                biayaAdmin = this.checkoutPayment.biayaAdminData.value;
                summaryList.add(new String[]{"Biaya Admin", AppUtils.getInstance().summaryDoubleToString(biayaAdmin), ""});
            } else if (this.checkoutPayment.biayaAdminData.type.equals("persen")) {
                biayaAdmin = Math.ceil((this.checkoutPayment.biayaAdminData.value * total) / 100.0d) * 100.0d;
                summaryList.add(new String[]{"Biaya Admin (estimasi)", AppUtils.getInstance().summaryDoubleToString(biayaAdmin), ""});
            }
            if (biayaAdmin != null) {
                total += biayaAdmin;
            }
        }
        LayoutUtils.getInstance().setVisibility(this.textEstimasi, tampilkanEstimasi);
        this.textTotal.setText(AppUtils.getInstance().summaryDoubleToString(total, false, true));
        this.summaryRecycler.setAdapter(new CheckoutConfirmSummaryRecyclerAdapter(act(), summaryList, tampilkanEstimasi));
    }

    /**
     * Applies a voucher returned by the voucher screen, with its voucherFixPrice flag, and swaps
     * the voucher button for the code text. A result without a voucher leaves the current one in
     * place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INDICATOR_INTENT_CHECK_VOUCHER && data != null) {
            Voucher voucherTemp = (Voucher) data.getParcelableExtra("INDICATOR_EXTRA_VOUCHER");
            if (voucherTemp != null) {
                this.voucher = voucherTemp;
                this.voucherFixPrice = data.getBooleanExtra("INDICATOR_EXTRA_VOUCHER_FIX_PRICE", false);
                this.textRemoveVoucher.setVisibility(View.VISIBLE);
                this.textVoucher.setText(this.voucher.getKode());
                this.layoutVoucherButton.setVisibility(View.GONE);
                this.layoutVoucherText.setVisibility(View.VISIBLE);
                calculateSummary();
            }
        }
    }

    /**
     * Builds the request for each call index: the discount check, the checkout itself as a form or
     * multipart request, and the smart-trigger notice. Any other index goes to the superclass.
     */
    @Override
    protected Call<JsonObject> getCall(int callIndex) {
        if (callIndex == INDICATOR_CALL_CHECK_POTONGAN_PAYMENT) {
            Map<String, Object> field = new HashMap<>();
            // user_id is sent only for a registered checkout that has an account.
            if (!(this.checkoutIsUnregistered == 1 || this.checkoutAccount == null)) {
                field.put("user_id", this.checkoutAccount.getID());
            }
            field.put("metodePembayaran", this.checkoutPayment.getMetode());
            field.put("metodePengiriman", this.checkoutShipping.getMetode());
            // Item keys use the cart position, so skipped lines leave gaps: with the middle of
            // three lines skipped, only items[0] and items[2] are sent. Product ids of the lines
            // that are sent must parse as integers, or parseInt throws.
            for (int i = 0; i < this.checkoutCarts.getCartList().size(); i++) {
                String productId = this.checkoutCarts.getCartList().get(i).getProductId();
                if (!productId.startsWith("BING_") && !this.checkoutCarts.getCartList().get(i).isBingkisan) {
                    field.put("items[" + i + "][id]", AppUtils.getInstance().standardNumberFormat(Integer.parseInt(productId)));
                    field.put("items[" + i + "][qty]", AppUtils.getInstance().standardNumberFormat(this.checkoutCarts.getCartList().get(i).getQuantity()));
                }
            }
            // The stored user id is sent only for VA BCA or VA MANDIRI by registered users; the
            // answer may then carry an order code that is shown in textOrderCodeVBCA.
            String checkVaBcaWithUserId = getDbHelper().getUserId();
            if (!(this.checkoutIsUnregistered == 1 || checkVaBcaWithUserId == null)) {
                if (this.checkoutPayment.getMetode().equals("VA BCA") || this.checkoutPayment.getMetode().equals("VA MANDIRI")) {
                    field.put("checkVaBcaWithUserId", checkVaBcaWithUserId);
                }
            }
            if (this.forcePriceWithoutPromo) {
                field.put("force_price_without_promo", true);
            }
            return getApiService().postPotonganPayment(field);
        } else if (callIndex != INDICATOR_CALL_DO_CHECKOUT) {
            return callIndex == INDICATOR_CALL_SEND_SMART_TRIGGER ? getApiService().sendSmartTrigger(this.smartTriggerOrderCode) : super.getCall(callIndex);
        } else {
            // The checkout object takes state from the intent and from the last calculateSummary
            // run (discount, voucher, totalPrice); a -1 shipping cost is sent as the string
            // "null".
            CheckoutCallObject checkoutCallObject = new CheckoutCallObject().init().setCheckoutIsUnregistered(this.checkoutIsUnregistered == 1).setCheckoutAccount(this.checkoutAccount).setCheckoutAddress(this.checkoutAddress).setCheckoutCart(this.checkoutCarts.getCartList()).setPaymentMethod(this.checkoutPayment).setShippingMethod(this.checkoutShipping).setShippingCost(this.checkoutShippingCost >= 0.0d ? AppUtils.getInstance().standardNumberFormat(this.checkoutShippingCost) : "null").setPackingKayu(this.checkoutPackingKayu).setAmbilDiApotekId(this.checkoutAmbilDiApotekId).setIsNewAddress(this.checkoutIsNewAddress == 1).setPotonganPayment(this.potonganPayment).setVoucher(this.voucher).setTotalPrice(this.totalPrice).setWaktuEstimasi(this.checkoutWaktuEstimasi).setAndroidVersion(AppUtils.getInstance().getVersionNow(this));
            // Full-point orders are sent with the BANK TRANSFER method in place of
            // checkoutPayment's method.
            if (this.useK24KlikPointFull) {
                checkoutCallObject.setPaymentMethod("BANK TRANSFER");
            }
            // PAKET shipping is tagged express or regular by the intent flag; other shipping
            // methods carry no type.
            if (this.checkoutShipping.getMetode().equals("PAKET") && this.paketExpress) {
                checkoutCallObject.setTypePaket("express");
            } else if (this.checkoutShipping.getMetode().equals("PAKET")) {
                checkoutCallObject.setTypePaket("regular");
            }
            if (this.checkoutK24KlikPoint) {
                checkoutCallObject.usingK24KlikPoint = true;
            }
            // The note and the kuitansi are left out when they are empty or equal to "null" in any
            // letter case.
            if (!(this.checkoutKeterangan == null || this.checkoutKeterangan.isEmpty() || this.checkoutKeterangan.toLowerCase().equals("null"))) {
                checkoutCallObject.setNotes(AppUtils.getInstance().filterAscii(this.checkoutKeterangan));
            }
            if (!(this.checkoutkuitansiNama == null || this.checkoutkuitansiNama.isEmpty() || this.checkoutkuitansiNama.toLowerCase().equals("null"))) {
                checkoutCallObject.setKuitansi(AppUtils.getInstance().filterAscii(this.checkoutkuitansiNama), this.checkoutkuitansiIncludeOngkir == null ? false : this.checkoutkuitansiIncludeOngkir, this.checkoutkuitansiNamaDokter);
            }
            // Without a resep image, the form map goes to postCheckout together with the delivery
            // source values.
            if (this.resepImagePath == null) {
                Map<String, Object> field = checkoutCallObject.getFields();
                if (this.forcePriceWithoutPromo) {
                    field.put("force_price_without_promo", true);
                }
                return getApiService().postCheckout(field, this.checkoutDeliverySource, this.checkoutDeliverySourceType);
            }
            // This path needs uploadFile to have run first: that method sets resepImageName and
            // points resepImagePath at the rewritten PNG.
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), new File(this.resepImagePath));
            MultipartBody.Part image = MultipartBody.Part.createFormData("file", this.resepImageName, requestFile);
            Map<String, RequestBody> requestField = checkoutCallObject.getRequests();
            requestField.put("with_resep", RequestBody.create(MediaType.parse("text/plain"), "1"));
            requestField.put("resep_file_name", RequestBody.create(MediaType.parse("text/plain"), this.resepImageName));
            return ApiServiceGenerator.createService(act(), ApiService.class, true).postCheckout(requestField, image);
        }
    }

    /**
     * Checkout failures are turned into one message. It joins every string under the error_user
     * fields, one per line, or else uses message, or else a generic format error. Other calls use
     * the superclass handling.
     */
    @Override
    protected void doOnApiCallFail(int callIndex, Response<JsonObject> response) {
        if (callIndex == INDICATOR_CALL_DO_CHECKOUT) {
            doOnApiCallFail(callIndex);
            DebugUtils.getInstance().v(getTag(), "doOnApiCallFail: callindex " + callIndex + " response " + response);
            String error = "";
            // error_user maps each field to an array of strings; any other shape is caught and
            // logged, and the text gathered so far is kept.
            if (response.body().has("error_user")) {
                try {
                    for (Map.Entry<String, JsonElement> m : response.body().get("error_user").getAsJsonObject().entrySet()) {
                        Iterator<JsonElement> it = m.getValue().getAsJsonArray().iterator();
                        while (it.hasNext()) {
                            error = error + it.next().getAsString() + "\n";
                        }
                    }
                } catch (Exception e) {
                    DebugUtils.getInstance().v(getTag(), "error_user not a json");
                }
            } else if (response.body().has("message")) {
                error = response.body().get("message").getAsString();
            }
            // Trimming drops the trailing newline; an empty result falls back to the generic text.
            String errorMessage = error.trim();
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.connection_error_message_json_falseformat);
            }
            doOnApiCallFail(callIndex, errorMessage);
            return;
        }
        super.doOnApiCallFail(callIndex, response);
    }

    /**
     * For the discount answer it updates the price inputs and reruns calculateSummary only when
     * one of them changed. For the checkout answer it stores the login, clears the cart, reports
     * the order and opens the matching result screen.
     */
    @Override
    protected void doOnApiCallSuccess(int callIndex, Response<JsonObject> response) {
        if (callIndex == INDICATOR_CALL_CHECK_POTONGAN_PAYMENT) {
            boolean isRecalculate = false;
            // The discount applies only when "ada" is "1" and a potongan value is present;
            // otherwise the default of 0 stays.
            if (response.body().get("ada").getAsString().equals("1") && response.body().has("potongan")) {
                this.potonganPayment = response.body().get("potongan").getAsDouble();
                isRecalculate = true;
            }
            // Merchandise is listed only when exist is true and data parses to a non-empty list.
            if (response.body().has("merchandise") && response.body().get("merchandise").getAsJsonObject().has("exist") && response.body().get("merchandise").getAsJsonObject().get("exist").getAsBoolean() && response.body().get("merchandise").getAsJsonObject().has("data")) {
                this.merchandiseList = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("merchandise").getAsJsonObject().get("data"), new TypeToken<ArrayList<Merchandise>>() {
                }.getType());
                if (this.merchandiseList.size() > 0) {
                    this.merchandiseRecycler.setLayoutManager(new LinearLayoutManager(act()));
                    this.merchandiseRecycler.setHasFixedSize(false);
                    this.merchandiseRecycler.setAdapter(new MerchandiseRecyclerAdapter(act(), this.merchandiseList));
                }
            }
            // Shipping updates apply only to a known cost, not the -1 sentinel, and need all three
            // keys. With fix_price 0 the cost from before the cut is kept for the struck-through
            // display, and the cost drops by value or by percentage: 12,000 with value 5,000
            // leaves 7,000, and with 25 percent leaves 9,000. A value above the cost sets the cost
            // to 0.
            if (this.checkoutShippingCost >= 0.0d && response.body().has("update_shipping_cost") && response.body().get("update_shipping_cost").getAsJsonObject().has("fix_price") && response.body().get("update_shipping_cost").getAsJsonObject().has("percentage") && response.body().get("update_shipping_cost").getAsJsonObject().has("value")) {
                if (response.body().get("update_shipping_cost").getAsJsonObject().get("fix_price").getAsInt() == 0) {
                    this.deliveryFeeFixPrice = false;
                    this.realDeliveryValue = this.checkoutShippingCost;
                    if (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").isJsonNull()) {
                        if (response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble() <= this.checkoutShippingCost) {
                            this.checkoutShippingCost -= response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble();
                        } else {
                            this.checkoutShippingCost = 0.0d;
                        }
                        this.deliveryFeeValue = response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble();
                    } else {
                        this.deliveryFeeValue = (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").getAsDouble() / 100.0d) * this.checkoutShippingCost;
                        this.checkoutShippingCost -= this.deliveryFeeValue;
                    }
                } else if (response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").isJsonNull()) {
                    this.checkoutShippingCost = response.body().get("update_shipping_cost").getAsJsonObject().get("value").getAsDouble();
                } else {
                    this.checkoutShippingCost *= response.body().get("update_shipping_cost").getAsJsonObject().get("percentage").getAsDouble() / 100.0d;
                }
                isRecalculate = true;
            }
            // A non-empty order code here shows a tappable notice that opens that order's detail
            // with its buttons hidden.
            if (response.body().has("vabca_ordercode_tobe_removed") && !response.body().get("vabca_ordercode_tobe_removed").getAsString().isEmpty()) {
                final String vaBcaOrderCode = response.body().get("vabca_ordercode_tobe_removed").getAsString();
                if (this.textOrderCodeVBCA != null) {
                    LayoutUtils.getInstance().setText(this.textOrderCodeVBCA, getString(R.string.checkout_confirm_vabca_ordercode_default_text, vaBcaOrderCode));
                    LayoutUtils.getInstance().setVisibility(this.textOrderCodeVBCA, true);
                    this.textOrderCodeVBCA.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(CheckoutConfirmActivity.this.act(), TransactionDetailActivity.class);
                            intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", vaBcaOrderCode);
                            intent.putExtra("INDICATOR_EXTRA_HIDE_BUTTONS", true);
                            CheckoutConfirmActivity.this.startActivity(intent);
                        }
                    });
                }
            }
            // A valid subtotal replaces the cart sum in this summary and in what the voucher
            // screen receives.
            if (DataUtils.getInstance().isValid(response.body(), "subtotal")) {
                this.subtotalOverride = response.body().get("subtotal").getAsDouble();
                isRecalculate = true;
            }
            // Price overrides change the cart lines in place and the product list is redrawn. The
            // summary is rerun only if another update above asked for it.
            if (DataUtils.getInstance().isValid(response.body(), "product_price_override")) {
                this.checkoutCarts.priceOverride(response.body().get("product_price_override").getAsJsonObject());
                this.productRecycler.getAdapter().notifyDataSetChanged();
            }
            if (isRecalculate) {
                calculateSummary();
            }
            // layoutDefault is hidden once the discount answer has been handled, whatever that
            // answer contained.
            this.layoutDefault.setVisibility(View.GONE);
        } else if (callIndex == INDICATOR_CALL_DO_CHECKOUT) {
            // totalPriceResult prefers the server total when it is present and non-negative; it
            // goes to the VA, GOPAY and DANA screens, while the event logs keep the local
            // totalPrice.
            String orderCode = response.body().get("order_code").getAsString();
            String paymentMethod = this.checkoutPayment.getMetode();
            String shippingMethod = this.checkoutShipping.getMetode();
            Double totalPriceResult = this.totalPrice;
            if (response.body().has("total_price") && !response.body().get("total_price").isJsonNull() && response.body().get("total_price").getAsDouble() >= 0.0d) {
                totalPriceResult = response.body().get("total_price").getAsDouble();
            }
            // The smart-trigger call starts with the new order code and may run in the background,
            // since every branch below finishes this screen.
            if (orderCode != null && !orderCode.isEmpty()) {
                this.smartTriggerOrderCode = orderCode;
                setCallAllowOnBackground(INDICATOR_CALL_SEND_SMART_TRIGGER, true);
                initApiCall(INDICATOR_CALL_SEND_SMART_TRIGGER);
            }
            // forceCOD is applied after the full-point override, so it wins when both are set.
            if (this.useK24KlikPointFull) {
                paymentMethod = "K24KLIK POINT";
            }
            if (this.forceCOD) {
                paymentMethod = "COD";
            }
            // A new account is built from the server's user_id and the checkout account's details,
            // then handed to setLogin.
            Account account = new Account();
            account.setID(AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("user_id"), int.class));
            account.setUsername(this.checkoutAccount.getUsername());
            account.setPassword(this.checkoutAccount.getPasswordDecrypted());
            account.setName(this.checkoutAccount.getName());
            account.setLastName(this.checkoutAccount.getLastName());
            account.setGender(this.checkoutAccount.getGender());
            account.setPrefix(this.checkoutAccount.getPrefix());
            account.setMobilePhone(this.checkoutAccount.getMobilePhone());
            account.setMobilePhoneVerified(this.checkoutAccount.getMobilePhoneVerified());
            account.setBirthDate(this.checkoutAccount.getBirthDate());
            getDbHelper().setLogin(account);
            String kode_va_bca = "";
            // A VA code is reported only for VA BCA; other methods send an empty string.
            if (paymentMethod.equalsIgnoreCase("VA BCA") && response.body().has("va_code") && !response.body().get("va_code").isJsonNull() && !response.body().get("va_code").getAsString().isEmpty()) {
                kode_va_bca = response.body().get("va_code").getAsString();
            }
            // The same order facts go to three event logs under different key names.
            PayloadBuilder attr = new PayloadBuilder();
            attr.putAttrString("Metode Pengiriman", shippingMethod);
            attr.putAttrString("Metode Pembayaran", paymentMethod);
            attr.putAttrString("Kode Order", orderCode);
            attr.putAttrDouble("Total", this.totalPrice);
            attr.putAttrString("Kode VA BCA", kode_va_bca);
            MoEHelper.getInstance(this).trackEvent("Sukses Checkout", attr.build());
            Bundle attributes = new Bundle();
            attributes.putString("metode_pengiriman", shippingMethod);
            attributes.putString("metode_pembayaran", paymentMethod);
            attributes.putString("kode_order", orderCode);
            attributes.putDouble("total", this.totalPrice);
            attributes.putString("kode_va_bca", kode_va_bca);
            this.mFirebaseAnalytics.logEvent("sukses_checkout", attributes);
            Bundle exAttributes = new Bundle();
            exAttributes.putString("shipping_method", shippingMethod);
            exAttributes.putString("payment_method", paymentMethod);
            exAttributes.putString("order_code", orderCode);
            exAttributes.putDouble("total", this.totalPrice);
            AppEventsLogger.newLogger(this).logEvent("purchase", exAttributes);
            // The stored cart is cleared and the resep file passed to ResepHelper for deletion
            // once the order exists.
            getDbHelper().clearCart();
            if (!(this.resepImagePath == null || this.resepImagePath.isEmpty())) {
                new ResepHelper(this).delete(this.resepImagePath);
            }
            // Each payment method opens its own result screen with NEW_TASK and CLEAR_TOP, and
            // this screen finishes. Method names are matched without regard to letter case.
            if (paymentMethod.equalsIgnoreCase("COD")) {
                Intent intent = new Intent(act(), SuccessCodActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                if (!(this.checkoutAmbilDiApotekName == null || this.checkoutAmbilDiApotekName.isEmpty())) {
                    intent.putExtra("EXTRA_APOTEK_NAME", this.checkoutAmbilDiApotekName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (paymentMethod.equalsIgnoreCase("BANK TRANSFER")) {
                Intent intent = new Intent(act(), SuccessBankTransferActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (paymentMethod.equalsIgnoreCase("TRANSFER BCA")) {
                Intent intent = new Intent(act(), SuccessBankTransferActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.putExtra("EXTRA_PAYMENT_METHOD", "TRANSFER BCA");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (paymentMethod.equalsIgnoreCase("DOKU") || paymentMethod.equalsIgnoreCase("KARTU KREDIT") || paymentMethod.equalsIgnoreCase("ATM BERSAMA") || paymentMethod.equalsIgnoreCase("PROMO BNI") || paymentMethod.equalsIgnoreCase("BNI DEBIT ONLINE") || paymentMethod.equalsIgnoreCase("BUKOPIN") || paymentMethod.equalsIgnoreCase("MANDIRI CLICKPAY")) {
                Intent intent = new Intent(act(), SuccessDokuActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (paymentMethod.equalsIgnoreCase("BEBASBAYAR")) {
                Intent intent = new Intent(act(), SuccessBebasbayarActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("INDICATOR_EXTRA_IS_FROM_CHECKOUT", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (paymentMethod.equalsIgnoreCase("VA BCA") || paymentMethod.equalsIgnoreCase("VA MANDIRI")) {
                String vaCode = "-";
                String expiredDate;
                if (response.body().has("va_code") && !response.body().get("va_code").isJsonNull() && !response.body().get("va_code").getAsString().isEmpty()) {
                    vaCode = response.body().get("va_code").getAsString();
                }
                // With no expiry from the server, the VA screen gets the current time plus two
                // days in yyyy-MM-dd HH:mm form.
                if (!response.body().has("expire_date") || response.body().get("expire_date").isJsonNull() || response.body().get("expire_date").getAsString().isEmpty()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DATE, 2);
                    expiredDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale()).format(calendar.getTime());
                } else {
                    expiredDate = response.body().get("expire_date").getAsString();
                }
                Intent intent = new Intent(this, SuccessVaActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", shippingMethod);
                intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", paymentMethod);
                intent.putExtra("INDICATOR_EXTRA_VA_CODE", vaCode);
                intent.putExtra("INDICATOR_EXTRA_DATE", expiredDate);
                intent.putExtra("INDICATOR_EXTRA_TOTAL", totalPriceResult);
                intent.putExtra("INDICATOR_EXTRA_BACK_TO_HOME", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (paymentMethod.equalsIgnoreCase("K24KLIK POINT")) {
                Intent intent = new Intent(act(), SuccessK24KlikPointActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                // The patient name is the prefix, first name and last name joined by spaces.
                intent.putExtra("EXTRA_PATIENT_NAME", this.checkoutAccount.getPrefix() + " " + this.checkoutAccount.getName() + " " + this.checkoutAccount.getLastName());
                intent.putExtra("EXTRA_SHIPPING_METHOD", shippingMethod);
                if (!(this.checkoutAmbilDiApotekName == null || this.checkoutAmbilDiApotekName.isEmpty())) {
                    intent.putExtra("EXTRA_APOTEK_NAME", this.checkoutAmbilDiApotekName);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                if (paymentMethod.equalsIgnoreCase("GOPAY")) {
                    Intent intent = new Intent(act(), SuccessGopayActivity.class);
                    intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                    intent.putExtra("EXTRA_TOTAL_PRICE", totalPriceResult);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (paymentMethod.equalsIgnoreCase("DANA")) {
                    Intent intent = new Intent(act(), SuccessDanaActivity.class);
                    intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                    intent.putExtra("EXTRA_TOTAL_PRICE", totalPriceResult);
                    if (DataUtils.getInstance().isValid(response.body(), "dana_checkout_url")) {
                        intent.putExtra("EXTRA_DANA_CHECKOUT_URL", response.body().get("dana_checkout_url").getAsString());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Any other method needs gateway_url and url in the response and opens a web
                    // view that watches for paymentGateway/success. A non-empty success_url is
                    // sent in place of the order code.
                    String gatewayUrl = response.body().get("gateway_url").getAsString();
                    String targetUrl = response.body().get("url").getAsString();
                    Intent intent = new Intent(act(), SuccessWebViewActivity.class);
                    intent.putExtra("EXTRA_ORDER_CODE", (!response.body().has("success_url") || response.body().get("success_url").getAsString() == null || response.body().get("success_url").getAsString().isEmpty()) ? orderCode : response.body().get("success_url").getAsString());
                    intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);
                    intent.putExtra("EXTRA_GATEWAY_URL", gatewayUrl);
                    intent.putExtra("EXTRA_TARGET_URL", targetUrl);
                    intent.putExtra("EXTRA_SUCCESS_URL_CONTAINS", "paymentGateway/success");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        } else {
            super.doOnApiCallSuccess(callIndex, response);
        }
    }

    /**
     * Runs when the main button is tapped. While the note or kuitansi panel is open it does
     * nothing after the superclass call. Otherwise it applies the transfer minimum, filters the
     * free text to ASCII, and either starts the checkout directly or goes through uploadFile when
     * a resep image is set.
     */
    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        if (this.noteLayout.getVisibility() != View.VISIBLE && this.kuitansiLayout.getVisibility() != View.VISIBLE) {
            // The bank-transfer minimum applies to BANK TRANSFER, TRANSFER BCA, VA BCA and VA
            // MANDIRI, except in full-point mode or when a voucher forces COD. It is checked
            // against the total after points.
            // Example: a total of 8,500 with the default minimum of 10,000 is blocked.
            if (Arrays.asList("BANK TRANSFER", "TRANSFER BCA", "VA BCA", "VA MANDIRI").contains(this.checkoutPayment.getMetode()) && this.totalTermasukK24klikPoints < this.minimalBankTransfer && !this.useK24KlikPointFull && !this.forceCOD) {
                new MessageHelper(this).setMessage("Total transaksi Anda (" + AppUtils.getInstance().currencyFormat(this.totalTermasukK24klikPoints) + ") tidak mencukupi untuk metode pembayaran yang dipilih. Minimal " + AppUtils.getInstance().currencyFormat(this.minimalBankTransfer)).show();
            } else {
                this.checkoutKeterangan = AppUtils.getInstance().filterAscii(this.checkoutKeterangan);
                this.checkoutkuitansiNama = AppUtils.getInstance().filterAscii(this.checkoutkuitansiNama);
                this.checkoutkuitansiNamaDokter = AppUtils.getInstance().filterAscii(this.checkoutkuitansiNamaDokter);
                // A resep image has to be rewritten by uploadFile before the multipart checkout
                // can send it.
                if (this.resepImagePath == null || this.resepImagePath.isEmpty()) {
                    setProgressDialog(INDICATOR_CALL_DO_CHECKOUT, getString(R.string.checkout_confirm_do_checkout_loading));
                    initApiCall(INDICATOR_CALL_DO_CHECKOUT);
                    return;
                }
                uploadFile();
            }
        }
    }

    /**
     * Runs synchronously on the calling thread. It decodes the resep image at reduced size,
     * rotates it, writes it as a PNG into the file from getOutputMediaFile, then starts the
     * checkout call. A failure shows a message and sends no order.
     */
    private void uploadFile() {
        DebugUtils.getInstance().v(getTag() + ":: uploadFile");
        showLoading(getString(R.string.resep_processing_text));
        boolean fileUploaded = true;
        // The first pass reads only the dimensions so that calculateInSampleSize can pick a
        // reduction factor for RESEP_RESOLUTION; the second pass decodes at that reduced size.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.resepImagePath, bounds);
        bounds.inSampleSize = AppUtils.getInstance().calculateInSampleSize(bounds, AppUtils.RESEP_RESOLUTION, AppUtils.RESEP_RESOLUTION);
        bounds.inJustDecodeBounds = false;
        Bitmap decodedFile = BitmapFactory.decodeFile(this.resepImagePath, bounds);
        Bitmap bitmap = AppUtils.getInstance().rotateImage(decodedFile, this.resepImagePath);
        // The file name is the last path segment, e.g. a path ending in /img/r1.jpg gives r1.jpg.
        // The fallback name applies only when splitting yields nothing, as for a path made only of
        // slashes.
        String[] split = this.resepImagePath.split(Pattern.quote("/"));
        this.resepImageName = (split.length > 0 ? split[split.length - 1] : "resep.png").trim();
        FileOutputStream fileOutputStream = null;
        try {
            File pictureFile = AppUtils.getInstance().getOutputMediaFile(getApplicationContext(), this.resepImageName);
            if (pictureFile == null) {
                DebugUtils.getInstance().e(getTag(), "uploadFile: picture file path failed");
                fileUploaded = false;
            } else {
                fileOutputStream = new FileOutputStream(pictureFile);
                // PNG is lossless, so the quality argument has no effect. From here resepImagePath
                // points at the rewritten copy, which the success handler later passes to
                // ResepHelper for deletion.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                this.resepImagePath = pictureFile.getAbsolutePath();
                DebugUtils.getInstance().e(getTag(), "uploadFile: " + this.resepImagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileUploaded = false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        // A decoded bitmap is recycled on both paths, after the stream is closed.
        if (bitmap != null) {
            bitmap.recycle();
        }
        dismissLoading();
        // Only a written file leads to the checkout call; otherwise a message is shown and no call
        // starts.
        if (fileUploaded) {
            setProgressDialog(INDICATOR_CALL_DO_CHECKOUT, getString(R.string.checkout_confirm_do_checkout_loading));
            initApiCall(INDICATOR_CALL_DO_CHECKOUT);
            return;
        }
        new MessageHelper(this).setTitle("Oops").setMessage("Gambar resep yang Anda pilih tidak valid, silakan cek ulang dari halaman troli").show();
    }
}
