/*
 * Base for the Robolectric tests. Before each test it resets the process-wide state that the SDK
 * and its test doubles keep. It then lets a test build the Unity activity, sign in through the
 * login dialog's web view, and step the paused main looper. Tests call start() or startLoggedIn()
 * first, because loginDialog() and openFromPage() expect the latest shown dialog to be the
 * LoginDialog.
 */
package com.ralnevan.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.ralnevan.android.host.PlayBillingStandIn;
import com.ralnevan.android.host.ShadowJNIProxy;
import com.ralnevan.android.jp.LoginDialog;
import com.ralnevan.android.jp.widget.SdkWebViewClient;
import com.ralnevan.android.unity3d.RalnevanUnitySDKActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the activity as Android does, with the stand-ins of stubs/, in a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkFixture {
    protected Application app;
    protected PlayBillingStandIn billing;
    protected ActivityController<RalnevanUnitySDKActivity> controller;
    protected RalnevanUnitySDKActivity activity;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        billing = PlayBillingStandIn.install(app);
        ShadowJNIProxy.reset();
        UnityPlayer.messages.clear();
        C2DMBaseReceiver.setListener(null);
        // The static field is private, so it is reached through reflection; for a static field the
        // target argument of set is ignored, hence null.
        Field instance = PurchaseController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void start() {
        // setup() drives the activity through create, start, post-create, resume and visible, as a
        // normal launch would.
        controller = Robolectric.buildActivity(RalnevanUnitySDKActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the activity, signs in through the login page and lets the splash finish. */
    protected void startLoggedIn(String userId) {
        start();
        // For userId "1001" this opens SCHEME + ":///login?user_id=1001&session=s-1001".
        openFromPage(SdkWebViewClient.SCHEME + ":///login?user_id=" + userId + "&session=s-" + userId);
        idle(2000);
    }

    protected void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due in that span, which is how posted callbacks and delayed steps get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected LoginDialog loginDialog() {
        // Casts whatever dialog was shown last; if that is not a LoginDialog the cast throws.
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    /** Does the sign-in page's part: the page opens the URL. */
    protected boolean openFromPage(String url) {
        WebView view = loginDialog().getWebView();
        // Hands the URL straight to the web view's client instead of loading a page, and returns
        // the client's answer on whether it handled the URL.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    protected void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten seconds of wall time. Each round sleeps 10 ms of real time for
        // background threads and advances the looper 10 ms, and fail() throws an AssertionError
        // once the deadline has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            idle(10);
        }
    }
}
