/*
 * Lists a product's details as label and text rows. Each item is a String array: element 0 is
 * shown as plain main text and element 1 is parsed as HTML for the sub text. Both elements must
 * exist, or binding throws ArrayIndexOutOfBoundsException.
 */
package com.dev.obat24.product.detail;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;

import java.util.List;

public class ProductDetailRecyclerAdapter extends RecyclerView.Adapter<ProductDetailRecyclerAdapter.ProductDetailViewHolder> {
    AppCompatActivity activity;
    /**
     * Read on each bind and count, so the list must stay in step with any notify calls.
     */
    List<String[]> items;

    public ProductDetailRecyclerAdapter(AppCompatActivity act, List<String[]> items) {
        this.activity = act;
        this.items = items;
    }

    public static class ProductDetailViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public TextView mainText, subText;

        public ProductDetailViewHolder(View view) {
            super(view);
            itemView = view;

            mainText = (TextView) view.findViewById(R.id.product_detail_recycler_text_main);
            subText = (TextView) view.findViewById(R.id.product_detail_recycler_text_sub);
        }
    }

    @Override
    public ProductDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_detail_recycler, parent, false);

        ProductDetailViewHolder vh = new ProductDetailViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProductDetailViewHolder holder, int position) {
        holder.mainText.setText(items.get(position)[0]);
        // Html.fromHtml turns tags in the value into styled spans; for example, "<b>10 mg</b>"
        // shows as bold "10 mg".
        holder.subText.setText(Html.fromHtml(items.get(position)[1]));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
