/*
 * Fling callback given both motion events and the two velocities, returning a boolean.
 */
package com.dev.obat24.tools.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY);

}
