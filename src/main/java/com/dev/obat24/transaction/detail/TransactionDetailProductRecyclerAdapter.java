/*
 * Lists the products of a transaction, each row showing an image, name, unit price, quantity with
 * unit and subtotal, and opens a detail screen when the name is tapped. An item whose product id
 * starts with "BING_" or whose isBingkisan flag is set is treated as a bingkisan. It takes its
 * image from the bingkisan base URL and opens BingkisanDetailActivity; any other item uses the
 * product image URL and opens ProductDetailActivity. The list comes from the constructor or from
 * setProductList, and neither one notifies the RecyclerView, so a swap appears only after the
 * caller notifies.
 */
package com.dev.obat24.transaction.detail;

import android.content.Intent;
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
import com.dev.obat24.bingkisan.Bingkisan;
import com.dev.obat24.bingkisan.BingkisanDetailActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LinkUtil;

import java.util.ArrayList;
import java.util.List;

public class TransactionDetailProductRecyclerAdapter extends RecyclerView.Adapter<TransactionDetailProductRecyclerAdapter.CartViewHolder> {

    private BaseActivity activity;
    /**
     * Starts empty so getItemCount works when the single-argument constructor is used.
     */
    private List<Cart> carts = new ArrayList<>();

    public TransactionDetailProductRecyclerAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public TransactionDetailProductRecyclerAdapter(BaseActivity activity, List<Cart> carts) {
        this.activity = activity;
        this.carts = carts;
    }

    /**
     * Keeps the given reference and returns this for chaining; the caller still has to trigger a
     * redraw.
     */
    public TransactionDetailProductRecyclerAdapter setProductList(List<Cart> carts) {
        this.carts = carts;
        return this;
    }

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

            this.imageView = itemView.findViewById(R.id.transaction_detail_product_recycler_image);
            this.titleText = itemView.findViewById(R.id.transaction_detail_product_recycler_title);
            this.priceText = itemView.findViewById(R.id.transaction_detail_product_recycler_price);
            this.quantityText = itemView.findViewById(R.id.transaction_detail_product_recycler_quantity);
            this.subtotalText = itemView.findViewById(R.id.transaction_detail_product_recycler_subtotal);

        }
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_detail_product_recycler, parent, false);
        return new CartViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CartViewHolder holder, final int position) {
        // A null list or an out-of-range position leaves the holder untouched instead of throwing.
        if(carts == null || position < 0 || position >= carts.size()) return;
        Cart cart = carts.get(position);

        String imageUrl;

        // The URL is the base URL joined directly to the image name, for example the bingkisan
        // base plus "a.jpg". It is only loaded when the name is non-empty and is not the literal
        // text "null"; otherwise the row shows noimage.
        if (cart.getProductId().startsWith("BING_") || cart.isBingkisan) {
            imageUrl = LinkUtil.getInstance().getImageBingkisanBaseUrl() + cart.getImage();
        } else {
            imageUrl = LinkUtil.getInstance().getImageProductBaseUrl() + cart.getImage();
        }

        // Image
        if (cart.getImage() != null && !cart.getImage().isEmpty() && !cart.getImage().equals("null"))
            Glide.with(activity).load(imageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.noimage))
                    .into(holder.imageView);
        else
            holder.imageView.setImageResource(R.drawable.noimage);

        // Title
        holder.titleText.setText(cart.getProductName());

        // Price
        holder.priceText.setText(AppUtils.getInstance().currencyFormat(cart.getProductPrice()));

        // Quantity and unit
        holder.quantityText.setText("x " + String.valueOf(Math.round(cart.getQuantity())) + " " + cart.getSatuan());

        // Subtotal
        holder.subtotalText.setText(AppUtils.getInstance().currencyFormat(cart.getSubtotal()));

        // List on click listener
        holder.titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, because rows
                // can move after binding. NO_POSITION or an index past the list end makes the tap
                // do nothing.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION && carts.size() > adapterPosition) {
                    Cart cart = carts.get(adapterPosition);

                    if (cart != null) {
                        if (cart.getProductId().startsWith("BING_") || cart.isBingkisan) {
                            // A bingkisan opens only when it has contents; with none, the tap does
                            // nothing.
                            if (cart.getIsiBingkisan() != null && cart.getIsiBingkisan().size() > 0) {
                                Bingkisan bingkisan = new Bingkisan(
                                        Integer.parseInt(cart.getProductId().replace("BING_", "")),
                                        cart.getProductName(),
                                        cart.getImage(),
                                        cart.getProductPrice(),
                                        cart.getProductMaxQty(),
                                        cart.getIsiBingkisan());

                                Intent intent = new Intent(activity, BingkisanDetailActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_BINGKISAN", bingkisan);
                                activity.startActivity(intent);
                            }
                        } else {
                            // A regular product is opened by its id and name under these literal
                            // extra keys, which the detail screen reads.
                            Intent intent = new Intent(activity, ProductDetailActivity.class);
                            intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", cart.getProductId());
                            intent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", cart.getProductName());
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }
}
