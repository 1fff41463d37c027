/*
 * Fragment for one slide of an image slider; newInstance puts the image string into its arguments,
 * and onCreateView reads it back. The default slider drawable is shown first. When the string is
 * non-null, non-empty and not the literal text "null", Glide loads the string itself, with no base
 * URL added, over that drawable.
 */
package com.dev.obat24.bingkisan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;

public class BingkisanSlider extends BaseFragment {
    private static final String INDICATOR_BUNDLE_IMAGE = "image";

    public static BingkisanSlider newInstance(String image) {
        Bundle args = new Bundle();
        args.putString(INDICATOR_BUNDLE_IMAGE, image);

        BingkisanSlider fragment = new BingkisanSlider();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slider, container, false);

        String image = getArguments().getString(INDICATOR_BUNDLE_IMAGE);
        ImageView imageView = (ImageView) v.findViewById(R.id.slider_image);
        imageView.setImageResource(R.drawable.slider_default_1200);
        if (image != null && !image.isEmpty() && !image.equals("null")) {
            Glide.with(act())
                    .load(image)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.slider_default_1200))
                    .into(imageView);
        }
        return v;
    }
}
