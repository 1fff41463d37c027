/*
 * Renders shipping status entries as a vertical timeline in which each row has a circle and two
 * connector lines colored by the row's position. The adapter reads the list it was given by
 * reference, so changes the owning activity makes appear after it calls notifyDataSetChanged. Row
 * 0 gets the primary color and the filled circle, and later rows get grey. Connector visibility
 * depends on the list size and on whether the row is last.
 */
package com.dev.obat24.transaction.detail;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;

import java.util.List;

public class ShippingStatusRecyclerAdapter extends RecyclerView.Adapter<ShippingStatusRecyclerAdapter.ShippingStatusViewHolder> {

    BaseActivity activity;
    /**
     * Not copied; the activity refills this same list object.
     */
    List<ShippingStatus> shippingStatusList;

    public ShippingStatusRecyclerAdapter(BaseActivity activity, List<ShippingStatus> shippingStatusList) {
        this.activity = activity;
        this.shippingStatusList = shippingStatusList;
    }

    public static class ShippingStatusViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View firstLine, secondLine;
        public View circle;

        public TextView dayText;
        public TextView statusText;
        public TextView timeText;

        public ShippingStatusViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            firstLine       = itemView.findViewById(R.id.shipping_status_first_line);
            secondLine      = itemView.findViewById(R.id.shipping_status_second_line);
            circle          = itemView.findViewById(R.id.shipping_status_recycler_circle);

            dayText         = itemView.findViewById(R.id.notifikasi_content_recycler_text_day);
            timeText        = itemView.findViewById(R.id.notifikasi_content_recycler_text_time);
            statusText      = itemView.findViewById(R.id.notifikasi_content_recycler_text_status);
        }
    }

    @Override
    public ShippingStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_status_recycler, parent, false);
        return new ShippingStatusViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ShippingStatusViewHolder holder, final int position) {
        holder.dayText.setText(shippingStatusList.get(position).getDay());
        holder.timeText.setText(shippingStatusList.get(position).getTime());
        holder.statusText.setText(shippingStatusList.get(position).getStatus());

        // Base styling: only the first entry is highlighted, and all other rows start grey.
        if(position == 0) {
            holder.firstLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            holder.secondLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            holder.circle.setBackgroundResource(R.drawable.circle_shape);
        } else {
            holder.firstLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryGrayDarkened));
            holder.secondLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryGrayDarkened));
            holder.circle.setBackgroundResource(R.drawable.circle_shape_grey);
        }

        // With one entry its lower connector is hidden, so the timeline ends at the single circle.
        if(shippingStatusList.size() == 1){
            holder.secondLine.setVisibility(View.GONE);
        } else if(shippingStatusList.size() > 1){
            // With more than one entry, the upper line of rows 0 and 1 is primary. For example,
            // with 3 rows, rows 0 and 1 have a primary upper line and row 2 has a grey one.
            if(position == 0 || position == 1){
                holder.firstLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            } else {
                holder.firstLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryGrayDarkened));
            }
            // The last row hides its lower line and every other row shows it again, which undoes a
            // GONE left over from recycling.
            if(position == shippingStatusList.size() - 1) holder.secondLine.setVisibility(View.GONE);
            else holder.secondLine.setVisibility(View.VISIBLE);
        } else {
            holder.secondLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return shippingStatusList.size();
    }
}
