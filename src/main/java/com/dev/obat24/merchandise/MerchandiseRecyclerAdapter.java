/*
 * Shows a list of Merchandise items as checkout confirmation rows, each with an image, a name, a
 * quantity and a price text. The list is held by reference and can be given at construction or
 * replaced later through setMerchandiseList. Each row's views are inflated and looked up once per
 * holder, and onBindViewHolder fills a recycled holder's cached views for the position being
 * shown.
 */
package com.dev.obat24.merchandise;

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
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class MerchandiseRecyclerAdapter extends RecyclerView.Adapter<MerchandiseRecyclerAdapter.CartViewHolder> {

    /**
     * Used as the Glide request scope, so image loads follow this activity's lifecycle.
     */
    private BaseActivity activity;

    /**
     * Held by reference, not copied, so changes the caller makes to the passed list show up on the
     * next bind.
     */
    private List<Merchandise> merchandiseList;

    public MerchandiseRecyclerAdapter(BaseActivity activity){
        merchandiseList = new ArrayList<>();
        this.activity = activity;
    }

    public MerchandiseRecyclerAdapter(BaseActivity activity, List<Merchandise> merchandiseList) {
        this.activity = activity;
        this.merchandiseList = merchandiseList;
    }
    
    /**
     * Replaces the backing list and returns this for chaining; it does not refresh any rows, so
     * rows already bound keep their old contents until the adapter is notified.
     */
    public MerchandiseRecyclerAdapter setMerchandiseList(List<Merchandise> merchandiseList) {
        this.merchandiseList = merchandiseList;
        return this;
    }
    
    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_confirm_product_recycler, parent, false);
        return new CartViewHolder(view);
    }


    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {

        // When the list is null or the position falls outside it, binding is skipped and the
        // holder keeps whatever it showed before.
        if(merchandiseList != null && position >= 0 && position < merchandiseList.size()){
            Merchandise merchandise = merchandiseList.get(position);
            // The URL is the merchandise image base followed by the image value as given, so a
            // base ending in a slash and the image a.png give that base followed by a.png.
            String imageRealUrl = LinkUtil.getInstance()
                    .getImageMerchandiseBaseUrl() + merchandise.getImage();

            // Without an image the row shows the placeholder.
            String image = String.valueOf(merchandise.getImage());
            // String.valueOf turns a null image into the text "null", so both a null and an empty
            // image take the placeholder branch.
            if(!image.isEmpty() && !image.equals("null"))
                Glide.with(activity)
                        .load(imageRealUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product_placeholder))
                        .into(holder.imageView);
            else {
                // Clearing cancels any load still pending for this recycled holder, so a late
                // image cannot replace the placeholder.
                Glide.with(activity).clear(holder.imageView);
                holder.imageView.setImageResource(R.drawable.product_placeholder);
            }

            holder.titleText.setText(merchandise.getName());
            // The quantity gets an "x " prefix, so a quantity of 3 shows as "x 3".
            holder.quantityText.setText("x " +merchandise.getQty());
            holder.subtotalText.setText(merchandise.getPriceText());
        }
    }

    @Override
    public int getItemCount() {
        return merchandiseList.size();
    }

    /**
     * Finds each row's views once when the holder is created, so binding does not search the view
     * tree again.
     */
    public static class CartViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView imageView;
        public TextView titleText;
        public TextView priceText;
        public TextView quantityText;
        public TextView subtotalText;

        public CartViewHolder(View view) {
            super(view);
            itemView = view;

            imageView = itemView.findViewById(R.id.checkout_confirm_product_recycler_image);
            titleText = itemView.findViewById(R.id.checkout_confirm_product_recycler_title);
            priceText = itemView.findViewById(R.id.checkout_confirm_product_recycler_price);
            quantityText = itemView.findViewById(R.id.checkout_confirm_product_recycler_quantity);
            subtotalText = itemView.findViewById(R.id.checkout_confirm_product_recycler_subtotal);
        }
    }

}
