/*
 * Stand-in for the SDK's native library behind JNIProxy, and for the social service it talks to:
 * a Robolectric shadow (registered in robolectric.properties) holding an in-memory world seeded
 * from social_world.json. Requests are answered from that world at the next tick, on the main
 * thread, through the callbacks kept in CallbackRegistry.
 */
package com.ralnevan.android.host;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.PlatformManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.CallbackRegistry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIProxy.class)
public class ShadowJNIProxy {
    public static boolean debugLogEnabled = true;
    public static boolean verboseLogEnabled = true;
    /** Every request sent, in order. */
    public static final List<JSONObject> sent = new ArrayList<JSONObject>();
    private static final LinkedList<JSONObject> queue = new LinkedList<JSONObject>();
    private static JSONObject world = null;
    private static final HashMap<String, JSONObject> appdata = new HashMap<String, JSONObject>();
    private static int lastId = 100;

    /** A fresh world, as at the service's start. */
    public static void reset() {
        sent.clear();
        queue.clear();
        appdata.clear();
        world = null;
    }

    private static JSONObject world() throws Exception {
        if (world == null) {
            try (InputStream in = ShadowJNIProxy.class.getClassLoader().getResourceAsStream("social_world.json")) {
                world = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        }
        return world;
    }

    @Implementation
    protected static void callNative(String json) throws Exception {
        JSONObject request = new JSONObject(json);
        sent.add(request);
        switch (JNIProxy.NativeFunctions.values()[request.getInt("method")]) {
            case LOGIN_DIALOG_ON_CANCEL:
                Ralnevan.notifyListeners(listener -> listener.onLoginCancel());
                break;
            case LOGIN_DIALOG_ON_ERROR:
                JSONObject e = request.getJSONObject("error");
                Error error = new Error(e.optInt("code"), e.optString("description"));
                Ralnevan.notifyListeners(listener -> listener.onLoginError(error));
                break;
            case SET_DEBUG_LOG_ENABLED:
                debugLogEnabled = request.getBoolean("enabled");
                break;
            case SET_VERBOSE_LOG_ENABLED:
                verboseLogEnabled = request.getBoolean("enabled");
                break;
        }
    }

    @Implementation
    protected static void sendSocialAPIRequest(String json) throws Exception {
        JSONObject request = new JSONObject(json);
        sent.add(request);
        queue.add(request);
    }

    @Implementation
    protected static void tick() throws Exception {
        while (!queue.isEmpty()) {
            JSONObject request = queue.poll();
            Object callback = CallbackRegistry.getInstance().pop(request.getString("request_id"));
            try {
                answer(JNIProxy.SocialAPIs.values()[request.getInt("method")], request, callback);
            } catch (NotFound e) {
                Error error = new Error(404, e.getMessage());
                java.lang.reflect.Method onError = callback.getClass().getMethod("onError", Error.class);
                onError.setAccessible(true);
                onError.invoke(callback, error);
            }
        }
    }

    private static final class NotFound extends Exception {
        NotFound(String what) {
            super(what + " not found");
        }
    }

    private static String currentUserId() {
        return PlatformManager.getInstance().getUserId();
    }

    private static JSONObject find(String key, String id) throws Exception {
        JSONArray all = world().getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new NotFound(key + " " + id);
    }

    /** Only the asked keys of the object; every key when none was asked. */
    private static JSONObject pick(JSONObject source, JSONArray keys) throws Exception {
        if (keys == null || keys.length() == 0) {
            return source;
        }
        JSONObject picked = new JSONObject();
        for (int i = 0; i < keys.length(); i++) {
            picked.putOpt(keys.getString(i), source.opt(keys.getString(i)));
        }
        return picked;
    }

    private static ArrayList<User> users(List<String> ids, JSONArray fields) throws Exception {
        ArrayList<User> users = new ArrayList<User>();
        for (String id : ids) {
            users.add(new User(pick(find("users", id), fields)));
        }
        return users;
    }

    private static ArrayList<String> strings(JSONArray array) throws Exception {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /** The part of the list that the options' start (from 1) and count ask for. */
    private static <T> ArrayList<T> page(List<T> all, JSONObject options, JSONObject result) throws Exception {
        int from = Math.min(Math.max(options.optInt("start", 1), 1) - 1, all.size());
        int to = Math.min(from + options.optInt("count", all.size()), all.size());
        result.put("start", from + 1).put("count", to - from).put("total", all.size());
        return new ArrayList<T>(all.subList(from, to));
    }

    private static ArrayList<String> friends(String userId, boolean withGame) throws Exception {
        ArrayList<String> friends = new ArrayList<String>();
        for (String id : strings(find("users", userId).getJSONArray("friends"))) {
            if (!withGame || find("users", id).getBoolean("hasApp")) {
                friends.add(id);
            }
        }
        return friends;
    }

    private static JSONObject scores(String leaderboardId) throws Exception {
        find("leaderboards", leaderboardId);
        JSONObject scores = world().getJSONObject("scores");
        if (!scores.has(leaderboardId)) {
            scores.put(leaderboardId, new JSONObject());
        }
        return scores.getJSONObject(leaderboardId);
    }

    /** The scores of the users, best first (lowest first on a reverse leaderboard), ranked. */
    private static ArrayList<LeaderboardTopScore> ranked(String leaderboardId, List<String> userIds) throws Exception {
        final JSONObject board = find("leaderboards", leaderboardId);
        final JSONObject scores = scores(leaderboardId);
        ArrayList<String> ids = new ArrayList<String>();
        for (Iterator<String> it = scores.keys(); it.hasNext(); ) {
            String id = it.next();
            if (userIds == null || userIds.contains(id)) {
                ids.add(id);
            }
        }
        final int sign = board.optBoolean("reverse") ? 1 : -1;
        ids.sort((a, b) -> sign * Double.compare(scores.optDouble(a), scores.optDouble(b)));
        ArrayList<LeaderboardTopScore> ranked = new ArrayList<LeaderboardTopScore>();
        for (int i = 0; i < ids.size(); i++) {
            double value = scores.getDouble(ids.get(i));
            String display = String.format("%." + board.optInt("scorePrecision") + "f", value);
            ranked.add(new LeaderboardTopScore(new JSONObject().put("userId", ids.get(i)).put("value", value)
                    .put("displayValue", display).put("rank", i + 1)));
        }
        return ranked;
    }

    private static LeaderboardTopScore score(String leaderboardId, String userId) throws Exception {
        for (LeaderboardTopScore score : ranked(leaderboardId, null)) {
            if (score.getUserId().equals(userId)) {
                return score;
            }
        }
        throw new NotFound("score of " + userId);
    }

    private static JSONArray textdata(String group) throws Exception {
        JSONArray entries = world().getJSONObject("textdata").optJSONArray(group);
        if (entries == null) {
            throw new NotFound("textdata group " + group);
        }
        return entries;
    }

    private static int textdataIndex(String group, String entryId) throws Exception {
        JSONArray entries = textdata(group);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(entryId)) {
                return i;
            }
        }
        throw new NotFound("textdata entry " + entryId);
    }

    private static void answer(JNIProxy.SocialAPIs api, JSONObject r, Object callback) throws Exception {
        String me = currentUserId();
        JSONObject paging = new JSONObject();
        JSONArray fields = r.optJSONArray("fields");
        switch (api) {
            case COMMON_APPDATA_GET_ENTRIES: {
                JSONObject mine = appdata.computeIfAbsent(me, k -> new JSONObject());
                HashMap<String, String> entries = new HashMap<String, String>();
                for (Iterator<String> it = mine.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (r.getJSONArray("keys").length() == 0 || strings(r.getJSONArray("keys")).contains(key)) {
                        entries.put(key, mine.getString(key));
                    }
                }
                ((Appdata.OnGetEntriesComplete) callback).onSuccess(entries);
                break;
            }
            case COMMON_APPDATA_UPDATE_ENTRIES: {
                JSONObject mine = appdata.computeIfAbsent(me, k -> new JSONObject());
                JSONObject entries = r.getJSONObject("entries");
                ArrayList<String> keys = new ArrayList<String>();
                for (Iterator<String> it = entries.keys(); it.hasNext(); ) {
                    String key = it.next();
                    mine.put(key, entries.getString(key));
                    keys.add(key);
                }
                ((Appdata.OnUpdateEntriesComplete) callback).onSuccess(keys);
                break;
            }
            case COMMON_APPDATA_DELETE_ENTRIES: {
                JSONObject mine = appdata.computeIfAbsent(me, k -> new JSONObject());
                ArrayList<String> keys = new ArrayList<String>();
                for (String key : strings(r.getJSONArray("keys"))) {
                    if (mine.remove(key) != null) {
                        keys.add(key);
                    }
                }
                ((Appdata.OnDeleteEntriesComplete) callback).onSuccess(keys);
                break;
            }
            case COMMON_AUTH_AUTHORIZE_TOKEN: {
                String userId = world().getJSONObject("tokens").optString(r.getString("token"), null);
                if (userId == null) {
                    ((Auth.OnAuthorizeTokenComplete) callback).onError(new Error(401, "invalid token"));
                } else {
                    ((Auth.OnAuthorizeTokenComplete) callback).onSuccess(userId);
                }
                break;
            }
            case COMMON_BLACKLIST_CHECK_BLACKLIST: {
                String userId = r.getString("user_id").isEmpty() ? me : r.getString("user_id");
                find("users", userId);
                ArrayList<String> listed = new ArrayList<String>();
                for (String id : strings(world().getJSONObject("blacklist").optJSONArray(userId))) {
                    if (r.getString("target_user_id").isEmpty() || r.getString("target_user_id").equals(id)) {
                        listed.add(id);
                    }
                }
                listed = page(listed, r.getJSONObject("options"), paging);
                ((Blacklist.OnCheckBlacklistComplete) callback).onSuccess(listed, new PagingResult(paging));
                break;
            }
            case COMMON_LEADERBOARD_GET_LEADERBOARD:
                ((Leaderboard.OnGetLeaderboardComplete) callback).onSuccess(
                        new LeaderboardResponse(pick(find("leaderboards", r.optString("leaderboardId")), fields)));
                break;
            case COMMON_LEADERBOARD_GET_LEADERBOARDS:
            case COMMON_LEADERBOARD_GET_ALL_LEADERBOARDS: {
                ArrayList<LeaderboardResponse> boards = new ArrayList<LeaderboardResponse>();
                JSONArray ids = r.optJSONArray("leaderboardId");
                JSONArray all = world().getJSONArray("leaderboards");
                for (int i = 0; i < (ids == null ? all.length() : ids.length()); i++) {
                    JSONObject board = ids == null ? all.getJSONObject(i) : find("leaderboards", ids.getString(i));
                    boards.add(new LeaderboardResponse(pick(board, fields)));
                }
                if (ids == null) {
                    ((Leaderboard.OnGetAllLeaderboardsComplete) callback).onSuccess(boards);
                } else {
                    ((Leaderboard.OnGetLeaderboardsComplete) callback).onSuccess(boards);
                }
                break;
            }
            case COMMON_LEADERBOARD_GET_TOP_SCORES_LIST:
                ((Leaderboard.OnGetTopScoresListComplete) callback).onSuccess(
                        page(ranked(r.optString("leaderboardId"), null), r.getJSONObject("options"), paging));
                break;
            case COMMON_LEADERBOARD_GET_FRIENDS_SCORES_LIST: {
                ArrayList<String> circle = friends(me, false);
                circle.add(me);
                ((Leaderboard.OnGetFriendsScoresListComplete) callback).onSuccess(
                        page(ranked(r.optString("leaderboardId"), circle), r.getJSONObject("options"), paging));
                break;
            }
            case COMMON_LEADERBOARD_GET_SCORE:
                ((Leaderboard.OnGetScoreComplete) callback).onSuccess(score(r.optString("leaderboardId"), r.optString("userId")));
                break;
            case COMMON_LEADERBOARD_UPDATE_CURRENT_USER_SCORE: {
                String id = r.optString("leaderboardId");
                JSONObject scores = scores(id);
                double value = r.getDouble("value");
                boolean better = !scores.has(me) || (find("leaderboards", id).optBoolean("reverse")
                        ? value < scores.getDouble(me) : value > scores.getDouble(me));
                if (better || find("leaderboards", id).optBoolean("allowLowerScore")) {
                    scores.put(me, value);
                }
                ((Leaderboard.OnUpdateCurrentUserScoreComplete) callback).onSuccess(score(id, me));
                break;
            }
            case COMMON_LEADERBOARD_DELETE_CURRENT_USER_SCORE:
                if (scores(r.optString("leaderboardId")).remove(me) == null) {
                    throw new NotFound("score of " + me);
                }
                ((Leaderboard.OnDeleteCurrentUserScoreComplete) callback).onSuccess();
                break;
            case COMMON_PEOPLE_GET_CURRENT_USER:
                ((People.OnGetUserComplete) callback).onSuccess(users(List.of(me), fields).get(0));
                break;
            case COMMON_PEOPLE_GET_USER:
                ((People.OnGetUserComplete) callback).onSuccess(users(List.of(r.getString("user_id")), fields).get(0));
                break;
            case COMMON_PEOPLE_GET_USERS: {
                ArrayList<User> users = users(strings(r.getJSONArray("user_ids")), fields);
                paging.put("start", 1).put("count", users.size()).put("total", users.size());
                ((People.OnGetUsersComplete) callback).onSuccess(users, new PagingResult(paging));
                break;
            }
            case COMMON_PEOPLE_GET_FRIENDS:
            case COMMON_PEOPLE_GET_FRIENDS_WITH_GAME: {
                ArrayList<String> ids = friends(r.getString("user_id"), api == JNIProxy.SocialAPIs.COMMON_PEOPLE_GET_FRIENDS_WITH_GAME);
                ArrayList<User> users = users(page(ids, r.getJSONObject("options"), paging), fields);
                ((People.OnGetUsersComplete) callback).onSuccess(users, new PagingResult(paging));
                break;
            }
            case COMMON_PROFANITY_CHECK_PROFANITY: {
                boolean valid = true;
                for (String word : strings(world().getJSONArray("profanity"))) {
                    valid &= !r.getString("text").toLowerCase().contains(word);
                }
                ((Profanity.OnCheckProfanityComplete) callback).onSuccess(valid);
                break;
            }
            case COMMON_REMOTENOTIFICATION_SEND:
                find("users", r.optString("recipientId"));
                ((RemoteNotification.OnSendComplete) callback).onSuccess(new RemoteNotificationResponse(new JSONObject()
                        .put("id", Integer.toString(++lastId)).put("recipientId", r.getString("recipientId"))
                        .put("payload", r.getJSONObject("payload"))));
                break;
            case COMMON_REMOTENOTIFICATION_GET_REMOTENOTIFICATIONS_ENABLED:
                ((RemoteNotification.OnGetRemoteNotificationsEnabledComplete) callback).onSuccess(
                        world().getBoolean("remoteNotificationsEnabled"));
                break;
            case COMMON_REMOTENOTIFICATION_SET_REMOTENOTIFICATIONS_ENABLED:
                world().put("remoteNotificationsEnabled", r.getBoolean("enabled"));
                ((RemoteNotification.OnSetRemoteNotificationsEnabledComplete) callback).onSuccess();
                break;
            case COMMON_SERVICE_OPEN_USER_PROFILE:
                PlatformManager.getInstance().getPlatform().openUserProfile(r.getString("user_id"), (Service.OnDialogComplete) callback);
                break;
            case COMMON_SERVICE_LAUNCH_PORTAL_APP:
                PlatformManager.getInstance().getPlatform().openPortalApp((Service.OnDialogComplete) callback);
                break;
            case COMMON_SERVICE_SHOW_BANK_UI:
                ((Service.OnDialogComplete) callback).onDismiss();
                break;
            case COMMON_SERVICE_OPEN_FRIEND_PICKER: {
                ArrayList<String> friends = friends(me, false);
                Service.OnFriendPickerComplete picker = (Service.OnFriendPickerComplete) callback;
                picker.onPicked(new ArrayList<String>(friends.subList(0, Math.min(r.getInt("max_friends"), friends.size()))));
                picker.onDismiss();
                break;
            }
            case JP_SERVICE_OPEN_DOCUMENT:
                ((com.ralnevan.android.social.jp.Service.OnDialogComplete) callback).onDismiss();
                break;
            case JP_TEXTDATA_GET_ENTRIES: {
                JSONArray entries = textdata(r.getString("group_name"));
                ArrayList<Textdata.TextdataEntry> found = new ArrayList<Textdata.TextdataEntry>();
                ArrayList<String> ids = strings(r.getJSONArray("entry_ids"));
                for (int i = 0; i < entries.length(); i++) {
                    if (ids.isEmpty() || ids.contains(entries.getJSONObject(i).getString("id"))) {
                        found.add(Textdata.TextdataEntry.createFromJson(entries.getJSONObject(i)));
                    }
                }
                if (found.size() < ids.size()) {
                    throw new NotFound("textdata entry");
                }
                ((Textdata.OnGetEntriesComplete) callback).onSuccess(found);
                break;
            }
            case JP_TEXTDATA_CREATE_ENTRY: {
                JSONObject entry = r.getJSONObject("entry").put("id", Integer.toString(++lastId))
                        .put("groupName", r.getString("group_name")).put("writerId", me).put("ownerId", me);
                textdata(r.getString("group_name")).put(entry);
                ((Textdata.OnCreateEntryComplete) callback).onSuccess(Textdata.TextdataEntry.createFromJson(entry));
                break;
            }
            case JP_TEXTDATA_UPDATE_ENTRY: {
                int index = textdataIndex(r.getString("group_name"), r.getString("entry_id"));
                JSONObject entry = textdata(r.getString("group_name")).getJSONObject(index);
                entry.put("data", r.getJSONObject("entry").optString("data")).put("status", r.getJSONObject("entry").optInt("status"));
                ((Textdata.OnUpdateEntryComplete) callback).onSuccess();
                break;
            }
            case JP_TEXTDATA_DELETE_ENTRY:
                textdata(r.getString("group_name")).remove(textdataIndex(r.getString("group_name"), r.getString("entry_id")));
                ((Textdata.OnUpdateEntryComplete) callback).onSuccess();
                break;
        }
    }
}
