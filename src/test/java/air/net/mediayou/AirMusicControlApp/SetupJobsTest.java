package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import radio.RadioStandIn;
import web.VendorContact;
import web.WebStandIn;

/** The setup jobs: Wi-Fi provisioning, the radio's Wi-Fi, contact form, settings, start-up logo, privacy notice. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {

    @Before
    public void startHost() throws Exception {
        // as in a new process: FileProvider's static cache holds no roots of an earlier test's directories
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The cache is emptied before the app starts, so any Uri the app builds in this test
        // resolves against this test's directories.
        RadioHost.start();
    }

    /**
     * Also called in the middle of the start-up logo test, together with startHost, to act out a
     * restart of the app's process.
     */
    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /**
     * Lets the app run for up to 10 seconds of its clock until a dialog shows. If the time runs
     * out, it still returns the latest dialog, which may be null or hidden, so the caller's
     * findViewById then fails instead of this helper.
     */
    private static Dialog shownDialog() throws InterruptedException {
        // The null check comes first because no dialog at all may have been shown yet in this
        // test.
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Provisions a radio that is on no network yet, through the start screen's Wi-Fi button, while
     * the phone's own network name is hidden.
     */
    @Test
    public void provisioningSendsTheWifiNameAndPasswordToANewRadio() throws Exception {
        // A new radio on no network yet; the phone's network name is hidden, one name typed before.
        RadioStandIn.state.setProperty("wifi_ssid", "");
        // The connection info set up by RadioHost.start is taken, marked as hidden through
        // reflection, and stored back as the info the app reads next.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        ReflectionHelpers.callInstanceMethod(info, "setHiddenSSID", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(wifi).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        // The history of typed network names is a JSON array in the "wifi" preferences; one
        // earlier name is put there so the test can check it survives a new entry.
        RuntimeEnvironment.getApplication().getSharedPreferences("wifi", 0).edit().putString("list", "[{\"ssid\":\"Cellar-Net\"}]").commit();
        Activity launch = RadioHost.launch();
        // With the radio's network name empty, the search finds no radio and the not-found panel
        // shows; the Wi-Fi button is on that panel.
        RadioHost.runUntil(() -> launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 40);

        launch.findViewById(R.id.iv_AirWifi).performClick();
        Dialog dialog = shownDialog();
        // OK with both fields empty is refused with a toast, and the dialog's scroll view stays
        // visible, so the dialog is still open for input.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Please enter"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sv).getVisibility());

        ((EditText) dialog.findViewById(R.id.act_ssid)).setText("Attic-Net");
        ((EditText) dialog.findViewById(R.id.edit_pw)).setText("secret-pw");
        dialog.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> ((TextView) launch.findViewById(R.id.tv_scan)).getText().toString().contains("joining"), 30);
        assertEquals("Attic-Net", RadioStandIn.state.getProperty("wifi_ssid"));
        assertEquals("secret-pw", RadioStandIn.state.getProperty("wifi_pw"));

        // the radio joined: the app looks again and lists it
        Activity shown = RadioHost.runUntil(() -> RadioHost.current() instanceof DeviceActivity
                && RadioHost.screen(RadioHost.current()).contains("Kitchen Radio"), 60);
        // The radio's screen text goes into the message so that a failure shows which screen was
        // open instead.
        assertTrue(RadioHost.screen(shown), shown instanceof DeviceActivity);
        // Both names are in the history: the typed one was added and the earlier one kept.
        String history = RuntimeEnvironment.getApplication().getSharedPreferences("wifi", 0).getString("list", "");
        assertTrue(history, history.contains("Cellar-Net") && history.contains("Attic-Net"));
    }

    /**
     * When Android hides the network's name, the dialog swaps the fixed name view for a field the
     * user can type into.
     */
    @Test
    public void provisioningWhileAndroidWithholdsTheNetworksNameLetsTheUserTypeIt() throws Exception {
        RadioStandIn.state.setProperty("wifi_ssid", ""); // a new radio on no network yet
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The shadow keeps this text as the SSID, so the app reads the same placeholder a phone
        // gives.
        shadowOf(info).setSSID("<unknown ssid>"); // what an app without location access is given
        shadowOf(wifi).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        Activity launch = RadioHost.launch();
        RadioHost.runUntil(() -> launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 40);
        launch.findViewById(R.id.iv_AirWifi).performClick();
        Dialog dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rl_ssid).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_ssid).getVisibility());
    }

    @Test
    public void provisioningClosedWhileSendingStopsSendingAndSearchesAgain() throws Exception {
        RadioStandIn.state.setProperty("wifi_ssid", ""); // a new radio on no network yet
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        Activity launch = RadioHost.launch();
        RadioHost.runUntil(() -> launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 40);
        launch.findViewById(R.id.iv_AirWifi).performClick();
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.act_ssid)).setText("Attic-Net");
        ((EditText) dialog.findViewById(R.id.edit_pw)).setText("secret-pw");
        dialog.findViewById(R.id.tv_ok).performClick();
        dialog.findViewById(R.id.iv_close).performClick();
        RadioHost.runUntil(() -> launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 40);
        assertEquals(View.VISIBLE, launch.findViewById(R.id.ll_not_find).getVisibility());
        assertEquals("", RadioStandIn.state.getProperty("wifi_ssid"));
    }

    /**
     * Provisioning from the device list's menu fills in the phone's current network, so only the
     * password is typed.
     */
    @Test
    public void provisioningFromTheDeviceListSendsThePhonesNetwork() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        RadioHost.launch();
        Activity devices = RadioHost.runUntilShown(DeviceActivity.class, 60);
        shadowOf(devices).clickMenuItem(R.id.action_wifi);
        Dialog dialog = shownDialog();
        // The Wi-Fi info carries the name in quotes, so this checks that the dialog shows it
        // without them.
        assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.tv_ssid)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_pw)).setText("home-pass-2");
        dialog.findViewById(R.id.tv_ok).performClick();
        // the radio answered with the salt: the app starts again and lists it
        Activity shown = RadioHost.runUntil(() -> RadioHost.current() instanceof DeviceActivity && RadioHost.current() != devices
                && RadioHost.screen(RadioHost.current()).contains("Kitchen Radio"), 90);
        assertTrue(RadioHost.screen(shown), shown != devices && RadioHost.screen(shown).contains("Kitchen Radio"));
        assertEquals("HomeNet", RadioStandIn.state.getProperty("wifi_ssid"));
        assertEquals("home-pass-2", RadioStandIn.state.getProperty("wifi_pw"));
    }

    @Test
    public void theRadiosWifiIsChosenFromItsListInSetupMode() throws Exception {
        RadioStandIn.state.setProperty("init.wifi_set_url", "http://" + RadioStandIn.ADDRESS + "/setup");
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        RadioHost.launch();
        Activity devices = RadioHost.runUntilShown(DeviceActivity.class, 30);
        shadowOf((ListView) devices.findViewById(R.id.lv)).performItemClick(0);
        // Waits until the list has built all three rows, so the clicks below by child index 0 and
        // 1 reach existing views.
        Activity wifi = RadioHost.runUntil(() -> RadioHost.current() instanceof WifiActivity
                && ((ListView) RadioHost.current().findViewById(R.id.list)).getChildCount() == 3, 30);
        String screen = RadioHost.screen(wifi);
        // The regex checks the order of the three names in the screen text, not just that they are
        // present.
        assertTrue(screen, screen.matches(".*\\[HomeNet\\].*\\[Attic-Net\\].*\\[Cafe Guest\\].*")); // strongest signal first

        ListView list = wifi.findViewById(R.id.list);
        // a password the network does not take: the radio says so, OK, and another network is picked
        list.getChildAt(0).performClick();
        Dialog first = shownDialog();
        ((EditText) first.findViewById(R.id.edit_pw)).setText("short");
        first.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> wifi.findViewById(R.id.fl_result).getVisibility() == View.VISIBLE, 20);
        assertTrue(RadioHost.screen(wifi), RadioHost.screen(wifi).contains("could not connect to this network:] [HomeNet]"));
        // The OK on the activity itself closes the result panel, so the list can be used again.
        wifi.findViewById(R.id.tv_ok).performClick();
        list.getChildAt(1).performClick();
        Dialog dialog = shownDialog();
        dialog.findViewById(R.id.tv_ok).performClick();
        // An empty password is refused on the phone with this toast, before anything is sent to
        // the radio.
        assertEquals("Please enter \"Password\".", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_pw)).setText("attic-pass-1");
        dialog.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> wifi.findViewById(R.id.fl_result).getVisibility() == View.VISIBLE, 20);
        screen = RadioHost.screen(wifi);
        assertTrue(screen, screen.contains("The radio is connecting to Attic-Net.") && screen.contains("Please restart the app."));
        assertTrue(RadioStandIn.requests.contains("/setwifi?ssid=Attic-Net&pw=attic-pass-1"));
        assertEquals("Attic-Net", RadioStandIn.state.getProperty("wifi_ssid"));
        assertEquals("attic-pass-1", RadioStandIn.state.getProperty("wifi_pw"));
        assertNull(RadioStandIn.state.getProperty("init.wifi_set_url")); // the radio left setup mode

        wifi.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/exit") && wifi.isFinishing(), 10);
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/exit"));
        assertTrue(wifi.isFinishing());
    }

    /**
     * Throws a ClassCastException if the id belongs to a view that is not an EditText, and a
     * NullPointerException if the dialog has no such view.
     */
    private static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void contactFormOnTheStartScreenIsSentToTheVendor() throws Exception {
        RadioStandIn.state.setProperty("wifi_ssid", ""); // no radio found
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        Activity launch = RadioHost.launch();
        RadioHost.runUntil(() -> launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE, 40);

        launch.findViewById(R.id.tv_contact).performClick();
        Dialog dialog = shownDialog();
        fill(dialog, R.id.edit_user, "Ann");
        fill(dialog, R.id.edit_email, "ann@mail.example");
        fill(dialog, R.id.edit_version, "1.2");
        fill(dialog, R.id.edit_desc, "The radio is not found.");
        dialog.findViewById(R.id.tv_submit).performClick();
        // "1.2" does not pass the version check: the toast says so and no message is sent, as the
        // empty list shows.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Wrong Version"));
        assertTrue(VendorContact.messages.isEmpty());

        fill(dialog, R.id.edit_version, "V1.0.0-2024");
        dialog.findViewById(R.id.tv_submit).performClick();
        RadioHost.runUntil(() -> "Thank you, your message was received.".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals("Thank you, your message was received.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, VendorContact.messages.size());
        assertEquals("ann@mail.example", VendorContact.messages.get(0).get("email"));
        assertEquals("V1.0.0-2024", VendorContact.messages.get(0).get("version"));
        // The message may carry more after the typed description, so only its start is compared.
        assertTrue(VendorContact.messages.get(0).get("cont_info").startsWith("The radio is not found."));
        // After a successful send the dialog closes on its own, and the start screen stays on its
        // not-found panel.
        RadioHost.runUntil(() -> !dialog.isShowing(), 5);
        assertTrue(!dialog.isShowing() && launch.findViewById(R.id.ll_not_find).getVisibility() == View.VISIBLE);
    }

    /**
     * The same form opened from the main screen's drawer: a missing description is refused, a full
     * form is sent, and an unreachable vendor host gives a failure toast.
     */
    @Test
    public void contactFormFromTheDrawerReportsWhatTheVendorSaid() throws Exception {
        // RadioHost.connect accepts the privacy notice and the rating beforehand and returns once
        // the main screen takes taps, so the drawer's items act.
        MainActivity main = RadioHost.connect();
        NavigationView drawer = main.findViewById(R.id.nv);
        drawer.getMenu().performIdentifierAction(R.id.nav_contact, 0);
        Dialog dialog = shownDialog();
        fill(dialog, R.id.edit_user, "Ben");
        fill(dialog, R.id.edit_email, "ben@mail.example");
        dialog.findViewById(R.id.tv_submit).performClick();
        assertEquals("Please enter \"Description\".", ShadowToast.getTextOfLatestToast());

        fill(dialog, R.id.edit_desc, "Two presets are missing.");
        dialog.findViewById(R.id.tv_submit).performClick();
        RadioHost.runUntil(() -> "Thank you, your message was received.".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals("Thank you, your message was received.", ShadowToast.getTextOfLatestToast());
        assertEquals("Two presets are missing.", VendorContact.messages.get(0).get("cont_info"));

        // the vendor's host does not answer: the app says so
        WebStandIn.stop();
        drawer.getMenu().performIdentifierAction(R.id.nav_contact, 0);
        Dialog again = shownDialog();
        fill(again, R.id.edit_user, "Ben");
        fill(again, R.id.edit_email, "ben@mail.example");
        fill(again, R.id.edit_desc, "Second try.");
        again.findViewById(R.id.tv_submit).performClick();
        RadioHost.runUntil(() -> "Sending failed, please try again".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals("Sending failed, please try again", ShadowToast.getTextOfLatestToast());
    }

    /** Drawer → Settings, as the user opens it; returns the settings screen with the radio's system info loaded. */
    private static Activity openSettings(MainActivity main) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        return RadioHost.runUntil(() -> RadioHost.current() instanceof ConfigurationActivity
                && RadioStandIn.state.getProperty("version").equals(String.valueOf(preference(RadioHost.current(), "pf_device_version").getSummary())), 20);
    }

    /**
     * The settings screens put their PreferenceFragmentCompat in the content view. This returns
     * null when no fragment is there yet or the key is absent, and throws if the fragment is of
     * another kind.
     */
    static Preference preference(Activity screen, String key) {
        Fragment fragment = ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment == null ? null : ((PreferenceFragmentCompat) fragment).findPreference(key);
    }

    /**
     * Renames the radio from settings, then Rescan leads back to the device list, which must show
     * the new name before the radio is picked again.
     */
    @Test
    public void settingsRenameTheRadioAndTheNextScanShowsTheNewName() throws Exception {
        Activity settings = openSettings(RadioHost.connect());
        assertEquals("Kitchen Radio", preference(settings, "pf_device_name").getSummary().toString());
        assertNull(preference(settings, "pf_sms")); // the radio has no message feature
        preference(settings, "pf_device_name").performClick();
        Dialog dialog = shownDialog();
        EditText name = dialog.findViewById(R.id.edit_key);
        name.setText("");
        dialog.findViewById(R.id.tv_ok).performClick();
        // An empty name is refused on the phone with a toast, before any request.
        assertEquals("Please enter \"Device name\".", ShadowToast.getTextOfLatestToast());
        name.setText("Attic Radio");
        dialog.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> "Attic Radio".equals(String.valueOf(preference(settings, "pf_device_name").getSummary())), 20);
        assertEquals("Attic Radio", preference(settings, "pf_device_name").getSummary().toString());
        // The space in the name is sent form-encoded as a plus sign.
        assertTrue(RadioStandIn.requests.contains("/setdlnaname?name=Attic+Radio"));
        assertEquals("Attic Radio", RadioStandIn.state.getProperty("name"));

        // Rescan: back to the device list, which shows the new name, and connect again
        preference(settings, "pf_rescan").performClick();
        Activity devices = RadioHost.runUntil(() -> RadioHost.current() instanceof DeviceActivity
                && RadioHost.screen(RadioHost.current()).contains("Attic Radio"), 60);
        assertTrue(RadioHost.screen(devices), RadioHost.screen(devices).contains("Attic Radio"));
        shadowOf((ListView) devices.findViewById(R.id.lv)).performItemClick(0);
        assertTrue(RadioHost.runUntilShown(MainActivity.class, 30) instanceof MainActivity);
    }

    /**
     * The name is cut so that no character is split: each umlaut takes 6 characters encoded (84 /
     * 14). Ten of them take 60, which fits in 64, while an eleventh would make 66, so ten remain.
     */
    @Test
    public void settingsCutALongNameAtAWholeCharacter() throws Exception {
        Activity settings = openSettings(RadioHost.connect());
        preference(settings, "pf_device_name").performClick();
        Dialog dialog = shownDialog();
        ((EditText) dialog.findViewById(R.id.edit_key)).setText("ääääääääääääää");
        dialog.findViewById(R.id.tv_ok).performClick();
        // 14 umlauts take 84 characters encoded; whole ones up to 64 are sent
        RadioHost.runUntil(() -> "ääääääääää".equals(String.valueOf(preference(settings, "pf_device_name").getSummary())), 20);
        assertEquals("ääääääääää", RadioStandIn.state.getProperty("name"));
        assertEquals("ääääääääää", preference(settings, "pf_device_name").getSummary().toString());
    }

    @Test
    public void settingsShowTheRadiosVersionAndNetwork() throws Exception {
        Activity settings = openSettings(RadioHost.connect());
        assertTrue(RadioStandIn.requests.contains("/GetSystemInfo"));
        preference(settings, "pf_net").performClick();
        Activity info = RadioHost.runUntilShown(ConfigNetInfoActivity.class, 10);
        // Each row is a preference key and the summary expected for it; the key is the assertion's
        // message, so a failing row names itself.
        String[][] shown = {{"pf_stu", "Connected"}, {"pf_mac", "00:22:61:4A:10:7C"}, {"pf_ssid", "HomeNet"}, {"pf_signal", "3"},
            {"pf_enc", "WPA2"}, {"pf_ip", RadioStandIn.ADDRESS}, {"pf_subnet", "255.0.0.0"}, {"pf_gw", "127.0.0.1"},
            {"pf_dns1", "127.0.0.1"}, {"pf_dns2", "127.0.0.53"}};
        for (String[] row : shown) {
            assertEquals(row[0], row[1], String.valueOf(preference(info, row[0]).getSummary()));
        }
    }

    /**
     * The update runs from the settings offer until the radio reports success, and ends with the
     * app asking the radio to exit.
     */
    @Test
    public void settingsUpdateTheFirmwareUntilTheRadioSaysOk() throws Exception {
        MainActivity main = RadioHost.connect();
        // Set only after connecting, so the offer comes from the settings screen's check and not
        // from the start.
        RadioStandIn.state.setProperty("new_firmware", "YES"); // offered after the app connected
        Activity settings = openSettings(main);
        preference(settings, "pf_sw").performClick();
        Dialog offer = shownDialog();
        assertEquals("A new software version is available. Update now?", ((TextView) offer.findViewById(R.id.tv_alert_msg)).getText().toString());
        offer.findViewById(R.id.tv_ok).performClick();
        // Waits for a dialog other than the offer, since the offer itself may still be the latest
        // one shown.
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing(), 60);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(R.id.tv_alert_msg)).getText() + " " + RadioStandIn.requests + ShadowToast.getTextOfLatestToast(), ((TextView) done.findViewById(R.id.tv_alert_msg)).getText().toString().startsWith("The software was updated."));
        assertTrue(RadioStandIn.requests.contains("/checknewsw") && RadioStandIn.requests.contains("/updatenewsw"));
        assertEquals("V1.0.1", RadioStandIn.state.getProperty("version"));
        done.findViewById(R.id.tv_ok).performClick(); // the radio restarts: the app quits
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/exit"), 10);
        assertTrue(RadioStandIn.requests.contains("/exit"));
    }

    /**
     * init.SMS_SUPPORT is set before connecting, so the radio reports the message feature and the
     * settings show the pf_sms entry.
     */
    @Test
    public void settingsChangeTheMessageOnTheRadio() throws Exception {
        RadioStandIn.state.setProperty("init.SMS_SUPPORT", "1");
        Activity settings = openSettings(RadioHost.connect());
        preference(settings, "pf_sms").performClick();
        Dialog dialog = shownDialog();
        EditText text = dialog.findViewById(R.id.edit_key);
        assertEquals("Back at six", text.getText().toString());
        text.setText("");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals("Please enter \"Message\".", ShadowToast.getTextOfLatestToast());
        text.setText("Dinner at eight");
        dialog.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> "Updated.".equals(ShadowToast.getTextOfLatestToast()), 20);
        assertEquals("Updated.", ShadowToast.getTextOfLatestToast());
        // Spaces in the message are sent as plus signs, as with the device name.
        assertTrue(RadioStandIn.requests.contains("/SetSMSMsg?msg=Dinner+at+eight"));
        assertEquals("Dinner at eight", RadioStandIn.state.getProperty("sms_msg"));
    }

    /** The shown alert whose title or message is the text, or null. */
    private static Dialog shownAlert(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (int id : new int[] {R.id.tv_alert_title, R.id.tv_alert_msg}) {
                TextView view = dialog.findViewById(id);
                if (dialog.isShowing() && view != null && view.getText().toString().equals(text)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    /** The outside screen the app asked a result of (picture pick, crop; not a permission request), as Android hands it on; null when none. */
    static ShadowActivity.IntentForResult askedForResult(Activity screen) {
        // Each call takes the next entry from the shadow's queue, so the entries skipped here
        // (negative request codes and permission requests) are used up and not seen again.
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        while (next != null && (next.requestCode < 0 || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()))) {
            next = shadowOf(screen).getNextStartedActivityForResult();
        }
        return next;
    }

    /**
     * Main menu → start-up picture; the user picks a photo in the gallery (the first time after
     * allowing photos and leaving the gallery once) and keeps a 4:3 part in the crop screen. The
     * host's part answers the outside screens with a picture it made.
     */
    private static Activity sendStartUpPicture(boolean firstTime, Color left, Color right) throws Exception {
        // The start-up picture flow: connect, open the start-up screen from the menu, then answer
        // the gallery and crop requests with files made here.
        MainActivity main = RadioHost.connect();
        // the menu item answers once the main screen is ready: the user taps again until it opens
        Activity startup = RadioHost.runUntil(() -> RadioHost.current() instanceof StartUpActivity
                || shadowOf(main).clickMenuItem(R.id.action_start) && false, 20);
        assertTrue(RadioHost.screen(startup), startup instanceof StartUpActivity);
        // The photo is written to the app's cache directory and handed over as a file Uri, as a
        // gallery would return it.
        File photo = new File(startup.getCacheDir(), "photo.jpg");
        // 800 by 600 pixels: rows 0 to 59 stay black, and below them x 0 to 399 take the left
        // colour and x 400 to 799 the right.
        BufferedImage picture = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D paint = picture.createGraphics(); // a black band on top (cropped away), two colours below
        paint.setColor(left);
        paint.fillRect(0, 60, 400, 540);
        paint.setColor(right);
        paint.fillRect(400, 60, 400, 540);
        ImageIO.write(picture, "jpg", photo);

        // On the first run photo access is withdrawn, so the app must ask first; the grant and the
        // result are delivered by hand, since no system dialog runs here.
        if (firstTime) {
            // photos not allowed yet: the app asks, Android's dialog (the host's part) is allowed
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            startup.findViewById(R.id.tv_choose_pic).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(startup).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // Two grants are passed for the request, one for each of the two permissions withdrawn
            // above.
            startup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // the gallery opens; the user leaves it without a pick once
            ShadowActivity.IntentForResult gallery = askedForResult(startup);
            assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
            // Leaving the gallery without a pick must not lead to a crop request, which the null
            // check below confirms.
            shadowOf(startup).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
            assertNull(askedForResult(startup));
        }
        startup.findViewById(R.id.tv_choose_pic).performClick();
        ShadowActivity.IntentForResult pick = askedForResult(startup);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(startup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The crop request follows the pick; its "output" extra names the file the crop screen
        // must write.
        ShadowActivity.IntentForResult crop = askedForResult(startup);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The 640 by 480 part starting at (80, 60) keeps 4:3 and drops the black band; the left
        // colour covers x 80 to 399 and the right x 400 to 719, so they meet at the middle.
        ImageIO.write(picture.getSubimage(80, 60, 640, 480), "jpg", cropOutput(startup, crop));
        // (a crop screen that writes to "output" may hand back no Intent)
        shadowOf(startup).receiveResult(crop.intent, Activity.RESULT_OK, firstTime ? new Intent() : null);
        return startup;
    }

    /** The file the crop screen is asked to write: the one behind the app's FileProvider Uri, by its file_paths ("files" or "external_files"). */
    private static File cropOutput(Activity startup, ShadowActivity.IntentForResult crop) {
        // A first path segment of "files" maps to the app's files directory, and any other segment
        // to the external files directory; the file's name is the Uri's last segment.
        Uri output = crop.intent.getParcelableExtra("output");
        return new File("files".equals(output.getPathSegments().get(0)) ? startup.getFilesDir() : startup.getExternalFilesDir(null),
                output.getLastPathSegment());
    }

    /** The logo's pixel at x, y is near the colour (JPEG is lossy). */
    private static void assertColour(Color expected, BufferedImage logo, int x, int y) {
        // The check adds up the absolute differences of the three channels and passes below 60.
        // For example, an expected (255, 200, 0) and a seen (250, 195, 10) differ by 5 + 5 + 10 =
        // 20.
        Color seen = new Color(logo.getRGB(x, y));
        assertTrue(seen + " at " + x + "," + y + ", not " + expected, Math.abs(seen.getRed() - expected.getRed())
                + Math.abs(seen.getGreen() - expected.getGreen()) + Math.abs(seen.getBlue() - expected.getBlue()) < 60);
    }

    /** Sends a picture of the two colours; the logo the radio kept shows them where the crop puts them. */
    private static void sendStartUpLogo(boolean firstTime, Color left, Color right) throws Exception {
        sendStartUpPicture(firstTime, left, right);
        RadioHost.runUntil(() -> shownAlert("Please restart the app.") != null, 30);
        assertTrue(RadioStandIn.requests.toString(), shownAlert("Please restart the app.") != null);
        assertTrue(RadioStandIn.requests.contains("/mylogo?url=http://127.0.0.1:8889/mylogo.jpg"));
        BufferedImage logo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(RadioStandIn.state.getProperty("logo_jpeg"))));
        // The 640 by 480 crop arrives halved at 320 by 240, so the colours meet at x = 160. Points
        // 60 and 80 lie in the left half and 240 and 260 in the right, at the top row 4 and at row
        // 200.
        assertEquals(320, logo.getWidth());
        assertEquals(240, logo.getHeight());
        assertColour(left, logo, 60, 4);
        assertColour(left, logo, 80, 200);
        assertColour(right, logo, 240, 4);
        assertColour(right, logo, 260, 200);
    }

    /**
     * Sends a logo twice: the first time with the permission and gallery detour, then again after
     * a restart of the process.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the app's scaling (Bitmap.createBitmap with a matrix) draws nothing under legacy graphics
    public void startUpLogoIsCroppedServedAndFetchedByTheRadio() throws Exception {
        // The right colour (0, 128, 128) differs from the orange in every channel, so a swap of
        // the halves would fail the check.
        sendStartUpLogo(true, Color.ORANGE, new Color(0, 128, 128));
        // the app restarted, as it asks, and a second picture sent
        shownAlert("Please restart the app.").findViewById(R.id.tv_ok).performClick();
        // stopHost then startHost acts out a new process: the permissions are granted again, so
        // the second run takes the direct path with no detour.
        stopHost();
        startHost();
        sendStartUpLogo(false, Color.BLUE, Color.YELLOW);
    }

    @Test
    public void startUpLogoOnARadioWithoutOneEndsInFailure() throws Exception {
        RadioStandIn.state.setProperty("logo", "0");
        Activity startup = sendStartUpPicture(false, Color.WHITE, Color.BLACK);
        RadioHost.runUntil(() -> shownAlert("Update failed.") != null, 30);
        Dialog failed = shownAlert("Update failed.");
        assertTrue(RadioStandIn.requests.toString(), failed != null);
        assertNull(RadioStandIn.state.getProperty("logo_jpeg"));
        failed.findViewById(R.id.tv_ok).performClick();
        assertEquals(View.GONE, startup.findViewById(R.id.fl_load).getVisibility());
    }

    /**
     * The crop screen reports success but left an empty file. The app must send nothing to the
     * radio and still let the back key return to the main screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startUpPictureTheCropScreenLeftEmptyStillLetsTheUserGoBack() throws Exception {
        MainActivity main = RadioHost.connect();
        // The same tap-until-shown loop as in sendStartUpPicture; this test never checks that the
        // start-up screen opened.
        Activity startup = RadioHost.runUntil(() -> RadioHost.current() instanceof StartUpActivity
                || shadowOf(main).clickMenuItem(R.id.action_start) && false, 20);
        File photo = new File(startup.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        startup.findViewById(R.id.tv_choose_pic).performClick();
        // The first request is taken as the gallery pick without checking it, since permissions
        // are already granted and none is asked for.
        shadowOf(startup).receiveResult(askedForResult(startup).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the crop screen answers done but left its output empty: nothing is sent, back leaves
        ShadowActivity.IntentForResult crop = askedForResult(startup);
        // Zero bytes are written to the file the app named, standing for a crop screen that wrote
        // nothing.
        java.nio.file.Files.write(cropOutput(startup, crop).toPath(), new byte[0]);
        shadowOf(startup).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        startup.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(RadioHost.screen(startup), RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity, 10) instanceof MainActivity);
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.stream().noneMatch(r -> r.startsWith("/mylogo")));
    }

    /** Drawer → Privacy policy with the phone set to the language; returns the page the notice loads, then goes back. */
    private static String openPrivacyNotice(MainActivity main, Locale language) throws InterruptedException {
        // Changes the JVM-wide default locale; the caller must set it back, as the finally block
        // in privacyNoticeFromTheMainScreenShowsThePageForTheAppsLanguage does.
        Locale.setDefault(language);
        ((NavigationView) main.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.nav_pp, 0);
        Activity notice = RadioHost.runUntil(() -> RadioHost.current() instanceof PrivacyPolicyActivity
                && shadowOf((WebView) RadioHost.current().findViewById(R.id.wv)).getLastLoadedUrl() != null, 30);
        String page = shadowOf((WebView) notice.findViewById(R.id.wv)).getLastLoadedUrl();
        notice.findViewById(R.id.tv_pp_back).performClick();
        RadioHost.runUntilShown(MainActivity.class, 10);
        return page;
    }

    /**
     * Acts out a certificate failure on the policy host: the WebView client is called with a
     * handler built by reflection and no SslError. After the user answers yes in the alert, the
     * WebView loads the copy bundled in the app's assets.
     */
    @Test
    public void privacyNoticeOnAnUntrustedCertificateShowsTheAppsCopyWhenTheUserSaysYes() throws Exception {
        MainActivity main = RadioHost.connect();
        ((NavigationView) main.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.nav_pp, 0);
        Activity notice = RadioHost.runUntil(() -> RadioHost.current() instanceof PrivacyPolicyActivity
                && shadowOf((WebView) RadioHost.current().findViewById(R.id.wv)).getLastLoadedUrl() != null, 30);
        WebView page = notice.findViewById(R.id.wv);
        // the policy host's certificate fails the check; the user answers yes
        shadowOf(page).getWebViewClient().onReceivedSslError(page, ReflectionHelpers.callConstructor(android.webkit.SslErrorHandler.class), null);
        shownAlert("Certificate error").findViewById(R.id.tv_ok).performClick();
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * The policy page is chosen by the app's language. A language the policy host lacks falls back
     * to English after a request for it, and a policy host that does not answer falls back to the
     * bundled copy.
     */
    @Test
    public void privacyNoticeFromTheMainScreenShowsThePageForTheAppsLanguage() throws Exception {
        MainActivity main = RadioHost.connect();
        Locale before = Locale.getDefault();
        try {
            assertEquals("https://policy-primary.example/web/policy/de.html", openPrivacyNotice(main, Locale.GERMANY));
            // Opening the notice also posts a notification with id 1 whose title is checked here.
            NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("Privacy policy", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // no Finnish page on the policy host: its English page
            assertEquals("https://policy-primary.example/web/policy/en.html", openPrivacyNotice(main, new Locale("fi", "FI")));
            assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.stream().anyMatch(r -> r.startsWith("policy-primary.example GET /web/policy/fi.html")));
            // the policy hosts do not answer: the copy that comes with the app
            WebStandIn.stop();
            assertEquals("file:///android_asset/privacy_policy.html", openPrivacyNotice(main, Locale.GERMANY));
        } finally {
            // Restored even when an assertion fails, so later tests in this JVM see the locale
            // they started with; the AppSettings language fields are set to match, with langCode
            // fixed to "eng".
            Locale.setDefault(before);
            app2.AppSettings.languageCode = before.getLanguage();
            app2.AppSettings.localeTag = before.toString();
            app2.AppSettings.langCode = "eng";
        }
    }
}
