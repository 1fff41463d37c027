/*
 * Every touch goes to both a ScaleGestureDetector and a GestureDetector, whose callbacks pass
 * pinch, drag, fling and double-tap to gestureListener or to two animation runnables. All of them
 * change only suppMatrix and then call applyMatrix, which runs checkBounds to pull the photo back
 * inside the view and then draws baseMatrix followed by suppMatrix. resetMatrix rebuilds
 * baseMatrix and clears the user's zoom whenever the photo or the view's size changes. Fling and
 * zoom animations repost themselves on each animation frame until they finish, and a new touch
 * stops a running fling.
 */
package com.dev.obat24.tools.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * An ImageView for one photo shown whole (fitted and centred) that the user can zoom into: pinch
 * to zoom between MINIMUM_SCALE and MAXIMUM_SCALE, double-tap to step the zoom (fitted, medium,
 * maximum, back to fitted) around the tapped point, drag to move a zoomed photo and fling it. The
 * photo's edges never move inside the view's edges; a photo smaller than the view stays centred.
 * The gestures reach the view's matrix through this package's OnGestureListener.
 */
public class PhotoView extends AppCompatImageView {

    private static final float MINIMUM_SCALE = 1.0f;
    private static final float MEDIUM_SCALE = 1.75f;
    private static final float MAXIMUM_SCALE = 3.0f;
    private static final int ZOOM_DURATION = 200;

    /**
     * Fits the photo into the view; rebuilt when the photo or the view's size changes.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and movement on top of baseMatrix.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused on every applyMatrix call so that drawing a frame does not allocate a new matrix.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Shared buffer returned by getDisplayRect; read it before the next call overwrites it.
     */
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private FlingRunnable currentFling;

    private final OnGestureListener gestureListener = new OnGestureListener() {
        @Override
        public void onDrag(float dx, float dy) {
            // A pinch also produces scroll events, and skipping them keeps the two fingers from
            // moving the photo while it scales.
            if (scaleDetector.isInProgress()) return;
            suppMatrix.postTranslate(dx, dy);
            applyMatrix();
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
            cancelFling();
            currentFling = new FlingRunnable(getContext());
            // FlingRunnable is given the whole view size, padding included, as the area the photo
            // is clamped against.
            currentFling.fling(getWidth(), getHeight(), (int) velocityX, (int) velocityY);
            postOnAnimation(currentFling);
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            float scale = getScale();
            // Skipped only when already at the maximum and zooming in, or at the minimum and
            // zooming out; e.g. at scale 3 a factor of 1.1 does nothing.
            if ((scale < MAXIMUM_SCALE || scaleFactor < 1f) && (scale > MINIMUM_SCALE || scaleFactor > 1f)) {
                // Keeps the result within the limits, e.g. a factor of 2 at scale 2.5 stops at 3.
                float factor = Math.max(MINIMUM_SCALE / scale, Math.min(MAXIMUM_SCALE / scale, scaleFactor));
                suppMatrix.postScale(factor, factor, focusX, focusY);
                applyMatrix();
            }
        }
    };

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setImageMatrix only takes effect under the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // A factor that is not a finite number is dropped so it never reaches suppMatrix.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) return false;
                gestureListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                cancelFling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports how far the content should scroll, so the signs are
                // flipped to move the photo with the finger.
                gestureListener.onDrag(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A photo at its fitted size cannot move, so a fling there is ignored.
                if (getScale() > MINIMUM_SCALE) {
                    gestureListener.onFling(e2.getX(), e2.getY(), -velocityX, -velocityY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target;
                // The cycle is 1 → 1.75 → 3 → 1; any scale between two steps goes to the next step
                // up.
                if (scale < MEDIUM_SCALE) {
                    target = MEDIUM_SCALE;
                } else if (scale < MAXIMUM_SCALE) {
                    target = MAXIMUM_SCALE;
                } else {
                    target = MINIMUM_SCALE;
                }
                post(new AnimatedZoomRunnable(scale, target, e.getX(), e.getY()));
                return true;
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getDrawable() == null) return false;

                // While the photo is zoomed its drags belong to it, not to a pager or scroller
                // around the view.
                ViewParent parent = getParent();
                if (parent != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The choice is made once per gesture, at its first finger down, from the zoom
                    // at that moment.
                    parent.requestDisallowInterceptTouchEvent(getScale() > MINIMUM_SCALE);
                }

                boolean handled = scaleDetector.onTouchEvent(event);
                // gestureDetector is written first so it sees every event even when scaleDetector
                // has already handled it; putting handled first would skip it.
                handled = gestureDetector.onTouchEvent(event) || handled;

                // Any zoom left below the fitted size when the finger lifts is animated back to 1
                // around the view's centre.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && getScale() < MINIMUM_SCALE) {
                    post(new AnimatedZoomRunnable(getScale(), MINIMUM_SCALE, getWidth() / 2f, getHeight() / 2f));
                }
                return handled;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * The user's zoom: 1 when the photo is shown whole.
     */
    private float getScale() {
        suppMatrix.getValues(matrixValues);
        // Only scales and translations are applied, so MSKEW_Y stays 0 and this equals MSCALE_X;
        // e.g. values 2 and 0 give 2.
        return (float) Math.sqrt(Math.pow(matrixValues[Matrix.MSCALE_X], 2)
                + Math.pow(matrixValues[Matrix.MSKEW_Y], 2));
    }

    /**
     * Fits the photo into the view, centred, and drops the user's zoom.
     */
    private void resetMatrix() {
        // Runs from the super constructor too, before the fields exist.
        if (baseMatrix == null) return;

        cancelFling();
        baseMatrix.reset();
        suppMatrix.reset();

        Drawable drawable = getDrawable();
        // Padding is taken off so the photo fits the content area.
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // An empty view or a drawable without intrinsic size leaves baseMatrix as the identity.
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        checkBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Where the photo is drawn now, in the view's coordinates; null without a photo.
     */
    private RectF getDisplayRect(Matrix matrix) {
        Drawable drawable = getDrawable();
        if (drawable == null) return null;
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Moves the photo back so that it covers the view where it is large enough, and centres it on
     * an axis where it is smaller than the view.
     */
    private void checkBounds() {
        // Works on a copy so that the bounds are checked against the matrix that will be drawn,
        // without touching baseMatrix.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect(matrix);
        if (rect == null) return;

        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float deltaX = 0;
        float deltaY = 0;

        if (rect.height() <= viewHeight) {
            // e.g. view height 1000, photo height 600, top 300: deltaY = 200 - 300 = -100, which
            // moves the top to 200 and centres the photo.
            deltaY = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            // A taller photo whose top has moved down into the view is pulled up to the view's top
            // edge, e.g. top 50 gives deltaY = -50.
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }

        // The correction is folded into suppMatrix, so the next gesture starts from the corrected
        // position.
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    private void cancelFling() {
        if (currentFling != null) {
            currentFling.cancelFling();
            currentFling = null;
        }
    }

    /**
     * Steps the zoom from one scale to another over ZOOM_DURATION ms around a focal point.
     */
    private class AnimatedZoomRunnable implements Runnable {
        private final float focalX;
        private final float focalY;
        private final long startTime;
        private final float zoomStart;
        private final float zoomEnd;

        AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
            this.focalX = focalX;
            this.focalY = focalY;
            this.startTime = System.currentTimeMillis();
            this.zoomStart = currentZoom;
            this.zoomEnd = targetZoom;
        }

        @Override
        public void run() {
            // t is clamped to 1, so the last frame lands exactly on zoomEnd.
            float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
            t = interpolator.getInterpolation(t);
            float scale = zoomStart + t * (zoomEnd - zoomStart);
            // The scale is applied as a ratio to the current zoom, so each frame reaches its
            // target even after checkBounds or a drag has changed suppMatrix; e.g. wanted 1.375 at
            // current 1.2 gives 1.146.
            float deltaScale = scale / getScale();

            suppMatrix.postScale(deltaScale, deltaScale, focalX, focalY);
            applyMatrix();

            if (t < 1f) {
                postOnAnimation(this);
            }
        }
    }

    /**
     * Carries a flung photo on until it slows down or reaches its edges.
     */
    private class FlingRunnable implements Runnable {
        private final OverScroller scroller;
        private int currentX;
        private int currentY;

        FlingRunnable(Context context) {
            scroller = new OverScroller(context);
        }

        void cancelFling() {
            scroller.forceFinished(true);
        }

        void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            Matrix matrix = new Matrix(baseMatrix);
            matrix.postConcat(suppMatrix);
            RectF rect = getDisplayRect(matrix);
            if (rect == null) return;

            // The scroll position is how far the photo's left edge lies past the view's left edge;
            // e.g. left -500 gives 500.
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int minX, maxX, minY, maxY;
            if (viewWidth < rect.width()) {
                minX = 0;
                // e.g. photo 3000 wide in a view 1000 wide: the scroll range is 0 to 2000.
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                // An axis where the photo fits the view is locked at its current position.
                minX = maxX = startX;
            }
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }

            currentX = startX;
            currentY = startY;
            if (startX != maxX || startY != maxY) {
                // Overscroll is 0 on both axes, so the fling stops at the photo's edges.
                scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            // A finished or cancelled scroller stops the reposting, which ends the runnable.
            if (scroller.isFinished()) return;

            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                // The scroll offset grows as the photo moves left, so the photo is moved by the
                // old offset minus the new one.
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                applyMatrix();

                currentX = newX;
                currentY = newY;
                postOnAnimation(this);
            }
        }
    }
}
