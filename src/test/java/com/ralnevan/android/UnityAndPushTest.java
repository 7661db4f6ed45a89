/*
 * Checks what reaches Unity and the push listener. Login events and dialog dismissals become
 * RalnevanCallback messages collected in UnityPlayer.messages. C2DM broadcasts either go to a
 * listener set through RemoteNotification, or become notifications whose content intent, when
 * delivered back to the activity, forwards the payload to Unity. Tests clear UnityPlayer.messages
 * just before the step under test, so messages from startup or sign-in aren't counted.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.unity3d.UnityProxy;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnityAndPushTest extends SdkFixture {
    /**
     * Expected JSON for the payload built from c2dmMessage(), with keys in the order message,
     * collapseKey, extras.
     */
    private static final String PAYLOAD = "{\"message\":\"Your turn\",\"collapseKey\":\"turn\",\"extras\":{\"game\":\"7\"}}";

    private static final String ERROR_500 = "RalnevanCallback.OnLoginError({\"code\":500,\"description\":\"Error.  Request timeout.\"})";

    /**
     * A C2DM receive broadcast carrying the three extras a push payload is read from; extras holds
     * its own JSON text.
     */
    private static Intent c2dmMessage() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.ralnevan.android")
                .putExtra("message", "Your turn").putExtra("collapseKey", "turn").putExtra("extras", "{\"game\":\"7\"}");
    }

    @Test
    public void unityHearsEachLoginEventThroughItsOwnListener() {
        start();
        UnityProxy.addPlatformListener();
        idle(10);
        UnityPlayer.messages.clear();
        // Each login outcome is expected twice in a row in the message list: cancel, then the 500
        // timeout after ten idle seconds, then login required, then completion for user 1002.
        loginDialog().cancel();
        idle(10);
        Ralnevan.showLoginDialog();
        idle(10000);
        Ralnevan.checkLoginStatus();
        openFromPage("ngcore:///login?user_id=1002&session=s");
        assertEquals(List.of("RalnevanCallback.OnLoginCancel()", "RalnevanCallback.OnLoginCancel()",
                ERROR_500, ERROR_500,
                "RalnevanCallback.OnLoginRequired()", "RalnevanCallback.OnLoginRequired()",
                "RalnevanCallback.OnLoginComplete(1002)", "RalnevanCallback.OnLoginComplete(1002)"), UnityPlayer.messages);
    }

    @Test
    public void documentsAndTheUserProfileReportTheirDismissalToUnity() {
        startLoggedIn("1001");
        UnityPlayer.messages.clear();
        // Each of the three documents reports its dismissal; the profile's report comes only after
        // the negative button of its prompt is clicked.
        UnityProxy.openAgreement();
        UnityProxy.openContact();
        UnityProxy.openLegal();
        UnityProxy.openUserProfile("1002");
        idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(List.of("RalnevanCallback.OnDialogComplete(openDocument.onDismiss())",
                "RalnevanCallback.OnDialogComplete(openDocument.onDismiss())",
                "RalnevanCallback.OnDialogComplete(openDocument.onDismiss())",
                "RalnevanCallback.OnDialogComplete(openUserProfile.onDismiss()::onSuccess)"), UnityPlayer.messages);
    }

    @Test
    public void aReceivedMessageGoesToTheListener() {
        start();
        final List<String> heard = new ArrayList<String>();
        // With a listener set, the broadcast goes only to it, and it extracts the message itself.
        RemoteNotification.setListener((context, intent) ->
                heard.add(RemoteNotification.extractPayloadFromIntent(intent).getMessage()));
        app.sendBroadcast(c2dmMessage());
        idle(10);
        assertEquals(List.of("Your turn"), heard);
    }

    @Test
    public void withoutListenerTheMessageIsPostedAndOpeningItReachesUnity() throws Exception {
        start();
        app.sendBroadcast(c2dmMessage());
        // A different collapseKey gives a second notification instead of replacing the first.
        app.sendBroadcast(c2dmMessage().putExtra("message", "Raid starts").putExtra("collapseKey", "raid"));
        idle(10);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        // The notification id is the collapseKey's hashCode, here of "turn".
        Notification posted = shadowOf(manager).getNotification("turn".hashCode());
        assertEquals("Your turn", shadowOf(posted).getContentText());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        UnityPlayer.messages.clear();
        // Delivering the saved content intent to the activity forwards the full payload to Unity.
        controller.newIntent(open);
        assertEquals(List.of("RalnevanCallback.OnRemoteNotification(" + PAYLOAD + ")"), UnityPlayer.messages);
        // An intent without a payload adds nothing, so the count stays at one.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void thePayloadIsReadFromTheMessageExtras() {
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(c2dmMessage());
        assertEquals(PAYLOAD, payload.toJsonObject().toString());
        // An intent without the push extras yields null.
        assertNull(RemoteNotification.extractPayloadFromIntent(new Intent()));
    }
}
