/*
 * Runs one ad request and one banner request with a client ID from the client system property and
 * prints each result. It then downloads the image named in the banner reply into an ImageView and
 * prints its size.
 */
package kr.calrodex.example;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;
import kr.calrodex.Pump;
import kr.calrodex.datacontroller.DataGetHandler;
import kr.calrodex.loader.userbanner.BitmapDownloadWorker;

/**
 * What a host app does with the library, run under Robolectric against the stand-in ad server:
 * mvn -B test -Dtest=Example [-Dclient=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts finished callbacks, success or failure, and the wait needs both.
     */
    private int results;

    @Test
    public void run() throws Exception {
        AdServer.start();
        final Context context = RuntimeEnvironment.getApplication();
        final ImageView banner = new ImageView(context);

        DataGetHandler handler = new DataGetHandler(context);
        handler.setParameter(System.getProperty("client", "demo"));
        handler.setDataListener(new DataGetHandler.DataListener() {
            public void didReceivedData(JSONObject data, boolean isBanner) {
                System.out.println((isBanner ? "banner data: " : "ad data: ") + data);
                results++;
                if (isBanner) {
                    // The worker does network I/O, so it runs on its own thread. AdServer's img
                    // value points at a 320x50 PNG named after mkey.
                    new Thread(new BitmapDownloadWorker(context, data.optString("img"), banner)).start();
                }
            }

            public void didFailData(int error, boolean isBanner) {
                System.out.println((isBanner ? "banner data failed: " : "ad data failed: ") + error);
                results++;
            }
        });
        handler.getData();
        handler.getBannerData();

        // If the banner request fails, no image is loaded, so the wait times out and the run
        // fails.
        Pump.until(() -> results == 2 && banner.getDrawable() != null);
        BitmapDrawable shown = (BitmapDrawable) banner.getDrawable();
        System.out.println("banner: " + shown.getBitmap().getWidth() + "x" + shown.getBitmap().getHeight());
    }
}
