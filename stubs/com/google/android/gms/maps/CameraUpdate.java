/*
 * Stand-in for the maps SDK's com.google.android.gms.maps.CameraUpdate: a camera move, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. It is either a whole
 * camera position or a box of points to fit on the screen with a padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
