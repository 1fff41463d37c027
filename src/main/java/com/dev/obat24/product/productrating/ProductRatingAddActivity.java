/*
 * Form for writing or editing the signed-in user's review of one product. onCreate reads the
 * product and any earlier review from the intent and closes at once without a valid product id or
 * a logged-in account. It then pre-fills the form and wires the send button, which starts request
 * 71 only when the title and description are not blank. getCall builds the submit from the form's
 * current contents; doOnApiCallSuccess returns the sent values with RESULT_OK and closes after the
 * user confirms the message.
 */
package com.dev.obat24.product.productrating;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class ProductRatingAddActivity extends ApiSupportedActivity {

    public static final String EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID";
    public static final String EXTRA_PRODUCT_NAME = "EXTRA_PRODUCT_NAME";
    public static final String EXTRA_USER_RATING = "EXTRA_USER_RATING";
    public static final String EXTRA_USER_TITLE = "EXTRA_USER_TITLE";
    public static final String EXTRA_USER_DESCRIPTION = "EXTRA_USER_DESCRIPTION";

    /**
     * Keys for the submitted rate, title and description that doOnApiCallSuccess places on the
     * result intent.
     */
    public static final String RESULT_RATE = "RESULT_RATE";
    public static final String RESULT_TITLE = "RESULT_TITLE";
    public static final String RESULT_DESCRIPTION = "RESULT_DESCRIPTION";

    Integer productId;
    String productName, userTitle, userDescription;
    Float userRating;

    RatingBar ratingBar;
    TextView txtProductTitle;
    EditText editTextTitle, editTextDescription;

    Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_rating_add_activity);
        // Leaving without sending returns a cancelled result, so the review list does not reload.
        setResult(RESULT_CANCELED);

        productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
        productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
        // With no earlier rating passed in, the form starts at 5 stars.
        userRating = getIntent().getFloatExtra(EXTRA_USER_RATING, 5);
        userTitle = getIntent().getStringExtra(EXTRA_USER_TITLE);
        userDescription = getIntent().getStringExtra(EXTRA_USER_DESCRIPTION);

        account = getDbHelper().getLoggedinAccount();

        // Both a non-negative product id and a logged-in account are required, because getCall
        // sends account.getID() with the review.
        if (productId < 0 || account == null) {
            onBackPressed();
        } else {
            initToolbar((Toolbar) findViewById(R.id.toolbar), "Ulasan Anda");
            txtProductTitle = (TextView) findViewById(R.id.text_product_title);
            editTextTitle = (EditText) findViewById(R.id.edittext_title);
            editTextDescription = (EditText) findViewById(R.id.edittext_comment);
            ratingBar = (RatingBar) findViewById(R.id.product_rating_add_rating_bar);

            // From API 24 the fromHtml overload with flags is used, and the single-argument form
            // below that. The "[produk]" placeholder in the string resource is replaced by the
            // product name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LayoutUtils.getInstance().setText(txtProductTitle, Html.fromHtml(getString(R.string.product_rating_add_title).replace("[produk]",
                        productName), 0));
            } else {
                LayoutUtils.getInstance().setText(txtProductTitle,
                        Html.fromHtml(getString(R.string.product_rating_add_title).replace("[produk]", productName)));
            }

            if (userTitle != null) {
                editTextTitle.setText(userTitle);
            }

            if (userDescription != null) {
                editTextDescription.setText(userDescription);
            }

            ratingBar.setRating(userRating);

            findViewById(R.id.button_kirim).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String judul = editTextTitle.getText().toString();
                    String deskripsi = editTextDescription.getText().toString();

                    // All whitespace is stripped before the emptiness check, so "   " counts as
                    // empty. The title is checked first, so only one message shows at a time.
                    if (judul.replaceAll("\\s+", "").isEmpty()) {
                        new MessageHelper(act()).setMessage("Judul harus diisi").show();
                    } else if (deskripsi.replaceAll("\\s+", "").isEmpty()) {
                        new MessageHelper(act()).setMessage("Ulasan harus diisi").show();
                    } else {
                        setProgressDialog(71, getString(R.string.tanyajawab_add_loading));
                        initApiCall(71);
                    }
                }
            });
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> apiCall;

        if (indicator == 71) {
            // The fields are read again when the request is built, not taken from the strings
            // validated in the click handler.
            String title = editTextTitle.getText().toString();
            String deskripsi = editTextDescription.getText().toString();
            // The star value is rounded to a whole number for the API; for example, 3.5 becomes 4,
            // since Math.round on a float rounds half up.
            apiCall = getApiService().addProductRating(productId, account.getID(), Math.round(ratingBar.getRating()),
                    title, deskripsi);
        } else {
            apiCall = super.getCall(indicator);
        }

        return apiCall;
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == 71) {
            // The results go onto this screen's launching intent, which is then reused as the
            // result data. RESULT_RATE keeps the unrounded float from the bar.
            getIntent().putExtra(RESULT_RATE, ratingBar.getRating());
            getIntent().putExtra(RESULT_TITLE, editTextTitle.getText().toString());
            getIntent().putExtra(RESULT_DESCRIPTION, editTextDescription.getText().toString());
            setResult(RESULT_OK, getIntent());

            new MessageHelper(this).setMessage("Ulasan Anda telah kami terima. Terima kasih atas partisipasi Anda.")
                    .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The screen closes only once the user taps OK on the thank-you
                            // message.
                            onBackPressed();
                        }
                    }).show();
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
