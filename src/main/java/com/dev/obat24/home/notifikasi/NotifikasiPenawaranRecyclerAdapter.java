/*
 * Binds the offer notifications of NotifikasiPenawaranActivity into RecyclerView rows showing
 * title, body, date and an unread mark. The adapter keeps the activity's own list, so changes the
 * activity makes to it show after notifyDataSetChanged. Every row click is passed, along with the
 * holder, to the OnItemClicked listener set through setOnClick, which lets the listener change
 * that row's views directly.
 */
package com.dev.obat24.home.notifikasi;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;

import java.util.List;

public class NotifikasiPenawaranRecyclerAdapter extends RecyclerView.Adapter<NotifikasiPenawaranRecyclerAdapter.NotifikasiPenawaranViewHolder> {

    BaseActivity activity;
    private OnItemClicked onClick;
    List<NotifikasiPenawaran> objects;

    public NotifikasiPenawaranRecyclerAdapter(BaseActivity activity, List<NotifikasiPenawaran> objects) {
        this.activity = activity;
        this.objects = objects;
    }

    /**
     * Callback for row clicks; the holder is passed so the receiver can hide the mark without
     * waiting for a rebind.
     */
    public interface OnItemClicked {
        void onItemClick(int position, NotifikasiPenawaranViewHolder holder);
    }

    @Override
    public NotifikasiPenawaranViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifikasi_penawaran_recycler, parent, false);
        NotifikasiPenawaranViewHolder mViewHolder = new NotifikasiPenawaranViewHolder(v);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final NotifikasiPenawaranViewHolder holder, final int position) {
         holder.title.setText(objects.get(position).getTitle());
         holder.body.setText(objects.get(position).getBody());
         holder.date.setText(objects.get(position).getDate());

        // The mark is shown only for unread offers.
        if(objects.get(position).getIsRead()) {
            holder.mark.setVisibility(View.GONE);
        } else {
            holder.mark.setVisibility(View.VISIBLE);
        }

        // The position is the one captured at bind time, and onClick is called without a null
        // check, so setOnClick must run before any row can be clicked.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on click listener
                onClick.onItemClick(position, holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Looks up each row view once when the holder is created, so binding does not search the
     * layout again.
     */
    public static class NotifikasiPenawaranViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView image;
        public TextView title;
        public TextView body;
        public TextView date;
        public RelativeLayout mark;

        public NotifikasiPenawaranViewHolder(View v) {
            super(v);
            itemView = v;
            image = (ImageView) v.findViewById(R.id.notifikasi_penawaran_image);
            title = (TextView) v.findViewById(R.id.notifikasi_penawaran_title);
            body = (TextView) v.findViewById(R.id.notifikasi_penawaran_body);
            date = (TextView) v.findViewById(R.id.notifikasi_penawaran_date);
            mark = (RelativeLayout) v.findViewById(R.id.notifikasi_penawaran_mark);
        }
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
