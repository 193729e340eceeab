/*
 * Merges several child presenters into one: handleLocation asks each appended child, in append
 * order, for its statuses at the position and returns them all joined into one new array. Children
 * must be added with appendPresenter before handleLocation; with none the result is empty.
 */
package com.veltevex.model.entity;

import com.veltevex.kml.KmlArea;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.kml.KmlLayer;

import java.util.ArrayList;
import java.util.List;

public class HybridKmlPresenter extends AbsKmlLayerPresenter {
    private List<AbsKmlLayerPresenter> mPresenters = new ArrayList<>();
    private List<KmlArea.KmlAreaStatus> mStatuses = new ArrayList<>();
    public HybridKmlPresenter(KmlLayer layer) {
        super(layer);
    }

    public void appendPresenter(AbsKmlLayerPresenter presenter) {
        mPresenters.add(presenter);
    }

    @Override
    public KmlArea.KmlAreaStatus[] handleLocation(LatLng position) {
        // Cleared on each call so statuses for the previous position are not carried over.
        mStatuses.clear();
        for(AbsKmlLayerPresenter presenter : mPresenters) {
            KmlArea.KmlAreaStatus[] statuses = presenter.handleLocation(position);
            List<KmlArea.KmlAreaStatus> statusList = ArrayUtils.toArrayList(statuses);
            mStatuses.addAll(statusList);
        }

        return mStatuses.toArray(new KmlArea.KmlAreaStatus[0]);
    }
}
