/*
 * Uploads one timestamped position and sorts failures by code. A 401 deletes the 'token' attribute
 * row, calls deleteAllFailedEntities and posts AUTHENTICATION_ERROR. A 5xx code is dropped. Any
 * other error code, or an exception, queues the position as JSON with entity type POSITION.
 */
package com.veltevex.command;

import android.text.TextUtils;

import com.veltevex.GeofenceApplication;
import com.veltevex.db.GeofenceDb;
import com.veltevex.entity.Event;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;

import java.util.UUID;

public class SendPositionCommand extends AbsCommand {

    private final PositionWithTimestamp mPosition;

    public SendPositionCommand(PositionWithTimestamp position) {
        this.mPosition = position;
    }

    @Override
    public void execute() {
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().insertSyncPosition(mPosition, new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void data, int status) {
                onServerSuccess();
            }

            @Override
            public void onApiError(int code) {
                onFailedServer(code);
            }

            @Override
            public void onAuthError(int httpErrorCode, String errorMessage) {
                // Auth errors take the same path as API errors, so a 401 reported here also
                // triggers the reset.
                onFailedServer(httpErrorCode);
            }

            @Override
            public void onException(Exception exception) {
                onNetworkProblem();
            }
        });
    }

    @Override
    void onServerSuccess() {

    }

    @Override
    void onFailedServer(int code) {
        // Example: 401 resets, 503 is dropped because isServerError returns true, and 404 is
        // queued.
        if (code == 401) {
            GeofenceDb.getInstance().execSQL("DELETE FROM GeneralAttribute WHERE attrKey='token'");
            ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().deleteAllFailedEntities();
            sendMessage(Event.AUTHENTICATION_ERROR);
        } else if (!isServerError(code)) {
            prepareFailedEntity();
        }
    }

    @Override
    void onNetworkProblem() {
        prepareFailedEntity();
    }

    private void prepareFailedEntity() {
        // A position that already has a UUID was queued earlier, so it is not saved twice.
        if (TextUtils.isEmpty(mPosition.mUUID)) {
            mPosition.mUUID = UUID.randomUUID().toString();
            String json = mGson.toJson(mPosition);
            saveFailedEntity(mPosition.mUUID, "POSITION", json);
        }
    }

    private boolean isServerError(int code) {
        // The range is inclusive, so 500 and 599 both count.
        return code >= 500 && code <= 599;
    }
}
