/*
 * Sends an alert-user notification to the server and stores it for resend only on network
 * problems. A model that already has a UUID is a resend and is skipped if its failed-entity row is
 * gone. Success deletes that row, while API and auth errors do nothing.
 */
package com.veltevex.command;

import android.text.TextUtils;

import com.veltevex.GeofenceApplication;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.AlertUserModel;
import com.veltevex.server.ServerManager;

import java.util.UUID;

public class SendAlertUserCommand extends AbsCommand {
    private final AlertUserModel mAlertModel;

    public SendAlertUserCommand(AlertUserModel alertModel) {
        super();
        mAlertModel = alertModel;
    }

    @Override
    public void execute() {
        // A UUID whose row no longer exists means the notification was already handled, so nothing
        // is sent.
        if (!TextUtils.isEmpty(mAlertModel.mUUID) && !hasInDb(mAlertModel.mUUID)) {
            return;
        }
        ServerManager
                .getInstance(GeofenceApplication.getContext())
                .getRepository()
                .forceNotification(mAlertModel, new OnResponseListener<Void>() {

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

    @Override
    void onServerSuccess() {
        if (!TextUtils.isEmpty(mAlertModel.mUUID)) {
            dropFailedEntity(mAlertModel.mUUID);
        }
    }

    @Override
    void onFailedServer(int code) {

    }

    @Override
    void onNetworkProblem() {
        prepareFailedEntity();
    }

    private void prepareFailedEntity() {
        // Only a model without a UUID is saved; it gets a fresh UUID before serialization so the
        // stored JSON matches the row key.
        if (TextUtils.isEmpty(mAlertModel.mUUID)) {
            mAlertModel.mUUID = UUID.randomUUID().toString();
            final String json = mGson.toJson(mAlertModel);
            saveFailedEntity(mAlertModel.mUUID, "ALERT-MODEL", json);
        }
    }
}
