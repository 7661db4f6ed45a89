package com.ralnevan.android.social;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user of the Social network service, with the fields that the request asked for.
 */
public class User {
    /**
     * Fields accepted by the fields parameter of the Social.Common.People apis. Each key is the
     * exact JSON field name sent in "fields".
     */
    public enum Field {
        ID ("id"),
        NICKNAME ("nickname"),
        HAS_APP ("hasApp"),
        THUMBNAIL_URL ("thumbnailUrl"),
        ABOUT_ME ("aboutMe");

        private Field (String key) {
            this.key = key;
        }

        private String key;
        public final String getKey() { return this.key; }
    };

    /**
     * Converts the requested fields to their keys; null asks for every field.
     */
    public static JSONArray fieldsToJsonArray(Field[] fields) {
        JSONArray jsonFields = new JSONArray();
        if (null == fields) {
            fields = Field.values();
        }
        for (Field f : fields) {
            jsonFields.put(f.getKey());
        }
        return jsonFields;
    }

    private final JSONObject json;

    public User(JSONObject json) {
        this.json = json;
    }

    public final String getId() { return this.json.optString("id"); }
    public final String getNickname() { return this.json.optString("nickname"); }
    public final boolean getHasApp() { return this.json.optBoolean("hasApp"); }
    public final String getThumbnailUrl() { return this.json.optString("thumbnailUrl"); }
    public final String getAboutMe() { return this.json.optString("aboutMe"); }
}
