/*
 * Collects one question or answer text, posts it to the server and closes once the server accepts
 * it. onCreate checks the extras and the stored account, then fills in the product header, the
 * hint and (for answers) the quoted question, and fills the type, id, account and editText fields
 * that the later callbacks read. The send button runs inputFieldAction, which checks the text,
 * shows a progress dialog and starts the call tagged INDICATOR_CALL_POST. getCall and
 * doOnApiCallSuccess act only on that indicator and hand any other to the base class.
 */
package com.dev.obat24.product.tanyajawab;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Form to ask a question about a product (EXTRA_TYPE "PERTANYAAN", EXTRA_ID the product id) or to
 * answer a question (EXTRA_TYPE "JAWABAN", EXTRA_ID the question id). Needs a logged-in account.
 * RESULT_OK goes back once the server accepted the text, so the caller reloads.
 */
public class TanyaJawabAddActivity extends ApiSupportedActivity {
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_QUESTION_TEXT = "EXTRA_QUESTION_TEXT";
    public static final String TYPE_PERTANYAAN = "PERTANYAAN";
    public static final String TYPE_JAWABAN = "JAWABAN";

    /**
     * The tag for the post request; the progress dialog, getCall and doOnApiCallSuccess all key on
     * this value.
     */
    private static final int INDICATOR_CALL_POST = 1;

    String type;
    int id;
    Account account;
    EditText editText;

    @Override
    public String getTag() {
        return "TanyaJawabAddActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tanya_jawab_add_activity);
        // Set first, so leaving by back or by the early finish below reports a cancel; only
        // doOnApiCallSuccess changes it to RESULT_OK.
        setResult(RESULT_CANCELED);

        type = getIntent().getStringExtra(EXTRA_TYPE);
        // A missing extra gives -1, which the check below rejects; 0 still passes.
        id = getIntent().getIntExtra(EXTRA_ID, -1);
        account = getDbHelper().getLoggedinAccount();
        // A null or unknown type fails both equals calls. Returning here skips the send button's
        // listener, so no post can start.
        if (id < 0 || account == null || !(TYPE_PERTANYAAN.equals(type) || TYPE_JAWABAN.equals(type))) {
            finish();
            return;
        }
        DebugUtils.getInstance().v("onCreate: TanyaJawabAddActivity: " + type + " " + id);
        boolean isAnswer = TYPE_JAWABAN.equals(type);

        initToolbar((Toolbar) findViewById(R.id.tanya_jawab_add_activity_toolbar),
                getString(isAnswer ? R.string.tanya_jawab_add_title_jawaban : R.string.tanya_produk));
        editText = (EditText) findViewById(R.id.tanya_jawab_add_activity_text);
        editText.setHint(isAnswer ? R.string.tanya_jawab_add_hint_jawaban : R.string.tanya_jawab_add_hint_pertanyaan);

        LayoutUtils.getInstance().setText(findViewById(R.id.tanya_jawab_add_activity_product_name),
                getIntent().getStringExtra(TanyaJawabActivity.EXTRA_PRODUCT_NAME));
        LayoutUtils.getInstance().setText(findViewById(R.id.tanya_jawab_add_activity_product_price),
                getIntent().getStringExtra(TanyaJawabActivity.EXTRA_PRODUCT_PRICE));
        String imageUrl = getIntent().getStringExtra(TanyaJawabActivity.EXTRA_PRODUCT_IMAGE_URL);
        ImageView productImage = (ImageView) findViewById(R.id.tanya_jawab_add_activity_product_image);
        // A null or empty URL sets the no-image picture directly; otherwise Glide shows the
        // placeholder while loading and the same no-image picture on error.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Glide.with(this)
                    .load(imageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.product_placeholder)
                            .error(R.drawable.noimage))
                    .into(productImage);
        } else {
            productImage.setImageResource(R.drawable.noimage);
        }

        // Answering shows the question being answered.
        String questionText = getIntent().getStringExtra(EXTRA_QUESTION_TEXT);
        View questionView = findViewById(R.id.tanya_jawab_add_activity_question);
        // The question block appears only when answering and the text extra is present; a question
        // form hides it even if the extra was passed.
        if (isAnswer && questionText != null) {
            LayoutUtils.getInstance().setHtmlText(questionView, questionText);
            LayoutUtils.getInstance().setVisibility(questionView, true);
        } else {
            LayoutUtils.getInstance().setVisibility(questionView, false);
        }

        findViewById(R.id.tanya_jawab_add_activity_button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // Blank text (only spaces or line breaks) is not sent.
        if (editText.getText().toString().replaceAll("\\s+", "").isEmpty()) {
            editText.setError(getString(TYPE_JAWABAN.equals(type) ? R.string.tanya_jawab_add_empty_jawaban : R.string.tanya_jawab_add_empty_pertanyaan));
            editText.requestFocus();
        } else {
            // The dialog is keyed to the same indicator as the call started next.
            setProgressDialog(INDICATOR_CALL_POST, getString(R.string.tanyajawab_add_loading));
            initApiCall(INDICATOR_CALL_POST);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_POST) {
            // The text is read when the call is built and only trimmed, so inner spaces stay: "
            // Is it safe?  " is sent as "Is it safe?".
            return getApiService().postTanyaJawab(type, id, account.getID(), editText.getText().toString().trim());
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_POST) {
            // The result is set before the dialog opens, so the caller gets RESULT_OK however the
            // screen later closes.
            setResult(RESULT_OK);
            new MessageHelper(this)
                    .setMessage(getString(TYPE_JAWABAN.equals(type) ? R.string.tanya_jawab_add_success_jawaban : R.string.tanya_jawab_add_success_pertanyaan))
                    .setDismissable(false)
                    .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else super.doOnApiCallSuccess(indicator, response);
    }
}
