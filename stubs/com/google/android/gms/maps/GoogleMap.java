/*
 * Stand-in for the maps SDK's com.google.android.gms.maps.GoogleMap, as handed out by the
 * stand-in SupportMapFragment. Nothing is drawn: the map keeps its camera position, markers,
 * padding, settings and listeners, and after every camera move it calls the camera listeners
 * back on the main thread, as a map does when a move starts and when it has come to rest.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraMoveStartedListener {
        /** The camera was moved by a call of the app. */
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * The placeholder draws no animation, so the camera is at the end of the move at once; the
     * listeners are called as for moveCamera.
     */
    public final void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Removes every marker added so far.
     */
    public final void clear() {
        markers.clear();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The camera target sits in the middle of the part of the view left free by the padding.
     */
    public final Projection getProjection() {
        return new Projection(cameraPosition, density(),
                paddingLeft + (viewWidth() - paddingLeft - paddingRight) / 2.0,
                paddingTop + (viewHeight() - paddingTop - paddingBottom) / 2.0);
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * Sets the new camera (zoom kept within the map's range) and posts the callbacks. The
     * listeners are read when the callbacks run, so listeners set right after the move still
     * hear of it.
     */
    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.position != null ? update.position : fit(update.bounds, update.padding);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(
                            OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * The camera that shows the whole box in the view, less the map's padding and the given
     * padding on every side: the box centred, at the largest zoom at which it fits.
     *
     * @throws IllegalStateException when the view has no room yet (not laid out, or padded away),
     *                               as with a real map
     */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        int width = viewWidth() - paddingLeft - paddingRight - 2 * padding;
        int height = viewHeight() - paddingTop - paddingBottom - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("The map has no room for the bounds; it is not laid out yet or the padding is too large.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double top = Projection.worldY(bounds.northeast.latitude);
        double bottom = Projection.worldY(bounds.southwest.latitude);
        double worldAtZoomZero = Projection.worldSize(0, density());
        double zoom = MAX_ZOOM;
        if (east > west) {
            zoom = Math.min(zoom, log2(width / ((east - west) * worldAtZoomZero)));
        }
        if (bottom > top) {
            zoom = Math.min(zoom, log2(height / ((bottom - top) * worldAtZoomZero)));
        }
        LatLng center = new LatLng(Projection.latitudeOf((top + bottom) / 2), (west + east) / 2 * 360.0 - 180.0);
        return new CameraPosition(center, (float) zoom, 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private int viewWidth() {
        View view = fragment.getView();
        return view != null ? view.getWidth() : 0;
    }

    private int viewHeight() {
        View view = fragment.getView();
        return view != null ? view.getHeight() : 0;
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
