package com.renvovia;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.renvovia.api.PhonegapActivity;
import com.renvovia.api.Plugin;
import com.renvovia.api.PluginResult;
import com.renvovia.droid092915.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that answers script calls by action name: device info, settings kept in local.properties,
 * cookies for the configured index URL, dialing and SMS, and package queries.
 */
public class Device extends Plugin {

	public static String uuid;

    public static String phonegapVersion = "0.9.4";
    public static String platform = "Android";         // Device OS
	  @Override
	    public void setContext(PhonegapActivity ctx) {
	        super.setContext(ctx);
	        // Read once when the context is attached and cached in a static field, so every
	        // instance sees the same value. getDeviceInfo reads this field instead of querying
	        // again.
	        Device.uuid = getUuid();
	   }
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		  PluginResult.Status status = PluginResult.Status.OK;
	        String result = "";
	        JSONObject r = null;
	        PluginResult pr = null;

	        try {
	            // Unknown actions still report OK, with an empty string. A missing argument makes
	            // args.getString throw JSONException, which turns into a JSON_EXCEPTION result.
	            if (action.equals("getDeviceInfo")) {
	                r = new JSONObject();
	                r.put("uuid", Device.uuid);
                    r.put("version", this.getOSVersion());
                    r.put("platform", this.getPlatform());
                    r.put("name", this.getProductName());
                    r.put("phonegap", this.getPhonegapVersion());
            	    r.put("imsi", this.getSubscriberId());
	                pr = new PluginResult(status, r);
	            }else if(action.equals("isChinaTelecom")){
	            	pr = new PluginResult(status, this.isChinaTelecom());
	            }else if(action.equals("getServerUrl")){
	            	pr = new PluginResult(status, this.getServerUrl());
	            }else if(action.equals("getUsername")){
	            	pr = new PluginResult(status, this.getUsername());
	            }else if(action.equals("getPwd")){
	            	pr = new PluginResult(status, this.getPwd());
	            }else if(action.equals("setUsername")){
	            	pr = new PluginResult(status, this.setUsername(args.getString(0),args.getString(1)));
	            }else if(action.equals("setcookie")){
	            	pr = new PluginResult(status, this.setcookie(args.getString(0)));
	            }else if(action.equals("getcookie")){
	            	pr = new PluginResult(status, this.getcookie());
	            }else if(action.equals("callar")){
	            	pr = new PluginResult(status, this.callar(args.getString(0),args.getString(1)));
	            }else if(action.equals("getVersion")){
	            	pr = new PluginResult(status, this.getVersion());
	            }else if(action.equals("isInstalled")){
	            	pr = new PluginResult(status, this.isInstalled(args.getString(0)));
	            }else if(action.equals("setServerUrl")){
	            	pr = new PluginResult(status, this.setServerUrl(args.getString(0)));
	            }else if(action.equals("dial")){
	            	pr = new PluginResult(status, this.dial(args.getString(0)));
	            }else if(action.equals("sendsms")){
	            	pr = new PluginResult(status, this.sendsms(args.getString(0)));
	            }else if(action.equals("getDisplayMetrics")){
	            	pr = new PluginResult(status, this.getDisplayMetrics());
	            }else if(action.equals("sendSMSto")){
	            	pr = new PluginResult(status, this.sendSMSto(args.getString(0),args.getString(1)));
	            }else if(action.equals("installAPK")){
	            	pr = new PluginResult(status, this.installAPK(args.getString(0)));
	            }else if(action.equals("getAllInstalledApplication")){
	            	pr = new PluginResult(status, this.getAllInstalledApplication());
	            }else{
	            	pr = new PluginResult(status, result);
	            }
	        } catch (JSONException e) {
	            pr = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	        }

	        return pr;

	}
	/**
     * Identifies if action to be executed returns a value and should be run synchronously.
     *
     * @param action    The action to execute
     * @return          T=returns value
     */
	@Override
    public boolean isSynch(String action) {
		// Only these actions are reported as synchronous; every other action returns false.
		if (action.equals("getDeviceInfo")||action.equals("dial")||action.equals("installAPK")||action.equals("sendsms")||action.equals("sendSMSto")||action.equals("getAllInstalledApplication")) {
            return true;
        }
        else {
            return false;
        }
    }
	/**
	 * Returns the text "true" or "false", not a boolean. With no SIM the subscriber id can be
	 * null; the resulting exception is swallowed and the answer stays "false".
	 */
	public String isChinaTelecom(){
		String subscriberId=getSubscriberId();
		String result="false";
		try{
		    Log.d( ".......isChinaTelecom", subscriberId);
		    if(subscriberId.startsWith("46003")){
		        result="true";
		    }else{
		        result="false";
		    }	
		}catch(Exception c){	
		}		
		return result;
	}
	public String getServerUrl(){
   	 	Properties pro=new Properties();	
	   	String serverUrl="null";
	   	try{
		   	// The saved file wins. The bundled resource is read only when opening or loading the
		   	// file throws. If the file exists but lacks the key, the result is null with no
		   	// fallback. If both sources fail, the text "null" is returned.
		   	FileInputStream input=ctx.openFileInput("local.properties");
		   	pro.load(input);
		   	serverUrl=pro.getProperty("serverurl");
   	 	}catch(Exception c){
   	 		try{
   	 			pro.load(ctx.getResources().openRawResource(R.raw.local));
	   	 		serverUrl=pro.getProperty("serverurl");
   	 		}catch(Exception e){
   	 			
   	 		}
   	 	}	
		return serverUrl;
	}
	public boolean setServerUrl(String url){
   	    Log.d( "....new url", url);
   	 	Properties pro=new Properties();	
	   	try{
	   		Properties input_pro=new Properties();
	   		// Bundled defaults are loaded first, then the saved file is laid over them, so stored
	   		// values replace defaults. If the file is missing, the defaults alone are kept.
	   		input_pro.load(ctx.getResources().openRawResource(R.raw.local));
	   		try{
	   			input_pro.load(ctx.openFileInput("local.properties"));
	   		}catch(Exception e){
	   		}
		   	// Opening for output truncates local.properties. That is why all reading has to happen
		   	// above; reversing the order would lose every saved value.
		   	FileOutputStream output=ctx.openFileOutput("local.properties", Context.MODE_PRIVATE);
		   	// Copies every merged entry, so the rewritten file keeps all keys and not only the one
		   	// being changed.
		   	for(Iterator iterator = input_pro.entrySet().iterator(); iterator.hasNext();) {
		        Map.Entry <Object, Object>set 	= (Map.Entry<Object, Object>) iterator.next();
		        pro.setProperty(set.getKey().toString(), set.getValue().toString());	             
		    }	
		   	// Set after the copy so the new URL replaces any older value.
		   	pro.setProperty("serverurl", url);
			pro.store(output, "");
			output.close();
		    pro.clear();	
		    input_pro.clear();	   	
   	 	}catch(Exception c){
   	 		return false;
   	 	}
   	 	return true;
	}
	public String getUsername(){
   	 	Properties pro=new Properties();	
	   	String username="null";
	   	try{
		   	FileInputStream input=ctx.openFileInput("local.properties");
		   	pro.load(input);
		   	username=pro.getProperty("username");
   	 	}catch(Exception c){
   	 		try{
   	 			pro.load(ctx.getResources().openRawResource(R.raw.local));
	   	 		username=pro.getProperty("username");
   	 		}catch(Exception e){
   	 			
   	 		}
   	 	}	
		return username;
	}
	public String getPwd(){
   	 	Properties pro=new Properties();	
	   	String pwd="null";
	   	try{
		   	FileInputStream input=ctx.openFileInput("local.properties");
		   	pro.load(input);
		   	pwd=pro.getProperty("pwd");
   	 	}catch(Exception c){
   	 		try{
   	 			pro.load(ctx.getResources().openRawResource(R.raw.local));
	   	 		pwd=pro.getProperty("pwd");
   	 		}catch(Exception e){
   	 			
   	 		}
   	 	}	
		return pwd;
	}
	public boolean setUsername(String username ,String pwd){
   	 	Properties pro=new Properties();	
	   	try{
	   		Properties input_pro=new Properties();
	   		input_pro.load(ctx.getResources().openRawResource(R.raw.local));
	   		try{
	   			input_pro.load(ctx.openFileInput("local.properties"));
	   		}catch(Exception e){
	   		}
		   	// Same ordering rule as in setServerUrl: read everything before truncating the file,
		   	// then copy all entries and overwrite both credential keys.
		   	FileOutputStream output=ctx.openFileOutput("local.properties", Context.MODE_PRIVATE);
		   	for(Iterator iterator = input_pro.entrySet().iterator(); iterator.hasNext();) {
		        Map.Entry <Object, Object>set 	= (Map.Entry<Object, Object>) iterator.next();
		        pro.setProperty(set.getKey().toString(), set.getValue().toString());	             
		    }	
		   	pro.setProperty("username", username);
		   	pro.setProperty("pwd", pwd);
			pro.store(output, "");
			output.close();
		    pro.clear();	
		    input_pro.clear();	   	
   	 	}catch(Exception c){
   	 		return false;
   	 	}
   	 	return true;
	}
    /**
     * Get the OS name.
     * 
     * @return
     */
    public String getPlatform() {
        return Device.platform;
    }

    /**
     * Get the device's Universally Unique Identifier (UUID).
     * 
     * @return
     */
    public String getUuid() {
        return Settings.Secure.getString(this.ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getPhonegapVersion() {
        return Device.phonegapVersion;
    }

    /**
     * Get the phone number of line 1.
     * 
     * @return
     */
    public String getLine1Number() {
    	TelephonyManager mTelephonyManager;
		mTelephonyManager=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getLine1Number();
    }
    public String getDeviceId() {
    	TelephonyManager mTelephonyManager;
		mTelephonyManager=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getDeviceId();//{IMEI; EID(Equipment Identity),MEID}
    }
    public String getSimSerialNumber() {
    	TelephonyManager mTelephonyManager;
		mTelephonyManager=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSimSerialNumber();//{ICCID; SIM}
    }
    public String getSubscriberId() {
    	TelephonyManager mTelephonyManager;
		mTelephonyManager=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSubscriberId();//{IMSI for a GSM phone}
    }
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Get the product name.
     * 
     * @return
     */
    public String getProductName() {
        return Build.PRODUCT;
    }

    /**
     * Get the os version.
     * 
     * @return
     */
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the SDK version.
     * 
     * @return
     */
    public String getSDKVersion() {
        return Build.VERSION.SDK;
    }

    public String getTimeZoneID() {
        TimeZone tz = TimeZone.getDefault();
        return (tz.getID());
    }
    public String setcookie(String cookie){
    	Properties pro=new Properties();	
    	String url="";
    	try{
    		pro.load(ctx.getResources().openRawResource(R.raw.local));
    		url=pro.getProperty("indexurl");	
    	}catch(Exception c){
    		// If indexurl cannot be read, no cookie is touched and "fail" is returned.
    		return "fail";
    	}	

       	// The returned value is discarded; this call only logs whether a cookie already exists.
       	getcookie();
       	CookieManager cookieManager=CookieManager.getInstance(); 
       	// CookieSyncManager.getInstance requires createInstance to have run first, so this must
       	// stay ahead of the sync call.
       	CookieSyncManager.createInstance(ctx  ) ; 
       	cookieManager.setCookie(url, cookie);
       	CookieSyncManager.getInstance().sync();
    	return "success";
    	
    }
    /**
     * If the resource cannot be read, the URL stays "". The result is null when no cookie is
     * stored for the URL.
     */
    public String getcookie(){
    	Properties pro=new Properties();	
    	String url="";
    	try{
    		pro.load(ctx.getResources().openRawResource(R.raw.local));
    		url=pro.getProperty("indexurl");	
    	}catch(Exception c){
    	}	
       	CookieManager cookieManager=CookieManager.getInstance(); 
       	try {
    	Log.d("...cookie",cookieManager.getCookie(url)!=null?"present":"none");
       	}catch(Exception e){
       		Log.d("...cookie",e.toString());
       	}

    	return cookieManager.getCookie(url);
    }
    /**
     * url and base are only logged. A fixed component is always launched, and any failure to start
     * it, such as the app being absent, yields false.
     */
    public boolean callar(String url,String base){
    	boolean b=true;
    	try{
    	       Log.d( "...protocal", url);
    	       Log.d( "...path", base);
    	   	   Intent it = new Intent(Intent.ACTION_MAIN);
    		   it.addCategory(Intent.CATEGORY_LAUNCHER);     
    	   	   ComponentName cn = new ComponentName("com.chujiao.videoar", "com.chujiao.videoar.CJVideoARActivity");
    	   	   it.setComponent(cn);
    	   	   ctx.startActivity(it);
    		
    	}catch(Exception e){
    		b=false;
    	}

    	return b;
    }
    
    public String getVersion(){
    	PackageInfo packageinfo = null; 
    	try{  
    	    packageinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);       
    	}catch(Exception e){  
    		// "0" stands for an unknown version.
    		return "0";
    	}  
		return packageinfo.versionName;
    }
    public boolean isInstalled(String pkgname){
    	boolean b=true;
    	try { 
    	    ctx.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES); 
       	} catch (PackageManager.NameNotFoundException e) {
       	    b=false;	
       	}
    	return b;
    }
	/**
	 * Opens the dialer with the number filled in and does not place the call. It always returns
	 * "success"; failures of startActivity propagate to the caller.
	 */
	public String dial(String telephonenumber){
	   Intent intent = new Intent(); 
	   intent.setAction( "android.intent.action.DIAL" );
	   intent.setData(Uri.parse("tel:"+telephonenumber )); 
	   ctx.startActivity(intent);
	   return "success";
	  }
	public String sendsms(String telephonenumber){
		   Intent intent = new Intent(Intent.ACTION_VIEW); 
		   intent.setData(Uri.parse("sms:"+telephonenumber));
		   intent.putExtra("address", telephonenumber); 
		   intent.setType("vnd.android-dir/mms-sms"); 
		   ctx.startActivity(intent);
		   return "success";
		  }
	public String sendSMSto(String phoneNumber,String message){ 
		try{
			SmsManager sms=SmsManager.getDefault(); 
			// One empty broadcast with request code 0 is shared as the sent callback for every
			// part.
			PendingIntent mPI = PendingIntent.getBroadcast(ctx, 0, new Intent(), 0);  
			// Text longer than one SMS is split, and each part goes to the same number in order.
			ArrayList array=sms.divideMessage(message); 
			for(int i=0;i<array.size();i++){ 
			      sms.sendTextMessage(phoneNumber, null, array.get(i).toString(), mPI, null); 
			}
		}catch(Exception ex){ 
		   return "fail";
		  } 
		return "success";
	}
	public String getDisplayMetrics(){
		Display display = ctx.getWindowManager().getDefaultDisplay(); 
		// Format is width*height, for example "480*800".
		return String.valueOf(display.getWidth())+"*"+String.valueOf(display.getHeight());
	}
	public String installAPK(String packagename){ 
		String state="fail";
		//判断手机是否具有SD存储卡
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){			
			return state;
		}
		try {
		 // Only the last path segment is used, for example "dir/sub/app.apk" gives "app.apk". The
		 // file must already be in Global.FileFolderName on external storage.
		 String apkpack=packagename.substring(packagename.lastIndexOf("/")+1);
		 File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar+Global.FileFolderName+File.separatorChar+apkpack);
		 Intent intent = new Intent();
		 // Needed because the installer may be started from a context other than an activity.
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.setAction("android.intent.action.VIEW");
		 intent.setDataAndType( Uri.fromFile(file),"application/vnd.android.package-archive");
		 ctx.startActivity(intent);
		 state="success";
		} catch (Exception e) {
			// On failure a toast is shown and "fail" is returned.
			String showTitle = "程序出错，安装程序";
			Toast.makeText(ctx, showTitle , Toast.LENGTH_LONG).show();
		}	
		return state;
	}
	public JSONArray getAllInstalledApplication(){
		JSONArray ja=new JSONArray();
		List<PackageInfo> packageInfoList = ctx.getPackageManager().getInstalledPackages(0);
		for(PackageInfo packinfo:packageInfoList){
			JSONObject jobj=new JSONObject();
			try {
				jobj.put("packageName", packinfo.packageName);
				jobj.put("versionName", packinfo.versionName);
				jobj.put("loadLabel", packinfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString());
			}catch(Exception ex){
		        // Retries with an empty versionName. If this also throws, the package is left out
		        // of the array.
		        try {
					jobj.put("packageName", packinfo.packageName);
					jobj.put("versionName", "");
					jobj.put("loadLabel", packinfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString());
		        }catch(Exception e){
		        	jobj=null;
		        }
		        
			}
			if(jobj!=null){
				ja.put(jobj);
			}
		}
		return ja;
	}
	/**
	 * Builds a fixed one-element array and logs it.
	 */
	private JSONArray getjsonarray(){		
		JSONArray ja=new JSONArray();
		JSONObject jobj=new JSONObject();
		try {
			jobj.put("name", "孔");
			jobj.put("pwd", "hello");
		}catch(Exception ex){

		}
		ja.put(jobj);
		Log.d("...json",ja.toString());
		return ja;
	}
	}
