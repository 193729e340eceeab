/*
 * Wraps one KML area's response model and its layer presenter. The constructor groups the model's
 * area movements by movement id. Presence state is stored in a PresenceState table, one row per
 * area id, isGlobal flag (1 or 0) and presence slot: 0 for getPresence, 1 for inside, 2 for
 * outside. For a position, the class picks the nearest status reported by the presenter. Clicks on
 * shapes of the presenter's layer are routed to a weakly held handler, together with a center
 * point and bounds where needed.
 */
package com.veltevex.kml;

import android.database.Cursor;

import com.veltevex.db.GeofenceDb;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.model.AreaMovement;
import com.veltevex.model.AreaMovementSet;
import com.veltevex.model.ExclusionZoneLayer;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.model.entity.ExclusionZoneKmlPresenter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.data.AggregateAreaListener;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class KmlArea implements Layer.OnFeatureClickListener {

    /**
     * Returned by the presence getters when no row matches; states are otherwise whatever ints the
     * setters stored.
     */
    public static final int PRESENCE_STATE_IDLE = -1;
    public static final int PRESENCE_STATE_OUTSIDE = 0;
    public static final int PRESENCE_STATE_INSIDE = 1;

    /**
     * Stays null until setOnAreaClickHandler runs, and the marker, polyline, polygon and circle
     * click paths dereference it directly, so the handler must be set before the layer can be
     * clicked.
     */
    private Reference<OnAreaClickHandler> mHandler;

    private final KmlFileResponseModel mKmlRespModel;

    private final AbsKmlLayerPresenter mPresenter;
    /**
     * Counter driven by increaseLimit and resetLimit; hasFullLimit reports it as full from the
     * second increment on.
     */
    private int mLimit;

    /**
     * -1 means no distance recorded yet, which isApproximation treats as approaching.
     */
    private float mLastDistance = -1;

    /**
     * Insertion-ordered, so getMovementActionGroups yields groups in the order their first
     * movement appears after the sort, with any id-2 group last.
     */
    private final AbstractMap<Integer, AreaMovementSet> mActionGroups;

    public KmlArea(KmlFileResponseModel kmlFileResponseModel,
                   AbsKmlLayerPresenter presenter) {
        this.mKmlRespModel = kmlFileResponseModel;
        this.mPresenter = presenter;
        mActionGroups = new LinkedHashMap<>();
        // With no movements array the map stays empty, so getMovementActionGroups is empty and
        // getAreaMovementSet returns null for every id; the sort below reorders the model's own
        // array in place.
        if (kmlFileResponseModel.mAreaMovements == null)
            return;
        // Movements with id 2 go after the others; the sort is stable, so each keeps its order.
        Arrays.sort(kmlFileResponseModel.mAreaMovements, (o1, o2) -> {
            return Boolean.compare(o1.mMovementId == 2, o2.mMovementId == 2);
        });
        // Example: ids [2, 5, 7, 5] sort to [5, 7, 5, 2], giving groups 5 (two movements), 7 and 2
        // in that order.
        for (AreaMovement movement : kmlFileResponseModel.mAreaMovements) {
            AreaMovementSet actionGroup = null;
            if (mActionGroups.containsKey(movement.mMovementId)) {
                actionGroup = mActionGroups.get(movement.mMovementId);
            } else {
                actionGroup = new AreaMovementSet(movement.mMovementId);
                mActionGroups.put(movement.mMovementId, actionGroup);
            }
            if (actionGroup == null)
                continue;
            actionGroup.append(movement);
        }
    }

    public interface OnAreaClickHandler {
        void onAreaClicked(Marker marker, KmlFileResponseModel kmlRespModel);

        void onAreaClicked(Polyline polyline, KmlFileResponseModel kmlRespModel, LatLng latLng, LatLngBounds bounds);

        void onAreaClicked(Polygon polygon, KmlFileResponseModel kmlRespModel, LatLng latLng, LatLngBounds bounds);

        void onAreaClicked(Circle circle, KmlFileResponseModel kmlRespModel);
    }

    public static class KmlAreaStatus {
        public float mDistance;
        public boolean mInside;
    }

    public String getId() {
        return String.valueOf(mKmlRespModel.mId);
    }

    /**
     * Reads slot 0 for this area; the cursor is closed before returning, and only the first
     * matching row is used.
     */
    public int getPresence() {
        final String query = "SELECT state FROM PresenceState WHERE _id=? AND isGlobal=? AND  presence=0";
        Cursor cursor = GeofenceDb.getInstance().select(query,
                new String[]{
                        String.valueOf(mKmlRespModel.mId),
                        String.valueOf(mKmlRespModel.mIsGlobal ? 1 : 0)});
        int prevState = PRESENCE_STATE_IDLE;
        if (cursor.moveToFirst()) {
            prevState = cursor.getInt(0);
        }
        cursor.close();
        return prevState;
    }

    public int getPresenceInside() {
        final String query = "SELECT state FROM PresenceState WHERE _id=? AND isGlobal=? AND presence=1";
        Cursor cursor = GeofenceDb.getInstance().select(query,
                new String[]{
                        String.valueOf(mKmlRespModel.mId),
                        String.valueOf(mKmlRespModel.mIsGlobal ? 1 : 0)});
        int prevState = PRESENCE_STATE_IDLE;
        if (cursor.moveToFirst()) {
            prevState = cursor.getInt(0);
        }
        cursor.close();
        return prevState;
    }

    public int getPresenceOutside() {
        final String query = "SELECT state FROM PresenceState WHERE _id=? AND isGlobal=? AND presence=2";
        Cursor cursor = GeofenceDb.getInstance().select(query,
                new String[]{
                        String.valueOf(mKmlRespModel.mId),
                        String.valueOf(mKmlRespModel.mIsGlobal ? 1 : 0)});
        int prevState = PRESENCE_STATE_IDLE;
        if (cursor.moveToFirst()) {
            prevState = cursor.getInt(0);
        }
        cursor.close();
        return prevState;
    }

    public void setPresenceBeforeDisappear() {
        setPresenceBeforeDisappear(mKmlRespModel.mId, mKmlRespModel.mIsGlobal);
    }

    /**
     * Static so a caller holding only an id and flag can reset an area; writes state 0 into all
     * three slots.
     */
    public static void setPresenceBeforeDisappear(int id, boolean isGlobal) {
        setPresenceState(0, 0, id, isGlobal);
        setPresenceState(1, 0, id, isGlobal);
        setPresenceState(2, 0, id, isGlobal);
    }

    public void setPresence(int state) {
        setPresenceState(0, state,
                mKmlRespModel.mId, mKmlRespModel.mIsGlobal);
    }

    public void setPresenceInside(int state) {
        setPresenceState(1, state,
                mKmlRespModel.mId, mKmlRespModel.mIsGlobal);
    }

    public void setPresenceOutside(int state) {
        setPresenceState(2, state,
                mKmlRespModel.mId, mKmlRespModel.mIsGlobal);
    }

    /**
     * All values are bound as strings, with isGlobal written as 1 or 0 exactly as the getters
     * query it, so rows written here are found by them.
     */
    private static void setPresenceState(int presence, int state,
                                         int id, boolean isGlobal) {
        final String query = "REPLACE INTO PresenceState(_id, presence, isGlobal, state) VALUES(?, ?, ?, ?)";
        GeofenceDb.getInstance().execSQL(query,
                String.valueOf(id),
                String.valueOf(presence),
                String.valueOf(isGlobal ? 1 : 0),
                String.valueOf(state));
    }

    public KmlFileResponseModel getKmlRespModel() {
        return mKmlRespModel;
    }

    public void increaseLimit() {
        this.mLimit++;
    }

    /**
     * With mLimit starting at 0, one increaseLimit gives 1 (false) and a second gives 2 (true).
     */
    public boolean hasFullLimit() {
        return mLimit > 1;
    }

    public void resetLimit() {
        this.mLimit = 0;
    }

    /**
     * Returns the status with the smallest distance, or null when the presenter reports none;
     * Arrays.asList wraps the presenter's array, so the sort reorders that array too. Example:
     * distances 120, 35, 80 give the status with 35. Null entries compare equal to everything.
     */
    public KmlAreaStatus calculateDistance(LatLng position) {
        final KmlAreaStatus[] statuses = mPresenter.handleLocation(position);
        final List<KmlAreaStatus> lst = Arrays.asList(statuses);
        if (lst.isEmpty()) {
            return null;
        }
        Collections.sort(lst, (o1, o2) -> {
            if (o1 == null || o2 == null)
                return 0;
            return Float.compare(o1.mDistance, o2.mDistance);
        });
        return lst.get(0);
    }

    /**
     * The map must be set on the layer before addLayerToMap; read or parse failures are printed
     * and swallowed, leaving the layer off the map.
     */
    public void bindMap(GoogleMap map) {
        mPresenter.getLayer().setMap(map);
        try {
            mPresenter.getLayer().addLayerToMap();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    public void setLastDistance(float lastDistance) {
        this.mLastDistance = lastDistance;
    }

    /**
     * Example: last 200 and new 150 give true; new 250 or 200 give false.
     */
    public boolean isApproximation(float newDistance) {
        if (mLastDistance == -1)
            return true;
        return mLastDistance > newDistance;
    }

    @Override
    public void onFeatureClick(Feature feature) {
        // Ignores features whose id is not one of this area's layer ids; the marker, polyline and
        // polygon overloads filter the same way.
        if (!mPresenter.getLayer().getIds().contains(feature.getId()))
            return;
        forceClickHandler(feature);
    }

    @Override
    public void onFeatureClick(Marker marker) {
        if (!mPresenter.getLayer().getIds().contains(marker.getId()))
            return;
        forceClickHandler(marker);
    }

    @Override
    public void onFeatureClick(Polyline polyline) {
        if (!mPresenter.getLayer().getIds().contains(polyline.getId()))
            return;
        forceClickHandler(polyline);
    }

    @Override
    public void onFeatureClick(Polygon polygon) {
        if (!mPresenter.getLayer().getIds().contains(polygon.getId()))
            return;
        forceClickHandler(polygon);
    }

    @Override
    public void onFeatureClick(Circle circle) {
        // Circle clicks are only handled for exclusion-zone presenters, whose layer is cast to
        // ExclusionZoneLayer; the tags are compared by reference, not with equals.
        if (!(mPresenter instanceof ExclusionZoneKmlPresenter))
            return;
        final Circle zone = ((ExclusionZoneLayer) mPresenter.getLayer()).getCircle();
        if (zone.getTag() != circle.getTag())
            return;
        forceClickHandler(circle);
    }

    public void setOnAreaClickHandler(OnAreaClickHandler handler) {
        // Held weakly, so once the handler is collected every click path returns without calling
        // it.
        mHandler = new WeakReference<>(handler);
    }

    public Collection<AreaMovementSet> getMovementActionGroups() {
        // A live view of the map's values in insertion order.
        return mActionGroups.values();
    }

    public AreaMovementSet getAreaMovementSet(int movementId) {
        if (mActionGroups.containsKey(movementId))
            return mActionGroups.get(movementId);
        return null;
    }

    /**
     * Generic feature clicks pass the id filter but end here with no handler call.
     */
    private void forceClickHandler(Feature feature) {
        //ignore
    }

    private void forceClickHandler(Marker marker) {
        final OnAreaClickHandler hand = mHandler.get();
        if (hand == null)
            return;
        hand.onAreaClicked(marker, mKmlRespModel);
    }

    private void forceClickHandler(Polyline polyline) {
        final OnAreaClickHandler hand = mHandler.get();
        if (hand == null)
            return;
        // A polyline without points yields no center and the click is dropped; this also keeps
        // getBounds from receiving an empty list on this path.
        LatLng center = getCenter(polyline);
        if (center == null)
            return;
        LatLngBounds bounds = getBounds(polyline.getPoints());
        hand.onAreaClicked(polyline, mKmlRespModel, center, bounds);
    }

    private void forceClickHandler(Polygon polygon) {
        final OnAreaClickHandler hand = mHandler.get();
        if (hand == null)
            return;
        // The polygon center is the center of its points' bounding box, not a vertex.
        LatLng center = getCenter(polygon.getPoints());
        LatLngBounds bounds = getBounds(polygon.getPoints());
        hand.onAreaClicked(polygon, mKmlRespModel, center, bounds);
    }

    private void forceClickHandler(Circle circle) {
        final OnAreaClickHandler hand = mHandler.get();
        if (hand == null)
            return;
        hand.onAreaClicked(circle, mKmlRespModel);
    }

    private LatLng getCenter(List<LatLng> points) {
        final LatLngBounds.Builder outBounds = new LatLngBounds.Builder();
        for (LatLng point : points) {
            outBounds.include(point);
        }
        return outBounds.build().getCenter();
    }

    /**
     * With two or more points the middle vertex by index is used: 5 points give index 2, and 4
     * points also give index 2. A single point's bounds center is that point, and an empty
     * polyline gives null.
     */
    private LatLng getCenter(Polyline polyline) {
        if (polyline.getPoints().size() > 1) {
            final int index = polyline.getPoints().size() / 2;
            return polyline.getPoints().get(index);
        }
        if (polyline.getPoints().size() > 0) {
            final LatLngBounds.Builder outBounds = new LatLngBounds.Builder();
            outBounds.include(polyline.getPoints().get(0));
            return outBounds.build().getCenter();
        }
        return null;
    }

    /**
     * LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
     * callers must pass at least one point.
     */
    private LatLngBounds getBounds(List<LatLng> points) {
        final LatLngBounds.Builder outBounds = new LatLngBounds.Builder();
        for (LatLng point : points) {
            outBounds.include(point);
        }
        return outBounds.build();
    }

    public AbsKmlLayerPresenter getLayerPresenter() {
        return mPresenter;
    }

    /**
     * Exclusion zones register the listener through their presenter; all other areas set it on the
     * layer directly.
     */
    public void bindListener(AggregateAreaListener listener) {
        if (mPresenter instanceof ExclusionZoneKmlPresenter) {
            ((ExclusionZoneKmlPresenter) mPresenter).onFeatureClickListener(listener);
        } else {
            mPresenter.getLayer().setOnFeatureClickListener(listener);
        }
    }
}
