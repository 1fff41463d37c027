/*
 * Stand-in for the page indicator library's com.rd.PageIndicatorView: a row of dots, one per
 * page, centred in the view, the selected page's dot in the selected colour.
 *
 * The number of pages comes from the layout attributes (any namespace, read by name):
 *   piv_viewPager  the id of a ViewPager in the same window: the count follows its adapter;
 *   piv_count      a fixed number of pages, when there is no ViewPager to follow.
 * The selected page is set with setSelection.
 */
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class PageIndicatorView extends View {

    private static final int SELECTED_COLOR = 0xFF757575;
    private static final int UNSELECTED_COLOR = 0xFFDDDDDD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int viewPagerId = View.NO_ID;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private int count;
    private int selection;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setCount(adapter != null ? adapter.getCount() : 0);
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
            followAdapter(newAdapter);
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius and gap are fixed here, and the colours are fixed constants. The library
        // reads these from its piv_ layout attributes, along with the animation type, and this
        // stub ignores those attributes.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("piv_viewPager".equals(attrs.getAttributeName(i))) {
                    viewPagerId = attrs.getAttributeResourceValue(i, View.NO_ID);
                } else if ("piv_count".equals(attrs.getAttributeName(i))) {
                    count = Math.max(0, attrs.getAttributeIntValue(i, 0));
                }
            }
        }
    }

    /**
     * Marks the page as selected; a page outside 0..count-1 is brought to the nearest one.
     */
    public void setSelection(int position) {
        selection = Math.max(0, Math.min(position, count - 1));
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPagerId != View.NO_ID && viewPager == null) {
            View view = getRootView().findViewById(viewPagerId);
            if (view instanceof ViewPager) {
                viewPager = (ViewPager) view;
                // Only adapter changes are followed. The library also listens for page changes and
                // moves the selected dot itself as the pager is swiped; here the selection moves
                // only through setSelection.
                viewPager.addOnAdapterChangeListener(adapterChangeListener);
                followAdapter(viewPager.getAdapter());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (viewPager != null) {
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
            followAdapter(null);
            viewPager = null;
        }
        super.onDetachedFromWindow();
    }

    private void followAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
        setCount(adapter != null ? adapter.getCount() : 0);
    }

    private void setCount(int newCount) {
        if (newCount != count) {
            count = newCount;
            selection = Math.max(0, Math.min(selection, count - 1));
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(count * 2 * radius + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = count * 2 * radius + Math.max(0, count - 1) * spacing;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? SELECTED_COLOR : UNSELECTED_COLOR);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
