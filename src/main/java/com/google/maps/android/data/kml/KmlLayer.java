package com.google.maps.android.data.kml;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.Layer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * This app's form of android-maps-utils' KmlLayer (it replaces the library's class of that name):
 * the KML is parsed once and drawn on whatever map setMap gives, so a layer read in the
 * background without a map can be shown later; its placemarks' points go to the cluster manager.
 */
public class KmlLayer extends Layer {

    private final Context mContext;
    private final KmlParser mParser;

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        if (stream == null) {
            throw new IllegalArgumentException("KML InputStream cannot be null");
        }
        mContext = context;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        xml.setInput(stream, null);
        mParser = new KmlParser(xml);
        mParser.parseKml();
        render(map);
    }

    private void render(GoogleMap map) {
        KmlRenderer renderer = new KmlRenderer(map, mContext, new MarkerManager(map), new PolygonManager(map),
                new PolylineManager(map), new GroundOverlayManager(map), null);
        renderer.storeKmlData(mParser.getStyles(), mParser.getStyleMaps(), mParser.getPlacemarks(),
                mParser.getContainers(), mParser.getGroundOverlays());
        storeRenderer(renderer);
    }

    /**
     * Moves the layer to the map and draws it there; null only takes it off its map.
     */
    @Override
    public void setMap(GoogleMap map) {
        removeLayerFromMap();
        render(map);
        if (map != null) {
            addLayerToMap();
        }
    }

    @Override
    public void addLayerToMap() {
        addKMLToMap();
        if (mClusterManager != null) {
            for (KmlPlacemark placemark : mParser.getPlacemarks().keySet()) {
                cluster(placemark);
            }
            for (KmlContainer container : mParser.getContainers()) {
                clusterPoints(container);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void cluster(KmlPlacemark placemark) {
        if (placemark.getGeometry() instanceof KmlPoint) {
            final LatLng position = ((KmlPoint) placemark.getGeometry()).getGeometryObject();
            final String title = placemark.getProperty("name");
            final String snippet = placemark.getProperty("description");
            mClusterManager.addItem(new ClusterItem() {
                @Override
                public LatLng getPosition() {
                    return position;
                }

                @Override
                public String getTitle() {
                    return title;
                }

                @Override
                public String getSnippet() {
                    return snippet;
                }
            });
        }
    }

    private void clusterPoints(KmlContainer container) {
        for (KmlPlacemark placemark : container.getPlacemarks()) {
            cluster(placemark);
        }
        for (KmlContainer child : container.getContainers()) {
            clusterPoints(child);
        }
    }

    @Override
    public Collection<String> getIds() {
        Collection<String> ids = super.getIds();
        for (KmlContainer container : mParser.getContainers()) {
            containerIds(container, ids);
        }
        return ids;
    }

    private static void containerIds(KmlContainer container, Collection<String> ids) {
        for (Object mapObject : container.getPlacemarksHashMap().values()) {
            collectIds(mapObject, ids);
        }
        for (KmlContainer child : container.getContainers()) {
            containerIds(child, ids);
        }
    }

    @Override
    public Iterable<KmlContainer> getContainers() {
        return super.getContainers();
    }

    /**
     * The top-level containers as parsed, drawn or not; null when the file has none.
     */
    public Iterable<KmlContainer> getRealContainers() {
        List<KmlContainer> containers = mParser.getContainers();
        return containers.isEmpty() ? null : containers;
    }
}
