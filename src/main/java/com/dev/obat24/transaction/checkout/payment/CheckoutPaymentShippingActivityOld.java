/*
 * Runs the second checkout step, where the user picks a shipping method and a payment method for
 * the cart, address and account passed in the launching intent. Payment methods from the local
 * database are grouped into collapsible categories, and shipping methods are shown in a grid. One
 * checkoutdua API call then decides which shipping methods are enabled, what each costs, which
 * outlets apply and whether packing kayu is offered. Choosing a payment sets which shipping
 * methods are active through loopShipping, and choosing a shipping sets which payments are active
 * through loopPayment. Both selections are mirrored into the Holder singleton so a later visit can
 * restore them. inputFieldAction validates the pair and forwards everything to
 * CheckoutConfirmActivity, and a spotlight tutorial over the shipping tiles runs on the first
 * successful load or on request.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.animation.FadeAnimation;
import com.dev.obat24.animation.LayoutParams;
import com.dev.obat24.animation.ResizeAnimation;
import com.dev.obat24.animation.RotateAnimation;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.PaymentCategory;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.checkout.confirm.CheckoutConfirmActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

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

import retrofit2.Call;
import retrofit2.Response;

/**
 * Depends on the indicator protocol of ApiSupportedActivity: initApiCall(indicator) leads to
 * getCall(indicator) for the request and to doOnApiCallSuccess(indicator, response) for the
 * answer. Both overrides here hand any other indicator to super.
 */
public class CheckoutPaymentShippingActivityOld extends ApiSupportedActivity {

    /**
     * Identifies the one API call this screen makes. The same value ties together the progress
     * dialog text, the reload permission, getCall and doOnApiCallSuccess.
     */
    private static final int INDICATOR_CALL_CHECKOUT_DUA = 9;

    /**
     * Preferences key for the first-run tutorial. A missing value reads as true, and the key is
     * written false right after the tutorial is scheduled on the first successful load.
     */
    private final String FIRST_RUN_PAYMENT_SHIPPING = "com.dev.obat24.FIRST_RUN_PAYMENT_SHIPPING";
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell the
     * estimated-time dialog and the outlet list apart, so the two values must differ.
     */
    private final int INDICATOR_INTENT_DATE_DIALOG = 10;
    private final int INDICATOR_INTENT_CHOOSE_OUTLET = 11;
    /**
     * onCreate reads these extras only when the cart, unregistered flag, account, new-address flag
     * and address all pass the guard; otherwise the screen finishes. The
     * INDICATOR_EXTRA_RESEP_IMAGE_PATH extra is optional. CheckoutConfirmActivity receives the
     * same values under string keys with matching text.
     */
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED = "INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED";
    public static final String INDICATOR_EXTRA_CHECKOUT_ACCOUNT = "INDICATOR_EXTRA_CHECKOUT_ACCOUNT";
    public static final String INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS";
    public static final String INDICATOR_EXTRA_CHECKOUT_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_ADDRESS";
    public static final String INDICATOR_EXTRA_RESEP_IMAGE_PATH = "INDICATOR_EXTRA_RESEP_IMAGE_PATH";
    ViewGroup parentFrame;
    View topPadder, tutorialLeftView, tutorialRightView, tutorialTopView, tutorialBottomView, tutorialArrowTopPadder, buttonLanjutContainer;
    ViewSwitcher tutorialArrow;
    TextView tutorialText, errorText, errorText2, phoneAlert;
    ImageView tutorialPengiriman;
    RecyclerView shippingRecycler;
    CheckoutAddress checkoutAddress;
    CheckoutCarts checkoutCarts;
    List<PaymentMethod> paymentList;
    TextView textViewWaktuEstimasi, textViewWaktuEstimasiTitle;
    LinearLayout layoutWaktuEstimasi;
    List<PaymentCategory> paymentCategories = new ArrayList<>();
    List<ShippingMethod> shippingList;
    /**
     * Both values come from the intent with -1 as the fallback, and they are only passed on
     * unchanged to the confirm screen.
     */
    int checkoutIsUnregistered, checkoutIsNewAddress;
    Account checkoutAccount;
    /**
     * subtotal is rebuilt from the cart rows on every getCall. minimalBankTransfer keeps this
     * default unless the response carries a non-null minimal_bank_transfer. inputFieldAction
     * blocks transfer-type payments whose rounded total falls below it.
     */
    double subtotal = 0, minimalBankTransfer = 10000;
    /**
     * Set from the packingkayu object of the response: isBotol equal to 1 enables the option, and
     * harga gives the cost. The cost is charged only for PAKET with the checkbox ticked.
     */
    boolean packingKayuEnabled = false;
    double packingKayuCost = 0;
    View layoutPackingKayu, layoutAmbilDiApotek, layoutPaketRegularExpress;
    /**
     * Compared case-insensitively with PaymentMethod.getShippingStatus(). A payment with this
     * status accepts every shipping method; any other status limits it to the names in its
     * getShippingList().
     */
    private static final String SHIPPING_ACTIVE_ALL = "ALL";
    private static final String SHIPPING_ACTIVE_LIMITED = "LIMITED";

    RelativeLayout tutorialLayout;
    Button tutorialNextButton, changeOutletButton;
    ScrollView tutorialScroll;
    View tutorialScrollTopPadder;
    NestedScrollView scrollView;
    Date waktuEstimasi;
    /**
     * Two outlet sets: the plain fields serve non-COD payments and the Co fields serve COD. The
     * response fills them from separate objects, while a pick from ListOutletActivity writes the
     * same outlet into both sets.
     */
    String ambilDiApotekId = null, ambilDiApotekName = null, ambilDiApotekAddress = null, ambilDiApotekCoId = null, ambilDiApotekCoName = null, ambilDiApotekCoAddress = null;
    /**
     * A non-empty message here makes loopPayment switch the matching payment off and show the
     * message as its note. disableCodFromBlockUser is filled from block_cod and also drives the
     * message on the COD header.
     */
    String disableCodMessage = null, disableVaBcaMessage = null, disableVaMandiriMessage = null, disableBankTransferMessage = null, disableTransferBcaMessage = null,
            disableCodFromBlockUser = null;
    /**
     * Reasons why each shipping method cannot be chosen, keyed by metode. onCreate seeds the four
     * keys so the response handler can append without a null check. The tutorial lists these
     * reasons, and validateAfterCall shows the first PAKET reason when nothing is enabled.
     */
    Map<String, List<String>> shippingDisableMessage = new HashMap<>();
    /**
     * Shipping cost per metode, plus keys of the form metode + "_COD" holding a separate cost used
     * when COD is the payment. A metode absent from this map makes inputFieldAction send -1 as the
     * cost.
     */
    Map<String, Double> shippingCostMap = new HashMap<>();
    PaymentCategory selectedPaymentCategory = null;
    PaymentMethod selectedPayment = null;
    ShippingMethod selectedShipping = null;
    CheckBox checkboxPackingKayu;
    private FirebaseAnalytics mFirebaseAnalytics;
    boolean isFromCheckoutPage = false;
    /**
     * Ends as the index of the last category with a non-empty list, which is the lowest category
     * view on screen. Opening that category triggers an auto-scroll so its methods come into view.
     */
    int lastPaymentCategoryIdentifier = 0;
    /**
     * Tutorial state. It holds the index into shippingList of the highlighted tile and whether
     * only that tile is shown before closing. It also keeps the arrow angle left by the previous
     * step, so the next rotation starts from there.
     */
    int shippingTutorialIndex = 0;
    boolean shippingTutorialIsSingle = false;
    float tutorialArrowRotationDegree = 0f;
    SharedPreferences sharedPreferences = null;
    RadioButton rbExpress, rbRegular;
    /**
     * The display format fills the estimated-time field. The data format is what the dialog
     * receives and returns and what the confirm screen gets, so a result in any other shape fails
     * to parse.
     */
    private SimpleDateFormat dateFormatterDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy HH:mm", AppUtils.getInstance().getLocale());
    private SimpleDateFormat dateFormatterData = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale());
    /**
     * paketExpress follows the express radio, and shippingExpress is the express amount from the
     * response, which counts only when above 0. hasExpress turns false when the response has no
     * express entry, so unticking packing kayu cannot re-enable the express radio.
     */
    boolean paketExpress = false;
    double shippingExpress = 0;
    boolean hasExpress = true;
    /**
     * Optional path from the intent. An empty string is treated as no image, and the path is
     * forwarded only when non-empty.
     */
    String resepImagePath;
    TextView ambilDiApotekText;

    @Override
    public String getTag() {
        // Used as the log tag for every debug message in this screen.
        return "CheckoutPaymentShippingActivity";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_payment_shipping_activity);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Both tracking events are sent before the intent check, so they are recorded even when
        // the screen finishes straight away for missing extras.
        PayloadBuilder builder = new PayloadBuilder();
        MoEHelper.getInstance(this).trackEvent("Checkout", builder.build());

        Bundle bundle = new Bundle();

        mFirebaseAnalytics.logEvent("checkout", bundle);

        DebugUtils.getInstance().v("onCreate: CheckoutPaymentShippingActivity");

        layoutWaktuEstimasi = (LinearLayout) findViewById(R.id.checkout_payment_shipping_waktu_estimasi_parent);
        textViewWaktuEstimasiTitle = (TextView) findViewById(R.id.checkout_payment_shipping_waktu_estimasi_judul);
        textViewWaktuEstimasi = (TextView) findViewById(R.id.checkout_payment_shipping_activity_edit_text_waktu_estimasi);

        // Opens CheckoutWaktuEstimasiDialog. The shipping metode and the date-picker flag are
        // added only once a shipping is selected, and the flag is false only for AMBIL DI APOTEK
        // paid by COD. The current choice is sent as the default in the data format, so the dialog
        // can start from it.
        textViewWaktuEstimasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(act(), CheckoutWaktuEstimasiDialog.class);
                if (selectedShipping != null) {
                    intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", selectedShipping.getMetode());

                    if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")
                            && selectedPayment != null
                            && selectedPayment.getMetode().equals("COD")) {
                        intent.putExtra("INDICATOR_EXTRA_SHOW_PILIH_TANGGAL", false);
                    } else {
                        intent.putExtra("INDICATOR_EXTRA_SHOW_PILIH_TANGGAL", true);
                    }
                }
                if (waktuEstimasi != null) {
                    intent.putExtra("INDICATOR_EXTRA_DEFAULT_VALUE", dateFormatterData.format(waktuEstimasi));
                }
                startActivityForResult(intent, INDICATOR_INTENT_DATE_DIALOG);
            }
        });

        isFromCheckoutPage = getIntentExtra("EXTRA_IS_FROM_CHECKOUT_PAGE", Boolean.class);
        // Each getIntentExtra call acts as a boolean guard for one key and type. The values are
        // read only when all five pass; otherwise the else branch logs and finishes without
        // setting any view or listener.
        if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class)
                &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, int.class)
                &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT, Parcelable.class)
                &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, int.class)
                &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, Parcelable.class)
                ) {
            checkoutCarts = (CheckoutCarts) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);
            checkoutIsUnregistered = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, -1);
            checkoutAccount = (Account) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
            checkoutIsNewAddress = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, -1);
            checkoutAddress = (CheckoutAddress) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS);
            if (getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH, String.class)) {
                resepImagePath = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH);
            }
            if (resepImagePath != null && resepImagePath.isEmpty()) {
                resepImagePath = null;
            }

            // Both lists come from the local database. shippingList positions are what
            // setSelectedShippingPosition and the tutorial index refer to. The tutorial picks its
            // text by index (0 UNDER ONE HOUR, 1 LANGSUNG, 2 PAKET, later AMBIL DI APOTEK), so the
            // stored order is expected to follow that.
            paymentList = getDbHelper().getPaymentMethodList();
            shippingList = getDbHelper().getShippingMethodList();

            parentFrame = (ViewGroup) findViewById(R.id.checkout_payment_shipping_activity_parent);
            topPadder = findViewById(R.id.checkout_payment_shipping_top_padder);
            shippingRecycler = (RecyclerView) findViewById(R.id.checkout_payment_shipping_activity_shipping_recycler);
            layoutPackingKayu = findViewById(R.id.checkout_payment_shipping_activity_packing_kayu_layout);
            checkboxPackingKayu = (CheckBox) findViewById(R.id.checkout_payment_shipping_activity_packing_kayu_checkbox);
            layoutAmbilDiApotek = findViewById(R.id.checkout_payment_shipping_activity_ambil_di_apotek_layout);
            changeOutletButton = (Button) findViewById(R.id.checkout_payment_shipping_activity_change_outlet_button);
            ambilDiApotekText = (TextView) findViewById(R.id.checkout_payment_shipping_activity_ambil_di_apotek_text);
            errorText = (TextView) findViewById(R.id.checkout_payment_shipping_activity_error_text);
            errorText2 = (TextView) findViewById(R.id.checkout_payment_shipping_activity_error_text_2);
            phoneAlert = (TextView) findViewById(R.id.checkout_payment_shipping_activity_phone_alert);
            Button continueButton = (Button) findViewById(R.id.checkout_payment_shipping_button);

            scrollView = (NestedScrollView) findViewById(R.id.checkout_payment_shipping_activity_scroll);
            tutorialLayout = (RelativeLayout) findViewById(R.id.shipping_tutorial_layout);
            tutorialLeftView = findViewById(R.id.shipping_tutorial_left);
            tutorialTopView = findViewById(R.id.shipping_tutorial_top);
            tutorialBottomView = findViewById(R.id.shipping_tutorial_bottom);
            tutorialRightView = findViewById(R.id.shipping_tutorial_right);
            tutorialText = (TextView) findViewById(R.id.shipping_tutorial_txt);
            tutorialPengiriman = (ImageView) findViewById(R.id.btn_tutorial_pengiriman);
            tutorialScrollTopPadder = findViewById(R.id.shipping_tutorial_scroll_top_padder);
            buttonLanjutContainer = findViewById(R.id.checkout_payment_shipping_button_container);
            tutorialScroll = (ScrollView) findViewById(R.id.shipping_tutorial_scroll_txt);
            tutorialArrow = (ViewSwitcher) findViewById(R.id.shipping_tutorial_arrow);
            tutorialArrowTopPadder = findViewById(R.id.shipping_tutorial_arrow_top_padder);
            tutorialNextButton = (Button) findViewById(R.id.shipping_tutorial_button);

            sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

            // The help icon restarts the tutorial at the first tile in stepping mode, where the
            // button walks through every tile instead of closing.
            tutorialPengiriman.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shippingTutorialIndex = 0;
                    shippingTutorialIsSingle = false;
                    showShippingTutorial();
                }
            });

            layoutPaketRegularExpress = findViewById(R.id.checkout_payment_shipping_activity_regular_express);

            rbExpress = (RadioButton) findViewById(R.id.radio_paket_express);
            rbRegular = (RadioButton) findViewById(R.id.radio_paket_regular);

            Toolbar toolbar = (Toolbar) findViewById(R.id.checkout_payment_shipping_activity_toolbar);
            initToolbar(toolbar, getString(R.string.checkout_payment_shipping_title));

            // Shipping tiles sit in a two-column grid. The adapter is given this activity and the
            // same shippingList instance, so tile positions match list indexes.
            shippingRecycler.setLayoutManager(new GridLayoutManager(act(), 2));
            shippingRecycler.setHasFixedSize(true);
            shippingRecycler.setAdapter(new CheckoutRecyclerShipping(this, shippingList));

            // Drops four payment methods by metode, case-insensitively, before grouping. The
            // explicit iterator is needed because removing inside a for-each loop would throw
            // ConcurrentModificationException.
            for (Iterator<PaymentMethod> iterator = paymentList.iterator(); iterator.hasNext(); ) {
                PaymentMethod payment = iterator.next();
                if (payment.getMetode().equalsIgnoreCase("FASAPAY") ||
                        payment.getMetode().equalsIgnoreCase("MUAMALAT") ||
                        payment.getMetode().equalsIgnoreCase("PERMATANET") ||
                        payment.getMetode().equalsIgnoreCase("CIMB CLICK")) {
                    iterator.remove();
                }
            }

            // Groups payments into categories in first-seen order, matching header text exactly. A
            // null or empty category is rewritten to "Lainnya" on the payment object itself.
            // Example: categories A, empty, A, B give category A with two methods, Lainnya with
            // one and B with one.
            for (PaymentMethod payment : paymentList) {
                if (payment.getCategory() == null || payment.getCategory().isEmpty()) {
                    payment.setCategory("Lainnya");
                }
                boolean found = false;
                for (PaymentCategory category : paymentCategories) {
                    if (category.getHeaderText().equals(payment.getCategory())) {
                        category.addToList(payment);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    PaymentCategory category = new PaymentCategory();
                    category.setHeaderText(payment.getCategory());
                    category.addToList(payment);
                    paymentCategories.add(category);
                }
            }

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.checkout_payment_shipping_activity_payment_linear);
            for (final PaymentCategory paymentCategory : paymentCategories) {
                // One block is inflated per category and added in list order. A header shows the
                // count only when there is more than one method, for example "A (2)" versus plain
                // "B".
                View view = getLayoutInflater().inflate(R.layout.checkout_payment_category_layout, linearLayout, false);
                linearLayout.addView(view);

                TextView headerText = (TextView) view.findViewById(R.id.checkout_payment_category_header_text);
                ImageView chevron = (ImageView) view.findViewById(R.id.checkout_payment_category_chevron);

                if (paymentCategory.getList().size() > 1) {
                    headerText.setText(paymentCategory.getHeaderText() + " (" + paymentCategory.getList().size() + ")");
                } else {
                    headerText.setText(paymentCategory.getHeaderText());
                }

                final View header = view.findViewById(R.id.checkout_payment_category_header);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.checkout_payment_category_recycler);

                // A category with methods gets a list and a clickable header that opens it. A
                // category without methods has both views hidden.
                if (paymentCategory.getList() != null && paymentCategory.getList().size() > 0) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(act()));
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(new CheckoutRecyclerPayment(this, paymentCategory.getList()));
                    header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setSelectedPaymentCategoryPosition(paymentCategory);
                        }
                    });
                    header.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    lastPaymentCategoryIdentifier = paymentCategories.indexOf(paymentCategory);
                } else {
                    header.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }

                // The category keeps references to its own header, title, list and chevron. The
                // selection code and the delayed header refresh in setSelectedShippingPosition
                // work only through these references.
                paymentCategory.setHeader(header).setHeaderTextView(headerText).setRecycler(recyclerView).setImageChevron(chevron);
            }

            // Starts the checkoutdua request with a progress dialog; the answer arrives in
            // doOnApiCallSuccess. Reload is allowed for this indicator.
            setProgressDialog(INDICATOR_CALL_CHECKOUT_DUA, getString(R.string.checkout_payment_shipping_loading_text_ohd_odd));
            setCallAllowReload(INDICATOR_CALL_CHECKOUT_DUA, true);
            initApiCall(INDICATOR_CALL_CHECKOUT_DUA);

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputFieldAction();
                }
            });

            // Packing kayu forces regular delivery and locks express. Unchecking only unlocks
            // express, if the shipping answer had it, and keeps regular selected.
            checkboxPackingKayu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Stores the box state in Holder. doOnApiCallSuccess reads it back to restore
                    // the box when the saved shipping is PAKET.
                    Holder.getInstance().setCheckoutShippingIsPackingKayu(checkboxPackingKayu.isChecked());

                    if (checkboxPackingKayu.isChecked()) {
                        rbExpress.setEnabled(false);
                        rbRegular.setChecked(true);
                        // setChecked on the regular radio does not run click handlers, so the flag
                        // is cleared here directly.
                        paketExpress = false;
                    } else {
                        rbExpress.setEnabled(hasExpress);
                    }
                }
            });
            // Tapping the packing kayu row explains the option in a dialog.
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

            // These four keys are the ones the tutorial reads and the response handler appends to.
            // Any shipping name used as a key must be seeded here before anything is appended to
            // it.
            shippingDisableMessage.put("UNDER ONE HOUR", new ArrayList<String>());
            shippingDisableMessage.put("LANGSUNG", new ArrayList<String>());
            shippingDisableMessage.put("PAKET", new ArrayList<String>());
            shippingDisableMessage.put("AMBIL DI APOTEK", new ArrayList<String>());

            // Waits for the first layout so parentFrame has measured sizes for the tutorial
            // geometry. The listener removes itself first, so later layouts do not reset the
            // overlay. Below Jelly Bean the older removal method is used, because the newer one
            // does not exist there.
            parentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        parentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        parentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    prepareShippingTutorial();
                }
            });

            // Opens the outlet list with the current non-COD outlet, the address coordinates as
            // strings and a copy of the cart rows. The pick comes back in onActivityResult.
            changeOutletButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(act(), ListOutletActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_OUTLET_ID_OLD", ambilDiApotekId);
                    intent.putExtra("INDICATOR_EXTRA_OUTLET_NAME_OLD", ambilDiApotekName);
                    intent.putExtra("INDICATOR_EXTRA_LATITUDE", String.valueOf(checkoutAddress.getLatitude()));
                    intent.putExtra("INDICATOR_EXTRA_LONGITUDE", String.valueOf(checkoutAddress.getLongitude()));
                    intent.putParcelableArrayListExtra("INDICATOR_EXTRA_CART_LIST", new ArrayList<Cart>(checkoutCarts.getCartList()));
                    startActivityForResult(intent, INDICATOR_INTENT_CHOOSE_OUTLET);
                }
            });

        } else {
            DebugUtils.getInstance().v(getTag(), "onCreate: holder invalid, dumping activity");
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the page view on every resume, including returns from the dialog, the outlet
        // list and the confirm screen.
        AppUtils.getInstance().addTrackingPage(act(), "Checkout 2 (Pengiriman & Pembayaran)");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On a parse failure the assignment never happens, so waktuEstimasi keeps its earlier
        // value and the field is redrawn with it. With no earlier value the field stays untouched.
        if (requestCode == INDICATOR_INTENT_DATE_DIALOG) {
            if (resultCode == RESULT_OK
                    &&
                    getIntentExtra(intent, "INDICATOR_EXTRA_RESULT", String.class)) {
                try {
                    waktuEstimasi = dateFormatterData.parse(intent.getStringExtra("INDICATOR_EXTRA_RESULT"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (waktuEstimasi != null) {
                    textViewWaktuEstimasi.setText(dateFormatterDisplay.format(waktuEstimasi));
                }
            }
        } else if (requestCode == INDICATOR_INTENT_CHOOSE_OUTLET) {
            // The chosen outlet replaces both the COD and non-COD outlet sets, so it holds
            // whichever payment is picked later. The label shows the name as returned, without the
            // distance suffix that the response handler adds.
            if (resultCode == RESULT_OK) {

                String outletName = intent.getStringExtra("INDICATOR_EXTRA_OUTLET_NAME");
                String outletId = intent.getStringExtra("INDICATOR_EXTRA_OUTLET_ID");
                String outletAddress = intent.getStringExtra("INDICATOR_EXTRA_OUTLET_ADDRESS");

                ambilDiApotekId = outletId;
                ambilDiApotekName = outletName;
                ambilDiApotekAddress = outletAddress;
                ambilDiApotekCoId = outletId;
                ambilDiApotekCoName = outletName;
                ambilDiApotekCoAddress = outletAddress;

                ambilDiApotekText.setText("Outlet Rekomendasi :\n" + outletName);
            }
        }

    }

    /**
     * Works as an accordion: the open category is closed, the given one is opened, and its first
     * method is offered to setSelectedPaymentPosition. Calling it again with the open category
     * closes and reopens it, while null just closes the open one.
     */
    public void setSelectedPaymentCategoryPosition(final PaymentCategory paymentCategory) {
        // Scrolls to the bottom only when a different category opens and its position equals
        // `lastPaymentCategoryIdentifier`. The 100 ms delay lets the list become visible and lay
        // out first.
        if ((selectedPaymentCategory == null || !selectedPaymentCategory.equals(paymentCategory))
                &&
                paymentCategory != null && lastPaymentCategoryIdentifier == paymentCategories.indexOf(paymentCategory)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, scrollView.getBottom() + 200);
                }
            }, 100);
        }

        if (selectedPaymentCategory != null) {
            selectedPaymentCategory.getHeader().setSelected(false);
            selectedPaymentCategory.getRecycler().setVisibility(View.GONE);
            selectedPaymentCategory.getImageChevron().setBackgroundResource(R.drawable.chevron_down_layout);
        }

        selectedPaymentCategory = paymentCategory;
        if (selectedPaymentCategory != null) {
            if (selectedPaymentCategory.getHeader() != null) {
                selectedPaymentCategory.getHeader().setSelected(true);
                selectedPaymentCategory.getImageChevron().setBackgroundResource(R.drawable.chevron_up_layout);
            }
            if (selectedPaymentCategory.getRecycler() != null) {
                selectedPaymentCategory.getRecycler().setVisibility(View.VISIBLE);
            }

            // setSelectedPaymentPosition ignores an inactive method. So opening a category whose
            // first method is disabled keeps the previously selected payment.
            if (selectedPaymentCategory.getList() != null && selectedPaymentCategory.getList().size() >= 1) {
                setSelectedPaymentPosition((PaymentMethod) selectedPaymentCategory.getList().get(0));
            }
        }

    }

    /**
     * Selects a payment by metode, moves the radio tick and stores the payment in Holder. It then
     * lets the payment decide which shipping methods are active and refreshes the outlet label.
     */
    public void setSelectedPaymentPosition(PaymentMethod payment) {
        PaymentMethod paymentMethodInList = null;

        // Matching by metode maps an outside instance, such as the one saved in Holder, onto the
        // instance bound to views; with no break, the last match wins. A missing or inactive match
        // leaves the current selection as it is.
        for (PaymentMethod paymentMethod : paymentList) {
            if (!paymentMethod.getMetode().equals(payment.getMetode())) {
                continue;
            }
            paymentMethodInList = paymentMethod;
        }

        if (paymentMethodInList == null) {
            DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: selected payment is null");
            return;
        } else if (!paymentMethodInList.isActive()) {
            return;
        }

        if (selectedPayment != null && selectedPayment.getRadio() != null) {
            selectedPayment.getRadio().setChecked(false);
        }
        selectedPayment = paymentMethodInList;
        if (selectedPayment.getRadio() != null) {
            selectedPayment.getRadio().setChecked(true);
        }
        Holder.getInstance().setCheckoutPayment(selectedPayment);
        DebugUtils.getInstance().v(getTag(), "setSelectedPaymentPosition: " + selectedPayment.getMetode());

        // loopShipping gets type 2 here and type 1 from validateAfterCall, and the type is handed
        // on to ShippingMethod.setActive, so the payment pass and the response pass arrive under
        // different numbers. A restricted payment passes its own shipping names as the allowed
        // list.
        if (selectedPayment.getShippingStatus().equalsIgnoreCase(SHIPPING_ACTIVE_ALL)) {
            loopShipping(2, true, null);
        } else {
            loopShipping(2, false, Arrays.asList(selectedPayment.getShippingList()));
        }

        afterSetSelectedPaymentOrShipping();
    }

    /**
     * Selects with doCheckPackingKayu true, so picking PAKET ticks packing kayu when the option is
     * enabled. The restore path in doOnApiCallSuccess passes false to keep the saved state.
     */
    public void setSelectedShippingPosition(int position) {
        setSelectedShippingPosition(position, true);
    }

    public void setSelectedShippingPosition(int position, boolean doCheckPackingKayu) {

        // Read before the delay so the COD header message can tell PAKET apart. The position must
        // be a valid index into shippingList.
        final String shippingMetode = shippingList.get(position).getMetode();

        // Posted with a 200 ms delay, so it runs after this method returns and after loopPayment
        // below has set each payment's isActive. It runs even when the selection is refused
        // because the tile is inactive. It redraws the headers of single-method categories, whose
        // header stands for the method itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean bankTransferEnabled = true;
                boolean codEnabled = true;

                for (PaymentMethod method : paymentList) {
                    if (method.getMetode().equals("BANK TRANSFER") && !method.isActive()) {
                        bankTransferEnabled = false;
                    }
                    if (method.getMetode().equals("COD") && !method.isActive()) {
                        codEnabled = false;
                    }
                }
                // A disabled BANK TRANSFER or COD header gets the disabled background, no chevron,
                // and a click that shows a message instead of opening. For COD the block_cod text
                // wins, then a PAKET-specific message, then a general one. Any other single-method
                // header gets its normal look and opening click back.
                for (final PaymentCategory category : paymentCategories) {
                    if (category.getList().size() == 1) {
                        String name = ((PaymentMethod) category.getList().get(0)).getMetode();
                        View header = category.getHeader();
                        ImageView chevron = category.getImageChevron();
                        if (name.equals("BANK TRANSFER")
                                &&
                                !bankTransferEnabled) {
                            header.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new MessageHelper(act()).setMessage(getString(R.string.checkout_payment_shipping_bank_transfer_disabled)).show();
                                }
                            });
                            header.setBackgroundResource(R.drawable.payment_category_disabled);
                            chevron.setBackgroundResource(0);
                        } else if (name.equals("COD")
                                &&
                                !codEnabled) {
                            header.setBackgroundResource(R.drawable.payment_category_disabled);
                            chevron.setBackgroundResource(0);
                            header.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (disableCodFromBlockUser != null && !disableCodFromBlockUser.isEmpty()) {
                                        new MessageHelper(act()).setMessage(disableCodFromBlockUser).show();
                                    } else if (shippingMetode.equals("PAKET")) {
                                        new MessageHelper(act()).setMessage(getString(R.string.checkout_payment_shipping_cod_disabled_because_paket)).show();
                                    } else {
                                        new MessageHelper(act()).setMessage(getString(R.string.checkout_payment_shipping_cod_disabled)).show();
                                    }
                                }
                            });
                        } else {
                            header.setBackgroundResource(R.drawable.payment_category_selector);
                            chevron.setBackgroundResource(R.drawable.chevron_down_layout);
                            header.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    setSelectedPaymentCategoryPosition(category);
                                }
                            });
                        }
                    }

                }
            }
        }, 200);

        // An inactive tile cannot be selected, though the header refresh above has already been
        // scheduled.
        if (!shippingList.get(position).isActive()) {
            return;
        }

        if (selectedShipping != null && selectedShipping.getLayout() != null) {
            if (selectedShipping.getLayout() != null) {
                selectedShipping.getLayout().setSelected(false);
            }
            DebugUtils.getInstance().v(getTag(), "setSelectedShippingPosition: unchecked " + selectedShipping.getName());
        }
        selectedShipping = shippingList.get(position);
        if (selectedShipping.getLayout() != null) {
            selectedShipping.getLayout().setSelected(true);
        }
        Holder.getInstance().setCheckoutShipping(selectedShipping);
        DebugUtils.getInstance().v(getTag(), "setSelectedShippingPosition: " + selectedShipping.getName());
        // The packing kayu row appears only for PAKET when the response enabled the option. Hiding
        // it leaves the checkbox as it was, and inputFieldAction charges the cost only for PAKET,
        // with the option enabled and the box ticked.
        if (packingKayuEnabled
                &&
                selectedShipping.getMetode().equals("PAKET")) {
            layoutPackingKayu.setVisibility(View.VISIBLE);
            if (doCheckPackingKayu) {
                checkboxPackingKayu.setChecked(true);
            }
        } else {
            layoutPackingKayu.setVisibility(View.GONE);
        }

        // The regular or express choice is shown for PAKET only.
        if (selectedShipping.getMetode().equals("PAKET")) {
            layoutPaketRegularExpress.setVisibility(View.VISIBLE);
        } else {
            layoutPaketRegularExpress.setVisibility(View.GONE);
        }

        // Pickup needs an outlet and a time, so both rows and the pickup title appear. The time
        // checks in inputFieldAction apply to this method only.
        if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {

            LayoutUtils.getInstance().setVisibility(layoutAmbilDiApotek, true);
            LayoutUtils.getInstance().setVisibility(layoutWaktuEstimasi, true);
            LayoutUtils.getInstance().setText(textViewWaktuEstimasiTitle, getString(R.string.checkout_payment_shipping_ambil_waktu_estimasi_judul));
        } else {
            LayoutUtils.getInstance().setVisibility(layoutAmbilDiApotek, false);
            LayoutUtils.getInstance().setVisibility(layoutWaktuEstimasi, false);
        }
        // The phone notice shows only for UNDER ONE HOUR and LANGSUNG.
        if (selectedShipping.getMetode().equals("UNDER ONE HOUR")
                ||
                selectedShipping.getMetode().equals("LANGSUNG")) {
            phoneAlert.setVisibility(View.VISIBLE);
        } else {
            phoneAlert.setVisibility(View.GONE);
        }
        // With a null list, a payment stays active only when its status is ALL or its shipping
        // list contains this metode, before the per-method messages override it. A selected
        // payment that turns inactive is dropped.
        loopPayment(false, selectedShipping.getMetode(), null);

        afterSetSelectedPaymentOrShipping();
    }

    /**
     * For pickup, the label names the COD outlet when COD is the payment and the regular one
     * otherwise, matching the outlet that inputFieldAction forwards. Names from the response may
     * carry a distance suffix.
     */
    public void afterSetSelectedPaymentOrShipping() {
        if (selectedShipping != null && selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {
            if (selectedPayment != null && selectedPayment.getMetode().equals("COD")) {
                ambilDiApotekText.setText("Outlet Rekomendasi :\n" + ambilDiApotekCoName);
            } else {
                ambilDiApotekText.setText("Outlet Rekomendasi :\n" + ambilDiApotekName);
            }
        }
    }

    /**
     * Builds form fields for checkoutdua from the cart and address. Each row adds "id-qty&" to a
     * string, which is stripped of its final & and base64-encoded; rows P1 and P2 give
     * "P1-<qty>&P2-<qty>" before encoding. subtotal is reset and summed here, so it holds the cart
     * total once this call is built.
     */
    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_CHECKOUT_DUA) {
            Map<String, Object> field = new HashMap<>();
            int index = 0;
            String cartBase64 = "";
            subtotal = 0;
            List<Cart> cart = checkoutCarts.getCartList();
            // Row index i is shared by the troli and packingkayu arrays. Bingkisan rows, marked by
            // the flag or a BING_ prefix, skip troli, so troli indexes can have gaps: rows A,
            // BING_B, C give troli[0] and troli[2].
            for (int i = 0; i < cart.size(); i++) {
                Cart row = cart.get(i);
                index = i;
                cartBase64 += row.getProductId() + "-" + AppUtils.getInstance().standardNumberFormat(row.getQuantity()) + "&";
                subtotal += row.getSubtotal();
                String realProductId = row.getProductId();
                if (row.getProductId().startsWith("BING_") || row.isBingkisan) {
                    realProductId = row.getProductId().replace("BING_", "");
                    field.put("packingkayu[items][" + index + "][is_bingkisan]", true);
                } else {
                    field.put("troli[" + index + "][id]", realProductId);
                    field.put("troli[" + index + "][name]", row.getProductName());
                    field.put("troli[" + index + "][qty]", (int) row.getQuantity());
                    field.put("troli[" + index + "][price]", (int) row.getProductPrice());
                }

                // Every row, bingkisan or not, goes into the packingkayu items with the BING_
                // prefix removed. Quantity and price are cast to int, so a fractional value such
                // as 2.7 becomes 2.
                field.put("packingkayu[items][" + index + "][id]", realProductId);
                field.put("packingkayu[items][" + index + "][qty]", (int) row.getQuantity());
                field.put("packingkayu[items][" + index + "][price]", (int) row.getProductPrice());
            }
            cartBase64 = AppUtils.getInstance().base64encode(cartBase64.replaceAll("&$", ""));
            field.put("ohdodd[troli]", cartBase64);
            field.put("ohdodd[city_id]", checkoutAddress.getCityId());
            field.put("ohdodd[district_id]", checkoutAddress.getDistrictId());

            field.put("shipping[district_id]", checkoutAddress.getDistrictId());
            field.put("shipping[subtotal]", subtotal);

            // Coordinates are sent only when both are non-zero; otherwise the request carries only
            // the city and district ids for the location.
            if (checkoutAddress.getLatitude() != 0 && checkoutAddress.getLongitude() != 0) {
                field.put("ohdodd[lat]", checkoutAddress.getLatitude());
                field.put("ohdodd[long]", checkoutAddress.getLongitude());
                field.put("shipping[latitude]", checkoutAddress.getLatitude());
                field.put("shipping[longitude]", checkoutAddress.getLongitude());
            }

            DebugUtils.getInstance().v(getTag(), "getCall: " + cartBase64 + " | " + checkoutAddress.getCityId() + " | " + checkoutAddress.getDistrictId() + "|" + subtotal);
            // The user id goes as a separate argument next to the field map.
            return getApiService().checkoutdua(field, getDbHelper().getUserId());
        } else {
            return super.getCall(indicator);
        }
    }

    /**
     * Handles the checkoutdua answer in this order: notes and limits, which shipping methods are
     * enabled, applying them, outlets and costs, restoring saved selections, and the first-run
     * tutorial. A null response or body finishes the screen.
     */
    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_CHECKOUT_DUA) {
            if (response == null
                    ||
                    response.body() == null) {
                DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: response object is null");
                finish();
                return;
            }

            // A non-empty ohd_disabled_message becomes the note of the first COD payment. It sets
            // only the note, not the active state.
            if (response.body().has("ohd_disabled_message")
                    &&
                    !response.body().get("ohd_disabled_message").getAsString().isEmpty()) {
                for (PaymentMethod payment : paymentList) {
                    if (payment.getMetode().equals("COD")) {
                        payment.setNote(response.body().get("ohd_disabled_message").getAsString());
                        break;
                    }
                }
            }
            // A non-empty block_cod disables COD in loopPayment and is the message its disabled
            // header shows.
            if (response.body().has("block_cod")
                    &&
                    !response.body().get("block_cod").getAsString().isEmpty()) {
                disableCodFromBlockUser = response.body().get("block_cod").getAsString();
            }
            if (response.body().has("minimal_bank_transfer")
                    &&
                    !response.body().get("minimal_bank_transfer").isJsonNull()) {
                minimalBankTransfer = response.body().get("minimal_bank_transfer").getAsDouble();
            }
            // packingkayu and its harga are read without a presence check. isBotol must equal 1 to
            // enable the option; a missing or different value leaves it off.
            JsonObject packkajuObject = response.body().get("packingkayu").getAsJsonObject();
            packingKayuCost = packkajuObject.get("harga").getAsDouble();
            packingKayuEnabled = packkajuObject.has("isBotol") && packkajuObject.get("isBotol").getAsInt() == 1 ? true : false;

            // HashMap<Shipping method, enabled>
            HashMap<String, Boolean> shippingEnabled = new HashMap<>();
            // Every shipping method from getAllShipping starts enabled. The blocks below switch
            // them off, except the ohdodd branch, which first switches three off and then turns
            // some back on.
            for (String shipping : TransactionUtils.getInstance().getAllShipping()) {
                shippingEnabled.put(shipping, true);
            }

            // PAKET is disabled only when produktidakbisapaket has success "1" and non-empty data
            // and data_name. The reason names the products from data_name.
            if (response.body().has("produktidakbisapaket")
                    && response.body().get("produktidakbisapaket").getAsJsonObject().has("success")
                    && response.body().get("produktidakbisapaket").getAsJsonObject().get("success").getAsString().equals("1")
                    && response.body().get("produktidakbisapaket").getAsJsonObject().has("data")
                    && !response.body().get("produktidakbisapaket").getAsJsonObject().get("data").getAsString().isEmpty()
                    && response.body().get("produktidakbisapaket").getAsJsonObject().has("data_name")
                    && !response.body().get("produktidakbisapaket").getAsJsonObject().get("data_name").getAsString().isEmpty()) {
                shippingEnabled.put("PAKET", false);
                shippingDisableMessage.get("PAKET").add(getString(R.string.cart_product_tidak_bisa_paket, response.body().get("produktidakbisapaket").getAsJsonObject().get("data_name").getAsString()));
            }

            JsonObject ohdodd = response.body().get("ohdodd").getAsJsonObject();
            JsonObject shipping = response.body().get("shipping").getAsJsonObject();

            // When shippingAllow is present it alone decides, and the ohdodd type rules below are
            // skipped. Each shipping name is turned into its lowercase key; allow false disables
            // that method and appends every message to its reasons.
            if (response.body().has("shippingAllow")) {
                JsonObject shippingObject = response.body().get("shippingAllow").getAsJsonObject();
                for (String shipping1 : TransactionUtils.getInstance().getAllShipping()) {
                    String shippingFixed = TransactionUtils.getInstance().convertShippingTextStandardToLower(shipping1);
                    if (!shippingObject.get(shippingFixed).getAsJsonObject().get("allow").getAsBoolean()) {
                        shippingEnabled.put(shipping1, false);
                        for (JsonElement shippingReason : shippingObject.get(shippingFixed).getAsJsonObject().get("message").getAsJsonArray()) {
                            shippingDisableMessage.get(shipping1).add(shippingReason.getAsString());
                        }
                    }
                }
            } else if (ohdodd != null
                    &&
                    ohdodd.has("allow")
                    &&
                    AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("allow"), Boolean.class)
                    &&
                    ohdodd.has("type")
                    &&
                    !ohdodd.get("type").getAsString().isEmpty()
                    &&
                    ohdodd.has("list_outlet")
                    &&
                    !ohdodd.get("list_outlet").getAsString().isEmpty()) {

                // Reached only without shippingAllow, when ohdodd allows and has a non-empty type
                // and list_outlet. PAKET is not touched here, while the other three methods start
                // off and are turned back on by type.
                shippingEnabled.put("UNDER ONE HOUR", false);
                shippingEnabled.put("LANGSUNG", false);
                shippingEnabled.put("AMBIL DI APOTEK", false);

                // type is lowercased and trimmed, so " ALL " matches. all with configODD and
                // catODD true enables all three; all with configODD only enables UNDER ONE HOUR
                // and AMBIL DI APOTEK; any other all enables UNDER ONE HOUR. odd with t true
                // enables LANGSUNG and AMBIL DI APOTEK, odd otherwise enables LANGSUNG, and ambil
                // enables AMBIL DI APOTEK; other types leave all three off.
                if (ohdodd.has("type")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("type"), String.class).toLowerCase().trim().equals("all")
                        &&
                        ohdodd.has("configODD")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("configODD"), Boolean.class)
                        &&
                        ohdodd.has("catODD")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("catODD"), Boolean.class)) {

                    shippingEnabled.put("UNDER ONE HOUR", true);
                    shippingEnabled.put("LANGSUNG", true);
                    shippingEnabled.put("AMBIL DI APOTEK", true);
                } else if (ohdodd.has("type")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("type"), String.class).toLowerCase().trim().equals("all")
                        &&
                        ohdodd.has("configODD")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("configODD"), Boolean.class)
                        ) {

                    shippingEnabled.put("UNDER ONE HOUR", true);
                    shippingEnabled.put("AMBIL DI APOTEK", true);
                } else if (ohdodd.has("type")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("type"), String.class).toLowerCase().trim().equals("all")
                        &&
                        (!ohdodd.has("configODD") || !AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("configODD"), Boolean.class)
                                || !ohdodd.has("catODD")
                                || !AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("catODD"), Boolean.class))) {

                    shippingEnabled.put("UNDER ONE HOUR", true);
                } else if (ohdodd.has("type")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("type"), String.class).toLowerCase().trim().equals("odd")
                        &&
                        ohdodd.has("t")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("t"), Boolean.class)
                        ) {

                    shippingEnabled.put("LANGSUNG", true);
                    shippingEnabled.put("AMBIL DI APOTEK", true);
                } else if (ohdodd.has("type")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("type"), String.class).toLowerCase().trim().equals("odd")
                        &&
                        (!ohdodd.has("t")
                                || !AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("t"), Boolean.class))) {

                    shippingEnabled.put("LANGSUNG", true);
                } else if (ohdodd.has("type")
                        &&
                        AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("type"), String.class).toLowerCase().trim().equals("ambil")) {

                    shippingEnabled.put("AMBIL DI APOTEK", true);
                }

                // Applied after the type rules. A nearest-outlet key that is present but null
                // switches off its method: outlet_terdekat for UNDER ONE HOUR, outlet_terdekat_odd
                // for LANGSUNG and outlet_terdekat_ambil for AMBIL DI APOTEK. A missing key
                // changes nothing.
                if (ohdodd.has("outlet_terdekat")
                        && (ohdodd.get("outlet_terdekat") == null || ohdodd.get("outlet_terdekat").isJsonNull())) {
                    shippingEnabled.put("UNDER ONE HOUR", false);
                }

                if (ohdodd.has("outlet_terdekat_odd")
                        && (ohdodd.get("outlet_terdekat_odd") == null || ohdodd.get("outlet_terdekat_odd").isJsonNull())) {
                    shippingEnabled.put("LANGSUNG", false);
                }

                if (ohdodd.has("outlet_terdekat_ambil")
                        && (ohdodd.get("outlet_terdekat_ambil") == null || ohdodd.get("outlet_terdekat_ambil").isJsonNull())) {
                    shippingEnabled.put("AMBIL DI APOTEK", false);
                }

                // A false status under shipping.ohd switches off UNDER ONE HOUR, and one under
                // shipping.odd switches off LANGSUNG. An entry of the wrong shape throws, is
                // logged, and leaves the flags as they stand.
                try {
                    if (shipping != null && shipping.has("ohd") && shipping.get("ohd").getAsJsonObject().has("status") && !AppUtils.getInstance().gsonFormatter().fromJson(shipping.get("ohd").getAsJsonObject().get("status"), Boolean.class)) {
                        shippingEnabled.put("UNDER ONE HOUR", false);
                    }

                    if (shipping != null && shipping.has("odd") && shipping.get("odd").getAsJsonObject().has("status") && !AppUtils.getInstance().gsonFormatter().fromJson(shipping.get("odd").getAsJsonObject().get("status"), Boolean.class)) {
                        shippingEnabled.put("LANGSUNG", false);
                    }
                } catch (Exception e) {
                    DebugUtils.getInstance().v("CheckoutPaymentShipping:: getohdodd: " + e.getMessage());
                }
            }

            // Applies the flags to the tiles before the outlet and cost data below are read. When
            // exactly one method is enabled, it is selected at once.
            validateAfterCall(shippingEnabled);
            if (ohdodd != null) {
                if (ohdodd.has("disable_special")) {
                    // disable_special maps a payment metode to shipping names, and each name is
                    // passed to putShippingList on the matching payment. That payment's
                    // getShippingList is what loopPayment and setSelectedPaymentPosition test. The
                    // local shippingList array shadows the field inside this loop.
                    Map<String, String[]> disableSpecial = AppUtils.getInstance().gsonFormatter().fromJson(ohdodd.get("disable_special"), new TypeToken<Map<String, String[]>>() {
                    }.getType());
                    for (PaymentMethod payment : paymentList) {
                        if (disableSpecial.containsKey(payment.getMetode())) {
                            String[] shippingList = disableSpecial.get(payment.getMetode());
                            for (String shippingName : shippingList) {
                                payment.putShippingList(shippingName);
                            }
                        }
                    }
                }

                // Outlets are read only when AMBIL DI APOTEK is enabled, preferring
                // outlet_terdekat_ambil and falling back to outlet_terdekat. A distance is
                // appended with two decimals, so 1.236 becomes " (1.24 KM)" using the default
                // locale's decimal mark.
                if (shippingEnabled.get("AMBIL DI APOTEK")) {
                    try {
                        JsonObject outlet = null;
                        if (ohdodd.has("outlet_terdekat_ambil")
                                && !ohdodd.get("outlet_terdekat_ambil").isJsonNull()) {
                            outlet = ohdodd.get("outlet_terdekat_ambil").getAsJsonObject();
                        } else if (ohdodd.has("outlet_terdekat")
                                && !ohdodd.get("outlet_terdekat").isJsonNull()) {
                            outlet = ohdodd.get("outlet_terdekat").getAsJsonObject();
                        }
                        if (outlet != null) {
                            if (outlet.has("id")) {
                                ambilDiApotekId = outlet.get("id").getAsString();
                            }
                            if (outlet.has("name")) {
                                ambilDiApotekName = outlet.get("name").getAsString();
                            }

                            if (outlet.has("distance")) {
                                double distance = outlet.get("distance").getAsDouble();
                                ambilDiApotekName += " (" + String.format("%.2f", distance) + " KM)";
                            }

                            if (outlet.has("address")) {
                                ambilDiApotekAddress = outlet.get("address").getAsString();
                            }
                        }

                        // The COD outlet has no fallback, so the Co fields stay as they were
                        // unless outlet_terdekat_ambil_co is present. Any parsing error is logged
                        // and keeps whatever was already assigned.
                        if (ohdodd.has("outlet_terdekat_ambil_co") && !ohdodd.get("outlet_terdekat_ambil_co").isJsonNull()) {
                            JsonObject outletCo = ohdodd.get("outlet_terdekat_ambil_co").getAsJsonObject();
                            if (outletCo.has("id")) {
                                ambilDiApotekCoId = outletCo.get("id").getAsString();
                            }
                            if (outletCo.has("name")) {
                                ambilDiApotekCoName = outletCo.get("name").getAsString();
                            }
                            if (outletCo.has("distance")) {
                                double distance = outletCo.get("distance").getAsDouble();
                                ambilDiApotekCoName += " (" + String.format("%.2f", distance) + " KM)";
                            }
                            if (outletCo.has("address")) {
                                ambilDiApotekCoAddress = outletCo.get("address").getAsString();
                            }
                        }

                    } catch (Exception e) {
                        DebugUtils.getInstance().v("CheckoutPaymentShipping:: outlet_terdekat object incorrect: " + e.getMessage());
                    }
                }
            }

            // Each cost is stored only when its status is true. AMBIL DI APOTEK gets cost 0 only
            // inside the ohd branch, so without a true ohd status it has no entry and
            // inputFieldAction sends -1 for it. A non-null amount_for_cod becomes the COD cost
            // under the _COD key.
            if (shipping != null && shipping.has("ohd")) {
                JsonObject oheday = shipping.get("ohd").getAsJsonObject();
                if (oheday.get("status").getAsBoolean()) {
                    shippingCostMap.put("UNDER ONE HOUR", oheday.get("amount").getAsDouble());
                    DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: OHD GET " + oheday.get("amount").getAsDouble());

                    // COD shipping cost
                    if (oheday.has("amount_for_cod") && !oheday.get("amount_for_cod").isJsonNull()) {
                        shippingCostMap.put("UNDER ONE HOUR_COD", oheday.get("amount_for_cod").getAsDouble());
                    }

                    shippingCostMap.put("AMBIL DI APOTEK", 0d);
                }
            }
            // Stores the LANGSUNG cost, with an optional LANGSUNG_COD cost, in the same way. PAKET
            // below has no COD variant.
            if (shipping != null && shipping.has("odd")) {
                JsonObject oddday = shipping.get("odd").getAsJsonObject();
                if (oddday.get("status").getAsBoolean()) {
                    shippingCostMap.put("LANGSUNG", oddday.get("amount").getAsDouble());
                    DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: odd GET " + oddday.get("amount").getAsDouble());

                    // COD shipping cost
                    if (oddday.has("amount_for_cod") && !oddday.get("amount_for_cod").isJsonNull()) {
                        shippingCostMap.put("LANGSUNG_COD", oddday.get("amount_for_cod").getAsDouble());
                    }
                }
            }
            if (shipping != null && shipping.has("paket")) {
                JsonObject paketday = shipping.get("paket").getAsJsonObject();
                if (paketday.get("status").getAsBoolean()) {
                    shippingCostMap.put("PAKET", paketday.get("amount").getAsDouble());
                    DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: paket GET " + paketday.get("amount").getAsDouble());
                }
            }

            // An express entry with a true status sets the express amount. With a false status the
            // amount is left as it is and the radio stays enabled. With no entry, the radio is
            // disabled and hasExpress is cleared.
            if (shipping != null && shipping.has("express")) {
                JsonObject expressPaket = shipping.get("express").getAsJsonObject();
                if (expressPaket.get("status").getAsBoolean()) {
                    shippingExpress = expressPaket.get("amount").getAsDouble();
                    DebugUtils.getInstance().v(getTag(), "doOnApiCallSuccess: paketExpress GET " + expressPaket.get("amount").getAsDouble());
                }
            } else {
                rbExpress.setEnabled(false);
                hasExpress = false;
            }

            // All categories are collapsed and the top padder is removed before the selections are
            // restored.
            for (PaymentCategory category : paymentCategories) {
                category.getHeader().setSelected(false);
                category.getRecycler().setVisibility(View.GONE);
            }
            topPadder.setVisibility(View.GONE);

            // Restores the saved payment by metode if it is still active. Opening its category
            // selects that category's first method, so the saved payment is selected afterwards to
            // take precedence.
            if (Holder.getInstance().getCheckoutPayment() != null) {
                for (PaymentMethod payment : paymentList) {
                    if (payment != null && payment.getMetode().equals(Holder.getInstance().getCheckoutPayment().getMetode()) && payment.isActive()) {
                        for (PaymentCategory category : paymentCategories) {
                            if (category.getList().contains(payment)) {
                                setSelectedPaymentCategoryPosition(category);
                            }
                        }
                        setSelectedPaymentPosition(payment);
                    }
                }
            }

            // Restores the saved shipping without ticking packing kayu, then applies the saved
            // checkbox state for PAKET. setChecked runs the checkbox listener only when the state
            // changes; the listener writes the state back to Holder and adjusts the express
            // radios.
            if (Holder.getInstance().getCheckoutShipping() != null) {
                for (int i = 0; i < shippingList.size(); i++) {
                    if (shippingList.get(i) != null && shippingList.get(i).getMetode().equals(Holder.getInstance().getCheckoutShipping().getMetode()) && shippingList.get(i).isActive()) {
                        setSelectedShippingPosition(i, false);
                    }
                }
                if (Holder.getInstance().getCheckoutShipping().getMetode().equals("PAKET")
                        && checkboxPackingKayu != null && Holder.getInstance().getCheckoutShippingIsPackingKayu() != null) {
                    checkboxPackingKayu.setChecked(Holder.getInstance().getCheckoutShippingIsPackingKayu());
                }
            }

            // A non-empty keterlambatanpaket text is shown in the second error view.
            if (response.body().has("keterlambatanpaket") && !response.body().get("keterlambatanpaket").getAsString().isEmpty()) {
                errorText2.setText(response.body().get("keterlambatanpaket").getAsString());
                LayoutUtils.getInstance().setVisibility(errorText2, true);
            }

            // On the first successful load the tutorial starts 100 ms later, after the restored
            // selections are drawn. The flag is cleared at once, so later loads or visits do not
            // start it automatically.
            if (sharedPreferences.getBoolean(FIRST_RUN_PAYMENT_SHIPPING, true)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shippingTutorialIndex = 0;
                        shippingTutorialIsSingle = false;
                        showShippingTutorial();
                    }
                }, 100);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(FIRST_RUN_PAYMENT_SHIPPING, false);
                editor.apply();
                editor.commit();
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * Collects the enabled names in HashMap order, not screen order, and hands them to
     * loopShipping as the response pass. When none is enabled, only the first PAKET reason is
     * shown as the error. Example: with only PAKET enabled the list is [PAKET], which loopShipping
     * then selects.
     */
    private void validateAfterCall(HashMap<String, Boolean> shippingEnabled) {
        List<String> availableShipping = new ArrayList<>();
        boolean shippingUnavailable = true;
        for (Map.Entry<String, Boolean> shipping : shippingEnabled.entrySet()) {
            if (shipping.getValue()) {
                availableShipping.add(shipping.getKey());
                shippingUnavailable = false;
            }
        }
        if (shippingUnavailable) {
            if (shippingDisableMessage.get("PAKET") != null && shippingDisableMessage.get("PAKET").size() > 0) {
                if (shippingDisableMessage.get("PAKET").get(0) != null) {
                    errorText.setText(shippingDisableMessage.get("PAKET").get(0));
                    LayoutUtils.getInstance().setVisibility(errorText, true);
                }
            }
        }
        loopShipping(1, false, availableShipping);
    }

    /**
     * Sets each tile active when all is true or its metode is listed, and redraws it. If the
     * selected shipping became inactive, it is dropped along with its Holder copy. For the
     * response pass (type 1), a single listed method is selected. The three flags start true, so a
     * metode missing from shippingList counts as available.
     */
    private void loopShipping(int type, boolean all, List<String> listShipping) {
        boolean available = true;
        boolean available2 = true;
        boolean available3 = true;
        for (ShippingMethod shippingMethod : shippingList) {

            shippingMethod.setActive(type, all || (listShipping != null && listShipping.contains(shippingMethod.getMetode())));
            shippingMethod.setEnabled(act(), shippingMethod.isActive());

            switch (shippingMethod.getMetode()) {
                case "UNDER ONE HOUR":
                    available = shippingMethod.isActive();
                    break;

                case "LANGSUNG":
                    available2 = shippingMethod.isActive();
                    break;

                case "AMBIL DI APOTEK":
                    available3 = shippingMethod.isActive();
                    break;
            }
            if (selectedShipping != null && selectedShipping.getMetode().equals(shippingMethod.getMetode()) && !shippingMethod.isActive()) {
                if (selectedShipping.getLayout() != null) {
                    selectedShipping.getLayout().setSelected(false);
                }
                selectedShipping = null;
                Holder.getInstance().setCheckoutShipping(selectedShipping);
            }
        }

        if (type == 1 && listShipping != null && listShipping.size() == 1) {
            for (int i = 0; i < shippingList.size(); i++) {
                if (shippingList.get(i).getMetode().equals(listShipping.get(0))) {
                    setSelectedShippingPosition(i);
                    break;
                }
            }
        }

        // With UNDER ONE HOUR, LANGSUNG and AMBIL DI APOTEK all inactive, loopPayment runs with
        // ["COD"] and an empty metode. Every other payment passes because it is not listed, while
        // COD stays active only with status ALL or an empty name in its shipping list.
        if (!available && !available2 && !available3) {
            List<String> shippingList = new ArrayList<>();
            shippingList.add("COD");
            loopPayment(false, "", shippingList);
        }
    }

    /**
     * Decides each payment's active state. A payment is active when all is true, when listPayment
     * is given and does not name it, when its status is ALL, or when its shipping list contains
     * param. Example: after selecting PAKET, a payment limited to [LANGSUNG] turns inactive.
     */
    private void loopPayment(boolean all, String param, List<String> listPayment) {
        for (PaymentMethod paymentMethod : paymentList) {

            boolean result = all || ((listPayment != null && !listPayment.contains(paymentMethod.getMetode())) || paymentMethod.getShippingStatus().equalsIgnoreCase(SHIPPING_ACTIVE_ALL) || Arrays.asList(paymentMethod.getShippingList()).contains(param));
            // After that, the first matching non-empty disable message forces the payment off and
            // becomes its note, even when all is true.
            if (paymentMethod.getMetode().equals("VA BCA") && disableVaBcaMessage != null && !disableVaBcaMessage.isEmpty()) {
                paymentMethod.setNote(disableVaBcaMessage);
                result = false;
            } else if (paymentMethod.getMetode().equals("VA MANDIRI") && disableVaMandiriMessage != null && !disableVaMandiriMessage.isEmpty()) {
                paymentMethod.setNote(disableVaMandiriMessage);
                result = false;
            } else if (paymentMethod.getMetode().equals("BANK TRANSFER") && disableBankTransferMessage != null && !disableBankTransferMessage.isEmpty()) {
                paymentMethod.setNote(disableBankTransferMessage);
                result = false;
            } else if (paymentMethod.getMetode().equals("TRANSFER BCA") && disableTransferBcaMessage != null && !disableTransferBcaMessage.isEmpty()) {
                paymentMethod.setNote(disableTransferBcaMessage);
                result = false;
            } else if (paymentMethod.getMetode().equals("COD") && disableCodFromBlockUser != null && !disableCodFromBlockUser.isEmpty()) {
                paymentMethod.setNote(disableCodFromBlockUser);
                result = false;
            }

            paymentMethod.setActive(result);
            paymentMethod.setEnabled(act(), paymentMethod.isActive());

            if (paymentMethod.getMetode().equals("COD")) {
                paymentMethod.isActive();
            }

            // A selected payment that turned inactive is unticked and cleared, in Holder as well,
            // so it is neither used nor restored.
            if (selectedPayment != null && selectedPayment.getMetode().equals(paymentMethod.getMetode()) && !paymentMethod.isActive()) {
                if (selectedPayment.getRadio() != null) {
                    selectedPayment.getRadio().setChecked(false);
                }
                selectedPayment = null;
                Holder.getInstance().setCheckoutPayment(selectedPayment);
            }
        }

    }

    /**
     * Earliest allowed time: now plus 2 hours for LANGSUNG, 1 hour for AMBIL DI APOTEK and nothing
     * for others, plus minuteToAdd. Example: at 10:00 for AMBIL DI APOTEK with 0 minutes, the
     * limit is 11:00. selectedShipping must not be null.
     */
    private Date getHourLimit(Integer minuteToAdd) {
        Calendar calendarLimit = Calendar.getInstance();
        if (selectedShipping.getMetode().equals("LANGSUNG")) {
            calendarLimit.add(Calendar.HOUR, 2);
        } else if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {
            calendarLimit.add(Calendar.HOUR, 1);
        }
        calendarLimit.add(Calendar.MINUTE, minuteToAdd);

        return calendarLimit.getTime();
    }

    /**
     * Now plus two calendar days at the same clock time; for example, Monday 10:00 gives Wednesday
     * 10:00.
     */
    private Date getTwoDaysLater() {
        Calendar calendarLimit = Calendar.getInstance();
        calendarLimit.add(Calendar.DATE, 2);

        return calendarLimit.getTime();
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // Checks run in order and the first failure wins: a payment is chosen, then a shipping.
        // For AMBIL DI APOTEK, a time must be set and lie after getHourLimit(0), and with COD it
        // must be no later than two days ahead. Example at 10:00: 11:00 is rejected and 11:01
        // passes.
        String error = "";
        if (selectedPayment == null) {
            error = getString(R.string.checkout_payment_shipping_payment_required);
        } else if (selectedShipping == null) {
            error = getString(R.string.checkout_payment_shipping_shipping_required);
        } else if (selectedShipping.getMetode().equals("AMBIL DI APOTEK") && waktuEstimasi == null) {
            error = getString(R.string.checkout_payment_shipping_ambil_waktu_estimasi);
        } else if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")
                && waktuEstimasi.compareTo(getHourLimit(0)) <= 0) {
            if (selectedShipping.getMetode().equals("LANGSUNG")) {
                error = "Waktu pengiriman harus lebih dari 2 jam";
            } else {
                error = "Waktu pengambilan harus lebih dari 1 jam";
            }
        } else if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")
                && selectedPayment.getMetode().equals("COD")
                && waktuEstimasi.compareTo(getTwoDaysLater()) > 0) {
            error = "Waktu pengambilan maksimal 2 hari dari sekarang";
        }

        if (error.isEmpty() && error.equals("")) {

            // -1 means the map has no cost for this metode. With a cost present, PAKET with
            // express chosen and a positive express amount uses that amount; COD with a _COD entry
            // uses that entry; otherwise the base cost applies. Example: LANGSUNG 15000 and
            // LANGSUNG_COD 20000 paid by COD gives 20000.
            double shippingCostResult = -1;
            if (shippingCostMap.containsKey(selectedShipping.getMetode())) {

                if (selectedShipping.getMetode().equals("PAKET")
                        && paketExpress
                        && shippingExpress > 0) {
                    shippingCostResult = shippingExpress;
                } else if (selectedPayment.getMetode().equals("COD")
                        && shippingCostMap.containsKey(selectedShipping.getMetode() + "_COD")) {
                    shippingCostResult = shippingCostMap.get(selectedShipping.getMetode() + "_COD");
                } else {
                    shippingCostResult = shippingCostMap.get(selectedShipping.getMetode());
                }

            }

            // Transfer-type payments need a total of at least minimalBankTransfer. A -1 cost
            // counts as 0, and the sum is rounded up to the next 100. A subtotal of 9,950 gives
            // 10,000 and passes the default, while 9,899 gives 9,900 and is stopped here.
            if (Arrays.asList("BANK TRANSFER", "TRANSFER BCA", "VA BCA", "VA MANDIRI").contains(selectedPayment.getMetode())) {
                double total = (shippingCostResult == -1 ? 0 : shippingCostResult) + subtotal;
                total = ((int) Math.ceil(total / 100)) * 100;

                if (total < minimalBankTransfer) {
                    new MessageHelper(this).setMessage("Total transaksi Anda (" + AppUtils.getInstance().currencyFormat(total) + ") tidak mencukupi untuk metode pembayaran yang dipilih. Minimal " + AppUtils.getInstance().currencyFormat(minimalBankTransfer)).show();
                    return;
                }
            }

            // Packing kayu is charged only for PAKET with the option enabled and the box ticked;
            // otherwise 0 is sent.
            double packingKayuNominal = 0;
            if (selectedShipping.getMetode().equalsIgnoreCase("PAKET")
                    && packingKayuEnabled
                    &&
                    checkboxPackingKayu.isChecked()) {
                packingKayuNominal = packingKayuCost;
            }

            // Outside pickup, the outlet extras are "-" with an empty name. For pickup, the COD or
            // regular set is chosen by the same rule as the label.
            String checkoutAmbilDiApotek = "-";
            String checkoutAmbilDiApotekName = "";
            String checkoutAmbilDiApotekAddress = "-";
            if (selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {
                if (selectedPayment.getMetode().equals("COD")) {
                    checkoutAmbilDiApotek = ambilDiApotekCoId;
                    checkoutAmbilDiApotekName = ambilDiApotekCoName;
                    checkoutAmbilDiApotekAddress = ambilDiApotekCoAddress;
                } else {
                    checkoutAmbilDiApotek = ambilDiApotekId;
                    checkoutAmbilDiApotekName = ambilDiApotekName;
                    checkoutAmbilDiApotekAddress = ambilDiApotekAddress;
                }
            }

            // Hands every collected value to the confirm screen. The time is added only for
            // pickup. The express flag is added only under the same condition that chose the
            // express cost, so the two agree.
            Intent intent = new Intent(act(), CheckoutConfirmActivity.class);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_CART", checkoutCarts);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED", checkoutIsUnregistered);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ACCOUNT", checkoutAccount);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS", checkoutIsNewAddress);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ADDRESS", checkoutAddress);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_PAYMENT", selectedPayment);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_SHIPPING", selectedShipping);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST", shippingCostResult);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU", packingKayuNominal);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK", checkoutAmbilDiApotek);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME", checkoutAmbilDiApotekName);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS", checkoutAmbilDiApotekAddress);
            intent.putExtra("INDICATOR_EXTRA_MINIMAL_BANK_TRANSFER", minimalBankTransfer);
            if (waktuEstimasi != null
                    && selectedShipping.getMetode().equals("AMBIL DI APOTEK")) {
                intent.putExtra("INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI", dateFormatterData.format(waktuEstimasi));
            }
            if (selectedShipping.getMetode().equals("PAKET")
                    && paketExpress
                    && shippingExpress > 0) {
                intent.putExtra(String.valueOf("INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS"), true);
            }
            if (resepImagePath != null && !resepImagePath.isEmpty()) {
                intent.putExtra("INDICATOR_EXTRA_RESEP_IMAGE_PATH", resepImagePath);
            }
            // This screen is not finished here, so going back returns to it with the choices kept.
            startActivity(intent);
        } else {
            // Shows the first failed check as a message.
            new MessageHelper(this).setMessage(error).show();
        }
    }

    // tutorial

    private void prepareShippingTutorial() {
        // Sets the mask views so the cutout is a zero-size point at the centre of parentFrame:
        // left and right are each half the width, while top and bottom are zero wide and half the
        // height. doShowShippingTutorial animates from this shape, and dismissTutorial returns to
        // it.
        new LayoutParams().init(tutorialLeftView)
                .width(parentFrame.getMeasuredWidth() / 2)
                .set();
        new LayoutParams().init(tutorialRightView)
                .width(parentFrame.getMeasuredWidth() / 2)
                .set();
        new LayoutParams().init(tutorialTopView)
                .width(0)
                .height(parentFrame.getMeasuredHeight() / 2)
                .set();
        new LayoutParams().init(tutorialBottomView)
                .width(0)
                .height(parentFrame.getMeasuredHeight() / 2)
                .set();
        new LayoutParams().init(tutorialArrowTopPadder)
                .height(parentFrame.getMeasuredHeight() / 2)
                .set();
        // In single mode the button closes the tutorial. In stepping mode it moves to the next
        // tile, and doShowShippingTutorial closes once the index passes the end of shippingList.
        tutorialNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shippingTutorialIsSingle) {
                    dismissTutorial();
                } else {
                    shippingTutorialIndex++;
                    showShippingTutorial();
                }
            }
        });
    }

    /**
     * Shows the tutorial for one tile, found with indexOf in shippingList, with a close button
     * instead of next.
     */
    public void showShippingTutorialSingle(ShippingMethod layout) {
        shippingTutorialIndex = shippingList.indexOf(layout);
        shippingTutorialIsSingle = true;
        showShippingTutorial();
    }

    /**
     * Tile bounds are measured relative to parentFrame, so a scrolled page is first scrolled to
     * the top and measured 200 ms later.
     */
    private void showShippingTutorial() {
        if (scrollView.getScrollY() == 0) {
            doShowShippingTutorial();
        } else {
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doShowShippingTutorial();
                }
            }, 200);
        }
    }

    /**
     * Closes when the index is past the end or the tile has no layout yet. This is how stepping
     * mode ends after the last tile.
     */
    private void doShowShippingTutorial() {
        if (shippingList == null
                ||
                shippingList.size() <= shippingTutorialIndex
                ||
                shippingList.get(shippingTutorialIndex) == null
                ||
                shippingList.get(shippingTutorialIndex).getLayout() == null) {
            dismissTutorial();
        } else {
            final Float newRotation;
            final Boolean inverseTutorialArrow;
            String text;
            final Rect offsetViewBounds = LayoutUtils.getInstance().getViewBound(parentFrame, shippingList.get(shippingTutorialIndex).getLayout());
            final Rect buttonLanjutContainerBound = LayoutUtils.getInstance().getViewBound(parentFrame, buttonLanjutContainer);

            if (shippingTutorialIsSingle) {
                LayoutUtils.getInstance().setText(tutorialNextButton, getString(R.string.tutorial_button_tutup));
            } else {
                LayoutUtils.getInstance().setText(tutorialNextButton, getString(R.string.tutorial_button));
            }

            final Integer tutorialArrowTopPadderHeight;
            final Integer tutorialScrollTopPadderHeight;
            final Integer tutorialScrollHeight;
            final String shippingMetode;
            // Indexes 0 and 1 put the text below the tile, with the padder at its bottom plus 20
            // and the text height reaching down to 10 above the continue button. Indexes 2 and
            // higher put the text above, with padder 10 and height up to 20 above the tile.
            // Example: tile bottom 400 and button top 1200 give padder 420 and height 790. The
            // index also picks the metode, and so the text and reasons.
            if (shippingTutorialIndex == 0) {
                shippingMetode = "UNDER ONE HOUR";
                newRotation = 0f;
                inverseTutorialArrow = false;
                tutorialArrowTopPadderHeight = offsetViewBounds.bottom + 20;
                tutorialScrollTopPadderHeight = tutorialArrowTopPadderHeight;
                tutorialScrollHeight = buttonLanjutContainerBound.top - offsetViewBounds.bottom - 10;
                text = getString(R.string.tutorial_pengiriman_ohd);
            } else if (shippingTutorialIndex == 1) {
                shippingMetode = "LANGSUNG";
                newRotation = -90f;
                inverseTutorialArrow = true;
                tutorialArrowTopPadderHeight = offsetViewBounds.bottom + 20;
                tutorialScrollTopPadderHeight = tutorialArrowTopPadderHeight;
                tutorialScrollHeight = buttonLanjutContainerBound.top - offsetViewBounds.bottom - 10;
                text = getString(R.string.tutorial_pengiriman_odd);
            } else if (shippingTutorialIndex == 2) {
                shippingMetode = "PAKET";
                newRotation = 90f;
                inverseTutorialArrow = true;
                tutorialArrowTopPadderHeight = 10;
                tutorialScrollTopPadderHeight = tutorialArrowTopPadderHeight;
                tutorialScrollHeight = offsetViewBounds.top - 20;
                text = getString(R.string.tutorial_pengiriman_paket);
            } else {
                shippingMetode = "AMBIL DI APOTEK";
                newRotation = 180f;
                inverseTutorialArrow = false;
                tutorialArrowTopPadderHeight = 10;
                tutorialScrollTopPadderHeight = tutorialArrowTopPadderHeight;
                tutorialScrollHeight = offsetViewBounds.top - 20;
                text = getString(R.string.tutorial_pengiriman_ambil);
            }
            // HTML rendering ignores plain newlines, so they become <br /> tags. Any reasons for
            // this metode follow in a coloured span, and two trailing breaks pad the end.
            text = text.replace("\n", "<br />");
            List<String> disableMessages = shippingDisableMessage.get(shippingMetode);
            String downtext;

            if (disableMessages.size() > 0) {
                downtext = "<br /><br /><span style=\"color: #f5b4b4;\">" + "Tidak dapat dipilih karena:";
                for (String row : disableMessages) {
                    downtext += "<br />- " + row;
                }
                downtext += "</span>";
                text += downtext;
            }
            final String descText = text + "<br /><br />";
            LayoutUtils.getInstance().setVisibility(tutorialLayout, true);
            // Fades in only from fully transparent, so stepping between tiles keeps the overlay
            // shown.
            if (tutorialLayout.getAlpha() == 0) {
                new FadeAnimation().init(tutorialLayout, 1f)
                        .animate();
            }
            // The four masks surround the tile's bounds. Example: tile (100,300)-(500,400) in a
            // 1080 by 1800 frame gives a left mask 100 wide, a right mask 580 wide, a top mask 400
            // by 300 and a bottom mask 400 by 1400.
            new ResizeAnimation().init(tutorialLeftView)
                    .width(offsetViewBounds.left)
                    .animate();
            new ResizeAnimation().init(tutorialTopView)
                    .width(offsetViewBounds.right - offsetViewBounds.left)
                    .height(offsetViewBounds.top)
                    .animate();
            new ResizeAnimation().init(tutorialBottomView)
                    .width(offsetViewBounds.right - offsetViewBounds.left)
                    .height(parentFrame.getMeasuredHeight() - offsetViewBounds.bottom)
                    .animate();
            new ResizeAnimation().init(tutorialRightView)
                    .width(parentFrame.getMeasuredWidth() - offsetViewBounds.right)
                    .animate();
            new ResizeAnimation().init(tutorialScrollTopPadder)
                    .height(tutorialScrollTopPadderHeight)
                    .animate();
            // The text box shrinks to 0 now and grows back with the new text after the delay.
            new ResizeAnimation().init(tutorialScroll)
                    .height(0)
                    .animate();
            // After 300 ms, the arrow moves to the tile's bottom edge for indexes 0 and 1, or to
            // its top edge otherwise, centred by half the arrow height. It rotates from the
            // previous angle.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ResizeAnimation arrowAnimation = new ResizeAnimation().init(tutorialArrowTopPadder);
                    if (shippingTutorialIndex == 0 || shippingTutorialIndex == 1) {
                        arrowAnimation.height(offsetViewBounds.bottom - tutorialArrow.getHeight() / 2)
                                .animate();
                    } else {
                        arrowAnimation.height(offsetViewBounds.top - tutorialArrow.getHeight() / 2)
                                .animate();
                    }
                    new RotateAnimation().init(tutorialArrow, tutorialArrowRotationDegree, newRotation)
                            .animate();
                    tutorialArrowRotationDegree = newRotation;
                    // Child 1 of the switcher is the inverse arrow, used for indexes 1 and 2. The
                    // switch happens only when the shown child differs.
                    if (tutorialArrow.getDisplayedChild() == 0 && inverseTutorialArrow) {
                        tutorialArrow.showNext();
                    } else if (tutorialArrow.getDisplayedChild() == 1 && !inverseTutorialArrow) {
                        tutorialArrow.showPrevious();
                    }
                    new FadeAnimation().init(tutorialArrow, 1f)
                            .animate();
                    // Android N added the flag form of fromHtml; older versions use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        LayoutUtils.getInstance().setText(tutorialText, Html.fromHtml(descText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        LayoutUtils.getInstance().setText(tutorialText, Html.fromHtml(descText));
                    }
                    new ResizeAnimation().init(tutorialScroll)
                            .height(tutorialScrollHeight)
                            .animate();
                    // Runs a further 300 ms later for text placed above the tile. textViewRect
                    // holds the scroll box bounds and scrollViewRect the text bounds. If the box
                    // reaches below the text, the box shrinks to the text's bottom and the padder
                    // grows so the text sits just above the tile; the box then scrolls to its top.
                    if (shippingTutorialIndex >= 2) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Rect textViewRect = LayoutUtils.getInstance().getViewBound(parentFrame, tutorialScroll);
                                Rect scrollViewRect = LayoutUtils.getInstance().getViewBound(parentFrame, tutorialText);
                                if (textViewRect.bottom > scrollViewRect.bottom) {
                                    new ResizeAnimation().init(tutorialScroll)
                                            .height(scrollViewRect.bottom)
                                            .animate();
                                    new ResizeAnimation().init(tutorialScrollTopPadder)
                                            .height(offsetViewBounds.top - scrollViewRect.bottom + tutorialScrollTopPadderHeight - 40)
                                            .animate();
                                }
                                tutorialScroll.fullScroll(ScrollView.FOCUS_UP);
                            }
                        }, 300);
                    }
                }
            }, 300);

        }
    }

    /**
     * Fades out the overlay and arrow, and returns the masks to the centred zero-size cutout set
     * in prepareShippingTutorial. The layout is hidden after 300 ms so the fades can finish.
     */
    private void dismissTutorial() {
        new FadeAnimation().init(tutorialLayout, 0f)
                .animate();
        new FadeAnimation().init(tutorialArrow, 0f)
                .animate();
        new ResizeAnimation().init(tutorialLeftView)
                .width(parentFrame.getMeasuredWidth() / 2)
                .animate();
        new ResizeAnimation().init(tutorialTopView)
                .width(0)
                .height(parentFrame.getMeasuredHeight() / 2)
                .animate();
        new ResizeAnimation().init(tutorialBottomView)
                .width(0)
                .height(parentFrame.getMeasuredHeight() / 2)
                .animate();
        new ResizeAnimation().init(tutorialRightView)
                .width(parentFrame.getMeasuredWidth() / 2)
                .animate();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LayoutUtils.getInstance().setVisibility(tutorialLayout, false);
            }
        }, 300);
    }

    /**
     * Only a checked radio changes the flag. inputFieldAction uses the flag only with PAKET and a
     * positive express amount.
     */
    public void onRadioButtonPaketClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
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
