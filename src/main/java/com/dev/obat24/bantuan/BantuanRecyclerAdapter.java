/*
 * Binds a list of BaseListRecyclerObject entries to simple text rows and opens an activity when a
 * row is tapped, choosing it by the entry's tag string. The activity passed in serves both as the
 * Intent context and as the caller of startActivity. Rows share one layout whose image view is
 * hidden, so only the text shows.
 */
package com.dev.obat24.bantuan;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.home.layanan.FragmentLayanan;

import java.util.List;

public class BantuanRecyclerAdapter extends RecyclerView.Adapter< BantuanRecyclerAdapter.SimpleListViewHolder > {

    BaseActivity activity;
    FragmentLayanan fragmentLayanan = null;
    List< BaseListRecyclerObject > objects;

    public BantuanRecyclerAdapter(BaseActivity activity, List< BaseListRecyclerObject > objects) {
        this.activity = activity;
        this.objects = objects;
    }

    @Override
    public SimpleListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tools_simple_list_recycler, parent, false);

        return new SimpleListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleListViewHolder holder, int position) {
        holder.textView.setText(objects.get(position).getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read again at click time through getAdapterPosition rather than
                // captured from this bind, so the lookup follows the row if items shift after
                // binding.
                if (objects.get(holder.getAdapterPosition()).getTag() != null) {
                    // Matching is on literal strings equal to BantuanActivity's tag constants; a
                    // null tag or one with no case does nothing.
                    switch (objects.get(holder.getAdapterPosition()).getTag()) {
                        case "TAG_BANTUAN_KETENTUAN_TRANSAKSI":
                            activity.startActivity(new Intent(activity, KetentuanTransaksiActivity.class));
                            break;
                        case "TAG_BANTUAN_KETENTUAN_PENGGUNAAN":
                            activity.startActivity(new Intent(activity, KetentuanPenggunaanActivity.class));
                            break;
                        case "TAG_BANTUAN_CARA_PEMBELIAN":
                            activity.startActivity(new Intent(activity, CaraPembelianActivity.class));
                            break;
                        case "TAG_BANTUAN_KETENTUAN_LAYANAN":
                            activity.startActivity(new Intent(activity, KetentuanLayananActivity.class));
                            break;
                        case "TAG_BANTUAN_FAQ":
                            activity.startActivity(new Intent(activity, BantuanFaqActivity.class));
                            break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the list passed in, which is held rather than copied, so later changes
        // to it show after a notify call.
        return objects.size();
    }

    public static class SimpleListViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView imageView;
        public TextView textView;

        public SimpleListViewHolder(View v) {
            super(v);
            itemView = v;
            imageView = (ImageView) v.findViewById(R.id.simple_list_recycler_image);
            textView = (TextView) v.findViewById(R.id.simple_list_recycler_text);
            // Hiding the image once per holder keeps every row text-only, even when the view is
            // recycled.
            imageView.setVisibility(View.GONE);
        }
    }
}
