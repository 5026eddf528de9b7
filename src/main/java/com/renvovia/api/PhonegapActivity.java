package com.renvovia.api;

import android.app.Activity;

/**
 * The activity that the plugins run in.
 */
public abstract class PhonegapActivity extends Activity {

	/**
	 * Show a spinner with a title and a message.
	 */
	public abstract void showProgressDialog(String title, String message);

	public abstract void dismissProgressDialog();

	/**
	 * Hand a JavaScript statement to the page.
	 */
	public abstract void sendJavascript(String statement);
}
