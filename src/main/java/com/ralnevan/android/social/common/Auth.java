package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Sends token authorization requests. On success the callback receives a user id string.
 */
public final class Auth {
    public interface OnAuthorizeTokenComplete {
        public void onSuccess(String userID);

        public void onError(Error error);
    }

    /**
     * This method asks the Social network service to authorize a token.
     * 
     * @param token
     *            Token string to authorize; null is sent as an empty string.
     * @param callback
     *            Function to receive callback events.
     * @category Common
     * @return none
     */
    public static void authorizeToken(String token,
            OnAuthorizeTokenComplete callback) {
        // The callback is registered before the token check, so every call takes a request id,
        // even one whose request then fails to build.
        int requestID = CallbackRegistry.getInstance().push(callback);

        // A null token is sent as an empty string, never as a missing key.
        if (null == token) {
            token = "";
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.Auth");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_AUTH_AUTHORIZE_TOKEN.ordinal());
            jsonRequest.put("token", token);
            // The request carries the token, so only the request id is logged.
            MLog.verbose(TAG, "sending social api request:"
                    + Integer.toString(requestID));
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    private static final String TAG = "Auth";
}
