package com.veltevex.core;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Same caching loader as BaseLoader, built on the AndroidX AsyncTaskLoader instead of the platform
 * one.
 */
public abstract class BaseLoaderAndroidX<D> extends AsyncTaskLoader<D> {

    // We hold a reference to the Loader’s data here.
    private D mData;

    public BaseLoaderAndroidX(Context context) {
        super(context);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // A restarted loader first hands its cached result straight back to the client.
        if (mData != null) {
            deliverResult(mData);
        }

        // takeContentChanged also clears the change flag, so one change triggers only one reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        if (isAbandoned()) {
            mData = null;
        }

    }

    /**
     * Called when there is new data to deliver to the client. The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(D data) {
        super.deliverResult(data);
        // Kept so that later starts can deliver it without loading again.
        mData = data;
    }
}
