/*
 * A WorkManager job that resends entities the repository has recorded as failed. It pages through
 * the failed raw rows and decodes each row by its type tag. KML states and alert-user models are
 * sent one command per row. Alerts and positions are collected per page and sent as one batch
 * command each. The job reports success whether or not the commands succeed, and also when there
 * is no auth.
 */
package com.veltevex.job;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.veltevex.command.RestoreAlertCommand;
import com.veltevex.command.RestorePositionCommand;
import com.veltevex.command.SendAlertUserCommand;
import com.veltevex.command.SendInitialKmlStates;
import com.veltevex.entity.Alert;
import com.veltevex.entity.KmlState;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.model.entity.RawEntityDb;
import com.veltevex.repository.model.AlertUserModel;
import com.veltevex.server.ServerManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RestoreEntitiesWork extends Worker {

    /**
     * A single Gson instance is reused for every row this worker decodes.
     */
    private Gson mGson;

    public RestoreEntitiesWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mGson = new Gson();
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean hasAuth = ServerManager.getInstance(getApplicationContext()).getRepository().hasAuth();
        // Returning success rather than retry means WorkManager will not reschedule this run when
        // the user is not authenticated.
        if (!hasAuth) {
            return Result.success();
        }

        // Page size. skip is an offset that grows by MAX_COUNT each pass (0, 10, 20, …).
        final int MAX_COUNT = 10;
        int skip = 0;

        List<Alert> alertList = new ArrayList<>();
        List<PositionWithTimestamp> positionList = new ArrayList<>();
        List<RawEntityDb> entities;

        // The loop ends once a page comes back empty. For example, 23 failed rows are read at
        // offsets 0, 10 and 20, giving 10, 10 and 3 rows, and the empty page at offset 30 stops
        // the loop.
        do {
            entities = ServerManager.getInstance(getApplicationContext()).getRepository().getFailedRawEntity(skip, MAX_COUNT);
            for (RawEntityDb entity : entities) {
                // Rows whose type is not one of the four tags are skipped.
                switch (entity.mEntityType) {
                    case "ALERT":
                        Alert alert = mGson.fromJson(entity.mJson, Alert.class);
                        // The row's UUID is set on the decoded object, overriding any value that
                        // came from the JSON.
                        alert.mUUID = entity.mUUID;
                        alertList.add(alert);
                        break;
                    case "POSITION":
                        PositionWithTimestamp position = mGson.fromJson(entity.mJson, PositionWithTimestamp.class);
                        position.mUUID = entity.mUUID;
                        positionList.add(position);
                        break;
                    case "KML-STATE":
                        KmlState kmlState = mGson.fromJson(entity.mJson, KmlState.class);
                        kmlState.mUuid = entity.mUUID;
                        // Unlike alerts and positions, KML states and alert-user models are sent
                        // at once, one command per row.
                        new SendInitialKmlStates(kmlState).execute();
                        break;
                    case "ALERT-MODEL":
                        AlertUserModel alertUserModel = mGson.fromJson(entity.mJson, AlertUserModel.class);
                        alertUserModel.mUUID = entity.mUUID;
                        new SendAlertUserCommand(alertUserModel).execute();
                        break;
                }
            }

            // Each batch holds at most one page's worth of rows, so at most ten items per command.
            if (!alertList.isEmpty()) {
                new RestoreAlertCommand(alertList.toArray(new Alert[alertList.size()])).execute();
            }

            if (!positionList.isEmpty()) {
                new RestorePositionCommand(positionList.toArray(new PositionWithTimestamp[positionList.size()])).execute();
            }
            // Clearing the lists after each page keeps any item from being sent again with a later
            // batch.
            alertList.clear();
            positionList.clear();
            skip += MAX_COUNT;
        } while (!entities.isEmpty());
        // The results of the commands are not checked, so the work always finishes as successful.
        return Result.success();
    }
}
