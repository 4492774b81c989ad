package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import radio.RadioStandIn;

/** The main screen (sources, presets, player bar, update offer) and the internet-radio player. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
        // the user rated the app before, so no rating dialog holds the screen
        RuntimeEnvironment.getApplication().getSharedPreferences("rank", 0).edit().putBoolean("ranked", true).commit();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /** The radio plays this station already when the app connects (started on the radio itself). */
    private static void radioPlays(String station) {
        RadioStandIn.state.setProperty("playing", station);
    }

    /**
     * Sends a raw down and a raw up 10 ms apart at 0,0, so the view's touch handling runs rather
     * than just its click listener.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Activity runUntilShows(Class<? extends Activity> screen, String text) throws InterruptedException {
        // Polls until the current activity is of the given class and its screen text holds the
        // text. The assertion repeats both so a timeout fails with diagnostics.
        Activity shown = RadioHost.runUntil(() -> screen.isInstance(RadioHost.current()) && RadioHost.screen(RadioHost.current()).contains(text), 30);
        assertTrue(RadioHost.screen(shown) + RadioStandIn.requests, screen.isInstance(shown) && RadioHost.screen(shown).contains(text));
        return shown;
    }

    private static boolean requested(String request) {
        // An exact match on the whole request, query included, unlike a prefix count.
        return RadioStandIn.requests.contains(request);
    }

    @Test
    public void sourcesOpenTheirScreensAndPresetsFollowTheHotKeyList() throws Exception {
        MainActivity main = RadioHost.connect();
        assertTrue(main.findViewById(R.id.iv_p1).isEnabled() && main.findViewById(R.id.iv_p2).isEnabled());
        assertTrue(!main.findViewById(R.id.iv_p3).isEnabled() && main.findViewById(R.id.iv_p5).getVisibility() == View.VISIBLE);
        // Each entry holds a button id, the activity class it must start and the "child" extra it
        // must carry, which is null where none is passed.
        Object[][] routes = {{R.id.tv_IR, ListActivity.class, "52"}, {R.id.tv_FM, FMActivity.class, null},
            {R.id.tv_DAB, ListActivity.class, "91"}, {R.id.tv_POD, ListActivity.class, "191"}, {R.id.tv_USB, ListActivity.class, "122"},
            {R.id.tv_UPnP, ListActivity.class, "8"}, {R.id.tv_CD, ListActivity.class, "146"}, {R.id.tv_VR, VinylRecordActivity.class, "181"},
            {R.id.tv_AI, AuxInActivity.class, null}, {R.id.tv_BT, BluetoothActivity.class, null}};
        for (Object[] route : routes) {
            main.findViewById((Integer) route[0]).performClick();
            // Pops the next started intent. Each click must start exactly one activity, or the
            // table and the intents fall out of step; a click that starts none gives a null intent
            // and a NullPointerException.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), opened.getComponent().getClassName());
            assertEquals(route[2], opened.getStringExtra("child"));
        }
    }

    @Test
    public void playerBarShowsWhatPlaysSetsVolumeAndMuteAndOpensThePlayer() throws Exception {
        radioPlays("75_1");
        MainActivity main = RadioHost.connect();
        RadioHost.runUntil(() -> main.findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 10);
        assertEquals("World News Radio", ((TextView) main.findViewById(R.id.tv_play_background)).getText().toString());

        SeekBar volume = main.findViewById(R.id.sb);
        volume.setProgress(20);
        // setProgress does not run onStopTrackingTouch, so the test calls the listener itself; the
        // wait below shows the volume is sent from there.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        RadioHost.runUntil(() -> "20".equals(RadioStandIn.state.getProperty("vol")), 10);
        assertEquals("20", RadioStandIn.state.getProperty("vol"));
        RadioHost.runUntil(() -> false, 2); // the bar takes the reply
        touch(main.findViewById(R.id.ib_volume));
        RadioHost.runUntil(() -> "1".equals(RadioStandIn.state.getProperty("mute")), 10);
        // The mute request carries the volume set before it, 20, together with mute=1.
        assertTrue(RadioStandIn.requests.toString(), requested("/setvol?vol=20&mute=1"));
        RadioHost.runUntil(() -> false, 2);

        main.findViewById(R.id.ll_player).performClick();
        Activity player = runUntilShows(IRActivity.class, "Newsroom");
        // A player opened from the bar is started with the "from" extra set to BPM.
        assertEquals("BPM", player.getIntent().getStringExtra("from"));
        String screen = RadioHost.screen(player);
        assertTrue(screen, screen.contains("[World News Radio]") && screen.contains("[Hourly news]") && screen.contains("[MP3 64kbps]"));
        // The player opens with the volume and mute state left by the bar.
        assertEquals(20, ((SeekBar) player.findViewById(R.id.sb)).getProgress());
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_mute).getVisibility());
    }

    @Test
    public void playerBarShowsAStationAlreadyPlayingFromAFolder() throws Exception {
        radioPlays("78_2"); // Internet Radio > Jazz
        MainActivity main = RadioHost.connect();
        // The bar must show a station playing inside a folder, id 78_2, and the app must have
        // asked /background_play_status.
        RadioHost.runUntil(() -> main.findViewById(R.id.ll_player).getVisibility() == View.VISIBLE && requested("/background_play_status"), 10);
        assertEquals("Late Night Jazz", ((TextView) main.findViewById(R.id.tv_play_background)).getText().toString());
        assertTrue(RadioStandIn.requests.toString(), main.findViewById(R.id.ll_player).getVisibility() == View.VISIBLE && requested("/background_play_status"));
    }

    @Test
    public void updateOfferedThenStopEndsWhatPlays() throws Exception {
        RadioStandIn.state.setProperty("new_firmware", "YES");
        radioPlays("75_0");
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        // launch() goes through the device list instead of connect(), so the update check on
        // joining the radio runs in view of the test.
        RadioHost.launch();
        Activity devices = RadioHost.runUntilShown(DeviceActivity.class, 30);
        shadowOf((ListView) devices.findViewById(R.id.lv)).performItemClick(0);
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 40);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(RadioStandIn.requests.toString(), requested("/checknewsw"));
        // The offer's text must be the app's sw_msg string.
        assertEquals(devices.getString(R.string.sw_msg), ((TextView) offer.findViewById(R.id.tv_alert_msg)).getText().toString());
        offer.findViewById(R.id.tv_op).performClick(); // not now
        Activity main = RadioHost.runUntil(() -> RadioHost.current().findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 20);
        assertTrue(RadioHost.screen(main), RadioHost.screen(main).contains("Internet Radio") && RadioHost.screen(main).contains("Smooth Jazz 24"));

        main.findViewById(R.id.ib_stop).performClick();
        RadioHost.runUntil(() -> requested("/stop"), 10);
        // Declining the update means no /updatenewsw request may appear, while stop is sent and
        // the bar hides.
        assertTrue(RadioStandIn.requests.toString(), requested("/stop") && !requested("/updatenewsw"));
        assertEquals(View.GONE, main.findViewById(R.id.ll_player).getVisibility());
        RadioHost.runUntil(() -> false, 2);
        // This checks only that the status request was logged at some point, not that it came
        // after the stop.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/background_play_status"));
    }

    @Test
    public void presetFromTheMainScreenPlaysInThePlayer() throws Exception {
        MainActivity main = RadioHost.connect();
        main.findViewById(R.id.iv_p2).performClick();
        Activity player = runUntilShows(IRActivity.class, "Newsroom");
        // Preset 2 sends both /play_url and /play_stn for station 75_1.
        assertTrue(requested("/play_url?id=75_1") && requested("/play_stn?id=75_1"));
        String screen = RadioHost.screen(player);
        assertTrue(screen, screen.contains("[World News Radio]") && screen.contains("[Hourly news]") && screen.contains("[MP3 64kbps]"));

        player.findViewById(R.id.iv_vol_up).performClick();
        RadioHost.runUntil(() -> "13".equals(RadioStandIn.state.getProperty("vol")), 10);
        assertEquals("13", RadioStandIn.state.getProperty("vol"));
        RadioHost.runUntil(() -> false, 2); // the player takes the volume reply
        touch(player.findViewById(R.id.iv_pause));
        runUntilShows(IRActivity.class, "Paused");
        assertTrue(requested("/PlayOP?cmd=PlayPause"));
        // After pausing, the play button is shown in the pause button's place.
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_play).getVisibility());

        player.findViewById(R.id.iv_p1).performClick(); // another preset from the player
        runUntilShows(IRActivity.class, "Miles Davis");
        // Preset 1 from inside the player switches to station 75_0 without leaving the screen.
        assertTrue(requested("/play_stn?id=75_0"));
        assertTrue(RadioHost.screen(player).contains("[Smooth Jazz 24]"));

        RadioHost.runUntil(() -> false, 2);
        player.onBackPressed(); // a hot key goes back home, where the bar shows what plays on
        Activity home = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity
                && RadioHost.current().findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 30);
        // Back from a player started by a preset ends on the main screen with a /gochild?id=1
        // request.
        assertTrue(RadioHost.screen(home), RadioHost.screen(home).contains("[Smooth Jazz 24]") && requested("/gochild?id=1"));
    }

    @Test
    public void aStationFromTheListGoesIntoAnEmptyPresetSlot() throws Exception {
        MainActivity main = RadioHost.connect();
        main.findViewById(R.id.tv_IR).performClick();
        ListsTest.click("Jazz");
        ListsTest.click("Late Night Jazz");
        Activity player = runUntilShows(IRActivity.class, "John Coltrane");
        assertTrue(requested("/play_stn?id=78_2"));
        RadioHost.runUntil(() -> false, 1);
        player.findViewById(R.id.iv_add).performClick();
        Dialog slots = ShadowDialog.getLatestDialog();
        // The slots dialog names an empty slot "Empty"; choosing one sends the preset with no
        // confirmation.
        assertEquals("Empty", ((TextView) slots.findViewById(R.id.tv_p3)).getText().toString());
        slots.findViewById(R.id.tv_p3).performClick(); // an empty slot: no question asked
        RadioHost.runUntil(() -> player.findViewById(R.id.iv_p3).isEnabled(), 10);
        // The station id 78_2 is split at the underscore into id=78 and item=2, and slot 3 becomes
        // favpos=3.
        assertTrue(requested("/setfav?id=78&item=2&favpos=3"));
        // After saving, the add button is disabled since the station is now a preset, and slot 3
        // is enabled.
        assertTrue(player.findViewById(R.id.iv_p3).isEnabled() && !player.findViewById(R.id.iv_add).isEnabled());
        assertEquals(player.getString(R.string.preset_add), ShadowToast.getTextOfLatestToast());

        player.onBackPressed(); // back to the list the station was played from
        ListsTest.listShowing("Smooth Jazz 24");
        // Back from a player started from a list returns to that list, Jazz, and sends /back.
        assertTrue(RadioHost.current() instanceof ListActivity && requested("/back"));
    }

    /** A tap on the action icon of a row of the list shown; its dialog's second action is taken. */
    private static void secondAction(String row) throws InterruptedException {
        ListView list = ListsTest.listShowing(row);
        int position = ListsTest.rows(list).indexOf(row);
        // getChildAt counts only laid-out rows, so the adapter position is offset by the first
        // visible position; the row must be on screen.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act2).performClick();
    }

    /** Presets in the lists: a station added, a preset added again, one removed; the main screen follows. */
    private static void presetsInTheLists() throws Exception {
        MainActivity main = RadioHost.connect();
        main.findViewById(R.id.tv_IR).performClick();
        ListsTest.click("Jazz");
        secondAction("Late Night Jazz"); // add to presets
        RadioHost.runUntil(() -> ShadowToast.getLatestToast() != null, 10);
        // Adding from a list row sends favpos=0; the toast confirms it was added.
        assertTrue(requested("/setfav?id=78&item=2&favpos=0"));
        assertEquals(main.getString(R.string.preset_add), ShadowToast.getTextOfLatestToast());
        secondAction("Smooth Jazz 24"); // a preset already
        // The second toast is needed to tell the "already a preset" reply from the first one, so
        // the wait also requires two toasts shown.
        RadioHost.runUntil(() -> requested("/setfav?id=78&item=1&favpos=0") && ShadowToast.shownToastCount() == 2, 10);
        assertEquals(main.getString(R.string.preset_exist), ShadowToast.getTextOfLatestToast());

        Activity list = RadioHost.current();
        // The toolbar's presets item must be visible before it is selected by calling the handler
        // directly.
        assertTrue(((androidx.appcompat.widget.Toolbar) list.findViewById(R.id.tb)).getMenu().findItem(R.id.action_fav).isVisible());
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_fav));
        secondAction("World News Radio"); // remove, in the presets list, which holds the added station too
        RadioHost.runUntil(() -> !ListsTest.rows(ListsTest.list()).contains("World News Radio"), 20);
        assertTrue(requested("/delfav?item=1"));
        // Removing slot index 1 sends item=1 and leaves that slot "Empty" in place. The six rows
        // keep their positions, with Late Night Jazz, added earlier, at index 5.
        assertEquals(java.util.Arrays.asList("Smooth Jazz 24", "Empty", "Empty", "Empty", "Empty", "Late Night Jazz"), ListsTest.rows(ListsTest.list()));

        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_home));
        Activity home = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity
                && RadioHost.screen(RadioHost.current()).contains("Internet Radio"), 30);
        assertTrue(RadioHost.screen(home), home instanceof MainActivity);
        // Back home, slot 1 stays enabled and slot 2 is disabled because its station was removed.
        assertTrue(home.findViewById(R.id.iv_p1).isEnabled() && !home.findViewById(R.id.iv_p2).isEnabled());
    }

    @Test
    public void presetsInTheListsOnOlderFirmware() throws Exception {
        presetsInTheLists();
    }

    @Test
    public void presetsInTheListsOnNewerFirmware() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20200801");
        presetsInTheLists();
    }
}
