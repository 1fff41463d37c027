package com.dev.obat24.tools.photoview;

import android.widget.ImageView;

/**
 * Public, so code outside the photoview package can register for taps on the photo.
 */
public interface OnPhotoTapListener {

    /**
     * A callback to receive where the user taps on a photo.
     *
     * @param view - View the user tapped.
     * @param xf x position of the touched point
     * @param yf y position of the touched point
     */
    void onPhotoTap(ImageView view, float xf, float yf);

}
