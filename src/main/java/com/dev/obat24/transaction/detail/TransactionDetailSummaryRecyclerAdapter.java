/*
 * Renders a list of summary rows, each a String array of label, value and style key, as
 * RecyclerView items. Every bind first resets height, text size, weight, strike-through and note
 * visibility to the normal look, then applies the row's style key, so a recycled holder never
 * keeps an earlier row's look. The list can be supplied through the constructor or setSummaries,
 * and a null list counts as empty.
 */
package com.dev.obat24.transaction.detail;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetailSummaryRecyclerAdapter extends RecyclerView.Adapter<TransactionDetailSummaryRecyclerAdapter.SummaryViewHolder> {
    /**
     * Each array needs at least three entries: label, value and a non-null style key, because
     * onBindViewHolder switches on index 2.
     */
    private List<String[]> summaries = new ArrayList<>();
    private BaseActivity activity;

    public TransactionDetailSummaryRecyclerAdapter(BaseActivity activity){
        this.activity = activity;
    }

    public TransactionDetailSummaryRecyclerAdapter(BaseActivity activity, List<String[]> summaries){
        this.activity = activity;
        this.summaries = summaries;
    }

    /**
     * Replaces the list and returns this for chaining; it does not notify the adapter, so the
     * caller must do that for a list already on screen.
     */
    public TransactionDetailSummaryRecyclerAdapter setSummaries(List<String[]> summaries) {
        this.summaries = summaries;
        return this;
    }

    public static class SummaryViewHolder extends RecyclerView.ViewHolder{
        public View itemView, layout;
        public TextView labelText, noteText, valueText;

        public SummaryViewHolder(View v){
            super(v);
            itemView = v;
            layout = itemView.findViewById(R.id.transaction_detail_summary_recycler_layout);
            labelText = itemView.findViewById(R.id.transaction_detail_summary_recycler_label);
            noteText = itemView.findViewById(R.id.transaction_detail_summary_recycler_note);
            valueText = itemView.findViewById(R.id.transaction_detail_summary_recycler_value);
        }
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.transaction_detail_summary_recycler, viewGroup, false);
        return new SummaryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder summaryViewHolder, int i) {
        // A null list or an out-of-range position leaves the holder untouched.
        if(summaries != null && i >= 0 && i < summaries.size()){
            String[] summary = summaries.get(i);
            summaryViewHolder.labelText.setText(summary[0]);
            summaryViewHolder.valueText.setText(summary[1]);

            // Normal height, 12sp plain text, no strike-through and a hidden note; this reset
            // undoes any style a recycled holder got from its previous row.
            summaryViewHolder.layout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.transaction_detail_summary_height_normal);
            summaryViewHolder.labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            summaryViewHolder.labelText.setTypeface(null, Typeface.NORMAL);
            summaryViewHolder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            summaryViewHolder.valueText.setTypeface(null, Typeface.NORMAL);
            summaryViewHolder.valueText.setPaintFlags(summaryViewHolder.valueText.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            summaryViewHolder.noteText.setVisibility(View.GONE);

            // Unknown keys keep the normal look. Example: {Total, 50000,
            // TRANSACTION_SUMMARY_IS_TOTAL} gets the taller total height with a 16sp bold label
            // and value.
            switch (summary[2]){
                case "TRANSACTION_SUMMARY_IS_TOTAL":
                    summaryViewHolder.layout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.transaction_detail_summary_height_total);
                    summaryViewHolder.labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    summaryViewHolder.labelText.setTypeface(null, Typeface.BOLD);
                    summaryViewHolder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    summaryViewHolder.valueText.setTypeface(null, Typeface.BOLD);
                    break;
                case "TRANSACTION_SUMMARY_STRIKE_TROUGH":
                    // OR-ing adds the strike flag while keeping the other paint flags left by the
                    // reset.
                    summaryViewHolder.valueText.setPaintFlags(summaryViewHolder.valueText.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
                    break;
                case "TRANSACTION_SUMMARY_NOTE":
                    // Only visibility changes here; this adapter never sets the note's text, so
                    // the text comes from the layout.
                    summaryViewHolder.noteText.setVisibility(View.VISIBLE);
                    break;
                case "TRANSACTION_SUMMARY_STRIKE_TROUGH_NOTE":
                    summaryViewHolder.valueText.setPaintFlags(summaryViewHolder.valueText.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
                    summaryViewHolder.noteText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, matching the null guard in onBindViewHolder.
        return summaries == null ? 0 : summaries.size();
    }
}
