/*
 * A mutable pair of a code and a description, defaulting to 0 and an empty string, which toJson
 * writes as an object with the keys code and description.
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error code with its description, as the listeners and the social callbacks receive it.
 */
public class Error {
	private int code = 0;
	private String description = "";

	public Error() {
	}

	public Error(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("code", this.code);
		// A null description, possible through the setters, makes put drop the key.
		json.put("description", this.description);
		return json;
	}
}
