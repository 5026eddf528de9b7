package com.renvovia.stubs;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's SMS service ("isms"), which Robolectric's SDK 35 lacks:
 * it names the subscription that sends, and Robolectric's ShadowSmsManager records
 * each message sent. Used by the launcher and the tests, not by the app.
 */
public class SmsService extends ISms.Default {

	private static final int SubscriptionId = 1;

	private final Binder binder = new Binder();

	/**
	 * Registers the stand-in as the phone's SMS service.
	 */
	public static void install() {
		ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

	@Override
	public int getPreferredSmsSubscription() {
		return SubscriptionId;
	}
}
