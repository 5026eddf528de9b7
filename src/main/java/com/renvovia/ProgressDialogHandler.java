/*
 * Plugin that shows or dismisses the activity's loading dialog. showLoadingProgressDialog passes
 * args[0] and args[1] to ctx.showProgressDialog, and dismissLoadingProgressDialog calls
 * ctx.dismissProgressDialog. Any other action is ignored. Every action returns OK with an empty
 * string unless an exception is thrown.
 */
package com.renvovia;

import android.util.Log;

import com.renvovia.api.PhonegapActivity;
import com.renvovia.api.Plugin;
import com.renvovia.api.PluginResult;

import org.json.JSONArray;

public class ProgressDialogHandler extends Plugin {

	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult result = null;
		PluginResult.Status status = PluginResult.Status.OK;
		String mresult = "";

		Log.d("...ProgressDialogHandler.execute", "b try");
		try {
			if (action.equals("showLoadingProgressDialog")) {//show a loading page(like a progress dialog)
				Log.d("...ProgressDialogHandler.showLoadingProgressDialog", "show");
				ctx.showProgressDialog(args.getString(0),args.getString(1));
			}
			else if (action.equals("dismissLoadingProgressDialog")) {
				ctx.dismissProgressDialog();
			}

			result = new PluginResult(status, mresult);
		} catch (Exception e) {
			// Reached when args lacks index 0 or 1, or when the context call throws; the script
			// then gets JSON_EXCEPTION.
			Log.d("...ProgressDialogHandler.execute", e.getMessage());
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}

		return result;
	}

	@Override
	public void setContext(PhonegapActivity ctx) {
		super.setContext(ctx);
	}
	
	
}
