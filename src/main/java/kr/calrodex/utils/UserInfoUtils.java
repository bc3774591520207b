package kr.calrodex.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Builds the user key sent as _ukey from the advertising ID.
 */
public class UserInfoUtils {
	private static UserInfoUtils mInstance;
	
	public static synchronized UserInfoUtils getIntance(Context context) {
		if(mInstance == null) {
			mInstance = new UserInfoUtils();
		}
		return mInstance;
	}
	
	/**
	 * The ID percent-encoded for the query; a null ID gives an empty key.
	 */
	public String getUserInfo(String id) {
		if(id == null) {
			return "";
		}
		// Uri.encode escapes all but letters, digits and _-!.~'()*, so a-b:c gives a-b%3Ac.
		return Uri.encode(id);
	}
}
