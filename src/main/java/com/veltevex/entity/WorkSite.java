/*
 * Groups polygons into three layers (work sites, verges and work-site zones), each a map from a
 * KmlPolygon to its MapPolygon.
 */
package com.veltevex.entity;

import com.google.maps.android.data.kml.KmlPolygon;

import java.util.HashMap;
import java.util.Map;

public class WorkSite {
    private Map<KmlPolygon, MapPolygon> workSiteMap = new HashMap<>();
    private Map<KmlPolygon, MapPolygon> vergeMap = new HashMap<>();
    private Map<KmlPolygon, MapPolygon> workSiteZoneMap = new HashMap<>();


    /**
     * Returns the live map rather than a copy, so callers' edits change this WorkSite.
     */
    public Map<KmlPolygon, MapPolygon> getWorkSiteMap() {
        return workSiteMap;
    }

    /**
     * Merges instead of replacing: a polygon key that is already present gets the new value.
     */
    public void addWorkSite(Map<KmlPolygon, MapPolygon> workSiteMap) {
        this.workSiteMap.putAll(workSiteMap);
    }

    public Map<KmlPolygon, MapPolygon> getVergeMap() {
        return vergeMap;
    }

    public void addVerge(Map<KmlPolygon, MapPolygon> vergeMap) {
        this.vergeMap.putAll(vergeMap);
    }

    public Map<KmlPolygon, MapPolygon> getWorkSiteZoneMap() {
        return workSiteZoneMap;
    }

    public void addWorkSiteZone(Map<KmlPolygon, MapPolygon> workSiteZoneMap) {
        this.workSiteZoneMap.putAll(workSiteZoneMap);
    }
}
