package com.veltevex.service;

import com.veltevex.model.ActionRule;

/**
 * Interface that notifies about the result of a user rule action.
 */
public interface OnUserActionRuleCallback {
    /**
     * Called when a user rule action has been sent.
     *
     * @param action   Performed action.
     * @param isSent   Whether the sending succeeded.
     */
    void onUserActionRuleSent(ActionRule.Action action, boolean isSent);
}
