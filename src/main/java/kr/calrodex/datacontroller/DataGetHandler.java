/*
 * Requests ad data and banner data from two formatted URLs and reports each result to one
 * DataListener, with an isBanner flag telling the two apart. An ad request first obtains the
 * advertising ID through AdvertisingIdHandler and turns it into a user key with UserInfoUtils.
 * Only then does it start a ZJSONObjectAdapter thread; a banner request starts the adapter
 * directly. Each adapter posts back to a Handler created here, which maps the status and error
 * codes in the message to listener callbacks. setParameter should run before either request, since
 * mClientId is formatted into both URLs.
 */
package kr.calrodex.datacontroller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import kr.calrodex.advertisingid.AdvertisingIdHandler;
import kr.calrodex.parser.ZJSONObjectAdapter;
import kr.calrodex.utils.UserInfoUtils;

import org.json.JSONObject;

public class DataGetHandler {
	private static final String API_URL = "https://api.service-one.example/?_c=adgm&_mkey=%s&_ukey=%s";
	private static final String API_BANNER_URL = "https://img.service-two.example/?c=uimg&mkey=%s";
	
	private Context mContext;
	private String mClientId;
	private DataListener mListener;
	
	public DataGetHandler(Context context) {
		mContext = context;
	}
	
	/**
	 * A null id becomes empty, so the URL gets an empty key instead of the text "null" that
	 * String.format would insert.
	 */
	public void setParameter(String client_id) {
		mClientId		= client_id;
		
		if(mClientId == null) {
			mClientId = "";
		}
	}
	
	public void getAdvertisingId() {		
		AdvertisingIdHandler mAdvertisingIdHandler  = new AdvertisingIdHandler(mContext);
		mAdvertisingIdHandler.setAdvertisingIdListener(new AdvertisingIdHandler.AdvertisingIdListener() {
			@Override
            public void didReceiveData(String id) {
				// The ad request continues only once the ID arrives, so the user key can be built
				// from it.
				getADData(id);
            }
        });
		mAdvertisingIdHandler.getAdvertisingId();
	}
    
	public void getData() {
		getAdvertisingId();
    }
	
	public void getADData(String id) {
		String ukey 	= UserInfoUtils.getIntance(mContext).getUserInfo(id);
		
		String url 		= String.format(API_URL, mClientId, ukey);
		
		Log.i("DLog", "getData(), ukey = " + ukey + ", url = " + url);

        // The no-argument Handler binds to the Looper of the thread running getADData, so that
        // thread must have one; handleMessage runs there too.
        Handler newHandler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                
                // Results arriving while no listener is set are dropped without any callback.
                if(mListener == null) {
                	return;
                }
                
				int success = msg.arg1;
				if(success == ZJSONObjectAdapter.AD_STATUS_COMPLETE) {
					try {
						// If msg.obj holds anything other than a JSONObject, the cast throws and
						// the catch reports AD_ERROR_NO_DATA.
						final JSONObject obj 	= (JSONObject) msg.obj;
						
						if(obj == null) {
							mListener.didFailData(ZJSONObjectAdapter.AD_ERROR_NO_DATA, false);
						} else {
							mListener.didReceivedData(obj, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mListener.didFailData(ZJSONObjectAdapter.AD_ERROR_NO_DATA, false);
					}
				} else {
					// arg2 carries the adapter's error code, such as AD_ERROR_IO, and it is passed
					// on unchanged.
					int error 	 = msg.arg2;
					
					mListener.didFailData(error, false);
				}
            }
        };
        
        ZJSONObjectAdapter adapter  = new ZJSONObjectAdapter(newHandler, url);
        adapter.start();
	}
	
	public void getBannerData() {			
		String url 		= String.format(API_BANNER_URL, mClientId);
		
        // Handled as in getADData, but every callback passes isBanner true.
        Handler newHandler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                
                if(mListener == null) {
                	return;
                }
                
				int success = msg.arg1;
				if(success == ZJSONObjectAdapter.AD_STATUS_COMPLETE) {
					try {
						final JSONObject obj 	= (JSONObject) msg.obj;
						
						if(obj == null) {
							mListener.didFailData(ZJSONObjectAdapter.AD_ERROR_NO_DATA, true);
						} else {
							mListener.didReceivedData(obj, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						mListener.didFailData(ZJSONObjectAdapter.AD_ERROR_NO_DATA, true);
					}
				} else {
					int error 	 = msg.arg2;
					
					mListener.didFailData(error, true);
				}
            }
        };
        
        ZJSONObjectAdapter adapter  = new ZJSONObjectAdapter(newHandler, url);
        adapter.start();
	}
    
    public void setDataListener(DataListener listener) {
    	mListener = listener;
    }
    
    public interface DataListener {
        abstract void didReceivedData(JSONObject data, boolean isBanner);
        abstract void didFailData(int error, boolean isBanner);
    }
}
