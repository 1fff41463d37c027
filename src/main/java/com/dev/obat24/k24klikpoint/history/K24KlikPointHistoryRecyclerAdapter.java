/*
 * Lists point transactions as rows with a coin icon, header, description, date and signed amount,
 * filtered to all, incoming or outgoing. setFilter builds the display list from the source list.
 * It must run before the RecyclerView asks for items, because getItemCount and onBindViewHolder
 * read transactionDisplay, which stays null until then. Type "CR" counts as incoming and "DB" as
 * outgoing, while binding treats every non-"CR" type as outgoing.
 */
package com.dev.obat24.k24klikpoint.history;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.k24klikpoint.K24KlikPointTransaction;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class K24KlikPointHistoryRecyclerAdapter extends RecyclerView.Adapter<K24KlikPointHistoryRecyclerAdapter.ViewHolder> {

    /**
     * Filter keys for setFilter; any other non-null string gives an empty display list, since
     * neither the IN nor the OUT test can match.
     */
    public static final String HISTORY_FILTER_ALL = "HISTORY_FILTER_ALL";
    public static final String HISTORY_FILTER_IN = "HISTORY_FILTER_IN";
    public static final String HISTORY_FILTER_OUT = "HISTORY_FILTER_OUT";

    private BaseActivity activity;
    /**
     * Full list from the caller; setFilter only reads it and never changes it.
     */
    private List<K24KlikPointTransaction> transactionSource;
    /**
     * Rows actually shown. Under HISTORY_FILTER_ALL this is the same list object as
     * transactionSource, so later changes to the caller's list show on the next bind. Under IN or
     * OUT it is a copy taken when setFilter ran.
     */
    private List<K24KlikPointTransaction> transactionDisplay;

    public K24KlikPointHistoryRecyclerAdapter(BaseActivity activity, List<K24KlikPointTransaction> transactionSource) {
        this.activity = activity;
        this.transactionSource = transactionSource;
    }

    /**
     * filter must not be null, as it is compared with equals. The whole data set is reported
     * changed, so every visible row is rebound.
     */
    public void setFilter(String filter) {
        if(filter.equals(HISTORY_FILTER_ALL)) {
            this.transactionDisplay = transactionSource;
        } else {
            this.transactionDisplay = new ArrayList<>();
            for (K24KlikPointTransaction transaction :
                    transactionSource) {
                // Transactions whose type is neither "CR" nor "DB" appear only under the all
                // filter.
                if( (filter.equals(HISTORY_FILTER_IN) && transaction.getType().equals("CR")) ||
                        (filter.equals(HISTORY_FILTER_OUT) && transaction.getType().equals("DB")) ) {
                    this.transactionDisplay.add(transaction);
                }
            }
        }

        notifyDataSetChanged();
    }

    // Create new views
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.k24klikpoint_history_recycler, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes the filtered list, not transactionSource.
        K24KlikPointTransaction transaction = transactionDisplay.get(position);

        if(transaction.getType().equals("CR")) {
            holder.imageView.setImageResource(R.drawable.k24klikpoint_coin_small);
        } else {
            holder.imageView.setImageResource(R.drawable.k24klikpoint_coin_silver_small);
        }

        holder.textViewAmount.setText(transaction.getCreatedDate() + " - " + transaction.getType() + " - " + transaction.getAmount().toString());

        // The header is chosen in order: the transaction's own header, then a tag-based title,
        // then a generic in or out title.
        String header = transaction.getHeader();
        if( (header == null || header.equals("")) && transaction.getTags() != null ) {
            // Both tags are needed, and the checks run in this order, so a transaction tagged
            // KKLIK, DAILY and CKOUT gets the daily header. KKLIK with none of the three leaves
            // the header empty for the next step.
            if(Arrays.asList(transaction.getTags()).contains("KKLIK") && Arrays.asList(transaction.getTags()).contains("DAILY")) {
                header = activity.getString(R.string.k24klikpoint_header_daily);
            } else if(Arrays.asList(transaction.getTags()).contains("KKLIK") && Arrays.asList(transaction.getTags()).contains("CKOUT")) {
                header = activity.getString(R.string.k24klikpoint_header_ckout);
            } else if(Arrays.asList(transaction.getTags()).contains("KKLIK") && Arrays.asList(transaction.getTags()).contains("GAMEC")) {
                header = activity.getString(R.string.k24klikpoint_header_gamec);
            }
        }
        // Also reached when tags are null or matched nothing; for example, a "DB" transaction with
        // an empty header and no tags gets the out header.
        if( header == null || header.equals("") ) {
            if (transaction.getType().equals("CR")) {
                header = activity.getString(R.string.k24klikpoint_header_in);
            } else {
                header = activity.getString(R.string.k24klikpoint_header_out);
            }
        }

        LayoutUtils.getInstance().setText(holder.textViewHeader, header);

        // Description and date are hidden rather than left blank when null or empty, so a recycled
        // row does not keep an earlier row's text.
        if(transaction.getDescription() != null && !transaction.getDescription().isEmpty()) {
            LayoutUtils.getInstance().setText(holder.textViewDescription, transaction.getDescription());
            LayoutUtils.getInstance().setVisibility(holder.textViewDescription, true);
        } else {
            LayoutUtils.getInstance().setVisibility(holder.textViewDescription, false);
        }

        if(transaction.getCreatedDate() != null && !transaction.getCreatedDate().isEmpty()) {
            String dateText = AppUtils.getInstance().displayDate(transaction.getCreatedDate(), true);

            LayoutUtils.getInstance().setText(holder.textViewDate, dateText);
            LayoutUtils.getInstance().setVisibility(holder.textViewDate, true);
        } else {
            LayoutUtils.getInstance().setVisibility(holder.textViewDate, false);
        }

        String amountText = "";
        // The sign comes from the type: a "CR" of 1500 shows "+" before the formatted 1500.0, and
        // any other type shows "-".
        amountText += transaction.getType().equals("CR") ? "+" : "-";
        amountText += AppUtils.getInstance().standardNumberFormat(transaction.getAmount().doubleValue(), true);
        LayoutUtils.getInstance().setText(holder.textViewAmount, amountText);
    }

    // Return the size of your dataset
    @Override
    public int getItemCount() {
        return transactionDisplay.size();
    }

    /**
     * Finds the row's child views once, when the holder is created, so binding does not search the
     * view tree for each row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView imageView;
        public TextView textViewHeader;
        public TextView textViewDescription;
        public TextView textViewDate;
        public TextView textViewAmount;

        public ViewHolder(View v) {
            super(v);

            this.itemView = v;
            imageView = v.findViewById(R.id.k24klikpoint_history_recycler_image);
            textViewHeader = v.findViewById(R.id.k24klikpoint_history_recycler_text_header);
            textViewDescription = v.findViewById(R.id.k24klikpoint_history_recycler_text_description);
            textViewDate = v.findViewById(R.id.k24klikpoint_history_recycler_text_date);
            textViewAmount = v.findViewById(R.id.k24klikpoint_history_recycler_text_amount);
        }
    }

}
