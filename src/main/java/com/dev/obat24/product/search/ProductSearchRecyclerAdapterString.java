/*
 * Binds the search history rows owned by ProductSearchActivity, each a String array of {marker,
 * query}. The marker "historyFirst" turns on the heading and the delete-all button for that row.
 * Tapping a row reruns its query in ProductListActivity, started from the activity with request
 * code 0 so the history reloads when that screen returns. The delete buttons call back into the
 * activity, which changes the shared list and notifies this adapter.
 */
package com.dev.obat24.product.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.product.list.ProductListActivity;

import java.util.List;

public class ProductSearchRecyclerAdapterString extends RecyclerView.Adapter<ProductSearchRecyclerAdapterString.ProductViewHolder> {

    /**
     * The same list instance the activity mutates; index 0 of each entry is the marker and index 1
     * is the query text.
     */
    private List<String[]> products;
    private ProductSearchActivity activity;

    public ProductSearchRecyclerAdapterString(ProductSearchActivity activity, List<String[]> products) {
        this.activity = activity;
        this.products = products;
    }
    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_search_recycler_string, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {


        // Rows without the marker hide the title and delete-all views explicitly. Holders are
        // recycled, and a reused holder would otherwise keep the visibility set for an earlier
        // first row.
        if(products.get(position)[0].equals("historyFirst")) {
            holder.title.setText(activity.getResources().getString(R.string.search_product_history));
            holder.title.setVisibility(View.VISIBLE);
            holder.btnDeleteAll.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
            holder.btnDeleteAll.setVisibility(View.GONE);
        }
            holder.mainText.setText(products.get(position)[1]);


        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use the current position, items may have been removed since binding
                int currentPosition = holder.getAdapterPosition();
                if(currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // Skips stale positions and entries with fewer than two elements before reading
                // the query at index 1.
                if(products.size() > currentPosition && products.get(currentPosition).length > 1) {
                    Intent productListIntent = new Intent(activity, ProductListActivity.class);
                    productListIntent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_STANDARD");
                    productListIntent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", products.get(currentPosition)[1]);
                    // Started through the activity, so its onActivityResult receives request code
                    // 0 and refreshes the history.
                    activity.startActivityForResult(productListIntent, 0);
                }
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use the current position, items may have been removed since binding
                int currentPosition = holder.getAdapterPosition();
                if(currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // Hands both the query text and the current position to activity.delete, which
                // removes the entry from the database, from the shared list and from this adapter.
                if(products.size() > currentPosition && products.get(currentPosition).length > 1) {
                    activity.delete(products.get(currentPosition)[1], currentPosition);
                } else {
                    activity.deleteAll();
                }
            }
        });

        // Only reachable on the marker row, since the button is hidden on every other row.
        holder.btnDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.deleteAll();
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Finds the row container, title, text and both delete buttons once per created view.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView mainText;
        public TextView title;
        public RelativeLayout relativeLayout;
        public TextView btnDeleteAll;
        public TextView btnDelete;

        public ProductViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.relativeLayout = (RelativeLayout) itemView.findViewById(R.id.product_search_recycler_string_item);
            this.title = (TextView) itemView.findViewById(R.id.product_search_recycler_string_title);
            this.mainText = (TextView) itemView.findViewById(R.id.product_search_recycler_string_maintext);
            this.btnDeleteAll = (TextView) itemView.findViewById(R.id.product_search_recycler_delete_all_button);
            this.btnDelete = (TextView) itemView.findViewById(R.id.product_search_recycler_delete_button);
        }
    }
}
