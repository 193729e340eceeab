/*
 * Mutable holder of an id, a string value and a finished flag.
 */
package com.veltevex.model.entity;

public class TimerModel {
    public String mId;
    public String mValue;
    public boolean finished;
}
