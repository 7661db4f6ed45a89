package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Error;
import com.unity3d.player.UnityPlayer;

/**
 * The calls a Unity game makes, and the SDK's events sent to the Unity object RalnevanCallback.
 * Each call runs its Runnable on the activity's UI thread.
 */
public final class UnityProxy {
    private static final String CALLBACK_OBJECT = "RalnevanCallback";

    private static void runOnUiThread(Runnable runnable) {
        Activity activity = ActivityProvider.getInstance().getCurrentActivity();
        activity.runOnUiThread(runnable);
    }

    public static void addPlatformListener() {
        runOnUiThread(new UnityProxy$1());
    }

    public static void openAgreement() {
        runOnUiThread(new UnityProxy$25());
    }

    public static void openContact() {
        runOnUiThread(new UnityProxy$26());
    }

    public static void openLegal() {
        runOnUiThread(new UnityProxy$27());
    }

    public static void openUserProfile(String userId) {
        runOnUiThread(new UnityProxy$29(userId));
    }

    public static void LoginProxyLoginComplete(String userId) {
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginComplete", userId);
    }

    public static void LoginProxyLoginRequired() {
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginRequired", "");
    }

    public static void LoginProxyLoginCancel() {
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginCancel", "");
    }

    public static void LoginProxyLoginError(Error error) {
        String json;
        try {
            json = error.toJson().toString();
        } catch (Exception e) {
            json = "";
        }
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnLoginError", json);
    }

    /**
     * Hands a remote notification's payload, as C2DMBaseReceiver's notification puts it, to Unity.
     */
    public static void handleIntent(Intent intent) {
        String payload = intent == null ? null : intent.getStringExtra(C2DMBaseReceiver.EXTRA_PAYLOAD);
        if (payload != null) {
            UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, "OnRemoteNotification", payload);
        }
    }
}
