/*
 * Packs a plugin's status and message into the JSON string that the bridge returns or hands to the
 * page's callbacks. Each constructor stores the message already serialized, so getJSONString
 * splices it in unchanged.
 */
package com.renvovia.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of a plugin's action, as it reaches the page:
 * {"status":..,"message":..,"keepCallback":..}
 */
public class PluginResult {

	public enum Status {
		/**
		 * Status goes out as its ordinal, so this order sets the codes 0 to 3 the page sees.
		 */
		NO_RESULT, OK, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;// 已是JSON形式
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		// With no message the status name is used, so ERROR yields the string "ERROR".
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, JSONArray message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, boolean message) {
		this.status = status;
		this.message = String.valueOf(message);
	}

	public void setKeepCallback(boolean keepCallback) {
		// With NO_RESULT, true tells PluginManager to send nothing, leaving the plugin to answer
		// later.
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public String getJSONString() {
		// new PluginResult(Status.OK, "hi") yields
		// {"status":1,"message":"hi","keepCallback":false}.
		return "{\"status\":" + status.ordinal() + ",\"message\":" + message
				+ ",\"keepCallback\":" + keepCallback + "}";
	}
}
