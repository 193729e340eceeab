/*
 * Plain data for the UI: area name, distance and state.
 */
package com.veltevex.entity;

public class MessageUI {
    public String mAreaName;
    public float mDistance;
    public int mState;
}
