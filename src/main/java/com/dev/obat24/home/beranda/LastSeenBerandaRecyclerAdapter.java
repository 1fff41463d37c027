/*
 * Turns a list of products into cards built from beranda_list_item_recycler. Each card shows an
 * image from the product image base URL, an optional product-type logo, and the price per unit.
 * Promos also show a struck-through old price and a promo banner, and ads show an ads label. Each
 * bind resets every one of these views, so a recycled card keeps nothing from its last product.
 * Tapping a card opens ProductDetailActivity with the product id, name and an ads flag. The
 * adapter keeps the caller's list itself, so changes to that list must be followed by the usual
 * notify calls.
 */
package com.dev.obat24.home.beranda;

import android.content.Intent;
import android.graphics.Paint;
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
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;

import java.util.List;

public class LastSeenBerandaRecyclerAdapter extends RecyclerView.Adapter<LastSeenBerandaRecyclerAdapter.LastSeenBerandaViewHolder> {
    /**
     * Used as the Glide context and to start the detail screen; a null activity makes cards show
     * the no-image drawable.
     */
    AppCompatActivity activity;
    List<Product> products;

    /**
     * Looks each child view up once per inflated card. priceTextOld may be null when the layout
     * has no such view, and the bind code checks for that.
     */
    public static class LastSeenBerandaViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView imageView;
        public View promoBanner;
        public View adsLabel;
        public TextView titleText;
        public TextView priceText;
        public TextView priceTextOld;
        public ImageView logoProductType;

        public LastSeenBerandaViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.promoBanner = itemView.findViewById(R.id.beranda_list_item_promo_banner);
            this.adsLabel = itemView.findViewById(R.id.beranda_list_item_ads_label);
            this.imageView = (ImageView) itemView.findViewById(R.id.beranda_list_item_image);
            this.logoProductType = (ImageView) itemView.findViewById(R.id.beranda_list_item_image_product_type);
            this.titleText = (TextView) itemView.findViewById(R.id.beranda_list_item_title);
            this.priceText = (TextView) itemView.findViewById(R.id.beranda_list_item_price);
            this.priceTextOld = (TextView) itemView.findViewById(R.id.beranda_list_item_price_old);
        }
    }

    public LastSeenBerandaRecyclerAdapter(AppCompatActivity activity, List<Product> products) {
        this.activity = activity;
        this.products = products;
    }

    @Override
    public LastSeenBerandaRecyclerAdapter.LastSeenBerandaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.beranda_list_item_recycler, viewGroup, false);

        LastSeenBerandaViewHolder ptvh = new LastSeenBerandaViewHolder(view);
        return ptvh;
    }

    @Override
    public void onBindViewHolder(final LastSeenBerandaViewHolder holder, int position) {
        // Products are read by position. The list must not change without a notify call, or the
        // position can point past its end.
        Product mProduct = products.get(position);

        // An image that is null, empty or the literal text "null", or a missing activity, falls
        // back to the no-image drawable without a network load.
        if (mProduct.getImage() != null && (!mProduct.getImage().isEmpty()) &&
                (!mProduct.getImage().equals("null")) && activity != null) {
            // The URL is the base from LinkUtil with the product's image path appended; for
            // example, image "a.jpg" loads base + "a.jpg". The placeholder shows while it loads,
            // and noimage shows if the load fails.
            Glide
                    .with(activity)
                    .load(LinkUtil.getInstance().getImageProductBaseUrl() + products.get(position).getImage())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.product_placeholder)
                    .error(R.drawable.noimage))
                    .into(holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.noimage);
        }

        // A null logo resource hides the logo view, so a recycled card cannot keep the previous
        // product's logo.
        Integer logoProductTypeResource = mProduct.getLogoProductTypeResource();
        if (logoProductTypeResource != null) {
            holder.logoProductType.setImageResource(logoProductTypeResource);
            LayoutUtils.getInstance().setVisibility(holder.logoProductType, true);
        } else {
            LayoutUtils.getInstance().setVisibility(holder.logoProductType, false);
        }

        // Builds text like "<formatted price> / box" from the unit, lowercased. getSatuan must not
        // return null, because toLowerCase is called on it.
        String pricetext = AppUtils.getInstance().currencyFormat(mProduct.getPrice()) + " / " + mProduct.getSatuan().toLowerCase();

        holder.titleText.setText(mProduct.getName());
        holder.priceText.setText(pricetext);

        if (mProduct.isPromo()) {
            // The old-price view may be absent from the layout. A promo without priceOld blanks
            // the old price text.
            if (holder.priceTextOld != null && mProduct.getPriceOld() != null) {
                holder.priceTextOld.setText(AppUtils.getInstance().currencyFormat(mProduct.getPriceOld().doubleValue()));
                // ORs strike-through into the existing paint flags, so the old price shows crossed
                // out.
                holder.priceTextOld.setPaintFlags(holder.priceTextOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }
            // A promo does not always get the banner; that depends on showPromoLabel.
            LayoutUtils.getInstance().setVisibility(holder.promoBanner, mProduct.showPromoLabel());
        } else {
            if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }

            LayoutUtils.getInstance().setVisibility(holder.promoBanner, false);
        }

        // The ads label follows isAds on every bind, for promos and non-promos alike.
        LayoutUtils.getInstance().setVisibility(holder.adsLabel, mProduct.isAds());

        // A new listener is set on every bind. It looks the product up when tapped rather than
        // capturing the bound one, because the card may have moved since.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the item was removed or the layout is pending, so the tap is
                // ignored instead of indexing a wrong entry.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                Product product = products.get(adapterPosition);

                Intent iViewProduct = new Intent(activity, ProductDetailActivity.class);
                iViewProduct.putExtra("INDICATOR_EXTRA_PRODUCT_ID", product.getID());
                iViewProduct.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", product.getName());
                // The ads extra is put only for ad products and is absent otherwise.
                if (product.isAds()) {
                    iViewProduct.putExtra("INDICATOR_EXTRA_FROM_ADS", true);
                }

                activity.startActivity(iViewProduct);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
