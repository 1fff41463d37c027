/*
 * A ViewPager whose height follows the measured height of one child view rather than filling its
 * parent. reMeasureCurrentPage sets which child is used and requests a new layout, so it should be
 * called whenever the shown page changes. Until the first call, child index 0 is used.
 */
package com.dev.obat24.home.beranda;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.dev.obat24.tools.DebugUtils;

public class SliderViewPager extends ViewPager {
    /**
     * Child index passed to getChildAt during measuring.
     */
    private int currentPagePosition = 0;

    public SliderViewPager(final Context context) {
        super(context);
    }

    public SliderViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any exception while measuring the child is logged, and the original height spec is kept.
        try {
            View view = getChildAt(currentPagePosition);

            // A missing child, such as an index past the child count, leaves the height spec
            // unchanged.
            if (view != null) {
                //then we now know this is the current view
                //lets measure it
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                //then finally we get the height we need
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }
        } catch (Exception ex) {
            DebugUtils.getInstance().e(ex.getMessage());
        }

        // Runs on every path, with either the child's exact height or the caller's original spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stores the index and calls requestLayout, which runs onMeasure again so the pager resizes to
     * that child.
     */
    public void reMeasureCurrentPage(int position) {
        currentPagePosition = position;
        requestLayout();
    }
}
