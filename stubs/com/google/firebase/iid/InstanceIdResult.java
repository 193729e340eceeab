// Stand-in for Firebase Instance ID result: what getInstanceId() answers once the host has issued a token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
