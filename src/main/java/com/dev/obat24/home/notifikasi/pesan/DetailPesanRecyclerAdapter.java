/*
 * Binds each message of a thread to a row showing its text, its time and, where the day changes, a
 * date header. Messages of type User get the user bubble and are aligned to the end, while all
 * others are aligned to the start. The adapter reads the list it is given directly, so the owning
 * activity mutates that list and calls notifyDataSetChanged.
 */
package com.dev.obat24.home.notifikasi.pesan;

import android.app.ActionBar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;

import java.util.List;

public class DetailPesanRecyclerAdapter extends RecyclerView.Adapter<DetailPesanRecyclerAdapter.DetailPesanViewHolder> {

    List<Pesan.Message> objects;
    BaseActivity activity;
    private OnItemClicked onClick;

    public DetailPesanRecyclerAdapter(BaseActivity activity, List<Pesan.Message> objects) {
        this.activity = activity;
        this.objects = objects;
    }

    @Override
    public DetailPesanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_pesan_recycler, parent, false);

        DetailPesanViewHolder holder = new DetailPesanViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(DetailPesanViewHolder holder, final int position) {
        // New params are built on each bind, so gravity set for one row does not carry over to a
        // recycled row. Both branches below apply them to the time view and the bubble.
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        linearParam.weight = 1;

        holder.message.setText(objects.get(position).getText());

        String lastDate, currentDate;
        // The date header is hidden only when this message falls on the same displayed day as the
        // previous one. The first row has no previous message and always shows it. For example,
        // with two messages on one day, the first shows the date and the second hides it.
        if(position >= 1) {
            lastDate = AppUtils.getInstance().displayDate(objects.get(position - 1).getDate(), false);
        } else {
            lastDate = "";
        }

        currentDate = AppUtils.getInstance().displayDate(objects.get(position).getDate(), false);

        if(!lastDate.equals("") && lastDate.equals(currentDate)) {
            holder.date.setVisibility(View.GONE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
        }

        holder.date.setText(AppUtils.getInstance().displayDate(objects.get(position).getDate(), false));
        holder.time.setText(AppUtils.getInstance().displayTime(objects.get(position).getDate()));

        // Both branches set background, alignment and text colour, so a recycled row never keeps
        // another sender's style.
        if (objects.get(position).getType().equals("User")) {
            holder.layout.setBackgroundResource(R.drawable.border_detail_pesan_user);
            linearParam.gravity = Gravity.END;
            holder.time.setLayoutParams(linearParam);
            holder.layout.setLayoutParams(linearParam);
            holder.message.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryWhite));
        } else {
            holder.layout.setBackgroundResource(R.drawable.border_detail_pesan);
            linearParam.gravity = Gravity.START;
            holder.time.setLayoutParams(linearParam);
            holder.layout.setLayoutParams(linearParam);
            holder.message.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryBlack));
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    public interface OnItemClicked {
        void onItemClick(int position, DetailPesanViewHolder holder);
    }

    /**
     * Holds the row's bubble, date, time and text views, looked up once per inflated row.
     */
    public static class DetailPesanViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView time;
        public TextView date;
        public TextView message;
        public View itemView;

        public DetailPesanViewHolder(View v) {
            super(v);
            itemView = v;
            layout = v.findViewById(R.id.detail_pesan_layout);
            date = v.findViewById(R.id.detail_pesan_date);
            message = v.findViewById(R.id.detail_pesan_text);
            time = v.findViewById(R.id.detail_pesan_time);
        }
    }
}
