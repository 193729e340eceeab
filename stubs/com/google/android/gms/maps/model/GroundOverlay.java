// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final String id;
    private final List<GroundOverlay> owner;
    /**
     * Fixed here; the real overlay can change bounds, bearing and z-index.
     */
    private final LatLngBounds bounds;
    private final float bearing;
    private final float zIndex;
    private boolean visible;

    /** Made by GoogleMap.addGroundOverlay; owner is the map's list, which remove() leaves. */
    public GroundOverlay(String id, GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.id = id;
        this.owner = owner;
        bounds = options.getBounds();
        bearing = options.getBearing();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
