/*
 * Lists filter categories and hands a tapped category to the filter screen. Each item is a String
 * array; only element 0 is read, both as the shown label and as the argument to goToOptions.
 */
package com.dev.obat24.product.list;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;

import java.util.List;

public class DynamicListRecyclerAdapter extends RecyclerView.Adapter<DynamicListRecyclerAdapter.DynamicListViewHolder> {
     /**
      * Required, since every row click calls goToOptions on it.
      */
     private ProductFilterActivity activityFilter;
     private List<String[]> items;


    DynamicListRecyclerAdapter(ProductFilterActivity act, List<String[]> items) {
        this.activityFilter = act;
        this.items = items;
    }

    public static class DynamicListViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView text;

        DynamicListViewHolder(View view) {
            super(view);
            itemView = view;

            text = (TextView) view.findViewById(R.id.dynamic_list_item_text);

        }
    }

    @Override
    public DynamicListRecyclerAdapter.DynamicListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dynamic_list_item, parent, false);

        DynamicListRecyclerAdapter.DynamicListViewHolder vh = new DynamicListRecyclerAdapter.DynamicListViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(DynamicListRecyclerAdapter.DynamicListViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.text.setText(items.get(position)[0]);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the label text itself, so the filter screen must pick its options by that
                // label.
                activityFilter.goToOptions(items.get(position)[0]);

            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
