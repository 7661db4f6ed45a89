package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which part of a list to fetch: count items from start (1 is the first).
 */
public class PagingOption {
    public int start = 0;
    public int count = 10;

    public PagingOption() {
    }

    public PagingOption(int start, int count) {
        this.start = start;
        this.count = count;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start", this.start);
        json.put("count", this.count);
        return json;
    }
}
