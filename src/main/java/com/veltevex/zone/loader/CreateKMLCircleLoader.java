/*
 * Runs on the loader's background thread. It reads the circle from the args, asks the server
 * repository to create it, and fills a DataServerResponse from whichever listener callback fires.
 * mData starts false and turns true only on success. mCode carries the status, or -1 on an
 * exception.
 */
package com.veltevex.zone.loader;

import android.content.Context;
import android.os.Bundle;

import com.veltevex.core.BaseLoaderAndroidX;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.CircleKMLModel;
import com.veltevex.server.ServerManager;

/**
 * Sends the drawn circle ("BUNDLE_CIRCLE_MODEL") to the server; mData is true once it is created.
 */
public class CreateKMLCircleLoader extends BaseLoaderAndroidX<DataServerResponse<Boolean>> {

    private final Bundle mArgs;

    public CreateKMLCircleLoader(Context context, Bundle args) {
        super(context);
        mArgs = args;
    }

    @Override
    public DataServerResponse<Boolean> loadInBackground() {
        // The listener writes into this object, which is returned once createCircle comes back, so
        // the caller sees whatever the callbacks have set by then.
        final DataServerResponse<Boolean> response = new DataServerResponse<>();
        response.mData = false;
        CircleKMLModel circle = mArgs.getParcelable("BUNDLE_CIRCLE_MODEL");
        ServerManager.getInstance(getContext()).getRepository().createCircle(circle, new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void responseObj, int code) {
                response.mCode = code;
                response.mData = true;
            }

            @Override
            public void onApiError(int code) {
                response.mCode = code;
            }

            @Override
            public void onAuthError(int code, String message) {
                response.mCode = code;
                // Auth failures also keep the server's message for the caller to show.
                response.message = message;
            }

            @Override
            public void onException(Exception exception) {
                // -1 marks a failure that has no HTTP status; the exception itself is not kept.
                response.mCode = -1;
            }
        });
        return response;
    }
}
