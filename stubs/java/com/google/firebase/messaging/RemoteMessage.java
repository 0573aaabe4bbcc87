// Stands in for com.google.firebase.messaging.RemoteMessage, one push message. The app reads only
// its data payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    /** The message's key/value payload; empty, never null. */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }
}
