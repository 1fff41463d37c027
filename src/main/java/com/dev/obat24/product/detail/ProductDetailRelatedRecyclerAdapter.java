/*
 * Shows related products as cards and opens a product's detail screen when its card is tapped.
 * Binding fills each recycled holder from its Product: the image from the product image base URL,
 * a product-type logo, the price per unit, the struck-through old price and promo banner for
 * promotions, and the ads label. Because holders are reused, each branch writes every view it
 * touches, so values from an earlier product do not stay behind. The click extras use literal key
 * strings that ProductDetailActivity reads.
 */
package com.dev.obat24.product.detail;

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
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;

import java.util.List;

public class ProductDetailRelatedRecyclerAdapter extends RecyclerView.Adapter<ProductDetailRelatedRecyclerAdapter.ProductDetailRelatedViewHolder> {

    AppCompatActivity activity;
    List<Product> products;

    public ProductDetailRelatedRecyclerAdapter(AppCompatActivity act, List<Product> products) {
        this.activity = act;
        this.products = products;
    }

    /**
     * Holds the card's views, looked up once per inflated card so binding does no findViewById
     * calls.
     */
    public static class ProductDetailRelatedViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View promoBanner, adsLabel;
        public ImageView imageView, logoProductType;
        public TextView titleText, priceText, priceTextOld;

        public ProductDetailRelatedViewHolder(View view) {
            super(view);
            itemView = view;

            promoBanner = view.findViewById(R.id.product_detail_related_recycler_promo_banner);
            adsLabel = view.findViewById(R.id.product_detail_related_recycler_ads_label);
            imageView = (ImageView) view.findViewById(R.id.product_detail_related_recycler_image);
            logoProductType = (ImageView) view.findViewById(R.id.product_detail_related_recycler_image_product_type);
            titleText = (TextView) view.findViewById(R.id.product_detail_related_recycler_title);
            priceText = (TextView) view.findViewById(R.id.product_detail_related_recycler_price);
            priceTextOld = (TextView) view.findViewById(R.id.product_detail_related_recycler_price_old);

        }
    }

    @Override
    public ProductDetailRelatedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_detail_related_recycler, parent, false);

        ProductDetailRelatedViewHolder vh = new ProductDetailRelatedViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ProductDetailRelatedViewHolder holder, int position) {
        Product product = products.get(position);
        // An image name counts as present only if it is non-null, not empty and not the literal
        // text "null". The activity must also be set, since Glide is tied to it.
        if (product.getImage() != null && !product.getImage().isEmpty() && !product.getImage().equals("null") && activity != null) {
            Glide.with(activity).load(LinkUtil.getInstance().getImageProductBaseUrl() + products.get(position).getImage()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).placeholder(R.drawable.product_placeholder).error(R.drawable.noimage)).into(holder.imageView);
        } else {
            // Clearing cancels any load still pending from the holder's earlier product, so it
            // cannot finish later and replace the noimage drawable.
            Glide.with(holder.imageView).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.noimage);
        }
        // A null resource means the product has no type logo, and the logo view is hidden.
        Integer logoProductType = product.getLogoProductTypeResource();
        if (logoProductType != null) {
            holder.logoProductType.setImageResource(logoProductType);
            LayoutUtils.getInstance().setVisibility(holder.logoProductType, true);
        } else {
            LayoutUtils.getInstance().setVisibility(holder.logoProductType, false);
        }

        // Formats as the currency text, then " / ", then the unit in lower case; for example, a
        // price of 15000 with unit "Strip" ends in " / strip". getSatuan must not return null
        // here.
        String priceRupiah = AppUtils.getInstance().currencyFormat(product.getPrice()) + " / " + product.getSatuan().toLowerCase();
        holder.titleText.setText(product.getName());
        holder.priceText.setText(priceRupiah);

        // In a promotion the old price shows only when getPriceOld is non-null; in every other
        // case the text is emptied. priceTextOld is checked for null because the layout may not
        // contain that view.
        if (product.isPromo()) {

            if (holder.priceTextOld != null && product.getPriceOld() != null) {
                holder.priceTextOld.setText(AppUtils.getInstance().currencyFormat(product.getPriceOld()));
                // The strike-through flag is OR-ed into the existing paint flags, so other flags
                // on the view are kept.
                holder.priceTextOld.setPaintFlags(holder.priceTextOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }
            // A promo product shows its banner only if showPromoLabel is true; products without a
            // promo never show it.
            LayoutUtils.getInstance().setVisibility(holder.promoBanner, product.showPromoLabel());
        } else {
            if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }
            LayoutUtils.getInstance().setVisibility(holder.promoBanner, false);

        }
        LayoutUtils.getInstance().setVisibility(holder.adsLabel, product.isAds());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's current adapter position at click time rather than the
                // position it was bound at, so the product still matches after items shift.
                Product prod = products.get(holder.getAdapterPosition());
                Intent intent = new Intent(activity, ProductDetailActivity.class);
                intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", prod.getID());
                intent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", prod.getName());
                if (prod.isAds()) {
                    // The flag is set only for ads, so its absence means the product did not come
                    // from an ad.
                    intent.putExtra("INDICATOR_EXTRA_FROM_ADS", true);
                }
                activity.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
