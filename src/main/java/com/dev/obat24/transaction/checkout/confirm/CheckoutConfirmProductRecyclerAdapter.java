/*
 * Fills each row of the checkout confirmation product list from the Cart at the same position,
 * showing its image, name, unit price, quantity with unit, and subtotal. onCreateViewHolder
 * inflates the row layout, and CartViewHolder looks up its child views once. onBindViewHolder then
 * writes one cart's data into those views. The cart list is stored as given rather than copied, so
 * its current size is the row count each time getItemCount is called.
 */
package com.dev.obat24.transaction.checkout.confirm;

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
import com.dev.obat24.cart.Cart;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LinkUtil;

import java.util.List;

public class CheckoutConfirmProductRecyclerAdapter extends RecyclerView.Adapter<CheckoutConfirmProductRecyclerAdapter.CartViewHolder> {

    private BaseActivity activity;
    private List<Cart> carts;

    public CheckoutConfirmProductRecyclerAdapter(BaseActivity activity, List<Cart> carts) {
        this.activity = activity;
        this.carts = carts;
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_confirm_product_recycler, parent, false);
        CartViewHolder cartViewHolder = new CartViewHolder(itemView);
        return cartViewHolder;
    }

    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        final Cart cart = carts.get(position);
        String imageLink;
        // Carts whose product id starts with "BING_", or whose isBingkisan flag is set, take their
        // image from getImageBingkisanBaseUrl. All other carts use the product image base URL.
        if(cart.getProductId().startsWith("BING_") || cart.isBingkisan) {
            imageLink = LinkUtil.getInstance().getImageBingkisanBaseUrl();
        }
        else {
            imageLink = LinkUtil.getInstance().getImageProductBaseUrl();
        }
        // A null image name is appended as the text "null". The resulting link is only used when
        // the check below passes.
        imageLink += cart.getImage();

        // IMAGE
        if(cart.getImage() != null && !cart.getImage().isEmpty() && !cart.getImage().equals("null")) {
            // DiskCacheStrategy.ALL keeps both the source and the resized image on disk. The
            // placeholder shows while loading, and noimage replaces it if the request fails.
            Glide.with(activity)
                    .load(imageLink)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.noimage))
                    .into(holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.noimage);
        }

        holder.titleText.setText(cart.getProductName());
        holder.priceText.setText(AppUtils.getInstance().currencyFormat(cart.getProductPrice()));
        // The quantity is rounded to a whole number. For example, quantity 2.6 with unit "box"
        // shows "x 3 box".
        holder.quantityText.setText("x " + Math.round(cart.getQuantity()) + " " +cart.getSatuan());
        holder.subtotalText.setText(AppUtils.getInstance().currencyFormat(cart.getSubtotal()));
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }

    /**
     * Holds the row's child views so that binding does not repeat findViewById for every position.
     */
    public static class CartViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView imageView;
        public TextView titleText;
        public TextView priceText;
        public TextView quantityText;
        public TextView subtotalText;

        public CartViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            imageView = (ImageView) itemView.findViewById(R.id.checkout_confirm_product_recycler_image);
            titleText = (TextView) itemView.findViewById(R.id.checkout_confirm_product_recycler_title);
            priceText = (TextView) itemView.findViewById(R.id.checkout_confirm_product_recycler_price);
            quantityText = (TextView) itemView.findViewById(R.id.checkout_confirm_product_recycler_quantity);
            subtotalText = (TextView) itemView.findViewById(R.id.checkout_confirm_product_recycler_subtotal);
        }
    }
}
