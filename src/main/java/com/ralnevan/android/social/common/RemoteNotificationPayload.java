/*
 * Holds the fields of one remote notification, which are a message, collapse key, style, sound,
 * icon URL and string extras, and converts them to and from a JSONObject. Every string field
 * starts empty and the extras start as an empty Hashtable. toJsonObject treats an empty string as
 * not set. fromJsonObject reads with optString, so absent keys come back as empty strings.
 * RemoteNotification.send serializes a payload through toJsonObject.
 */
package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationPayload {
    private String message = "";
    private String collapseKey = "";
    private String style = "";
    private String sound = "";
    private String iconUrl = "";
    /**
     * Hashtable throws NullPointerException on a null key or value, and setExtras can swap in any
     * other Map.
     */
    private Map<String, String> extras = new Hashtable<String, String>();

    public RemoteNotificationPayload() {
    }

    public RemoteNotificationPayload(String message) {
        this.message = message;
    }

    public RemoteNotificationPayload(JSONObject jsonObject) {
        fromJsonObject(jsonObject);
    }

    public void fromJsonObject(JSONObject jsonObject) {
        // optString yields "" for an absent key, so each missing field overwrites an earlier value
        // with an empty string instead of keeping it.
        this.message = jsonObject.optString("message");
        this.collapseKey = jsonObject.optString("collapseKey");
        this.style = jsonObject.optString("style");
        this.sound = jsonObject.optString("sound");
        this.iconUrl = jsonObject.optString("iconUrl");
        try {
            // The extras are added to the existing map without clearing it. Calling fromJsonObject
            // twice merges the keys, and the later value wins for a duplicate key.
            JSONObject jsonExtraObj = jsonObject.optJSONObject("extras");
            if (jsonExtraObj != null) {
                Iterator<String> extrasKeys = jsonExtraObj.keys();
                while (extrasKeys.hasNext()) {
                    String key = extrasKeys.next();
                    // Keys come from keys(), so every lookup has a mapping; getString coerces
                    // non-string values such as numbers to their string form.
                    this.extras.put(key, jsonExtraObj.getString(key));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, keeps the extras already copied, and is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Only "message" is always written. The other keys appear only when non-empty, so collapseKey,
     * iconUrl, sound and style must not be set to null, because length() is called on them.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", this.message);
            if (this.collapseKey.length() > 0) {
                jsonObject.put("collapseKey", this.collapseKey);
            }
            if (this.iconUrl.length() > 0) {
                jsonObject.put("iconUrl", this.iconUrl);
            }
            if (this.sound.length() > 0) {
                jsonObject.put("sound", this.sound);
            }
            if (this.style.length() > 0) {
                jsonObject.put("style", this.style);
            } else if (this.style.length() == 0 && this.iconUrl.length() > 0) {
                jsonObject.put("style", "normal");
            }
            // An empty map produces no "extras" key. Entries are copied in the map's key-set
            // order.
            if (this.extras.size() > 0) {
                String key;
                JSONObject jsonExtras = new JSONObject();
                Iterator<String> it = this.extras.keySet().iterator();
                while (it.hasNext()) {
                    key = it.next();
                    jsonExtras.put(key, this.extras.get(key));
                }
                jsonObject.put("extras", jsonExtras);
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getMessage() {
        return this.message;
    }

    public String getCollapseKey() {
        return this.collapseKey;
    }

    public String getStyle() {
        return this.style;
    }

    public String getSound() {
        return this.sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller show up in the next
     * toJsonObject.
     */
    public Map<String, String> getExtras() {
        return this.extras;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Replaces the reference; a null map makes toJsonObject and toString throw
     * NullPointerException, since neither checks it.
     */
    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        // Formats the extras as {k1:v1,k2:v2}, with a comma only between entries; sound is not
        // part of this string.
        StringBuffer extrasSB = new StringBuffer();
        extrasSB.append("{");
        Iterator<String> extrasIt = this.extras.keySet().iterator();
        while (extrasIt.hasNext()) {
            String key = extrasIt.next();
            extrasSB.append(key + ":" + this.extras.get(key));
            if (extrasIt.hasNext()) {
                extrasSB.append(",");
            }
        }
        extrasSB.append("}");
        return "RemoteNotificationPayload message[" + this.message + "] collapseKey[" + this.collapseKey + "] style[" + this.style + "] iconUrl[" + this.iconUrl + "] extras[" + extrasSB.toString() + "]";
    }
}
