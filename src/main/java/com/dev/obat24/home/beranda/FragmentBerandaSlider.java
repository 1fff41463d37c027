/*
 * One page of the home image slider. newInstance stores an init flag, an image URL and a link in
 * the fragment arguments, and onCreateView reads them back. The init page, and any page with a
 * missing image, show the bundled default drawable. Otherwise the image is loaded through Glide,
 * and a usable link opens through RedirectHelper on tap. Both onCreateView and setTimer install a
 * touch listener that cancels the auto-scroll Timer. The listener reads the timer field when it
 * fires, so the two can run in either order.
 */
package com.dev.obat24.home.beranda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.tools.RedirectHelper;

import java.util.Timer;

public class FragmentBerandaSlider extends BaseFragment {
    private static final String INDICATOR_BUNDLE_IS_INIT = "isinit";
    private static final String INDICATOR_BUNDLE_IMAGE = "image";
    private static final String INDICATOR_BUNDLE_URL = "url";

    ImageView imageView;
    Timer timer;

    /**
     * Values go into the arguments Bundle rather than fields, so they survive the fragment being
     * recreated by the system.
     */
    public static FragmentBerandaSlider newInstance(boolean isInit, String image, String url) {
        Bundle args = new Bundle();
        args.putBoolean(INDICATOR_BUNDLE_IS_INIT, isInit);
        args.putString(INDICATOR_BUNDLE_IMAGE, image);
        args.putString(INDICATOR_BUNDLE_URL, url);

        FragmentBerandaSlider fragment = new FragmentBerandaSlider();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.slider, container, false);
        boolean isInit = getArguments().getBoolean(INDICATOR_BUNDLE_IS_INIT);
        String image = getArguments().getString(INDICATOR_BUNDLE_IMAGE);
        final String url = getArguments().getString(INDICATOR_BUNDLE_URL);

        imageView = (ImageView) view.findViewById(R.id.slider_image);

        // The init flag wins over any image. An image that is null, empty or the literal text
        // "null" is treated as missing, so that slide also gets the default drawable and no click
        // action.
        if (isInit) {
            imageView.setImageResource(R.drawable.slider_default);
        } else if (image != null && !image.isEmpty() && !image.equals("null")) {
            Glide
                    .with(act())
                    .load(image)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.slider_default))
                    .into(imageView);

            // The link check ignores case, unlike the exact "null" check on the image. A link is
            // attached only when an image was given, so default slides are never clickable.
            if (url != null && (!url.isEmpty()) && (!url.equalsIgnoreCase("null"))) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RedirectHelper redirectHelper = new RedirectHelper(act());
                        redirectHelper.setUri(url).redirectHandled();
                    }
                });
            }
        } else {
            imageView.setImageResource(R.drawable.slider_default);
        }

        // Covers the case where setTimer ran before the view existed; the listener is only
        // installed once imageView is set.
        imageViewTriggerCancel();

        return view;
    }

    /**
     * Can be called before or after onCreateView. Before it, imageView is still null, so only the
     * timer is stored and onCreateView installs the listener later.
     */
    public void setTimer(Timer timer) {
        this.timer = timer;
        imageViewTriggerCancel();
    }

    // Touching the slide stops the auto-scroll timer
    private void imageViewTriggerCancel() {
        if (imageView != null) {
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The timer is still null until setTimer is called, so an early touch cancels
                    // nothing.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    // Returning false leaves the touch unconsumed, so the click listener set in
                    // onCreateView still fires.
                    return false;
                }
            });
        }
    }
}
