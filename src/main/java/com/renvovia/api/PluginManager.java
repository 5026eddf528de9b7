package com.renvovia.api;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bridge that the page calls as PluginManager.exec(service, action, callbackId, args, async).
 */
public class PluginManager {

	private final HashMap<String, Plugin> services = new HashMap<String, Plugin>();
	private final PhonegapActivity ctx;

	public PluginManager(PhonegapActivity ctx) {
		this.ctx = ctx;
	}

	/**
	 * Registers a plugin under its class's simple name.
	 */
	public void addService(Plugin plugin) {
		plugin.setContext(ctx);
		services.put(plugin.getClass().getSimpleName(), plugin);
	}

	/**
	 * Calls a plugin's action. An async action that isn't synchronous runs on its own thread
	 * and answers through the page's callbacks; the others answer in the returned string.
	 */
	@JavascriptInterface
	public String exec(String service, final String action, final String callbackId, String args, boolean async) {
		final Plugin plugin = services.get(service);
		if (plugin == null) {
			return new PluginResult(PluginResult.Status.ERROR, "no service " + service).getJSONString();
		}
		final JSONArray jsonArgs;
		try {
			jsonArgs = new JSONArray(args);
		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION).getJSONString();
		}
		if (async && !plugin.isSynch(action)) {
			new Thread(new Runnable() {
				public void run() {
					PluginResult cr = plugin.execute(action, jsonArgs, callbackId);
					PluginResult.Status status = cr.getStatus();
					if (status == PluginResult.Status.NO_RESULT && cr.getKeepCallback()) {
						return;// 插件稍后自己回调
					}
					if (status == PluginResult.Status.OK || status == PluginResult.Status.NO_RESULT) {
						plugin.success(cr, callbackId);
					} else {
						plugin.error(cr, callbackId);
					}
				}
			}).start();
			return "";
		}
		return plugin.execute(action, jsonArgs, callbackId).getJSONString();
	}
}
