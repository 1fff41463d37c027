/*
 * Shows the activity's product list as tappable cards and keeps a single selection. It holds the
 * same list object the activity refills, so after notifyDataSetChanged it shows whatever was
 * loaded last. A tap deselects the previous item, marks the new one, and passes both the item and
 * its formatted price back to the activity.
 */
package com.dev.obat24.biller;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;

import java.util.List;

public class BillerItemRecyclerAdapter extends RecyclerView.Adapter<BillerItemRecyclerAdapter.MenuViewHolder> {

    private BillerItemActivity activity;
    private List<BillerItem> billerList;
    /**
     * The last tapped item, kept so its selection can be cleared on the next tap.
     */
    private BillerItem selectedBillerItem;

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        View container;
        View itemView;
        TextView noteText;
        TextView priceText;
        TextView titleText;

        MenuViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.container = view.findViewById(R.id.biller_item_container);
            this.noteText = (TextView) this.itemView.findViewById(R.id.biller_item_note);
            this.priceText = (TextView) this.itemView.findViewById(R.id.biller_item_price);
            this.titleText = (TextView) this.itemView.findViewById(R.id.biller_item_title);
        }
    }

    BillerItemRecyclerAdapter(BillerItemActivity activity, List<BillerItem> billerList) {
        this.activity = activity;
        this.billerList = billerList;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int ViewType) {
        return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.biller_item_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(final MenuViewHolder holder, int position) {
        BillerItem biller = this.billerList.get(position);
        holder.noteText.setText(biller.getProductNote());
        holder.priceText.setText(AppUtils.getInstance().currencyFormat(biller.getPrice()));
        holder.titleText.setText(biller.getProductName());
        // The default border is set on every bind because holders are recycled. setLayout then
        // links the item to the container view it is now drawn in.
        holder.container.setBackgroundResource(R.drawable.beranda_list_item_border);
        biller.setLayout(holder.container);
        final BillerItem billerItem = biller;
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the earlier choice first, so only one item is marked selected at a time.
                if (BillerItemRecyclerAdapter.this.selectedBillerItem != null) {
                    BillerItemRecyclerAdapter.this.selectedBillerItem.setSelected(false);
                }
                BillerItemRecyclerAdapter.this.selectedBillerItem = billerItem;
                billerItem.setSelected(true);
                // Copies the choice into the activity, which shows the price and uses the item
                // when the button is pressed.
                BillerItemRecyclerAdapter.this.activity.setTotalText(AppUtils.getInstance().currencyFormat(billerItem.getPrice()));
                BillerItemRecyclerAdapter.this.activity.setSelectedBillerItem(billerItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.billerList.size();
    }
}
