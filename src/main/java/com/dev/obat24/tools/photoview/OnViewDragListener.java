package com.dev.obat24.tools.photoview;

/*
 * Interface definition for a callback to be invoked when drag occurring on a view.
 */

public interface OnViewDragListener {
    /**
     * dx and dy give the drag movement along each axis for one callback.
     */
    void onDrag(float dx, float dy);
}
