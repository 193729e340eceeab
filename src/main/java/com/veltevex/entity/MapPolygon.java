package com.veltevex.entity;

import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

/**
 * A work-site polygon's options and, while it is shown, the polygon drawn from them.
 */
public class MapPolygon {
    private final PolygonOptions mPolygonOptions;
    /**
     * Null until setPolygon is called, so getPolygon returns null for a polygon that is not drawn.
     */
    private Polygon mPolygon;

    public MapPolygon(PolygonOptions polygonOptions) {
        mPolygonOptions = polygonOptions;
    }

    public PolygonOptions getPolygonOptions() {
        return mPolygonOptions;
    }

    public Polygon getPolygon() {
        return mPolygon;
    }

    public void setPolygon(Polygon polygon) {
        mPolygon = polygon;
    }
}
