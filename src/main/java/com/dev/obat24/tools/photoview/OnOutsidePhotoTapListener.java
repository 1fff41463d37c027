package com.dev.obat24.tools.photoview;

import android.widget.ImageView;

/**
 * Only the view is passed, because taps outside the photo carry no coordinates.
 */
public interface OnOutsidePhotoTapListener {

    /**
     * A callback to receive taps outside of the photo.
     */
    void onOutsidePhotoTap(ImageView imageView);

}
