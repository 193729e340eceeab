// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<>();
    private int fillColor;
    private int strokeColor;
    /**
     * This is fixed once the polygon is built, because this stub has no setStrokeWidth, while the
     * Maps SDK's Polygon can change its width, points and holes after it is added.
     */
    private final float strokeWidth;
    private float zIndex;
    private boolean visible = true;
    private boolean clickable;

    /** Made by GoogleMap.addPolygon; owner is the map's list, which remove() leaves. */
    public Polygon(String id, PolygonOptions options, List<Polygon> owner) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        for (List<LatLng> hole : options.getHoles()) {
            holes.add(new ArrayList<>(hole));
        }
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        List<List<LatLng>> copy = new ArrayList<>();
        for (List<LatLng> hole : holes) {
            copy.add(new ArrayList<>(hole));
        }
        return copy;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
