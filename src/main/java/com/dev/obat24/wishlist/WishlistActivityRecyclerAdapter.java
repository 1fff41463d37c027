/*
 * Binds the wishlist screen's grid: each row shows a label and up to four product thumbnails
 * loaded with Glide, opens that list's products on tap, and asks for confirmation before deleting
 * it. It holds the activity's own list object, so removals made in WishlistActivity appear after
 * notifyDataSetChanged. It reports back through the activity: deletion goes through
 * wishlistRemove, and product-list results arrive under the FROM_PRODUCT_LIST request code.
 */
package com.dev.obat24.wishlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.tools.MessageHelper;

import java.util.ArrayList;
import java.util.List;

class WishlistActivityRecyclerAdapter extends RecyclerView.Adapter<WishlistActivityRecyclerAdapter.ViewHolder> {
    private WishlistActivity activity;
    private List<WishlistItem> wishlist;

    WishlistActivityRecyclerAdapter(WishlistActivity activity, List<WishlistItem> wishlist) {
        this.activity = activity;
        this.wishlist = wishlist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wishlist_activity_recycler, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(position < 0 || position > wishlist.size()) return;

        final WishlistItem wishlistItem = wishlist.get(position);

        // A null entry leaves the row unbound.
        if(wishlistItem == null) return;

        holder.textView.setText(wishlistItem.label);

        // Every one of the four slots is cleared first because holders are recycled: a row with
        // two URLs fills slots 0 and 1 and leaves 2 and 3 blank instead of showing a previous
        // row's images. The transparent placeholder and error drawable keep a slot empty while
        // loading or on failure.
        for (int i = 0; i < 4; i++) {
            holder.imageViews.get(i).setImageDrawable(null);
            if (wishlistItem.imageUrls.size() > i) {
                String imageUrl = wishlistItem.imageUrls.get(i);

                Glide.with(activity)
                        .load(imageUrl)
                        .apply(RequestOptions.placeholderOf(R.drawable.transparent)
                        .error(R.drawable.transparent))
                        .into(holder.imageViews.get(i));
            }
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras ask ProductListActivity for this wishlist's products and pass the
                // label, prefixed, as the search query extra; starting it from the activity makes
                // the result arrive in WishlistActivity.onActivityResult.
                Intent i = new Intent(activity, ProductListActivity.class);
                i.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_PRODUCT_WISHLIST");
                i.putExtra("INDICATOR_EXTRA_WISHLIST_ID", wishlistItem.id);
                i.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", "P3K: " + wishlistItem.label);
                activity.startActivityForResult(i, WishlistActivity.FROM_PRODUCT_LIST);
            }
        });

        holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only from the OK button of the confirmation dialog; the cancel
                // button just closes it.
                MessageHelper mh = new MessageHelper(activity);
                mh.setMessage("Yakin akan menghapus kotak P3K ini?")
                        .setOkButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // wishlistItem is captured at bind time, so the id sent is the one
                                // of the row as it was bound.
                                activity.wishlistRemove(wishlistItem.id);
                            }
                        })
                        .setCancelButton("Tidak")
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return wishlist.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        View buttonRemove;

        TextView textView;
        List<ImageView> imageViews = new ArrayList<>();

        /**
         * The image views are added in slot order, so imageViews index i shows imageUrls index i.
         */
        ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            buttonRemove = view.findViewById(R.id.buttonRemove);

            textView = view.findViewById(R.id.textview);
            imageViews.add((ImageView)view.findViewById(R.id.imageview_product_1));
            imageViews.add((ImageView)view.findViewById(R.id.imageview_product_2));
            imageViews.add((ImageView)view.findViewById(R.id.imageview_product_3));
            imageViews.add((ImageView)view.findViewById(R.id.imageview_product_4));
        }
    }
}
