// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * A target keeps the zoom. Bounds are centred and zoomed to fit the map size less padding, on
     * the Projection's linear scale; with no room (map not laid out) the zoom is kept, where the
     * real SDK throws.
     */
    CameraPosition applyTo(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, current.zoom);
        }
        float zoom = current.zoom;
        int w = width - 2 * padding;
        int h = height - 2 * padding;
        if (w > 0 && h > 0) {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360;
            }
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double fit = Math.min(w / Math.max(lngSpan, 1e-9), h / Math.max(latSpan, 1e-9))
                    * Projection.degreesPerPixel(0);
            zoom = (float) Math.max(2, Math.min(21, Math.log(fit) / Math.log(2)));
        }
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), zoom);
    }
}
