/*
 * Static front for common social features. openUserProfile, openFriendPicker, showBankUi and
 * launchPortalApp each push their callback into CallbackRegistry. Each then sends a JSON request
 * through JNIProxy.sendSocialAPIRequest carrying that id as "request_id", the namespace
 * "Social.Common.Service" and a SocialAPIs ordinal. Serialization failures are logged with
 * MLog.errorWithThrowable. getBalanceButton and getBalanceImage run synchronously instead. They
 * ask RalnevanCore for the region, build a JPBalanceButton for JP on the activity from
 * ActivityProvider, and initialize it with the given Rect.
 */
package com.ralnevan.android.social.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanCore;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

public final class Service {
    /**
     * Callback type accepted by openUserProfile, showBankUi and launchPortalApp; its one method
     * carries no data.
     */
    public interface OnDialogComplete {
        void onDismiss();
    }

    /**
     * Callback type accepted by openFriendPicker; onInviteSent and onPicked each receive a list of
     * strings, onDismiss receives nothing.
     */
    public interface OnFriendPickerComplete {
        void onInviteSent(ArrayList<String> arrayList);

        void onPicked(ArrayList<String> arrayList);

        void onDismiss();
    }

    public static void openUserProfile(String userId, OnDialogComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        // A null userId is replaced with an empty string, so the request always carries a string
        // "user_id".
        if (userId == null) {
            userId = "";
        }
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.Service");
            params.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_USER_PROFILE.ordinal());
            params.put("user_id", userId);
            MLog.verbose("Service", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("Service", "json serialize error:", e);
        }
    }

    public static void openFriendPicker(int maxFriends, OnFriendPickerComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.Service");
            params.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_OPEN_FRIEND_PICKER.ordinal());
            // maxFriends is sent exactly as given; no range check happens here.
            params.put("max_friends", maxFriends);
            MLog.verbose("Service", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("Service", "json serialize error:", e);
        }
    }

    public static void showBankUi(OnDialogComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.Service");
            params.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal());
            MLog.verbose("Service", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("Service", "json serialize error:", e);
        }
    }

    /**
     * A null dimension is replaced by an empty Rect. If the region cannot be read, the error is
     * logged and null is returned without touching the activity; a region with no button also
     * gets null.
     */
    public static BalanceButton getBalanceButton(Rect dimension) {
        // Stays null on every path except the JP case.
        BalanceButton balanceButton = null;
        if (dimension == null) {
            dimension = new Rect();
        }
        Ralnevan.Region region;
        try {
            region = RalnevanCore.getInstance().getRegion();
        } catch (SDKException e) {
            MLog.errorWithThrowable("Service", "getBalanceButton error:", e);
            return balanceButton;
        }
        // The button is created against whatever activity ActivityProvider currently holds.
        Activity activity = ActivityProvider.getInstance().getActivity();
        // Only JP yields a button. Supporting another region means adding a case both here and in
        // getBalanceImage, which repeats this switch.
        switch (region) {
            case JP:
                balanceButton = new JPBalanceButton(activity);
                break;
            default:
                return balanceButton;
        }
        // initialize always receives a non-null Rect, because a null dimension was replaced
        // earlier.
        balanceButton.initialize(dimension);
        return balanceButton;
    }

    /**
     * Uses the same region choice as getBalanceButton, but initializes a throwaway button and
     * returns only its rendered Bitmap. Returns null when the region lookup fails or the region
     * has no button.
     */
    public static Bitmap getBalanceImage(Rect dimension) {
        // Declared as JPBalanceButton, the only type the switch below creates.
        JPBalanceButton balanceButton = null;
        Bitmap value = null;
        if (dimension == null) {
            dimension = new Rect();
        }
        Ralnevan.Region region;
        try {
            region = RalnevanCore.getInstance().getRegion();
        } catch (SDKException e) {
            MLog.errorWithThrowable("Service", "getBalanceButton error:", e);
            return value;
        }
        Activity activity = ActivityProvider.getInstance().getActivity();
        switch (region) {
            case JP:
                balanceButton = new JPBalanceButton(activity);
                break;
            default:
                return value;
        }
        balanceButton.initialize(dimension);
        // getImage runs only after initialize has received the dimension; the button itself is
        // discarded and only its Bitmap is returned.
        value = balanceButton.getImage();
        return value;
    }

    public static void launchPortalApp(OnDialogComplete callback) {
        // Same request shape as showBankUi; only the method ordinal differs and no extra
        // parameters are sent.
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", "Social.Common.Service");
            params.put("method", JNIProxy.SocialAPIs.COMMON_SERVICE_LAUNCH_PORTAL_APP.ordinal());
            MLog.verbose("Service", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("Service", "json serialize error:", e);
        }
    }
}
