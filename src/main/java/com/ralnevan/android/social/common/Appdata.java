package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides interfaces to access user specific game data.
 * 
 */
public final class Appdata {
    /**
     * Callback for getEntries method.
     */
    public interface OnGetEntriesComplete {
        /**
         * This event is fired with user specified entries in case of success.
         * 
         * @param entries
         *            specified entries retrieved from app data.
         */
        public void onSuccess(HashMap<String, String> entries);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         *            Error object when failed to get user data.
         */
        public void onError(Error error);
    }

    /**
     * This method retrieves user data for specified keys from the Social
     * network service. If the keys are null, an empty key list is sent.<br/>
     * 
     * @param keys
     *            Specifies the data entries to be retrieved.
     * @param callback
     *            Function to receive callback events.
     * @category Common
     * @return none
     */
    public static void getEntries(ArrayList<String> keys,
            OnGetEntriesComplete callback) {
        // The callback is registered before anything else. If building or sending the request
        // throws, the exception is only logged and the callback gets no event from this method.
        int requestID = CallbackRegistry.getInstance().push(callback);
        // A null key list is not rejected; it goes out as an empty "keys" array.
        if (null == keys) {
            keys = new ArrayList<String>();
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            JSONArray jsonKeys = new JSONArray();
            // Keys are copied in list order, and duplicates are sent as given.
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                jsonKeys.put(s);
            }
            // The request id is sent as a decimal string, not as a JSON number.
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.Appdata");
            // The method is sent as the enum constant's ordinal, so reordering JNIProxy.SocialAPIs
            // changes the number on the wire.
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_APPDATA_GET_ENTRIES.ordinal());
            jsonRequest.put("keys", jsonKeys);
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Callback for updateEntries method.
     */
    public interface OnUpdateEntriesComplete {
        /**
         * This event is fired with the list of update entries in case of
         * success.
         * 
         * @param keys
         *            A list of keys successfully updated on server.
         */
        public void onSuccess(ArrayList<String> keys);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         *            Error object when failed to update user data.
         */
        public void onError(Error error);
    }

    /**
     * This method updates user data on the Social network service. If no
     * entries are given, the callback receives success with null.<br/>
     * 
     * @param entries
     *            Data entries to be stored in the Social network service.
     * @param callback
     *            Function to receive callback events.
     * @category Common
     * @return none
     */
    public static void updateEntries(HashMap<String, String> entries,
            OnUpdateEntriesComplete callback) {
        // Null or empty entries get an immediate onSuccess(null) on the calling thread. No
        // callback is registered and no request is sent, and a null callback throws here.
        if ((null == entries) || (entries.isEmpty())) {
            MLog.warning(TAG, "Entries for update is not specified.");
            callback.onSuccess(null);
            return;
        }

        // Registration happens only after the empty check, so the early return above leaves
        // nothing in the registry.
        int requestID = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject jsonRequest = new JSONObject();
            JSONObject jsonEntries = new JSONObject();
            Iterator<Map.Entry<String, String>> iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // A null key makes put throw, and the catch below only logs it. A null value
                // removes the key, so that entry is left out of the request.
                jsonEntries.put(key, value);
            }

            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.Appdata");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_APPDATA_UPDATE_ENTRIES.ordinal());
            jsonRequest.put("entries",
                    jsonEntries);
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Callback for deleteEntries method.
     */
    public interface OnDeleteEntriesComplete {
        /**
         * This event is fired when deletion is completed in case of success.
         * 
         * @param keys
         *            A list of keys successfully removed from server.
         */
        public void onSuccess(ArrayList<String> keys);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         *            Error object when failed to delete user data.
         */
        public void onError(Error error);
    }

    /**
     * This method deletes specified data from the Social network service. If
     * no keys are given, the callback receives success with null.<br/>
     * 
     * @param keys
     *            Keys of data entries to be deleted from the Social network
     *            service.
     * @param callback
     *            Function to receive callback events.
     * @category Common
     * @return none
     */
    public static void deleteEntries(ArrayList<String> keys,
            OnDeleteEntriesComplete callback) {
        // As in updateEntries, a null or empty key list is answered at once with onSuccess(null)
        // and nothing is registered or sent.
        if ((null == keys) || (keys.isEmpty())) {
            MLog.warning(TAG, "Keys for delete is not specified.");
            callback.onSuccess(null);
            return;
        }

        int requestID = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject jsonRequest = new JSONObject();
            JSONArray jsonKeys = new JSONArray();
            // Keys are copied in list order, and duplicates are sent as given.
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                jsonKeys.put(s);
            }
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.Appdata");
            // The ordinal identifies the delete call, so it must stay distinct from the get and
            // update constants.
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_APPDATA_DELETE_ENTRIES.ordinal());
            jsonRequest.put("keys", jsonKeys);
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    private static final String TAG = "Appdata";
}
