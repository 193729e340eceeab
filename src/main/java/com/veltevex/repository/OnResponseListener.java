/*
 * Callback contract for server calls with four outcomes, plus a default onError that routes a raw
 * OkHttp response to one of them. For 401 and 404 the body is parsed with Gson as an ErrorMessage:
 * a non-empty message goes to onAuthError, anything else to onApiError.
 */
package com.veltevex.repository;

import com.veltevex.messaging.data.api.responseModels.ErrorMessage;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public interface OnResponseListener<T> {
    void onSuccess(T responseObj, int code);
    void onApiError(int code);
    void onAuthError(int code, String message);
    void onException(Exception exception);
    default void onError(Response raw) {
        if(raw.code() == 401 || raw.code() == 404) {
            ResponseBody responseBody = raw.body();
            // A 401 or 404 with a null body triggers no callback at all.
            if (responseBody != null) {
                try {
                    // string() reads the whole body; a read failure goes to onException.
                    ErrorMessage error = new Gson().fromJson(responseBody.string(), ErrorMessage.class);
                    // An empty body parses to null: no message
                    String errorMessage = error == null ? null : error.getMessage();
                    // Without a message it goes to onApiError, as other status codes do.
                    if(errorMessage != null && !errorMessage.isEmpty())
                        onAuthError(raw.code(), errorMessage);
                    else
                        onApiError(raw.code());
                } catch (IOException e) {
                    e.printStackTrace();
                    onException(e);
                }
            }
        } else {
            onApiError(raw.code());
        }
    }
}
