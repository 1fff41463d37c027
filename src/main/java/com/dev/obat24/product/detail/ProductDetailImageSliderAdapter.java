/*
 * Shows a product's images as swipeable pages, one page per ProductImage in the list. For each
 * page, instantiateItem inflates the item layout, has Glide load the image URL with a placeholder
 * and an error drawable, and adds the page to the container. Tapping the image opens
 * ProductImageActivity with the large URL, or the normal URL if there is no large one. The
 * inflated page view is returned as the page key, so isViewFromObject compares it with the view
 * and destroyItem removes it from the container.
 */
package com.dev.obat24.product.detail;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.product.objects.ProductImage;

import java.util.ArrayList;

public class ProductDetailImageSliderAdapter extends PagerAdapter {
    private ProductDetailActivity activity;
    private LayoutInflater inflater;
    /**
     * Not copied, so changes to the caller's list change getCount; the pager must be notified when
     * that happens.
     */
    private ArrayList<ProductImage> productImages;


    public ProductDetailImageSliderAdapter(final ProductDetailActivity act, final ArrayList<ProductImage> prodImages) {
        this.activity = act;
        this.productImages = prodImages;
        inflater = LayoutInflater.from(act);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return productImages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.product_detail_image_item, view, false);

        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        ProductImage prodImage = productImages.get(position);

        // With a null URL nothing is loaded, so the image view keeps whatever the layout gives it.
        if (prodImage.getUrl() != null) {
            Glide.with(activity).load(prodImage.getUrl()).apply(RequestOptions.placeholderOf(R.drawable.product_placeholder).error(R.drawable.noimage)).into(imageView);
        }

        // Computed now and captured by the click listener, so the viewer gets the URL as it was
        // when the page was built.
        final String urlLarge = prodImage.getUrlLarge() != null ? prodImage.getUrlLarge() : prodImage.getUrl();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProductImageActivity.class);
                intent.putExtra(ProductImageActivity.INDICATOR_EXTRA_IMAGE_URL, urlLarge);
                activity.startActivity(intent);
            }
        });

        // Added at index 0, not appended; the pager places pages itself, so child order does not
        // matter.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

}
