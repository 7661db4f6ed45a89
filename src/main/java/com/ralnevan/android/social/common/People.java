package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class which provides interfaces to access user profile data on the Social
 * network service.
 * 
 * 
 */
public class People {

    /**
     * Shared by getCurrentUser and getUser; both deliver a single User.
     */
    public interface OnGetUserComplete {

        /**
         * This event is fired with a user object in case of success.
         * 
         * @param user
         *            A user object.
         */
        public void onSuccess(User user);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         *            An error object.
         */
        public void onError(Error error);
    }

    /**
     * Fetches the current logged-in user from the Social network service.
     * 
     * @param fields
     *            User properties which should be included in the returned user
     *            object.
     * @param callback
     *            Complete callback to be invoked on success or error.
     * @category Common
     * @return none
     */
    public static void getCurrentUser(User.Field[] fields,
            OnGetUserComplete callback) {
        // The callback is registered first; if serialization throws, it is only logged and no
        // event is sent from here.
        int requestID = CallbackRegistry.getInstance().push(callback);

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.People");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_CURRENT_USER.ordinal());
            // The field list is converted by User.fieldsToJsonArray, not by the Leaderboard
            // helper.
            jsonRequest.put("fields", User
                    .fieldsToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Fetches a user's information from the Social network service.
     * 
     * @param userID
     *            User ID of the target user.
     * @param fields
     *            User properties which should be included in the returned user
     *            object.
     * @param callback
     *            Complete callback to be invoked on success or error.
     * @category Common
     * @return none
     */
    public static void getUser(String userID, User.Field[] fields,
            OnGetUserComplete callback) {
        // A null userID fails at once with error code 400, before any callback is registered. An
        // empty string is not caught here and is sent as is.
        if (null == userID) {
            Error error = new Error();
            error.setCode(400);
            error.setDescription("UserID are empty");

            callback.onError(error);
            return;
        }

        // Registration happens only after the null check, so the early error leaves nothing in the
        // registry.
        int requestID = CallbackRegistry.getInstance().push(callback);

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.People");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USER.ordinal());
            jsonRequest.put("user_id", userID);
            jsonRequest.put("fields", User
                    .fieldsToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    public interface OnGetUsersComplete {
        /**
         * This event is fired with a List object of user objects in case of
         * success.
         * 
         * @param users
         *            A list object containing multiple user objects.
         * @param pageResult
         *            Paging information.
         */
        public void onSuccess(ArrayList<User> users, PagingResult pageResult);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         *            An error object.
         */
        public void onError(Error error);
    }

    /**
     * Fetches user informations from the Social network service.
     * 
     * @param userIDs
     *            User IDs of target users.
     * @param fields
     *            User properties which should be included in the returned user
     *            object.
     * @param callback
     *            Complete callback to be invoked on success or error.
     * @category Common
     * @return none
     */
    public static void getUsers(ArrayList<String> userIDs,
            User.Field[] fields, OnGetUsersComplete callback) {
        // A null or empty id list fails at once with error code 400. No callback is registered and
        // no request is sent.
        if ((null == userIDs) || (userIDs.isEmpty())) {
            Error error = new Error();
            error.setCode(400);
            error.setDescription("UserIDs are empty");

            callback.onError(error);
            return;
        }

        int requestID = CallbackRegistry.getInstance().push(callback);

        try {
            JSONObject jsonRequest = new JSONObject();
            JSONArray jsonIDs = new JSONArray();
            // Ids are copied in list order, and duplicates are sent as given.
            Iterator<String> iter = userIDs.iterator();
            while (iter.hasNext()) {
                String id = iter.next();
                jsonIDs.put(id);
            }
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.People");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_USERS.ordinal());
            // This call uses the plural key "user_ids", unlike the single "user_id" of getUser.
            jsonRequest.put("user_ids", jsonIDs);
            jsonRequest.put("fields", User
                    .fieldsToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Fetches friends of a specified user from the Social network service.
     * 
     * @param userID
     *            User ID of the target user.
     * @param fields
     *            User properties which should be included in the returned user
     *            object.
     * @param options
     *            Paging information for the returned data. If null, default
     *            paging options are used; a start of 0 is changed to 1.
     * @param callback
     *            Complete callback to be invoked on success or error.
     * @category Common
     * @return none
     */
    public static void getFriends(String userID, User.Field[] fields,
            PagingOption options, OnGetUsersComplete callback) {
        // A null userID fails at once with error code 400, before any callback is registered.
        if (null == userID) {
            Error error = new Error();
            error.setCode(400);
            error.setDescription("UserID are empty");

            callback.onError(error);
            return;
        }

        int requestID = CallbackRegistry.getInstance().push(callback);

        // Null options are replaced by a default PagingOption, so "options" is always sent.
        if (null == options) {
            options = new PagingOption();
        }
        // A start of 0 is rewritten to 1 on the caller's own PagingOption object, so the caller
        // sees the change after the call.
        if (options.start == 0) {
            options.start = 1;
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.People");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS.ordinal());
            jsonRequest.put("user_id", userID);
            jsonRequest.put("fields", User
                    .fieldsToJsonArray(fields));
            jsonRequest.put("options", options
                    .toJsonObject());
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Fetches friends of a specified user who have the same game as the
     * operating user from the Social network service.
     * 
     * @param userID
     *            User ID of the target user.
     * @param fields
     *            User properties which should be included in the returned user
     *            object.
     * @param options
     *            Paging information for the returned data. If null, default
     *            paging options are used; a start of 0 is changed to 1.
     * @param callback
     *            Complete callback to be invoked on success or error.
     * @category Common
     * @return none
     */
    public static void getFriendsWithGame(String userID, User.Field[] fields,
            PagingOption options, OnGetUsersComplete callback) {
        // A null userID fails at once with error code 400, before any callback is registered.
        if (null == userID) {
            Error error = new Error();
            error.setCode(400);
            error.setDescription("UserID are empty");

            callback.onError(error);
            return;
        }

        int requestID = CallbackRegistry.getInstance().push(callback);

        // Null options are replaced by a default PagingOption, so "options" is always sent.
        if (null == options) {
            options = new PagingOption();
        }
        // A start of 0 is rewritten to 1 on the caller's own object, as in getFriends.
        if (options.start == 0) {
            options.start = 1;
        }

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer
                    .toString(requestID));
            jsonRequest.put("namespace",
                    "Social.Common.People");
            jsonRequest.put("method",
                    JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME.ordinal());
            jsonRequest.put("user_id", userID);
            jsonRequest.put("fields", User
                    .fieldsToJsonArray(fields));
            jsonRequest.put("options", options
                    .toJsonObject());
            MLog.verbose(TAG, "sending social api request:"
                    + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    private static final String TAG = "People";
}
