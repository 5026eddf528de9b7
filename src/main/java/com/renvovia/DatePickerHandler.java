/*
 * Plugin that opens a native date picker for the "showdatepicker" action and reports the chosen
 * date as text. execute picks the default-date or the caller-date variant of ShowDatePicker and
 * returns an empty result while keeping the callback open. The dialog's listener later sends the
 * formatted date through success with the callbackId stored by execute. The dialog is built on the
 * host activity's UI thread and kept in its mDatePickerDialog field.
 */
package com.renvovia;

import android.app.DatePickerDialog;
import android.util.Log;
import android.widget.DatePicker;

import com.renvovia.api.Plugin;
import com.renvovia.api.PluginResult;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class DatePickerHandler extends Plugin { 
	public String value = "";
	/**
	 * Set on each execute call and read when the listener fires, so a newer call redirects an
	 * older dialog's answer.
	 */
	public String callbackId;
	 
 	@Override 
	public PluginResult execute(String action, JSONArray args, String callbackId) { 
  	//成功与否标记 
		PluginResult.Status status = PluginResult.Status.OK; 
  //返回值对象 
		String result = ""; 
 		this.callbackId = callbackId; 
 		Log.d("....out length",String.valueOf(args.length()));

		PluginResult r;

		try { 
   			if (action.equals("showdatepicker")) { 
   				// With fewer than three arguments the dialog starts at today's date; otherwise
   				// args 0, 1 and 2 are read as year, 1-based month and day.
   				if(args.length() <3 ){
   					Log.d("....length",String.valueOf(args.length()));
   	   				ShowDatePicker();
   	   			}
   	   			else
   				{
   					Log.d("....length",String.valueOf(args.length()));
   	   				ShowDatePicker(args.getInt(0),args.getInt(1),args.getInt(2)); 
   				}

       	 	// NO_RESULT with keepCallback leaves the callback open so the date chosen later can
       	 	// still be delivered.
       	 	r = new PluginResult(PluginResult.Status.NO_RESULT); 
       	 	r.setKeepCallback(true); 
   			}
   			else { 
   				// Any other action gets an immediate OK with an empty string.
   				r = new PluginResult(status, result); 
   			}
		}
 		catch (Exception e) {
 			e.printStackTrace(); 
 			r = new PluginResult(PluginResult.Status.ERROR); 
 		}

		return r; 
	}

	
	
	@SuppressWarnings("deprecation")
	public void ShowDatePicker(){
		final DroidGap me = (DroidGap) ctx;	
 		// Gives the current year, month (0-based) and day to start the dialog on.
 		Calendar calendar = Calendar.getInstance(Locale.CHINA);   
 		try{
 			me.runOnUiThread(new Runnable(){
 		    	@SuppressWarnings("deprecation")
				public void run() {
				me.mDatePickerDialog = null;
				me.mDatePickerDialog = new DatePickerDialog(me,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
										// DatePicker months are 0-based, so a month index of 0 is
										// written as 1, giving year/month/day without zero
										// padding.
										value = new StringBuilder().append(year)				
										.append("/")
 										.append(monthOfYear + 1)
 										.append("/")
 										.append(dayOfMonth).toString();
										success(new PluginResult(PluginResult.Status.OK, value), callbackId); 
 								}
 							}, calendar.get(Calendar.YEAR), calendar
							.get(Calendar.MONTH), calendar
							.get(Calendar.DAY_OF_MONTH));
				me.mDatePickerDialog.show();
 		    	}
 		    });
 		}
 		catch (Exception e) { 
 			fail("error"); 
 		}
	}
	
 	public void ShowDatePicker(final int myear,final int mmonth,final int mday){
 		final DroidGap me = (DroidGap) ctx;
 		
 		try{
 			me.runOnUiThread(new Runnable(){
 		    	@SuppressWarnings("deprecation")
				public void run() {
				me.mDatePickerDialog = null;
				me.mDatePickerDialog = new DatePickerDialog(me,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
										value = new StringBuilder().append(year)				
										.append("/")
										.append(monthOfYear + 1)
										.append("/")
										.append(dayOfMonth).toString();
										success(new PluginResult(PluginResult.Status.OK, value), callbackId); 
 								}
 							},myear, mmonth-1,mday);
 				me.mDatePickerDialog.show();
 		    	}
 		    });
 		}
 		catch (Exception e) { 
 			fail("error"); 
 		}
 	}
 	

 	public void fail(String err) { 
	 	error(new PluginResult(PluginResult.Status.ERROR, err), callbackId); 
	}

	@Override
	public boolean isSynch(String action) { 
		// Returns true only for the date picker action, the same action execute handles.
		return action.equals("showdatepicker"); 
	} 
}
