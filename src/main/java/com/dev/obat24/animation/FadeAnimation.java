/*
 * Wraps an ObjectAnimator that fades a view's alpha to the given value over a default 300 ms. Call
 * init first, then setDuration if needed, then animate; each returns this for chaining.
 */
package com.dev.obat24.animation;

import android.animation.ObjectAnimator;
import android.view.View;

public class FadeAnimation {
    ObjectAnimator objectAnimator;
    View view;

    public FadeAnimation init(View view, Float toColor) {
        this.view = view;

        objectAnimator = ObjectAnimator.ofFloat(view, "alpha", toColor);
        objectAnimator.setDuration(300);

        return this;
    }

    public FadeAnimation setDuration(Long duration) {
        objectAnimator.setDuration(duration);
        return this;
    }

    public FadeAnimation animate() {
        objectAnimator.start();

        return this;
    }
}
