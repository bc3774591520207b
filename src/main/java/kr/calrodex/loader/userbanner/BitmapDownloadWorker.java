/*
 * Loads one image into an ImageView, using a one-file disk cache named after the URL's last path
 * segment, and shows it with a fade. run is meant for a worker thread. On a cache miss it clears
 * the temp directory, downloads and decodes the image, and writes it there as a PNG; on a hit it
 * decodes the stored file. It then posts itself to a main-looper Handler, which fades the view
 * out, swaps in the bitmap and fades it back in.
 */
package kr.calrodex.loader.userbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import kr.calrodex.utils.FileUtils;

public class BitmapDownloadWorker implements Runnable {
    /**
     * Held weakly so a pending download does not keep a discarded view alive; if the view is gone
     * by delivery time, nothing is shown.
     */
    public final WeakReference<ImageView> imageViewReference;
    /**
     * Written by run on the worker thread and read on the main thread only after the message has
     * been sent.
     */
    private Bitmap mBitmap;
    private String mUrl;
    private Handler mHandler;
    private Context mContext;

    public BitmapDownloadWorker(Context context, String url, ImageView imageView) {
        this.mContext = context;
        this.mUrl = url;
        this.imageViewReference = new WeakReference<ImageView>(imageView);

        mHandler = createHandler();
    }

    Handler createHandler() {
        // The main Looper lets handleMessage touch the view whichever thread built or ran the
        // worker.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BitmapDownloadWorker worker = (BitmapDownloadWorker)msg.obj;
                if(worker.imageViewReference != null) {
                    final ImageView imageView = worker.imageViewReference.get();
                    // A null bitmap from a failed download or decode leaves the current image
                    // untouched.
                    if (imageView != null && worker.mBitmap != null) {
                        // fade out, swap the bitmap, then fade back in
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        // Each half lasts 400 ms, so the full swap takes 800 ms, and the new
                        // bitmap appears at the midpoint.
                        animation.setDuration(400);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {}
                            public void onAnimationRepeat(Animation animation) {}

                            public void onAnimationEnd(Animation animation) {
                                imageView.setImageBitmap(mBitmap);
                                AlphaAnimation animation2 = new AlphaAnimation(0.0f, 1.0f);
                                animation2.setDuration(400);
                                imageView.startAnimation(animation2);
                            }
                        });
                        imageView.startAnimation(animation);
                        animation = null;
                    }
                }
            }
        };
    }

    @Override
    public void run() {
        Bitmap bitmap = null;

        Uri uri = Uri.parse(mUrl);
        // The cache key is only the last segment, e.g. a URL ending in /img/top.png is stored as
        // path + "/top.png", and URLs with the same final segment share one file.
        String fileName = uri.getLastPathSegment();
        // Sent as arg1: it is 1 only when the image was freshly downloaded and saved, and 0 on a
        // cache hit or a failure.
        int isTodaySaved = 0;

        //get bitmap file.
        String path = FileUtils.getIntance(mContext).getImgTempPath();
        File file = new File(path + "/" + fileName);
        if (!file.exists()) {
            Log.i("DLog", "!file.exists()");
            try {
                // Emptying the directory first means it holds at most the latest image; a failed
                // download leaves it empty.
                deleteFile(path);

                URLConnection conn = new URL(mUrl).openConnection();
                conn.setReadTimeout(10000);
                InputStream in = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();

                file.delete();
                try (FileOutputStream fOut = new FileOutputStream(file)) {
                    // If decodeStream returned null, compress throws a NullPointerException, and
                    // the catch below deletes the partly written file.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                }

                isTodaySaved = 1;
            } catch (Exception e) {
                // A file left by a failed save would be taken for a cache hit on later runs.
                file.delete();
                Log.e("Error", e.getMessage());
            }
        } else {
            Log.i("DLog", "file.exists()");
            BitmapFactory.Options fileOption = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(path + "/" + fileName, fileOption);
        }
        // Null whenever the download, decode or cached-file decode failed; the message is sent
        // anyway.
        this.mBitmap = bitmap;

        Message msg = this.mHandler.obtainMessage();
        // Sending the worker itself lets the handler reach both its view reference and its bitmap.
        msg.obj = this;
        msg.arg1 = isTodaySaved;
        this.mHandler.sendMessage(msg);
    }

    /**
     * Deletes the entries directly inside path. Any error, including a null listing, is swallowed,
     * so the download still proceeds.
     */
    private void deleteFile(String path) {
        try {
            File dir = new File(path);

            if (dir.isDirectory()) {
                File[] list = dir.listFiles();
                for (int i = 0; i < list.length; i++) {
                    File file = list[i];
                    file.delete();
                }
            }
        } catch (Exception e) {

        }
    }
}
