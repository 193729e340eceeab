/*
 * Fetches user action rules off the main thread and hands them to KmlDataLoaderService. The
 * service is held weakly and told when loading starts and finishes. doInBackground stores whatever
 * the success callback delivers in the rules field and reads it right after getUserActionRules
 * returns, so the result depends on the callback having run by then.
 */
package com.veltevex.activity.task;

import android.os.AsyncTask;

import com.veltevex.GeofenceApplication;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.model.UserActionRules;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.veltevex.service.KmlDataLoaderService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class FetchUserActionRulesTask extends AsyncTask<Void, Void, DataServerResponse<UserActionRules>> {

    /**
     * Weak so a pending task does not keep the service alive; each callback skips the service if
     * it has been collected.
     */
    private final Reference<KmlDataLoaderService> mRef;

    private UserActionRules rules;

    public FetchUserActionRulesTask(KmlDataLoaderService service) {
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
    protected DataServerResponse<UserActionRules> doInBackground(Void... args) {
        final DataServerResponse<UserActionRules> response = new DataServerResponse<>();
        // Cleared on each run so that on API error, exception or auth error the response carries
        // null data.
        rules = null;

        ServerManager
                .getInstance(GeofenceApplication.getContext())
                .getRepository()
                .getUserActionRules(new OnResponseListener<UserActionRules>() {
                    @Override
                    public void onSuccess(UserActionRules result, int code) {
                        rules = result;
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
        response.mData = rules;

        return response;
    }

    @Override
    protected void onPostExecute(DataServerResponse<UserActionRules> response) {
        super.onPostExecute(response);
        KmlDataLoaderService service = mRef.get();
        if (service != null) {
            // Only mData is forwarded; the auth code and message set on the response are not
            // passed on.
            service.onFinishLoading(response.mData);
        }
    }
}
