package com.google.maps.android.data;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.data.geojson.GeoJsonLineStringStyle;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.data.geojson.GeoJsonRenderer;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlGroundOverlay;
import com.google.maps.android.data.kml.KmlRenderer;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This app's form of android-maps-utils' Layer (it replaces the library's class of that name): a
 * layer that a subclass may draw itself (no renderer), the ids of what it drew, one click listener
 * shared by all areas, and a cluster manager for its points.
 */
public class Layer {

    private Renderer mRenderer;
    protected ClusterManager mClusterManager;

    /**
     * Told of clicks on the layer's features and, through an AggregateAreaListener, on the map's
     * shapes.
     */
    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);

        void onFeatureClick(Marker marker);

        void onFeatureClick(Polyline polyline);

        void onFeatureClick(Polygon polygon);

        void onFeatureClick(Circle circle);
    }

    /**
     * Draws the layer on its map; a layer without a renderer draws itself in setMap.
     */
    public void addLayerToMap() throws IOException, XmlPullParserException {
    }

    protected void addKMLToMap() {
        if (mRenderer instanceof KmlRenderer) {
            ((KmlRenderer) mRenderer).addLayerToMap();
        }
    }

    protected void addGeoJsonToMap() {
        if (mRenderer instanceof GeoJsonRenderer) {
            ((GeoJsonRenderer) mRenderer).addLayerToMap();
        }
    }

    /**
     * Takes what the layer drew off its map; a layer not drawn yet has nothing to take off.
     */
    public void removeLayerFromMap() {
        if (!isLayerOnMap()) {
            return;
        }
        if (mRenderer instanceof KmlRenderer) {
            ((KmlRenderer) mRenderer).removeLayerFromMap();
        } else if (mRenderer instanceof GeoJsonRenderer) {
            ((GeoJsonRenderer) mRenderer).removeLayerFromMap();
        }
    }

    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        mRenderer.setOnFeatureClickListener(listener);
    }

    /**
     * Makes the listener take the map's polygon, marker and polyline clicks. Posted, so that it
     * comes after the renderer's object managers, which also post their listeners to the map.
     */
    public void setOnFeatureClickListener(AggregateAreaListener listener) {
        final GoogleMap map = getMap();
        if (map != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                map.setOnPolygonClickListener(listener);
                map.setOnMarkerClickListener(listener);
                map.setOnPolylineClickListener(listener);
            });
        }
    }

    public void setClusterManager(ClusterManager manager) {
        mClusterManager = manager;
    }

    /**
     * The ids of the features and of the map objects this layer has drawn.
     */
    public Collection<String> getIds() {
        Set<String> ids = new HashSet<>();
        if (mRenderer != null) {
            for (Feature feature : mRenderer.getFeatures()) {
                if (feature.getId() != null) {
                    ids.add(feature.getId());
                }
            }
            for (Object mapObject : mRenderer.getValues()) {
                collectIds(mapObject, ids);
            }
        }
        return ids;
    }

    protected static void collectIds(Object mapObject, Collection<String> ids) {
        if (mapObject instanceof Polygon) {
            ids.add(((Polygon) mapObject).getId());
        } else if (mapObject instanceof Polyline) {
            ids.add(((Polyline) mapObject).getId());
        } else if (mapObject instanceof Marker) {
            ids.add(((Marker) mapObject).getId());
        } else if (mapObject instanceof Iterable) {
            for (Object part : (Iterable<?>) mapObject) {
                collectIds(part, ids);
            }
        }
    }

    protected void storeRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public Iterable<? extends Feature> getFeatures() {
        return mRenderer.getFeatures();
    }

    public Feature getFeature(Object mapObject) {
        return mRenderer.getFeature(mapObject);
    }

    public Feature getContainerFeature(Object mapObject) {
        return mRenderer.getContainerFeature(mapObject);
    }

    protected boolean hasFeatures() {
        return mRenderer.hasFeatures();
    }

    protected boolean hasContainers() {
        return mRenderer instanceof KmlRenderer && ((KmlRenderer) mRenderer).hasNestedContainers();
    }

    protected Iterable<KmlContainer> getContainers() {
        return mRenderer instanceof KmlRenderer ? ((KmlRenderer) mRenderer).getNestedContainers() : null;
    }

    protected Iterable<KmlGroundOverlay> getGroundOverlays() {
        return mRenderer instanceof KmlRenderer ? ((KmlRenderer) mRenderer).getGroundOverlays() : null;
    }

    public GoogleMap getMap() {
        return mRenderer == null ? null : mRenderer.getMap();
    }

    public void setMap(GoogleMap map) {
        mRenderer.setMap(map);
    }

    public boolean isLayerOnMap() {
        return mRenderer != null && mRenderer.isLayerOnMap();
    }

    protected void addFeature(Feature feature) {
        mRenderer.addFeature(feature);
    }

    protected void removeFeature(Feature feature) {
        mRenderer.removeFeature(feature);
    }

    public GeoJsonPointStyle getDefaultPointStyle() {
        return mRenderer.getDefaultPointStyle();
    }

    public GeoJsonLineStringStyle getDefaultLineStringStyle() {
        return mRenderer.getDefaultLineStringStyle();
    }

    public GeoJsonPolygonStyle getDefaultPolygonStyle() {
        return mRenderer.getDefaultPolygonStyle();
    }
}
