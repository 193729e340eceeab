package com.veltevex.server;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.veltevex.GeofenceApplication;
import com.veltevex.db.GeofenceDb;
import com.veltevex.entity.UpdateZoneEntity;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.KmlUpdateResponse;
import com.veltevex.server.arguments.BaseNetworkModel;
import com.veltevex.server.arguments.KmlPageArg;
import com.veltevex.service.KmlDataLoaderService;
import com.veltevex.utils.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings the stored KML zones in line with the server: new or changed files are downloaded to
 * MapUtils.getKmlFile("id-global") and recorded in KmlFile, failed downloads are kept in
 * FailedKmlFile for the next sync, and zones the server no longer lists are removed.
 */
public class SyncKmlLoader {

    private static final int PAGE = 50;

    public static void updateKmlFiles(KmlDataLoaderService service) {
        GeofencingRepository repository = ServerManager.getInstance(GeofenceApplication.getContext()).getRepository();
        Set<String> listed = new HashSet<>();
        int skip = 0;
        List<KmlFileResponseModel> items;
        do {
            BaseNetworkModel<KmlUpdateResponse> page = repository.checkoutKmlFiles(new KmlPageArg(skip, PAGE), null);
            if (page.mData == null || page.mData.mItems == null) {
                return; // no answer: what is stored stays
            }
            items = page.mData.mItems;
            for (KmlFileResponseModel model : items) {
                listed.add(key(model.mId, model.mIsGlobal));
                sync(repository, model);
            }
            skip += PAGE;
        } while (items.size() == PAGE);
        for (KmlFileResponseModel model : repository.getExistingKml(0, Integer.MAX_VALUE)) {
            if (!listed.contains(key(model.mId, model.mIsGlobal))) {
                remove(model.mId, model.mIsGlobal);
            }
        }
    }

    public static void updateKmlFiles(KmlDataLoaderService service, List<UpdateZoneEntity> updates) {
        GeofencingRepository repository = ServerManager.getInstance(GeofenceApplication.getContext()).getRepository();
        for (UpdateZoneEntity update : updates) {
            if (update.getDeleted()) {
                remove(update.getId(), update.getGlobal());
                continue;
            }
            KmlFileResponseModel model = repository.checkoutKmlFile(update.getId(), update.getGlobal(), null).mData;
            if (model != null) {
                sync(repository, model);
            }
        }
    }

    private static String key(int id, boolean isGlobal) {
        return id + "-" + (isGlobal ? "1" : "0");
    }

    private static void sync(GeofencingRepository repository, KmlFileResponseModel model) {
        if (model.mIsDeleted) {
            remove(model.mId, model.mIsGlobal);
            return;
        }
        File file = MapUtils.getKmlFile(key(model.mId, model.mIsGlobal));
        KmlFileResponseModel stored = repository.getKml(model.mId, model.mIsGlobal);
        if (stored != null && stored.equals(model) && (model.isExclusionZone() || file.exists())) {
            return;
        }
        if (!model.isExclusionZone()) {
            final byte[][] data = new byte[1][];
            repository.downloadFile(model, new OnResponseListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes, int code) {
                    data[0] = bytes;
                }

                @Override
                public void onApiError(int code) {
                }

                @Override
                public void onAuthError(int code, String message) {
                }

                @Override
                public void onException(Exception exception) {
                }
            });
            if (data[0] == null || !write(file, data[0])) {
                repository.addFailedKmlFile(model);
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("_id", model.mId);
        values.put("isGlobal", model.mIsGlobal ? 1 : 0);
        values.put("version", model.mVersion);
        values.put("fileJson", new Gson().toJson(model));
        values.put("isExclusion", model.isExclusionZone() ? 1 : 0);
        GeofenceDb.getInstance().replace("KmlFile", null, values);
        repository.deleteFailedKmlFile(model.mId, model.mIsGlobal);
    }

    private static boolean write(File file, byte[] data) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void remove(int id, boolean isGlobal) {
        MapUtils.getKmlFile(key(id, isGlobal)).delete();
        GeofenceDb.getInstance().delete("KmlFile", "_id=? AND isGlobal=?", new String[]{String.valueOf(id), isGlobal ? "1" : "0"});
    }
}
