/*
 * Sends the profile action of one action rule to the server and reports only success or failure to
 * an optional callback, passing the rule's action along with the flag. Each listener outcome calls
 * onSent once: true on success, and false for API errors, exceptions and auth errors. The
 * AbsCommand hooks here have empty bodies, so nothing is queued for retry.
 */
package com.veltevex.command;

import com.veltevex.GeofenceApplication;
import com.veltevex.model.ActionRule;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.veltevex.service.OnUserActionRuleCallback;

public class SendUserActionRuleCommand extends AbsCommand {

    private final ActionRule mActionRule;

    /**
     * Null when the one-argument constructor is used, in which case onSent reports nothing.
     */
    private OnUserActionRuleCallback onUserActionRuleCallback;

    public SendUserActionRuleCommand(ActionRule actionRule) {
        this.mActionRule = actionRule;
    }

    public SendUserActionRuleCommand(ActionRule actionRule, OnUserActionRuleCallback onUserActionRuleCallback) {
        this.mActionRule = actionRule;
        this.onUserActionRuleCallback = onUserActionRuleCallback;
    }

    @Override
    public void execute() {
        ServerManager.getInstance(GeofenceApplication.getContext()).getRepository().sendUserActionRule(mActionRule.mProfileAction, new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void data, int status) {
                onServerSuccess();
                // The hook runs before the callback, so any work added to onServerSuccess finishes
                // before the callback hears of the result.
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
            public void onAuthError(int httpErrorCode, String errorMessage) {
                onSent(false);
            }
        });
    }

    @Override
    void onServerSuccess() {

    }

    @Override
    void onFailedServer(int code) {

    }

    @Override
    void onNetworkProblem() {

    }

    void onSent(boolean isSent) {
        if (onUserActionRuleCallback != null) {
            onUserActionRuleCallback.onUserActionRuleSent(mActionRule.getAction(), isSent);
        }
    }
}
