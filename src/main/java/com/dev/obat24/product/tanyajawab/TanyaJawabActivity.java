/*
 * Loads the questions and answers for one product from the API and shows them, with the answers
 * joined under each question. Asking and answering both go through openAdd. A guest is sent to
 * login first; the wanted action waits in pendingType and pendingQuestion and runs again when
 * login returns RESULT_OK. A RESULT_OK from the add screen starts the load call again, which
 * rebuilds the list from the new response. The adapter reads the activity's questions list and
 * header formatting directly.
 */
package com.dev.obat24.product.tanyajawab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.StringStyleBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The questions about one product, each with its answers. A logged-in user can ask a new
 * question or answer one (TanyaJawabAddActivity); without a login the user logs in first. The
 * list reloads after a question or answer was sent.
 */
public class TanyaJawabActivity extends ApiSupportedActivity {
    public static final String EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID";
    public static final String EXTRA_PRODUCT_NAME = "EXTRA_PRODUCT_NAME";
    public static final String EXTRA_PRODUCT_PRICE = "EXTRA_PRODUCT_PRICE";
    public static final String EXTRA_PRODUCT_IMAGE_URL = "EXTRA_PRODUCT_IMAGE_URL";

    /**
     * API call indicators and request codes are separate numbering spaces, so the load call and
     * the add request can both use 1.
     */
    private static final int INDICATOR_CALL_LOAD = 1;
    private static final int INDICATOR_INTENT_ADD = 1;
    private static final int INDICATOR_INTENT_LOGIN = 2;

    /**
     * The id from the intent; a missing extra gives -1, which closes the screen.
     */
    Integer productId;
    String productName, productPrice, productImageUrl;
    /**
     * What to open after a login: "PERTANYAAN", or "JAWABAN" for pendingQuestion.
     */
    String pendingType;
    /**
     * The question to answer after login; null when the waiting action is a new question.
     */
    JsonObject pendingQuestion;

    View layoutLoading, layoutMain, layoutEmpty;
    RecyclerView recyclerView;
    /**
     * Raw question objects from the last load, read by position in the adapter.
     */
    List<JsonObject> questions = new ArrayList<>();
    TanyaJawabAdapter adapter;

    @Override
    public String getTag() {
        return "TanyaJawabActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tanya_jawab_activity);

        productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
        // Without a valid product id the load call cannot be built, so the screen closes before
        // any view setup.
        if (productId < 0) {
            finish();
            return;
        }
        productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
        productPrice = getIntent().getStringExtra(EXTRA_PRODUCT_PRICE);
        productImageUrl = getIntent().getStringExtra(EXTRA_PRODUCT_IMAGE_URL);
        DebugUtils.getInstance().v("onCreate: TanyaJawabActivity: " + productId);

        initToolbar((Toolbar) findViewById(R.id.tanya_jawab_activity_toolbar), getString(R.string.tanya_jawab_title));
        layoutLoading = findViewById(R.id.tanya_jawab_activity_loading_layout);
        layoutMain = findViewById(R.id.tanya_jawab_activity_main_layout);
        layoutEmpty = findViewById(R.id.tanya_jawab_activity_empty);
        recyclerView = (RecyclerView) findViewById(R.id.tanya_jawab_activity_recycler);

        LayoutUtils.getInstance().setText(findViewById(R.id.tanya_jawab_activity_product_name), productName);
        LayoutUtils.getInstance().setText(findViewById(R.id.tanya_jawab_activity_product_price), productPrice);
        ImageView productImage = (ImageView) findViewById(R.id.tanya_jawab_activity_product_image);
        // Glide shows the placeholder while loading and the no-image drawable on failure; with no
        // URL, the no-image drawable is set directly.
        if (productImageUrl != null && !productImageUrl.isEmpty()) {
            Glide.with(this)
                    .load(productImageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.product_placeholder)
                            .error(R.drawable.noimage))
                    .into(productImage);
        } else {
            productImage.setImageResource(R.drawable.noimage);
        }
        // The empty-state text includes the product name.
        LayoutUtils.getInstance().setText(findViewById(R.id.tanya_jawab_activity_empty_text),
                getString(R.string.tanya_jawab_empty_description, productName));

        adapter = new TanyaJawabAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(act()));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.tanya_jawab_activity_button_ask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdd("PERTANYAAN", null);
            }
        });

        // Sets "data" as the required field of the load call and allows it to reload, then starts
        // it.
        setCallRequiredField(INDICATOR_CALL_LOAD, "data");
        setCallAllowReload(INDICATOR_CALL_LOAD, true);
        initApiCall(INDICATOR_CALL_LOAD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the page with the product id in its name, e.g. "Tanya Jawab (12)", on every
        // resume.
        AppUtils.getInstance().addTrackingPage(act(), "Tanya Jawab (" + productId + ")");
    }

    /**
     * Asks (question null) or answers the question; a guest logs in first.
     */
    private void openAdd(String type, JsonObject question) {
        // With no logged-in account, the action is saved and onActivityResult runs it again after
        // a successful login.
        if (getDbHelper().getLoggedinAccount() == null) {
            pendingType = type;
            pendingQuestion = question;
            Intent intent = new Intent(act(), LoginActivity.class);
            intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            startActivityForResult(intent, INDICATOR_INTENT_LOGIN);
            return;
        }
        Intent intent = new Intent(act(), TanyaJawabAddActivity.class);
        intent.putExtra(TanyaJawabAddActivity.EXTRA_TYPE, type);
        // A new question is sent with the product id as EXTRA_ID; an answer uses the question's id
        // and also passes the question text.
        if (question == null) {
            intent.putExtra(TanyaJawabAddActivity.EXTRA_ID, productId);
        } else {
            intent.putExtra(TanyaJawabAddActivity.EXTRA_ID, question.get("id").getAsInt());
            intent.putExtra(TanyaJawabAddActivity.EXTRA_QUESTION_TEXT, question.get("text").getAsString());
        }
        // The product name, price and image URL go on under the same extra keys this screen reads.
        intent.putExtra(EXTRA_PRODUCT_NAME, productName);
        intent.putExtra(EXTRA_PRODUCT_PRICE, productPrice);
        intent.putExtra(EXTRA_PRODUCT_IMAGE_URL, productImageUrl);
        startActivityForResult(intent, INDICATOR_INTENT_ADD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first for every request code; this screen then handles only its own two
        // codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INDICATOR_INTENT_ADD) {
            // Only a sent question or answer (RESULT_OK) reloads; a cancelled add leaves the list
            // as it is.
            if (resultCode == RESULT_OK) initApiCall(INDICATOR_CALL_LOAD);
        } else if (requestCode == INDICATOR_INTENT_LOGIN) {
            if (resultCode == RESULT_OK) {
                // Runs the saved action again, and openAdd checks the account once more before it
                // opens the add screen.
                openAdd(pendingType, pendingQuestion);
            } else {
                // A login that returns anything but RESULT_OK only shows a short notice.
                Toast.makeText(this, getString(R.string.need_login), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_LOAD) {
            Account account = getDbHelper().getLoggedinAccount();
            // A guest's load passes null as the username.
            return getApiService().getTanyaJawab(productId, account != null ? account.getUsername() : null);
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_LOAD) {
            // "data": [{"id", "user", "date", "text", "jawaban": [{"user", "date", "text"}]}]
            questions.clear();
            // The list is cleared and refilled from "data" on every load, so a reload adds no
            // duplicate entries; every element must be a JSON object.
            JsonArray data = response.body().get("data").getAsJsonArray();
            for (JsonElement element : data) {
                questions.add(element.getAsJsonObject());
            }
            adapter.notifyDataSetChanged();
            // An empty array shows the empty layout instead of the list; the loading layout gives
            // way to the main one in both cases.
            LayoutUtils.getInstance().setVisibility(layoutEmpty, questions.isEmpty());
            LayoutUtils.getInstance().setVisibility(recyclerView, !questions.isEmpty());
            LayoutUtils.getInstance().setVisibility(layoutLoading, false);
            LayoutUtils.getInstance().setVisibility(layoutMain, true);
        } else super.doOnApiCallSuccess(indicator, response);
    }

    /**
     * "user - date" with the name in bold, as on the product detail screen.
     */
    private SpannableStringBuilder header(JsonObject item) {
        // The item must have "user" and "date"; displayDate reformats the date with the pattern "d
        // MMM yyy  HH:mm".
        return new StringStyleBuilder()
                .addBold(item.get("user").getAsString())
                .addColored(" - " + AppUtils.getInstance().displayDate(item.get("date").getAsString(), "d MMM yyy  HH:mm"),
                        ContextCompat.getColor(this, R.color.colorPrimaryGrayDarkened))
                .get();
    }

    /**
     * Adapter over the activity's questions list; it uses header() and openAdd from the enclosing
     * activity.
     */
    class TanyaJawabAdapter extends RecyclerView.Adapter<TanyaJawabAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView userText, questionText, answerText;
            Button answerButton;

            ViewHolder(View v) {
                super(v);
                userText = (TextView) v.findViewById(R.id.tanya_jawab_recycler_user);
                questionText = (TextView) v.findViewById(R.id.tanya_jawab_recycler_question);
                answerText = (TextView) v.findViewById(R.id.tanya_jawab_recycler_answer);
                answerButton = (Button) v.findViewById(R.id.tanya_jawab_recycler_button_answer);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tanya_jawab_recycler, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Final so that the click listener opens an answer to this row's question.
            final JsonObject question = questions.get(position);
            holder.userText.setText(header(question));
            LayoutUtils.getInstance().setHtmlText(holder.questionText, question.get("text").getAsString());

            // Each answer is a "user - date" line followed by its text, one blank line apart.
            SpannableStringBuilder answers = new SpannableStringBuilder();
            // Answers are read only when DataUtils accepts the "jawaban" field.
            if (DataUtils.getInstance().isValid(question, "jawaban")) {
                for (JsonElement element : question.get("jawaban").getAsJsonArray()) {
                    JsonObject answer = element.getAsJsonObject();
                    // Example: two answers give "A - date", its text, a blank line, then "B -
                    // date" and its text; no separator comes before the first answer.
                    if (answers.length() > 0) answers.append("\n\n");
                    answers.append(header(answer)).append("\n").append(AppUtils.getInstance().fromHtml(answer.get("text").getAsString()));
                }
            }
            holder.answerText.setText(answers);
            // Hidden when there are no answers, so no empty text block remains.
            LayoutUtils.getInstance().setVisibility(holder.answerText, answers.length() > 0);

            holder.answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAdd("JAWABAN", question);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows questions, which the load refills before it notifies.
            return questions.size();
        }
    }
}
