/*
 * Wraps a leaderboard's JSON object and reads each property on demand under the key that
 * Leaderboard.Field gives for it. A missing key falls back to the opt defaults: an empty string, 0
 * or false.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * A leaderboard as the Social network service describes it, under the keys of Leaderboard.Field.
 */
public class LeaderboardResponse {
    /**
     * Each getter reads from this object on every call; nothing is parsed at construction.
     */
    private final JSONObject json;

    public LeaderboardResponse(JSONObject json) {
        this.json = json;
    }

    public final String getId() { return this.json.optString(Leaderboard.Field.ID.getKey()); }
    public final String getAppId() { return this.json.optString(Leaderboard.Field.APP_ID.getKey()); }
    public final String getTitle() { return this.json.optString(Leaderboard.Field.TITLE.getKey()); }
    public final String getScoreFormat() { return this.json.optString(Leaderboard.Field.FORMAT.getKey()); }
    /**
     * optInt turns a numeric string such as "2" into 2, and gives 0 when the key is absent or is
     * not a number.
     */
    public final int getScorePrecision() { return this.json.optInt(Leaderboard.Field.PRECISION.getKey()); }
    public final String getIconUrl() { return this.json.optString(Leaderboard.Field.ICON_URL.getKey()); }
    public final boolean isAllowLowerScore() { return this.json.optBoolean(Leaderboard.Field.ALLOW_LOWER_SCORE.getKey()); }
    public final boolean isReverse() { return this.json.optBoolean(Leaderboard.Field.REVERSE.getKey()); }
    /**
     * The explicit 0 replaces optDouble's NaN default, so a missing or non-numeric default score
     * reads as 0.
     */
    public final double getDefaultScore() { return this.json.optDouble(Leaderboard.Field.DEFAULT_SCORE.getKey(), 0); }
    public final boolean isArchived() { return this.json.optBoolean(Leaderboard.Field.ARCHIVED.getKey()); }
    public final String getPublished() { return this.json.optString(Leaderboard.Field.PUBLISHED.getKey()); }
    public final String getUpdated() { return this.json.optString(Leaderboard.Field.UPDATED.getKey()); }
}
