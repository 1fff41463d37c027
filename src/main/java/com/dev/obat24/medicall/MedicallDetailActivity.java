/*
 * Shows one Medicall order that the caller passes in through the Intent: doctor, status, fee
 * breakdown, verification code, and HTML detail popups. It also lets the user refresh, confirm or
 * cancel the order. The screen only opens when the config param INAPP_MEDICALL_ACTIVE is "1".
 * Every network request goes through initApiCall with one of three indicator ints. getCall turns
 * that indicator into a Retrofit call, and the doOnApiCall success or fail overrides branch on the
 * same indicator. All of them read and update the shared medicallOrder field, and displayData
 * redraws the views from it.
 */
package com.dev.obat24.medicall;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Relies on ApiSupportedActivity for the progress dialog, the API service and the indicator-keyed
 * callbacks that are overridden below.
 */
public class MedicallDetailActivity extends ApiSupportedActivity {
    /**
     * Key of the Parcelable MedicallOrder extra; when it is absent, onCreate closes the screen.
     */
    public static String EXTRA_MEDICALL_ORDER = "EXTRA_MEDICALL_ORDER";

    /**
     * These values only need to differ from each other and from any indicator the base class
     * handles, because each callback branches on them with ==.
     */
    int INDICATOR_GET_DATA = 104;
    int INDICATOR_POST_CONFIRM = 102;
    int INDICATOR_POST_CANCEL = 103;

    SwipeRefreshLayout swipeLayout;

    /**
     * Set from the Intent, replaced by the first order of a successful refresh, and changed in
     * place after confirm or cancel succeeds.
     */
    MedicallOrder medicallOrder;

    TextView textViewStatus;
    TextView textViewNoteCheckEmail;

    /**
     * The popup layout holds webView, which renders the medication or procedure HTML;
     * onBackPressed and the close button hide it again.
     */
    View layoutPopup;
    WebView webView;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicall_detail_activity);

        // The "" default means a missing param counts the same as a disabled feature.
        String inAppMedicallActive = getDbHelper().getConfigParam("INAPP_MEDICALL_ACTIVE", "");
        if(!inAppMedicallActive.equals("1")) {
            // Leaves before any view or field is bound, so the rest of the class must not run for
            // this instance.
            onBackPressed();
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            initToolbar(toolbar, "Detail Pesanan");

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
            textViewStatus = (TextView) findViewById(R.id.textViewStatus);
            textViewNoteCheckEmail = (TextView) findViewById(R.id.textview_note_check_email);

            layoutPopup = findViewById(R.id.layoutPopup);
            webView = (WebView) findViewById(R.id.webView);

            // Without an order there is no transaction id for the API calls, so the screen closes.
            medicallOrder = getIntent().getParcelableExtra(EXTRA_MEDICALL_ORDER);
            if(medicallOrder != null) {
                displayData();

                // A pull shows the progress dialog and refetches the order by its transaction id;
                // the spinner is stopped in the GET success branch.
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        setProgressDialog(INDICATOR_GET_DATA, getString(R.string.loading_title));
                        initApiCall(INDICATOR_GET_DATA);
                    }
                });
            } else {
                onBackPressed();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void displayData() {
        // Removes the title words wherever they appear, trims, and takes the first character. For
        // example, "Dr. Budi" becomes "Budi", so the placeholder shows "B".
        if(medicallOrder.doctorName != null && !medicallOrder.doctorName.isEmpty()) {
            char initialLetter = medicallOrder.doctorName
                    .replace("Dokter", "")
                    .replace("Dr.", "")
                    .replace("dr.", "")
                    .replace("Doktor", "")
                    .replace("Doctor", "")
                    .trim()
                    .charAt(0);

            ((TextView) findViewById(R.id.textViewPlaceholder)).setText(String.valueOf(initialLetter));
            ((TextView) findViewById(R.id.textViewDoctorName)).setText(medicallOrder.doctorName);
        }

        // Disk-caches both the source and the resized image, and shows a transparent drawable
        // while loading or on error, so the letter placeholder stays visible underneath.
        if(medicallOrder.doctorImageUrl != null && !medicallOrder.doctorImageUrl.isEmpty()) {
            Glide.with(this)
                    .load(medicallOrder.doctorImageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.transparent)
                    .error(R.drawable.transparent))
                    .into((ImageView) findViewById(R.id.imageView));
        }

        // displayData runs again after each refresh, so the note is hidden first and shown again
        // only when the new status matches.
        LayoutUtils.getInstance().setVisibility(textViewNoteCheckEmail, false);

        if(medicallOrder.statusText != null) {
            textViewStatus.setText(medicallOrder.statusText);

            // Lowercasing the status makes the comparison with the lowercase literal
            // case-insensitive.
            if(medicallOrder.statusText.toLowerCase().equals("invoice telah dikirim oleh dokter")) {
                LayoutUtils.getInstance().setVisibility(textViewNoteCheckEmail, true);
            }
        } else {
            textViewStatus.setText("-");
        }

        // A null value skips the setText, so after a refresh the view keeps whatever text it had
        // before.
        if(medicallOrder.doctorIdiNo != null) {
            ((TextView) findViewById(R.id.textViewNoIdi)).setText(medicallOrder.doctorIdiNo);
        }

        if(medicallOrder.doctorQualification != null) {
            ((TextView) findViewById(R.id.textViewKualifikasi)).setText(medicallOrder.doctorQualification);
        }

        // Each fee row's visibility follows whether its amount is non-null, so a refresh can also
        // hide a row. Amounts are prefixed with "IDR " and formatted by standardNumberFormat with
        // true.
        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutBasicFee), medicallOrder.basicFee != null);
        if(medicallOrder.basicFee != null) {
            ((TextView) findViewById(R.id.textViewBasicFee)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.basicFee, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutBasicFeeDisc), medicallOrder.basicFeeDisc != null);
        if(medicallOrder.basicFeeDisc != null) {
            ((TextView) findViewById(R.id.textViewBasicFeeDisc)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.basicFeeDisc, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutDistanceFee), medicallOrder.distanceFee != null);
        if(medicallOrder.distanceFee != null) {
            ((TextView) findViewById(R.id.textViewDistanceFee)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.distanceFee, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutDistanceFeeDisc), medicallOrder.distanceFeeDisc != null);
        if(medicallOrder.distanceFeeDisc != null) {
            ((TextView) findViewById(R.id.textViewDistanceFeeDisc)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.distanceFeeDisc, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutProcedureFee), medicallOrder.procedureFee != null);
        if(medicallOrder.procedureFee != null) {
            ((TextView) findViewById(R.id.textViewProcedureFee)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.procedureFee, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutProcedureFeeDisc), medicallOrder.procedureFeeDisc != null);
        if(medicallOrder.procedureFeeDisc != null) {
            ((TextView) findViewById(R.id.textViewProcedureFeeDisc)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.procedureFeeDisc, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutMedicationFee), medicallOrder.medication != null);
        if(medicallOrder.medication != null) {
            ((TextView) findViewById(R.id.textViewMedicationFee)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.medication, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutLabFee), medicallOrder.lab != null);
        if(medicallOrder.lab != null) {
            ((TextView) findViewById(R.id.textViewLabFee)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.lab, true));
        }

        // The total has no row toggle; it is only written when non-null.
        if(medicallOrder.totalFee != null) {
            ((TextView) findViewById(R.id.textViewTotalFee)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.totalFee, true));
        }

        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutTotalDelivery), medicallOrder.totalDelivery != null);
        if(medicallOrder.totalDelivery != null) {
            ((TextView) findViewById(R.id.textViewTotalDelivery)).setText("IDR " + AppUtils.getInstance().standardNumberFormat(medicallOrder.totalDelivery, true));
        }

        // The code row is only ever made visible here, and only for a non-empty code.
        if(medicallOrder.verificationCode != null && !medicallOrder.verificationCode.equals("")) {
            LayoutUtils.getInstance().setText(findViewById(R.id.textViewVerificationCode), medicallOrder.verificationCode);
            LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.layoutVerificationCode), true);
        }

        // This method only makes the button visible; the confirm and cancel success branches hide
        // it. The click handler checks allowConfirm again at click time, against the current
        // medicallOrder.
        if(medicallOrder.allowConfirm) {
            findViewById(R.id.buttonConfirm).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(medicallOrder.allowConfirm) {
                    setProgressDialog(INDICATOR_POST_CONFIRM, getString(R.string.loading_title));
                    initApiCall(INDICATOR_POST_CONFIRM);
                }
            }
        });

        // Same pattern as confirm: visibility is set here, and the flag is checked again on click,
        // so a stale visible button does nothing once allowCancel is false.
        if(medicallOrder.allowCancel) {
            findViewById(R.id.buttonCancel).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(medicallOrder.allowCancel) {
                    setProgressDialog(INDICATOR_POST_CANCEL, getString(R.string.loading_title));
                    initApiCall(INDICATOR_POST_CANCEL);
                }
            }
        });

        // The stored HTML fragment is wrapped in an html/body shell and loaded with a null base
        // URL, then the popup is shown. The listener reads medicallOrder when clicked, so it
        // always shows the latest order.
        if(medicallOrder.medicationDetail != null && !medicallOrder.medicationDetail.isEmpty()) {
            LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewMedicationDetail), true);
            findViewById(R.id.textViewMedicationDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String summary = "<html><body>" + medicallOrder.medicationDetail + "</body></html>";

                    webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
                    LayoutUtils.getInstance().setVisibility(layoutPopup, true);
                }
            });
        }

        // Same popup flow as the medication detail, using procedureDetail.
        if(medicallOrder.procedureDetail != null && !medicallOrder.procedureDetail.isEmpty()) {
            LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewProcedureDetail), true);
            findViewById(R.id.textViewProcedureDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String summary = "<html><body>" + medicallOrder.procedureDetail + "</body></html>";

                    webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
                    LayoutUtils.getInstance().setVisibility(layoutPopup, true);
                }
            });
        }

        // Loads an empty page before hiding, so the previous detail does not flash up the next
        // time the popup opens.
        findViewById(R.id.buttonPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
                LayoutUtils.getInstance().setVisibility(layoutPopup, false);
            }
        });
    }

    /**
     * Every request sends the transaction id of the current order; any unknown indicator goes to
     * the base class.
     */
    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_GET_DATA) {
            return getApiService().getMedicallData(medicallOrder.medicallTransactionId);
        } else if(indicator == INDICATOR_POST_CONFIRM) {
            return getApiService().medicallConfirm(medicallOrder.medicallTransactionId);
        } else if(indicator == INDICATOR_POST_CANCEL) {
            return getApiService().medicallCancel(medicallOrder.medicallTransactionId);
        }
        return super.getCall(indicator);
    }

    /**
     * If loading fails, the screen closes with RESULT_OK and shows the error message as a long
     * toast; other failures use the base handling.
     */
    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        if(indicator == INDICATOR_GET_DATA) {
            setResult(RESULT_OK);
            onBackPressed();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else super.doOnApiCallFail(indicator, message);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        // The spinner is stopped here because a refresh that succeeds stays on this screen.
        if(indicator == INDICATOR_GET_DATA) {
            swipeLayout.setRefreshing(false);

            JsonObject jsonObject = response.body();
            // Parses the "orders" array of the response body with the app's Gson formatter into
            // MedicallOrder objects.
            List<MedicallOrder> orderList = AppUtils.getInstance().gsonFormatter().fromJson(
                   jsonObject.get("orders"),
                    new TypeToken<List<MedicallOrder>>(){}.getType()
            );

            // Only the first order is used. An empty list closes the screen with RESULT_OK so the
            // caller can reload.
            if(orderList.size() >= 1) {
                medicallOrder = orderList.get(0);
                displayData();
            } else {
                setResult(RESULT_OK);
                onBackPressed();
            }
        } else if(indicator == INDICATOR_POST_CONFIRM) {
            // The order is updated locally instead of being refetched. Status "2" and the fixed
            // status text mark it confirmed, and both action flags are cleared so the click
            // handlers do nothing more.
            new MessageHelper(this).setMessage("Konfirmasi pesanan berhasil").show();

            medicallOrder.orderStatus = "2";
            medicallOrder.statusText = "Pesanan telah dikonfirmasi oleh pasien";
            medicallOrder.allowConfirm = false;
            medicallOrder.allowCancel = false;

            textViewStatus.setText(medicallOrder.statusText);
            // INVISIBLE rather than GONE keeps the space the buttons take up in the layout.
            findViewById(R.id.buttonConfirm).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonCancel).setVisibility(View.INVISIBLE);

            // Tells the caller that the order changed.
            setResult(RESULT_OK);
        } else if(indicator == INDICATOR_POST_CANCEL) {
                // Mirrors the confirm branch with status "3" and the cancellation text; it clears
                // the same flags and hides the same buttons.
                new MessageHelper(this).setMessage("Pembatalan pesanan berhasil").show();

                medicallOrder.orderStatus = "3";
                medicallOrder.statusText = "Pesanan dibatalkan oleh pasien";
                medicallOrder.allowConfirm = false;
                medicallOrder.allowCancel = false;

                textViewStatus.setText(medicallOrder.statusText);
                findViewById(R.id.buttonConfirm).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonCancel).setVisibility(View.INVISIBLE);

                setResult(RESULT_OK);
        } else super.doOnApiCallSuccess(indicator, response);
    }

    /**
     * When the detail popup is open, Back closes only the popup; otherwise the activity is left as
     * usual.
     */
    @Override
    public void onBackPressed() {
        // layoutPopup is still unset when the feature is disabled in onCreate
        if(layoutPopup != null && layoutPopup.getVisibility() == View.VISIBLE) {
            LayoutUtils.getInstance().setVisibility(layoutPopup, false);
        } else super.onBackPressed();
    }
}
