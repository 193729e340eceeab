package com.veltevex.server.arguments;

/**
 * The result of a request that is read after the call: the parsed body, or null, and the HTTP code.
 */
public class BaseNetworkModel<T> {
    /**
     * Null when no body was parsed, so read it together with mCode.
     */
    public T mData;
    public int mCode;
}
