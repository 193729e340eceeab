// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points come only through addAll here, while the Maps SDK's PolylineOptions also has add, zIndex
 * and visible.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 10f;
    private boolean clickable;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isClickable() {
        return clickable;
    }
}
