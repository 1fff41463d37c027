/*
 * Stand-in for the flex layout library's com.google.android.flexbox.FlexboxLayoutManager (served
 * only for the AndroidX RecyclerView): a support-library RecyclerView.LayoutManager that lays
 * its children out in rows, left to right, starting a new row when the next child does not fit
 * (rows that wrap); with the direction ROW_REVERSE the rows run right to left. Plain: every
 * child is laid out (fit for short lists such as tags), the list scrolls vertically, and the
 * column directions are laid out as rows.
 */
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    /** FlexDirection values. */
    static final int ROW = 0;
    static final int ROW_REVERSE = 1;

    private int flexDirection = ROW;
    private int scrollOffset;
    private int contentHeight;

    public FlexboxLayoutManager(Context context) {
    }

    public void setFlexDirection(int flexDirection) {
        if (this.flexDirection != flexDirection) {
            this.flexDirection = flexDirection;
            removeAllViews();
            requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        for (int position = 0; position < state.getItemCount(); position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int width = getDecoratedMeasuredWidth(child) + params.leftMargin + params.rightMargin;
            int height = getDecoratedMeasuredHeight(child) + params.topMargin + params.bottomMargin;
            if (x + width > right && x > left) {
                x = left;
                rowTop += rowHeight;
                rowHeight = 0;
            }
            int childLeft = flexDirection == ROW_REVERSE ? left + right - x - width : x;
            layoutDecoratedWithMargins(child, childLeft, rowTop, childLeft + width, rowTop + height);
            x += width;
            rowHeight = Math.max(rowHeight, height);
        }
        contentHeight = rowTop + rowHeight + getPaddingBottom();
        // After a change the list may be shorter: scroll back as far as needed, then apply the
        // scroll kept from before.
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int newOffset = Math.max(0, Math.min(scrollOffset + dy, maxOffset));
        int scrolled = newOffset - scrollOffset;
        scrollOffset = newOffset;
        offsetChildrenVertical(-scrolled);
        return scrolled;
    }
}
