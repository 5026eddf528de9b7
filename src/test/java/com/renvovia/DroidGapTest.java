package com.renvovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.renvovia.api.PluginManager;
import com.renvovia.stubs.SmsService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of the app, each started as the page starts it: through the PluginManager
 * bridge of a running DroidGap, with async true.
 */
@RunWith(RobolectricTestRunner.class)
public class DroidGapTest {

	/**
	 * Body of every found response, so each downloaded file must equal it byte for byte.
	 */
	private static final byte[] FileBytes = new byte[150000];
	private static HttpServer server;
	private static String base;

	private DroidGap droidGap;
	private PluginManager bridge;
	private int calls;
	private boolean notified;

	@BeforeClass
	public static void serveFiles() throws IOException {
		// The fixed seed makes the served content the same on every run.
		new Random(7).nextBytes(FileBytes);
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default. The
		// real port is read back into base once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Paths starting with /missing get 404 and every other path gets the whole of
				// FileBytes.
				boolean found = !exchange.getRequestURI().getPath().startsWith("/missing");
				// A length of -1 sends no body. The exact length is given for the 200 case.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? FileBytes.length : -1);
				if (found) {
					exchange.getResponseBody().write(FileBytes);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void launch() {
		// Downloads and the APK install write under external storage, so it must be mounted.
		// installApkWithoutStorageFails unmounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SmsService.install();
		// deviceFacts expects this value back as uuid.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "droid-1");
		// setup() runs the activity up to resumed, so the start page is already loaded here.
		droidGap = Robolectric.buildActivity(DroidGap.class).setup().get();
		// This is the same object the page calls as PluginManager.
		bridge = (PluginManager) shadowOf(droidGap.appView).getJavascriptInterface("PluginManager");
	}

	/** Makes the call as the page does and returns the result, at once or from the callback. */
	private JSONObject call(String service, String action, String args) throws Exception {
		// The id is the service name plus a per-test counter, for example Device1, Device2.
		// callback() matches it inside quotes, so Device1 never matches 'Device12'.
		String callbackId = service + (++calls);
		String r = bridge.exec(service, action, callbackId, args, true);
		// A non-empty answer without keepCallback true is final. Otherwise the answer arrives
		// later as a javascript: URL.
		if (!r.isEmpty() && !r.contains("\"keepCallback\":true")) {
			return new JSONObject(r);
		}
		// Pickers and other confirmations wait for the positive button before they answer.
		tapOk();
		return callback(callbackId);
	}

	private JSONObject callback(String callbackId) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			String url = shadowOf(droidGap.appView).getLastLoadedUrl();
			// Only a javascript: URL that names this exact id counts as the answer.
			if (url.startsWith("javascript:") && url.contains("'" + callbackId + "'")) {
				Thread.sleep(300);// 回调之后的收尾消息
				// This runs whatever was posted after the callback, such as a dialog dismiss or a
				// notification cancel, before the asserts look.
				looper.idle();
				// The payload is the span from the first '{' to the last '}'. The error field is
				// true when the URL names callbackError.
				return new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1))
						.put("error", url.contains("callbackError"));
			}
			// When the looper is idle, the test sleeps so background threads such as downloads can
			// post. Otherwise it runs one task at a time.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
				// Notifications are gone by the end of a download, so whether one was ever shown
				// must be sampled between tasks.
				notified |= !notifications().getAllNotifications().isEmpty();
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("no callback for " + callbackId);
		return null;
	}

	private void tapOk() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and only an AlertDialog with a visible positive
		// button is tapped.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			if (ok.getVisibility() == View.VISIBLE) {
				ok.performClick();
			}
		}
	}

	private String message(String service, String action, String args) throws Exception {
		JSONObject r = call(service, action, args);
		assertFalse(r.optBoolean("error"));
		return r.get("message").toString();
	}

	/**
	 * Returns and removes the next started intent, or null when none is left.
	 */
	private Intent started() {
		return shadowOf(droidGap).getNextStartedActivity();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) droidGap.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private File demoFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Demo_Files/" + name);
	}

	private static String date(Calendar c) {
		// Calendar.MONTH counts from 0. Nothing is zero padded, for example 2020/5/6.
		return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
	}

	private static String time(Calendar c) {
		// There is no zero padding, so 9:05 prints as 9:5.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) droidGap.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// 1
	@Test
	public void startShowsIndexUrlAndRegistersTheFiveServices() throws Exception {
		assertEquals("http://localhost:8080/index.html", shadowOf(droidGap.appView).getLastLoadedUrl());
		for (String service : new String[] { "Device", "DatePickerHandler", "TimePickerHandler",
				"ProgressBarHandler", "ProgressDialogHandler" }) {
			// An unregistered service answers status 3 (see the last test), so status 1 here shows
			// each service is registered.
			assertEquals(service, 1, call(service, "none", "[]").getInt("status"));
		}
	}

	// 2
	@Test
	public void deviceFacts() throws Exception {
		shadowOf(telephony()).setSubscriberId("460001234");
		JSONObject info = call("Device", "getDeviceInfo", "[]").getJSONObject("message");
		assertEquals("droid-1", info.getString("uuid"));
		assertEquals("Android", info.getString("platform"));
		assertEquals("0.9.4", info.getString("phonegap"));
		assertEquals("460001234", info.getString("imsi"));
		assertEquals("1.0", message("Device", "getVersion", "[]"));
		assertTrue(message("Device", "getDisplayMetrics", "[]").matches("\\d+\\*\\d+"));
	}

	// 3
	@Test
	public void chinaTelecomSim() throws Exception {
		// This subscriber id counts as China Telecom. The id in the next test does not, and
		// neither does a missing id.
		shadowOf(telephony()).setSubscriberId("460031234");
		assertEquals("true", message("Device", "isChinaTelecom", "[]"));
	}

	@Test
	public void otherOrNoSimIsNotChinaTelecom() throws Exception {
		shadowOf(telephony()).setSubscriberId("460001234");
		assertEquals("false", message("Device", "isChinaTelecom", "[]"));
		shadowOf(telephony()).setSubscriberId(null);
		assertEquals("false", message("Device", "isChinaTelecom", "[]"));
	}

	// 4
	@Test
	public void serverAddress() throws Exception {
		// Setting the login afterwards must leave the server URL as it was. savedLogin checks the
		// reverse order.
		assertEquals("true", message("Device", "setServerUrl", "[\"http://localhost:9000/\"]"));
		message("Device", "setUsername", "[\"kong\",\"secret\"]");
		assertEquals("http://localhost:9000/", message("Device", "getServerUrl", "[]"));
	}

	@Test
	public void serverAddressBeforeAnySetIsLocalProperties() throws Exception {
		assertEquals("http://localhost:8080/", message("Device", "getServerUrl", "[]"));
	}

	// 5
	@Test
	public void savedLogin() throws Exception {
		assertEquals("true", message("Device", "setUsername", "[\"kong\",\"secret\"]"));
		message("Device", "setServerUrl", "[\"http://localhost:9000/\"]");
		assertEquals("kong", message("Device", "getUsername", "[]"));
		assertEquals("secret", message("Device", "getPwd", "[]"));
	}

	// 6
	@Test
	public void cookie() throws Exception {
		assertEquals("success", message("Device", "setcookie", "[\"sid=42\"]"));
		assertEquals("sid=42", message("Device", "getcookie", "[]"));
	}

	// 7
	@Test
	public void dial() throws Exception {
		assertEquals("success", message("Device", "dial", "[\"10086\"]"));
		Intent intent = started();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:10086", intent.getDataString());
	}

	// 8
	@Test
	public void smsCompose() throws Exception {
		assertEquals("success", message("Device", "sendsms", "[\"10086\"]"));
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("vnd.android-dir/mms-sms", intent.getType());
		assertEquals("10086", intent.getStringExtra("address"));
	}

	// 9
	@Test
	public void smsSendInParts() throws Exception {
		// The text is 200 characters of 'x'.
		String text = new String(new char[200]).replace('\0', 'x');
		assertEquals("success", message("Device", "sendSMSto", "[\"10086\",\"" + text + "\"]"));
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		// The last part sent holds 47 characters, so the text was split after 153.
		assertEquals(200 - 153, sent.getText().length());
	}

	@Test
	public void smsThatThePhoneRefusesFails() throws Exception {
		// The phone refuses an empty destination address, and the answer is fail.
		assertEquals("fail", message("Device", "sendSMSto", "[\"\",\"hello\"]"));
	}

	// 10
	@Test
	public void apps() throws Exception {
		// The app's own package counts as installed and is the first entry in the app list.
		assertEquals("true", message("Device", "isInstalled", "[\"com.renvovia.droid092915\"]"));
		assertEquals("false", message("Device", "isInstalled", "[\"com.example.none\"]"));
		JSONArray apps = call("Device", "getAllInstalledApplication", "[]").getJSONArray("message");
		assertEquals("com.renvovia.droid092915", apps.getJSONObject(0).getString("packageName"));
		assertEquals("1.0", apps.getJSONObject(0).getString("versionName"));
	}

	// 11
	@Test
	public void installApk() throws Exception {
		// The APK is downloaded from the local server into Demo_Files, and the install intent
		// points at that file.
		assertEquals("success", message("Device", "installAPK", "[\"" + base + "app.apk\"]"));
		Intent intent = started();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(demoFile("app.apk").getPath(), intent.getData().getPath());
	}

	@Test
	public void installApkWithoutStorageFails() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("fail", message("Device", "installAPK", "[\"app.apk\"]"));
	}

	// 12
	@Test
	public void arApp() throws Exception {
		assertEquals("true", message("Device", "callar", "[\"ar://x\",\"base\"]"));
		assertEquals("com.chujiao.videoar.CJVideoARActivity", started().getComponent().getClassName());
	}

	@Test
	public void arAppThatIsNotInstalledAnswersFalse() throws Exception {
		// startActivity now throws when no activity resolves, as happens when the AR app is not
		// installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals("false", message("Device", "callar", "[\"ar://x\",\"base\"]"));
	}

	// 13
	@Test
	public void datePicker() throws Exception {
		assertEquals("2020/5/6", message("DatePickerHandler", "showdatepicker", "[2020,5,6]"));
	}

	// 14
	@Test
	public void timePicker() throws Exception {
		assertEquals("9:30", message("TimePickerHandler", "showtimepicker", "[9,30]"));
	}

	@Test
	public void pickersWithoutArgumentsShowNow() throws Exception {
		// Bracketing the calls with two clocks lets the test pass across a minute or day boundary.
		Calendar before = Calendar.getInstance();
		String day = message("DatePickerHandler", "showdatepicker", "[]");
		String hour = message("TimePickerHandler", "showtimepicker", "[]");
		Calendar after = Calendar.getInstance();
		assertTrue(day, day.equals(date(before)) || day.equals(date(after)));
		assertTrue(hour, hour.equals(time(before)) || hour.equals(time(after)));
	}

	// 15
	@Test
	public void loadingDialog() throws Exception {
		call("ProgressDialogHandler", "showLoadingProgressDialog", "[\"Wait\",\"Loading\"]");
		AlertDialog spinner = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals("Wait", shadowOf(spinner).getTitle());
		assertEquals("Loading", shadowOf(spinner).getMessage());
		call("ProgressDialogHandler", "dismissLoadingProgressDialog", "[]");
		assertFalse(spinner.isShowing());
	}

	// 16
	@Test
	public void downloadWithProgressDialog() throws Exception {
		assertEquals("success", message("ProgressBarHandler", "downloadWithProgressBar", "[\"" + base + "a\",\"a.bin\"]"));
		assertArrayEquals(FileBytes, Files.readAllBytes(demoFile("a.bin").toPath()));
		// When the download ends, the dialog is closed and the counter reads 100%.
		assertFalse(droidGap.mProgressBarAlertDialog.isShowing());
		assertEquals("100%", droidGap.mpbnumber.getText().toString());

		assertEquals("success", message("ProgressBarHandler", "downloadBatch", "[\"" + base + "b.bin\",\"" + base + "c.bin\"]"));
		assertTrue(demoFile("b.bin").exists() && demoFile("c.bin").exists());
		assertFalse(droidGap.mProgressBarAlertDialog.isShowing());
	}

	@Test
	public void downloadNameWithDotsIsRefused() throws Exception {
		// A file name containing .. is refused with the message error. In a batch, a URL ending in
		// .. gives status 2.
		JSONObject single = call("ProgressBarHandler", "downloadWithProgressBar", "[\"" + base + "a\",\"../a.bin\"]");
		assertTrue(single.getBoolean("error"));
		assertEquals("error", single.getString("message"));
		JSONObject batch = call("ProgressBarHandler", "downloadBatch", "[\"" + base + "..\"]");
		assertTrue(batch.getBoolean("error"));
		assertEquals(2, batch.getInt("status"));
	}

	@Test
	public void downloadThatCannotConnectOrIsNotFoundFails() throws Exception {
		// Nothing is expected to listen on port 1, so the connection fails and the answer is fail.
		JSONObject r = call("ProgressBarHandler", "downloadWithProgressBar", "[\"http://127.0.0.1:1/a\",\"a.bin\"]");
		assertTrue(r.getBoolean("error"));
		assertEquals("fail", r.getString("message"));
		JSONObject missing = call("ProgressBarHandler", "downloadWithProgressBar", "[\"" + base + "missing\",\"m.bin\"]");
		assertTrue(missing.getBoolean("error"));
		// A 404 must leave no file behind.
		assertFalse(demoFile("m.bin").exists());
	}

	// 17
	@Test
	public void downloadInNotificationBar() throws Exception {
		assertEquals("success", message("ProgressBarHandler", "downloadInNotification", "[\"" + base + "d.bin\"]"));
		assertTrue(demoFile("d.bin").exists());
		// A notification was shown while downloading and is removed once the download is done.
		assertTrue(notified);
		assertTrue(notifications().getAllNotifications().isEmpty());

		// Reset so the batch must show its own notification.
		notified = false;
		assertEquals("success", message("ProgressBarHandler", "downloadBatchInNotification", "[\"" + base + "e.bin\",\"" + base + "f.bin\"]"));
		assertTrue(demoFile("e.bin").exists() && demoFile("f.bin").exists());
		assertTrue(notified);
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void bridgeAnswersAtOnceWhenNotAsyncAndRefusesUnknownServiceOrBadArgs() throws Exception {
		// With async false, the answer comes back at once. An unknown service gives status 3 and
		// arguments that are not JSON give status 2.
		JSONObject now = new JSONObject(bridge.exec("Device", "getVersion", "x", "[]", false));
		assertEquals("1.0", now.getString("message"));
		assertEquals(3, new JSONObject(bridge.exec("Camera", "take", "x", "[]", true)).getInt("status"));
		assertEquals(2, new JSONObject(bridge.exec("Device", "getServerUrl", "x", "not json", true)).getInt("status"));
	}
}
