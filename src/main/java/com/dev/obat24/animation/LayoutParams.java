/*
 * Collects width and height changes on a view's existing layout params and applies them in one
 * setLayoutParams call. Call init first, and call width or height before set so the params object
 * has been fetched.
 */
package com.dev.obat24.animation;

import android.view.View;
import android.view.ViewGroup;

public class LayoutParams {

    ViewGroup.LayoutParams layoutParams;
    View view;

    public LayoutParams init(View view) {
        this.view = view;

        return this;
    }

    public LayoutParams width(int width) {
        if (layoutParams == null)
            layoutParams = view.getLayoutParams();

        layoutParams.width = width;

        return this;
    }

    public LayoutParams height(int height) {
        if (layoutParams == null)
            layoutParams = view.getLayoutParams();

        layoutParams.height = height;

        return this;
    }

    public LayoutParams set() {
        view.setLayoutParams(layoutParams);

        return this;
    }
}
