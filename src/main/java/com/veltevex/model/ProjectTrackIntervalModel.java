/*
 * Mutable holder for a single time value that starts at 0.
 */
package com.veltevex.model;

public class ProjectTrackIntervalModel {

    public long time = 0;

}
