/*
 * Reads geometry out of parsed KML and turns it into map content. Recursive walkers collect
 * polygons, line strings and points from a container and all of its nested containers.
 * getLayerPolygonsFromFile groups them into presenters for a stored KML file. getMapPolygon wraps
 * polygons in styled options, and updateMap then adds those polygons to the map or removes them
 * depending on how near a location is. The bounds helpers give each layer a box, which
 * renderSortedKmlLayers uses to order the layers before attaching them with cluster managers.
 */
package com.veltevex.utils;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.veltevex.entity.MapPolygon;
import com.veltevex.entity.WorkSite;
import com.veltevex.kml.KmlArea;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.model.ExclusionZoneLayer;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.model.entity.ExclusionZoneKmlPresenter;
import com.veltevex.model.entity.HybridKmlPresenter;
import com.veltevex.model.entity.LineStringEntityPresenter;
import com.veltevex.model.entity.PointEntityPresenter;
import com.veltevex.model.entity.PoligoneEntityPresenter;
import com.veltevex.service.LocationService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.OnCameraIdleMultipleClustersListener;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlMultiGeometry;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPoint;
import com.google.maps.android.data.kml.KmlPolygon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class MapUtils {
    private final static Logger logger = org.apache.log4j.Logger.getLogger(MapUtils.class);

    /**
     * Collects polygons at this level, including those one level inside a multi-geometry, then
     * recurses into child containers through the Iterable overload. A multi-geometry nested inside
     * another multi-geometry is not searched, and a null container yields an empty list.
     */
    private static List<KmlPolygon> getPolygons(KmlContainer container) {
        List<KmlPolygon> complexPolygons = new ArrayList<>();
        if (container == null) {
            return complexPolygons;
        }
        Iterable<KmlPlacemark> placemarks = container.getPlacemarks();
        if (placemarks != null) {
            for (KmlPlacemark placemark : placemarks) {
                if (placemark.getGeometry() instanceof KmlPolygon) {
                    complexPolygons.add((KmlPolygon) placemark.getGeometry());
                } else if (placemark.getGeometry() instanceof KmlMultiGeometry) {
                    List<Geometry> geometries = ((KmlMultiGeometry) placemark.getGeometry()).getGeometryObject();
                    for (int i = 0; i < geometries.size(); i++) {
                        Geometry geometry = geometries.get(i);
                        if (geometry instanceof KmlPolygon) {
                            KmlPolygon kmlPolygon = (KmlPolygon) geometry;
                            complexPolygons.add(kmlPolygon);
                        }
                    }
                }
            }
        }
        if (container.hasContainers()) {
            complexPolygons.addAll(getPolygons(container.getContainers()));
        }
        return complexPolygons;
    }

    /**
     * Unlike getPolygons, this counts only placemarks whose geometry is itself a line string, so
     * lines inside a multi-geometry are skipped. Child containers go through the Iterable
     * overload, which calls back here, so the walk reaches any depth.
     */
    public static List<KmlLineString> getLines(KmlContainer container) {
        List<KmlLineString> kmlLineStringList = new ArrayList<>();
        if (container == null) {
            return kmlLineStringList;
        }
        Iterable<KmlPlacemark> placemarks = container.getPlacemarks();
        if (placemarks != null) {
            for (KmlPlacemark placemark : placemarks) {
                if (placemark.getGeometry() instanceof KmlLineString) {
                    kmlLineStringList.add((KmlLineString) placemark.getGeometry());
                }
            }
        }
        if (container.hasContainers()) {
            kmlLineStringList.addAll(getLines(container.getContainers()));
        }
        return kmlLineStringList;
    }

    /**
     * Same walk as getLines, but for points: it takes only direct point geometries, at any
     * container depth.
     */
    public static List<KmlPoint> getPoints(KmlContainer container) {
        List<KmlPoint> kmlPointList = new ArrayList<>();
        if (container == null) {
            return kmlPointList;
        }
        Iterable<KmlPlacemark> placemarks = container.getPlacemarks();
        if (placemarks != null) {
            for (KmlPlacemark placemark : placemarks) {
                if (placemark.getGeometry() instanceof KmlPoint) {
                    kmlPointList.add((KmlPoint) placemark.getGeometry());
                }
            }
        }
        if (container.hasContainers()) {
            kmlPointList.addAll(getPoints(container.getContainers()));
        }
        return kmlPointList;
    }

    /**
     * Flattens the points of each sibling container; together with getPoints(KmlContainer) this
     * forms a mutual recursion.
     */
    private static List<KmlPoint> getPoints(Iterable<KmlContainer> containers) {
        List<KmlPoint> points = new ArrayList<>();
        if(containers == null){
            return points;
        }
        for (KmlContainer container : containers) {
            points.addAll(getPoints(container));
        }
        return points;
    }

    private static List<KmlLineString> getLines(Iterable<KmlContainer> containers) {
        List<KmlLineString> lines = new ArrayList<>();
        if(containers == null){
            return lines;
        }
        for (KmlContainer container : containers) {
            lines.addAll(getLines(container));
        }
        return lines;
    }

    private static List<KmlPolygon> getPolygons(Iterable<KmlContainer> containers) {
        List<KmlPolygon> polygons = new ArrayList<>();
        if(containers == null){
            return polygons;
        }
        for (KmlContainer container : containers) {
            polygons.addAll(getPolygons(container));
        }
        return polygons;
    }

    /**
     * Each polygon maps to options built from its outer boundary only, so inner holes are not
     * drawn. Nothing is added to the map here; updateMap does that later. The type code picks the
     * stroke and fill colour through getColor.
     */
    public static Map<KmlPolygon, MapPolygon> getMapPolygon(List<KmlPolygon> list, int type) {
        Map<KmlPolygon, MapPolygon> map = new HashMap<>();
        if (list != null) {
            for (KmlPolygon polygon : list) {
                List<LatLng> latLngList = polygon.getOuterBoundaryCoordinates();
                PolygonOptions options = new PolygonOptions();
                options.strokeWidth(1);
                options.strokeColor(getColor(type));
                options.fillColor(getColor(type));
                for (LatLng latLng : latLngList) {
                    options.add(latLng);
                }
                map.put(polygon, new MapPolygon(options));
            }
        }
        return map;
    }

    /**
     * Appends .kml to the bare name; for example, "site" resolves to site.kml in the internal
     * files directory.
     */
    public static File getKmlFile(String fileName) {
        File dir = StorageUtils.getFileLocation();
        return new File(dir, fileName + ".kml");
    }

    /**
     * Returns null if the file is missing or cannot be parsed. Otherwise it returns a hybrid
     * presenter holding up to three sub-presenters per real container (polygons, lines and
     * points), all bound to the same layer.
     */
    public static AbsKmlLayerPresenter getLayerPolygonsFromFile(Context context, String fileName, GoogleMap map) throws IOException, XmlPullParserException {
        File file = getKmlFile(fileName);
        if (!file.exists()) {
            return null;
        }
        KmlLayer kmlLayer = createKmlLayer(map, file, context);
        HybridKmlPresenter workSiteLayerPresenter = new HybridKmlPresenter(kmlLayer);
        if (kmlLayer == null) {
            return null;
        } else {
            Iterable<KmlContainer> realContainers = kmlLayer.getRealContainers();
            Iterator<KmlContainer> iterator = null;
            KmlContainer container;
            // The do-while runs the body at least once. With no real containers, container stays
            // null, the helpers return empty lists and an empty presenter comes back. With
            // containers A and B, the first pass takes A while hasNext is still true, and the
            // second takes B and ends the loop.
            do {
                // The iterator is created only on the first pass, so later passes keep advancing
                // the same one.
                if (realContainers != null && iterator == null) {
                    iterator = realContainers.iterator();
                }

                if (iterator != null && iterator.hasNext()) {
                    container = iterator.next();
                } else {
                    container = null;
                }

                List<KmlPolygon> polygons = MapUtils.getPolygons(container);
                List<KmlLineString> lines = MapUtils.getLines(container);
                List<KmlPoint> points = MapUtils.getPoints(container);

                // Empty categories add no presenter, so a container that holds only points
                // contributes a single presenter.
                if (!polygons.isEmpty()) {
                    PoligoneEntityPresenter poligoneEntityPresenter = new PoligoneEntityPresenter(kmlLayer);
                    poligoneEntityPresenter.setPoligones(polygons);
                    workSiteLayerPresenter.appendPresenter(poligoneEntityPresenter);
                }
                if (!lines.isEmpty()) {
                    LineStringEntityPresenter lineStringEntityPresenter = new LineStringEntityPresenter(kmlLayer);
                    lineStringEntityPresenter.setLines(lines);
                    workSiteLayerPresenter.appendPresenter(lineStringEntityPresenter);
                }
                if (!points.isEmpty()) {
                    PointEntityPresenter pointEntityPresenter = new PointEntityPresenter(kmlLayer);
                    pointEntityPresenter.setPoints(points);
                    workSiteLayerPresenter.appendPresenter(pointEntityPresenter);
                }

            } while (iterator != null && iterator.hasNext());
            return workSiteLayerPresenter;
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, and
     * that exception propagates to the caller.
     */
    public static ExclusionZoneKmlPresenter createExclusionZonePresenter(KmlFileResponseModel kmlRespModel) {
        ExclusionZoneLayer exclusionZoneLayer = new ExclusionZoneLayer(
                kmlRespModel.mId,
                new LatLng(kmlRespModel.exclusionZoneLatitude, kmlRespModel.exclusionZoneLongitude),
                kmlRespModel.exclusionZoneRadius,
                Color.parseColor(kmlRespModel.exclusionZoneColor)
        );
        return new ExclusionZoneKmlPresenter(exclusionZoneLayer);
    }

    /**
     * Returns null when the file exists but fails to parse, and an empty list when it is missing.
     * The polygons of every top-level container are read.
     */
    public static List<KmlPolygon> getPolygonsFromFile(Context c, String fileName, GoogleMap map) {
        List<KmlPolygon> complexPolygons = null;
        // The name is used as given, with no .kml suffix added as getKmlFile does; a null name
        // becomes the file name "null".
        File file = new File(StorageUtils.getFileLocation(), "" + fileName);
        if (file.exists()) {
            KmlLayer layer = createKmlLayer(map, file, c);
            if (layer != null) {
                // Top-level containers are used here, not getRealContainers as in
                // getLayerPolygonsFromFile.
                Iterable<KmlContainer> containers = layer.getContainers();
                complexPolygons = getPolygons(containers);
            }
        } else {
            complexPolygons = new ArrayList<>();
        }
        return complexPolygons;
    }

    /**
     * Any exception while opening or parsing is recorded in the log4j log, Crashlytics and logcat,
     * and null is returned, so callers treat null as a failed parse.
     */
    private static KmlLayer createKmlLayer(GoogleMap map, File file, Context c) {
        KmlLayer layer = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            layer = new KmlLayer(map, inputStream, c.getApplicationContext());
        } catch (Exception e) {
            logger.error("ERROR", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("MapUtils", "KmlParse", e);
        }
        return layer;
    }

    /**
     * Applies proximity toggling to the work site, verge and work site zone maps, drawing them in
     * green, red and blue respectively through getColor.
     */
    public static void updateMap(Location location, GoogleMap map, WorkSite workSite) {
        MapUtils.updateMap(location, map, workSite.getWorkSiteMap(), MapUtils.getColor(1));
        MapUtils.updateMap(location, map, workSite.getVergeMap(), MapUtils.getColor(2));
        MapUtils.updateMap(location, map, workSite.getWorkSiteZoneMap(), MapUtils.getColor(3));
    }

    /**
     * Here type already holds an ARGB colour from getColor, not a 1 to 3 code, and it is applied
     * to the drawn polygon on top of the colours in the stored options.
     */
    private static void updateMap(Location location, GoogleMap map, Map<KmlPolygon, MapPolygon> polygonMap, int type) {
        Iterator<KmlPolygon> iterator = polygonMap.keySet().iterator();
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        while (iterator.hasNext()) {
            KmlPolygon key = iterator.next();
            List<LatLng> polygonLatLng = key.getOuterBoundaryCoordinates();
            boolean isInsidePolygon = PolyUtil.containsLocation(locationLatLng, polygonLatLng, true);
            float distance = LocationService.findDistance(locationLatLng, polygonLatLng);
            MapPolygon mapPolygon = polygonMap.get(key);
            // A polygon is shown when the location lies inside it (using geodesic edges) or when
            // LocationService.findDistance returns a value from 0 to 10000 inclusive. A negative
            // distance counts as out of range unless the point is inside.
            if (isInsidePolygon || ((distance >= 0) && (distance <= 10000))) {
                // Adding only when no Polygon is held keeps repeated location updates from
                // stacking duplicate shapes.
                if (mapPolygon.getPolygon() == null) {
                    Polygon polygon = map.addPolygon(mapPolygon.getPolygonOptions());
                    polygon.setFillColor(type);
                    polygon.setStrokeColor(type);
                    mapPolygon.setPolygon(polygon);
                }
            } else {
                // Clearing the reference after remove lets a later update draw the polygon again
                // once the location comes back in range.
                if (mapPolygon.getPolygon() != null) {
                    Polygon polygon = mapPolygon.getPolygon();
                    polygon.remove();
                    mapPolygon.setPolygon(null);
                }
            }
        }
    }

    /**
     * The colours are ARGB values with alpha 0x3F, roughly 25% opacity: 1 is green, 2 is red and 3
     * is blue. Any other type returns 0, which is fully transparent.
     */
    private static int getColor(int type) {
        if (type == 1) {
            return 0x3F00FF00;
        } else if (type == 2) {
            return 0x3FFF0000;
        } else if (type == 3) {
            return 0x3F0000FF;
        }
        return 0x00000000;
    }

    public static LatLngBounds getBoundsFromExclusionZone(ExclusionZoneLayer exclusionZoneLayer) {
        LatLng center = exclusionZoneLayer.getPosition();

        // Scaling the radius by the square root of two and offsetting along the 45 and 225 degree
        // headings reaches the north-east and south-west corners of the square that encloses the
        // circle. For a radius of 100 metres (computeOffset takes metres), the offset is about
        // 141.4 m, landing roughly 100 m north and 100 m east of the centre.
        double radiusMeters = exclusionZoneLayer.getRadius() * Math.sqrt(2);
        LatLng northeast = SphericalUtil.computeOffset(center, radiusMeters, 45.0);
        LatLng southwest = SphericalUtil.computeOffset(center, radiusMeters, 225.0);

        return new LatLngBounds.Builder().include(northeast).include(southwest).build();
    }

    /**
     * Includes every coordinate under the layer's top-level containers. It returns null when none
     * were found, because LatLngBounds.Builder.build throws IllegalStateException on an empty
     * builder.
     */
    public static LatLngBounds getBoundsFromKmlLayer(KmlLayer kmlLayer) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (KmlContainer container : kmlLayer.getContainers()) {
            getLatLngFromChildContainer(container, builder);
        }
        try {
            return builder.build();
        } catch (IllegalStateException e) {
            Log.e("MapUtils", "getBoundsFromKmlLayer", e);
            return null;
        }
    }

    /**
     * Recurses through nested containers to any depth, feeding each placemark's geometry to the
     * builder.
     */
    private static void getLatLngFromChildContainer(KmlContainer container, LatLngBounds.Builder builder) {
        if (container.hasPlacemarks()) {
            for (KmlPlacemark placemark : container.getPlacemarks()) {
                getLatLngFromGeometry(placemark.getGeometry(), builder);
            }
        }
        if (container.hasContainers()) {
            for (KmlContainer cont : container.getContainers()) {
                getLatLngFromChildContainer(cont, builder);
            }
        }
    }

    /**
     * Multi-geometries are unpacked recursively. Only polygon outer boundaries, line vertices and
     * points contribute; other geometry types are ignored.
     */
    private static void getLatLngFromGeometry(Geometry geometry, LatLngBounds.Builder builder) {
        if (geometry instanceof KmlMultiGeometry) {
            for (Geometry g : ((KmlMultiGeometry) geometry).getGeometryObject()) {
                getLatLngFromGeometry(g, builder);
            }
        } else if (geometry instanceof KmlPolygon) {
            for (LatLng latlng : ((KmlPolygon) geometry).getOuterBoundaryCoordinates()) {
                builder.include(latlng);
            }
        } else if (geometry instanceof KmlLineString) {
            for (LatLng latLng : ((KmlLineString) geometry).getGeometryObject()) {
                builder.include(latLng);
            }
        } else if (geometry instanceof KmlPoint) {
            builder.include(((KmlPoint) geometry).getGeometryObject());
        }
    }

    /**
     * Sorts the areas in place, then attaches each layer to the map. Every area except an
     * exclusion zone gets a cluster manager, and one camera-idle listener drives all of the
     * managers.
     */
    public static void renderSortedKmlLayers(List<KmlArea> areaData, Context context, GoogleMap map) {
        for (KmlArea area : areaData) {
            // Each layer is attached here before sorting, and attached again in the last loop once
            // its cluster manager is set.
            area.getLayerPresenter().getLayer().setMap(map);
        }

        // If Collections.sort throws, for example IllegalArgumentException when comparisons
        // contradict each other, the stack trace is printed and rendering continues with the list
        // in its current order.
        try {
            // Order by bounding-box diagonal, largest first
            Collections.sort(areaData, (kmlArea, kmlArea2) -> {
                KmlLayer kmlLayer = null;
                KmlLayer kmlLayer2 = null;
                if (kmlArea.getLayerPresenter().getLayer() instanceof KmlLayer) {
                    kmlLayer = (KmlLayer) kmlArea.getLayerPresenter().getLayer();
                }
                if (kmlArea2.getLayerPresenter().getLayer() instanceof KmlLayer) {
                    kmlLayer2 = (KmlLayer) kmlArea2.getLayerPresenter().getLayer();
                }

                // Non-KML layers, such as exclusion zones, come first.
                if (kmlLayer == null || kmlLayer2 == null) {
                    // Boolean.compare orders false before true, so an area without a KmlLayer
                    // sorts ahead of one with a layer, and two such areas compare equal.
                    return Boolean.compare(kmlLayer != null, kmlLayer2 != null);
                }

                // Bounds are recomputed by walking both layers on every comparison, so the cost
                // grows with the number of comparisons times the amount of geometry.
                LatLngBounds bounds = getBoundsFromKmlLayer(kmlLayer);
                LatLngBounds bounds2 = getBoundsFromKmlLayer(kmlLayer2);

                // A layer with no coordinates compares equal to any other layer.
                if (bounds == null || bounds2 == null) {
                    return 0;
                }
                float diagonal1;
                float diagonal2;
                float[] arr = new float[4];
                // distanceBetween writes the distance in metres between the two box corners into
                // arr[0]; the array is reused for the second layer after diagonal1 has been read.
                Location.distanceBetween(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, arr);
                diagonal1 = arr[0];
                Location.distanceBetween(bounds2.northeast.latitude, bounds2.northeast.longitude, bounds2.southwest.latitude, bounds2.southwest.longitude, arr);
                diagonal2 = arr[0];
                // The arguments are swapped to get descending order. For diagonals of 500 and 200,
                // Float.compare(200, 500) is -1, so the 500 m layer sorts first.
                return Float.compare(diagonal2, diagonal1);
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        OnCameraIdleMultipleClustersListener clusterListener = new OnCameraIdleMultipleClustersListener();

        for (KmlArea area : areaData) {
            Layer layer = area.getLayerPresenter().getLayer();
            // Exclusion-zone areas get no cluster manager. Every other area gets its own,
            // registered with the shared listener so that all of them re-cluster together.
            if (!area.getKmlRespModel().isExclusionZone) {
                ClusterManager manager = new ClusterManager<>(context, map);
                clusterListener.addClusterManager(manager);
                layer.setClusterManager(manager);
            }
            layer.setMap(map);
        }

        // This replaces any camera-idle listener already on the map. The direct onCameraIdle call
        // clusters once right away instead of waiting for the first camera move.
        map.setOnCameraIdleListener(clusterListener);
        clusterListener.onCameraIdle();
    }
}
