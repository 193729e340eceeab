// Stand-in for Firebase Instance ID: no push server here, so getInstanceId() fails and getToken() is null.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Always a failed task (IOException "no push server"). */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("no push server"));
    }

    /** Always null: no token is ever issued. */
    public String getToken() {
        return null;
    }
}
