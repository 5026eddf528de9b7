/*
 * Plugin that starts file downloads from script calls, either behind a modal progress dialog or
 * without one. execute picks the action, checks the arguments and starts a DownloadFileThread. It
 * returns NO_RESULT with keepCallback so the script callback stays open for later results. The
 * dialog variants build an AlertDialog with the progressbar layout on the UI thread and store it
 * in the activity's fields. They then send an initial ProgressBarMessage to the activity's
 * mpbHandler before the thread starts. The callbackId field is shared state: each execute call
 * overwrites it, and fail and each new thread read the current value.
 */
package com.renvovia;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovia.api.Plugin;
import com.renvovia.api.PluginResult;
import com.renvovia.droid092915.R;

import java.util.HashMap;

import org.json.JSONArray;

public class ProgressBarHandler extends Plugin {

	/**
	 * Set by every execute call before any action runs; fail and every DownloadFileThread created
	 * afterwards use whatever value it holds at that moment.
	 */
	public String callbackId;

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		PluginResult mPlugin = null;
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		this.callbackId = callbackId;// 回调

		try {
			// args[0] is the URL and args[1] the target file name; a missing index makes getString
			// throw, which ends in the ERROR result below.
			if (action.equals("downloadWithProgressBar")) {
				downloadWithProgressBar(args.getString(0), args.getString(1));
				mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);// 设置回调
			} else if (action.equals("downloadBatch")) {
				// Empty args give an empty map and a rejected name gives null; both answer at once
				// with JSON_EXCEPTION and close the callback.
				HashMap<String, String> mhash = getUrlFileHash(args);
				if (mhash == null || mhash.size() == 0) {
					mPlugin = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
					mPlugin.setKeepCallback(false);
				} else {
					downloadBatch(mhash);
					mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
					mPlugin.setKeepCallback(true);// 设置回调
				}
			} else if (action.equals("downloadBatchInNotification")) {
				HashMap<String, String> mhash = getUrlFileHash(args);
				if (mhash == null || mhash.size() == 0) {
					mPlugin = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
					mPlugin.setKeepCallback(false);
				} else {
					downloadBatchInNotification(mhash);
					mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
					mPlugin.setKeepCallback(true);// 设置回调
				}

			} else if (action.equals("downloadInNotification")) {
				HashMap<String, String> mhash = getUrlFileHash(args);
				if (mhash == null || mhash.size() == 0) {
					mPlugin = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
					mPlugin.setKeepCallback(false);
				} else {
					downloadInNotification(mhash);
					mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
					mPlugin.setKeepCallback(true);// 设置回调
				}
			} else {
				// Unknown actions get OK with an empty string and no kept callback.
				mPlugin = new PluginResult(status, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPlugin = new PluginResult(PluginResult.Status.ERROR);
		}
		return mPlugin;
	}

	private HashMap<String, String> getUrlFileHash(JSONArray args) {
		HashMap<String, String> mhash = new HashMap<String, String>();
		HashMap<String, String> map = null;
		try {
			for (int i = 0; i < args.length(); i++) {
				String url = args.getString(i);
				String file = url.substring(url.lastIndexOf("/") + 1);
				if (!isRelativeFileName(file)) {
					return map;
				}
				mhash.put(url, file);
			}
		} catch (Exception e) {
			return map;
		}
		return mhash;
	}

	/**
	 * Accepts only non-empty names that start with neither slash nor backslash and contain no ".."
	 * segment. For example "a/../b" fails while "a..b" passes.
	 */
	private static boolean isRelativeFileName(String name) {
		if (name == null || name.length() == 0 || name.startsWith("/")
				|| name.startsWith("\\")) {
			return false;
		}
		// The pattern is a character class of '/' and '\', so segments are split on either
		// separator.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	public void downloadWithProgressBar(String urlStr, String fileName) {
		final DroidGap me = (DroidGap) this.ctx;
		// The name is checked before any dialog is built, so a rejected name sends only an ERROR
		// to the callback.
		if (!isRelativeFileName(fileName)) {
			fail("error");
			return;
		}
		try {
			// The dialog, bar and number view replace any earlier ones held in the activity's
			// fields.
			me.runOnUiThread(new Runnable() {
				public void run() {
					me.mProgressBarAlertDialog = new AlertDialog.Builder(me)
							.create();
					me.mProgressBarAlertDialog.setTitle("正在下载："); // 设置AlertDialog的标题
					LayoutInflater inflater = (LayoutInflater) me
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 通过一个LayOutInflater对象
					View layout = inflater.inflate(R.layout.progressbar, null);// 自定义view
					me.mProgressBar = (ProgressBar) layout
							.findViewById(R.id.progressbarID);
					me.mpbnumber = (TextView) layout
							.findViewById(R.id.pbnumber);
					// 将自定义的layout设置为AlertDialog的显示View
					me.mProgressBarAlertDialog.setView(layout);
					me.mProgressBarAlertDialog.show();
				}
			});
		} catch (Exception e) {
			Log.d("err", e.toString());
			fail("error");
			return;
		}
		// Sends ProgressBarMessage with obj 0 to the activity's handler before the download thread
		// is started.
		Message msg = me.mpbHandler.obtainMessage();
		msg.what = Global.ProgressBarMessage;
		msg.obj = 0;

		me.mpbHandler.sendMessage(msg);

		// The thread receives this plugin and the current callbackId, so it reports to the same
		// script callback.
		DownloadFileThread downloadThread = new DownloadFileThread(me, urlStr,
				fileName, this, this.callbackId);

		downloadThread.start();// 调用自己定义的线程
	}
	
	/**
	 * Uses the same dialog set-up as downloadWithProgressBar, but the thread gets the whole
	 * URL-to-name map. The names were already checked in getUrlFileHash.
	 */
	public void downloadBatch(HashMap<String, String> mhash) {
		final DroidGap me = (DroidGap) this.ctx;
		try {
			me.runOnUiThread(new Runnable() {
				public void run() {
					me.mProgressBarAlertDialog = new AlertDialog.Builder(me)
							.create();
					me.mProgressBarAlertDialog.setTitle("正在下载："); // 设置AlertDialog的标题
					LayoutInflater inflater = (LayoutInflater) me
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 通过一个LayOutInflater对象
					View layout = inflater.inflate(R.layout.progressbar, null);// 自定义view
					me.mProgressBar = (ProgressBar) layout
							.findViewById(R.id.progressbarID);
					me.mpbnumber = (TextView) layout
							.findViewById(R.id.pbnumber);
					// 将自定义的layout设置为AlertDialog的显示View
					me.mProgressBarAlertDialog.setView(layout);
					me.mProgressBarAlertDialog.show();
				}
			});
		} catch (Exception e) {
			Log.d("err", e.toString());
			fail("error");
			return;
		}
		Message msg = me.mpbHandler.obtainMessage();
		msg.what = Global.ProgressBarMessage;
		msg.obj = 0;

		me.mpbHandler.sendMessage(msg);

		DownloadFileThread downloadThread;
		downloadThread = new DownloadFileThread(me, mhash, this, this.callbackId);

		downloadThread.start();// 调用自己定义的线程
	}
	
	/**
	 * Shows no dialog and sends no initial message. It passes the flags true, true to the thread,
	 * while downloadInNotification differs only in passing false as the last flag.
	 */
	public void downloadBatchInNotification(HashMap<String, String> mhash) {
		final DroidGap me = (DroidGap) this.ctx;
		
		DownloadFileThread downloadThread =  new DownloadFileThread(me, mhash, this, this.callbackId, true, true);

		downloadThread.start();// 调用自己定义的线程
	}

	public void downloadInNotification(HashMap<String, String> mhash) {
		final DroidGap me = (DroidGap) this.ctx;
		
		DownloadFileThread downloadThread =  new DownloadFileThread(me, mhash, this, this.callbackId, true, false);

		downloadThread.start();// 调用自己定义的线程
	}

	/**
	 * Sends ERROR with the given text to the currently stored callbackId, closing that callback.
	 */
	public void fail(String err) {
		this.error(new PluginResult(PluginResult.Status.ERROR, err),
				this.callbackId);
	}

	/**
	 * Returns true only for "showProgressBar"; every download action is reported as not
	 * synchronous.
	 */
	@Override
	public boolean isSynch(String action) {
		if (action.equals("showProgressBar")) {
			return true;
		}
		return false;
	}
}
