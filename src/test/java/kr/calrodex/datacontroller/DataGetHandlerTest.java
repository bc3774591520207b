/*
 * Tests DataGetHandler against AdServer, which answers each request with a JSON object of its
 * query parameters, so the data a listener receives shows which keys were sent. One listener
 * stores the ad and banner results or error codes in separate fields, chosen by isBanner. Each
 * test pumps the main looper until the fields it needs are set.
 */
package kr.calrodex.datacontroller;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;
import kr.calrodex.Pump;
import kr.calrodex.parser.ZJSONObjectAdapter;

@RunWith(RobolectricTestRunner.class)
public class DataGetHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataGetHandler handler = new DataGetHandler(context);
    private JSONObject ad, banner;
    private Integer adError, bannerError;

    private void listen(String clientId) {
        handler.setParameter(clientId);
        handler.setDataListener(new DataGetHandler.DataListener() {
            public void didReceivedData(JSONObject data, boolean isBanner) {
                if (isBanner) banner = data; else ad = data;
            }

            public void didFailData(int error, boolean isBanner) {
                if (isBanner) bannerError = error; else adError = error;
            }
        });
    }

    @Test
    public void getDataSendsClientIdAndAdvertisingId() throws Exception {
        AdServer.start();
        listen("client1");
        handler.getData();

        Pump.until(() -> ad != null);
        // The ad request carries the client ID as _mkey and the encoded advertising ID as _ukey. A
        // UUID holds only hex digits and hyphens, which Uri.encode leaves as they are, so it
        // compares equal.
        assertEquals("client1", ad.getString("_mkey"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), ad.getString("_ukey"));
    }

    @Test
    public void getBannerDataSendsClientId() throws Exception {
        AdServer.start();
        listen("client1");
        handler.getBannerData();

        Pump.until(() -> banner != null);
        // The banner request sends the client ID under mkey, not _mkey.
        assertEquals("client1", banner.getString("mkey"));
    }

    @Test
    public void nullClientIdAndNullAdvertisingIdSendEmptyKeys() throws Exception {
        AdServer.start();
        listen(null);
        // getADData takes the advertising ID directly, so passing null tests the empty key from
        // UserInfoUtils, and the null client ID is expected to go out empty too.
        handler.getADData(null);

        Pump.until(() -> ad != null);
        assertEquals("", ad.getString("_mkey"));
        assertEquals("", ad.getString("_ukey"));
    }

    @Test
    public void unreachableServerFailsBothCallsWithIoError() throws Exception {
        // Stopping the server right after start leaves the proxy properties pointing at a tunnel
        // whose upstream connection is refused, so both requests fail with an I/O error.
        AdServer.start().stop(0);
        listen("client1");
        handler.getADData("id");
        handler.getBannerData();

        Pump.until(() -> adError != null && bannerError != null);
        assertEquals(ZJSONObjectAdapter.AD_ERROR_IO, (int) adError);
        assertEquals(ZJSONObjectAdapter.AD_ERROR_IO, (int) bannerError);
    }

    @Test
    public void arrayReplyIsNoData() throws Exception {
        // A top-level array is not a JSON object, so both calls are expected to report no data
        // instead of passing the array on.
        Pump.serve("[1]");
        listen("client1");
        handler.getADData("id");
        handler.getBannerData();

        Pump.until(() -> adError != null && bannerError != null);
        assertEquals(ZJSONObjectAdapter.AD_ERROR_NO_DATA, (int) adError);
        assertEquals(ZJSONObjectAdapter.AD_ERROR_NO_DATA, (int) bannerError);
    }
}
