/*
 * Sends one alert and, on failure, either handles an expired session or stores the alert for a
 * later resend. execute routes every callback through the AbsCommand hooks and then calls onSent,
 * which reports the outcome to an optional callback for the alert types that map to an action
 * rule. A 401 removes the stored token, clears all failed entities and posts an authentication
 * event. Other non-5xx errors and network problems save the alert once under a fresh UUID.
 */
package com.veltevex.command;

import android.text.TextUtils;

import com.veltevex.GeofenceApplication;
import com.veltevex.db.GeofenceDb;
import com.veltevex.entity.Alert;
import com.veltevex.entity.Event;
import com.veltevex.model.ActionRule;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.veltevex.service.OnUserActionRuleCallback;

import java.util.UUID;

public class SendAlertCommand extends AbsCommand {
    private final Alert mAlert;
    /**
     * Null when built with the one-argument constructor, in which case onSent reports nothing.
     */
    private OnUserActionRuleCallback onUserActionRuleCallback;

    public SendAlertCommand(Alert alert) {
        super();
        mAlert = alert;
    }

    public SendAlertCommand(Alert alert, OnUserActionRuleCallback onUserActionRuleCallback) {
        super();
        mAlert = alert;
        this.onUserActionRuleCallback = onUserActionRuleCallback;
    }

    @Override
    public void execute() {
        ServerManager
                .getInstance(GeofenceApplication.getContext())
                .getRepository()
                .insertAlertSynchronous(mAlert, new OnResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void result, int code) {
                        onServerSuccess();
                        onSent(true);
                    }

                    @Override
                    public void onApiError(int code) {
                        onFailedServer(code);
                        onSent(false);
                    }

                    @Override
                    public void onException(Exception exception) {
                        onNetworkProblem();
                        onSent(false);
                    }

                    @Override
                    public void onAuthError(int code, String message) {
                        onFailedServer(code);
                        onSent(false);
                    }
                });
    }

    void onSent(boolean isSuccess) {
        ActionRule.Action action = null;
        // Only four alert types map to an action; any other type leaves action null and no
        // callback is made.
        switch (mAlert.getType()) {
            case AUTO_VIGILANCE_CHECK:
                action = ActionRule.Action.AUTO_VIGILANCE_CHECK;
                break;
            case SOS_BUTTON:
                action = ActionRule.Action.SOS_BUTTON;
                break;
            case FALL_DETECTION:
                action = ActionRule.Action.FALL_DETECTION;
                break;
            case NO_MOVEMENT_DETECTION:
                action = ActionRule.Action.NO_MOVEMENT_DETECTED;
                break;
            default:
                break;
        }

        if (onUserActionRuleCallback != null && action != null) {
            onUserActionRuleCallback.onUserActionRuleSent(action, isSuccess);
        }
    }

    @Override
    void onServerSuccess() {
    }

    @Override
    void onFailedServer(int code) {
        // Example: 401 clears the session; 503 falls in 500 to 599 and saves nothing; 404 is
        // neither and is stored as a failed entity.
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
        // An alert that already has a UUID is not saved again; a new one gets its UUID before
        // serialization so the stored JSON carries it.
        if (TextUtils.isEmpty(mAlert.mUUID)) {
            mAlert.mUUID = UUID.randomUUID().toString();
            final String json = mGson.toJson(mAlert);
            saveFailedEntity(mAlert.mUUID, "ALERT", json);
        }
    }

    private boolean isServerError(int code) {
        return (code >= 500 && code <= 599);
    }
}
