/*
 * Robolectric tests of logging in through the dialog's page: a required login opens the dialog, a
 * login URL completes and is kept for the next start, cancelling and timing out reach Unity, and
 * the tests check which URLs the dialog loads itself and which go to an ACTION_VIEW activity.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.ralnevan.android.jp.LoginDialog;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;

public class LoginTest extends SdkFixture {

    @Test
    public void withoutSessionLoginIsRequiredAndTheDialogOpensOnTheLoginPage() {
        start();
        // Without a stored session, OnLoginRequired is the first and only message Unity gets.
        assertEquals(List.of("RalnevanCallback.OnLoginRequired()"), UnityPlayer.messages);
        assertTrue(loginDialog().isShowing());
        assertEquals("http://127.0.0.1:18081/_lg", shadowOf(loginDialog().getWebView()).getLastLoadedUrl());
        assertFalse(Ralnevan.isReady());
    }

    @Test
    public void loginThroughThePageCompletesAndIsKeptForTheNextStart() {
        start();
        LoginDialog dialog = loginDialog();
        // openFromPage returns the client's answer; true means the URL was handled instead of
        // loaded.
        assertTrue(openFromPage("ngcore:///login?user_id=1001&session=abc"));
        assertFalse(dialog.isShowing());
        // Index 1, because the OnLoginRequired sent by start is at index 0.
        assertEquals("RalnevanCallback.OnLoginComplete(1001)", UnityPlayer.messages.get(1));
        assertEquals("1001", PlatformManager.getInstance().getUserId());

        UnityPlayer.messages.clear();
        // Starting again with the stored session skips the required login and completes at once.
        start();
        assertEquals(List.of("RalnevanCallback.OnLoginComplete(1001)"), UnityPlayer.messages);
    }

    @Test
    public void cancellingTheDialogReachesTheListeners() {
        start();
        // While the page loads, the activity is locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        loginDialog().cancel();
        idle(10);
        assertEquals("RalnevanCallback.OnLoginCancel()", UnityPlayer.messages.get(1));
        idle(10000);
        // Cancelling stops the page, so after 10000 ms no timeout error has joined the two
        // messages, and the orientation is back to unspecified.
        assertEquals("a cancelled page does not time out", 2, UnityPlayer.messages.size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void aPageThatDoesNotFinishTimesOutAsError500() {
        start();
        // Idling 10000 ms without a finished page fires the timeout, which Unity hears of as error
        // code 500.
        idle(10000);
        assertEquals("RalnevanCallback.OnLoginError({\"code\":500,\"description\":\"Error.  Request timeout.\"})",
                UnityPlayer.messages.get(1));
    }

    @Test
    public void onlyTheSignInPathsLoadInTheDialog() {
        start();
        // The SDK's check path returns false and loads in the WebView; an outside http page and a
        // mailto link return true and start an ACTION_VIEW activity with that URI.
        assertFalse(openFromPage("http://127.0.0.1:18081/_sdk_chk2?x=1"));
        assertTrue(openFromPage("http://example.com/help"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/help", intent.getDataString());
        assertTrue(openFromPage("mailto:help@example.com"));
        assertEquals("mailto:help@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
