/*
 * Lists lite search results, one row per Product, showing its name and tag. Tapping a row opens
 * ProductDetailActivity with the product's ID and name as extras. The adapter keeps the list it is
 * given by reference and reads it on every bind.
 */
package com.dev.obat24.product.search;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.objects.Product;

import java.util.List;

public class ProductSearchRecyclerAdapter extends RecyclerView.Adapter<ProductSearchRecyclerAdapter.ProductViewHolder> {

    private List<Product> products;
    private AppCompatActivity activity;

    public ProductSearchRecyclerAdapter(AppCompatActivity activity, List<Product> products) {
        this.activity = activity;
        this.products = products;
    }
    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_search_recycler, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {

        // A position past the end of the list is skipped, so the row keeps whatever it showed
        // before.
        if(position < products.size()) {
            // Declared final so the click listener opens the product bound at this moment, even
            // after the holder is recycled and rebound.
            final Product product = products.get(position);
            holder.mainText.setText(product.getName());
            holder.subText.setText(product.getTag());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent productDetailIntent = new Intent(activity, ProductDetailActivity.class);
                    productDetailIntent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", product.getID());
                    productDetailIntent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", product.getName());
                    activity.startActivity(productDetailIntent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Looks up the name and tag views once when the holder is created, so binding only sets text.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView mainText;
        public TextView subText;

        public ProductViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.mainText = (TextView) itemView.findViewById(R.id.product_search_recycler_maintext);
            this.subText = (TextView) itemView.findViewById(R.id.product_search_recycler_subtext);
        }
    }
}
