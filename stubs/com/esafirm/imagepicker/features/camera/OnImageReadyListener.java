/*
 * Stand-in for the image picker library's
 * com.esafirm.imagepicker.features.camera.OnImageReadyListener: gets the captured image(s).
 */
package com.esafirm.imagepicker.features.camera;

import com.esafirm.imagepicker.model.Image;

import java.util.List;

public interface OnImageReadyListener {

    /**
     * @param images the captured image, or an empty list when the camera left no picture
     */
    void onImageReady(List<Image> images);
}
