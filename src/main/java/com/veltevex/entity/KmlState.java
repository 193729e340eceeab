/*
 * Geofence state snapshot keyed by UUID, with its KML ids.
 */
package com.veltevex.entity;

import com.google.gson.annotations.Expose;

public class KmlState {
    /**
     * Meant to hold one of the STATE_ constants below.
     */
    public int state;

    public static final int STATE_INITIAL = 1;
    public static final int STATE_ENTERING = 2;
    public static final int STATE_LEAVING = 3;

    @Expose
    public String mUuid;

    public Integer[] ids;
}
