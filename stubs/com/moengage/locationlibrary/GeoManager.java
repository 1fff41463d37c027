/*
 * Stand-in for the engagement SDK's location library (com.moengage.locationlibrary): the
 * geofence manager the app registers with. There are no geofences here, so no hit is ever
 * reported; the listener is kept for one.
 */
package com.moengage.locationlibrary;

import android.content.Intent;

public class GeoManager {

    /**
     * Asked about a geofence hit; answers true when the app has handled it itself.
     */
    public interface OnGeoFenceHitListener {
        boolean geoHit(Intent intent);
    }

    private static GeoManager instance;

    private OnGeoFenceHitListener geoFenceHitListener;

    private GeoManager() {
    }

    public static synchronized GeoManager getInstance() {
        if (instance == null) {
            instance = new GeoManager();
        }
        return instance;
    }

    public void setGeoFenceHitListener(OnGeoFenceHitListener listener) {
        geoFenceHitListener = listener;
    }
}
