/*
 * Sends a request to open a JP document through JNIProxy.sendSocialAPIRequest. It uses the same
 * request_id, namespace and method JSON shape as the common services, under the fixed namespace
 * "Social.JP.Service".
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public final class Service {
    private static final String namespace = "Social.JP.Service";

    public enum DocumentType {
        LEGAL,
        AGREEMENT,
        CONTACT
    }

    public interface OnDialogComplete {
        void onDismiss();
    }

    public static void openDocument(DocumentType type, OnDialogComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", namespace);
            params.put("method", JNIProxy.SocialAPIs.JP_SERVICE_OPEN_DOCUMENT.ordinal());
            // Sent as an ordinal: LEGAL 0, AGREEMENT 1, CONTACT 2, so reordering or inserting
            // constants changes the value. A null type throws inside the try and is only logged.
            params.put("document_type", type.ordinal());
            MLog.verbose("JP::Service", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("JP::Service", "json serialize error:", e);
        }
    }
}
