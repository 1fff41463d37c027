/*
 * Turns a list of promo products into cards using the same layout as the last-seen list. Each card
 * shows an image from the product image base URL and the price per unit, plus an optional
 * struck-through old price and a promo banner. Unlike the last-seen adapter, it has no
 * product-type logo or ads label, though a tap still sends the ads flag to ProductDetailActivity
 * with the id and name. The adapter keeps the caller's list itself, so the list must not change
 * without a notify call.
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

public class PromoBerandaRecyclerAdapter extends RecyclerView.Adapter<PromoBerandaRecyclerAdapter.PromoBerandaViewHolder> {
    AppCompatActivity activity;
    List<Product> products;

    /**
     * Same view ids as the last-seen card. The logo and ads views, if present in the layout, are
     * never looked up here, so they keep whatever the layout sets.
     */
    public static class PromoBerandaViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView imageView;
        public View promoBanner;
        public TextView titleText;
        public TextView priceText;
        public TextView priceTextOld;

        public PromoBerandaViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.promoBanner = itemView.findViewById(R.id.beranda_list_item_promo_banner);
            this.imageView = (ImageView) itemView.findViewById(R.id.beranda_list_item_image);
            this.titleText = (TextView) itemView.findViewById(R.id.beranda_list_item_title);
            this.priceText = (TextView) itemView.findViewById(R.id.beranda_list_item_price);
            this.priceTextOld = (TextView) itemView.findViewById(R.id.beranda_list_item_price_old);
        }
    }

    public PromoBerandaRecyclerAdapter(AppCompatActivity activity, List<Product> products) {
        this.activity = activity;
        this.products = products;
    }

    @Override
    public PromoBerandaRecyclerAdapter.PromoBerandaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.beranda_list_item_recycler, viewGroup, false);

        PromoBerandaViewHolder ptvh = new PromoBerandaViewHolder(view);
        return ptvh;
    }

    @Override
    public void onBindViewHolder(final PromoBerandaViewHolder holder, int position) {
        Product mProduct = products.get(position);

        // An image that is null, empty or the literal text "null", or a null activity, shows
        // noimage without a network load.
        if (mProduct.getImage() != null && (!mProduct.getImage().isEmpty()) &&
                (!mProduct.getImage().equals("null")) && activity != null) {
            // The URL is the LinkUtil base plus the product's image path; the placeholder shows
            // while it loads, and noimage shows if the load fails.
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

        // getSatuan must not return null; its lowercased value follows " / " after the formatted
        // price.
        String pricetext = AppUtils.getInstance().currencyFormat(mProduct.getPrice()) + " / " + mProduct.getSatuan().toLowerCase();

        holder.titleText.setText(mProduct.getName());
        holder.priceText.setText(pricetext);

        // A recycled holder may keep the strike-through flag. The non-promo branch and a promo
        // without priceOld only blank the text.
        if (mProduct.isPromo()) {
            // A missing old-price view, which the layout may lack, skips both branches; the banner
            // line below still runs.
            if (holder.priceTextOld != null && mProduct.getPriceOld() != null) {
                holder.priceTextOld.setText(AppUtils.getInstance().currencyFormat(mProduct.getPriceOld().doubleValue()));
                holder.priceTextOld.setPaintFlags(holder.priceTextOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }
            // Promo products show the banner only when showPromoLabel agrees.
            LayoutUtils.getInstance().setVisibility(holder.promoBanner, mProduct.showPromoLabel());
        } else {
            if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }

            LayoutUtils.getInstance().setVisibility(holder.promoBanner, false);
        }

        // Resolves the product when tapped, not when bound, because the card's position can change
        // after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION, for a removed item or a pending layout, makes the tap do nothing.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                Product product = products.get(adapterPosition);

                Intent iViewProduct = new Intent(activity, ProductDetailActivity.class);
                iViewProduct.putExtra("INDICATOR_EXTRA_PRODUCT_ID", product.getID());
                iViewProduct.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", product.getName());
                // The ads extra is put only when true and is absent otherwise.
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
