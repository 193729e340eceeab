/*
 * Fans out clicks on polygons, markers, polylines and circles to every appended feature-click
 * listener, in the order they were appended. This lets several layers share the one click listener
 * of each kind that the map accepts.
 */
package com.google.maps.android.data;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class AggregateAreaListener implements GoogleMap.OnPolygonClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnPolylineClickListener, GoogleMap.OnCircleClickListener {

    /**
     * Package-visible and unsynchronized; a listener appended twice receives each click twice.
     */
    List<Layer.OnFeatureClickListener> mTargets = new ArrayList<>();

    public void appendListener(Layer.OnFeatureClickListener target) {
        mTargets.add(target);
    }

    /**
     * Each callback passes the clicked shape object unchanged, so targets must tell the shape
     * types apart themselves.
     */
    @Override
    public void onPolygonClick(Polygon polygon) {
        for (Layer.OnFeatureClickListener target: mTargets) {
            target.onFeatureClick(polygon);
        }
    }

    /**
     * Every target is notified before the result is returned, and the result never depends on what
     * the targets do.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for (Layer.OnFeatureClickListener target: mTargets) {
            target.onFeatureClick(marker);
        }
        return false;   // return false and let the default listener do it's own work
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        for (Layer.OnFeatureClickListener target: mTargets) {
            target.onFeatureClick(polyline);
        }
    }

    @Override
    public void onCircleClick(Circle circle) {
        for (Layer.OnFeatureClickListener target: mTargets) {
            target.onFeatureClick(circle);
        }
    }
}
