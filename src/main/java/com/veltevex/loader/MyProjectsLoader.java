/*
 * Fetches the project list on the loader's background thread and returns one response object. The
 * repository's return value becomes mData, and the status code and any auth message are filled in
 * by whichever listener callback fires.
 */
package com.veltevex.loader;

import android.content.Context;

import com.veltevex.core.BaseLoader;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.ProjectModel;

public class MyProjectsLoader extends BaseLoader<DataServerResponse<ProjectModel[]>> {
    private final GeofencingRepository mRepository;

    public MyProjectsLoader(Context context, GeofencingRepository repository) {
        super(context);
        mRepository = repository;
    }

    @Override
    public DataServerResponse<ProjectModel[]> loadInBackground() {
        final DataServerResponse<ProjectModel[]> response = new DataServerResponse<>();

        // mCode and message are set only inside the callbacks. A caught exception is stored as -1
        // so it can be told apart from HTTP status codes, and only the auth-error path fills
        // message.
        response.mData = mRepository.getMyProjects(new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void data, int code) {
                response.mCode = code;
            }

            @Override
            public void onApiError(int code) {
                response.mCode = code;
            }

            @Override
            public void onException(Exception e) {
                response.mCode = -1;
            }

            @Override
            public void onAuthError(int code, String message) {
                response.mCode = code;
                response.message = message;
            }
        });

        return response;
    }
}
