package com.veltevex.activity.task;

import android.os.AsyncTask;

import com.veltevex.GeofenceApplication;
import com.veltevex.entity.UpdateZoneEntity;
import com.veltevex.kml.KmlArea;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.server.ServerManager;
import com.veltevex.server.SyncKmlLoader;
import com.veltevex.service.KmlDataLoaderService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Refreshes KML files in the background and returns the stored KML areas and layers to
 * KmlDataLoaderService. With a non-empty list of changed zones only those zones are updated;
 * otherwise all files are refreshed. In both cases the result is read afresh from the repository
 * after the update.
 */
public class RefreshKmlFilesTask extends AsyncTask<Void, Void, DataServerResponse<RefreshKmlFilesTask.Data>> {

    private final Reference<KmlDataLoaderService> mRef;
    private boolean mIsSilent;

    /**
     * Null when built with the isSilent constructor; that null is also what tells onPostExecute
     * the refresh was a full one.
     */
    private List<UpdateZoneEntity> updateZoneEntities;

    /**
     * Zone-driven refreshes are always silent.
     */
    public RefreshKmlFilesTask(KmlDataLoaderService service, List<UpdateZoneEntity> updateZoneEntities) {
        mRef = new WeakReference<>(service);
        this.updateZoneEntities = updateZoneEntities;
        mIsSilent = true;
    }

    public RefreshKmlFilesTask(KmlDataLoaderService service, boolean isSilent) {
        mRef = new WeakReference<>(service);
        mIsSilent = isSilent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        KmlDataLoaderService service = mRef.get();
        if (service != null) {
            service.onStartLoading(this);
        }
    }

    @Override
    protected DataServerResponse<Data> doInBackground(Void... aVoid) {
        if (updateZoneEntities != null && !updateZoneEntities.isEmpty()) {
            // mRef.get() may already be null here if the service was collected; it is passed
            // through as is.
            SyncKmlLoader.updateKmlFiles(mRef.get(), this.updateZoneEntities);
        } else {
            SyncKmlLoader.updateKmlFiles(mRef.get());
        }

        return ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().getExistingKmlData();
    }

    @Override
    protected void onPostExecute(DataServerResponse<Data> response) {
        super.onPostExecute(response);
        KmlDataLoaderService service = mRef.get();
        if (service != null) {
            // The flag is true whenever a zone list was supplied, even an empty one that fell
            // through to the full refresh above.
            service.onFinishLoading(response.mData, updateZoneEntities != null);
        }
    }


    public boolean isSilent() {
        return mIsSilent;
    }

    public static class Data {
        public final List<KmlArea> mKmlAreas;
        public final List<AbsKmlLayerPresenter> mKmlLayers;

        public Data(List<KmlArea> kmlAreas, List<AbsKmlLayerPresenter> kmlLayers) {
            mKmlAreas = kmlAreas;
            mKmlLayers = kmlLayers;
        }
    }
}
