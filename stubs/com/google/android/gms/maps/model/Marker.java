// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;
import java.util.function.Function;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private float zIndex;
    private boolean visible = true;
    private boolean infoWindowShown;
    private final Function<Marker, View> infoWindowSource;
    private View infoWindow;

    /**
     * Made by GoogleMap.addMarker; owner is the map's list, which remove() leaves, and
     * infoWindowSource asks the map's adapter for the info window's view.
     */
    public Marker(String id, MarkerOptions options, List<Marker> owner, Function<Marker, View> infoWindowSource) {
        this.id = id;
        this.owner = owner;
        this.infoWindowSource = infoWindowSource;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Icons are not drawn. */
    public void setIcon(BitmapDescriptor icon) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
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

    /** One info window at a time per map: showing this one closes the others. */
    public void showInfoWindow() {
        // Shown even while the marker is hidden, whereas the Maps SDK shows the info window only
        // for a visible marker.
        for (Marker marker : owner) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
        infoWindow = infoWindowSource.apply(this);
    }

    /** For tests: the view the map's adapter gave when the info window was last shown; null is the default window. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
