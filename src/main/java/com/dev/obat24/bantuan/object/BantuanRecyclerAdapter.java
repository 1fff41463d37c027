/*
 * Binds help entries to rows of the bantuan_list_recycler layout; each row has a title, a body and
 * a separator. An empty title hides the title view. The body comes from the description, falls
 * back to the text field, and is otherwise left empty. isEscape decides whether the text goes
 * straight to HTML parsing or through filterUtf8 first. Only the last row hides its separator.
 */
package com.dev.obat24.bantuan.object;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;

import java.util.List;

public class BantuanRecyclerAdapter extends RecyclerView.Adapter<BantuanRecyclerAdapter.BantuanViewHolder> {

    AppCompatActivity activity;
    List<BantuanObject.Data> bantuans;
    /**
     * When true, titles and bodies are parsed as HTML as they are. When false, filterUtf8 runs on
     * them first.
     */
    boolean isEscape;

    public BantuanRecyclerAdapter(AppCompatActivity activity, List<BantuanObject.Data> bantuans, boolean isEscape) {
        this.activity = activity;
        this.bantuans = bantuans;
        this.isEscape = isEscape;
    }

    @Override
    public BantuanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bantuan_list_recycler, parent, false);
        return new BantuanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BantuanViewHolder holder, int position) {
        final BantuanObject.Data data = bantuans.get(position);

        // Every branch sets visibility explicitly, because a recycled holder keeps the state of
        // the row it showed before.
        if(data.getTitle() == null || data.getTitle().isEmpty()) {
            holder.mainText.setVisibility(View.GONE);
        }
        else if(isEscape) {
            holder.mainText.setVisibility(View.VISIBLE);
            holder.mainText.setText(AppUtils.getInstance().fromHtml(data.getTitle()));
        }
        else {
            holder.mainText.setVisibility(View.VISIBLE);
            holder.mainText.setText(AppUtils.getInstance().fromHtml(AppUtils.getInstance().filterUtf8(data.getTitle())));
        }

        // The description takes priority over the text field. An item with both null or empty gets
        // "", which still overwrites text left in a recycled holder.
        String temp = "";
        if(data.getDescription() != null && !data.getDescription().isEmpty()){
            temp = data.getDescription();
        }
        else if(data.getText() != null && !data.getText().isEmpty()){
            temp = data.getText();
        }

        if(isEscape) {
            holder.subText.setText(AppUtils.getInstance().fromHtml(temp));
        }
        else {
            holder.subText.setText(AppUtils.getInstance().fromHtml(AppUtils.getInstance().filterUtf8(temp)));
        }

        // With 3 items, positions 0 and 1 show a separator and position 2 hides it.
        if(position == bantuans.size()-1) {
            holder.separator.setVisibility(View.GONE);
        }
        else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return bantuans.size();
    }

    /**
     * Holds the three views looked up once per inflated row, so binding does not search the layout
     * again.
     */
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
        }
    }
}
