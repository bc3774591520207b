/*
 * Looks up the device's advertising ID through Google Play services on its own thread, so start()
 * must be used rather than run() on the main thread. The ID string is handed back as the obj of a
 * single message to the supplied Handler, which then reads it on that Handler's thread.
 */
package kr.calrodex.advertisingid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GetIdHandler extends Thread {
    private  Handler        mHandler            = null;
    
    private Context mContext;

    public GetIdHandler(Context context, Handler     newHandler) {
        super();
        this.mContext           = context;
        this.mHandler           = newHandler;
    }    

    private String getAdvertisingId() {
    	AdvertisingIdClient.Info adInfo = null;
    	
    	try {    		
    		adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
    		Log.i("DLog", "adInfo = " + adInfo);
    		
    		return adInfo.getId();
    		
    	} catch(Exception e) {
    		Log.i("DLog", "adInfo = null");
    		e.printStackTrace();
    		
    		return null;
    	}
    	
	}
    
    @Override
    public void run() {
        super.run();
                
        // With no handler the lookup is skipped entirely. Otherwise one message is always sent,
        // with obj null when the lookup threw.
        if (this.mHandler != null) {
        	Message msg = this.mHandler.obtainMessage();
        	msg.obj = getAdvertisingId();
            
            this.mHandler.sendMessage(msg);
        }
    }
}
