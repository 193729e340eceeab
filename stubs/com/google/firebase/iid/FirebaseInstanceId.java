// Stand-in for Firebase Instance ID: no push server here. The host issues the push token
// (issueToken), as the push service would, then calls onNewToken; until a token is issued,
// getInstanceId() fails and getToken() is null.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static volatile String token;
    private final String id = UUID.randomUUID().toString();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The host's part: the push token issued to this app instance. */
    public void issueToken(String issued) {
        token = issued;
    }

    /** The issued token with this instance's id; a failed task (IOException "no push server") before one is issued. */
    public Task<InstanceIdResult> getInstanceId() {
        final String issued = token;
        if (issued == null) {
            return Tasks.forException(new IOException("no push server"));
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return issued;
            }
        });
    }

    /** The issued token; null before one is issued. */
    public String getToken() {
        return token;
    }
}
