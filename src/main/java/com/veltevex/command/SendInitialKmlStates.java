/*
 * Sends one geofence state change to the server through the repository, choosing the call from the
 * state code, and feeds each outcome into the AbsCommand hooks. An exception stores the state once
 * as JSON under a fresh UUID. A later success for a state that already carries a UUID drops that
 * stored row. API errors and auth errors store nothing.
 */
package com.veltevex.command;

import android.text.TextUtils;

import com.veltevex.GeofenceApplication;
import com.veltevex.entity.KmlState;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;

import java.util.UUID;

public class SendInitialKmlStates extends AbsCommand {

    private final KmlState mState;

    public SendInitialKmlStates(KmlState state) {
        this.mState = state;
    }

    /**
     * Wraps the single id in a one-element array so the entering and leaving paths, which read
     * ids[0], find an element.
     */
    public SendInitialKmlStates(int state, int id) {
        mState = new KmlState();
        mState.state = state;
        mState.ids = new Integer[]{id};
    }

    @Override
    public void execute() {
        // A state code other than these three cases sends nothing and reaches no hook.
        switch (mState.state) {
            case KmlState.STATE_INITIAL:
                pushInitial();
                break;
            case KmlState.STATE_ENTERING:
                pushEntering();
                break;
            case KmlState.STATE_LEAVING:
                pushLeaving();
                break;
        }
    }

    private void pushLeaving() {
        // Only ids[0] is sent, so any further ids are not sent on this path, and an empty array
        // throws before a request is made.
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().insertLeaving(mState.ids[0], new OnResponseListener<Void>() {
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

            }

            @Override
            public void onException(Exception exception) {
                onNetworkProblem();
            }
        });
    }

    private void pushEntering() {
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().insertEntering(mState.ids[0], new OnResponseListener<Void>() {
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

            }

            @Override
            public void onException(Exception exception) {
                onNetworkProblem();
            }
        });
    }

    private void pushInitial() {
        // The whole ids array goes out in one request, unlike the entering and leaving paths.
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().insertAllKmlInside(mState.ids, new OnResponseListener<Void>() {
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

            }

            @Override
            public void onException(Exception exception) {
                onNetworkProblem();
            }
        });
    }

    @Override
    void onServerSuccess() {
        clearEntity();
    }

    @Override
    void onFailedServer(int code) {

    }

    @Override
    void onNetworkProblem() {
        prepareFailedEntity();
    }

    private void clearEntity() {
        // An empty UUID means this state was never stored as failed, so there is no row to drop.
        if (!TextUtils.isEmpty(mState.mUuid)) {
            dropFailedEntity(mState.mUuid);
        }
    }

    private void prepareFailedEntity() {
        // The UUID doubles as a stored-once flag: a state that fails again after being saved keeps
        // its first key, and no second copy is written.
        if (TextUtils.isEmpty(mState.mUuid)) {
            mState.mUuid = UUID.randomUUID().toString();
            saveFailedEntity(mState.mUuid, "KML-STATE", mGson.toJson(mState));
        }
    }
}
