/*
 * Classifies a device location against KML polygons. getDistance tests each polygon's outer
 * boundary for containment and takes the shortest edge distance from the polygon overload of
 * findDistance. It wraps the result in a Distance that carries a type, an accuracy-adjusted
 * distance and the raw distance. The two-point overload computes a great-circle distance on its
 * own.
 */
package com.veltevex.service;

import android.location.Location;

import com.veltevex.entity.Distance;
import com.veltevex.entity.DistanceType;
import com.veltevex.kml.KmlPolygonData;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class LocationService {
    private static Logger logger = Logger.getLogger(LocationService.class);

    /**
     * Stops at the first polygon that contains the point, so the minimum covers only the polygons
     * checked so far; an empty list yields OUTSIDE with a null distance.
     */
    public static Distance getDistance(List<KmlPolygonData> polygonDataList, Location location) {
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        boolean isInside = false;
        Float distance = null;
        logger.debug("POLYGON SIZE: " + polygonDataList.size() + ", LATITUDE: " + location.getLatitude() + ", LONGITUDE: " +
                location.getLongitude());
        for (KmlPolygonData kmlPolygonData : polygonDataList) {
            List<LatLng> polygon = kmlPolygonData.getPoligon().getOuterBoundaryCoordinates();
            // true selects geodesic edges instead of rhumb lines.
            isInside = PolyUtil.containsLocation(point, polygon, true);
            float dis = findDistance(point, polygon);
            distance = distance == null ? dis : distance > dis ? dis : distance;
            if (isInside) {
                break;
            }
        }
        logger.debug("DISTANCE: " + distance);
        Distance distanceObject;
        if (isInside) {
            distanceObject = new Distance(DistanceType.INSIDE, 0f);
            distanceObject.setActualDistance(distance);
        } else {
            if (distance == null) {
                distanceObject = new Distance(DistanceType.OUTSIDE, null);
            } else {
                // subtract the location accuracy so an uncertain fix near the border counts as inside
                distance -= location.getAccuracy();
                // Example: 30 m from the edge with 50 m accuracy gives -20, so INSIDE; 80 m with
                // 20 m accuracy gives 60, which DistanceType.getDistance classifies.
                if (distance < 0) {
                    distanceObject = new Distance(DistanceType.INSIDE, 0f);
                } else {
                    DistanceType type = DistanceType.getDistance(distance);
                    distanceObject = new Distance(type, distance);
                }
                // Restores the unadjusted edge distance, which is 30 or 80 in the example above.
                distanceObject.setActualDistance(distance + location.getAccuracy());
            }
        }
        distanceObject.setAccuracy(location.getAccuracy());
        return distanceObject;
    }

    /**
     * Returns the smallest distance in meters to a segment between consecutive entries; the
     * closing edge counts only if the list repeats its first point at the end. Null input or fewer
     * than two points give -1.
     */
    public static float findDistance(LatLng point, List<LatLng> polygon) {
        if (point == null || polygon == null) {
            return -1;
        }
        float distance = -1;
        for (int i = 0; i < polygon.size() - 1; i++) {
            LatLng polygonPointFirst = polygon.get(i);
            LatLng polygonPointSecond = polygon.get(i + 1);
            double dist = PolyUtil.distanceToLine(point, polygonPointFirst, polygonPointSecond);
            if (distance == -1 || dist < distance) {
                distance = (float) dist;
            }
        }
        return distance;
    }

    public static float findDistance(LatLng src, LatLng dst) {
        // Mean Earth radius in miles; the 1609 below converts miles to meters.
        final double AVERAGE_RADIUS_OF_EARTH = 3958.75;

        double latDistance = Math.toRadians(src.latitude - dst.latitude);
        double lngDistance = Math.toRadians(src.longitude - dst.longitude);

        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(src.latitude)) * Math.cos(Math.toRadians(dst.latitude))
                * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return (float) (AVERAGE_RADIUS_OF_EARTH * c * 1609);
    }

}
