package com.veltevex.activity.task;

import android.os.AsyncTask;

import com.veltevex.loader.DataServerResponse;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.veltevex.service.KmlDataLoaderService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Fetches the reporting interval in seconds and passes it to KmlDataLoaderService. doInBackground
 * writes the interval into mSeconds from the success callback and wraps it in Data right after the
 * repository call returns. Auth failures copy their code and message onto the response.
 */
public class ReloadTimerTask extends AsyncTask<Void, Void, DataServerResponse<ReloadTimerTask.Data>> {

    private final Reference<KmlDataLoaderService> mRef;
    /**
     * Stays 0 unless the success callback sets it, so API errors and exceptions yield Data with 0
     * seconds.
     */
    private long mSeconds;

    public ReloadTimerTask(KmlDataLoaderService service) {
        mRef = new WeakReference<KmlDataLoaderService>(service);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        KmlDataLoaderService service = mRef.get();
        if (service != null) {
            service.onStartLoading(this);
        }
    }

    @Override
    protected DataServerResponse<Data> doInBackground(Void... aVoid) {
        final DataServerResponse<Data> response = new DataServerResponse<>();
        ServerManager
                .getInstance(mRef.get())
                .getRepository()
                .getReportingInterval(new OnResponseListener<Long>() {
                    @Override
                    public void onSuccess(Long result, int code) {
                        mSeconds = result;
                    }

                    @Override
                    public void onApiError(int code) {

                    }

                    @Override
                    public void onException(Exception exception) {

                    }

                    @Override
                    public void onAuthError(int code, String message) {
                        response.mCode = code;
                        response.message = message;
                    }
                });

        response.mData = new Data(mSeconds);
        return response;
    }

    @Override
    protected void onPostExecute(DataServerResponse<Data> response) {
        super.onPostExecute(response);
        KmlDataLoaderService service = mRef.get();
        if (service != null) {
            service.onFinishLoading(response.mData);
        }
    }

    public static class Data {
        /**
         * Boxed from the primitive constructor argument, so never null.
         */
        public final Long mSeconds;

        public Data(long seconds) {
            mSeconds = seconds;
        }
    }
}
