// Stand-in for Firebase Cloud Messaging's RemoteMessage (no served Firebase fits the support
// library): one push message, its sender and its data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /** A message from the extras of a delivered intent: "from" names the sender, the rest is data. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        String sender = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if ("from".equals(key)) {
                    sender = value == null ? null : value.toString();
                } else if (value != null) {
                    map.put(key, value.toString());
                }
            }
        }
        this.from = sender;
        this.data = Collections.unmodifiableMap(map);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
