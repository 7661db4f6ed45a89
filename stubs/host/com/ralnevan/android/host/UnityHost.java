/*
 * Stand-in for the Unity game that hosts the SDK: starts RalnevanUnitySDKActivity under Robolectric
 * with the stand-ins of stubs/, does the sign-in page's part, calls UnityProxy as a Unity game
 * would, and prints what a person would see and each message sent to Unity.
 */
package com.ralnevan.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnevan.android.jp.LoginDialog;
import com.ralnevan.android.jp.widget.SdkWebViewClient;
import com.ralnevan.android.unity3d.RalnevanUnitySDKActivity;
import com.ralnevan.android.unity3d.UnityProxy;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILURE: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void printTexts(String what, View view) {
        if (view instanceof TextView) {
            System.out.println(what + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(what, ((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void play() throws Exception {
        PlayBillingStandIn.install(RuntimeEnvironment.getApplication());
        try (PurchaseServerStandIn server = new PurchaseServerStandIn("http://127.0.0.1:18080", "YOUR_APP_ID")) {
            System.out.println("Starting RalnevanUnitySDKActivity");
            RalnevanUnitySDKActivity activity = Robolectric.buildActivity(RalnevanUnitySDKActivity.class).setup().get();
            printTexts("Splash shows", activity.findViewById(android.R.id.content));

            LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
            WebView view = dialog.getWebView();
            System.out.println("Login dialog shown: " + dialog.isShowing() + ", loading " + shadowOf(view).getLastLoadedUrl());
            String page = SdkWebViewClient.SCHEME + ":///login?user_id=1001&session=demo";
            System.out.println("The sign-in page opens " + page);
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page);
            System.out.println("Login dialog shown: " + dialog.isShowing());

            idle(2000);
            System.out.println("Splash still shown: " + (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0));

            System.out.println("Unity calls UnityProxy.addPlatformListener, the three documents and a user's profile");
            UnityProxy.addPlatformListener();
            UnityProxy.openAgreement();
            UnityProxy.openContact();
            UnityProxy.openLegal();
            UnityProxy.openUserProfile("1002");
            idle(100);
            AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog: " + shadowOf(download).getMessage() + " [the person taps キャンセル]");
            download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(100);
        }
    }
}
