package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class provides interfaces to work with the Social network service's 
 * blacklist.
 */
public final class Blacklist {
    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnCheckBlacklistComplete {
        /**
         * This event is fired with blacklist info in case of success.
         * 
         * @param blacklistedUserIDs
         * @param result
         */
        public void onSuccess(ArrayList<String> blacklistedUserIDs, PagingResult result);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }

    /**
     * This method requests the user IDs on the blacklist that match the requested users.
     * The callback receives them as a List.
     * 
     * @param userID
     * @param targetUserID
     * @param options
     * @param callback
     */
    public static void checkBlacklist(String userID, String targetUserID, 
            PagingOption options, OnCheckBlacklistComplete callback) {
        // The callback is registered first. If serialization fails, the error is only logged and
        // the callback gets no event from here.
        int requestID = CallbackRegistry.getInstance().push(callback);
        // Null ids become empty strings and null options become a default PagingOption. The
        // request therefore always carries "user_id", "target_user_id" and "options".
        if (null == userID) {
            userID = "";
        }
        if (null == targetUserID) {
            targetUserID = "";
        }
        if (null == options) {
            options = new PagingOption();
        }
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Blacklist");
            // The ordinal of the enum constant is what selects the native handler, so the constant
            // order in JNIProxy.SocialAPIs must not change.
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_BLACKLIST_CHECK_BLACKLIST.ordinal());
            jsonRequest.put("user_id", userID);
            jsonRequest.put("target_user_id", targetUserID);
            jsonRequest.put("options", options.toJsonObject());
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    private static final String TAG = "Blacklist";
}
