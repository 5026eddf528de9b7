/*
 * Plugin that opens a 24-hour time picker on the UI thread and reports the chosen time to the
 * script as "hour:minute". execute handles only "showtimepicker". With fewer than two args the
 * picker starts at the current time; otherwise it starts at args[0] and args[1]. execute returns
 * NO_RESULT with keepCallback, and the dialog listener later sends success to the callbackId
 * field. Because that field is read when the user picks a time, a later execute call redirects the
 * answer to its own callback.
 */
package com.renvovia;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.renvovia.api.Plugin;
import com.renvovia.api.PluginResult;
import com.renvovia.droid092915.R;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class TimePickerHandler extends Plugin {
	
	/**
	 * Written on each execute and read inside the dialog listeners at click time, not at the
	 * moment a dialog is opened.
	 */
	public String callbackId;
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		PluginResult mPlugin = null;
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		
		this.callbackId = callbackId;
		try{
			if (action.equals("showtimepicker")) {				
				
				// Zero or one argument falls back to the current time, so a lone hour value is
				// ignored.
				if(args.length()<2)
				{
					Log.d("....length", String.valueOf(args.length()));
					ShowTimePicker();
				}
				else
				{
					Log.d("....length", String.valueOf(args.length()));
					// getInt throws on non-numeric values, giving the ERROR result; in-range
					// values are not checked here.
					ShowTimePicker(args.getInt(0),args.getInt(1));
				}
				mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
				mPlugin.setKeepCallback(true);// 设置回调
			}
			else {
				// Other actions answer OK with an empty string.
				mPlugin = new PluginResult(status, result);
			}
		}catch (Exception e) {
			e.printStackTrace();
			mPlugin = new PluginResult(PluginResult.Status.ERROR);
		}
		
		return mPlugin;
	}
	
	/**
	 * Not reached from execute. It builds a dialog from the timepicker layout and, on the neutral
	 * button, wraps the time together with arg's first JSON object in a CommonDefinedResult.
	 */
	@Deprecated
	public void ShowTimePicker(final JSONArray arg)
	{
		final DroidGap me = (DroidGap) this.ctx;
		try {
			me.runOnUiThread(new Runnable() {
				public void run() {
					me.mTimePickerBuilder = new AlertDialog.Builder(me);
					me.mTimePickerBuilder.setTitle("请选择："); // 设置对话框标题
					LayoutInflater inflater = (LayoutInflater) me
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 通过一个LayOutInflater对象
					View layout = inflater.inflate(R.layout.timepicker, null);// 自定义view
					me.mTimePicker = (TimePicker) layout
							.findViewById(R.id.timePicterID);
					me.mTimePickerBuilder.setView(layout);
					me.mTimePickerBuilder.setNeutralButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Values are not zero-padded, e.g. 9 and 5 give "9:5".
									String data = String.valueOf(me.mTimePicker.getCurrentHour())
											+":"+String.valueOf(me.mTimePicker.getCurrentMinute());
									dialog.dismiss();
									CommonDefinedResult mCommonDefinedResult;
									try {
										mCommonDefinedResult = new CommonDefinedResult(
												data, arg.getJSONObject(0));
									} catch (Exception e) {
										// If arg has no JSON object at index 0, the result is
										// built with null instead, so the time is still delivered.
										mCommonDefinedResult = new CommonDefinedResult(
												data, null);
									}
									success(
											new PluginResult(
													PluginResult.Status.OK,
													mCommonDefinedResult
															.toJSONObject()),
											callbackId);
								}
								
							});
					me.mTimePickerBuilder.create().show();
				}
			});
		} catch (Exception e) {
			Log.d("err", e.toString());
			fail("error");
		}
	}
	
	public void ShowTimePicker()
	{
		final DroidGap me = (DroidGap) this.ctx;
		// Captured when the method is called, not when the dialog appears. The time zone is the
		// default one; the locale does not change the hour or minute.
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		
		try {
			me.runOnUiThread(new Runnable() {
				public void run() {
					
					// The final true argument selects 24-hour mode, so hourOfDay runs from 0 to
					// 23.
					TimePickerDialog tpd = new TimePickerDialog(me,
							new TimePickerDialog.OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									// For example 14:07 is sent as "14:7".
									String time = hourOfDay+":"+minute;

									success(
											new PluginResult(
													PluginResult.Status.OK,
													time),
											callbackId);
								}
							}, calendar.get(Calendar.HOUR_OF_DAY), calendar
									.get(Calendar.MINUTE), true);
					tpd.show();
				}				
			});
		}catch(Exception e)
		{
			Log.d("err", e.toString());
			fail("error");
		}
	}

	/**
	 * The hour and minute are passed to the dialog unchanged.
	 */
	public void ShowTimePicker(final int mhour, final int minute)
	{
		final DroidGap me = (DroidGap) this.ctx;		
		
		try {
			me.runOnUiThread(new Runnable() {
				public void run() {
					
					TimePickerDialog tpd = new TimePickerDialog(me,
							new TimePickerDialog.OnTimeSetListener() {

								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									// Here minute is onTimeSet's parameter, which shadows the
									// method's minute, so it holds the user's choice rather than
									// the start value.
									String time = hourOfDay+":"+minute;

									success(
											new PluginResult(
													PluginResult.Status.OK,
													time),
											callbackId);
								}
							}, mhour, minute, true);
					tpd.show();
				}				
			});
		}catch(Exception e)
		{
			Log.d("err", e.toString());
			fail("error");
		}
	}

	
	/**
	 * Reports ERROR with the text to the callbackId stored by the latest execute.
	 */
	public void fail(String err) {
		this.error(new PluginResult(PluginResult.Status.ERROR, err),
				this.callbackId);
	}
	
	
	/**
	 * Returns true only for "showtimepicker", the one action execute handles.
	 */
	@Override
	public boolean isSynch(String action) {
		if (action.equals("showtimepicker")) {
			return true;
		}
		return false;
	}

}
