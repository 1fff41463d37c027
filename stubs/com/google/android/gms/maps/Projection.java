/*
 * Stand-in for the maps SDK's com.google.android.gms.maps.Projection: converts between points
 * on the globe and pixels on the map view, for the camera as it was when the projection was
 * taken. Uses the web Mercator projection of map tiles: at zoom z the world is 256 * 2^z dp
 * wide; tilt and bearing are not drawn by the placeholder and are left out.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerWorldX;
    private final double centerWorldY;
    private final double centerScreenX;
    private final double centerScreenY;

    /**
     * @param camera  the camera at the time the projection is taken
     * @param density pixels per dp of the screen
     * @param centerScreenX where the camera target sits on the view, in pixels (the middle of the
     *                part of the view left free by the map's padding)
     */
    Projection(CameraPosition camera, float density, double centerScreenX, double centerScreenY) {
        this.worldSize = worldSize(camera.zoom, density);
        this.centerWorldX = worldX(camera.target.longitude) * worldSize;
        this.centerWorldY = worldY(camera.target.latitude) * worldSize;
        this.centerScreenX = centerScreenX;
        this.centerScreenY = centerScreenY;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) * worldSize - centerWorldX + centerScreenX;
        double y = worldY(location.latitude) * worldSize - centerWorldY + centerScreenY;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - centerScreenX + centerWorldX) / worldSize;
        double y = (point.y - centerScreenY + centerWorldY) / worldSize;
        return new LatLng(latitudeOf(y), x * 360.0 - 180.0);
    }

    /** Width of the whole world in pixels at the zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Longitude as a fraction of the world width, 0 at -180 and 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Latitude as a fraction of the world height, 0 at the top and 1 at the bottom. The map
     * ends at about 85.05 degrees north and south, where the square world is full.
     */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
