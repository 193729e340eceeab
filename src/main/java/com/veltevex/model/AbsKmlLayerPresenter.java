/*
 * Base for objects that wrap a map data Layer and turn a position into an array of
 * KmlArea.KmlAreaStatus values through the method each subclass supplies.
 */
package com.veltevex.model;

import com.veltevex.kml.KmlArea;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Layer;

public abstract class AbsKmlLayerPresenter {

    protected Layer mLayer;

    public AbsKmlLayerPresenter(Layer layer) {
        mLayer = layer;
    }

    public Layer getLayer() {
        return mLayer;
    }

    public abstract KmlArea.KmlAreaStatus[] handleLocation(LatLng latLng);
}
