// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps added shapes, listeners and the camera. Camera updates apply at once and then call the
 * move and idle listeners. Tests read shapes back with getCircles() etc. and click with
 * clickCircle(...) etc.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private int nextId;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCircleClickListener circleClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** A map with no view: its size is 0 x 0, so every screen point is the camera target. */
    public GoogleMap() {
        this(null);
    }

    GoogleMap(View view) {
        this.view = view;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("c" + nextId++, options, circles);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + nextId++, options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextId++, options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markers, this::infoWindow);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay("go" + nextId++, options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    /** Applies at once; the move listener, then the idle listener, are called before returning. */
    public void animateCamera(CameraUpdate update) {
        camera = update.applyTo(camera, width(), height());
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        polygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** As the SDK: the adapter's window, else its contents; null from both is the default window. */
    private View infoWindow(Marker marker) {
        InfoWindowAdapter adapter = infoWindowAdapter;
        if (adapter == null) {
            return null;
        }
        View window = adapter.getInfoWindow(marker);
        return window != null ? window : adapter.getInfoContents(marker);
    }

    /** Ground overlay clicks, long clicks and drags are not simulated. */
    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    // For tests: what is on the map now, in the order added.

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    // For tests: a tap on a shape. A shape on the map, visible and clickable, goes to the listener;
    // each returns whether a listener was called.

    public boolean clickCircle(Circle circle) {
        OnCircleClickListener listener = circleClickListener;
        if (listener == null || !circles.contains(circle) || !circle.isVisible() || !circle.isClickable()) {
            return false;
        }
        listener.onCircleClick(circle);
        return true;
    }

    public boolean clickPolygon(Polygon polygon) {
        OnPolygonClickListener listener = polygonClickListener;
        if (listener == null || !polygons.contains(polygon) || !polygon.isVisible() || !polygon.isClickable()) {
            return false;
        }
        listener.onPolygonClick(polygon);
        return true;
    }

    public boolean clickPolyline(Polyline polyline) {
        OnPolylineClickListener listener = polylineClickListener;
        if (listener == null || !polylines.contains(polyline) || !polyline.isVisible() || !polyline.isClickable()) {
            return false;
        }
        listener.onPolylineClick(polyline);
        return true;
    }

    /**
     * Unless the listener returns true, does the default: opens the marker's info window (asking
     * the adapter for its view) and moves the camera to the marker.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return false;
        }
        OnMarkerClickListener listener = markerClickListener;
        if (listener != null && listener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return listener != null;
    }

    /** Only an open info window (see clickMarker) can be clicked. */
    public boolean clickInfoWindow(Marker marker) {
        OnInfoWindowClickListener listener = infoWindowClickListener;
        if (listener == null || !markers.contains(marker) || !marker.isInfoWindowShown()) {
            return false;
        }
        listener.onInfoWindowClick(marker);
        return true;
    }
}
