/*
 * Result of a geofence request: a success flag plus an error message.
 */
package com.veltevex.entity;

public class GeofenceResponse {
    private boolean success;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
