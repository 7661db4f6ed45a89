package com.ralnevan.android.social;

import org.json.JSONObject;

/**
 * Which part of a list came back: count items from start, of total.
 */
public class PagingResult {
    private final int start;
    private final int count;
    private final int total;

    public PagingResult(JSONObject json) {
        this.start = json.optInt("start");
        this.count = json.optInt("count");
        this.total = json.optInt("total");
    }

    public final int getStart() { return this.start; }
    public final int getCount() { return this.count; }
    public final int getTotal() { return this.total; }
}
