package com.veltevex.loader;

/**
 *  Generic response object from server.
 */
public class DataServerResponse<T> {
    public T mData;

    /**
     * HTTP status from the listener, or -1 when the request threw.
     */
    public int mCode;

    public String message;
}
