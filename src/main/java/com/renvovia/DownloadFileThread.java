/*
 * Downloads one file or a set of files over HTTP GET into a folder under external storage on a
 * background thread, then reports the outcome to a plugin callback. run picks a path from two
 * flags: isBatch chooses a single URL/name pair or a map of URL to file name, and inNotification
 * chooses whether progress goes to the notification bar or to a progress dialog. Each download
 * goes through downloadFile, which fetches the entity and hands it to writeToPath to stream to
 * disk. Progress travels as Message objects posted to the mpbHandler of the DroidGap instance, so
 * the handler's thread acts on them, not this one.
 */
package com.renvovia;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.renvovia.api.Plugin;
import com.renvovia.api.PluginResult;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadFileThread extends Thread
{
    private DroidGap mDroidGap;
    /**
     * Content length of the file being downloaded, set by downloadFile before each write; it is
     * the divisor for byte-based percentages.
     */
    private long fileLength;
    /**
     * Bytes written so far for the current file; writeToPath resets it to zero at the start of
     * each file.
     */
    private long downLength;
    private String urlStr;
    private String fileName;
    /**
     * Maps each download URL (key) to the file name (value) it is saved under.
     */
    private HashMap<String, String> urlMap;
    private Plugin plugin;
    private String callbackId;
	/**
	 * Number of entries in urlMap, taken once in the constructor; it is the divisor for per-file
	 * batch progress.
	 */
	private int allFileNumber;
	/**
	 * Last whole percent posted to the notification; nothing resets it between files, so a later
	 * file only reports once it passes this value.
	 */
	private int currentDegree = 0;
	/**
	 * Count of files finished by this thread, raised by writeToPath in batch modes.
	 */
	private int downFileNumber = 0;
	private boolean isBatch = false;
	private boolean inNotification = false;

    /**
     * Sets only the URL and file name; plugin and callbackId stay null.
     */
    @Deprecated
    public DownloadFileThread(DroidGap droidGap, String url, String fn)
    {
        this.mDroidGap = droidGap;
        this.urlStr = url;
        this.fileName = fn;
    }

    public DownloadFileThread(DroidGap droidGap, String url, String fn, Plugin plugin, String callbackId)
    {
        this.mDroidGap = droidGap;
        this.urlStr = url;
        this.fileName = fn;
        this.plugin = plugin;
        this.callbackId = callbackId;

    }

    /**
     * Calls urlMap.size() here, so urlMap must be non-null; isBatch is forced to true and
     * inNotification stays false, so run takes the dialog batch path.
     */
    public DownloadFileThread(DroidGap droidGap, HashMap<String, String> urlMap, Plugin plugin, String callbackId)
    {
        this.mDroidGap = droidGap;
        this.urlMap = urlMap;
        this.allFileNumber = this.urlMap.size();
        this.plugin = plugin;
        this.callbackId = callbackId;
        this.isBatch = true;

    }

    /**
     * With inNotification true and isBatch false, run downloads only the first map entry through
     * downloadSingleAppFileInNotification.
     */
    public DownloadFileThread(DroidGap droidGap, HashMap<String, String> urlMap, Plugin plugin, String callbackId,boolean inNotification,boolean isBatch)
    {
        this.mDroidGap = droidGap;
        this.urlMap = urlMap;
        this.allFileNumber = this.urlMap.size();
        this.plugin = plugin;
        this.callbackId = callbackId;
        this.isBatch = isBatch;
        this.inNotification = inNotification;
    }

    public void run()
    {
    	boolean b = false;
    	Log.d(".....................dlfthread run","run");
    	
    	if(inNotification){
    		//for display downloading info in the notification bar
    		setDegree(Global.ProgressBarNotificationInit, 0);
        	if (isBatch) {
        		b = downloadBatchAppFiles();
        	}else{
        		b = downloadSingleAppFileInNotification();
        	}
    	}else {
    		if (!isBatch) {
        		b = downloadAppFile(urlStr, fileName);
        	}
        	else {
        		b = downloadBatchAppFiles();
        	}
		}
        	
        	

        // success and error take the same callbackId; only the method called and the message text
        // differ.
        if (b)
        {
            this.plugin.success(new PluginResult(PluginResult.Status.OK, "success"), this.callbackId);
        }
        else
        {
            this.plugin.error(new PluginResult(PluginResult.Status.OK, "fail"), this.callbackId);
        }
        
        // Posted after the callback in every mode; the empty catch keeps an exception here from
        // escaping run.
        try {
			setDegree(Global.ProgressBarNotificationClose, 100);
		} catch (Exception e) {
		}
    	Log.d(".....................dlfthread finish","finish");
    }

    /**
     * Returns false without trying when external storage is not mounted or the folder cannot be
     * created; any exception from the network or the file write also becomes false.
     */
    public boolean downloadAppFile(String url, String fn)
    {

        boolean result = false;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {

            Log.d("....downloadapp", url);

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separatorChar + Global.FileFolderName);

            if (!folder.exists())
            {
                // mkdir creates only the last level, so this depends on the storage root already
                // existing.
                boolean mkresult = folder.mkdir();
                if (!mkresult)
                {
                    return false;
                }
            }
            try
            {
                String Msg = this.downloadFile(

                url,
                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                + File.separatorChar + Global.FileFolderName, fn);
                if ("success".equals(Msg))
                {
                    result = true;

                }
                else
                {
                    result = false;

                }
            }
            catch (FileNotFoundException e)
            {
                result = false;

            }
            catch (Exception e)
            {
                result = false;

            }
        }

        return result;

    }

    @SuppressWarnings("unused")
    private boolean ifFileExists(String fileName)
    {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separatorChar + Global.FileFolderName + File.separatorChar + fileName);
        return f.exists();
    }

    /**
     * download one app file with notification displaying
     */
    public boolean downloadSingleAppFileInNotification()
    {
    	
    	boolean result = false;
    	
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		
    		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
    				+ File.separatorChar + Global.FileFolderName);
    		
    		if (!folder.exists())
    		{
    			boolean mkresult = folder.mkdir();
    			if (!mkresult)
    			{
    				return false;
    			}
    		}
    		try
    		{
    			
    			// Only the first entry is taken (if, not while); with an empty map nothing is
    			// downloaded and the method still returns true after the pause.
    			Set<?> set = this.urlMap.entrySet();
    			
        		Iterator<?> iter = set.iterator();
        		
        		if (iter.hasNext()) {
        			
        			Entry<?, ?> entry = (Entry<?, ?>) iter.next();
					
					Object key = entry.getKey(); 
					Object val = entry.getValue(); 
					 
					Log.d("...entry", key.toString() + ":" + val.toString());
					
					String Msg = this.downloadFile(
							key.toString(),
							Environment.getExternalStorageDirectory().getAbsolutePath()
							+ File.separatorChar + Global.FileFolderName, val.toString());
					
					if ("success".equals(Msg))
					{
						result = true;
					}
					else
					{
						result = false;
						return result;
					}
				}
				
        		try {
    				Thread.sleep(1000);
    			} catch (Exception e) {
    			}
        		
				if (!inNotification && isBatch) {
					setDegree(Global.ProgressBarMax, 100);
				}else if (inNotification && isBatch) {
					setDegree(Global.ProgressBarNotificationMax, 100);
				}
				
				result = true;
    		}
    		catch (Exception e)
    		{
    			result = false;
    			
    		}
    	}
    	
    	
    	
    	return result;
    }
    
    /**
     * Downloads every urlMap entry in the map's iteration order, which HashMap does not fix, and
     * stops at the first failure with false; files already saved stay on disk.
     */
    public boolean downloadBatchAppFiles()
    {

        boolean result = false;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separatorChar + Global.FileFolderName);

            if (!folder.exists())
            {
                boolean mkresult = folder.mkdir();
                if (!mkresult)
                {
                    return false;
                }
            }
            try
            {

                Set<?> set = this.urlMap.entrySet();
                Iterator<?> iter = set.iterator();

                String key = null;
                String val = null;
                while (iter.hasNext())
                {
                    Entry<?, ?> entry = (Entry<?, ?>) iter.next();

                    // The casts rely on keys and values being Strings, as the field's declared
                    // type requires.
                    key = (String) entry.getKey();
                    val = (String) entry.getValue();

                    Log.d("...entry", key + ":" + val);
                    String url = key;

                    String Msg = this.downloadFile(

                    url,
                            Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separatorChar + Global.FileFolderName, val);

                    // The empty success branch lets the loop go on; result stays false until every
                    // entry is done.
                    if ("success".equals(Msg))
                    {

                    }
                    else
                    {
                        result = false;

                        return result;

                    }

                }
                try {
    				Thread.sleep(1000);
    			} catch (Exception e) {
    			}
				if (!inNotification && isBatch) {
					setDegree(Global.ProgressBarMax, 100);
				}else if (inNotification && isBatch) {
					setDegree(Global.ProgressBarNotificationMax, 100);
				}
                result = true;

            }
            catch (Exception e)
            {
                result = false;

            }
        }

        return result;

    }

    /**
     * getHttpEntity returns null on a non-200 status or a request error, so getContentLength then
     * throws and the caller's catch turns that into false.
     */
    private String downloadFile(String url, String path, String fn) throws FileNotFoundException, IOException
    {
        String result = "success";
        HttpEntity entity = getHttpEntity(url);
        fileLength = entity.getContentLength();
        boolean match = writeToPath(entity, path, fn);
       
        if (!match)
        {
            result = "fail";
        }
        else
        {
        	// The full-progress message is sent here only for single downloads; the batch methods
        	// send their own after the loop.
        	if (!inNotification && !isBatch) {
				setDegree(Global.ProgressBarMax, 100);
			}else if(inNotification && !isBatch){
				setDegree(Global.ProgressBarNotificationMax, 100);
			}
        	
        }

        return result;
    }

    /**
     * Wraps each progress event in a Message from the DroidGap handler and posts it; types not
     * listed are ignored. Only the two message cases attach degree, and the ProgressBarMax case
     * always sends 100.
     */
    private void setDegree(int msgType, int degree)
    {
        Message msg;

        switch (msgType)
        {
            case Global.ProgressBarClose: // close progress dialog
                msg = this.mDroidGap.mpbHandler.obtainMessage();
                msg.what = Global.ProgressBarClose;

                this.mDroidGap.mpbHandler.sendMessage(msg);
                break;
            case Global.ProgressBarMessage: // update progressbar

                // This case posts with what set to ProgressBarMax and the computed degree as obj.
                msg = this.mDroidGap.mpbHandler.obtainMessage();
                msg.what = Global.ProgressBarMax;
                msg.obj = degree;
                this.mDroidGap.mpbHandler.sendMessage(msg);

                break;

            case Global.ProgressBarMax: // update degree to max

                msg = this.mDroidGap.mpbHandler.obtainMessage();
                msg.what = Global.ProgressBarMax;
                msg.obj = 100;
                this.mDroidGap.mpbHandler.sendMessage(msg);

                break;
                
            case Global.ProgressBarNotificationInit: // show notification
            	msg = this.mDroidGap.mpbHandler.obtainMessage();
            	msg.what = Global.ProgressBarNotificationInit;
           	 this.mDroidGap.mpbHandler.sendMessage(msg);
           	 break;
           	 
            case Global.ProgressBarNotificationClose: // hide progress
            	msg = this.mDroidGap.mpbHandler.obtainMessage();
            	msg.what = Global.ProgressBarNotificationClose;
           	 this.mDroidGap.mpbHandler.sendMessage(msg);
           	 break;
           	 
            case Global.ProgressBarNotificationMessage: // update notification progressbar
            	msg = this.mDroidGap.mpbHandler.obtainMessage();
            	msg.obj = degree;
                msg.what = Global.ProgressBarNotificationMessage;
           	 this.mDroidGap.mpbHandler.sendMessage(msg);
           	 break;

            default:
                break;

        }
    }

    /**
     * Builds a new DefaultHttpClient on each call; returns the response entity only for status
     * 200, otherwise null, and an exception is printed and also yields null.
     */
    public HttpEntity getHttpEntity(String url)
    {
        HttpEntity entity = null;
        try
        {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);

            HttpResponse response = httpclient.execute(httpget);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                entity = response.getEntity();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Streams the entity content into path/fileN in 100 KB reads, posting progress as it goes,
     * then sends a completion message chosen by the two flags. Returns false when the name
     * resolves outside path or any I/O step throws.
     */
    public boolean writeToPath(HttpEntity entity, String path, String fileN) throws EOFException
    {

        boolean result = false;
        downLength = 0;
    
        String fullPath = path + File.separatorChar + fileN;
        
        
        
        try
        {
            // Canonical paths resolve ".." and links, so a name like "../x" lands outside baseDir
            // and fails the prefix test; the trailing separator stops a sibling folder whose name
            // merely begins with the base name from matching.
            File baseDir = new File(path).getCanonicalFile();
            File target = new File(fullPath).getCanonicalFile();
            if (!target.getPath().startsWith(baseDir.getPath() + File.separator))
            {
                return false;
            }
            InputStream in = entity.getContent();
            byte[] buf = new byte[102400];
            int numread;
            float percent = 0;
            FileOutputStream outStream = null;
            // 本地写入文件
            outStream = new FileOutputStream(target);
            // read returns -1 at end of stream; the loop also stops on a read of 0.
            while ((numread = in.read(buf)) > 0)
            {
                outStream.write(buf, 0, numread);
                downLength += numread;
                if(!inNotification && !isBatch){
                    // Percent from bytes: 51200 of 204800 gives 0.25, sent as 25.
                    setDegree(Global.ProgressBarMessage, (int) (((float) downLength / this.fileLength) * 100));
                }
                else if(inNotification && !isBatch){
                	percent = (float) downLength / this.fileLength;
                    // Posts only when the whole percent rises past currentDegree, so a read that
                    // moves progress from 12.2% to 12.6% sends nothing.
                    if (currentDegree < (int) (percent * 100))
                    { // 每%1汇报一次
                    	setDegree(Global.ProgressBarNotificationMessage, (int) (percent * 100));
                        currentDegree = (int) (percent * 100);
                    }
                    // Sleeps 100 ms after each read in this mode, which slows the whole download.
                    try {
    					Thread.sleep(100);
    				} catch (Exception e) {
    				}
                	
                }

            }
            outStream.flush();
            outStream.close();

            if(!inNotification && !isBatch){
                setDegree(Global.ProgressBarClose, 100);
            }
            else if(!inNotification && isBatch){
            	
            	// Per-file progress: the second of three files gives 2/3 = 0.666…, posted as 66.
            	downFileNumber++;
            	
            	setDegree(Global.ProgressBarMessage, (int) (((float) downFileNumber / this.allFileNumber) * 100));
            	
            }else if(inNotification && !isBatch){
            	setDegree(Global.ProgressBarNotificationClose, 100);
            }else if(inNotification && isBatch){
            	downFileNumber++;
            	percent = (float) downFileNumber / this.allFileNumber;
            	
            	setDegree(Global.ProgressBarNotificationMessage, (int) (percent * 100));
        		// Close is sent when the last file brings the count up to allFileNumber, since
        		// only then does the int cast reach 100.
        		if ((int) (percent * 100) == 100)
        		{
        			 setDegree(Global.ProgressBarNotificationClose, 100);
        		
        		}
            	
            }
            result = true;

        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }
}
