/*
 * Computes the point a given fraction of the way between two coordinates. LinearFixed blends
 * latitude linearly and takes the longitude along the shorter side of the antimeridian.
 */
package com.google.maps.android.data;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Linear interpolation that takes the shorter way across the 180th meridian.
     */
    class LinearFixed implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // For a.lng 170 and b.lng -170, the delta is -340 and becomes 20, so a fraction of 0.5
            // gives 180 instead of 0. This method does not wrap the result itself.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }
}
