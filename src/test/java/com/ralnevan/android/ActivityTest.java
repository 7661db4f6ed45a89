/*
 * Robolectric tests of what starting the SDK brings to the activity: its registered resources and
 * splash, a tick that begins only after both the splash and the login have completed, service
 * binding and receiver registration across the lifecycle, and the confirm dialog's buttons. Each
 * test calls start before it asserts anything.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.social.common.Profanity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActivityTest extends SdkFixture {

    @Test
    public void startRegistersResourcesAndShowsTheSplash() {
        start();
        String pkg = activity.getPackageName();
        assertNotEquals(0, activity.getResources().getIdentifier("ralnevan_splash", "layout", pkg));
        assertNotEquals(0, activity.getResources().getIdentifier("ralnevan_close", "drawable", pkg));
        assertNotEquals(0, Ralnevan.getCoinBlueDrawableId());
        assertNotEquals(0, Ralnevan.getCoinWhiteDrawableId());
        // Right after start the content view has exactly one child, the splash.
        assertEquals(1, content().getChildCount());
    }

    private ViewGroup content() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Test
    public void splashCompleteThenLoginCompleteStartsTheTick() {
        start();
        // After 2000 ms of idling the splash has been removed and the content is empty.
        idle(2000);
        assertEquals(0, content().getChildCount());
        final Boolean[] valid = new Boolean[1];
        Profanity.checkProfanity("hello", new Profanity.OnCheckProfanityComplete() {
            public void onSuccess(boolean ok) { valid[0] = ok; }
            public void onError(Error error) { }
        });
        // The profanity check is only answered once the tick runs; with the splash complete but no
        // login, valid[0] stays null.
        idle(100);
        assertNull("no tick before login", valid[0]);
        // Logging in through the page completes the second condition, so the tick starts and the
        // pending check gets its answer.
        openFromPage("ngcore:///login?user_id=1001&session=s1");
        idle(100);
        assertEquals(Boolean.TRUE, valid[0]);
        assertTrue(UnityPlayer.messages.contains("RalnevanCallback.OnLoginComplete(1001)"));
    }

    @Test
    public void lifecycleReachesThePlatform() {
        start();
        // start binds one service; pause and stop unbind it and unregister the purchase-state
        // receiver.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(
                w -> w.intentFilter.hasAction(RalnevanBillingService.ACTION_PURCHASE_STATE_CHANGED)));
        // Cleared so that only the messages of the restart cycle are counted.
        UnityPlayer.messages.clear();
        controller.restart().start().resume();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(
                w -> w.intentFilter.hasAction(RalnevanBillingService.ACTION_PURCHASE_STATE_CHANGED)));
        // restart and start each send one OnLoginRequired, which makes two in all.
        assertEquals("restart and start are each heard once", List.of("RalnevanCallback.OnLoginRequired()",
                "RalnevanCallback.OnLoginRequired()"), UnityPlayer.messages);
    }

    @Test
    public void confirmDialogButtonsReachTheListener() throws Exception {
        start();
        final List<String> heard = new ArrayList<String>();
        DialogManager.ConfirmListener listener = new DialogManager.ConfirmListener() {
            public void onOk() { heard.add("ok"); }
            public void onCancel() { heard.add("cancel"); }
        };
        DialogManager.getInstance().showConfirmDialog("t", "m", "Yes", "No", listener);
        // A positive click on the first dialog and a negative click on the second must reach onOk
        // and then onCancel, in that order.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DialogManager.getInstance().showConfirmDialog("t", "m", "Yes", "No", listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets any posted callbacks run before the order is checked.
        idle(10);
        assertEquals(List.of("ok", "cancel"), heard);
    }
}
