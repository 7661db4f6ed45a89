/*
 * Wraps one score entry's JSON and reads its user id, value, display value and rank under
 * Leaderboard.Field keys, with empty strings or 0 for missing keys.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * One user's score on a leaderboard, with its rank.
 */
public class LeaderboardTopScore {
    private final JSONObject json;

    public LeaderboardTopScore(JSONObject json) {
        this.json = json;
    }

    public final String getUserId() { return this.json.optString(Leaderboard.Field.USER_ID.getKey()); }
    /**
     * Passing 0 makes a missing value read as 0 instead of optDouble's NaN.
     */
    public final double getValue() { return this.json.optDouble(Leaderboard.Field.VALUE.getKey(), 0); }
    public final String getDisplayValue() { return this.json.optString(Leaderboard.Field.DISPLAY_VALUE.getKey()); }
    public final int getRank() { return this.json.optInt(Leaderboard.Field.RANK.getKey()); }
}
