/*
 * Lists notification texts, each with a time string, as simple rows. Texts come from the
 * BaseListRecyclerObject list and times from a parallel string list read at the same position, so
 * both lists must stay the same length and in step.
 */
package com.dev.obat24.home.notifikasi;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseListRecyclerObject;

import java.util.List;

public class ContentNotifikasiRecyclerAdapter extends RecyclerView.Adapter<ContentNotifikasiRecyclerAdapter.ContentNotifikasiViewHolder> {

    public static class ContentNotifikasiViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView textView;
        public TextView textViewTime;

        public ContentNotifikasiViewHolder(View v) {
            super(v);
            itemView = v;
            textView = (TextView) itemView.findViewById(R.id.notifikasi_content_recycler_text);
            textViewTime = (TextView) itemView.findViewById(R.id.notifikasi_content_recycler_text_time);
        }
    }

    BaseActivity activity;
    List<BaseListRecyclerObject> objects;
    /**
     * Parallel to objects: dates.get(i) is shown beside objects.get(i).
     */
    List<String> dates;

    public ContentNotifikasiRecyclerAdapter(BaseActivity activity, List<BaseListRecyclerObject> bookmarksRecyclerData, List<String> dates) {
        this.activity = activity;
        this.objects = bookmarksRecyclerData;
        this.dates = dates;
    }

    @Override
    public ContentNotifikasiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notifikasi_content, parent, false);
        ContentNotifikasiViewHolder vh = new ContentNotifikasiViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ContentNotifikasiViewHolder holder, int position) {
        holder.textView.setText(objects.get(position).getText());
        // Throws IndexOutOfBoundsException if dates is shorter than objects, because the item
        // count below comes from objects alone.
        holder.textViewTime.setText(dates.get(position));
    }

    @Override
    public int getItemCount() {
        // The count follows objects only; extra entries in dates are never shown.
        return objects.size();
    }

}
