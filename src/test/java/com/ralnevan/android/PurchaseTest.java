/*
 * Tests the in-app purchase flow from request to delivery, with Play's side played by
 * PlayBillingStandIn signatures and a server that the test starts on IAB_API_URL. Purchase data
 * the server has not accepted stays in the RalnevanNativeSdkOrphanedData preferences. So the tests
 * check that it is emptied on success and kept after a refusal, a network error or an unknown
 * answer. The status code at the end of each alert message shows which branch ran.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.host.PlayBillingStandIn;
import com.ralnevan.android.host.PurchaseServerStandIn;
import com.ralnevan.android.jp.PortalPlatform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class PurchaseTest extends SdkFixture {
    private static final String IAB_API_URL = "http://127.0.0.1:18080";
    /**
     * Created only by the tests that need an answering server; null means none is running, and
     * stopServer then skips it.
     */
    private PurchaseServerStandIn server = null;
    private final List<String> completed = new ArrayList<String>();

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    private SharedPreferences orphaned() {
        // Holds the purchase data that the server has not taken yet, keyed by the signed data, as
        // contains(data) checks.
        return app.getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE);
    }

    private void buy(String key) {
        // The Runnable records the key when the platform reports the request complete, so
        // completed shows which requests finished and in what order.
        PlatformManager.getInstance().getPlatform().requestPurchase(key, "coins100", "{}", () -> completed.add(key));
    }

    private String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the click's posted work run before the next assertion.
        idle(10);
    }

    @Test
    public void aPaidPurchaseCompletesAndReachesTheServer() throws Exception {
        server = new PurchaseServerStandIn(IAB_API_URL, "YOUR_APP_ID");
        startLoggedIn("1001");
        buy("key-1");
        idle(10);
        // Nothing completes until billing marks the product paid.
        assertEquals(List.of(), completed);
        billing.markPaid("coins100");
        // One receipt on the server and no orphaned data left mean that the server accepted the
        // purchase.
        await(() -> server.received.size() == 1 && orphaned().getAll().isEmpty());
        assertEquals(List.of("key-1"), completed);
        assertEquals("1001", server.received.get(0).getString("user_id"));
        // The signed data that was sent carries the purchased product's id.
        assertTrue(server.received.get(0).getString("signed_data").contains("\"productId\":\"coins100\""));
    }

    @Test
    public void unsupportedOrUncheckedBillingExplainsItself() throws Exception {
        billing.supported = false;
        startLoggedIn("1001");
        buy("key-1");
        // With billing unsupported, the request shows an explanatory alert, and pressing OK still
        // completes key-1.
        assertTrue(alertMessage().startsWith("この端末ではIn App Billing決済を利用できません"));
        press(AlertDialog.BUTTON_POSITIVE);
        // An unbindable bind action makes the billing check of the next start fail, so key-2 gets
        // the purchase-failed alert.
        shadowOf(app).declareActionUnbindable(com.ralnevan.android.iab.RalnevanBillingService.ACTION_BIND);
        start();
        buy("key-2");
        assertTrue(alertMessage().startsWith("購入できませんでした。"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("key-1", "key-2"), completed);

        // Play can be bound again and the last check is over ten seconds old: the next request
        // kicks a new check, and once it answers, purchases go through.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        billing.supported = true;
        Field lastCheckTime = PortalPlatform.class.getDeclaredField("lastCheckTime");
        lastCheckTime.setAccessible(true);
        // Reflection sets the time to 0, so the test need not wait.
        lastCheckTime.setLong(PlatformManager.getInstance().getPlatform(), 0);
        buy("key-3");
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        buy("key-4");
        // While the dialog from key-3's check is still shown, key-4 does not open another one.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Sends the data as the purchase server would see it from a paid purchase, and waits for the answer's dialog. */
    private String answerTo(String signedData, String signature) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PurchaseController.getInstance().purchaseStateChanged(signedData, signature);
        // Waits for a new, showing dialog that is not a ProgressDialog, so the server's answer is
        // read and not the sending indicator.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        String message = alertMessage();
        press(AlertDialog.BUTTON_POSITIVE);
        // The answer is dismissed with OK before its message is returned, so the next call starts
        // with no dialog waiting.
        return message;
    }

    @Test
    public void processedOrdersAreForgottenRefusalsShownAndForgeriesDropped() throws Exception {
        server = new PurchaseServerStandIn(IAB_API_URL, "YOUR_APP_ID");
        startLoggedIn("1001");
        String data = "{\"orders\":[{\"orderId\":\"o-1\",\"developerPayload\":\"{\\\"key\\\":\\\"k\\\"}\"}]}";
        String empty = "{\"orders\":[]}";
        // The same order sent twice reaches the server both times and leaves nothing orphaned.
        PurchaseController.getInstance().purchaseStateChanged(data, PlayBillingStandIn.sign(data));
        await(() -> server.received.size() == 1 && orphaned().getAll().isEmpty());
        PurchaseController.getInstance().purchaseStateChanged(data, PlayBillingStandIn.sign(data));
        await(() -> server.received.size() == 2 && orphaned().getAll().isEmpty());
        // An empty order list is answered with status 100 at the end of the message, and its data
        // stays orphaned.
        assertTrue(answerTo(empty, PlayBillingStandIn.sign(empty)).endsWith("(100)"));
        assertTrue(orphaned().contains(empty));
        // Cleared so that the forgery check below starts from empty storage.
        orphaned().edit().clear().commit();
        // A bad signature ends with status 103, and its data is not stored.
        assertTrue(answerTo(data, "forged").endsWith("(103)"));
        assertTrue(orphaned().getAll().isEmpty());
    }

    @Test
    public void anUnknownServerAnswerKeepsTheData() throws Exception {
        startLoggedIn("1001");
        // Binds the port that IAB_API_URL names and answers every request with status 7, which the
        // purchase flow does not recognize.
        com.sun.net.httpserver.HttpServer odd = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 18080), 0);
        odd.createContext("/", exchange -> {
            byte[] body = "{\"status\":7}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        try {
            assertTrue(answerTo("{}", "s").endsWith("(7)"));
            // The unrecognized answer keeps the data for a later resend.
            assertTrue(orphaned().contains("{}"));
        } finally {
            odd.stop(0);
        }
    }

    @Test
    public void aNetworkErrorIsRetriedOrCancelled() throws Exception {
        startLoggedIn("1001");
        String data = "{\"orders\":[{\"orderId\":\"o-9\"}]}";
        PurchaseController.getInstance().purchaseStateChanged(data, PlayBillingStandIn.sign(data));
        // No server is running yet, so the send fails and a retry dialog appears.
        await(() -> alertMessage().endsWith("再試行してください。"));
        // The server starts before retry is pressed, so the second attempt goes through.
        server = new PurchaseServerStandIn(IAB_API_URL, "YOUR_APP_ID");
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> server.received.size() == 1 && orphaned().getAll().isEmpty());
        server.close();
        server = null;

        // With the server closed again, this send fails the same way.
        PurchaseController.getInstance().purchaseStateChanged(data, "again");
        await(() -> alertMessage().endsWith("再試行してください。"));
        // Cancelling the retry shows a message that asks the user to press the buy button again,
        // and the data is kept as orphaned.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(alertMessage().endsWith("再度購入ボタンを押して下さい。"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(orphaned().contains(data));
    }

    @Test
    public void orphanedDataIsOfferedAfterLoginAndResentOnOk() throws Exception {
        server = new PurchaseServerStandIn(IAB_API_URL, "YOUR_APP_ID");
        String data = "{\"orders\":[{\"orderId\":\"o-5\"}]}";
        // Data saved before start is offered in a confirmation dialog once the login completes; OK
        // resends it and clears the storage.
        PurchaseController.saveOrphanedData(data, PlayBillingStandIn.sign(data), app);
        start();
        openFromPage("ngcore:///login?user_id=1001&session=s");
        assertEquals("送信確認", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> server.received.size() == 1 && orphaned().getAll().isEmpty());
    }
}
