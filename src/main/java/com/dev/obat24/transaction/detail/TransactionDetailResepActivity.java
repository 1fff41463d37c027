/*
 * Shows one transaction in the resep layout: it takes the order code from the launching intent and
 * fetches the transaction through the inherited API call flow, or falls back to a transaction
 * already held by Holder, then fills in the status, receiver, address, image and an optional
 * delivery progress bar. Both paths end in showLayoutResep, which reads the shared transaction
 * field. getCall, doOnApiCallSuccess and doOnApiCallFinish all switch on the same indicator that
 * loadTransaction passes to initApiCall. A logged-in account is required before any view is bound,
 * and swipe-to-refresh repeats the fetch with the current code.
 */
package com.dev.obat24.transaction.detail;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.Transaction;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class TransactionDetailResepActivity extends ApiSupportedActivity {
    /**
     * Request key passed to initApiCall and matched in getCall, doOnApiCallSuccess and
     * doOnApiCallFinish.
     */
    private static final int INDICATOR_CALL_GET_TRANSACTION = 1;
    /**
     * Intent extra holding the order code; when it is present, the transaction is fetched from the
     * server instead of being read from Holder.
     */
    public static final String INDICATOR_EXTRA_TRANSACTION_CODE = "INDICATOR_EXTRA_TRANSACTION_CODE";
    @Override
    public String getTag() {return "TransactionDetailResepActivity";}

    Transaction transaction;
    Account account;
    MenuItem menuItemCart;
    /**
     * tempTransactionCode is the code that getCall sends and that page tracking records; urlImage
     * starts empty, so the image load is skipped until a transaction supplies a URL.
     */
    String tempTransactionCode, urlImage = "";

    ImageView resepImage;
    SwipeRefreshLayout resepLayout;
    TextView resepName, resepAddress, resepStatus;
    View defaultLayout;
    Guideline guidelineProgress;
    View viewProgress;
    ImageView imageViewCaphyRun;
    /**
     * Assigned only when the progress bar is shown, so onResume and onPause start and stop the
     * animation only after that point.
     */
    AnimationDrawable caphyRunAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail_resep_activity);

        // Without a logged-in account the page shows the invalid message and closes before any
        // view is looked up; getCall depends on the account ID.
        account = getDbHelper().getLoggedinAccount();
        if(account == null){
            new MessageHelper(this).setMessage(getString(R.string.transaction_detail_invalid)).show();
            finish();
        }else{
            Toolbar toolbar = findViewById(R.id.toolbar);
            defaultLayout = findViewById(R.id.layoutDefault);
            guidelineProgress = findViewById(R.id.guidelineProgressResep);
            imageViewCaphyRun = findViewById(R.id.imageViewCaphyRunResep);
            resepAddress = findViewById(R.id.textViewAlamatPengirimanResep);
            resepImage = findViewById(R.id.imageViewResep);
            resepLayout = findViewById(R.id.layoutMainResep);
            resepName = findViewById(R.id.textViewNamaPenerimaResep);
            resepStatus = findViewById(R.id.textViewTransactionStatusResep);
            viewProgress = findViewById(R.id.viewProgressResep);

            // Kept hidden until showLayoutResep has data, so layoutDefault stays visible in the
            // meantime.
            resepLayout.setVisibility(View.GONE);
            initToolbar(toolbar, "Resep");

            // An intent code takes priority over the held transaction; with neither, the activity
            // leaves through onBackPressed.
            if(getIntentExtra(INDICATOR_EXTRA_TRANSACTION_CODE, String.class)){
                tempTransactionCode = getIntent().getStringExtra(INDICATOR_EXTRA_TRANSACTION_CODE);
                loadTransaction();
            }else{
                transaction = Holder.getInstance().getTransaction();
                if(transaction != null){
                    DebugUtils.getInstance().v("onCreate: TransactionDetailResepActivity: "+transaction.getOrderCode());
                    tempTransactionCode = transaction.getOrderCode();
                    showLayoutResep();
                }else{
                    onBackPressed();
                }
            }

            // A refresh prefers the code of the last loaded transaction; if no code is known at
            // all, no request is made.
            resepLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if(transaction != null) tempTransactionCode = transaction.getOrderCode();
                    if(tempTransactionCode != null) loadTransaction();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both onCreate branches that stay open set tempTransactionCode before this runs, so the
        // tracked label carries the order code.
        AppUtils.getInstance().addTrackingPage(act(), "Transaction Detail Resep " + "(Code : "+tempTransactionCode+ ")");
        // menuItemCart stays null until onCreateOptionsMenu runs, and that method refreshes the
        // badge itself.
        setBadgeCount(this, menuItemCart);
        if(caphyRunAnimation != null) caphyRunAnimation.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(caphyRunAnimation != null) caphyRunAnimation.stop();
    }

    /**
     * Turns on the refresh spinner and the progress dialog, then starts the request;
     * doOnApiCallFinish turns the spinner off again.
     */
    private void loadTransaction(){
        DebugUtils.getInstance().v("onCreate: TransactionDetailResepActivity: "+tempTransactionCode);
        resepLayout.setRefreshing(true);
        setProgressDialog(INDICATOR_CALL_GET_TRANSACTION, getString(R.string.transaction_detail_loading_text));
        initApiCall(INDICATOR_CALL_GET_TRANSACTION);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        switch (indicator){
            case INDICATOR_CALL_GET_TRANSACTION:
                // The code is trimmed and the account ID is sent as a string; account is non-null
                // here because loadTransaction is only reachable after the account check in
                // onCreate.
                return getApiService().getTransactionResep(tempTransactionCode.trim(), String.valueOf(account.getID()));
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        super.doOnApiCallFinish(indicator);
        switch (indicator){
            case INDICATOR_CALL_GET_TRANSACTION:
                // Clears the spinner that loadTransaction or a swipe turned on.
                resepLayout.setRefreshing(false);
                break;
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        switch (indicator){
            case INDICATOR_CALL_GET_TRANSACTION:
                // Gson maps the body to a Transaction; a null body yields a null transaction,
                // which showLayoutResep treats as invalid, closing the page.
                transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);
                showLayoutResep();
                break;
            default:
                super.doOnApiCallSuccess(indicator, response);
                break;
        }
    }

    private void showLayoutResep(){
        if(transaction == null){
            new MessageHelper(this).setMessage(getString(R.string.transaction_detail_invalid)).show();
            finish();
        }else{
            urlImage = transaction.urlImageResep;

            defaultLayout.setVisibility(View.GONE);
            resepLayout.setVisibility(View.VISIBLE);
            resepStatus.setText(transaction.getCartStatus(act()));
            resepName.setText(transaction.getReceiverName());
            resepAddress.setText(transaction.getAddressNote());

            // Hidden first so that a refresh whose new data no longer qualifies removes a bar that
            // was shown earlier.
            LayoutUtils.getInstance().setVisibility(viewProgress, false);
            // The bar is shown only when both time bounds exist, the shipping method is neither
            // AMBIL DI APOTEK nor PAKET (case ignored), and the trimmed, lower-cased status
            // matches none of the listed statuses.
            if(transaction.progressBarStart != null &&
                    transaction.progressBarEnd != null &&
                    !transaction.getShippingMethod().equalsIgnoreCase("AMBIL DI APOTEK") &&
                    !Arrays.asList(new String[]{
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
                    }).contains(transaction.getCartStatus(act()).trim().toLowerCase()) &&
                    !transaction.getShippingMethod().equalsIgnoreCase("PAKET")){
                // Share of the progress time span already elapsed, kept between 0.1 and 0.9
                float start = transaction.progressBarStart.getTime();
                float end = transaction.progressBarEnd.getTime();
                float value = new Date().getTime();
                // Example: start 1000 ms, end 2000 ms and now 1250 ms give (1250 - 1000) / 1000 =
                // 0.25; now 900 gives -0.1, raised to 0.1; now 2500 gives 1.5, lowered to 0.9.
                float progress = (value - start) / (end - start);
                if(progress < .1f) progress = .1f;
                if(progress > 0.9f) progress = .9f;
                // guidePercent moves the guideline along the bar; the params are set back on the
                // view so the layout applies the new value.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guidelineProgress.getLayoutParams();
                layoutParams.guidePercent = progress;
                guidelineProgress.setLayoutParams(layoutParams);

                // This cast requires the image view's background to be an AnimationDrawable;
                // keeping it in the field lets onPause and onResume stop and restart it.
                caphyRunAnimation = (AnimationDrawable) imageViewCaphyRun.getBackground();
                caphyRunAnimation.start();
                LayoutUtils.getInstance().setVisibility(viewProgress, true);
            }

            // With a null or empty URL the load is skipped and the view keeps whatever it showed
            // before.
            if(urlImage != null && !urlImage.isEmpty()){
                // Caches all image data on disk, shows the product placeholder while loading and
                // on error, and skips the fade-in animation.
                Glide.with(this)
                        .load(urlImage)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product_placeholder)
                        .error(R.drawable.product_placeholder)
                        .dontAnimate())
                        .into(resepImage);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so that onResume can refresh the cart badge on later returns to this page.
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only delegates to the parent; onCreate uses it to leave when there is neither an intent code
     * nor a held transaction.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
