package com.veltevex.core;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Loader base that caches the last result, so a restarted loader hands back data without loading
 * again.
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    // We hold a reference to the Loader’s data here.
    private D mData;

    public BaseLoader(Context context) {
        super(context);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Cached data goes to the client at once, before any reload begins.
        if (mData != null) {
            deliverResult(mData);
        }

        // A reload runs when content changed while stopped or when nothing has been loaded yet.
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
        // Cached after the super call, so the next onStartLoading can deliver it again.
        mData = data;
    }
}
