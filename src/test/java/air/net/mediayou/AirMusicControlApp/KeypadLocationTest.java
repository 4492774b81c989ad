package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radio.RadioStandIn;
import web.WebStandIn;

/** The local radio's location setup (vendor's location list) and the two remote-control keypads. */
@RunWith(RobolectricTestRunner.class)
public class KeypadLocationTest {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /** Local Radio on the main screen: the radio asks for its location (LocalSetup Y), the location list opens. */
    private static Activity openLocalRadio(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.tv_LR).performClick();
        Activity options = RadioHost.runUntilShown(OptionActivity.class, 30);
        assertEquals(Arrays.asList("Europe", "Asia"), ListsTest.rows(ListsTest.listShowing("Asia")));
        return options;
    }

    @Test
    public void locationSetupFromLocalRadio() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20200801");
        MainActivity main = RadioHost.connect();
        // backed out of the list: the radio keeps no location, the main screen comes back and asks again next time
        openLocalRadio(main).onBackPressed();
        main = (MainActivity) RadioHost.runUntilShown(MainActivity.class, 30);
        assertEquals("", RadioStandIn.state.getProperty("location"));
        openLocalRadio(main);

        ListsTest.click("Asia");
        assertEquals(Arrays.asList("Japan", "Korea"), ListsTest.rows(ListsTest.listShowing("Korea")));
        ListsTest.click("Japan");
        // Japan has no provinces: the setup ends and the local stations list
        ListsTest.listShowing("Riverside Local");
        assertTrue(RadioHost.current() instanceof ListActivity);
        assertEquals("2,1", RadioStandIn.state.getProperty("location"));
        assertEquals(Arrays.asList("/LocalSetup?sid=2", "/LocalSetup?sid=1"),
                RadioStandIn.requests.stream().filter(r -> r.startsWith("/LocalSetup")).collect(Collectors.toList()));
        String asked = WebStandIn.requests.toString();
        assertTrue(asked, asked.contains("/embedded/loc_list_SF_M8i.php?lang=eng&cont_id=2&ver=2")
                && asked.contains("/embedded/loc_list_SF_M8i.php?lang=eng&c_id=21&ver=2"));
    }

    /** Presses a key (a long press when asked) and waits until the radio got it and the keypad takes the next. */
    private static void press(Activity pad, int key, boolean longPress, String keysNow) throws InterruptedException {
        View button = pad.findViewById(key);
        if (longPress) {
            button.performLongClick();
        } else {
            button.performClick();
        }
        RadioHost.runUntil(() -> keysNow.equals(RadioStandIn.state.getProperty("keys")), 10);
        assertEquals(RadioStandIn.requests.toString(), keysNow, RadioStandIn.state.getProperty("keys"));
        RadioHost.runUntil(() -> false, 1);
    }

    @Test
    public void remoteControlKeypad() throws Exception {
        MainActivity main = RadioHost.connect();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_rc).isVisible());
        Activity pad = PhoneMusicTest.openFromMenu(main, R.id.action_rc, RemoteControlActivity.class);
        // a key pressed while the one before is still on its way is dropped
        pad.findViewById(R.id.btn_rc_home).performClick();
        press(pad, R.id.btn_rc_vol_up, false, "1");
        press(pad, R.id.btn_rc_vol_up, false, "1,9");
        press(pad, R.id.btn_rc_mute, true, "1,9,58");
        press(pad, R.id.tv_rc2, false, "1,9,58,116");
        pad.findViewById(R.id.iv_back).performClick();
        RadioHost.runUntilShown(MainActivity.class, 30);
        assertTrue(RadioHost.screen(RadioHost.current()), RadioHost.current() instanceof MainActivity);
    }

    @Test
    public void m8KeypadWhenTheRadioSupportsIt() throws Exception {
        RadioStandIn.state.setProperty("init.M8_SUPPORT", "1");
        MainActivity main = RadioHost.connect();
        Activity pad = PhoneMusicTest.openFromMenu(main, R.id.action_rc, RemoteControlM8Activity.class);
        assertTrue(RadioHost.screen(pad), pad instanceof RemoteControlM8Activity);
        press(pad, R.id.btn_rc_ok, false, "6");
        press(pad, R.id.btn_rc_next, false, "6,5");
        press(pad, R.id.btn_rc_sleep, true, "6,5,62");
        press(pad, R.id.tv_rc5, false, "6,5,62,119");
    }
}
