/*
 * Wraps the platform RotateAnimation, fully qualified because this class shares its name. It spins
 * a view between two angles around its centre at constant speed over a default 300 ms. Call init
 * before setDuration or animate.
 */
package com.dev.obat24.animation;

import android.view.View;
import android.view.animation.LinearInterpolator;

public class RotateAnimation {
    View view;
    android.view.animation.RotateAnimation rotateAnimation;

    public RotateAnimation init(View view, Float fromDegree, Float toDegree) {
        this.view = view;
        rotateAnimation = new android.view.animation.RotateAnimation(fromDegree, toDegree, android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f, android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Keeps the view at the final angle after the animation ends instead of snapping back.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);

        return this;
    }

    public RotateAnimation setDuration(Long duration) {
        rotateAnimation.setDuration(duration);
        return this;
    }

    public RotateAnimation animate() {
        view.startAnimation(rotateAnimation);

        return this;
    }
}
