/*
 * Lists suggested keywords as tappable rows; a tap asks the hosting ProductListActivity to load
 * results for that keyword, so rows act only when that screen is the host.
 */
package com.dev.obat24.product.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.product.objects.ProductSuggestion;

import java.util.List;

/**
 * Keywords offered when a search found nothing. A tap searches the keyword on the same screen.
 */
public class ProductListSuggestionAdapter extends RecyclerView.Adapter<ProductListSuggestionAdapter.SuggestionViewHolder> {
    /**
     * The host activity, checked on each tap before it is cast.
     */
    private Activity activity;
    private List<ProductSuggestion> suggestions;

    public ProductListSuggestionAdapter(Activity activity, List<ProductSuggestion> suggestions) {
        this.activity = activity;
        this.suggestions = suggestions;
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView text;

        SuggestionViewHolder(View view) {
            super(view);
            itemView = view;
            text = (TextView) view.findViewById(R.id.product_list_suggestion_recycler_text);
        }
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list_suggestion_recycler, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        final ProductSuggestion suggestion = suggestions.get(position);
        // The row shows the suggestion value, the same text that a tap searches.
        holder.text.setText(suggestion.getValue());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is checked when the tap happens: another activity type, or one already
                // finishing, ignores the tap and does not reload.
                if (activity instanceof ProductListActivity && !activity.isFinishing())
                    ((ProductListActivity) activity).reloadData(suggestion.getValue());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the given list, so a change to that list needs a notify
        // call to show.
        return suggestions.size();
    }
}
