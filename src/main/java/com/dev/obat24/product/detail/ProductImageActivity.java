/*
 * Shows one product image in a PhotoView, opened from the image slider. It needs the image URL as
 * a String extra; without it the activity logs an error and finishes. Glide loads the URL with the
 * same placeholder and error drawables as the slider.
 */
package com.dev.obat24.product.detail;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.photoview.PhotoView;

public class ProductImageActivity extends BaseActivity {

    /**
     * Extra key that the image slider adapter uses to pass the large image URL.
     */
    public static final String INDICATOR_EXTRA_IMAGE_URL = "INDICATOR_EXTRA_IMAGE_URL";

    @Override
    public String getTag() {
        return "ProductImageActivity";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_image_activity);

        // Returning right after finish() stops the rest of onCreate from running when the URL
        // extra is absent.
        if (!getIntentExtra(INDICATOR_EXTRA_IMAGE_URL, String.class)) {
            DebugUtils.getInstance().e(getTag(), "image url is not passed");
            finish();
            return;
        }

        String imageUrl = getIntent().getStringExtra(INDICATOR_EXTRA_IMAGE_URL);


        PhotoView imageView = (PhotoView) this.findViewById(R.id.product_image_activity_photo_main);

        Glide.with(act()).load(imageUrl).apply(RequestOptions.placeholderOf(R.drawable.product_placeholder).error(R.drawable.noimage)).into(imageView);
    }
}
