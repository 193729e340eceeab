/*
 * Switches the active project to the id passed in the argument bundle. On a successful swap it
 * deletes locally cached KML files and failed entities. When the status is HTTP 200, it stores the
 * new token in the database and in shared preferences, then refreshes the messaging token. The
 * listener records the status code, and the repository's return value becomes the token payload.
 */
package com.veltevex.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.veltevex.GeofenceApplication;
import com.veltevex.core.BaseLoader;
import com.veltevex.db.GeofenceDb;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.TokenModel;
import com.veltevex.server.ServerManager;
import com.veltevex.utils.MapUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

public class SwitchProjectLoader extends BaseLoader<DataServerResponse<TokenModel>> {
    public static final String BUNDLE_PROJECT_ID = "BUNDLE_PROJECT_ID";

    private final GeofencingRepository mRepository;
    private final Bundle mArgs;

    public SwitchProjectLoader(Context context, GeofencingRepository repository, Bundle args) {
        super(context);

        mArgs = args;
        mRepository = repository;
    }

    @Override
    public DataServerResponse<TokenModel> loadInBackground() {
        final DataServerResponse<TokenModel> response = new DataServerResponse<>();
        // A missing BUNDLE_PROJECT_ID key falls back to 0, which is passed to the repository
        // unchanged.
        final int projectId = mArgs.getInt(BUNDLE_PROJECT_ID, 0);

        response.mData = mRepository.swapProject(projectId, new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void data, int code) {
                response.mCode = code;
                // Cleanup runs from the success callback, so it depends on the swap succeeding and
                // not on the HTTP 200 check below.
                clearData();
            }

            @Override
            public void onApiError(int code) {
                response.mCode = code;
            }

            @Override
            public void onException(Exception e) {
                response.mCode = -1;
            }

            @Override
            public void onAuthError(int code, String message) {
                response.mCode = code;
                response.message = message;
            }
        });

        // Only a 200 result persists the token; any other code passed to onSuccess still triggers
        // clearData but leaves the stored token as it was.
        if (response.mCode == HttpURLConnection.HTTP_OK) {
            GeofenceDb.getInstance()
                    .execSQL("REPLACE INTO GeneralAttribute(attrKey, attrValue) VALUES('token', ?)", response.mData.mToken);

            final SharedPreferences prefs = getContext().getSharedPreferences("AuthPref", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            editor.putString("TOKEN", response.mData.mToken);
            // commit() writes synchronously, which is acceptable here because the loader runs off
            // the main thread.
            editor.commit();

            MessagingApp.Companion.updateSignalRToken(null);
        }

        return response;
    }

    private void clearData() {
        int offset = 0;
        List<KmlFileResponseModel> models;

        // Pages through KML records 50 at a time until a page comes back empty, so 120 records
        // take requests at offsets 0, 50, 100 and 150.
        do {
            models = ServerManager.getInstance(getContext())
                    .getRepository()
                    .getExistingKml(offset, 50);

            for (KmlFileResponseModel model : models) {
                String id = String.valueOf(model.mId) + "-";

                // The file name joins the id and the global flag, so id 7 maps to "7-1" when
                // global and "7-0" otherwise.
                File file = MapUtils.getKmlFile(id + (model.mIsGlobal ? "1" : "0"));

                if (file.exists())
                    file.delete();
            }

            offset += 50;

        } while (!models.isEmpty());


        // Failed entities are deleted only after every KML page has been processed, through the
        // application context instead of the loader's context.
        ServerManager.getInstance(GeofenceApplication.getContext())
                .getRepository()
                .deleteAllFailedEntities();
    }
}
