// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Linear mapping of a camera snapshot: the map's centre pixel (width / 2, height / 2) is the camera
 * target, and one pixel is degreesPerPixel(zoom) on both axes (y grows southwards).
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** 256 pixels span 360 degrees at zoom 0, halving per zoom level. */
    static double degreesPerPixel(double zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    public LatLng fromScreenLocation(Point point) {
        double step = degreesPerPixel(camera.zoom);
        // Latitude is linear here, unlike the real Mercator projection, so latitudes differ far
        // from the equator.
        return new LatLng(camera.target.latitude - (point.y - height / 2) * step,
                camera.target.longitude + (point.x - width / 2) * step);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(
                fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
