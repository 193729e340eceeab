/*
 * Serializable record of a user action message and when it happened.
 */
package com.veltevex.entity;

import java.io.Serializable;
import java.util.Date;

public class UserAction implements Serializable {
    private String message;
    private Date actionTime;

    /**
     * The Date reference is stored as given, so changes to the caller's Date show through
     * getActionTime.
     */
    public UserAction(String message, Date actionTime) {
        this.message = message;
        this.actionTime = actionTime;
    }

    public String getMessage() {
        return message;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setActionTime(Date actionTime) {
        this.actionTime = actionTime;
    }
}
