/*
 * Collects the outcome of every asynchronous social call in one object, so a test can hand the
 * same instance to any API and check it afterwards. Each callback appends an event name to events
 * in arrival order. Success, invite and pick callbacks also overwrite value, the paged list
 * callback also stores paging, and onError stores error. Only the latest value is kept while
 * events keeps growing, so a test that queues several calls before one tick sees every outcome's
 * name but only the last payload, and an error never clears value.
 */
package com.ralnevan.android;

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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One callback for every social call: keeps what reached it.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Recorder implements Appdata.OnGetEntriesComplete, Appdata.OnUpdateEntriesComplete,
        Appdata.OnDeleteEntriesComplete, Auth.OnAuthorizeTokenComplete, Blacklist.OnCheckBlacklistComplete,
        Leaderboard.OnGetLeaderboardComplete, Leaderboard.OnGetLeaderboardsComplete,
        Leaderboard.OnGetAllLeaderboardsComplete, Leaderboard.OnGetTopScoresListComplete,
        Leaderboard.OnGetFriendsScoresListComplete, Leaderboard.OnGetScoreComplete,
        Leaderboard.OnUpdateCurrentUserScoreComplete, Leaderboard.OnDeleteCurrentUserScoreComplete,
        People.OnGetUserComplete, People.OnGetUsersComplete, Profanity.OnCheckProfanityComplete,
        RemoteNotification.OnSendComplete, RemoteNotification.OnGetRemoteNotificationsEnabledComplete,
        RemoteNotification.OnSetRemoteNotificationsEnabledComplete, Service.OnDialogComplete,
        Service.OnFriendPickerComplete, com.ralnevan.android.social.jp.Service.OnDialogComplete,
        Textdata.OnGetEntriesComplete, Textdata.OnCreateEntryComplete, Textdata.OnUpdateEntryComplete {
    // Last payload from a success, invite or pick callback. A boolean answer is held boxed, and
    // the no-argument onSuccess() sets it to null.
    public Object value = null;
    // Set only by the paged list overload and never reset, so after other callbacks it can still
    // hold an earlier call's paging.
    public PagingResult paging = null;
    public Error error = null;
    // Event names in arrival order: "success", "dismiss", "invited", "picked" or "error"; final so
    // tests can compare it with a list directly.
    public final ArrayList<String> events = new ArrayList<String>();

    // Shared by every payload-carrying callback, so the event and its value are always recorded
    // together.
    private void got(String event, Object value) {
        this.events.add(event);
        this.value = value;
    }

    public void onSuccess(ArrayList list) { got("success", list); }
    public void onSuccess(ArrayList list, PagingResult paging) { this.paging = paging; got("success", list); }
    public void onSuccess(HashMap entries) { got("success", entries); }
    public void onSuccess(String userId) { got("success", userId); }
    public void onSuccess(LeaderboardResponse leaderboard) { got("success", leaderboard); }
    public void onSuccess(LeaderboardTopScore score) { got("success", score); }
    public void onSuccess(User user) { got("success", user); }
    public void onSuccess(boolean answer) { got("success", answer); }
    public void onSuccess(RemoteNotificationResponse response) { got("success", response); }
    public void onSuccess(Textdata.TextdataEntry entry) { got("success", entry); }
    public void onSuccess() { got("success", null); }
    // Records only the event, so value keeps whatever an earlier callback delivered, such as the
    // picked ids.
    public void onDismiss() { events.add("dismiss"); }
    public void onInviteSent(ArrayList ids) { got("invited", ids); }
    public void onPicked(ArrayList ids) { got("picked", ids); }
    // Leaves value untouched, so after a batch of calls a test can read both the last success
    // payload and the last error.
    public void onError(Error error) { this.error = error; events.add("error"); }
}
