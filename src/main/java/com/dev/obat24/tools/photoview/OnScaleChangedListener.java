package com.dev.obat24.tools.photoview;

/**
 * Interface definition for a callback to be invoked when the scale has changed.
 */
public interface OnScaleChangedListener {

    /**
     * Callback for when the scale changes
     *
     * @param scaleFactor the scale factor
     */
    void onScaleChange(float scaleFactor, float focusX, float focusY);

}
