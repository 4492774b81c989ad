/*
 * Checks HttpRequest end to end: constructing one starts the GET, and the result comes back
 * through the static AppSettings.serverResponse once AppSettings.isSessionReady turns true. get
 * polls that flag every 50 ms for up to 100 rounds, about five seconds, then returns the reply
 * that was published.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app2.AppSettings;
import radio.RadioStandIn;

/** HttpRequest, the app's one GET, against the stand-in radio. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Before
    public void startRadio() throws Exception {
        RadioStandIn.start();
        // Every test builds its URL from serverAddress, so the field must point at the radio
        // first. Two tests change it afterwards.
        AppSettings.serverAddress = RadioStandIn.ADDRESS;
    }

    @After
    public void stopRadio() {
        RadioStandIn.stop();
    }

    private static String get(String path) throws InterruptedException {
        new HttpRequest("http://" + AppSettings.serverAddress + path, 5000);
        for (int i = 0; i < 100 && !AppSettings.isSessionReady; i++) {
            Thread.sleep(50);
        }
        assertTrue("isSessionReady raised", AppSettings.isSessionReady);
        return AppSettings.serverResponse;
    }

    @Test
    public void getPublishesTheRadiosReply() throws Exception {
        assertEquals("<result><vol>20</vol><mute>1</mute></result>", get("/setvol?vol=20&mute=1"));
        assertEquals("20", RadioStandIn.state.getProperty("vol"));
    }

    @Test
    public void refusedConnectionGivesRetry() throws Exception {
        // Adding :1 aims the request at port 1 on the same host, where the connection is refused.
        AppSettings.serverAddress = RadioStandIn.ADDRESS + ":1";
        assertEquals("Retry", get("/init?language=en"));
    }

    @Test
    public void nullServerAddressGivesInvalidCmdWithoutACall() throws Exception {
        AppSettings.serverAddress = null;
        // No wait follows, so the constructor is expected to set the flag and INVALID_CMD by
        // itself, and the empty log shows nothing was sent.
        new HttpRequest("http://null/init?language=en", 5000);
        assertTrue(AppSettings.isSessionReady);
        assertEquals("INVALID_CMD", AppSettings.serverResponse);
        assertTrue(RadioStandIn.requests.isEmpty());
    }

    @Test
    public void zipBodyIsReadWhole() throws Exception {
        JSONObject page = new JSONObject(get("/list_airable?url=cloud/root"));
        assertEquals("Cloud music", page.getString("title"));
        assertEquals(2, page.getJSONObject("content").getJSONArray("entries").length());
    }

    @Test
    public void ampersandAndQuoteComeBackEscaped() throws Exception {
        RadioStandIn.state.setProperty("name", "Tom & Jerry's");
        // The ampersand comes back as &#38; and the apostrophe as &#39;.
        assertEquals("<result><name>Tom &#38; Jerry&#39;s</name></result>", get("/getdlnaname"));
    }
}
