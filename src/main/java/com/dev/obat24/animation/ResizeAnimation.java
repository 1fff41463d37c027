/*
 * Animates a view's layout-param width and/or height from their current values to targets by
 * rewriting the params on each frame and requesting layout. Chain init, then width and/or height,
 * optionally duration and accDec, then animate. A dimension whose setter was never called stays
 * untouched because its delta is still null.
 */
package com.dev.obat24.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private View view;
    private Integer startWidth;
    private Integer startHeight;
    private Integer deltaWidth = null;
    private Integer deltaHeight = null;

    public ResizeAnimation init(View view) {
        this.view = view;

        setDuration(300);

        return this;
    }

    public ResizeAnimation width(Integer targetWidth) {
        // The start is the layout-param value at call time, not the measured size, so the view
        // must already have its params.
        startWidth = view.getLayoutParams().width;
        deltaWidth = targetWidth - startWidth;

        return this;
    }

    public ResizeAnimation height(Integer targetHeight) {
        startHeight = view.getLayoutParams().height;
        deltaHeight = targetHeight - startHeight;

        return this;
    }

    public ResizeAnimation duration(long duration) {
        setDuration(duration);

        return this;
    }

    public ResizeAnimation accDec() {
        setInterpolator(new AccelerateDecelerateInterpolator());

        return this;
    }

    public ResizeAnimation animate() {
        view.startAnimation(this);

        return this;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (deltaWidth != null) {
            // Linear blend by interpolated time: start 100 and target 300 give a delta of 200, so
            // at 0.5 the width is 100 + 200 * 0.5 = 200.
            view.getLayoutParams().width = (int) (startWidth + deltaWidth * interpolatedTime);
        }

        if (deltaHeight != null) {
            view.getLayoutParams().height = (int) (startHeight + deltaHeight * interpolatedTime);
        }

        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
