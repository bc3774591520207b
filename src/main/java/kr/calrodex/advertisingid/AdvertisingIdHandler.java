package kr.calrodex.advertisingid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Starts a GetIdHandler and hands the advertising ID it posts, possibly null, to the listener on
 * the calling thread, which needs a Looper.
 */
public class AdvertisingIdHandler {
	private Context mContext;
	private AdvertisingIdListener mListener;
	
	public AdvertisingIdHandler(Context context) {
		mContext = context;
	}
	
	public void setAdvertisingIdListener(AdvertisingIdListener listener) {
		mListener = listener;
	}
	
	public void getAdvertisingId() {
		// Bound to the caller's Looper, so the listener runs on that thread; a thread without one
		// throws here.
		Handler newHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Read on arrival; a listener set later still gets the ID.
				if(mListener != null) {
					mListener.didReceiveData((String) msg.obj);
				}
			}
		};
		
		new GetIdHandler(mContext, newHandler).start();
	}
	
	public interface AdvertisingIdListener {
		abstract void didReceiveData(String id);
	}
}
