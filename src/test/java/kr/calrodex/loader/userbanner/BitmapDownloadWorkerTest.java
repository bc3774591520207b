/*
 * Tests that BitmapDownloadWorker shows a downloaded PNG in an ImageView and keeps a single cached
 * file, named like the URL's last path segment, in the image temp folder.
 */
package kr.calrodex.loader.userbanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import adserver.AdServer;
import kr.calrodex.Pump;
import kr.calrodex.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloadWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the worker on its own thread and pumps the main looper until the view shows a drawable.
     * A worker that never sets one makes the wait time out.
     */
    private ImageView load(String url) throws Exception {
        ImageView view = new ImageView(context);
        new Thread(new BitmapDownloadWorker(context, url, view)).start();
        Pump.until(() -> view.getDrawable() != null);
        return view;
    }

    private String[] cached() {
        return new File(FileUtils.getIntance(context).getImgTempPath()).list();
    }

    @Test
    public void showsTheServedBitmapAndCachesIt() throws Exception {
        AdServer.start();
        ImageView view = load("https://img.service-two.example/a.png");
        // AdServer draws every PNG at 320x50.
        assertEquals(320, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertArrayEquals(new String[] {"a.png"}, cached());
    }

    @Test
    public void sameUrlComesFromCacheAndAnotherReplacesIt() throws Exception {
        HttpServer server = AdServer.start();
        load("https://img.service-two.example/b.png");
        // With the server stopped, the second load of b.png can only succeed from the cache.
        server.stop(0);
        load("https://img.service-two.example/b.png");

        AdServer.start();
        load("https://img.service-two.example/c.png");
        // Loading c.png leaves only its file, so the earlier b.png entry was removed.
        assertArrayEquals(new String[] {"c.png"}, cached());
    }

    @Test
    public void undecodableDownloadLeavesNoCacheFile() throws Exception {
        // Makes Robolectric's BitmapFactory reject bytes that are not an image, so the text body
        // fails to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Pump.serve("not an image");
        // Calling run() on the test thread finishes before the assertion, so no pumping is needed.
        new BitmapDownloadWorker(context, "https://img.service-two.example/d.png", new ImageView(context)).run();
        assertArrayEquals(new String[0], cached());

        AdServer.start();
        // A later download of the same URL must still show an image.
        load("https://img.service-two.example/d.png");
    }
}
