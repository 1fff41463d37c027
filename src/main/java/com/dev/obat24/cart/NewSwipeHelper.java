/*
 * Adds swipe-left action buttons under RecyclerView rows in the cart screen. While a row is
 * dragged left, onChildDraw asks the subclass for that row's buttons through
 * instantiateUnderlayButton, caches them by position, scales the drag by the button count and
 * paints them behind the row. When a swipe completes, onSwiped makes that row's cached buttons the
 * active set and closes any previously open row by queuing its position for rebinding. A touch
 * listener on the RecyclerView sends touches inside the open row to a GestureDetector, which hands
 * a tap to the button under it; a touch outside the row closes it. The constructor creates the
 * ItemTouchHelper and stores it in the CartActivity, so constructing the helper is enough to
 * attach it.
 */
package com.dev.obat24.cart;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class NewSwipeHelper extends ItemTouchHelper.SimpleCallback {

    private RecyclerView recyclerView;
    private List<UnderlayButton> buttons;
    private GestureDetector gestureDetector;
    /**
     * Adapter position of the row currently open, or a negative value when none is open; the touch
     * listener ignores events while it is negative.
     */
    private int swipedPos = -1;
    /**
     * ItemTouchHelper reads this as a fraction of the row width. After onSwiped it becomes 0.5 ×
     * button count × button width in px; for example, 2 buttons of 360px give 360.
     */
    private float swipeThreshold = 0.5f;
    /**
     * Buttons built per adapter position during drawing, so instantiateUnderlayButton runs once
     * per position until onSwiped clears the map.
     */
    private Map<Integer, List<UnderlayButton>> buttonsBuffer;
    /**
     * Positions whose rows must be rebound to slide back closed; the overridden add drops
     * duplicates so each position is notified once per drain.
     */
    private Queue<Integer> recoverQueue;
    CartActivity activity;

    /**
     * Width of one underlay button in dp, converted to pixels with dpToPx wherever it is used.
     */
    private static final int BUTTON_WIDTH = 120;

    public NewSwipeHelper(final CartActivity activity, RecyclerView recyclerView) {

        // No drag directions, and LEFT as the only swipe direction.
        super(0, ItemTouchHelper.LEFT);

        try {
            this.recyclerView = recyclerView;
            this.buttons = new ArrayList<>();
            this.gestureDetector = new GestureDetector(activity, gestureListener);
            // The listener always returns false, so the RecyclerView's normal touch handling still
            // runs after it.
            this.recyclerView.setOnTouchListener(onTouchListener);
            this.buttonsBuffer = new HashMap<>();
            recoverQueue = new LinkedList<Integer>() {

                @Override
                public boolean add(Integer newInt) {
                    if (contains(newInt)) {
                        return false;
                    } else {
                        return super.add(newInt);
                    }
                }
            };
            this.activity = activity;

            // Must come after activity is set, because attachSwipe stores the ItemTouchHelper in
            // it.
            attachSwipe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        try {
            int pos = viewHolder.getAdapterPosition();
            // Swiping a different row queues the previously open one for closing; the very first
            // swipe queues -1, which recoverSwipedItem skips.
            if (swipedPos != pos) {
                recoverQueue.add(swipedPos);
            }
            swipedPos = pos;

            // The buttons drawn for this row during the drag become the active set for taps;
            // without a cached entry the active list is emptied, so taps match nothing.
            if (buttonsBuffer.containsKey(swipedPos)) {
                buttons = buttonsBuffer.get(swipedPos);
            } else {
                buttons.clear();
            }

            // Cached buttons for all positions are dropped, so every row rebuilds its buttons on
            // its next drag.
            buttonsBuffer.clear();
            swipeThreshold = 0.5f * buttons.size() * AppUtils.getInstance().dpToPx(activity, BUTTON_WIDTH);
            // Rebinding the queued positions redraws those rows in the closed state.
            recoverSwipedItem();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {

        return swipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {

        // A tenth of the default escape velocity, so a slower fling still counts as a swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {

        // Raises the maximum fling velocity ItemTouchHelper takes into account to five times the
        // default.
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        try {
            int pos = viewHolder.getAdapterPosition();
            View itemView = viewHolder.itemView;

            // A negative position means the holder has no adapter position. It is recorded so the
            // touch listener treats no row as open, and the method returns before the row or any
            // buttons are drawn for this frame.
            if (pos < 0) {
                swipedPos = pos;
                return;
            }

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Only leftward drags draw buttons; at dX >= 0 the row is drawn with no underlay.
                if (dX < 0) {
                    List<UnderlayButton> buffer = new ArrayList<>();

                    if (!buttonsBuffer.containsKey(pos)) {
                        instantiateUnderlayButton(viewHolder, buffer);
                        buttonsBuffer.put(pos, buffer);
                    } else {
                        buffer = buttonsBuffer.get(pos);
                    }

                    // Scales the drag so that a full-width swipe uncovers exactly all the buttons.
                    // Example: 2 buttons of 360px on a 1080px row dragged to −540 gives 2 × −540 ×
                    // 360 / 1080 = −360, and the row itself is moved by that scaled value.
                    dX = buffer.size() * dX * AppUtils.getInstance().dpToPx(activity, BUTTON_WIDTH) / itemView.getWidth();
                    drawButtons(c, itemView, buffer, pos, dX);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //gambar elemen diatas button
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Drains the queue and calls notifyItemChanged on each non-negative position so those rows
     * rebind unswiped; synchronized so that two drains do not interleave.
     */
    private synchronized void recoverSwipedItem() {
        try {
            while (!recoverQueue.isEmpty()) {
                int pos = recoverQueue.poll();
                if (pos > -1) {
                    recyclerView.getAdapter().notifyItemChanged(pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the uncovered width evenly and gives the buttons left edges stepping leftward from
     * the row's right edge. Example: dX −360 with 2 buttons gives a width of 180, so the first
     * button starts at right − 180 and the second at right − 360.
     */
    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        try {
            float right = itemView.getRight();
            float dButtonWidth = (-1) * dX / buffer.size();

            for (UnderlayButton button : buffer) {
                float left = right - dButtonWidth;
                right -= dButtonWidth;

                int x = (int) left;
                button.onDraw(c, itemView, x, pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a confirmed single tap to the active buttons; the first one whose last drawn region
     * contains the tap handles it.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                for (UnderlayButton button : buttons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent e) {

            try {
                // With no open row, the event passes through untouched.
                if (swipedPos < 0) {
                    return false;
                }

                Point point = new Point((int) e.getRawX(), (int) e.getRawY());
                // Returns null when the open row is not laid out, for example after it has
                // scrolled away; the event is then ignored.
                RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
                if (swipedViewHolder != null) {
                    View swipedItem = swipedViewHolder.itemView;
                    Rect rect = new Rect();
                    swipedItem.getGlobalVisibleRect(rect);

                    // Raw coordinates are compared with the global visible rect because both are
                    // screen coordinates. A touch within the open row's top and bottom goes to the
                    // gesture detector; any other touch queues the row for closing and clears
                    // swipedPos.
                    if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE) {
                        if (rect.top < point.y && rect.bottom > point.y) {
                            gestureDetector.onTouchEvent(e);
                        } else {
                            recoverQueue.add(swipedPos);
                            swipedPos = -1;
                            recoverSwipedItem();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Always returns false, so the RecyclerView still scrolls and the ItemTouchHelper
            // still receives the event.
            return false;
        }
    };

    /**
     * Creates the ItemTouchHelper for this callback, exposes it on the activity and attaches it to
     * the list.
     */
    public void attachSwipe() {
        try {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
            activity.itemTouchHelper = itemTouchHelper;
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single action drawn behind a row. It remembers the rectangle and position of its last draw
     * so that a later tap can be matched and reported to its listener.
     */
    public static class UnderlayButton {

        private Activity context;
        private String text;
        private int imageResId;
        private int color;
        private int pos;
        private RectF clickRegion;
        private UnderlayButtonClickListener clickListener;

        public UnderlayButton(Activity context, String text, int imageResId,
                              int color, UnderlayButtonClickListener clickListener) {
            this.context = context;
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
        }

        /**
         * x and y come from the MotionEvent relative to the RecyclerView, the same space as the
         * row bounds stored in clickRegion.
         */
        public boolean onClick(float x, float y) {
            try {
                if (clickRegion != null && clickRegion.contains(x, y)) {
                    clickListener.onClick(pos);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public void onDraw(Canvas c, View view, int x, int pos) {

            try {
                Paint p = new Paint();

                // Draw background
                int startPos, endPos;
                // The button labelled "Hilangkan" always takes the rightmost slot, one button
                // wide, and ignores x. Any other label takes the slot just left of it, with its
                // left edge at x, so it widens as the row is dragged.
                if (text.equals("Hilangkan")) {
                    startPos = view.getRight() - AppUtils.getInstance().dpToPx(context, BUTTON_WIDTH);
                    endPos = view.getRight();
                    p.setColor(color);
                    x = startPos;
                } else {
                    startPos = view.getRight() - AppUtils.getInstance().dpToPx(context, BUTTON_WIDTH)*2;
                    endPos = view.getRight() - AppUtils.getInstance().dpToPx(context, BUTTON_WIDTH);
                    p.setColor(color);
                }
                RectF rect = new RectF(x, view.getTop(), endPos, view.getBottom());
                c.drawRect(rect, p);

                // Draw Text
                int bWidth = endPos - startPos;

                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/gotham-regular.otf");

                p.setColor(Color.WHITE);
                p.setTextSize(AppUtils.getInstance().dpToPx(context, 15));
                p.setTypeface(typeface);
                p.setAntiAlias(true);
                p.setSubpixelText(true);

                // define the rect in which the text needs to be placed

                float cellHeight = rect.height();
                float cellWidth = rect.width();

                Rect r = new Rect();
                p.setTextAlign(Paint.Align.LEFT);
                p.getTextBounds(text, 0, text.length(), r);

                // y2 is the shared text baseline: half the cell height plus half the text height,
                // minus the bounds bottom, shifted by the row top plus 15dp.
                float x2 = cellWidth / 2f - r.width() / 2f - r.left;
                float y2 = cellHeight / 2f + r.height() / 2f - r.bottom
                        + rect.top + AppUtils.getInstance().dpToPx(context, 15);

                // This label is drawn 10dp below y2, centred in its slot, with the delete icon in
                // a 40dp square from 70dp to 30dp above the text.
                if (text.equals("Hilangkan")) {
                    Rect rect1 = new Rect();
                    p.getTextBounds(text, 0, text.length(), rect1);
                    float x3 = bWidth / 2f - rect1.width() / 2f + (startPos);
                    float y3 = y2 + AppUtils.getInstance().dpToPx(context, 10);
                    c.drawText(text, x3, y3, p);

                    Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_48dp);
                    float top2 = bWidth / 2f - AppUtils.getInstance().dpToPx(context, 20) + (startPos);
                    d.setBounds((int) top2, (int) y3 - AppUtils.getInstance().dpToPx(context, 70),
                            (int) top2 + AppUtils.getInstance().dpToPx(context, 40),
                            (int) y3 - AppUtils.getInstance().dpToPx(context, 30));
                    d.draw(c);
                } else if (text.equals("Masukkan ke Kotak P3K")) {
                    Rect rect1 = new Rect();
                    String first_line = "Masukkan ke";
                    p.getTextBounds(first_line, 0, first_line.length(), rect1);
                    float x3 = bWidth / 2f - rect1.width() / 2f + (startPos);
                    float y3 = y2;
                    c.drawText(first_line, x3, y3, p);

                    Rect rect2 = new Rect();
                    String sec_line = "Kotak P3K";
                    p.getTextBounds(sec_line, 0, sec_line.length(), rect2);
                    float x4 = bWidth / 2f - rect2.width() / 2f + (startPos);
                    float y4 = y3 + AppUtils.getInstance().dpToPx(context, 20);
                    c.drawText(sec_line, x4, y4, p);

                    Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_white_48dp);
                    float top2 = bWidth / 2f - AppUtils.getInstance().dpToPx(context, 20) + (startPos);
                    d.setBounds((int) top2, (int) y4 - AppUtils.getInstance().dpToPx(context, 80),
                            (int) top2 + AppUtils.getInstance().dpToPx(context, 40),
                            (int) y4 - AppUtils.getInstance().dpToPx(context, 40));
                    d.draw(c);
                }

                // onClick matches taps against this rectangle and reports this position.
                clickRegion = rect;
                this.pos = pos;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the adapter position the button was last drawn for.
     */
    public interface UnderlayButtonClickListener {

        void onClick(int pos);
    }

    /**
     * Subclasses add the buttons for the given row to underlayButtons. drawButtons gives the first
     * one the rightmost slot, and the list stays cached for that position until the next swipe
     * completes.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);
}
