package kr.calrodex.utils;

import android.content.Context;

import java.io.File;

/**
 * Paths of the library's files under the app's cache dir.
 */
public class FileUtils {
	private static FileUtils mInstance;
	
	private Context mContext;
	
	private FileUtils(Context context) {
		mContext = context;
	}
	
	public static synchronized FileUtils getIntance(Context context) {
		if(mInstance == null) {
			// Holds the application context, never an Activity; contexts passed on later calls are
			// ignored.
			mInstance = new FileUtils(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
	 * The banner image cache folder, created when missing.
	 */
	public String getImgTempPath() {
		File dir = new File(mContext.getCacheDir(), "img_temp");
		// An existing folder is fine.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
