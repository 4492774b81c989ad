/*
 * Drives the app from launch to the main screen against RadioStandIn, with each test starting the
 * host first and stopping it afterwards. Tests seed shared preferences (privacy accepted, a saved
 * PIN) or RadioStandIn.state before launching, because the scan and /init read them. They then
 * step the app with RadioHost.runUntil conditions and check both the screens shown and the request
 * paths RadioStandIn logged.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app2.AppSettings;
import radio.RadioStandIn;

/** The start path: scan, privacy notice, device list, connecting with /init and a PIN, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Every test starts with RadioStandIn answering; tests that need the radio gone stop it
     * themselves.
     */
    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    /**
     * JUnit runs this even when a test fails, so one test's host never keeps serving the next.
     */
    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /**
     * Stores "check" true in the "privacy_policy.html" preferences so launch skips
     * PrivacyPolicyActivity; commit writes synchronously, so the value is in place before launch
     * reads it.
     */
    private static void acceptedPrivacyBefore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
    }

    @Test
    public void firstStartScansAsksForPrivacyAndListsTheRadio() throws Exception {
        RadioHost.launch();
        // With no accepted flag, the scan must end at the privacy notice within a bound of 20.
        Activity shown = RadioHost.runUntilShown(PrivacyPolicyActivity.class, 20);
        assertTrue(RadioHost.screen(shown), shown instanceof PrivacyPolicyActivity);

        // Tapping tv_pp accepts the notice; the wait checks for "Kitchen Radio" in the screen
        // text, not just for DeviceActivity, because the list fills after the screen shows.
        shown.findViewById(R.id.tv_pp).performClick();
        shown = RadioHost.runUntil(() -> RadioHost.current() instanceof DeviceActivity
                && RadioHost.screen(RadioHost.current()).contains("Kitchen Radio"), 30);
        assertTrue(RadioHost.screen(shown), shown instanceof DeviceActivity && RadioHost.screen(shown).contains("Kitchen Radio"));
        // Scanning and listing alone must leave the radio's request log empty.
        assertTrue(RadioStandIn.requests.isEmpty());
    }

    @Test
    public void connectingAsksForThePinAgainWhenWrongThenOpensTheMainScreen() throws Exception {
        acceptedPrivacyBefore();
        // The radio takes only PIN 4321; the first try below sends 1111, so the app must report it
        // wrong and ask again.
        RadioStandIn.state.setProperty("pin", "4321");
        RadioHost.launch();
        Activity devices = RadioHost.runUntilShown(DeviceActivity.class, 30);
        ListView list = devices.findViewById(R.id.lv);
        shadowOf(list).performItemClick(0);
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20);

        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edit_pin)).setText("1111");
        pin.findViewById(R.id.tv_ok).performClick();
        // The retry is a new Dialog, so the wait tells it from the first one by identity.
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != pin && ShadowDialog.getLatestDialog().isShowing(), 20);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) again.findViewById(R.id.tv_msg)).getText().toString().toLowerCase().contains("wrong"));

        ((EditText) again.findViewById(R.id.edit_pin)).setText("4321");
        again.findViewById(R.id.tv_ok).performClick();
        // Also waiting for iv_p3 to be disabled makes sure the presets have loaded before the
        // checks below.
        Activity main = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity
                && RadioHost.screen(RadioHost.current()).contains("Podcasts")
                && !RadioHost.current().findViewById(R.id.iv_p3).isEnabled(), 40);
        String screen = RadioHost.screen(main);
        assertTrue(screen, screen.contains("Internet Radio") && screen.contains("Podcasts"));
        // presets: two stations stored, the third slot empty
        assertTrue(main.findViewById(R.id.iv_p2).isEnabled());
        assertTrue(!main.findViewById(R.id.iv_p3).isEnabled());
        // The /init query carries the app's language code and the PIN that worked.
        assertTrue(RadioStandIn.requests.contains("/init?language=" + AppSettings.languageCode + "&PIN=4321"));
        // The working PIN is saved in the "PIN" preferences under the radio's key.
        assertEquals("4321", devices.getSharedPreferences("PIN", 0).getString("00:22:61:4A:10:7C", ""));
    }

    @Test
    public void aSavedPinIsUsedWithoutAsking() throws Exception {
        acceptedPrivacyBefore();
        RadioStandIn.state.setProperty("pin", "4321");
        // Seeding the PIN under that key lets connecting skip the dialog; the last check accepts
        // either no dialog or one without edit_pin.
        RuntimeEnvironment.getApplication().getSharedPreferences("PIN", 0).edit().putString("00:22:61:4A:10:7C", "4321").commit();
        RadioHost.launch();
        Activity devices = RadioHost.runUntilShown(DeviceActivity.class, 30);
        shadowOf((ListView) devices.findViewById(R.id.lv)).performItemClick(0);
        Activity main = RadioHost.runUntilShown(MainActivity.class, 30);
        assertTrue(RadioHost.screen(main), main instanceof MainActivity);
        assertTrue(RadioStandIn.requests.contains("/init?language=" + AppSettings.languageCode + "&PIN=4321"));
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue("no PIN dialog", last == null || last.findViewById(R.id.edit_pin) == null);
    }

    @Test
    public void aVersionWithSpacesAroundItStillConnects() throws Exception {
        // The version arrives with spaces around it and must still parse into
        // AppSettings.firmwareVersion.
        RadioStandIn.state.setProperty("ptver", " 20200101 ");
        RadioHost.connect();
        assertEquals(20200101, AppSettings.firmwareVersion);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "ar")
    public void aPhoneInArabicConnectsToTheRadioItPicks() throws Exception {
        // No asserts: the test passes if connect returns under the Arabic locale without throwing.
        RadioHost.connect();
    }

    @Test
    public void noRadioFoundShowsTheNotFoundView() throws Exception {
        // With the radio stopped before launch the scan finds nothing, so LaunchActivity shows
        // ll_not_find.
        RadioStandIn.stop();
        acceptedPrivacyBefore();
        Activity launch = RadioHost.launch();
        RadioHost.runUntil(() -> launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 40);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.ll_not_find).getVisibility());
    }

    @Test
    public void initFailingReturnsToTheStart() throws Exception {
        acceptedPrivacyBefore();
        RadioHost.launch();
        Activity devices = RadioHost.runUntilShown(DeviceActivity.class, 30);
        // Stopping the radio after the list shows but before the tap makes /init fail; the app
        // must fall back to LaunchActivity within the longer bound of 60.
        RadioStandIn.stop();
        shadowOf((ListView) devices.findViewById(R.id.lv)).performItemClick(0);
        Activity shown = RadioHost.runUntilShown(LaunchActivity.class, 60);
        assertTrue(RadioHost.screen(shown), shown instanceof LaunchActivity);
    }
}
