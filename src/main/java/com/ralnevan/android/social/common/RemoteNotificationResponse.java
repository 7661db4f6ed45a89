/*
 * Copies the id, the recipient id and the payload out of the service's JSON answer once, when it
 * is constructed; a missing string becomes empty.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * The notification that the Social network service accepted for its recipient.
 */
public class RemoteNotificationResponse {
    private final String id;
    private final String recipientId;
    private final RemoteNotificationPayload payload;

    public RemoteNotificationResponse(JSONObject json) {
        this.id = json.optString("id");
        this.recipientId = json.optString("recipientId");
        // optJSONObject gives null when "payload" is absent or is not an object, and that null is
        // passed to RemoteNotificationPayload as it is.
        this.payload = new RemoteNotificationPayload(json.optJSONObject("payload"));
    }

    public final String getId() { return this.id; }
    public final String getRecipientId() { return this.recipientId; }
    public final RemoteNotificationPayload getPayload() { return this.payload; }
}
