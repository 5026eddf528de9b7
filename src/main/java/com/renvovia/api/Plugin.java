package com.renvovia.api;

import org.json.JSONArray;

/**
 * A native service that the page calls through the PluginManager bridge.
 */
public abstract class Plugin {

	public PhonegapActivity ctx;

	/**
	 * Executes the action and returns its result.
	 *
	 * @param action		The action to execute
	 * @param args			The arguments from the page
	 * @param callbackId	The callback id for a later answer
	 * @return				A PluginResult
	 */
	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/**
	 * Identifies if action to be executed returns a value and should be run synchronously.
	 */
	public boolean isSynch(String action) {
		return false;
	}

	public void setContext(PhonegapActivity ctx) {
		this.ctx = ctx;
	}

	/**
	 * Calls the page's success callback.
	 */
	public void success(PluginResult pluginResult, String callbackId) {
		ctx.sendJavascript("PhoneGap.callbackSuccess('" + callbackId + "', " + pluginResult.getJSONString() + ");");
	}

	/**
	 * Calls the page's error callback.
	 */
	public void error(PluginResult pluginResult, String callbackId) {
		ctx.sendJavascript("PhoneGap.callbackError('" + callbackId + "', " + pluginResult.getJSONString() + ");");
	}
}
