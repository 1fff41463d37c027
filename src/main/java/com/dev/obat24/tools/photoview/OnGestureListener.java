/*
 * Receives drag offsets, fling start points and velocities, and pinch scale factors with their
 * focus points.
 */
package com.dev.obat24.tools.photoview;

interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
