/*
 * Serves as a test listener that stores what the latest callback passed, so a test can call a
 * repository method and then assert on result, code, authMessage or exception.
 */
package com.veltevex;

import com.veltevex.repository.OnResponseListener;

/**
 * Keeps what a repository call handed to its listener.
 */
public class Recorder<T> implements OnResponseListener<T> {
    public T result;
    public int code;
    public String authMessage;
    public Exception exception;

    @Override
    public void onSuccess(T responseObj, int code) {
        result = responseObj;
        this.code = code;
    }

    @Override
    public void onApiError(int code) {
        this.code = code;
    }

    @Override
    public void onAuthError(int code, String message) {
        this.code = code;
        authMessage = message;
    }

    @Override
    public void onException(Exception exception) {
        // code keeps its earlier value here.
        this.exception = exception;
    }
}
