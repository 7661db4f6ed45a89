/*
 * Exercises each social API against the answers the test doubles give, with user 1001 signed in
 * before every test. Results arrive asynchronously: a test makes one or more calls, then tick()
 * advances the main looper so the callbacks reach the shared Recorder, whose value, paging, error
 * and events are then checked. Several tests queue more than one call before a single tick to show
 * that the calls are answered in order and that an error leaves the last success value in place.
 * Calls rejected for bad input report their error before any tick.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.ralnevan.android.host.ShadowJNIProxy;
import com.ralnevan.android.social.PagingOption;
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
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SocialTest extends SdkFixture {
    private Recorder got;

    @Before
    public void loggedIn() {
        startLoggedIn("1001");
        got = new Recorder();
    }

    private void tick() {
        idle(100);
    }

    /**
     * Renders a list of top scores as "userId#rank" pairs separated by spaces, for example two
     * scores give "1004#1 1001#2".
     */
    private static String ranks(Object scores) {
        StringBuilder text = new StringBuilder();
        for (Object score : (List<?>) scores) {
            text.append(((LeaderboardTopScore) score).getUserId()).append('#').append(((LeaderboardTopScore) score).getRank()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void authorizeTokenAnswersTheTokensUser() {
        Auth.authorizeToken("token-1002", got);
        tick();
        assertEquals("1002", got.value);
        // A null token is answered with error code 401.
        Auth.authorizeToken(null, got);
        tick();
        assertEquals(401, got.error.getCode());
    }

    @Test
    public void appdataWrittenIsReadBackAndDeleted() {
        // Copied into a HashMap because the API takes a mutable HashMap rather than the immutable
        // result of Map.of.
        HashMap<String, String> entries = new HashMap<String, String>(Map.of("level", "7", "name", "Aki"));
        Appdata.updateEntries(entries, got);
        tick();
        // A null key list reads back every stored entry.
        Appdata.getEntries(null, got);
        tick();
        assertEquals(entries, got.value);
        // Only keys that existed are reported as deleted, so "missing" is absent from the answer.
        Appdata.deleteEntries(new ArrayList<String>(List.of("level", "missing")), got);
        tick();
        assertEquals(List.of("level"), got.value);
        Appdata.getEntries(new ArrayList<String>(List.of("level", "name")), got);
        tick();
        assertEquals(Map.of("name", "Aki"), got.value);
    }

    @Test
    public void blacklistIsPagedAndDefaultsToTheCurrentUser() {
        // The paging shows start 2 and total 2, so the single returned entry "1005" is the second
        // of the two blacklisted users.
        Blacklist.checkBlacklist("1002", "", new PagingOption(2, 1), got);
        tick();
        assertEquals(List.of("1005"), got.value);
        assertEquals(2, got.paging.getStart());
        assertEquals(2, got.paging.getTotal());
        // A null first user falls back to the signed-in user, and "1005" is still reported.
        Blacklist.checkBlacklist(null, "1005", null, got);
        tick();
        assertEquals(List.of("1005"), got.value);
    }

    @Test
    public void leaderboardsAreDescribedByTheirFields() throws Exception {
        Leaderboard.getAllLeaderboards(null, got);
        // Read before tick(): the request is already sent at call time, and a null field list asks
        // for all 12 fields.
        assertEquals(12, ShadowJNIProxy.sent.get(ShadowJNIProxy.sent.size() - 1).getJSONArray("fields").length());
        tick();
        assertEquals(2, ((List<?>) got.value).size());
        Leaderboard.getLeaderboard("time", new Leaderboard.Field[] { Leaderboard.Field.TITLE, Leaderboard.Field.REVERSE }, got);
        tick();
        LeaderboardResponse time = (LeaderboardResponse) got.value;
        assertEquals("Best time", time.getTitle());
        assertTrue(time.isReverse());
        // Fields not asked for come back empty, so the id reads "" while title and reverse are
        // filled in.
        assertEquals("", time.getId());
        Leaderboard.getLeaderboards(new ArrayList<String>(List.of("high", "nope")), null, got);
        tick();
        // One unknown id makes the whole call fail with 404 rather than return a partial list.
        assertEquals(404, got.error.getCode());
    }

    @Test
    public void aScoreIsUpdatedRankedReadAndDeleted() {
        Leaderboard.updateCurrentUserScore("high", 600, got);
        tick();
        // A score of 600 places the current user second.
        assertEquals(2, ((LeaderboardTopScore) got.value).getRank());
        Leaderboard.updateCurrentUserScore("high", 10, got);
        tick();
        // A lower score doesn't replace the kept 600.
        assertEquals("600", ((LeaderboardTopScore) got.value).getDisplayValue());
        Leaderboard.getTopScoresList("high", null, new PagingOption(1, 3), got);
        tick();
        assertEquals("1004#1 1001#2 1002#3", ranks(got.value));
        Leaderboard.getFriendsScoresList("high", null, new PagingOption(1, 10), got);
        tick();
        assertEquals("1004#1 1001#2 1002#3 1003#4", ranks(got.value));
        Leaderboard.updateCurrentUserScore("time", 59, got);
        tick();
        Leaderboard.getTopScoresList("time", null, new PagingOption(1, 10), got);
        tick();
        assertEquals("1004#1 1001#2 1002#3", ranks(got.value));
        // Delete and read are queued back to back before one tick; the read runs after the delete
        // and fails with 404.
        Leaderboard.deleteCurrentUserScore("time", got);
        Leaderboard.getScore("time", "1001", null, got);
        tick();
        // Seven successes (three updates, two top lists, one friends list, one delete), then the
        // read's error.
        assertEquals(List.of("success", "success", "success", "success", "success", "success", "success", "error"), got.events);
        assertEquals(404, got.error.getCode());
    }

    @Test
    public void peopleAreReadWithTheAskedFields() {
        People.getCurrentUser(null, got);
        tick();
        assertEquals("Aki", ((User) got.value).getNickname());
        // Only the ID field is asked for, so the nickname comes back as "" while the paging still
        // reports three friends.
        People.getFriends("1001", new User.Field[] { User.Field.ID }, null, got);
        tick();
        assertEquals(3, got.paging.getTotal());
        assertEquals("", ((User) ((List<?>) got.value).get(0)).getNickname());
        People.getFriendsWithGame("1001", null, new PagingOption(0, 5), got);
        tick();
        List<?> withGame = (List<?>) got.value;
        assertEquals("Ben Dai", ((User) withGame.get(0)).getNickname() + " " + ((User) withGame.get(1)).getNickname());
        People.getUsers(new ArrayList<String>(List.of("1003")), null, got);
        tick();
        assertEquals("Chie", ((User) ((List<?>) got.value).get(0)).getNickname());
    }

    @Test
    public void missingIdsFailAtOnceAndUnknownOnesFromTheService() {
        // Missing or empty ids are rejected synchronously with 400, before any tick.
        People.getUser(null, null, got);
        assertEquals(400, got.error.getCode());
        People.getUsers(new ArrayList<String>(), null, got);
        People.getFriends(null, null, null, got);
        assertEquals(List.of("error", "error", "error"), got.events);
        People.getUser("9999", null, got);
        tick();
        assertEquals(404, got.error.getCode());
        // Only the unknown id's 404 came from the service, adding the fourth event.
        assertEquals(4, got.events.size());
    }

    @Test
    public void profanityIsFound() {
        Profanity.checkProfanity("oh HECK", got);
        tick();
        // The service answers false for this text and true for null.
        assertEquals(false, got.value);
        Profanity.checkProfanity(null, got);
        tick();
        assertEquals(true, got.value);
    }

    @Test
    public void notificationsAreSentAndTheSettingPersists() {
        RemoteNotification.send("1002", new RemoteNotificationPayload("hi"), got);
        tick();
        RemoteNotificationResponse sent = (RemoteNotificationResponse) got.value;
        assertEquals("1002 hi", sent.getRecipientId() + " " + sent.getPayload().getMessage());
        // Three calls are queued before one tick. The failed send's 404 goes to error, while value
        // ends as false because get runs after set.
        RemoteNotification.send("9999", new RemoteNotificationPayload("hi"), got);
        RemoteNotification.setRemoteNotificationsEnabled(false, got);
        RemoteNotification.getRemoteNotificationsEnabled(got);
        tick();
        assertEquals(404, got.error.getCode());
        assertEquals(false, got.value);
    }

    @Test
    public void serviceScreensAnswerTheirCallbacks() {
        Service.showBankUi(got);
        com.ralnevan.android.social.jp.Service.openDocument(
                com.ralnevan.android.social.jp.Service.DocumentType.LEGAL, got);
        Service.openFriendPicker(2, got);
        tick();
        // Each screen reports its dismissal, and the picker reports the picked ids first; value
        // still holds those ids because dismiss doesn't overwrite it.
        assertEquals(List.of("dismiss", "dismiss", "picked", "dismiss"), got.events);
        assertEquals(List.of("1002", "1003"), got.value);

        Service.openUserProfile("1002", got);
        tick();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        // Opening a profile shows a download prompt; the check uses only a fixed prefix of its
        // message.
        assertTrue(shadowOf(download).getMessage().toString().startsWith("プロフィールページを開くには"));
        download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Service.launchPortalApp(got);
        tick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The profile prompt and the portal prompt each add one event to the earlier four.
        assertEquals(6, got.events.size());
        // Confirming the portal prompt starts an activity whose URL carries the game id and the
        // signed-in user 1001.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/_ralnevan_portal_dl?_from=nativesdk&via_game_id=YOUR_APP_ID&user_id=1001"));
    }

    @Test
    public void textdataEntriesAreCreatedUpdatedAndDeleted() {
        Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
        entry.setData("first");
        Textdata.createEntry("board", entry, got);
        tick();
        Textdata.TextdataEntry created = (Textdata.TextdataEntry) got.value;
        // The service fills in the writer as the signed-in user.
        assertEquals("1001", created.getWriterId());
        created.setData("second");
        // Update and read are queued together; the read sees the updated text after the service's
        // own "hello" entry.
        Textdata.updateEntry("board", created.getEntryId(), created, got);
        Textdata.getEntries("board", new ArrayList<String>(), got);
        tick();
        List<?> all = (List<?>) got.value;
        assertEquals("hello second", ((Textdata.TextdataEntry) all.get(0)).getData() + " " + ((Textdata.TextdataEntry) all.get(1)).getData());
        Textdata.deleteEntry("board", created.getEntryId(), got);
        // The read for the deleted id fails with 404.
        Textdata.getEntries("board", new ArrayList<String>(List.of(created.getEntryId())), got);
        tick();
        assertEquals(404, got.error.getCode());
    }

    /**
     * Local overloads so shadowOf can be used here without a static import.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    private static org.robolectric.shadows.ShadowActivity shadowOf(android.app.Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity);
    }
}
