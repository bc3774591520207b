/*
 * Fetches text from a URL on its own thread, parses it as JSON and posts one message to a Handler.
 * jsonStringFromUrl fills returnString and the status fields. run then parses by the first
 * character: '{' goes through jsonObjectFromJString and '[' through jsonArrayFromJString. It sends
 * arg1 as the status, arg2 as the error code and obj as the parsed result or null. Since a Thread
 * starts only once, each instance serves a single request.
 */
package kr.calrodex.parser;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class ZJSONObjectAdapter extends Thread {
    /**
     * Status codes travel in Message.arg1 and error codes in arg2 of the posted message.
     */
    public static int AD_STATUS_COMPLETE    = 0;
    public static int AD_STATUS_FAILED      = -1;

    public static int AD_ERROR_CONNECTION   = 1;
    public static int AD_ERROR_MALFORMEDURL = 2;
    public static int AD_ERROR_IO           = 3;
    public static int AD_ERROR_ETC          = 4;
    public static int AD_ERROR_NO_DATA      = 5;

    private  Handler        mHandler            = null;
    private  String         mJsonUrl            = null;
    private  String         returnString        = null;
    private  int            returnMsg           = 0;
    /**
     * Stays 0 on success, so arg2 is 0 unless a failure path set an error code.
     */
    private  int            exceptionMsg        = 0;

    public ZJSONObjectAdapter(Handler newHandler, String   url) {
        super();

        this.mHandler           = newHandler;
        this.mJsonUrl           = url;
        this.returnString       = null;
        this.returnMsg          = 0;
    }
    
    private void jsonStringFromUrl(String jsonUrl) {
    	try {
            URL url                     = new URL(jsonUrl);
            HttpURLConnection conn      = (HttpURLConnection) url.openConnection();
            
            // Connecting and each read are limited to 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            InputStream stream          = conn.getInputStream();
            if (stream == null) {
            	returnMsg 	    		= ZJSONObjectAdapter.AD_STATUS_FAILED;
            	exceptionMsg			= ZJSONObjectAdapter.AD_ERROR_CONNECTION;
            }
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            BufferedReader br           = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb            = new StringBuilder();
            
            // The body is read in 8192-char chunks: a full chunk is appended whole and a partial
            // one only up to resultSize. For example, 20000 chars read in full buffers append
            // 8192, 8192, then 3616.
            char readBuf[]      		= new char[8192];
            int resultSize		= 0;
            
            while ((resultSize = br.read(readBuf)) != -1) 
            {
                if (resultSize == readBuf.length) {
                    sb.append(readBuf);
                } else {
                    sb.append(String.copyValueOf(readBuf, 0, resultSize));
                }
            }
            br.close();
            
            this.returnString   	= sb.toString();    
            // Trimming lets run detect a leading '{' or '[' even when the body starts with
            // whitespace or newlines.
            this.returnString   	= this.returnString.trim();
            // Success is recorded only after the whole body has been read and closed; any
            // exception leaves returnString null.
            this.returnMsg      	= ZJSONObjectAdapter.AD_STATUS_COMPLETE;
    		} catch (MalformedURLException e) {
    			Log.i("DLog", "error url(MalformedURLException) = " + jsonUrl);
    			e.printStackTrace();
			
    			this.returnMsg 	    			= ZJSONObjectAdapter.AD_STATUS_FAILED;
    			this.exceptionMsg			= ZJSONObjectAdapter.AD_ERROR_MALFORMEDURL;
			    		
		} catch (IOException e) {
			Log.i("DLog", "error(IOException) url = " + jsonUrl);
			e.printStackTrace();
			
			this.returnMsg 	    	= ZJSONObjectAdapter.AD_STATUS_FAILED;
			this.exceptionMsg		= ZJSONObjectAdapter.AD_ERROR_IO;
				
		} catch (Exception e) {
			Log.i("DLog", "error url(Exception) = " + jsonUrl);
			e.printStackTrace();
			
			this.returnMsg 	    	= ZJSONObjectAdapter.AD_STATUS_FAILED;
			this.exceptionMsg		= ZJSONObjectAdapter.AD_ERROR_ETC;
		}
	}
    
    @Override
    public void run() {
        super.run();
        
        putTimeLog();
        
        Object obj = null;
		try {
			jsonStringFromUrl(this.mJsonUrl);
			// returnString is null when the fetch failed, so obj stays null and the failure codes
			// set during the fetch are sent.
			if(returnString != null) {		
				// Text starting with neither brace leaves obj null while arg1 still reports
				// AD_STATUS_COMPLETE; DataGetHandler treats that as no data.
				if(returnString.startsWith("{")) {
						ZJson json          = new ZJson();
						obj      = json.jsonObjectFromJString(returnString);
				} else if(returnString.startsWith("[")){
					ZJson json          = new ZJson();
					obj      = json.jsonArrayFromJString(returnString);
			     }
			} else {
				obj = null;
			} 
		} catch(Exception e) {
			obj = null;
		}
		
        // Without a handler the fetch and parse still run, but the result is discarded.
        if (this.mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.arg1 = this.returnMsg;
            msg.arg2 = this.exceptionMsg;
            msg.obj = obj;
            
            this.mHandler.sendMessage(msg);
        }
    }
    
    public void putTimeLog() {
        // Calendar.HOUR is the 12-hour-clock hour and the fields are not zero-padded, so 14:05:09
        // logs as 2:5:9.
        Calendar                mCal                = Calendar.getInstance();
        Log.i("TLog", "getData(), " + mCal.get(Calendar.HOUR) + ":" + mCal.get(Calendar.MINUTE) + ":" + mCal.get(Calendar.SECOND) + ", url = " + mJsonUrl);    	
    }
}
