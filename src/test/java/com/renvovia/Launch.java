package com.renvovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;

import com.renvovia.api.PluginManager;
import com.renvovia.stubs.SmsService;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The start: Robolectric stands for Android and launches DroidGap, then the calls of
 * -Dcalls='[["Device","getDeviceInfo",[]], …]' go through the PluginManager bridge
 * with async true, as the page makes them. Prints what the page would get and see.
 * mvn test -Dtest=Launch -Dcalls='…'
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	private DroidGap droidGap;
	private final HashSet<String> answered = new HashSet<String>();
	private String lastUrl;
	private Dialog lastDialog;
	private boolean dialogShowing;
	/**
	 * A value of -1 means no notification is shown. Only changes are printed.
	 */
	private int notificationProgress = -1;

	@Test
	public void launch() throws Exception {
		// 手机：SD卡已插入，短信服务
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SmsService.install();

		droidGap = Robolectric.buildActivity(DroidGap.class).setup().get();
		lastUrl = shadowOf(droidGap.appView).getLastLoadedUrl();
		System.out.println("page: " + lastUrl);
		PluginManager bridge = (PluginManager) shadowOf(droidGap.appView).getJavascriptInterface("PluginManager");

		// Each call is [service, action, args array]. The default runs no calls and only launches.
		JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
		for (int i = 0; i < calls.length(); i++) {
			JSONArray call = calls.getJSONArray(i);
			// The id is the service name plus the call index, for example Device0.
			String callbackId = call.getString(0) + i;
			System.out.println("call: " + call);
			String r = bridge.exec(call.getString(0), call.getString(1), callbackId, call.getJSONArray(2).toString(), true);
			System.out.println("returned: " + r);
			// Observing right after exec catches a dialog opened during the call and taps it.
			observe();
			if (r.isEmpty() || r.contains("\"keepCallback\":true")) {
				waitFor(callbackId);
			}
		}
	}

	private void waitFor(String callbackId) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 60000;
		// The loop runs one task at a time so observe sees every change. When the looper is idle,
		// it sleeps so background threads can post.
		while (!answered.contains(callbackId) && System.currentTimeMillis() < deadline) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
				observe();
			}
		}
		// A missing callback is printed, not failed, and the remaining calls still run.
		if (!answered.contains(callbackId)) {
			System.out.println("no callback for " + callbackId);
		}
		// 回调之后的收尾消息（关闭对话框、通知）
		Thread.sleep(200);
		while (!looper.isIdle()) {
			looper.runOneTask();
			observe();
		}
	}

	// 打印页面收到的回调、对话框与通知的变化；对话框有确定键时点击它
	private void observe() {
		String url = shadowOf(droidGap.appView).getLastLoadedUrl();
		// Only a new javascript: URL counts. The callback id is taken as the text between its
		// first two single quotes.
		if (url != null && !url.equals(lastUrl) && url.startsWith("javascript:")) {
			System.out.println("callback: " + url);
			answered.add(url.substring(url.indexOf('\'') + 1, url.indexOf('\'', url.indexOf('\'') + 1)));
		}
		lastUrl = url;

		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each opening is printed once, whether it is a new dialog or the same one shown again.
		if (dialog != null && dialog.isShowing() && (dialog != lastDialog || !dialogShowing)) {
			System.out.println("dialog open: " + shadowOf(dialog).getTitle());
			lastDialog = dialog;
			dialogShowing = true;
			if (dialog instanceof AlertDialog) {
				Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				if (ok != null && ok.getVisibility() == View.VISIBLE) {
					System.out.println("tap: " + ok.getText());
					// Tapping the positive button lets pickers and confirmations proceed without a
					// user.
					ok.performClick();
				}
			}
		}
		if (dialog != null && dialog == lastDialog && dialogShowing && !dialog.isShowing()) {
			System.out.println("dialog closed");
			dialogShowing = false;
		}

		Intent started;
		// Drains every started intent so each is printed once.
		while ((started = shadowOf(droidGap).getNextStartedActivity()) != null) {
			System.out.println("started: " + started.toUri(0));
		}
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sms != null) {
			System.out.println("sms sent to " + sms.getDestinationAddress() + ": " + sms.getText());
			// Clearing keeps the same message from printing again.
			shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		}

		NotificationManager nm = (NotificationManager) droidGap.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(nm).getAllNotifications();
		// Progress is read from the first notification and is -1 when none is shown.
		int progress = notifications.isEmpty() ? -1 : notifications.get(0).extras.getInt(Notification.EXTRA_PROGRESS);
		if (progress != notificationProgress) {
			System.out.println(progress < 0 ? "notification removed" : "notification: " + progress + "%");
			notificationProgress = progress;
		}
	}
}
