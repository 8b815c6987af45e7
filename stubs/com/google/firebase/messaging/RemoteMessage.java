/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): one received
 * push with its data payload.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final String mMessageId;
    private final Map<String, String> mData;

    /**
     * Copies data here; Firebase's RemoteMessage is built from a Bundle or its Builder instead.
     */
    public RemoteMessage(String from, String messageId, Map<String, String> data) {
        mFrom = from;
        mMessageId = messageId;
        mData = new HashMap<>(data);
    }

    public String getFrom() {
        return mFrom;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
