/*
 * Stand-in for the game's purchase API server: POST /_api_currency_purchase on the address of the
 * shipped settings' IAB API URL. It answers {"status":0} for a new order, 200 for an order it has
 * already processed, 103 when the signature does not match the data as PlayBillingStandIn signs it,
 * and 100 for data it refuses (no orders, an unknown app id).
 */
package com.ralnevan.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final String appId;
    private final Set<String> processedOrders = new HashSet<String>();
    /** Each request body received, in order. */
    public final List<JSONObject> received = new ArrayList<JSONObject>();

    public PurchaseServerStandIn(String iabApiUrl, String appId) throws Exception {
        this.appId = appId;
        URI uri = URI.create(iabApiUrl);
        this.server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        this.server.createContext("/_api_currency_purchase", this::handle);
        this.server.start();
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            this.received.add(request);
            byte[] body = new JSONObject().put("status", status(request)).toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private int status(JSONObject request) {
        String signedData = request.optString("signed_data");
        if (!PlayBillingStandIn.verify(signedData, request.optString("signature"))) {
            return 103;
        }
        JSONArray orders;
        try {
            orders = new JSONObject(signedData).getJSONArray("orders");
        } catch (Exception e) {
            return 100;
        }
        if (orders.length() == 0 || !this.appId.equals(request.optString("app_id"))) {
            return 100;
        }
        boolean known = true;
        for (int i = 0; i < orders.length(); i++) {
            known &= !this.processedOrders.add(orders.optJSONObject(i).optString("orderId"));
        }
        return known ? 200 : 0;
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
