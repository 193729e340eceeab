// Stand-in for Firebase Cloud Messaging RemoteMessage: no push server here; a host/test builds one from a data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The data payload; empty (never null) when there is none. */
    public Map<String, String> getData() {
        return data;
    }
}
