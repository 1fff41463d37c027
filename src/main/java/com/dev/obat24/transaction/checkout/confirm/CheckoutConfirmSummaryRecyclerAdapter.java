/*
 * Shows checkout summary rows, where each entry is a String array of label, value, and a style
 * marker. The marker "TRANSACTION_SUMMARY_IS_TOTAL" enlarges the row height and both text sizes,
 * and "TRANSACTION_SUMMARY_STRIKE_TROUGH" strikes through the value. SummaryViewHolder records the
 * layout's height and text sizes when it is created. Every bind restores those values before
 * applying a style, so a recycled row never keeps the previous row's look. A star beside the label
 * is shown only when showLabelStar is true and the label equals the transaction_pengiriman string.
 */
package com.dev.obat24.transaction.checkout.confirm;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.LayoutUtils;

import java.util.List;

public class CheckoutConfirmSummaryRecyclerAdapter extends RecyclerView.Adapter<CheckoutConfirmSummaryRecyclerAdapter.SummaryViewHolder> {

    private BaseActivity activity;
    /**
     * Every element must have at least three entries. Indexes 0, 1 and 2 are all read, and index 2
     * must be non-null because equals is called on it.
     */
    private List<String[]> summaries;
    /**
     * This flag is unboxed in onBindViewHolder, so it must not be null.
     */
    private Boolean showLabelStar;

    public CheckoutConfirmSummaryRecyclerAdapter(BaseActivity activity, List<String[]> summaries, Boolean showLabelStar) {
        this.activity = activity;
        this.summaries = summaries;
        this.showLabelStar = showLabelStar;
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_confirm_summary_recycler, parent,false);
        SummaryViewHolder summaryViewHolder = new SummaryViewHolder(itemView);
        return summaryViewHolder;
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder holder, int position) {
        String[] summary = summaries.get(position);
        holder.labelText.setText(summary[0]);
        holder.valueText.setText(summary[1]);
        // Resetting height, sizes and strike-through first is needed because only the styled cases
        // set them below. Without this, a normal row reusing a total row's holder would stay
        // enlarged.
        holder.layout.getLayoutParams().height = holder.defaultHeight;
        holder.labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultLabelSize);
        holder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultValueSize);
        // AND with the inverted flag clears only the strike-through bit and keeps other paint
        // flags, such as anti-aliasing, unchanged.
        holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        if(summary[2].equals("TRANSACTION_SUMMARY_IS_TOTAL")) {
            // getDimension already returns pixels, which is why the sizes are applied with
            // COMPLEX_UNIT_PX. The height is truncated by the int cast, for example 48.7 px
            // becomes 48.
            holder.layout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.checkout_confirm_summary_height_total);
            holder.labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.checkout_confirm_summary_size_total));
            holder.valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.checkout_confirm_summary_size_total));
        }
        else if(summary[2].equals("TRANSACTION_SUMMARY_STRIKE_TROUGH")) {
            holder.valueText.setPaintFlags(holder.valueText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The label is compared with the resource string in the current locale, so the star only
        // appears when the caller built the label from that same resource.
        LayoutUtils.getInstance().setVisibility(holder.labelStar, showLabelStar && summary[0].equals(activity.getString(R.string.transaction_pengiriman)));
    }

    @Override
    public int getItemCount() {
        return summaries.size();
    }

    public static class SummaryViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public RelativeLayout layout;
        public TextView labelText;
        public TextView labelStar;
        public TextView valueText;
        /**
         * The defaults are captured from the freshly inflated layout before any bind changes them.
         * getTextSize returns pixels, which matches the COMPLEX_UNIT_PX restores.
         */
        private int defaultHeight;
        private float defaultLabelSize;
        private float defaultValueSize;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            layout = (RelativeLayout) itemView.findViewById(R.id.checkout_confirm_summary_recycler_layout);
            labelText = (TextView) itemView.findViewById(R.id.checkout_confirm_summary_recycler_label);
            labelStar = (TextView) itemView.findViewById(R.id.checkout_confirm_summary_recycler_star_label);
            valueText = (TextView) itemView.findViewById(R.id.checkout_confirm_summary_recycler_value);
            // Whatever the layout declares is stored, including the negative MATCH_PARENT or
            // WRAP_CONTENT constants, and restored unchanged on each bind.
            defaultHeight = layout.getLayoutParams().height;
            defaultLabelSize = labelText.getTextSize();
            defaultValueSize = valueText.getTextSize();
        }
    }
}
