/*
 * Shows the products from the passed Nps so the user can rate each one, and closes at once if no
 * Nps was passed. After the views are set up, it requests the existing ratings for all listed
 * product ids under API code 71 and stores them in rateMap by product id. Each row's button opens
 * ProductRatingAddActivity with that product and any stored rating, and remembers the id in
 * productIdToChange. When that screen returns RESULT_OK, the entry for that id is updated and the
 * list is redrawn. The adapter reads rateMap on every bind, so a redraw is what changes a row's
 * button label.
 */
package com.dev.obat24.rate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.productrating.ProductRatingAddActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.LinkUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class RateProductPopUpActivity extends ApiSupportedActivity {

    /**
     * Intent key under which the caller must put the parcelable Nps; without it onCreate finishes
     * before building anything.
     */
    public static final String EXTRA_NPS = "EXTRA_NPS";
    /**
     * Request code used for startActivityForResult from every row's button and checked again in
     * onActivityResult.
     */
    public static final int INTENT_TO_PRODUCT_DETAIL = 12;
    RecyclerView recyclerView;
    Button buttonClose;
    /**
     * Id of the product whose rating screen was opened last. The result is matched only by request
     * code, so this field is what ties it back to the right product.
     */
    Integer productIdToChange;

    Nps nps;
    /**
     * Ratings per product id, filled from the API response and from returned results. A missing
     * entry means no rating is known for that product.
     */
    SparseArray<RateData> rateMap = new SparseArray<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rate_product_activity);

        // get from intent: nps
        nps = getIntent().getParcelableExtra(EXTRA_NPS);
        // Without an Nps there is no product list to show, so the screen closes before any views
        // or API call are set up.
        if (nps == null) {
            finish();
            return;
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        buttonClose = (Button) findViewById(R.id.buttonClose);

        RecyclerAdapter adapter = new RecyclerAdapter(this, nps.productList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // load existing ratings of the listed products
        initApiCall(71);
    }

    /**
     * Back presses are ignored, so the screen is left only through the close button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected Call<JsonObject> getCall(int apiCode) {
        if (apiCode == 71) {
            Account account = getDbHelper().getLoggedinAccount();
            // Stays null when no account is logged in and is passed to the request that way.
            Integer accountID = null;
            if (account != null) {
                accountID = account.getID();
            }

            // ids
            StringBuilder builder = new StringBuilder();
            for (Product product : nps.productList) {
                // Adds a comma only once the builder already holds text: ids 5, 8 and 13 give
                // "5,8,13", and an empty list gives an empty string.
                builder.append(builder.toString().equals("") ? "" : ",").append(product.getID());
            }

            return getApiService().getProductRatings(builder.toString(),
                    accountID);
        } else {
            // Codes other than 71 are built by the base class.
            return super.getCall(apiCode);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int apiCode, Response<JsonObject> response) {
        if (apiCode == 71) {
            // The body is parsed only when it has a valid "data" member; otherwise rateMap and the
            // list stay unchanged.
            if (DataUtils.getInstance().isValid(response.body(), "data")) {

                List<RateData> datas = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), new TypeToken<List<RateData>>() {
                }.getType());
                for (RateData data : datas) {
                    // A later entry with the same id replaces an earlier one.
                    rateMap.put(data.id, data);
                }
                // Rows are rebound so their buttons reflect the new entries in rateMap.
                recyclerView.getAdapter().notifyDataSetChanged();

            }
        } else {
            super.doOnApiCallSuccess(apiCode, response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with a result intent changes anything; a cancelled rating screen leaves
        // the map and the close button label as they were.
        if (requestCode == INTENT_TO_PRODUCT_DETAIL) {
            if (resultCode == RESULT_OK) {
                if (data != null) {


                    if (productIdToChange != null) {

                        // A product rated for the first time has no entry yet, so one is created
                        // before its fields are set.
                        if (rateMap.get(productIdToChange) == null) {
                            rateMap.put(productIdToChange, new RateData(productIdToChange));
                        }

                        // The rate falls back to 0 when RESULT_RATE is absent; title and
                        // description become null in that case.
                        rateMap.get(productIdToChange).rate = data.getFloatExtra("RESULT_RATE", 0);
                        rateMap.get(productIdToChange).judul = data.getStringExtra("RESULT_TITLE");
                        rateMap.get(productIdToChange).deskripsi = data.getStringExtra("RESULT_DESCRIPTION");

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    // The close button label changes after any successful result, even if
                    // productIdToChange was null.
                    buttonClose.setText("SELESAI");
                }
            }
        }
    }

    /**
     * One row per product. Ratings are read from the activity's rateMap at bind time rather than
     * copied here.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        RateProductPopUpActivity activity;
        List<Product> products;

        RecyclerAdapter(RateProductPopUpActivity activity, List<Product> products) {
            this.activity = activity;
            this.products = products;

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rate_product_recycler, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Positions outside the list leave the holder untouched.
            if (position < 0 || position >= products.size()) {
                return;
            }

            final Product product = products.get(position);
            // Captured at bind time, so the click listener sends the rating as it was when the row
            // was last bound; notifyDataSetChanged rebinds after each change.
            final RateData rateData = activity.rateMap.get(product.getID());

            holder.textViewName.setText(product.getName());

            // set image
            String imageurl = "";
            // The base URL is added only when the product has an image path; an empty result or
            // the text "null" shows the fallback drawable instead.
            if (product.getImage() != null) {
                imageurl = LinkUtil.getInstance().getImageProductBaseUrl() + product.getImage();
            }

            if (imageurl.isEmpty() || imageurl.equals("null")) {
                holder.imageView.setImageResource(R.drawable.noimage);
            } else {
                // load image
                Glide.with(activity).load(imageurl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).placeholder(R.drawable.product_placeholder).error(R.drawable.noimage)).into(holder.imageView);
            }

            // Recycled holders may still show the rated label, so unrated rows are reset to the
            // label saved from the layout.
            if (rateData != null) {
                holder.buttonRate.setText("Ubah Penilaian");
            } else {
                holder.buttonRate.setText(holder.defaultRateText);
            }
            holder.buttonRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ProductRatingAddActivity.class);
                    intent.putExtra("EXTRA_PRODUCT_ID", product.getID());
                    intent.putExtra("EXTRA_PRODUCT_NAME", product.getName());

                    // Stored values are sent only when a rating exists, so the rating screen can
                    // prefill them.
                    if (rateData != null) {
                        intent.putExtra("EXTRA_USER_RATING", rateData.rate);
                        intent.putExtra("EXTRA_USER_TITLE", rateData.judul);
                        intent.putExtra("EXTRA_USER_DESCRIPTION", rateData.deskripsi);
                    }

                    // Set before starting the rating screen so onActivityResult knows which
                    // product the result belongs to.
                    activity.productIdToChange = product.getID();
                    activity.startActivityForResult(intent, INTENT_TO_PRODUCT_DETAIL);
                }
            });

        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            TextView textViewName;
            Button buttonRate;
            /**
             * Button text as inflated, read before any bind changes it.
             */
            CharSequence defaultRateText;

            ViewHolder(View v) {
                super(v);
                imageView = (ImageView) v.findViewById(R.id.imageView);
                textViewName = (TextView) v.findViewById(R.id.textViewName);
                buttonRate = (Button) v.findViewById(R.id.buttonRate);
                defaultRateText = buttonRate.getText();
            }
        }
    }

    /**
     * A single product's rating as kept in rateMap. The id matches the map key; the other fields
     * come from the API or from the rating screen's result.
     */
    class RateData {

        RateData(Integer id) {
            this.id = id;
        }

        Integer id;
        Float rate;
        String judul;
        String deskripsi;
    }
}
