/*
 * Shows cart items as rows of product image and product name, built from either a single cart or a
 * list of carts. RecyclerView calls onCreateViewHolder to inflate a cart_resep_recycler row, then
 * onBindViewHolder to fill it from the list entry at that position, and reads getItemCount for the
 * list size.
 */
package com.dev.obat24.cart;

import android.support.v7.app.AppCompatActivity;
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
import com.dev.obat24.tools.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class CartResepRecyclerAdapter extends RecyclerView.Adapter<CartResepRecyclerAdapter.ViewHolder> {

    AppCompatActivity activity;
    List<Cart> cartsNeedResep;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;

        public ViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageview);
            textView = (TextView) v.findViewById(R.id.textview);
        }
    }

    /**
     * Wraps the single cart in a new one-element list, so getItemCount returns 1.
     */
    public CartResepRecyclerAdapter(AppCompatActivity activity, Cart cart) {
        this.activity = activity;
        this.cartsNeedResep = new ArrayList<Cart>();
        this.cartsNeedResep.add(cart);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the caller must notify the adapter
     * after changing it.
     */
    public CartResepRecyclerAdapter(AppCompatActivity activity, List<Cart> cartsNeedResep) {
        this.activity = activity;
        this.cartsNeedResep = cartsNeedResep;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cart_resep_recycler, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A position outside the list leaves the recycled row showing what it last showed instead
        // of throwing.
        if (position >= 0 && position < cartsNeedResep.size()) {

            final Cart cart = cartsNeedResep.get(position);

            String imageUrl = LinkUtil.getInstance().getImageProductBaseUrl()+cart.getImage();
            // A null, empty or literal "null" image name means there is no image, so the bundled
            // noimage drawable is shown and no network load starts.
            if (cart.getImage() == null || cart.getImage().isEmpty() || cart.getImage().equals("null")) {
                holder.imageView.setImageResource(R.drawable.noimage);
            }
            else {
                // Glide caches the image on disk, shows product_placeholder while loading and
                // shows noimage if the load fails.
                Glide.with(activity).load(imageUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product_placeholder)
                        .error(R.drawable.noimage))
                        .into(holder.imageView);
            }
            holder.textView.setText(cart.getProductName());
        }
    }

    @Override
    public int getItemCount() {
        return cartsNeedResep.size();
    }
}
