/*
 * Collects a star rating and two comments for each order in an Nps list passed in the intent,
 * posting one rating per order and stepping through the list in turn. satuanNps is the index of
 * the order on screen and totalNps the list size; changeText loads the current order into the
 * views, inputFieldAction reads them and starts the call that getCall builds, and
 * doOnApiCallSuccess either advances the index or ends the flow. After the last order it clears
 * stored NPS data and opens ShareActivity or RateProductPopUpActivity.
 */
package com.dev.obat24.rate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class NpsActivity extends ApiSupportedActivity {

    /**
     * Intent keys; NpsConfirmationActivity and NpsDialog fill them, and the three share keys are
     * forwarded unchanged to ShareActivity.
     */
    public static final String EXTRA_NPS = "EXTRA_NPS";
    public static final String EXTRA_HAS_RATED_ON_STORE = "EXTRA_HAS_RATED_ON_STORE";
    public static final String EXTRA_SHARE_OPTIONS = "EXTRA_SHARE_OPTIONS";
    public static final String EXTRA_SHARE_PREFIX = "EXTRA_SHARE_PREFIX";
    public static final String EXTRA_SHARE_SUFFIX = "EXTRA_SHARE_SUFFIX";

    RatingBar ratingBar;
    TextView title;
    TextView questionOutlet;
    TextInputEditText commentInput;
    TextInputEditText commentOutletInput;

    /**
     * Score sent to the server, derived from the stars at submit time.
     */
    Integer value = 0;
    Integer totalNps = 0;
    /**
     * Index of the order on screen; it stays within 0..totalNps-1 because it only advances while
     * satuanNps < totalNps-1.
     */
    Integer satuanNps = 0;

    String orderCode = "";
    String outletName = "";
    String comment = "";
    String commentOutlet = "";

    /**
     * When true and the score is the top value 10, the flow ends in ShareActivity instead of the
     * product rating screen.
     */
    Boolean hasRatedPlaystore = false;
    Boolean showShareOnSuccess = false;

    ArrayList<Nps> npsList;

    private static final int INDICATOR_CALL_NPS = 2;

    @Override
    public String getTag() {
        return "NpsActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nps_activity);
        DebugUtils.getInstance().v("onCreate: NpsActivity");

        ratingBar = (RatingBar)findViewById(R.id.nps_activity_rating);
        // A RatingBar progress drawable's layers are background, secondary progress and progress,
        // so empty stars turn gray and filled or partly filled stars orange.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(Color.rgb(255,165,0), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(Color.rgb(255,165,0), PorterDuff.Mode.SRC_ATOP);

        title = (TextView) findViewById(R.id.nps_activity_title);
        questionOutlet = (TextView) findViewById(R.id.nps_activity_question2);
        commentInput = (TextInputEditText) findViewById(R.id.nps_activity_k24klik);
        commentOutletInput = (TextInputEditText) findViewById(R.id.nps_activity_outlet);

        npsList = getIntent().getParcelableArrayListExtra(EXTRA_NPS);
        // Without the list there is nothing to rate, so the screen closes at once.
        if (npsList == null) {
            finish();
        } else {

            hasRatedPlaystore = getIntentExtra(EXTRA_HAS_RATED_ON_STORE, Boolean.class);
            totalNps = npsList.size();
            // Starts at five stars so the customer can send the top score without touching the
            // bar.
            ratingBar.setRating(5f);
            changeText(satuanNps);
            Button butt = (Button)findViewById(R.id.nps_activity_send);
            butt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A zero rating is refused with a prompt; any non-zero rating reaches
                    // inputFieldAction.
                    if (ratingBar.getRating() == 0f) {
                        new MessageHelper(act())
                                .setMessage("Silakan isi rating terlebih dahulu")
                                .show();
                    } else inputFieldAction();
                }
            });
        }
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // star rating mapped onto the NPS scale
        value = (int) ratingBar.getRating() * 2;
        comment = commentInput.getText().toString();
        commentOutlet = commentOutletInput.getText().toString();
        // Progress dialog uses the same request code as the call started on the next line.
        setProgressDialog(INDICATOR_CALL_NPS, getString(R.string.nps_loading_message));
        initApiCall(INDICATOR_CALL_NPS);
    }

    @Override
    protected Call<JsonObject> getCall(int requestCode) {
        if(requestCode == INDICATOR_CALL_NPS) {
            // Sends the score, the order code that changeText last loaded and both comment texts.
            return getApiService().nps(value, orderCode, comment, commentOutlet);
        } else return super.getCall(requestCode);
    }

    @Override
    protected void doOnApiCallSuccess(int requestCode, Response<JsonObject> successResponse) {
        if(requestCode == INDICATOR_CALL_NPS){
            JsonObject response = successResponse.body().getAsJsonObject();
            // Only a success field of 1 counts; any other response leaves the index unchanged, so
            // the same order stays on screen.
            if (response.has("success") && response.get("success").getAsInt() == 1) {
                if (response.has("success")) {
                    // Checked per submitted order and never reset, so one top score on any order,
                    // with the store flag set, ends the flow in ShareActivity.
                    if (value == 10 && hasRatedPlaystore) {
                        showShareOnSuccess = true;
                    }

                    // With three orders totalNps is 3: successes at indexes 0 and 1 advance to the
                    // next order, and the success at index 2 opens the closing dialog.
                    if (satuanNps < totalNps-1) {
                        new MessageHelper(this)
                                .setMessage("Terima kasih. Review Anda telah kami terima. Silakan berikan review Anda untuk transaksi lain.")
                                .show();
                        satuanNps++;
                        changeText(satuanNps);
                    } else {
                        // The dialog can be neither cancelled nor dismissed by an outside touch,
                        // so its Ok button is the only way on.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NpsActivity.this);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setOnCancelListener((DialogInterface.OnCancelListener) null);
                        dialogBuilder.setMessage("Terima kasih. Review Anda telah kami terima");
                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the locally stored NPS entries before leaving this
                                // screen.
                                getDbHelper().removeNps();
                                if (showShareOnSuccess) {
                                    Intent shareIntent = new Intent(act(), ShareActivity.class);
                                    // Only the first order of the list goes to the share screen,
                                    // whichever orders were rated.
                                    if (npsList.size() > 0 && npsList.get(0) != null) {
                                        shareIntent.putExtra("EXTRA_NPS_TO_PASS", npsList.get(0));
                                    }
                                    if (getIntentExtra(EXTRA_SHARE_PREFIX, String.class)) {
                                        shareIntent.putExtra(EXTRA_SHARE_PREFIX, getIntent().getStringExtra(EXTRA_SHARE_PREFIX));
                                    }
                                    if (getIntentExtra(EXTRA_SHARE_OPTIONS, String.class)) {
                                        shareIntent.putExtra(EXTRA_SHARE_OPTIONS, getIntent().getStringExtra(EXTRA_SHARE_OPTIONS));
                                    }
                                    if (getIntentExtra(EXTRA_SHARE_SUFFIX, String.class)) {
                                        shareIntent.putExtra(EXTRA_SHARE_SUFFIX, getIntent().getStringExtra(EXTRA_SHARE_SUFFIX));
                                    }
                                    startActivity(shareIntent);
                                } else {
                                    toRateProduct();
                                }
                                // Closes this screen after starting the next; a caller that used
                                // startActivityForResult then gets its result and closes too.
                                finish();
                            }
                        });
                        Dialog dialog1 = dialogBuilder.create();
                        dialog1.setCanceledOnTouchOutside(false);
                        dialog1.show();
                    }
                }
            }
        } else super.doOnApiCallSuccess(requestCode, successResponse);
    }

    /**
     * Resets the stars to five, empties both comment boxes and shows the order code and outlet of
     * entry x; the list is reloaded from the launching intent each time, and if it is null the
     * previous orderCode and outletName stay.
     */
    public void changeText(int x){
        ratingBar.setRating(5f);
        commentInput.setText("");
        commentOutletInput.setText("");
        npsList = getIntent().getParcelableArrayListExtra(EXTRA_NPS);
        if (npsList != null) {
            orderCode = npsList.get(x).getOrderCode();
            outletName = npsList.get(x).getOutletName();
        }
        title.setText("Nilai layanan untuk kode order " + orderCode + "\n (Pelayanan Apotek " + outletName +" )");
        questionOutlet.setText("> Pelayanan Apotek "+ outletName);
    }

    /**
     * Hands the first order to the product rating pop-up.
     */
    private void toRateProduct() {
        Intent intent = new Intent(this, RateProductPopUpActivity.class);
        intent.putExtra(EXTRA_NPS, npsList.get(0));
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
