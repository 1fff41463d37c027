/*
 * Binds order notifications into expandable RecyclerView rows. Each row takes its header text from
 * objects and everything else from the NotifikasiPemesanan at the same position in pemesanans:
 * image, latest status and time, detail link and mark. A row click flips the order's clicked flag
 * and builds a nested ContentNotifikasiRecyclerAdapter from the remaining status entries, while a
 * click on the detail text opens TransactionDetailActivity with the order code. Because the
 * expanded state lives on the model, a rebound row shows the same state.
 */
package com.dev.obat24.home.notifikasi;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class NotifikasiRecyclerAdapter extends RecyclerView.Adapter<NotifikasiRecyclerAdapter.NotifikasiViewHolder> {

    BaseActivity activity;
    /**
     * objects and pemesanans are parallel: the item count comes from objects and each position
     * indexes both, so pemesanans must be at least as long.
     */
    List<BaseListRecyclerObject> objects;
    List<NotifikasiPemesanan> pemesanans;

    /**
     * Tag given to every history row built for the nested list.
     */
    public final static String TAG_DEFAULT = "TAG_DEFAULT";

    public NotifikasiRecyclerAdapter(BaseActivity activity, List<BaseListRecyclerObject> objects, List<NotifikasiPemesanan> pemesanans) {
        this.activity = activity;
        this.objects = objects;
        this.pemesanans = pemesanans;
    }

    @Override
    public NotifikasiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifikasi, parent, false);
        NotifikasiViewHolder mViewHolder = new NotifikasiViewHolder(v);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final NotifikasiViewHolder holder, final int position) {
        // Created fresh on each bind; the row click listener below captures and refills them, so
        // each bound row has its own history lists.
        final List<BaseListRecyclerObject> listTracking = new ArrayList<>();
        final List<String> listDate = new ArrayList<>();

        // Without an image url the placeholder is set directly; with one, Glide loads it at 75 by
        // 75 and falls back to the same placeholder on error.
        if (pemesanans.get(position).getImageUrl() != null) {
            String imageUrl = pemesanans.get(position).getImageUrl();
            Glide.with(activity).load(imageUrl).apply(RequestOptions.errorOf(R.drawable.noimage_small).override(75, 75)).into(holder.imageView);
        } else
            holder.imageView.setImageResource(R.drawable.noimage_small);

        holder.textView.setText(objects.get(position).getText());

        if(!pemesanans.get(position).getShowDetail()) {
            holder.textViewDetail.setVisibility(View.GONE);
        } else {
            holder.textViewDetail.setVisibility(View.VISIBLE);
        }

        holder.textViewDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can come after the list changed, so the current adapter position is
                // checked against pemesanans; NO_POSITION is -1 and fails the lower bound.
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < pemesanans.size()) {
                    Intent intent = new Intent(activity, TransactionDetailActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", pemesanans.get(holder.getAdapterPosition()).getOrderCode());
                    activity.startActivity(intent);
                }
            }
        });

        // Element 0 of the order's history is its current status and time, so an empty history
        // list fails here.
        holder.textViewDescription.setText(pemesanans.get(position).getList().get(0).status);
        holder.textViewTime.setText(pemesanans.get(position).getList().get(0).date);

        // The row click later sets this flag to false once the row is expanded, so the mark stays
        // hidden on later rebinds.
        if(pemesanans.get(position).getIsRead()) {
            holder.markNotif.setVisibility(View.VISIBLE);
        } else {
            holder.markNotif.setVisibility(View.GONE);
        }

        // Restores an expanded row on rebind by rebuilding its nested list from history entries 1
        // onward; e.g. an order with three entries shows two nested rows.
        if (pemesanans.get(holder.getAdapterPosition()).clicked) {
            for (int i = 1; i < pemesanans.get(holder.getAdapterPosition()).getList().size(); i++) {
                listTracking.add(new BaseListRecyclerObject(null, pemesanans.get(holder.getAdapterPosition()).getList().get(i).status, TAG_DEFAULT));
                listDate.add(pemesanans.get(holder.getAdapterPosition()).getList().get(i).date);
            }
            holder.contentNotifikasi.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            holder.contentNotifikasi.setAdapter(new ContentNotifikasiRecyclerAdapter(activity, listTracking, listDate));

            holder.imageChevron.setImageResource(R.drawable.ic_chevron_up_48dp);
            holder.contentNotifikasi.setVisibility(View.VISIBLE);
        } else {
            holder.imageChevron.setImageResource(R.drawable.ic_chevron_down_48dp);
            holder.contentNotifikasi.setVisibility(View.GONE);
        }

        // Hides the mark right away, then toggles expansion; the read state is recorded through
        // NotifikasiActivity when that is the host, and on the model.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.markNotif.setVisibility(View.GONE);
                // Emptied before being refilled, since the same captured list backs the nested
                // adapter on each expand.
                listTracking.clear();

                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < pemesanans.size()) {
                    // clicked is flipped on the model rather than the holder, so recycled holders
                    // pick up the right state in onBindViewHolder.
                    pemesanans.get(holder.getAdapterPosition()).clicked = !pemesanans.get(holder.getAdapterPosition()).clicked;
                    if (pemesanans.get(holder.getAdapterPosition()).clicked) {
                        for (int i = 1; i < pemesanans.get(holder.getAdapterPosition()).getList().size(); i++) {
                            listTracking.add(new BaseListRecyclerObject(null, pemesanans.get(holder.getAdapterPosition()).getList().get(i).status, TAG_DEFAULT));
                            listDate.add(pemesanans.get(holder.getAdapterPosition()).getList().get(i).date);
                        }

                        holder.contentNotifikasi.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                        holder.contentNotifikasi.setAdapter(new ContentNotifikasiRecyclerAdapter(activity, listTracking, listDate));

                        // Only a NotifikasiActivity host is told that the order was read; other
                        // hosts get just the local change.
                        if (activity instanceof NotifikasiActivity) ((NotifikasiActivity) activity).readUpdatePesanan(pemesanans.get(holder.getAdapterPosition()).getOrderCode());

                        holder.imageChevron.setImageResource(R.drawable.ic_chevron_up_48dp);
                        holder.contentNotifikasi.setVisibility(View.VISIBLE);

                        // Clearing the flag keeps the mark hidden when this row is bound again.
                        if(pemesanans.get(holder.getAdapterPosition()).getIsRead()) {
                            pemesanans.get(holder.getAdapterPosition()).setIsRead(false);
                        }

                    } else {
                        // Collapsing only hides the nested list; its adapter and data stay until
                        // the next expand.
                        holder.imageChevron.setImageResource(R.drawable.ic_chevron_down_48dp);
                        holder.contentNotifikasi.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Finds each row view once when the holder is created.
     */
    public static class NotifikasiViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView imageView;
        public ImageView imageChevron;
        public TextView textView;
        public TextView textViewDetail;
        public TextView textViewDescription;
        public TextView textViewTime;
        public RecyclerView contentNotifikasi;
        public RelativeLayout markNotif;

        public NotifikasiViewHolder(View v) {
            super(v);
            itemView = v;
            imageView = (ImageView) v.findViewById(R.id.notifikasi_recycler_image);
            imageChevron = (ImageView) v.findViewById(R.id.notifikasi_recycler_chevron);
            textView = (TextView) v.findViewById(R.id.notifikasi_recycler_text);
            textViewDetail = (TextView) v.findViewById(R.id.notifikasi_recycler_detail);
            textViewDescription = (TextView) v.findViewById(R.id.notifikasi_recycler_text_description);
            textViewTime = (TextView) v.findViewById(R.id.notifikasi_recycler_text_time);
            contentNotifikasi = (RecyclerView) v.findViewById(R.id.notifikasi_recycler_content);
            markNotif = (RelativeLayout)v.findViewById(R.id.notifikasi_recycler_mark);
        }
    }
}
