/*
 * Pairs a string state with an optional payload of type T; the one-argument constructor leaves the
 * payload null until setData is called.
 */
package com.veltevex.data;

public class Data<T> {
    private String mState;
    private T mData;

    public Data(String state) {
        mState = state;
    }

    public Data(String state, T data) {
        mState = state;
        mData = data;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public void setData(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }
}
