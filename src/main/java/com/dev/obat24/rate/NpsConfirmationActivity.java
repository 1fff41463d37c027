/*
 * Asks the customer whether the products of one order have been received or collected, listing
 * them in a RecyclerView. Either answer posts the choice with the order code through getCall;
 * "sudah" then opens NpsActivity for that single order with the flag and share texts parsed from
 * additionalData, and "belum" just closes. The response field carries the answer from the button
 * handler to getCall, so it is set before initApiCall. Failures of that post are swallowed, and
 * this screen closes when NpsActivity returns.
 */
package com.dev.obat24.rate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LinkUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class NpsConfirmationActivity extends ApiSupportedActivity {
    public static final String EXTRA_NPS = "EXTRA_NPS";

    /**
     * Request code for NpsActivity; onActivityResult finishes this screen when it comes back.
     */
    final int INDICATOR_INTENT_NPS = 9;
    /**
     * Request code for the confirmation post.
     */
    final int INDICATOR_POST = 1;

    Nps nps;

    TextView textViewHeader;
    TextView textViewName;

    RecyclerView recyclerView;

    Button buttonSudah;
    Button buttonBelum;

    /**
     * Answer, "sudah" or "belum", for getCall to send.
     */
    String response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nps_confirmation_activity);

        nps = getIntent().getParcelableExtra(EXTRA_NPS);
        // The adapter needs the product list, so an order without one closes the screen instead of
        // showing it.
        if (nps == null || nps.productList == null) {
            finish();
        } else {
            textViewName = (TextView) findViewById(R.id.textViewName);
            textViewHeader = (TextView) findViewById(R.id.textViewHeader);
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            buttonSudah = (Button) findViewById(R.id.buttonSudah);
            buttonBelum = (Button) findViewById(R.id.buttonBelum);
            String headerText;
            // A pickup-at-pharmacy shipping method, matched case-insensitively, asks whether goods
            // were collected; any other or missing method asks whether they were received.
            if (nps.shippingMethod != null && nps.shippingMethod.equalsIgnoreCase("AMBIL DI APOTEK")) {
                headerText = "Apakah produk berikut sudah diambil?";
            } else {
                headerText = "Apakah produk berikut sudah diterima?";
            }
            textViewHeader.setText(headerText);
            NpsConfirmationRecyclerAdapter recyclerAdapter = new NpsConfirmationRecyclerAdapter(
                    NpsConfirmationActivity.this,
                    nps.productList
            );
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(recyclerAdapter);


            // Default greeting, replaced by one with the full name only when a logged-in account
            // has a non-empty name.
            textViewName.setText("Hai");
            Account account = getDbHelper().getLoggedinAccount();
            if (account != null && account.getFullName() != null && !account.getFullName().isEmpty()) {
                textViewName.setText("Hai, " + account.getFullName());
            }

            buttonSudah.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    response = "sudah";
                    // The post is started before the next screen opens; its result is not waited
                    // for.
                    initApiCall(INDICATOR_POST);
                    // NpsActivity reads an ArrayList of Nps, so the single order is wrapped in a
                    // one-element list.
                    List<Nps> npsList = new ArrayList<Nps>();
                    npsList.add(nps);
                    Intent intent = new Intent(act(), NpsActivity.class);
                    intent.putParcelableArrayListExtra(NpsActivity.EXTRA_NPS,
                            new ArrayList<Nps>(npsList)
                    );
                    Nps.AdditionalData additionalData;
                    String extraString = nps.additionalData;
                    // Gson returns null for a null string; each flag or text is forwarded only
                    // when present, and a missing hasRatedOnStore keeps NpsActivity off the share
                    // path.
                    additionalData = AppUtils.getInstance().gsonFormatter().fromJson(extraString, Nps.AdditionalData.class);
                    // hasRatedOnStore is a Boolean object, unboxed only after the null checks.
                    if (additionalData != null && additionalData.hasRatedOnStore != null && additionalData.hasRatedOnStore) {
                        intent.putExtra(NpsActivity.EXTRA_HAS_RATED_ON_STORE, true);
                    }
                    if (additionalData != null && additionalData.sharePrefix != null) {
                        intent.putExtra(NpsActivity.EXTRA_SHARE_PREFIX, additionalData.sharePrefix);
                    }
                    if (additionalData != null && additionalData.shareSuffix != null) {
                        intent.putExtra(NpsActivity.EXTRA_SHARE_SUFFIX, additionalData.shareSuffix);
                    }
                    if (additionalData != null && additionalData.shareOptions != null) {
                        intent.putExtra(NpsActivity.EXTRA_SHARE_OPTIONS, additionalData.shareOptions);
                    }
                    startActivityForResult(intent, INDICATOR_INTENT_NPS);
                }
            });

            buttonBelum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    response = "belum";
                    initApiCall(INDICATOR_POST);
                    finish();
                }
            });
        }
    }

    @Override
    protected Call<JsonObject> getCall(int requestCode) {
        if (requestCode == INDICATOR_POST) {
            Account account = getDbHelper().getLoggedinAccount();
            // Sends the account ID, or 1 when no account is logged in, with the order code and the
            // stored answer.
            return getApiService().npsConfirmation((account != null ? account.getID() : 1), nps.getOrderCode(), response);
        } else return super.getCall(requestCode);
    }

    @Override
    protected void doOnApiCallFail(int requestCode, String message) {
        // A failed confirmation post is ignored silently; other request codes get the default
        // failure handling.
        if(requestCode != INDICATOR_POST) {
            super.doOnApiCallFail(requestCode, message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes once NpsActivity returns, whatever its result, so the question is not shown
        // again.
        if (requestCode == INDICATOR_INTENT_NPS) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Binds each product of the order to a row with name, quantity and image.
     */
    class NpsConfirmationRecyclerAdapter extends RecyclerView.Adapter<NpsConfirmationRecyclerAdapter.NpsConfirmationViewHolder> {
        List<Product> products;
        NpsConfirmationActivity activity;

        NpsConfirmationRecyclerAdapter(NpsConfirmationActivity activity, List<Product> products) {
            this.activity = activity;
            this.products = products;
        }

        @Override
        public NpsConfirmationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nps_confirmation_product_recycler, parent, false);
            return new NpsConfirmationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NpsConfirmationViewHolder holder, int position) {
            // Guards against a position outside the list.
            if (position >= 0 && position < products.size()) {
                Product product = products.get(position);
                holder.textViewName.setText(product.getName());
                // Shows the product's max quantity formatted with the app locale, for example "x
                // 3".
                holder.textViewQty.setText("x " + String.format(AppUtils.getInstance().getLocale(), "%d", product.getMaxQty()));
                String urlImage = "";
                // A null image name leaves the URL empty, which shows the no-image drawable
                // without starting a load.
                if (product.getImage() != null) {
                    urlImage = LinkUtil.getInstance().getImageProductBaseUrl() + product.getImage();
                }
                if (!urlImage.isEmpty() && !urlImage.equals("null")) {
                    // Glide caches the image on disk, shows a placeholder while loading and the
                    // no-image drawable if loading fails.
                    Glide.with(activity)
                            .load(urlImage)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.product_placeholder)
                            .error(R.drawable.noimage))
                            .into(holder.imageView);
                } else holder.imageView.setImageResource(R.drawable.noimage);
            }
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        class NpsConfirmationViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            TextView textViewName;
            TextView textViewQty;

            NpsConfirmationViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                textViewName = (TextView) itemView.findViewById(R.id.textViewName);
                textViewQty = (TextView) itemView.findViewById(R.id.textViewQty);
            }
        }
    }
}
