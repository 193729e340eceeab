// Stand-in for Firebase Instance ID result: no push server here, so none is ever produced; kept for the Task<InstanceIdResult> type.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
