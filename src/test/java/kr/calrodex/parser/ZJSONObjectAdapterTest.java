/*
 * Tests ZJSONObjectAdapter, a thread that fetches a URL and posts one Message to the given Handler
 * with the status in arg1, the error in arg2 and the parsed body in obj.
 */
package kr.calrodex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import kr.calrodex.Pump;

@RunWith(RobolectricTestRunner.class)
public class ZJSONObjectAdapterTest {
    private boolean posted;
    private int status, error;
    private Object obj;

    private void fetch(String url) throws Exception {
        // Cleared before each fetch, so a second fetch in one test waits for its own message.
        posted = false;
        // The Handler is bound to the main looper, which Pump.until idles.
        new ZJSONObjectAdapter(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                status = msg.arg1;
                error = msg.arg2;
                obj = msg.obj;
                posted = true;
            }
        }, url).start();
        Pump.until(() -> posted);
    }

    @Test
    public void objectBodyPostsCompleteAndJSONObject() throws Exception {
        AdServer.start();
        fetch("https://api.service-one.example/?k=v");
        assertEquals(ZJSONObjectAdapter.AD_STATUS_COMPLETE, status);
        assertEquals("v", ((JSONObject) obj).getString("k"));
    }

    @Test
    public void arrayBodyGivesJSONArrayAndOtherBodyGivesNull() throws Exception {
        // The leading space checks that the body is still read as an array despite whitespace.
        Pump.serve(" [1, 2]");
        fetch("https://api.service-one.example/");
        assertEquals(ZJSONObjectAdapter.AD_STATUS_COMPLETE, status);
        assertEquals(2, ((JSONArray) obj).length());

        Pump.serve("ok");
        fetch("https://api.service-one.example/");
        assertEquals(ZJSONObjectAdapter.AD_STATUS_COMPLETE, status);
        // A body that is neither an object nor an array still completes, with a null obj.
        assertNull(obj);
    }

    @Test
    public void malformedUrlPostsFailedWithItsError() throws Exception {
        // A URL with no scheme fails as malformed, so this test starts no server.
        fetch("no-scheme");
        assertEquals(ZJSONObjectAdapter.AD_STATUS_FAILED, status);
        assertEquals(ZJSONObjectAdapter.AD_ERROR_MALFORMEDURL, error);
        assertNull(obj);
    }
}
