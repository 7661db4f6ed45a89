package com.ralnevan.android.social.common;

import android.util.Log;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides access to leaderboard data hosted on the Social network
 * service.
 *
 */
public class Leaderboard {
    /**
     * Fields accepted by fields parameter in Social.Common.Leaderboard apis
     * 
     * @see #getLeaderboard
     * @see #getLeaderboards
     * @see #getAllLeaderboards
     * @see #getTopScoresList
     * @see #getFriendsScoresList
     * @see #getScore
     */
    public enum Field {
        /**
         * Each key is the exact JSON field name sent in "fields". Changing a key string changes
         * what the request asks for.
         */
        ID ("id"),
        APP_ID ("appId"),
        TITLE ("title"),
        FORMAT ("scoreFormat"),
        PRECISION ("scorePrecision"),
        ICON_URL ("iconUrl"),
        ALLOW_LOWER_SCORE ("allowLowerScore"),
        REVERSE ("reverse"),
        DEFAULT_SCORE ("defaultScore"),
        ARCHIVED ("archived"),
        PUBLISHED ("published"),
        UPDATED ("updated"),
        USER_ID ("userId"),
        VALUE ("value"),
        DISPLAY_VALUE ("displayValue"),
        RANK ("rank");

        /**
         * The key is set once per constant and has no setter.
         */
        private Field (String key) {
            this.key = key;
        }

        private String key;
        public final String getKey() { return this.key; }
    };

    /**
     * Converts the requested fields to their key strings for the "fields" array.
     */
    private static JSONArray fieldKeysToJsonArray(Field[] fields) {
        JSONArray jsonFields = new JSONArray();
        if (null == fields) {
            fields = new Field[] {
                Field.ID,
                Field.APP_ID,
                Field.TITLE,
                Field.FORMAT,
                Field.PRECISION,
                Field.ICON_URL,
                Field.ALLOW_LOWER_SCORE,
                Field.REVERSE,
                Field.DEFAULT_SCORE,
                Field.ARCHIVED,
                Field.PUBLISHED,
                Field.UPDATED
            };
        }
        // Keys keep the caller's order, and duplicates are sent as given.
        for (Field f : fields) {
            jsonFields.put(f.getKey());
        }
        return jsonFields;
    }

    /**
     * The list must be non-null: a null list throws from iterator(), and the caller's catch only
     * logs it.
     */
    private static JSONArray idsToJsonArray(ArrayList<String> ids)
    {
        JSONArray jsonIDs = new JSONArray();
        Iterator<String> iter = ids.iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            jsonIDs.put(id);
        }
        return jsonIDs;
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnGetLeaderboardComplete {
        /**
         * This event is fired with Leaderboard object in case of success.
         * 
         * @param leaderboard
         */
        public void onSuccess(LeaderboardResponse leaderboard);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }

    /**
     * This method fetches a game's Leaderboard information
     * from the Social network service.
     * 
     * @param leaderboardID
     * @param fields
     * @param callback
     */
    public static void getLeaderboard(String leaderboardID, Field[] fields,
            OnGetLeaderboardComplete callback) {
        // The callback is registered before the request is built, so a serialization failure
        // leaves it registered with no event sent from here.
        int requestID = CallbackRegistry.getInstance().push(callback);
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARD.ordinal());
            // A null leaderboardID makes put drop the key, so the request then has no
            // "leaderboardId".
            jsonRequest.put("leaderboardId", leaderboardID);
            jsonRequest.put("fields", fieldKeysToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnGetLeaderboardsComplete {
        /**
         * This event is fired with a List of Leaderboard objects in case of success.
         * 
         * @param leaderboards
         */
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }

    /**
     * This method fetches a List of game's Leaderboard information
     * from the Social network service.
     * 
     * @param leaderboardIDs
     * @param fields
     * @param callback
     */
    public static void getLeaderboards(ArrayList<String> leaderboardIDs, Field[] fields,
            OnGetLeaderboardsComplete callback) {
        // The callback is registered before the id list is read, so a null list still takes a
        // request id.
        int requestID = CallbackRegistry.getInstance().push(callback);
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_LEADERBOARDS.ordinal());
            // Here "leaderboardId" holds an array of ids rather than a single string.
            jsonRequest.put("leaderboardId",
                            idsToJsonArray(leaderboardIDs));
            jsonRequest.put("fields", fieldKeysToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }
    
    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnGetAllLeaderboardsComplete {
        /**
         * This event is fired with a List of Leaderboard objects in case of success.
         * 
         * @param leaderboards
         */
        public void onSuccess(ArrayList<LeaderboardResponse> leaderboards);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }
    
    /**
     * This method fetches a List of all of a game's Leaderboard information
     * from the Social network service.
     * 
     * @param fields
     * @param callback
     */
    public static void getAllLeaderboards(Field[] fields,
            OnGetAllLeaderboardsComplete callback) {
        // No id is sent; only the field list goes with this request.
        int requestID = CallbackRegistry.getInstance().push(callback);
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS.ordinal());
            jsonRequest.put("fields", fieldKeysToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnGetTopScoresListComplete {
        /**
         * This event is fired with a List object in case of success.
         * 
         * @param topScores
         */
        public void onSuccess(ArrayList<LeaderboardTopScore> topScores);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }

    /**
     * This method fetches a list of top scores
     * from the Social network service.
     * 
     * @param leaderboardID
     * @param fields
     * @param options
     * @param callback
     */
    public static void getTopScoresList(String leaderboardID, Field[] fields, PagingOption options,
            OnGetTopScoresListComplete callback) {
        // The callback is registered first.
        int requestID = CallbackRegistry.getInstance().push(callback);

        // Null options are replaced by a default PagingOption, so "options" is always sent.
        if (null == options) {
            options = new PagingOption();
        }
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_TOP_SCORES_LIST.ordinal());
            jsonRequest.put("leaderboardId", leaderboardID);
            jsonRequest.put("fields", fieldKeysToJsonArray(fields));
            jsonRequest.put("options", options.toJsonObject());
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnGetFriendsScoresListComplete {
        /**
         * This event is fired with a List object in case of success.
         * 
         * @param topScores
         */
        public void onSuccess(ArrayList<LeaderboardTopScore> topScores);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }

    /**
     * This method fetches a list of top scores
     * of logged in user's friends
     * from the Social network service.
     * 
     * @param leaderboardID
     * @param fields
     * @param options
     * @param callback
     */
    public static void getFriendsScoresList(String leaderboardID, Field[] fields, PagingOption options,
            OnGetFriendsScoresListComplete callback) {
        // The callback is registered first.
        int requestID = CallbackRegistry.getInstance().push(callback);

        // Null options are replaced by a default PagingOption, so "options" is always sent.
        if (null == options) {
            options = new PagingOption();
        }
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST.ordinal());
            jsonRequest.put("leaderboardId", leaderboardID);
            jsonRequest.put("fields", fieldKeysToJsonArray(fields));
            jsonRequest.put("options", options.toJsonObject());
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnGetScoreComplete {
        /**
         * This event is fired with a LeaderboardTopScore object in case of success.
         * 
         * @param topScore
         */
        public void onSuccess(LeaderboardTopScore topScore);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }

    /**
     * This method fetches user's score to the leaderboard
     * @param leaderboardID
     * @param userID
     * @param fields
     * @param callback
     */
    public static void getScore(String leaderboardID, String userID, Field[] fields,
            OnGetScoreComplete callback) {
        int requestID = CallbackRegistry.getInstance().push(callback);
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_GET_SCORE.ordinal());
            jsonRequest.put("leaderboardId", leaderboardID);
            // A null userID is dropped by put, so "userId" is then absent from the request.
            jsonRequest.put("userId", userID);
            jsonRequest.put("fields", fieldKeysToJsonArray(fields));
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnUpdateCurrentUserScoreComplete {
        /**
         * This event is fired with a LeaderboardTopScore object in case of success.
         * @param topScore
         */
        public void onSuccess(LeaderboardTopScore topScore);

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }
    
    /**
     * This method sets current user's score to the leaderboard
     * @param leaderboardID
     * @param value
     * @param callback
     *
     */
    public static void updateCurrentUserScore(String leaderboardID, double value,
            OnUpdateCurrentUserScoreComplete callback) {
        // The callback is registered before the value is checked by the JSON library.
        int requestID = CallbackRegistry.getInstance().push(callback);
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE.ordinal());
            jsonRequest.put("leaderboardId", leaderboardID);
            // put rejects NaN and infinite doubles with a JSONException, so such a score is logged
            // and never sent.
            jsonRequest.put("value", value);
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    /**
     * Specifies a callback function to receive callback events from the Social 
     * network service.
     */
    public interface OnDeleteCurrentUserScoreComplete {
        /**
         * This event is fired in case of success.
         */
        public void onSuccess();

        /**
         * This event is fired with error information in case of failure.
         * 
         * @param error
         */
        public void onError(Error error);
    }
    
    /**
     * This method deletes current user's score from the leaderboard
     * @param leaderboardID
     * @param callback
     */
    public static void deleteCurrentUserScore(String leaderboardID,
            OnDeleteCurrentUserScoreComplete callback) {
        int requestID = CallbackRegistry.getInstance().push(callback);
        
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("request_id", Integer.toString(requestID));
            jsonRequest.put("namespace", "Social.Common.Leaderboard");
            jsonRequest.put("method", JNIProxy.SocialAPIs.COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE.ordinal());
            // The leaderboard id is the only payload; a null id leaves the key out.
            jsonRequest.put("leaderboardId", leaderboardID);
            MLog.verbose(TAG, "sending social api request:" + jsonRequest.toString());
            JNIProxy.sendSocialAPIRequest(jsonRequest.toString());
        } catch (Exception e) {
            Log.e(TAG, "json serialize error:", e);
        }
    }

    private static final String TAG = "Leaderboard";
}
