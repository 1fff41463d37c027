/*
 * Shows one order's details and lets the user act on it: pay again, confirm or change payment,
 * close, cancel, reorder, or upload a prescription image. The order is either fetched from the
 * server by code, through the inherited initApiCall, getCall and doOnApiCallSuccess cycle, or
 * taken from the Holder singleton. Either way showLayout renders it, and prepareButtons wires only
 * the actions that the Transaction's show* checks allow. API calls and started screens are told
 * apart by integer indicators, and onActivityResult routes each return by those codes, fetching
 * the order again after screens that may have changed it. The prescription flow keeps its state in
 * selectedImagePath, imagePathToRemove and resepDeleteImageAfterDone through the camera or gallery
 * pick, an optional preview, scaling, upload and file deletion.
 */
package com.dev.obat24.transaction.detail;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.notifikasi.pesan.DetailPesanActivity;
import com.dev.obat24.merchandise.Merchandise;
import com.dev.obat24.merchandise.MerchandiseRecyclerAdapter;
import com.dev.obat24.outlet.OutletMapActivity;
import com.dev.obat24.resep.ResepDisplayDialog;
import com.dev.obat24.resep.ResepTransactionResultActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.PermissionHelper;
import com.dev.obat24.tools.PermissionUtil;
import com.dev.obat24.tools.StringUtils;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.SimpleWebViewActivity;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationActivity;
import com.dev.obat24.transaction.success.NoRekeningActivity;
import com.dev.obat24.transaction.success.SuccessPorter;
import com.dev.obat24.transaction.success.bebasbayar.SuccessBebasbayarActivity;
import com.dev.obat24.transaction.success.doku.SuccessVaActivity;
import com.dev.obat24.transaction.tracking.TrackingGoSendActivity;
import com.dev.obat24.transaction.tracking.TrackingGrabActivity;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.camera.DefaultCameraModule;
import com.esafirm.imagepicker.features.camera.OnImageReadyListener;
import com.esafirm.imagepicker.model.Image;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Implements PermissionUtil.PermissionCallbacks so that permissionHelper, which is built with this
 * activity as its callback, can report the camera and storage permission outcome back through
 * onShowPermissionRationale, onShowPermissionPermanentDeny, onPermissionsGranted and
 * onPermissionsDenied.
 */
public class TransactionDetailActivity extends ApiSupportedActivity implements PermissionUtil.PermissionCallbacks {
    /**
     * Fixed name used as the prefix of this screen's debug log lines in processImage, uploadFile
     * and prepareSummary.
     */
    @Override
    public String getTag() {
        return "TransactionDetailActivity";
    }

    /**
     * Indicators for the four API calls. getCall builds the request for each one, and
     * doOnApiCallSuccess and doOnApiCallFinish branch on the same value, so the values must stay
     * distinct from each other and from any indicator the superclass handles.
     */
    private static final int INDICATOR_CALL_GET_TRANSACTION = 2;
    private static final int INDICATOR_CALL_SEND_RESEP = 74;
    private static final int INDICATOR_CALL_CANCEL_TRANSACTION = 75;
    private static final int INDICATOR_CALL_CLOSE_ORDER = 76;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Each AFTER_LOGIN code
     * marks a login that one action button started, so that same action can be run again once the
     * login succeeds.
     */
    private static final int INDICATOR_INTENT_RELOAD_IF_OK = 9;
    public static final int INDICATOR_INTENT_PICK_IMAGE = 17;
    public static final int INDICATOR_INTENT_DISPLAY_IMAGE = 18;
    public static final int INDICATOR_INTENT_CAMERA = 19;
    private static final int INDICATOR_INTENT_SUCCESS_PORTER = 11;
    private static final int INDICATOR_INTENT_AFTER_LOGIN_RESEP = 21;
    private static final int INDICATOR_INTENT_AFTER_LOGIN_REPAY = 22;
    private static final int INDICATOR_INTENT_AFTER_LOGIN_CONFIRM = 23;
    private static final int INDICATOR_INTENT_AFTER_LOGIN_CHANGE_PAYMENT = 24;
    private static final int INDICATOR_INTENT_AFTER_LOGIN_CLOSE_ORDER = 25;
    /**
     * Intent extra keys read by this screen: a transaction code to fetch, a flag that skips
     * prepareButtons, and a flag that makes back navigation go to MenuActivity.
     */
    public static final String INDICATOR_EXTRA_TRANSACTION_CODE = "INDICATOR_EXTRA_TRANSACTION_CODE";
    public static final String INDICATOR_EXTRA_HIDE_BUTTONS = "INDICATOR_EXTRA_HIDE_BUTTONS";
    public static final String INDICATOR_EXTRA_IS_FROM_CHECKOUT = "INDICATOR_EXTRA_IS_FROM_CHECKOUT";
    /**
     * Request codes handed to permissionHelper. PERMISSION_CAMERA is matched in
     * onRequestPermissionsResult, onPermissionsGranted and onPermissionsDenied.
     * PERMISSION_CAMERA_SETTING is matched in onActivityResult when the user returns from the
     * settings screen.
     */
    private final int PERMISSION_CAMERA_SETTING = 7;
    private final int PERMISSION_CAMERA = 8;
    /**
     * Kept so the anonymous cancel-button listener can pass this activity and its fragment manager
     * to the cancel bottom sheet.
     */
    TransactionDetailActivity thisTransactionDetailActivity;
    /**
     * defaultLayout stays visible until showLayout renders an order. showLayout then hides it and
     * shows mainLayout, whose pull-to-refresh gesture fetches the order again.
     */
    View defaultLayout;
    SwipeRefreshLayout mainLayout;

    TextView codeText;
    TextView statusText;
    TextView receiverText;
    TextView addressText;
    TextView paymentText;
    TextView shippingText;
    TextView shipperText;
    TextView noResiText;
    TextView vaCodeHint;
    TextView vaCodeText;
    TextView ambilNoteText;
    TextView waktuEstimasiText;
    TextView biayaKirimEstimasi;
    TextView driverName;
    TextView driverPhone;

    /**
     * shippingStatus is the shipper-row arrow. showLayout gives it whichever tracking screen
     * applies, or hides it.
     */
    View noResiButton;
    View vaButton;
    View shippingMethodArrow;
    View shippingStatus;
    View viewProgress;
    /**
     * guidelineProgress has its guidePercent set to the elapsed fraction of the delivery window.
     * caphyRunAnimation is the background frame animation of imageViewCaphyRun; it is started and
     * stopped with the activity's resume and pause.
     */
    Guideline guidelineProgress;
    ImageView imageViewCaphyRun;
    AnimationDrawable caphyRunAnimation;

    RelativeLayout buttonResep;
    RelativeLayout buttonRepay;
    RelativeLayout buttonConfirm;
    RelativeLayout buttonCancel;
    RelativeLayout buttonKie;
    RelativeLayout buttonRekening;
    RelativeLayout buttonChangePayment;
    RelativeLayout buttonReorder;
    RelativeLayout buttonCloseOrder;

    RecyclerView productRecyclerView;
    RecyclerView merchandiseRecyclerView;
    RecyclerView summaryRecyclerView;
    View buttonTransactionStatusTrack;

    /**
     * transaction is the order on screen and is replaced by each successful fetch. Every button
     * listener reads this field at click time, so a listener wired during an earlier render still
     * acts on the latest order.
     */
    Account account;
    Transaction transaction;
    /**
     * Pending timer that hides the cancel button when the cancel deadline passes. It is kept so a
     * re-render or onDestroy can remove it.
     */
    private Handler buttonCancelHandler;
    private Runnable buttonCancelRunnable;

    TextView textViewNotes;
    boolean isFromCheckout = false;
    /**
     * True for a camera capture and false for a gallery pick. deleteResepImage uses it to decide
     * whether the original image file is deleted along with the scaled copy.
     */
    boolean resepDeleteImageAfterDone = false;
    /**
     * Order code used by the fetch call. It is set from the intent extra or the Holder order, and
     * refreshed from the current transaction before a reload.
     */
    String tempTransactionCode;
    /**
     * Cancel reason sent by the cancel call. doOnApiCallFinish resets it to the placeholder "-"
     * when that call ends, so an old reason does not stay behind.
     */
    String alasanCancelTransaction = "-";

    MenuItem menuItemCart;

    DefaultCameraModule cameraModule;
    AppCompatDialog resepProcessDialog;
    /**
     * selectedImagePath is the file that the upload sends. It first holds the picked or captured
     * image; after uploadFile writes a scaled copy, it holds that copy. imagePathToRemove then
     * holds the original, and it is null whenever no copy was made.
     */
    String selectedImagePath;
    String imagePathToRemove;

    PermissionHelper permissionHelper;

    /**
     * Built in showLayout only when the order has outlet coordinates. Until then
     * actionTransactionDetailToOutletMap ignores taps.
     */
    Intent outletMapIntent = null;
    TransactionDetailResepBottomSheet resepBottomSheet;

    /**
     * Groups of views that are shown or hidden together through LayoutUtils; each group pairs a
     * value view with its hint label or arrow. onCreate fills them once.
     */
    List<View> estimasiViewList = new ArrayList<>();
    List<View> resiViewList = new ArrayList<>();
    List<View> vaViewList = new ArrayList<>();
    List<View> shipperViewList = new ArrayList<>();
    List<View> driverViewList = new ArrayList<>();
    List<View> notesViewList = new ArrayList<>();

    /**
     * Binds the views, groups them into rows, sets up the three lists and picks where the order
     * comes from. Without a logged-in account the screen shows an error and finishes, and the rest
     * of the setup is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_v2_activity);
        thisTransactionDetailActivity = this;

        this.account = getDbHelper().getLoggedinAccount();
        if (account == null) {
            new MessageHelper(this).setMessage(getString(R.string.transaction_detail_invalid)).show();
            finish();
        } else {
            // Sets Calligraphy's default config so fonts are read from the fontPath attribute.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build());

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            defaultLayout = findViewById(R.id.layoutDefault);
            mainLayout = findViewById(R.id.layoutMain);
            codeText = (TextView) findViewById(R.id.textViewOrderCode);
            statusText = (TextView) findViewById(R.id.textViewTransactionStatus);
            receiverText = (TextView) findViewById(R.id.textViewNamaPenerima);
            addressText = (TextView) findViewById(R.id.textViewAlamatPengiriman);
            paymentText = (TextView) findViewById(R.id.textViewPaymentMethod);
            shippingText = (TextView) findViewById(R.id.textViewShippingMethod);
            shipperText = findViewById(R.id.textViewShipper);
            noResiText = findViewById(R.id.textViewNoResi);
            vaCodeHint = findViewById(R.id.textViewVaCodeHint);
            vaCodeText = findViewById(R.id.textViewVaCode);
            ambilNoteText = (TextView) findViewById(R.id.textViewOrderCodeNote);
            waktuEstimasiText = findViewById(R.id.textViewEstimasi);

            noResiButton = findViewById(R.id.imageViewNoResiArrow);
            vaButton = findViewById(R.id.imageViewVaCodeArrow);
            productRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewProduct);
            merchandiseRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewMerchandise);
            summaryRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewPricing);
            shippingMethodArrow = findViewById(R.id.imageViewShippingMethodArrow);
            shippingStatus = findViewById(R.id.imageViewShipperArrow);
            biayaKirimEstimasi = findViewById(R.id.transaction_detail_pengiriman_estimasi);

            buttonRekening = (RelativeLayout) findViewById(R.id.transaction_detail_button_norekening);
            buttonResep = (RelativeLayout) findViewById(R.id.transaction_detail_button_uploadresep);
            buttonRepay = (RelativeLayout) findViewById(R.id.transaction_detail_button_repay);
            buttonConfirm = (RelativeLayout) findViewById(R.id.transaction_detail_button_confirm);
            buttonChangePayment = (RelativeLayout) findViewById(R.id.transaction_detail_button_changepayment);
            buttonCloseOrder = (RelativeLayout) findViewById(R.id.transaction_detail_button_closeorder);
            buttonKie = (RelativeLayout) findViewById(R.id.transaction_detail_button_kie);
            buttonReorder = (RelativeLayout) findViewById(R.id.transaction_detail_button_reorder);
            buttonCancel = (RelativeLayout) findViewById(R.id.transaction_detail_button_cancel);

            driverName = findViewById(R.id.textViewDriverName);
            driverPhone = findViewById(R.id.textViewDriverPhone);

            textViewNotes = findViewById(R.id.textViewCheckoutNote);

            viewProgress = findViewById(R.id.viewProgress);
            guidelineProgress = findViewById(R.id.guidelineProgress);
            imageViewCaphyRun = findViewById(R.id.imageViewCaphyRun);

            // Each value view is grouped with its hint or arrow here, so showLayout can toggle a
            // whole row with one call.
            estimasiViewList.add(waktuEstimasiText);
            estimasiViewList.add(findViewById(R.id.textViewEstimasiHint));

            resiViewList.add(noResiText);
            resiViewList.add(noResiButton);
            resiViewList.add(findViewById(R.id.textViewNoResiHint));

            vaViewList.add(vaCodeHint);
            vaViewList.add(vaCodeText);
            vaViewList.add(vaButton);

            shipperViewList.add(shipperText);
            shipperViewList.add(findViewById(R.id.textViewShipperHint));
            shipperViewList.add(findViewById(R.id.imageViewShipperArrow));

            driverViewList.add(driverName);
            driverViewList.add(driverPhone);
            driverViewList.add(findViewById(R.id.textViewDriverNameHint));
            driverViewList.add(findViewById(R.id.textViewDriverPhoneHint));

            notesViewList.add(textViewNotes);
            notesViewList.add(findViewById(R.id.textViewCheckoutNoteHint));

            // One camera module is kept because it both builds the capture intent in
            // onPermissionsGranted and reads the captured image back in onActivityResult.
            cameraModule = new DefaultCameraModule();
            // Read through getIntentExtra; onBackPressed later checks this flag.
            isFromCheckout = getIntentExtra(INDICATOR_EXTRA_IS_FROM_CHECKOUT, Boolean.class);

            // The adapters are created empty here. prepareProduct, prepareMerchandise and
            // prepareSummary cast them back to these exact types to fill them, so changing an
            // adapter class here also means changing those casts.
            productRecyclerView.setLayoutManager(new LinearLayoutManager(act()));
            productRecyclerView.setHasFixedSize(true);
            productRecyclerView.setAdapter(new TransactionDetailProductRecyclerAdapter(act()));

            merchandiseRecyclerView.setLayoutManager(new LinearLayoutManager(act()));
            merchandiseRecyclerView.setHasFixedSize(true);
            merchandiseRecyclerView.setAdapter(new MerchandiseRecyclerAdapter(act()));

            summaryRecyclerView.setLayoutManager(new LinearLayoutManager(act()));
            summaryRecyclerView.setHasFixedSize(true);
            summaryRecyclerView.setAdapter(new TransactionDetailSummaryRecyclerAdapter(act()));

            // Two sources. With a code extra, the screen starts a fetch and renders when it
            // succeeds. Otherwise it renders the order held in Holder right away, and if Holder
            // holds none it backs out.
            if (getIntentExtra(INDICATOR_EXTRA_TRANSACTION_CODE, String.class)) {
                tempTransactionCode = getIntent().getStringExtra(INDICATOR_EXTRA_TRANSACTION_CODE);
                initToolbar(toolbar, "#" + tempTransactionCode);
                loadTransaction();
            } else {
                transaction = Holder.getInstance().getTransaction();
                if (transaction != null) {
                    DebugUtils.getInstance().v("onCreate: TransactionDetailActivity: " + transaction.getOrderCode());
                    initToolbar(toolbar, "#" + transaction.getOrderCode());
                    // For COD orders using the UNDER ONE HOUR or LANGSUNG shipping method, the
                    // shipping-cost estimate note is shown; for any other order it is hidden.
                    if ((transaction.getShippingMethod().equals("UNDER ONE HOUR") || transaction.getShippingMethod().equals("LANGSUNG")) && transaction.getPaymentMethod().equals("COD")) {
                        biayaKirimEstimasi.setVisibility(View.VISIBLE);
                    } else {
                        biayaKirimEstimasi.setVisibility(View.GONE);
                    }
                    tempTransactionCode = transaction.getOrderCode();
                    showLayout();
                } else {
                    onBackPressed();
                }
            }

            // Asks for the camera and both external storage permissions together. The outcome
            // comes back through the PermissionCallbacks methods at the end of this class.
            permissionHelper = new PermissionHelper(this, this)
                .setRequestCodePermission(PERMISSION_CAMERA)
                .setRequestCodeSetting(PERMISSION_CAMERA_SETTING)
                .setPermissions(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                });


            // Opens DetailPesanActivity for this order. The tap is ignored until an order with a
            // code is loaded.
            findViewById(R.id.buttonTransactionStatusTrack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (transaction != null && transaction.getOrderCode() != null) {
                        Intent intent = new Intent(act(), DetailPesanActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                        startActivity(intent);
                    }
                }
            });

            // Prefers the code of the order on screen over the one from launch, and does nothing
            // when neither is known.
            mainLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (transaction != null) {
                        tempTransactionCode = transaction.getOrderCode();
                    }

                    if (tempTransactionCode != null)
                        loadTransaction();
                }
            });
        }
    }

    /**
     * Restarts the progress animation that onPause stopped, and refreshes the cart badge so it
     * matches the cart on returning to this screen. Before the menu is created, menuItemCart is
     * still null when this is passed to setBadgeCount.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getInstance().addTrackingPage(act(), "Transaction Detail (Code : " + tempTransactionCode + ")");
        setBadgeCount(this, menuItemCart);
        if (caphyRunAnimation != null) caphyRunAnimation.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (caphyRunAnimation != null) caphyRunAnimation.stop();
    }

    /**
     * Shows both the pull-to-refresh spinner and a progress dialog, then starts the fetch;
     * doOnApiCallFinish clears the spinner. tempTransactionCode must be set first, because getCall
     * trims it.
     */
    private void loadTransaction() {
        DebugUtils.getInstance().v("onCreate: TransactionDetailActivity: " + tempTransactionCode);

        mainLayout.setRefreshing(true);
        setProgressDialog(INDICATOR_CALL_GET_TRANSACTION, getString(R.string.transaction_detail_loading_text));
        initApiCall(INDICATOR_CALL_GET_TRANSACTION);
    }

    /**
     * Builds the Retrofit call for an indicator, and lets the superclass handle any other
     * indicator. The fetch sends the trimmed order code and the account id. The other three calls
     * read transaction's order code, so they need a loaded order.
     */
    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_GET_TRANSACTION)
            return getApiService().getTransaction(tempTransactionCode.trim(), String.valueOf(account.getID()));
        else if (indicator == INDICATOR_CALL_SEND_RESEP) {
            // Takes the last path segment as the upload's file name; for example, a path ending in
            // /IMG_1.png gives IMG_1.png. A path made only of slashes splits to an empty array and
            // keeps the default resep.png. At this point the path is the scaled copy from
            // uploadFile, or the original file when no copy could be written.
            String fullPathResepArray[] = selectedImagePath.split(Pattern.quote("/"));
            String fullPathResepFilename = "resep.png";
            if (fullPathResepArray.length > 0) {
                fullPathResepFilename = fullPathResepArray[fullPathResepArray.length - 1];
            }

            File file = new File(selectedImagePath);
            RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
            RequestBody cleanName = RequestBody.create(MediaType.parse("text/plain"), fullPathResepFilename.trim());
            RequestBody orderCode = RequestBody.create(MediaType.parse("text/plain"), transaction.getOrderCode());

            ApiService uploadService;
            // Uploads go through their own service instance from ApiServiceGenerator, not through
            // getApiService().
            uploadService = ApiServiceGenerator.createService(act(), ApiService.class, true);

            // Multipart request with three parts: the order code and the file name as plain text,
            // and the image file itself.
            return uploadService.uploadTransactionResepMultipart(orderCode, cleanName, body);
        } else if (indicator == INDICATOR_CALL_CANCEL_TRANSACTION) {
            return getApiService().cancelTransaction(transaction.getOrderCode(), alasanCancelTransaction);
        } else if (indicator == INDICATOR_CALL_CLOSE_ORDER) {
            return getApiService().closeOrder(transaction.getOrderCode());
        }
        return super.getCall(indicator);
    }

    /**
     * Runs when a call ends. It stops the refresh spinner after a fetch and resets the cancel
     * reason after a cancel.
     */
    @Override
    protected void doOnApiCallFinish(int indicator) {
        super.doOnApiCallFinish(indicator);

        if (indicator == INDICATOR_CALL_GET_TRANSACTION) {
            mainLayout.setRefreshing(false);
        } else if (indicator == INDICATOR_CALL_CANCEL_TRANSACTION) {
            alasanCancelTransaction = "-";
        }
    }

    /**
     * A fetch parses the body with the app's Gson formatter into a new Transaction and renders it
     * again. An upload cleans up its files, logs a tracking event and opens the result screen. A
     * cancel finishes this screen with RESULT_OK. A close-order starts a fresh fetch so the new
     * status and buttons appear.
     */
    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_GET_TRANSACTION) {
            transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);
            showLayout();
        } else if (indicator == INDICATOR_CALL_SEND_RESEP) {
            // The tracking label gets the order-code suffix only when a code is known; otherwise
            // it stays empty.
            String orderCode = "";

            if (transaction != null && transaction.getOrderCode() != null) {
                orderCode = " (Order Code : " + transaction.getOrderCode() + ")";
            }
            // deleteResepImage removes the capture and its copy for camera uploads, and only the
            // scaled copy for gallery picks.
            deleteResepImage();

            AppUtils.getInstance().addTrackingEvent(act(), "Upload Resep", "Success", orderCode);
            // Sets the launch intent as an OK result, so the caller sees RESULT_OK when this
            // screen later finishes.
            setResult(RESULT_OK, getIntent());
            startActivity(new Intent(act(), ResepTransactionResultActivity.class));
        } else if (indicator == INDICATOR_CALL_CANCEL_TRANSACTION) {
            setResult(RESULT_OK);
            finish();
        } else if (indicator == INDICATOR_CALL_CLOSE_ORDER) {
            // The fresh fetch reuses the fetch indicator, so its progress dialog and finish
            // handling apply as for any other fetch.
            setProgressDialog(INDICATOR_CALL_GET_TRANSACTION, getString(R.string.transaction_detail_loading_text));
            initApiCall(INDICATOR_CALL_GET_TRANSACTION);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * Runs again after each fetch, so every optional row is first hidden or reset and then shown
     * only from the new data. A null transaction, for example from a null response body, shows an
     * error and finishes the screen.
     */
    private void showLayout() {
        if (transaction == null) {
            new MessageHelper(this).setMessage(getString(R.string.transaction_detail_invalid)).show();
            finish();
        } else {
            codeText.setText(transaction.getOrderCode());
            statusText.setText(transaction.getCartStatus(act()));
            receiverText.setText(transaction.getReceiverName());
            addressText.setText(transaction.getAddressString(act()));

            // Shows the display name of the locally stored PaymentMethod when one matches the
            // code; otherwise it shows the raw code from the order. The shipping method below is
            // handled the same way.
            PaymentMethod paymentMethodObject = getDbHelper().getPaymentMethod(transaction.getPaymentMethod());
            paymentText.setText((paymentMethodObject != null ? paymentMethodObject.getName() : transaction.getPaymentMethod()));

            // The verification link opens in the payment verification web screen, which reads it
            // under the INDICATOR_EXTRA_URL key.
            if (transaction.getVerificationUrl() != null) {
                // The blue text color marks the payment method as tappable.
                paymentText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryBlue));
                paymentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act(), SimpleWebViewActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_URL", transaction.getVerificationUrl());
                        startActivity(intent);
                    }
                });
            }

            ShippingMethod shippingMethodObject = getDbHelper().getShippingMethod(transaction.getShippingMethod());
            shippingText.setText(shippingMethodObject != null ? shippingMethodObject.getName() : transaction.getShippingMethod());

            // Only the exact, case-sensitive AMBIL DI APOTEK method shows ambilNoteText. The
            // estimate check further down compares the same method ignoring case.
            if (transaction.getShippingMethod().equals("AMBIL DI APOTEK"))
                LayoutUtils.getInstance().setVisibility(ambilNoteText, true);
            else
                LayoutUtils.getInstance().setVisibility(ambilNoteText, false);

            // Outlet coordinates turn on the map. The outlet name, when present, is added to the
            // shipping label, so label X with outlet Y becomes X (Y). The map intent carries the
            // outlet and patient locations and uses LOKASI OUTLET when the name is missing. The
            // arrow is shown only in this case.
            if (transaction.getOutletLat() != null && transaction.getOutletLong() != null) {
                if (transaction.getOutletName() != null && !transaction.getOutletName().isEmpty())
                    shippingText.setText(shippingText.getText() + " (" + transaction.getOutletName() + ")");

                outletMapIntent = new Intent(act(), OutletMapActivity.class);
                outletMapIntent.putExtra("INDICATOR_EXTRA_NAME", transaction.getOutletName() == null ? "LOKASI OUTLET" : transaction.getOutletName());
                outletMapIntent.putExtra("INDICATOR_EXTRA_LATITUDE", transaction.getOutletLat());
                outletMapIntent.putExtra("INDICATOR_EXTRA_LONGITUDE", transaction.getOutletLong());
                outletMapIntent.putExtra("INDICATOR_EXTRA_ADDRESS", transaction.getOutletAddress());
                outletMapIntent.putExtra("INDICATOR_EXTRA_TELP", transaction.getOutletTelp());
                outletMapIntent.putExtra("INDICATOR_EXTRA_PASIEN_LATITUDE", transaction.getPasienLat());
                outletMapIntent.putExtra("INDICATOR_EXTRA_PASIEN_LONGITUDE", transaction.getPasienLong());
                outletMapIntent.putExtra("INDICATOR_EXTRA_SHIPPING", transaction.getShippingMethod());

                LayoutUtils.getInstance().setVisibility(shippingMethodArrow, true);
            } else {
                LayoutUtils.getInstance().setVisibility(shippingMethodArrow, false);
            }

            // The three lists are filled before the main layout is made visible.
            prepareProduct();
            prepareMerchandise();
            prepareSummary();

            defaultLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            // The shipper row shows only for a non-empty shipper string.
            boolean shipperAvailable = false;
            if (transaction.getShipper() != null && !transaction.getShipper().isEmpty())
                shipperAvailable = true;
            LayoutUtils.getInstance().setVisibility(shipperViewList, shipperAvailable);
            if (shipperAvailable) shipperText.setText(transaction.getShipper());

            // The arrow beside the receipt number copies the number to the clipboard and confirms
            // with a snackbar. Without a number the row is hidden and any earlier listener is
            // cleared.
            if (transaction.getNoResi() != null && !transaction.getNoResi().isEmpty()) {
                LayoutUtils.getInstance().setVisibility(resiViewList, true);
                noResiText.setText(transaction.getNoResi());
                noResiButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager _clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        _clipboardManager.setPrimaryClip(ClipData.newPlainText("FARMAPLUS NO RESI TRANSAKSI", transaction.getNoResi()));
                        Snackbar.make(noResiButton, getString(R.string.transaction_resi_copied), Snackbar.LENGTH_SHORT).show();
                    }
                });
            } else {
                LayoutUtils.getInstance().setVisibility(resiViewList, false);
                noResiButton.setOnClickListener(null);
            }

            // Picks the tracking target by priority: a non-empty getGoSendUrl, then a non-empty
            // getGrabId, then a receipt number together with a shipper, which opens
            // ShippingStatusActivity. When none apply, the arrow is hidden.
            if (transaction.getGoSendUrl() != null && !transaction.getGoSendUrl().isEmpty()) {
                shippingStatus.setVisibility(View.VISIBLE);
                shippingStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act(), TrackingGoSendActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_URL_GO_SEND", transaction.getGoSendUrl());
                        startActivity(intent);
                    }
                });
            } else if (transaction.getGrabId() != null && !transaction.getGrabId().isEmpty()) {
                shippingStatus.setVisibility(View.VISIBLE);
                shippingStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act(), TrackingGrabActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_DELIVERY_ID", transaction.getGrabId());
                        startActivity(intent);
                    }
                });
            } else if ((transaction.getNoResi() != null && !transaction.getNoResi().isEmpty()) && (transaction.getShipper() != null && !transaction.getShipper().isEmpty())) {
                shippingStatus.setVisibility(View.VISIBLE);
                shippingStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(act(), ShippingStatusActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_NO_RESI", transaction.getNoResi());
                        intent.putExtra("INDICATOR_EXTRA_COURIER", transaction.getShipper());
                        startActivity(intent);
                    }
                });
            } else {
                shippingStatus.setVisibility(View.GONE);
            }

            // The VA rows and button start hidden with no listener, so a re-render for a different
            // payment method leaves nothing behind. They show only for VA BCA or VA MANDIRI in any
            // letter case, and only when a VA code exists; for example, va mandiri puts Mandiri
            // into the hint text.
            LayoutUtils.getInstance().setVisibility(vaViewList, false);
            LayoutUtils.getInstance().setVisibility(vaButton, false);
            vaButton.setOnClickListener(null);
            if (
                (transaction.getPaymentMethod().equalsIgnoreCase("VA BCA") || transaction.getPaymentMethod().equalsIgnoreCase("VA MANDIRI"))
                && transaction.getVaCode() != null
            ) {
                if (transaction.getPaymentMethod().equalsIgnoreCase("VA BCA")) {
                    LayoutUtils.getInstance().setText(vaCodeHint, getString(R.string.transaction_va_code, "BCA "));
                } else if (transaction.getPaymentMethod().equalsIgnoreCase("VA MANDIRI")) {
                    LayoutUtils.getInstance().setText(vaCodeHint, getString(R.string.transaction_va_code, "Mandiri "));
                } else {
                    LayoutUtils.getInstance().setText(vaCodeHint, getString(R.string.transaction_va_code, ""));
                }

                LayoutUtils.getInstance().setText(vaCodeText, transaction.getVaCode());
                LayoutUtils.getInstance().setVisibility(vaViewList, true);

                // The button to the VA payment screen appears only while isVaActive holds. It
                // passes the code, expiry date and total.
                if (transaction.isVaActive()) {
                    LayoutUtils.getInstance().setVisibility(vaButton, true);
                    vaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(act(), SuccessVaActivity.class);
                            i.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                            i.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", transaction.getShippingMethod());
                            i.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", transaction.getPaymentMethod());
                            i.putExtra("INDICATOR_EXTRA_VA_CODE", transaction.getVaCode());
                            i.putExtra("INDICATOR_EXTRA_DATE", transaction.getVaExpireDate());
                            i.putExtra("INDICATOR_EXTRA_TOTAL", transaction.getTotal());
                            i.putExtra("INDICATOR_EXTRA_FROM_DETAIL_TRANSACTION", true);
                            // With NEW_TASK and CLEAR_TOP, if SuccessVaActivity is already in the
                            // task, the activities above it are closed instead of a second copy
                            // being stacked.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    });
                }
            }

            // The estimate row and the progress bar start hidden on every render.
            LayoutUtils.getInstance().setVisibility(estimasiViewList, false);
            LayoutUtils.getInstance().setVisibility(viewProgress, false);
            // no delivery estimate for pickup orders or for finished, failed and on-hold statuses
            if (
                transaction.progressBarStart != null
                && transaction.progressBarEnd != null
                && !transaction.getShippingMethod().equalsIgnoreCase("AMBIL DI APOTEK")
                && !Arrays.asList(
                    "transaksi selesai",
                    "transaksi gagal",
                    "barang retur",
                    "refund",
                    "pemesanan gagal, dana diproses refund",
                    "pesanan ditunda, tunggu konfirmasi hc",
                    "pemesanan gagal, dana tersimpan menjadi voucher",
                    "pengiriman ditunda, pemesan tidak dapat dihubungi. silakan konfirmasi melalui live chat",
                    "pengiriman ditunda, menunggu upload resep",
                    "pengiriman ditunda, menunggu konfirmasi produk dari pemesan",
                    "pengiriman ditunda, menunggu konfirmasi balik dari pemesan",
                    "pemesanan gagal, dana tersimpan menjadi point"
                ).contains(transaction.getCartStatus(act()).trim().toLowerCase())
            ) {
                // Reached only when the status text, trimmed and lower-cased, is absent from the
                // list above; for example, "Transaksi Selesai " with a trailing space still
                // matches the list and skips this. The row then shows the end of the window
                // through displayDate.
                LayoutUtils.getInstance().setText(waktuEstimasiText, AppUtils.getInstance().displayDate(transaction.progressBarEnd, true));
                LayoutUtils.getInstance().setVisibility(estimasiViewList, true);

                // PAKET shipping shows the estimate date but no moving bar.
                if (!transaction.getShippingMethod().equalsIgnoreCase("PAKET")) {
                    // elapsed fraction between start and end, kept within 10%..90%
                    float a = (float) transaction.progressBarStart.getTime();
                    float b = (float) transaction.progressBarEnd.getTime();
                    float c = (float) (new Date().getTime());
                    float d = (c - a) / (b - a);

                    // For a window from 10:00 to 12:00 viewed at 11:30, d = 90/120 = 0.75. At
                    // 09:50 d is negative and becomes 0.10; at 12:30 it is 1.25 and becomes 0.90.
                    // The marker therefore never reaches either end of the bar.
                    if (d < 0.10f) d = 0.10f;
                    if (d > 0.90f) d = 0.90f;

                    // The guideline's position is changed through its ConstraintLayout params, and
                    // the params are set back on the view so the new percent takes effect.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guidelineProgress.getLayoutParams();
                    layoutParams.guidePercent = d;
                    guidelineProgress.setLayoutParams(layoutParams);

                    // The animation is taken from imageViewCaphyRun's background, which must be an
                    // AnimationDrawable or the cast throws. Storing it lets onResume and onPause
                    // start and stop it.
                    caphyRunAnimation = (AnimationDrawable) imageViewCaphyRun.getBackground();
                    caphyRunAnimation.start();

                    LayoutUtils.getInstance().setVisibility(viewProgress, true);
                }
            }

            // The driver rows need both name and phone to be non-empty.
            LayoutUtils.getInstance().setVisibility(driverViewList, false);
            if (transaction.getDriverName() != null && transaction.getDriverPhone() != null
                && !transaction.getDriverName().isEmpty() && !transaction.getDriverPhone().isEmpty()
            ) {
                LayoutUtils.getInstance().setVisibility(driverViewList, true);
                LayoutUtils.getInstance().setText(driverName, transaction.getDriverName());
                LayoutUtils.getInstance().setText(driverPhone, transaction.getDriverPhone());
            }

            // The checkout note rows show only for a non-empty note.
            String checkoutNoteString = transaction.getNotes();
            LayoutUtils.getInstance().setVisibility(notesViewList, false);
            if (checkoutNoteString != null && !checkoutNoteString.isEmpty()) {
                LayoutUtils.getInstance().setText(textViewNotes, checkoutNoteString);
                LayoutUtils.getInstance().setVisibility(notesViewList, true);
            }

            // Action buttons are wired only when INDICATOR_EXTRA_HIDE_BUTTONS is not set.
            // Otherwise prepareButtons is skipped and the buttons are left untouched.
            if (!getIntentExtra(INDICATOR_EXTRA_HIDE_BUTTONS, Boolean.class))
                prepareButtons();
        }
    }

    /**
     * Each optional action follows one pattern: when the Transaction's show* check passes, it
     * attaches a listener and shows the button; otherwise it hides the button. Actions that change
     * the order first check for a logged-in account. With none, they start LoginActivity with an
     * AFTER_LOGIN code, and onActivityResult later calls the button's callOnClick to try again.
     * Screens that may change the order are started with RELOAD_IF_OK, so the order is fetched
     * again when they return OK.
     */
    private void prepareButtons() {
        if (transaction.showRekening()) {
            buttonRekening.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets this screen's result to OK before leaving, so whoever opened it gets OK
                    // when it finishes.
                    act().setResult(RESULT_OK);
                    Intent _intent = new Intent(act(), NoRekeningActivity.class);
                    // Only TRANSFER BCA is passed to the account-number screen; any other method
                    // starts it without the extra.
                    if (transaction.getPaymentMethod().equals(("TRANSFER BCA"))) {
                        _intent.putExtra("EXTRA_PAYMENT_METHOD", transaction.getPaymentMethod());
                    }
                    startActivityForResult(_intent, INDICATOR_INTENT_RELOAD_IF_OK);
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonRekening, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonRekening, false);
        }

        if (transaction.showUploadResep()) {
            buttonResep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDbHelper().getLoggedinAccount() == null) {
                        Intent intent = new Intent(act(), LoginActivity.class);
                        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                        startActivityForResult(intent, INDICATOR_INTENT_AFTER_LOGIN_RESEP);
                    } else {
                        initProcessUpload();
                    }
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonResep, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonResep, false);
        }

        if (transaction.showUlangiPembayaran()) {
            buttonRepay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDbHelper().getLoggedinAccount() == null) {
                        Intent intent = new Intent(act(), LoginActivity.class);
                        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                        startActivityForResult(intent, INDICATOR_INTENT_AFTER_LOGIN_REPAY);
                    } else {
                        act().setResult(RESULT_OK);

                        // The amount to pay again: getTotal already takes off any point deduction.
                        Double total = transaction.getTotal();

                        // Repay goes through SuccessPorter with IS_REPAY set. Its return fetches
                        // the order again whatever the result code; see onActivityResult.
                        Intent intent = new Intent(act(), SuccessPorter.class);
                        intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                        intent.putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", transaction.getPaymentMethod());
                        intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", transaction.getShippingMethod());
                        intent.putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", transaction.getShippingMethod());
                        intent.putExtra("INDICATOR_EXTRA_TOTAL_PRICE", total);
                        intent.putExtra("INDICATOR_EXTRA_IS_REPAY", true);

                        // The Midtrans repay extra is added only for GOPAY orders whose
                        // midtransAllowRepay flag is set.
                        if (transaction.getPaymentMethod().equals("GOPAY") && transaction.midtransAllowRepay) {
                            intent.putExtra("INDICATOR_EXTRA_MIDTRANS_ALLOW_REPAY", true);
                        }
                        startActivityForResult(intent, INDICATOR_INTENT_SUCCESS_PORTER);
                    }
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonRepay, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonRepay, false);
        }

        if (transaction.showKonfirmasiPembayaran()) {
            buttonConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDbHelper().getLoggedinAccount() == null) {
                        Intent intent = new Intent(act(), LoginActivity.class);
                        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                        startActivityForResult(intent, INDICATOR_INTENT_AFTER_LOGIN_CONFIRM);
                    } else {
                        act().setResult(RESULT_OK);

                        // BEBASBAYAR orders confirm through their own screen. All other methods go
                        // to PaymentConfirmationActivity with the id, the code and a from-detail
                        // flag.
                        if (transaction.getPaymentMethod().equals("BEBASBAYAR")) {
                            Intent _intent = new Intent(act(), SuccessBebasbayarActivity.class);
                            _intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                            startActivityForResult(_intent, INDICATOR_INTENT_RELOAD_IF_OK);
                        } else {
                            Intent _intent = new Intent(act(), PaymentConfirmationActivity.class);
                            _intent.putExtra("INDICATOR_EXTRA_ID", transaction.getId());
                            _intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                            _intent.putExtra("INDICATOR_EXTRA_IS_FROM_TRANSACTION_DETAIL", true);
                            startActivityForResult(_intent, INDICATOR_INTENT_RELOAD_IF_OK);
                        }
                    }
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonConfirm, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonConfirm, false);
        }

        if (transaction.showGantiPembayaran()) {
            buttonChangePayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDbHelper().getLoggedinAccount() == null) {
                        Intent intent = new Intent(act(), LoginActivity.class);
                        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                        startActivityForResult(intent, INDICATOR_INTENT_AFTER_LOGIN_CHANGE_PAYMENT);
                    } else {
                        act().setResult(RESULT_OK);
                        // The whole order goes to the next flow through Holder, and only its code
                        // goes in the intent.
                        Holder.getInstance().setTransactionForChoosePayment(transaction);

                        Intent intent = new Intent(act(), CheckoutAddressActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                        startActivityForResult(intent, INDICATOR_INTENT_RELOAD_IF_OK);
                    }
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonChangePayment, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonChangePayment, false);
        }

        if (transaction.showCloseOrder()) {
            buttonCloseOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDbHelper().getLoggedinAccount() == null) {
                        Intent intent = new Intent(act(), LoginActivity.class);
                        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                        startActivityForResult(intent, INDICATOR_INTENT_AFTER_LOGIN_CLOSE_ORDER);
                    } else {
                        // Asks the user to confirm. Only the positive button starts the
                        // close-order call, and that call's success triggers a fresh fetch.
                        AlertDialog.Builder builder = new AlertDialog.Builder(act());
                        builder.setMessage(getString(R.string.transaction_close_order_confirm))
                        .setPositiveButton(getString(R.string.sudah), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                act().setResult(RESULT_OK);
                                setProgressDialog(INDICATOR_CALL_CLOSE_ORDER, "Menyimpan data");
                                initApiCall(INDICATOR_CALL_CLOSE_ORDER);
                            }
                        }).setNegativeButton(
                            getString(R.string.belum), null
                        ).show();
                    }
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonCloseOrder, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonCloseOrder, false);
        }

        // Reorder is always available. It adds the order's product list to the cart through
        // AppUtils, passing codeText as the view argument, then refreshes the cart badge.
        buttonReorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.getInstance().addToCart(act(), transaction.getProductList(), codeText);
                setBadgeCount(act(), menuItemCart);
            }
        });
        LayoutUtils.getInstance().setVisibility(buttonReorder, true);

        // The KIE form screen opens with the order code when showKieForm allows it.
        if (transaction.showKieForm()) {
            buttonKie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), KieActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                    startActivity(intent);
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonKie, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonKie, false);
        }

        // Cancel is offered only while getMaxCancel lies in the future. timeout is the time left
        // in milliseconds; for example, a deadline 15 minutes away gives 900000, after which the
        // runnable hides the button even if the screen stays open.
        if (transaction.getMaxCancel() != null && transaction.getMaxCancel().after(new Date())) {
            long timeout = transaction.getMaxCancel().getTime() - (new Date()).getTime();

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransactionCancelBottomSheet bottomSheet = new TransactionCancelBottomSheet();
                    bottomSheet.setActivity(thisTransactionDetailActivity).setOrderCode(transaction.getOrderCode()).show(thisTransactionDetailActivity.getSupportFragmentManager());
                }
            });
            LayoutUtils.getInstance().setVisibility(buttonCancel, true);

            // hide the cancel button once the cancel deadline passes
            if (buttonCancelHandler != null && buttonCancelRunnable != null)
                buttonCancelHandler.removeCallbacks(buttonCancelRunnable);
            // Any earlier timer was removed just above, so a re-render does not leave two timers
            // running. A new Handler on this thread then posts the hide.
            buttonCancelHandler = new Handler();
            buttonCancelRunnable = new Runnable() {
                @Override
                public void run() {
                    LayoutUtils.getInstance().setVisibility(buttonCancel, false);
                    buttonCancelHandler.removeCallbacks(this);
                }
            };
            buttonCancelHandler.postDelayed(buttonCancelRunnable, timeout);

            LayoutUtils.getInstance().setVisibility(buttonCancel, true);
        } else {
            LayoutUtils.getInstance().setVisibility(buttonCancel, false);
        }
    }

    /**
     * Shows the bottom sheet for choosing camera or gallery; the sheet gets this activity through
     * setActivity. The reference is kept so onActivityResult can dismiss the sheet once an image
     * comes back.
     */
    private void initProcessUpload() {
        resepBottomSheet = new TransactionDetailResepBottomSheet();
        resepBottomSheet.setActivity(this);
        resepBottomSheet.show(getSupportFragmentManager(), resepBottomSheet.getTag());
    }

    /**
     * Gallery path: a single pick, folder view and no camera tile in the picker, with results
     * returned under INDICATOR_INTENT_PICK_IMAGE. The deletion flag is cleared so the user's own
     * gallery file is kept after the upload.
     */
    public void initResepGallery() {
        resepDeleteImageAfterDone = false;
        ImagePicker.create(this).single()
            .returnAfterFirst(false)
            .folderMode(true)
            .folderTitle("Folder")
            .imageTitle("Sentuh untuk memilih")
            .showCamera(false)
            .start(INDICATOR_INTENT_PICK_IMAGE);
    }

    /**
     * Camera path: marks the capture for deletion after upload and starts the permission flow. The
     * camera itself opens only from onPermissionsGranted.
     */
    public void initResepCamera() {
        resepDeleteImageAfterDone = true;
        permissionHelper.init();
    }

    /**
     * Routes each returning screen by request code. The checks run in order, so the first matching
     * branch handles the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RELOAD_IF_OK fetches again only on RESULT_OK, while SUCCESS_PORTER fetches again on any
        // result. Both require an order with a code already on screen.
        if (
                ((requestCode == INDICATOR_INTENT_RELOAD_IF_OK) && (resultCode == RESULT_OK))
                        || requestCode == INDICATOR_INTENT_SUCCESS_PORTER
        ) {
            if (transaction != null && transaction.getOrderCode() != null) {
                tempTransactionCode = transaction.getOrderCode();
                setProgressDialog(INDICATOR_CALL_GET_TRANSACTION, getString(R.string.transaction_detail_loading_text));
                initApiCall(INDICATOR_CALL_GET_TRANSACTION);
            }
        } else if (
                        (requestCode == INDICATOR_INTENT_PICK_IMAGE || requestCode == INDICATOR_INTENT_CAMERA)
                        && (resultCode == RESULT_OK)
        ) {
            // An image came back, so the chooser sheet closes and a non-cancelable progress dialog
            // shows. processImage or uploadFile dismisses the dialog later.
            if (resepBottomSheet != null) resepBottomSheet.dismiss();

            resepProcessDialog = new AppCompatDialog(act());
            resepProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (resepProcessDialog.getWindow() != null) resepProcessDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            resepProcessDialog.setContentView(R.layout.tools_progress);
            resepProcessDialog.setCancelable(false);

            TextView progressText = resepProcessDialog.findViewById(R.id.tools_progress_text);
            if (progressText != null) progressText.setText(getString(R.string.resep_processing_text));

            resepProcessDialog.show();

            if (requestCode == INDICATOR_INTENT_PICK_IMAGE) {
                List<Image> images = ImagePicker.getImages(data);
                processImage((ArrayList<Image>) images, false);
            } else {
                // Camera results are read through the same cameraModule that built the capture
                // intent, and the images arrive in onImageReady.
                cameraModule.getImage(act(), data, new OnImageReadyListener() {
                    @Override
                    public void onImageReady(List<Image> images) {
                        processImage(images, true);
                    }
                });
            }
        } else if (requestCode == INDICATOR_INTENT_DISPLAY_IMAGE){
            // An accepted preview uploads the image. A rejected one deletes files according to
            // resepDeleteImageAfterDone and closes the dialog.
            if (resultCode == RESULT_OK) {
                uploadFile();
            } else {
                deleteResepImage();

                if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
                    resepProcessDialog.dismiss();
                }
            }
        } else if (requestCode == INDICATOR_INTENT_AFTER_LOGIN_RESEP && resultCode == RESULT_OK) {
           // After a login that an action button started, the same action runs again now that an
           // account exists.
           initProcessUpload();
        } else if (requestCode == INDICATOR_INTENT_AFTER_LOGIN_REPAY && resultCode == RESULT_OK) {
            buttonRepay.callOnClick();
        } else if (requestCode == INDICATOR_INTENT_AFTER_LOGIN_CONFIRM && resultCode == RESULT_OK) {
            buttonConfirm.callOnClick();
        } else if (requestCode == INDICATOR_INTENT_AFTER_LOGIN_CHANGE_PAYMENT && resultCode == RESULT_OK) {
            buttonChangePayment.callOnClick();
        } else if (requestCode == INDICATOR_INTENT_AFTER_LOGIN_CLOSE_ORDER && resultCode == RESULT_OK) {
            buttonCloseOrder.callOnClick();
        } else if (requestCode == PERMISSION_CAMERA_SETTING) {
            // On return from the settings screen, the permission flow continues through
            // permissionHelper.fromSetting.
            permissionHelper.fromSetting();
        }
    }

    /**
     * Keeps the cart menu item so onResume and the reorder button can update its badge.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes the pending cancel-button timer so it does not run after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (buttonCancelHandler != null && buttonCancelRunnable != null)
            buttonCancelHandler.removeCallbacks(buttonCancelRunnable);

        super.onDestroy();
    }

    /**
     * Uses only the first image. A camera image goes to ResepDisplayDialog for a preview, with its
     * file path passed under the BITMAP key. A gallery image is uploaded in a task posted to the
     * main thread's queue. A null or empty list closes the dialog and shows the error message.
     */
    private void processImage(final List<Image> images, final boolean isCamera) {
        if (images != null && images.size() > 0) {
            selectedImagePath = images.get(0).getPath();
            // Cleared so that a copy left from an earlier upload is not treated as this image's
            // original.
            imagePathToRemove = null;

            if (isCamera) {
                Intent displayActivity = new Intent(act(), ResepDisplayDialog.class);
                displayActivity.putExtra("INDICATOR_EXTRA_BITMAP", selectedImagePath);

                startActivityForResult(displayActivity, INDICATOR_INTENT_DISPLAY_IMAGE);
            } else {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile();
                    }
                });
            }
        } else {
            DebugUtils.getInstance().v(getTag() + ":: Image is invalid");
            if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
                resepProcessDialog.dismiss();
            }
            new MessageHelper(TransactionDetailActivity.this).setMessage(getString(R.string.resep_exception)).show();
        }
    }

    /**
     * Dismisses the dialog, writes a scaled and rotated PNG copy, and starts the upload, which
     * getCall builds from selectedImagePath. If no copy can be written, the paths stay unchanged
     * and the original file is uploaded. A failure outside the inner write block, such as during
     * decoding, shows the error message and starts no call.
     */
    private void uploadFile() {
        DebugUtils.getInstance().v(getTag() + ":: uploadFile");

        if (resepProcessDialog != null && resepProcessDialog.isShowing()) {
            resepProcessDialog.dismiss();
        }

        try {
            // scale down to the resep resolution
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size. calculateInSampleSize then picks the
            // subsampling for RESEP_RESOLUTION, and the second pass decodes the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(selectedImagePath, options);

            options.inSampleSize = AppUtils.getInstance().calculateInSampleSize(
                    options, AppUtils.RESEP_RESOLUTION, AppUtils.RESEP_RESOLUTION);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath, options);

            // apply the image's rotation
            bitmap = AppUtils.getInstance().rotateImage(bitmap, selectedImagePath);
            FileOutputStream fileOutputStream = null;
            try {
                File pictureFile = AppUtils.getInstance().getOutputMediaFile(getApplicationContext());
                if (pictureFile == null) {
                    DebugUtils.getInstance().e(getTag(), "uploadFile: picture file path failed");
                } else {
                    fileOutputStream = new FileOutputStream(pictureFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    // After a successful write, the original becomes imagePathToRemove and the
                    // copy becomes the upload file. deleteResepImage relies on this pair.
                    imagePathToRemove = selectedImagePath;
                    selectedImagePath = pictureFile.getAbsolutePath();
                    DebugUtils.getInstance().e(getTag(), "uploadFile: " + selectedImagePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The bitmap's memory is freed before the upload, because the file on disk is what
            // gets sent.
            bitmap.recycle();

            setProgressDialog(INDICATOR_CALL_SEND_RESEP, getString(R.string.resep_loading_text));
            initApiCall(INDICATOR_CALL_SEND_RESEP);
        } catch (Exception e) {
            DebugUtils.getInstance().v(getTag() + ":: uploadFile exception: " + e.getMessage());
            new MessageHelper(TransactionDetailActivity.this).setMessage(getString(R.string.resep_exception)).show();
        }
    }

    /**
     * Gives the order's product list to the adapter created in onCreate and redraws it.
     * prepareMerchandise does the same for merchandise.
     */
    private void prepareProduct() {
        List<Cart> list = transaction.getProductList();
        ((TransactionDetailProductRecyclerAdapter) productRecyclerView.getAdapter()).setProductList(list);
        productRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void prepareMerchandise() {
        List<Merchandise> list = transaction.getMerchandiseList();
        ((MerchandiseRecyclerAdapter) merchandiseRecyclerView.getAdapter()).setMerchandiseList(list);
        merchandiseRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Builds rows of label, value and marker for the summary adapter. A getter that returns an
     * empty string leaves its row out, and the total row is added last in every case with the
     * IS_TOTAL marker.
     */
    private void prepareSummary() {
        List<String[]> summaryList = new ArrayList<String[]>();

        if (!transaction.getSubtotalString().equals(""))
            summaryList.add(new String[] {getString(R.string.transaction_subtotal), transaction.getSubtotalString(), ""});

        if (!transaction.getPotonganString().equals(""))
            summaryList.add(new String[] {getString(R.string.transaction_potongan), transaction.getPotonganString(), ""});

        if (!transaction.getVoucherString().equals(""))
            summaryList.add(new String[] {getString(R.string.transaction_voucher), transaction.getVoucherString(), ""});

        // With a pre-promo price and the K24KLIK POINT method, one row shows the pre-promo value.
        // With a pre-promo price and any other method, the pre-promo value gets a strike-through
        // marker (the _NOTE variant for COD with UNDER ONE HOUR or LANGSUNG), followed by an
        // unlabeled row with the current value. Without a pre-promo price, one row shows the
        // current value, marked NOTE in that same COD case.
        if (!transaction.getPengirimanStringAlterZeroToGratis(this).equals("")) {
            if (!transaction.getPengirimanBeforePromo().equals("")) {
                if (transaction.getPaymentMethod().equals("K24KLIK POINT")) {
                    summaryList.add(new String[] {getString(R.string.transaction_pengiriman), transaction.getPengirimanBeforePromo(), ""});
                } else {
                    if ((transaction.getShippingMethod().equals("UNDER ONE HOUR") || transaction.getShippingMethod().equals("LANGSUNG")) && transaction.getPaymentMethod().equals("COD")) {
                        summaryList.add(new String[] {getString(R.string.transaction_pengiriman), transaction.getPengirimanBeforePromo(), "TRANSACTION_SUMMARY_STRIKE_TROUGH_NOTE"});
                    } else {
                        summaryList.add(new String[] {getString(R.string.transaction_pengiriman), transaction.getPengirimanBeforePromo(), "TRANSACTION_SUMMARY_STRIKE_TROUGH"});
                    }

                    summaryList.add(new String[] {"", transaction.getPengirimanStringAlterZeroToGratis(this), ""});
                }
            } else {
                if ((transaction.getShippingMethod().equals("UNDER ONE HOUR") || transaction.getShippingMethod().equals("LANGSUNG")) && transaction.getPaymentMethod().equals("COD")) {
                    summaryList.add(new String[] {getString(R.string.transaction_pengiriman), transaction.getPengirimanStringAlterZeroToGratis(this), "TRANSACTION_SUMMARY_NOTE"});
                } else {
                    summaryList.add(new String[] {getString(R.string.transaction_pengiriman), transaction.getPengirimanStringAlterZeroToGratis(this), ""});
                }
            }
        }

        // Wooden packing gets a row when its string is non-empty or isPackingKayuTerpotong is set,
        // so a cut charge still shows with an empty string.
        if (!transaction.getPackingKayuString().equals("") || transaction.isPackingKayuTerpotong()) {
            DebugUtils.getInstance().v(getTag(), "prepareSummary: " + transaction.getPackingKayuString() + "|" + transaction.isPackingKayuTerpotong());
            summaryList.add(new String[] {getString(R.string.transaction_packing_kayu), transaction.getPackingKayuStringAlterZeroToGratis(), ""});
        }

        if (!transaction.getPembulatanString().equals(""))
            summaryList.add(new String[] {getString(R.string.transaction_pembulatan), transaction.getPembulatanString(), ""});

        if (!transaction.getKodeBcaString().equals(""))
            summaryList.add(new String[] {getString(R.string.transaction_kode_bca), transaction.getKodeBcaString(), ""});

        // The admin-fee label is chosen per payment method through StringUtils.
        if (!transaction.getBiayaAdminString().equals(""))
            summaryList.add(new String[] {getString(StringUtils.getInstance().getBiayaAdminLabelRes(transaction.getPaymentMethod())), transaction.getBiayaAdminString(), ""});

        if (!transaction.getPotonganPointString().equals(""))
            summaryList.add(new String[] {getString(R.string.transaction_menggunakan_k24klik_point), transaction.getPotonganPointString(), ""});

        summaryList.add(new String[] {getString(R.string.transaction_total), transaction.getTotalStringAlterZeroToGratis(), "TRANSACTION_SUMMARY_IS_TOTAL"});

        ((TransactionDetailSummaryRecyclerAdapter) summaryRecyclerView.getAdapter()).setSummaries(summaryList);
        summaryRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Stores the reason that getCall sends and starts the cancel call. On success this screen
     * finishes with RESULT_OK.
     */
    public void cancelTransaction(String notes) {
        alasanCancelTransaction = notes;
        setProgressDialog(INDICATOR_CALL_CANCEL_TRANSACTION, getString(R.string.transaction_detail_loading_cancel));
        initApiCall(INDICATOR_CALL_CANCEL_TRANSACTION);
    }

    /**
     * When opened straight after checkout, back goes to MenuActivity with CLEAR_TOP instead of the
     * previous screen; otherwise back behaves as usual. onCreate also calls this when Holder holds
     * no order.
     */
    @Override
    public void onBackPressed() {
        if (isFromCheckout) {
            Intent intent = new Intent(act(), MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    private void deleteResepImage() {
        // For camera uploads, removes both the scaled copy and the original capture; for gallery
        // picks, only the scaled copy. The media scanner broadcast lets the gallery drop the
        // deleted entries.
        if (resepDeleteImageAfterDone) {
            List<String> pathsResep = new ArrayList<>();
            // Either path may be missing. For example, imagePathToRemove is null when no copy was
            // written, and then only the capture itself is deleted.
            if (selectedImagePath != null && !selectedImagePath.isEmpty()) pathsResep.add(selectedImagePath);
            if (imagePathToRemove != null && !imagePathToRemove.isEmpty()) pathsResep.add(imagePathToRemove);

            for (String path : pathsResep) {
                File fdelete = new File(path);
                if (fdelete.exists()) {
                    if (fdelete.delete()) {
                        DebugUtils.getInstance().v("Resep file Deleted: " + path);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    } else {
                        DebugUtils.getInstance().v("Resep file not Deleted: " + path);
                    }
                }
            }
        } else if (imagePathToRemove != null && new File(selectedImagePath).delete()) {
            // Reached for a gallery pick when a copy existed and deleting it succeeded. The picked
            // file at imagePathToRemove is left alone.
            DebugUtils.getInstance().v("Resep file Deleted: " + selectedImagePath);
        }
    }

    /**
     * Records which dialog was shown last. It is passed to permissionHelper.onRationaleOk to tell
     * the two dialogs apart.
     */
    boolean isPermissionPermanentDeny = false;
    @Override
    public void onShowPermissionRationale() {
        isPermissionPermanentDeny = false;
        AlertDialog alertDialog = new AlertDialog.Builder(act())
            .setMessage(getString(R.string.camera_rationale))
            .setPositiveButton(
                    getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (permissionHelper != null) permissionHelper.onRationaleOk(isPermissionPermanentDeny);
                        }
                    })
            .setNegativeButton(R.string.no, null)
            .create();

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alertDialog.show();
    }

    @Override
    public void onShowPermissionPermanentDeny() {
        isPermissionPermanentDeny = true;
        AlertDialog alertDialog = new AlertDialog.Builder(act())
            .setMessage(getString(R.string.camera_rationale))
            .setPositiveButton(
                    R.string.open_setting,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (permissionHelper != null) permissionHelper.onRationaleOk(isPermissionPermanentDeny);
                        }
                    })
            .setNegativeButton(R.string.no, null)
            .create();

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alertDialog.show();
    }

    /**
     * Passes only the camera request's grant results on to permissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CAMERA) {
            permissionHelper.onRequestPermissionsResult(grantResults);
        }
    }

    /**
     * Once permission is granted, the capture intent from cameraModule starts with
     * INDICATOR_INTENT_CAMERA.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_CAMERA) {
            startActivityForResult(cameraModule.getCameraIntent(act()), INDICATOR_INTENT_CAMERA);
        }
    }

    /**
     * A denied camera request is handed to permissionHelper.denied.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_CAMERA) {
            permissionHelper.denied();
        }
    }

    /**
     * Public with a single View parameter, which is the signature an XML onClick handler needs. It
     * does nothing until showLayout has built the map intent.
     */
    public void actionTransactionDetailToOutletMap(View v) {
        if (outletMapIntent != null)
            startActivity(outletMapIntent);
    }
}
