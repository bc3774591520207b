/*
 * Checks that AdvertisingIdHandler delivers the advertising ID to its listener on the main thread,
 * where the test runs, by pumping the main looper until the listener has run.
 */
package kr.calrodex.advertisingid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.calrodex.Pump;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdHandlerTest {
    private String id;
    /**
     * The listener sets this, and it stays null until the callback runs, so the pump waits on it.
     */
    private Thread thread;

    @Test
    public void handsTheDeviceIdToTheListenerOnTheCallersThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdvertisingIdHandler handler = new AdvertisingIdHandler(context);
        handler.setAdvertisingIdListener(new AdvertisingIdHandler.AdvertisingIdListener() {
            public void didReceiveData(String received) {
                id = received;
                thread = Thread.currentThread();
            }
        });
        handler.getAdvertisingId();

        Pump.until(() -> thread != null);
        // AdvertisingIdClient keeps one ID per device in SharedPreferences, so this call returns
        // the same ID the handler fetched.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), id);
        // The Handler was created on the test's main thread, so its message must be handled there
        // and not on the fetching thread.
        assertEquals(Looper.getMainLooper().getThread(), thread);
    }
}
