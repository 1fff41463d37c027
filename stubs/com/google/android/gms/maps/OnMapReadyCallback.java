/*
 * Stand-in for the maps SDK's com.google.android.gms.maps.OnMapReadyCallback.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
