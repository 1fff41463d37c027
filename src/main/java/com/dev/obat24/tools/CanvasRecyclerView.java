package com.dev.obat24.tools;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The cart's list: a RecyclerView whose rows cart/NewSwipeHelper swipes open over buttons drawn
 * on this list's canvas. It adds nothing to RecyclerView.
 */
public class CanvasRecyclerView extends RecyclerView {

    public CanvasRecyclerView(Context context) {
        super(context);
    }

    public CanvasRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CanvasRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
