/*
 * Static entry points for remote notifications. Three methods pass their arguments straight to
 * C2DMBaseReceiver. The other three build a JSON request and hand its string form to
 * JNIProxy.sendSocialAPIRequest. Each request method first pushes the caller's callback into the
 * CallbackRegistry singleton and sends the returned integer, as a string, under "request_id". It
 * adds the fixed namespace "Social.Common.RemoteNotification" and a JNIProxy.SocialAPIs ordinal
 * under "method". None of them returns a result; the nested interfaces are the callback types they
 * accept.
 */
package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public class RemoteNotification {
    /**
     * Private so that callers cannot create instances; every member is static or a nested
     * interface.
     */
    private RemoteNotification() {
    }

    /**
     * This class has no fields of its own, so whatever the listener affects is handled inside
     * C2DMBaseReceiver.
     */
    public static void setListener(RemoteNotificationListener listener) {
        C2DMBaseReceiver.setListener(listener);
    }

    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        return C2DMBaseReceiver.extractPayloadFromIntent(intent);
    }

    public static void displayStatusBarNotification(Context context, Intent intent) {
        C2DMBaseReceiver.displayStatusBarNotification(context, intent);
    }

    public static void send(String recipientId, RemoteNotificationPayload payload, OnSendComplete callback) {
        // The callback is registered before the JSON is built, and the catch below does not remove
        // it from the registry.
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.RemoteNotification");
            // The method is sent as an enum ordinal, so reordering or inserting SocialAPIs
            // constants changes the number that goes out.
            params.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SEND.ordinal());
            params.put("recipientId", recipientId);
            // A null payload throws a NullPointerException inside the try; the catch takes any
            // Exception, so it is only logged and no request is sent.
            params.put("payload", payload.toJsonObject());
            MLog.verbose("RemoteNotification", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            // Any exception thrown in the try is only logged here; the callback is not invoked
            // from this method.
            Log.e("RemoteNotification", "json serialize error:", e);
        }
    }

    public static void getRemoteNotificationsEnabled(OnGetRemoteNotificationsEnabledComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.RemoteNotification");
            // No arguments beyond request_id, namespace and method; the answer comes back through
            // the callback's onSuccess(boolean).
            params.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED.ordinal());
            MLog.verbose("RemoteNotification", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            Log.e("RemoteNotification", "json serialize error:", e);
        }
    }

    public static void setRemoteNotificationsEnabled(boolean enable, OnSetRemoteNotificationsEnabledComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.RemoteNotification");
            params.put("method", JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED.ordinal());
            // The flag is stored as a JSON boolean, not as a string.
            params.put("enabled", enable);
            MLog.verbose("RemoteNotification", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            Log.e("RemoteNotification", "json serialize error:", e);
        }
    }

    public interface OnSetRemoteNotificationsEnabledComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess();
    }

    public interface OnGetRemoteNotificationsEnabledComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(boolean enabled);
    }

    public interface OnSendComplete {
        void onError(com.ralnevan.android.Error error);

        void onSuccess(RemoteNotificationResponse response);
    }

    public interface RemoteNotificationListener {
        void handleReceive(Context context, Intent intent);
    }
}
