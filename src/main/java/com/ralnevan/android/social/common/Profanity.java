package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * Sends text for a profanity check. On success the callback receives a boolean result.
 */
public final class Profanity {
    public interface OnCheckProfanityComplete {
        public void onSuccess(boolean valid);

        public void onError(Error error);
    }

    /**
     * This method confirms text does not violate the provider's profanity policy
     * 
     * @param text
     *            Text to determine if violates the provider's profanity policy.
     * @param callback
     *            Function to receive callback events.
     * @category Common
     * @return none
     */
    public static void checkProfanity(String text,
            OnCheckProfanityComplete callback) {
        // The callback is registered before the text check, so every call takes a request id.
        int requestID = CallbackRegistry.getInstance().push(callback);

        // Null text is sent as an empty string, so "text" is always present.
        if (null == text) {
            text = "";
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.Profanity");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_PROFANITY_CHECK_PROFANITY.ordinal());
            jsonRequest.put("text", text);
            // The full request, including the checked text, goes to the verbose log.
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    private static final String TAG = "Profanity";
}
