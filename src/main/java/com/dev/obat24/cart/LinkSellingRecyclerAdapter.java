/*
 * Shows product rows with an image, a product-type logo, the name, the price per unit, a
 * struck-through old price for promos and an ads label, and opens the product detail screen when a
 * row is tapped. onBindViewHolder fills a recycled LinkSellingViewHolder from the product at that
 * position. It sets or hides the image, logo, old price and labels on every bind so that a row
 * does not keep the previous product's values. The click listener reads the holder's adapter
 * position at tap time rather than at bind time, so it follows items that have moved since
 * binding.
 */
package com.dev.obat24.cart;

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

public class LinkSellingRecyclerAdapter extends RecyclerView.Adapter<LinkSellingRecyclerAdapter.LinkSellingViewHolder> {

    //This is the data source
    List<Product> products;
    /**
     * Serves as the Glide host and as the context for starting ProductDetailActivity; when it is
     * null, images fall back to noimage.
     */
    AppCompatActivity activity;

    /**
     * Looks up each row view once per inflated row, so binds do not search the view tree again.
     */
    public static class LinkSellingViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public View promoBanner;
        public View adsLabel;
        public ImageView imageView;
        public ImageView logoProductType;
        public TextView titleText;
        public TextView priceText, priceTextOld;

        public LinkSellingViewHolder(View v) {
            super(v);
            itemView = v;
            promoBanner = v.findViewById(R.id.beranda_list_item_promo_banner);
            adsLabel = v.findViewById(R.id.beranda_list_item_ads_label);
            imageView = (ImageView) v.findViewById(R.id.beranda_list_item_image);
            logoProductType = (ImageView) v.findViewById(R.id.beranda_list_item_image_product_type);
            titleText = (TextView) v.findViewById(R.id.beranda_list_item_title);
            priceText = (TextView) v.findViewById(R.id.beranda_list_item_price);
            // The bind code null-checks priceTextOld, so a layout without the old-price view still
            // binds.
            priceTextOld = (TextView) v.findViewById(R.id.beranda_list_item_price_old);
        }
    }

    // Provide a suitable constructor
    public LinkSellingRecyclerAdapter(AppCompatActivity activity, List<Product> products) {
        this.activity = activity;
        this.products = products;
    }

    @Override
    public LinkSellingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.linkselling_list_item_recycler, parent, false);

        LinkSellingViewHolder vh = new LinkSellingViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final LinkSellingViewHolder holder, int position) {

        final Product item = products.get(position);

        // A null, empty or literal "null" image name means there is no image URL, so the bundled
        // noimage drawable is shown.
        if (item.getImage() == null || item.getImage().isEmpty() || item.getImage().equals("null")) {
            holder.imageView.setImageResource(R.drawable.noimage);
        }
        else {
            // Glide.with needs a host; without the activity, the row shows noimage instead of
            // loading.
            if (activity != null) {
                Glide.with((activity)).load(LinkUtil.getInstance().getImageProductBaseUrl()+products.get(position).getImage())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product_placeholder)
                        .error(R.drawable.noimage))
                        .into(holder.imageView);
            }
            else {
                holder.imageView.setImageResource(R.drawable.noimage);
            }
        }

        // A null resource id means the product has no type logo, so the view is hidden rather than
        // keeping the last row's logo.
        Integer res = item.getLogoProductTypeResource();
        if (res != null) {
            holder.logoProductType.setImageResource(res);
            LayoutUtils.getInstance().setVisibility(holder.logoProductType, true);
        }
        else {
            LayoutUtils.getInstance().setVisibility(holder.logoProductType, false);
        }

        // The unit is lowercased and appended after a slash; for example, a formatted price P with
        // unit "BOX" becomes "P / box".
        String strPrice = AppUtils.getInstance().currencyFormat(item.getPrice());
        strPrice += " / "+item.getSatuan().toLowerCase();
        holder.titleText.setText(item.getName());
        holder.priceText.setText(strPrice);
        // Promo rows show the old price when it is known, and the banner follows showPromoLabel,
        // so a promo product can still hide its banner.
        if (item.isPromo()) {
            if (holder.priceTextOld != null && item.getPriceOld() != null) {
                String strPriceOld = AppUtils.getInstance().currencyFormat(item.getPriceOld());
                holder.priceTextOld.setText(strPriceOld);
                // ORing the flag keeps the TextView's existing paint flags while adding
                // strike-through.
                holder.priceTextOld.setPaintFlags(holder.priceTextOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }
            LayoutUtils.getInstance().setVisibility(holder.promoBanner, item.showPromoLabel());
        }
        else {
            // Clearing the text stops a recycled promo row from showing an old price for a
            // non-promo product.
            if (holder.priceTextOld != null) {
                holder.priceTextOld.setText("");
            }
            LayoutUtils.getInstance().setVisibility(holder.promoBanner, false);
        }
        LayoutUtils.getInstance().setVisibility(holder.adsLabel, item.isAds());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the item was removed or the adapter is being updated, so the
                // tap is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                Product item = products.get(pos);
                Intent i = new Intent(activity, ProductDetailActivity.class);
                i.putExtra("INDICATOR_EXTRA_PRODUCT_ID", item.getID());
                i.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", item.getName());
                // The ads flag is added only for ads, so for other products the detail screen
                // finds no such extra.
                if (item.isAds()) {
                    i.putExtra("INDICATOR_EXTRA_FROM_ADS", true);
                }
                activity.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
