/*
 * Hosts a JavaScript-enabled WebView, registers five plugins on a PluginManager that the page
 * reaches as "PluginManager", and loads the URL read from the raw properties resource. Plugins
 * call back through the PhonegapActivity methods, which use runOnUiThread so dialogs and loadUrl
 * run on the main thread. mpbHandler, bound to the main looper, drives the progress dialog and a
 * download notification from messages whose codes live in Global; the notification builder is made
 * by the init message and reused by later progress messages, so init must come first.
 */
package com.renvovia;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvovia.api.PhonegapActivity;
import com.renvovia.api.PluginManager;
import com.renvovia.droid092915.R;

import java.util.Properties;

/**
 * The main activity: shows the page named by indexurl in res/raw/local.properties
 * and joins it to the plugins through the PluginManager bridge.
 */
public class DroidGap extends PhonegapActivity {

	private static final int DownloadNotificationId = 1;// 下载通知

	public WebView appView;
	public DatePickerDialog mDatePickerDialog;
	public AlertDialog mProgressBarAlertDialog;
	public ProgressBar mProgressBar;
	public TextView mpbnumber;
	public AlertDialog.Builder mTimePickerBuilder;
	public TimePicker mTimePicker;
	private ProgressDialog spinnerDialog;
	private Notification.Builder mNotificationBuilder;

	// 进度条与下载通知，消息见Global
	public Handler mpbHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Fetched for every message, including ones that never notify.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			switch (msg.what) {
			case Global.ProgressBarClose:
				mProgressBarAlertDialog.dismiss();
				break;
			case Global.ProgressBarMessage:
			case Global.ProgressBarMax:
				// msg.obj must be an Integer; the same value fills the bar and the label, so 42
				// shows as "42%".
				mProgressBar.setProgress((Integer) msg.obj);
				mpbnumber.setText(msg.obj + "%");
				break;
			case Global.ProgressBarNotificationInit:
				// Kept in a field so ProgressBarNotificationMessage can update it; a maximum of
				// 100 makes each value a percentage.
				mNotificationBuilder = new Notification.Builder(DroidGap.this)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle("正在下载：")
						.setProgress(100, 0, false);
				// Reusing one id makes each later notify replace this notification rather than add
				// another.
				nm.notify(DownloadNotificationId, mNotificationBuilder.build());
				break;
			case Global.ProgressBarNotificationClose:
				nm.cancel(DownloadNotificationId);
				// Guarded because the close can come when no dialog was made or it is already
				// gone.
				if (mProgressBarAlertDialog != null && mProgressBarAlertDialog.isShowing()) {
					mProgressBarAlertDialog.dismiss();
				}
				break;
			case Global.ProgressBarNotificationMessage:
				// Needs the builder made by ProgressBarNotificationInit; 30 fills the bar to 30 of
				// 100.
				mNotificationBuilder.setProgress(100, (Integer) msg.obj, false);
				nm.notify(DownloadNotificationId, mNotificationBuilder.build());
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		// Without scripts the page could not call the bridge at all.
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);

		PluginManager pluginManager = new PluginManager(this);
		pluginManager.addService(new Device());
		pluginManager.addService(new DatePickerHandler());
		pluginManager.addService(new TimePickerHandler());
		pluginManager.addService(new ProgressBarHandler());
		pluginManager.addService(new ProgressDialogHandler());
		// The page calls exec on this name.
		appView.addJavascriptInterface(pluginManager, "PluginManager");

		Properties pro = new Properties();
		try {
			// If loading fails the error is dropped, the properties stay empty and the URL passed
			// below is null.
			pro.load(getResources().openRawResource(R.raw.local));
		} catch (Exception e) {
		}
		appView.loadUrl(pro.getProperty("indexurl"));
	}

	@Override
	public void showProgressDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				spinnerDialog = ProgressDialog.show(DroidGap.this, title, message, true);
			}
		});
	}

	@Override
	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The null check makes a dismiss with nothing shown, or a repeated dismiss, do
				// nothing.
				if (spinnerDialog != null) {
					spinnerDialog.dismiss();
					spinnerDialog = null;
				}
			}
		});
	}

	@Override
	public void sendJavascript(final String statement) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A javascript: URL runs the statement in the current page; Plugin.success and
				// Plugin.error reach the page's callbacks this way.
				appView.loadUrl("javascript:" + statement);
			}
		});
	}
}
