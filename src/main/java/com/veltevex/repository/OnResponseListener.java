package com.veltevex.repository;

import com.veltevex.messaging.data.api.responseModels.ErrorMessage;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback for repository requests; onError routes a failed HTTP response to the specific
 * handlers.
 */
public interface OnResponseListener<T> {
    void onSuccess(T responseObj, int code);
    void onApiError(int code);
    void onAuthError(int code, String message);
    void onException(Exception exception);
    default void onError(Response raw) {
        // Only 401 and 404 bodies are read as ErrorMessage JSON and sent to onAuthError.
        if(raw.code() == 401 || raw.code() == 404) {
            ResponseBody responseBody = raw.body();
            if (responseBody != null) {
                try {
                    ErrorMessage error = new Gson().fromJson(responseBody.string(), ErrorMessage.class);
                    String errorMessage = error.getMessage();
                    // No callback fires when the body is missing, unreadable or holds an empty
                    // message.
                    if(errorMessage != null && !errorMessage.isEmpty())
                        onAuthError(raw.code(), errorMessage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other status code goes to onApiError without reading the body.
            onApiError(raw.code());
        }
    }
}
