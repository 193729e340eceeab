/*
 * Handles the result of a Firebase instance-id token request. When the task succeeds with a
 * result, it stores the token through the repository and then uploads it wrapped in a
 * FirebaseTokenModel. The upload's outcome has no effect here, because all four listener callbacks
 * are empty.
 */
package com.veltevex.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.FirebaseTokenModel;

/**
 * On the device's push token, keeps it and sends it to the server.
 */
public class FirebaseFetchTokenTask implements OnCompleteListener<InstanceIdResult> {

    private final GeofencingRepository mRepository;

    public FirebaseFetchTokenTask(GeofencingRepository repository) {
        mRepository = repository;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        // A failed task or a null result ends here, so nothing is saved or sent.
        if (!task.isSuccessful() || task.getResult() == null) {
            return;
        }
        FirebaseTokenModel model = new FirebaseTokenModel();
        model.mToken = task.getResult().getToken();
        // The token is saved before the upload starts, so the local copy does not depend on how
        // the upload turns out.
        mRepository.saveToken(model.mToken);
        mRepository.pushFirebaseToken(model, new OnResponseListener<Void>() {
            @Override
            public void onSuccess(Void responseObj, int code) {
            }

            @Override
            public void onApiError(int code) {
            }

            @Override
            public void onAuthError(int code, String message) {
            }

            @Override
            public void onException(Exception exception) {
            }
        });
    }
}
