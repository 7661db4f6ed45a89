/*
 * Stand-in for Google Play's in-app billing service, version 2. It answers the billing-supported
 * check; every purchase stays unpaid until a test's own call marks it paid, and then it
 * broadcasts PURCHASE_STATE_CHANGED with signed purchase data, as Play would.
 */
package com.ralnevan.android.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.iab.IMarketBillingService;
import com.ralnevan.android.iab.RalnevanBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

public final class PlayBillingStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static KeyPair keys = null;

    private final Application application;
    private final List<Bundle> pendingPurchases = new ArrayList<Bundle>();
    private int lastOrder = 0;
    public boolean supported = true;

    private PlayBillingStandIn(Application application) {
        this.application = application;
    }

    /** Binding the market's billing service gives this stand-in. */
    public static PlayBillingStandIn install(Application application) {
        PlayBillingStandIn standIn = new PlayBillingStandIn(application);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), standIn);
        return standIn;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")) && this.supported) {
            this.pendingPurchases.add(request);
            // Play also returns a PURCHASE_INTENT PendingIntent for REQUEST_PURCHASE, which the
            // app starts to show checkout; this stub returns only REQUEST_ID and RESPONSE_CODE.
            response.putLong("REQUEST_ID", this.pendingPurchases.size());
        }
        response.putInt("RESPONSE_CODE", this.supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
        return response;
    }

    /** The test's own call: the product's purchases pending now are paid; later requests are not. */
    public void markPaid(String productId) {
        for (Iterator<Bundle> it = this.pendingPurchases.iterator(); it.hasNext(); ) {
            Bundle request = it.next();
            if (productId.equals(request.getString("ITEM_ID"))) {
                it.remove();
                String signedData = signedData(request);
                // Play first broadcasts IN_APP_NOTIFY and sends PURCHASE_STATE_CHANGED only after
                // the app asks with GET_PURCHASE_INFORMATION and its own nonce; this stub
                // broadcasts the signed data at once, with its order counter as the nonce and no
                // notificationId.
                this.application.sendBroadcast(new Intent(RalnevanBillingService.ACTION_PURCHASE_STATE_CHANGED)
                        .putExtra(RalnevanBillingService.EXTRA_SIGNED_DATA, signedData)
                        .putExtra(RalnevanBillingService.EXTRA_SIGNATURE, sign(signedData)));
            }
        }
    }

    private String signedData(Bundle request) {
        try {
            JSONObject order = new JSONObject()
                    .put("orderId", "order-" + (++this.lastOrder))
                    .put("packageName", request.getString("PACKAGE_NAME"))
                    .put("productId", request.getString("ITEM_ID"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
            return new JSONObject().put("nonce", this.lastOrder).put("orders", new JSONArray().put(order)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyPair keys() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    /** The signature of the data, as the stand-in signs it (SHA1withRSA, Base64). */
    public static String sign(String signedData) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(signedData.getBytes("UTF-8"));
            return java.util.Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verify(String signedData, String signatureText) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(keys().getPublic());
            signature.update(signedData.getBytes("UTF-8"));
            return signature.verify(java.util.Base64.getDecoder().decode(signatureText));
        } catch (Exception e) {
            return false;
        }
    }
}
