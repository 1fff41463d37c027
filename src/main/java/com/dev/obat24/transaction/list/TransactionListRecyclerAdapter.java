/*
 * Binds a list of orders into RecyclerView rows, each showing an image, the shipping method name,
 * order code, date, total, status and an optional receipt number. onBindViewHolder looks up the
 * shipping method through the activity's database helper and loads images with Glide. Because row
 * views are recycled, each bind sets both the shown and hidden state of the optional views. The
 * detail button puts the row's transaction in the Holder singleton before starting one of two
 * detail screens for a result with the same request code.
 */
package com.dev.obat24.transaction.list;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.dev.obat24.transaction.detail.TransactionDetailResepActivity;

import java.util.ArrayList;

public class TransactionListRecyclerAdapter extends RecyclerView.Adapter<TransactionListRecyclerAdapter.TransactionViewHolder> {

    /**
     * The activity serves as the Glide context, the database source for shipping methods and the
     * launcher of the detail screens; the list reference is stored as given and getItemCount reads
     * its size on every call.
     */
    private BaseActivity activity;
    private ArrayList<Transaction> transactions;

    public TransactionListRecyclerAdapter(BaseActivity activity, ArrayList<Transaction> transactions) {
        this.activity = activity;
        this.transactions = transactions;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list_recycler, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        final Transaction transaction = transactions.get(position);
        // The lookup can return null, for example for a code missing from the local table; the
        // shipping text then falls back to the raw method code.
        ShippingMethod shippingMethod = activity.getDbHelper().getShippingMethod(transaction.getShippingMethod());

        // Only the first product is used, cast to Cart; an empty product list, a null or empty
        // image or the literal text "null" all give null. For example, an image value of "a.jpg"
        // becomes the product image base URL followed by "a.jpg".
        String imageUrl = transaction.getProductList().size() > 0
                && ((Cart) transaction.getProductList().get(0)).getImage() != null
                && !((Cart) transaction.getProductList().get(0)).getImage().isEmpty()
                && !((Cart) transaction.getProductList().get(0)).getImage().equals("null")? ((Cart) transaction.getProductList().get(0)).getImage() : null;
        if (imageUrl != null) {
            imageUrl =  LinkUtil.getInstance().getImageProductBaseUrl() + imageUrl;
            // The placeholder shows while loading and the noimage drawable shows if the load
            // fails.
            Glide.with(activity)
                    .load(imageUrl)
                    .apply(RequestOptions.placeholderOf(R.drawable.product_placeholder)
                    .error(R.drawable.noimage))
                    .into(holder.imageView);
        } else {
            // Setting the drawable explicitly stops a recycled row from keeping the previous
            // order's image.
            holder.imageView.setImageResource(R.drawable.noimage);
        }

        holder.shippingText.setText(shippingMethod != null ? shippingMethod.getName() : transaction.getShippingMethod());

        holder.codeText.setText("#" + transaction.getOrderCode());
        holder.dateText.setText(transaction.getDateString(true));
        holder.totalText.setText(transaction.getTotalStringAlterZeroToGratis());
        holder.statusText.setText(transaction.getCartStatus(activity));
        // The receipt label and value are shown together only when the number is non-null; an
        // empty string still shows both.
        if (transaction.getNoResi() != null) {
            holder.noResiTitleText.setVisibility(View.VISIBLE);
            holder.noResiText.setVisibility(View.VISIBLE);
            holder.noResiText.setText(transaction.getNoResi());
        } else {
            holder.noResiTitleText.setVisibility(View.GONE);
            holder.noResiText.setVisibility(View.GONE);
        }
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screens receive the transaction through this singleton, not through
                // an intent extra, so it has to be set before the activity starts.
                Holder.getInstance().setTransaction(transaction);
                // A value of 0 opens the regular detail screen and any other value opens the
                // prescription detail screen, while the layout branch below treats only 1 as a
                // prescription.
                if(transaction.isRequestResep == 0){
                    activity.startActivityForResult(new Intent(activity, TransactionDetailActivity.class), MenuActivity.INDICATOR_INTENT_TRANSACTION_DETAIL);

                } else {
                    activity.startActivityForResult(new Intent(activity, TransactionDetailResepActivity.class), MenuActivity.INDICATOR_INTENT_TRANSACTION_DETAIL);
                }
            }
        });

        // Prescription rows hide the code and total and load urlImageResep into the same
        // ImageView, replacing the product image requested above.
        if(transaction.isRequestResep == 1){
            holder.codeText.setVisibility(View.GONE);
            holder.totalText.setVisibility(View.GONE);


            Glide.with(activity)
                    .load(transaction.urlImageResep)
                    .apply(RequestOptions.placeholderOf(R.drawable.product_placeholder)
                    .error(R.drawable.noimage)
                    .dontAnimate())
                    .into(holder.imageView);
        } else {
            // recycled holders may still have these hidden from a prescription item
            holder.codeText.setVisibility(View.VISIBLE);
            holder.totalText.setVisibility(View.VISIBLE);
        }



    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Looks up every child view once per inflated row so binding does no findViewById calls; its
     * itemView field refers to the same view as the superclass field.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView imageView;
        public TextView shippingText;
        public TextView codeText;
        public TextView dateText;
        public TextView statusText;
        public TextView noResiTitleText;
        public TextView noResiText;
        public TextView totalText;
        public Button detailButton;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.transaction_list_recycler_image);
            shippingText = itemView.findViewById(R.id.transaction_list_recycler_shipping);
            codeText = itemView.findViewById(R.id.transaction_list_recycler_code);
            dateText = itemView.findViewById(R.id.transaction_list_recycler_date);
            statusText = itemView.findViewById(R.id.transaction_list_recycler_status);
            noResiTitleText = itemView.findViewById(R.id.transaction_list_recycler_no_resi_title);
            noResiText = itemView.findViewById(R.id.transaction_list_recycler_no_resi);
            totalText = itemView.findViewById(R.id.transaction_list_recycler_total);
            detailButton = itemView.findViewById(R.id.transaction_list_recycler_button_detail);
        }

    }
}
