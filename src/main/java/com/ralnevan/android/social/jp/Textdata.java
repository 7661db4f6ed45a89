/*
 * Client for JP text-data entries, addressed by group name: fetch several entries, create one,
 * update one or delete one. Each operation registers its callback in CallbackRegistry and builds a
 * JSON request. The request carries that id as "request_id", the namespace "Social.JP.Textdata", a
 * SocialAPIs ordinal and the operation's own arguments, and it is sent as a string through
 * JNIProxy.sendSocialAPIRequest. Nothing is returned. TextdataEntry is the record passed in and
 * out, converted by toJsonObject and setFromJson over the same nine keys.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Textdata {
    private static final String namespace = "Social.JP.Textdata";

    public interface OnGetEntriesComplete {
        void onSuccess(ArrayList<TextdataEntry> arrayList);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnCreateEntryComplete {
        void onSuccess(TextdataEntry textdataEntry);

        void onError(com.ralnevan.android.Error error);
    }

    public interface OnUpdateEntryComplete {
        void onSuccess();

        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Mutable record whose strings start empty and whose status starts at 0, so a fresh entry
     * still serializes every key.
     */
    public static final class TextdataEntry {
        private String entryId = "";
        private String groupName = "";
        private String parentId = "";
        private String writerId = "";
        private String ownerId = "";
        private String data = "";
        private int status = 0;
        private String publish = "";
        private String updated = "";

        public final String getEntryId() {
            return this.entryId;
        }

        public final void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        public final String getGroupName() {
            return this.groupName;
        }

        public final void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public final String getParentId() {
            return this.parentId;
        }

        public final void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public final String getWriterId() {
            return this.writerId;
        }

        public final void setWriterId(String writerId) {
            this.writerId = writerId;
        }

        public final String getOwnerId() {
            return this.ownerId;
        }

        public final void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public final String getData() {
            return this.data;
        }

        public final void setData(String data) {
            this.data = data;
        }

        public final int getStatus() {
            return this.status;
        }

        public final void setStatus(int status) {
            this.status = status;
        }

        public final String getPublish() {
            return this.publish;
        }

        public final void setPublish(String publish) {
            this.publish = publish;
        }

        public final String getUpdated() {
            return this.updated;
        }

        public final void setUpdated(String updated) {
            this.updated = updated;
        }

        /**
         * Same as constructing an empty entry and then calling setFromJson on it.
         */
        public static TextdataEntry createFromJson(JSONObject jsonObject) {
            TextdataEntry entry = new TextdataEntry();
            entry.setFromJson(jsonObject);
            return entry;
        }

        public final void setFromJson(JSONObject jsonObject) {
            // The JSON key is "id" while the field is entryId. Missing keys become "" or 0 and
            // overwrite any earlier values rather than keeping them.
            this.entryId = jsonObject.optString("id");
            this.groupName = jsonObject.optString("groupName");
            this.parentId = jsonObject.optString("parentId");
            this.writerId = jsonObject.optString("writerId");
            this.ownerId = jsonObject.optString("ownerId");
            this.data = jsonObject.optString("data");
            this.status = jsonObject.optInt("status");
            this.publish = jsonObject.optString("publish");
            this.updated = jsonObject.optString("updated");
        }

        public final JSONObject toJsonObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                // Writes the same nine keys setFromJson reads, so serializing and then parsing an
                // entry gives back the same values.
                jsonObject.put("id", getEntryId());
                jsonObject.put("groupName", getGroupName());
                jsonObject.put("parentId", getParentId());
                jsonObject.put("writerId", getWriterId());
                jsonObject.put("ownerId", getOwnerId());
                jsonObject.put("data", getData());
                jsonObject.put("status", getStatus());
                jsonObject.put("publish", getPublish());
                jsonObject.put("updated", getUpdated());
            } catch (JSONException e) {
                // A JSONException leaves a partly filled object, which is still returned.
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    public static void getEntries(String groupName, ArrayList<String> entryIds, OnGetEntriesComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", namespace);
            params.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_GET_ENTRIES.ordinal());
            // entryIds is copied in order into a JSON array, and an empty list sends an empty
            // array. A null list throws inside the try, so the request is only logged, not sent.
            JSONArray jArray = new JSONArray();
            Iterator<String> it = entryIds.iterator();
            while (it.hasNext()) {
                jArray.put(it.next());
            }
            params.put("group_name", groupName);
            params.put("entry_ids", jArray);
            MLog.verbose("JP::Textdata", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("JP::Textdata", "json serialize error:", e);
        }
    }

    public static void createEntry(String groupName, TextdataEntry entry, OnCreateEntryComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", namespace);
            params.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_CREATE_ENTRY.ordinal());
            params.put("group_name", groupName);
            // The whole entry, including its own "id", goes under "entry"; unlike updateEntry, no
            // separate "entry_id" is sent.
            params.put("entry", entry.toJsonObject());
            MLog.verbose("JP::Textdata", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("JP::Textdata", "json serialize error:", e);
        }
    }

    public static void updateEntry(String groupName, String entryId, TextdataEntry entry, OnUpdateEntryComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", namespace);
            params.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_UPDATE_ENTRY.ordinal());
            params.put("group_name", groupName);
            params.put("entry", entry.toJsonObject());
            // entryId is sent next to the entry's own "id" field; the two are not compared here,
            // so both go out as given.
            params.put("entry_id", entryId);
            MLog.verbose("JP::Textdata", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("JP::Textdata", "json serialize error:", e);
        }
    }

    /**
     * Reuses OnUpdateEntryComplete because success carries no data; only group_name and entry_id
     * are sent.
     */
    public static void deleteEntry(String groupName, String entryId, OnUpdateEntryComplete callback) {
        int callbackId = CallbackRegistry.getInstance().push(callback);
        try {
            JSONObject params = new JSONObject();
            params.put("request_id", Integer.toString(callbackId));
            params.put("namespace", namespace);
            params.put("method", JNIProxy.SocialAPIs.JP_TEXTDATA_DELETE_ENTRY.ordinal());
            params.put("group_name", groupName);
            params.put("entry_id", entryId);
            MLog.verbose("JP::Textdata", "sending social api request:" + params.toString());
            JNIProxy.sendSocialAPIRequest(params.toString());
        } catch (Exception e) {
            MLog.errorWithThrowable("JP::Textdata", "json serialize error:", e);
        }
    }
}
