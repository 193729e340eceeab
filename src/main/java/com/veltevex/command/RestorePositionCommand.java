/*
 * Resends stored positions that previously failed to upload. execute removes positions whose
 * failed-entity record no longer exists, returns early if none remain, and otherwise sends all of
 * them in one call. Success deletes each position's failed-entity row, while API errors,
 * exceptions and auth errors leave the rows as they are.
 */
package com.veltevex.command;

import android.text.TextUtils;

import com.veltevex.GeofenceApplication;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RestorePositionCommand extends AbsCommand {
    private final List<PositionWithTimestamp> mPositions;

    public RestorePositionCommand(PositionWithTimestamp[] positions) {
        super();
        // Copied so iterator removal works, since a list from Arrays.asList is fixed-size.
        mPositions = new ArrayList<>();
        mPositions.addAll(Arrays.asList(positions));
    }

    @Override
    public void execute() {
        checkExistingInDb();
        if (mPositions.isEmpty()) {
            return;
        }
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().insertSyncPosition(mPositions.toArray(new PositionWithTimestamp[0]), new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void result, int code) {
                onServerSuccess();
            }

            @Override
            public void onApiError(int code) {
                onFailedServer(code);
            }

            @Override
            public void onException(Exception exception) {
                onNetworkProblem();
            }

            @Override
            public void onAuthError(int code, String message) {

            }
        });
    }

    private void checkExistingInDb() {
        for (Iterator<PositionWithTimestamp> iterator = mPositions.iterator(); iterator.hasNext(); ) {
            PositionWithTimestamp position = iterator.next();
            //check for old entities that are not exist anymore in db
            if (!TextUtils.isEmpty(position.mUUID) && !hasInDb(position.mUUID)) {
                iterator.remove();
            }
        }
    }

    @Override
    void onServerSuccess() {
        // Runs over the filtered list, so only rows for positions actually sent are dropped.
        for (PositionWithTimestamp position : mPositions) {
            if (!TextUtils.isEmpty(position.mUUID)) {
                dropFailedEntity(position.mUUID);
            }
        }
    }

    @Override
    void onFailedServer(int code) {

    }

    @Override
    void onNetworkProblem() {

    }
}
