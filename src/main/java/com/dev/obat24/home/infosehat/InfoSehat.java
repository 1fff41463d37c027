/*
 * Holds the health-info article model together with the adapter that lists it. The adapter shows
 * each item's title and image and, on a tap of the button view, redirects to the item's url
 * through RedirectHelper. Set the tag before view holders are created, since it chooses the row
 * layout only in onCreateViewHolder.
 */
package com.dev.obat24.home.infosehat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.RedirectHelper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InfoSehat {

    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private Activity context;
        private List<Item> items;

        /**
         * The empty default keeps toLowerCase from failing when setTag is never called, and it
         * selects the standard layout.
         */
        private String tag = "";

        public void setTag(String tag) {
            this.tag = tag;
        }

        public Adapter(Activity context, List<Item> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            int layout = R.layout.infosehat_recycler;
            // The match ignores case, so "Home" and "HOME" also choose the home layout.
            if (tag.toLowerCase().equals("home")) layout = R.layout.home_infosehat_recycler;

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
            return new Adapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (position >= 0 && position < items.size()) {
                final Item item = items.get(position);
                LayoutUtils.getInstance().setText(viewHolder.textViewTitle, item.title);
                // No placeholder or error image is set, so the view shows whatever Glide gives for
                // a failed or missing URL.
                Glide.with(context)
                        .load(item.imageUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(viewHolder.imageView);
                viewHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The redirect is skipped while the activity is finishing, so no
                        // navigation starts from a closing screen.
                        if (context != null) {
                            if (!context.isFinishing()) {
                                new RedirectHelper(context).setUri(item.url).redirectHandled();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView textViewTitle;
            ImageView imageView;
            View button;
            public ViewHolder(View itemView) {
                super(itemView);
                textViewTitle = (TextView)itemView.findViewById(R.id.textViewTitle);
                imageView = (ImageView)itemView.findViewById(R.id.imageView);
                button = itemView.findViewById(R.id.button);
            }
        }

    }

    /**
     * Gson maps the JSON key image_url onto imageUrl, and title and url by their names.
     */
    public static class Item {
        public String title;
        @SerializedName("image_url")
        public String imageUrl;
        public String url;
    }

}
