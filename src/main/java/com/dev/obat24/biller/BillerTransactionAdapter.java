/*
 * Binds biller history rows into a RecyclerView and opens the detail screen for a row. Each bind
 * fills the texts, wires the detail button with the row's order code and position, and picks a
 * logo from the category or, failing that, from the operator. The detail screen is started for
 * result through BillerMainActivity, so its onActivityResult can write the returned status back
 * into the list at that position.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;

import java.util.List;

public class BillerTransactionAdapter extends RecyclerView.Adapter<BillerTransactionAdapter.TransactionViewHolder> {

    private BillerMainActivity activity;
    /**
     * Held by reference, so changes made elsewhere appear once notifyDataSetChanged is called, as
     * BillerMainActivity does after a status update.
     */
    private List<BillerTransaction> transactions;

    BillerTransactionAdapter(BillerMainActivity activity, List<BillerTransaction> transaction) {
        this.activity = activity;
        this.transactions = transaction;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.biller_transaction_recycler, parent, false);

        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TransactionViewHolder holder, final int position) {
        final BillerTransaction transaction = transactions.get(position);

        holder.nameText.setText(transaction.getProductName());
        holder.codeText.setText(transaction.getOrderCode());
        holder.dateText.setText(transaction.getDate());
        holder.statusText.setText(transaction.getStatus());
        holder.totalText.setText(AppUtils.getInstance().currencyFormat(transaction.getTotalPrice()));

        // Detail Button
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BillerHistoryDetailActivity.class);
                intent.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                intent.putExtra("INDICATOR_EXTRA_POSITION", position);
                // Starting through the activity sends the result to
                // BillerMainActivity.onActivityResult under INDICATOR_INTENT_UPDATE_STATUS, with
                // the position captured at bind time.
                activity.startActivityForResult(intent, BillerMainActivity.INDICATOR_INTENT_UPDATE_STATUS);
            }
        });

        // A null category becomes an empty string, so the comparisons below cannot throw, and such
        // rows fall through to the operator check.
        String category = "";
        if (transaction.getCategory() != null)
            category = transaction.getCategory().toLowerCase();

        if (category.equals("bpjs_kesehatan")
                || category.equals("bpjs_ketenagakerjaan")
                || category.equals("donasi")) {
            holder.imageView.setImageResource(getCategoryImage(category));

        } else if (transaction.getOperator() != null) {
            holder.imageView.setImageResource(getProviderImage(transaction.getOperator()));

        } else {
            // Clearing matters because holders are reused; without it, a recycled row would keep
            // the previous row's logo.
            holder.imageView.setImageDrawable(null);
        }
    }

    /**
     * Only called with the two bpjs categories or donasi, so every other value maps to the donasi
     * logo.
     */
    private int getCategoryImage(String category) {
        int res;

        if (category.toLowerCase().equals("bpjs_kesehatan")
                || category.toLowerCase().equals("bpjs_ketenagakerjaan"))
            res = R.drawable.invoice_bpjs_logo;
        else
            res = R.drawable.donasi_logo;

        return res;
    }

    /**
     * Each test lowercases the operator, so case does not matter; several names share a logo, and
     * any name not listed, including an empty string, falls back to the first branch's logo.
     */
    private int getProviderImage(String operator) {
        int res;

        if (operator.toLowerCase().equals("halo") || operator.toLowerCase().equals("simpati"))
            res = R.drawable.provider_logo_simpati;

        else if (operator.toLowerCase().equals("as"))
            res = R.drawable.provider_logo_as;

        else if (operator.toLowerCase().equals("indosat"))
            res = R.drawable.provider_logo_im3;
        else if (operator.toLowerCase().equals("mentari"))
            res = R.drawable.provider_logo_mentari;
        else if (operator.toLowerCase().equals("im3"))
            res = R.drawable.provider_logo_im3;

        else if (operator.toLowerCase().equals("xl"))
            res = R.drawable.provider_logo_xl;
        else if (operator.toLowerCase().equals("axis"))
            res = R.drawable.provider_logo_axis;

        else if (operator.toLowerCase().equals("tri"))
            res = R.drawable.provider_logo_tri;

        else if (operator.toLowerCase().equals("smartfren"))
            res = R.drawable.provider_logo_smartfren;

        else
            res = R.drawable.provider_logo_simpati;

        return res;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides RecyclerView.ViewHolder's own itemView field; the constructor sets both to the
         * same view.
         */
        public View itemView;

        TextView codeText, dateText, nameText, statusText, totalText;
        Button detailButton;
        ImageView imageView;

        TransactionViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            codeText = (TextView) itemView.findViewById(R.id.biller_transaction_recycler_code);
            dateText = (TextView) itemView.findViewById(R.id.biller_transaction_recycler_date);
            detailButton = (Button) itemView.findViewById(R.id.biller_transaction_recycler_button_detail);
            imageView = (ImageView) itemView.findViewById(R.id.biller_transaction_recycler_image);
            nameText = (TextView) itemView.findViewById(R.id.biller_transaction_recycler_name);
            statusText = (TextView) itemView.findViewById(R.id.biller_transaction_recycler_status);
            totalText = (TextView) itemView.findViewById(R.id.biller_transaction_recycler_total);
        }
    }
}
