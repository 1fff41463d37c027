/*
 * Binds an array of HTML strings to the same row layout as BantuanRecyclerAdapter and shows each
 * string only as plain body text. The title view is hidden once per holder. Only the last row
 * hides its separator.
 */
package com.dev.obat24.bantuan.object;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;

public class BantuanRecyclerStringAdapter extends RecyclerView.Adapter<BantuanRecyclerStringAdapter.BantuanViewHolder> {

    AppCompatActivity activity;
    String[] bantuans;

    public BantuanRecyclerStringAdapter(AppCompatActivity activity, String[] bantuans) {
        this.activity = activity;
        this.bantuans = bantuans;
    }

    @Override
    public BantuanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bantuan_list_recycler, parent, false);
        return new BantuanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BantuanViewHolder holder, int position) {
        final String data = bantuans[position];

        // \P{Print} removes every character outside Java's printable class, which by default
        // covers only ASCII 0x20 to 0x7E. This drops line breaks and non-ASCII letters before
        // parsing. toString then discards the styling, leaving plain text.
        holder.subText.setText(Html.fromHtml(data.replaceAll("\\P{Print}","")).toString());

        // With 3 strings, only position 2 hides its separator.
        if(position == bantuans.length-1) {
            holder.separator.setVisibility(View.GONE);
        }
        else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return bantuans.length;
    }

    public static class BantuanViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView mainText;
        public TextView subText;
        public View separator;

        public BantuanViewHolder(View v) {
            super(v);
            this.itemView = v;
            mainText = v.findViewById(R.id.bantuan_list_recycler_text_main);
            subText = v.findViewById(R.id.bantuan_list_recycler_text_sub);
            separator = v.findViewById(R.id.bantuan_list_recycler_separator);
            // The title view is hidden in the constructor because onBindViewHolder never touches
            // mainText, so every row from this adapter stays without a title, even after
            // recycling.
            mainText.setVisibility(View.GONE);
        }
    }
}
