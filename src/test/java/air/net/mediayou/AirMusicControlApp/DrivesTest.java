/*
 * Drives the app's source screens under Robolectric through RadioHost by tapping views, then
 * polling until the screen text or the radio's recorded state catches up. Each test calls connect
 * to get the main screen, reaches a source screen with open or picks a list row with tapRow, then
 * checks both RadioStandIn.requests and the RadioStandIn.state properties those requests changed.
 * The helpers keep no state of their own; they read RadioHost.current() and the static
 * RadioStandIn fields. That is why startHost must run before any of them and stopHost after each
 * test.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app2.AppSettings;
import radio.RadioStandIn;

/** The radio's drives and links from the main screen: Bluetooth, UART CD, USB/CD/UPnP files, vinyl recording. */
@RunWith(RobolectricTestRunner.class)
public class DrivesTest {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView, and an id
     * missing from the layout gives a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the main screen's source entry (again while the screen is still busy) until the source's screen shows. */
    static Activity open(MainActivity main, int entry, Class<? extends Activity> screen) throws InterruptedException {
        // The loop stops as soon as the wanted screen is current, or after ten taps. Each tap
        // waits a budget of 3 for the screen, so a tap swallowed while the main screen is busy is
        // simply repeated.
        for (int tap = 0; tap < 10 && !screen.isInstance(RadioHost.current()); tap++) {
            main.findViewById(entry).performClick();
            RadioHost.runUntilShown(screen, 3);
        }
        // After ten failed taps the current activity is still returned, so the caller's later
        // lookups or asserts are what fail.
        return RadioHost.current();
    }

    /** Taps a button once the screen is no longer busy, then waits until the radio's state holds the value. */
    private static void tapAndWait(Activity activity, int button, String key, String value) throws InterruptedException {
        // The ll_load overlay must be gone before the tap, because a tap made while the screen
        // still loads is not counted on to register.
        RadioHost.runUntil(() -> activity.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        activity.findViewById(button).performClick();
        // The wait polls the radio's property, not the screen, and the assert that follows makes a
        // timeout fail with the expected and actual values.
        RadioHost.runUntil(() -> value.equals(RadioStandIn.state.getProperty(key)), 10);
        assertEquals(value, RadioStandIn.state.getProperty(key));
    }

    @Test
    public void bluetoothPairsThePhoneThenPlaysPausesAndSkips() throws Exception {
        MainActivity main = RadioHost.connect();
        Activity bt = open(main, R.id.tv_BT, BluetoothActivity.class);
        // Waits for bt.status to reach "2" before checking which requests opening the screen had
        // sent.
        RadioHost.runUntil(() -> "2".equals(RadioStandIn.state.getProperty("bt.status")), 20);
        // The message appends the request log and a screen dump, so a failing run shows what was
        // sent and what was displayed.
        assertTrue(RadioStandIn.requests + RadioHost.screen(bt), RadioStandIn.requests.contains("/gochild?id=104"));
        assertTrue(RadioStandIn.requests.contains("/StartBTMatch"));
        RadioHost.runUntil(() -> bt.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 5);
        // while pairing the transport buttons stay off
        assertFalse(bt.findViewById(R.id.iv_play_pause).isEnabled());

        // The play button becoming enabled is what ends the wait, and only then is the phone's
        // name checked.
        RadioHost.runUntil(() -> bt.findViewById(R.id.iv_play_pause).isEnabled(), 20);
        assertEquals("Pocket Phone", text(bt, R.id.tv_bt));
        // Each call waits for the overlay to clear, taps, then waits for the property. The track
        // values 2, 3, 2 below show that next and prev each move by exactly one.
        tapAndWait(bt, R.id.iv_play_pause, "bt.status", "4");
        assertTrue(RadioStandIn.requests.contains("/BTCMD?cmd=1"));
        // image compares the drawable's source resource id, so this checks which icon is set, not
        // how it looks.
        RadioHost.runUntil(() -> image(bt.findViewById(R.id.iv_bt_stu)) == R.drawable.img_bt_playing, 5);
        assertEquals(R.drawable.img_bt_playing, image(bt.findViewById(R.id.iv_bt_stu)));
        tapAndWait(bt, R.id.iv_next, "bt.track", "2");
        tapAndWait(bt, R.id.iv_next, "bt.track", "3");
        tapAndWait(bt, R.id.iv_prev, "bt.track", "2");
        tapAndWait(bt, R.id.iv_play_pause, "bt.status", "3");
        // the paired phone's name stays shown while the status is polled
        assertTrue(RadioHost.screen(bt), RadioHost.screen(bt).contains("[Pocket Phone]"));
    }

    @Test
    public void bluetoothControlsStillWorkAfterTheVolumeIconIsTouchedWhileACommandIsOnItsWay() throws Exception {
        MainActivity main = RadioHost.connect();
        Activity bt = open(main, R.id.tv_BT, BluetoothActivity.class);
        // The budget is larger here because the play button turns on only after pairing, and both
        // the button and the cleared overlay are required.
        RadioHost.runUntil(() -> bt.findViewById(R.id.iv_play_pause).isEnabled()
                && bt.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 40);
        // The volume touch lands right after the play tap, before its request is confirmed.
        // Whichever of iv_volume or iv_mute is visible is the one touched.
        bt.findViewById(R.id.iv_play_pause).performClick();
        touchDown(bt.findViewById(R.id.iv_volume).getVisibility() == View.VISIBLE ? R.id.iv_volume : R.id.iv_mute, bt);
        // The earlier play command must still reach the radio, and a later next must still go
        // through.
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/BTCMD?cmd=1"), 10);
        tapAndWait(bt, R.id.iv_next, "bt.track", "2");
    }

    private static void touchDown(int id, Activity activity) {
        // Only ACTION_DOWN is sent, with no matching UP, so the view sees a touch that has started
        // and not ended.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static long count(String request) {
        // The list is streamed under its own monitor. Only exact matches are counted, so
        // /play_stn?id=122_2 and /play_stn?id=122_23 are told apart.
        synchronized (RadioStandIn.requests) {
            return RadioStandIn.requests.stream().filter(request::equals).count();
        }
    }

    /** Runs until the screen shows the text; returns what it shows. */
    private static String shows(Activity activity, String text) throws InterruptedException {
        // If the text never shows, the current screen is still returned so that the caller's
        // assert message shows what was displayed.
        RadioHost.runUntil(() -> RadioHost.screen(activity).contains(text), 15);
        return RadioHost.screen(activity);
    }

    @Test
    public void uartCdSkipsTracksAndFoldersPausesSeeksAndEjects() throws Exception {
        // This is set before connect. Without it the CD entry opens ListActivity, as
        // cdTracksPlayFromTheCdList shows, instead of UartCDActivity.
        RadioStandIn.state.setProperty("init.UART_CD", "1");
        MainActivity main = RadioHost.connect();
        Activity cd = open(main, R.id.tv_CD, UartCDActivity.class);
        String screen = shows(cd, "[First Light]");
        assertTrue(screen, screen.contains("[First Light]") && screen.contains("[Folder 1 1/2]"));
        assertTrue(RadioStandIn.requests.contains("/gochild?id=146"));

        // a second tap while the first skip is on its way is dropped
        cd.findViewById(R.id.iv_next).performClick();
        // The second tap comes straight after the first, and count below proves that only one
        // cmd=3 reached the radio.
        cd.findViewById(R.id.iv_next).performClick();
        screen = shows(cd, "[Second Wind]");
        assertTrue(screen, screen.contains("[Second Wind]"));
        assertEquals(1, count("/UARTCD_PlayOP?cmd=3"));

        // UartCDActivity.idle is read directly as a static flag. Waiting on it before each tap
        // keeps the next command from being dropped the way the second skip was.
        RadioHost.runUntil(() -> UartCDActivity.idle, 10);
        cd.findViewById(R.id.iv_folder_next).performClick();
        screen = shows(cd, "[Third Time]");
        assertTrue(screen, screen.contains("[Third Time]") && screen.contains("[Folder 2 1/1]"));
        RadioHost.runUntil(() -> UartCDActivity.idle, 10);
        cd.findViewById(R.id.iv_prev).performClick();
        screen = shows(cd, "[Second Wind]");
        assertTrue(screen, screen.contains("[Second Wind]"));

        RadioHost.runUntil(() -> UartCDActivity.idle, 10);
        cd.findViewById(R.id.iv_pause).performClick();
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/UARTCD_PlayOP?cmd=5") && UartCDActivity.idle, 10);
        // A condition that is never true just lets the whole budget pass, giving the poll time to
        // switch the play and pause buttons.
        RadioHost.runUntil(() -> false, 4); // the poll resumes: the radio reports the pause
        assertEquals(View.VISIBLE, cd.findViewById(R.id.iv_play).getVisibility());
        cd.findViewById(R.id.iv_play).performClick();
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/UARTCD_PlayOP?cmd=8") && UartCDActivity.idle, 10);
        cd.findViewById(R.id.ib_play_mode).performClick();
        RadioHost.runUntil(() -> "1".equals(RadioStandIn.state.getProperty("cd.mode")) && UartCDActivity.idle, 10);
        assertTrue(RadioStandIn.requests.contains("/UARTCD_PlayOP?cmd=10"));

        // holding forward seeks, letting go ends the seek
        View forward = cd.findViewById(R.id.iv_forward);
        // The touch-down and long press start the seek, and each of the two requests must arrive
        // before the release is sent.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        forward.performLongClick();
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/UARTCD_PlayOP?cmd=17") && UartCDActivity.idle, 10);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/UARTCD_PlayOP?cmd=19") && UartCDActivity.idle, 10);
        // Only a prefix of the time is matched, so the exact second shown after the seek may vary.
        screen = shows(cd, "[00:00:1");
        assertTrue(screen, screen.contains("[00:00:1"));

        // Robolectric's shadow fires the options-menu item directly, without the menu being
        // opened.
        shadowOf(cd).clickMenuItem(R.id.action_eject);
        screen = shows(cd, "[No disc]");
        assertTrue(screen, screen.contains("[No disc]"));
        // After the eject the transport buttons turn off, and cd.disc must be "0" on the radio.
        RadioHost.runUntil(() -> !cd.findViewById(R.id.iv_next).isEnabled(), 5);
        assertFalse(cd.findViewById(R.id.iv_next).isEnabled());
        assertEquals("0", RadioStandIn.state.getProperty("cd.disc"));
    }

    /** Taps the row of the list the screen shows, once the list holds it. */
    static void tapRow(String name) throws InterruptedException {
        // The one-element array lets the lambda store the list it found, since a local captured by
        // a lambda must be effectively final.
        ListView[] list = new ListView[1];
        // The view tree is searched again on every poll, because the current activity or its list
        // may be replaced while it loads.
        RadioHost.runUntil(() -> (list[0] = listView(RadioHost.current().getWindow().getDecorView())) != null && rows(list[0]).contains(name), 30);
        assertTrue(RadioHost.screen(RadioHost.current()), list[0] != null && rows(list[0]).contains(name));
        // The position given is that of the first row with the name, so with duplicate names the
        // first one is always the row tapped.
        shadowOf(list[0]).performItemClick(rows(list[0]).indexOf(name));
    }

    private static ListView listView(View view) {
        // A depth-first search returns the first ListView that is visible and has an adapter. A
        // hidden or adapter-less ListView is not returned, but its children are still searched.
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE && ((ListView) view).getAdapter() != null) {
            return (ListView) view;
        }
        // The loop condition also guards the cast, so a plain View ends the search with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Map rows use their "name" entry, and String.valueOf turns a missing entry into
            // "null". All other rows use their toString.
            names.add(row instanceof Map ? String.valueOf(((Map<?, ?>) row).get("name")) : String.valueOf(row));
        }
        return names;
    }

    @Test
    public void usbFilesPlayWithNextPreviousRepeatOneAndTheNextFileWhenOneEnds() throws Exception {
        MainActivity main = RadioHost.connect();
        // The USB entry opens the file list rather than the player, which opens only after a row
        // is tapped.
        open(main, R.id.tv_USB, ListActivity.class);
        tapRow("Evening Tune.mp3");
        Activity player = RadioHost.runUntilShown(USBCDUPnPActivity.class, 20);
        String screen = shows(player, "[Night Owls]");
        assertTrue(screen, screen.contains("[Evening Tune.mp3]") && screen.contains("[Night Owls]"));
        // Tapping the row must send play_stn with that file's id.
        assertTrue(RadioStandIn.requests.contains("/play_stn?id=122_3"));

        RadioHost.runUntil(() -> player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        player.findViewById(R.id.iv_next).performClick();
        screen = shows(player, "[Blue Notes]");
        // The failure message adds the playlist, the album-art path and the request log to help
        // trace a wrong track.
        assertTrue(screen + app2.AppSettings.playlistItems + app2.AppSettings.albumArtPath + RadioStandIn.requests, screen.contains("[Midnight Blues.flac]") && screen.contains("[Blue Notes]"));
        // the next file after the last one is the first file of the list (the folder is skipped)
        RadioHost.runUntil(() -> player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        player.findViewById(R.id.iv_next).performClick();
        screen = shows(player, "[Early Birds]");
        assertTrue(screen, screen.contains("[Morning Song.mp3]"));

        // repeat one: the 4 s file plays again when it ends
        player.findViewById(R.id.ib_play_mode).performClick();
        player.findViewById(R.id.ib_play_mode).performClick();
        // Repeat one is proven by a second play_stn for the same file id, counted exactly.
        RadioHost.runUntil(() -> count("/play_stn?id=122_2") == 2, 30);
        assertEquals(2, count("/play_stn?id=122_2"));
        // back to playing through: when it ends the next file plays
        player.findViewById(R.id.ib_play_mode).performClick();
        // A second request for 122_3 shows that playback moved on to the following file after
        // 122_2 ended.
        RadioHost.runUntil(() -> count("/play_stn?id=122_3") == 2, 30);
        screen = shows(player, "[Night Owls]");
        assertTrue(screen + RadioStandIn.requests, screen.contains("[Evening Tune.mp3]"));
        RadioHost.runUntil(() -> player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        player.findViewById(R.id.iv_prev).performClick();
        screen = shows(player, "[Early Birds]");
        assertTrue(screen, screen.contains("[Morning Song.mp3]"));
    }

    @Test
    public void newerFirmwareGoesOnToTheNextFileByItselfAndThePlayerShowsIt() throws Exception {
        // This is set before connect, so the radio reports this firmware from its first reply.
        RadioStandIn.state.setProperty("ptver", "20210420");
        MainActivity main = RadioHost.connect();
        open(main, R.id.tv_USB, ListActivity.class);
        tapRow("Morning Song.mp3");
        Activity player = RadioHost.runUntilShown(USBCDUPnPActivity.class, 20);
        String screen = shows(player, "[Early Birds]");
        assertTrue(screen, screen.contains("[Morning Song.mp3]"));
        // the 4 s file ends: the radio plays the next file itself, the player follows what it reports
        RadioHost.runUntil(() -> RadioHost.screen(player).contains("[Night Owls]"), 60);
        screen = RadioHost.screen(player);
        assertTrue(screen + RadioStandIn.requests, screen.contains("[Evening Tune.mp3]") && screen.contains("[Night Owls]"));
        // The radio advanced drives.file on its own, and the missing play_stn for 122_3 shows the
        // app never asked for that file.
        assertEquals("122_3", RadioStandIn.state.getProperty("drives.file"));
        assertFalse(RadioStandIn.requests.contains("/play_stn?id=122_3"));
    }

    @Test
    public void usbFileWhoseCoverCannotBeFetchedShowsItsArtistAndTheCoverIsNotAskedForEachPoll() throws Exception {
        // The cover URL points at the art path that the request log below is filtered on.
        RadioStandIn.state.setProperty("drives.cover", "http://cloud.music-service.example/art/missing.png");
        MainActivity main = RadioHost.connect();
        open(main, R.id.tv_USB, ListActivity.class);
        tapRow("Evening Tune.mp3");
        Activity player = RadioHost.runUntilShown(USBCDUPnPActivity.class, 20);
        String screen = shows(player, "[Night Owls]");
        assertTrue(screen, screen.contains("[Night Owls]"));
        RadioHost.runUntil(() -> false, 3); // the new artist lets the player ask for its cover once more
        // The count taken after the first polls is the baseline; if it stays equal after five more
        // polls, no further fetch was made.
        long asked = web.WebStandIn.requests.stream().filter(r -> r.contains("/art/missing.png")).count();
        assertTrue(web.WebStandIn.requests.toString(), asked > 0);
        RadioHost.runUntil(() -> false, 5); // five polls more: not again
        assertEquals(web.WebStandIn.requests.toString(), asked, web.WebStandIn.requests.stream().filter(r -> r.contains("/art/missing.png")).count());
    }

    /** A finger's short tap on a view that handles its touches itself (the record button). */
    static void touch(View view) {
        // A DOWN then an UP 10 ms later, both at 10,10 inside the view, give touch-handling
        // buttons a complete tap. performClick would only call the click listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static int image(View button) {
        // Returns the resource id the drawable was created from, through Robolectric's shadow. A
        // view that is not an ImageView throws ClassCastException.
        return shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void vinylRecordingFailsWithoutAStickThenStartsAndStops() throws Exception {
        // This is set before connect so that the first start request is refused.
        RadioStandIn.state.setProperty("rec.storage", "0");
        MainActivity main = RadioHost.connect();
        Activity vinyl = open(main, R.id.tv_VR, VinylRecordActivity.class);
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/GetVinylRecord"), 10);
        assertTrue(RadioStandIn.requests.contains("/gochild?id=181"));
        View rec = vinyl.findViewById(R.id.fab_rec);
        RadioHost.runUntil(() -> vinyl.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);

        // no stick to record onto: the radio refuses and the button shows the failure
        touch(rec);
        RadioHost.runUntil(() -> image(rec) == R.drawable.btn_rec_fail, 10);
        // findFirst on the filtered log proves that the first recording request asked to start,
        // and get throws if none was sent.
        assertEquals("/SetVinylRecord?start=1", RadioStandIn.requests.stream().filter(r -> r.startsWith("/SetVinylRecord")).findFirst().get());
        assertEquals(R.drawable.btn_rec_fail, image(rec));
        assertEquals("2", RadioStandIn.state.getProperty("recording"));

        // The state is changed mid-test, so the next start request finds storage present.
        RadioStandIn.state.setProperty("rec.storage", "1"); // the user puts a stick in
        touch(rec);
        RadioHost.runUntil(() -> "1".equals(RadioStandIn.state.getProperty("recording")), 10);
        // recording: the button blinks between its two images
        RadioHost.runUntil(() -> image(rec) == R.drawable.btn_rec_dis, 10);
        assertEquals(R.drawable.btn_rec_dis, image(rec));
        RadioHost.runUntil(() -> rec.isEnabled() && vinyl.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        touch(rec);
        RadioHost.runUntil(() -> "0".equals(RadioStandIn.state.getProperty("recording")), 10);
        assertTrue(RadioStandIn.requests.contains("/SetVinylRecord?start=0"));
        // Once three more polls have passed, the button must be back on btn_rec and not stuck on a
        // blink frame.
        RadioHost.runUntil(() -> false, 3);
        assertEquals(R.drawable.btn_rec, image(rec));
    }

    @Test
    public void vinylScreenLoadsWhenTheVolumeIconIsTappedWhileItLoads() throws Exception {
        MainActivity main = RadioHost.connect();
        Activity vinyl = open(main, R.id.tv_VR, VinylRecordActivity.class);
        // The volume icon is touched straight after opening, while the screen is still loading.
        touch(vinyl.findViewById(vinyl.findViewById(R.id.iv_volume).getVisibility() == View.VISIBLE ? R.id.iv_volume : R.id.iv_mute));
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/GetVinylRecord")
                && vinyl.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 15);
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/GetVinylRecord"));
        assertTrue(vinyl.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE);
    }

    @Test
    public void recordingFromTheUpnpPlayerFollowsTheRadio() throws Exception {
        // init.CommREC is set before connect, and the test expects the record button to be visible
        // on the UPnP player.
        RadioStandIn.state.setProperty("init.CommREC", "1");
        RadioStandIn.state.setProperty("rec.storage", "0");
        MainActivity main = RadioHost.connect();
        open(main, R.id.tv_UPnP, ListActivity.class);
        tapRow("Rainy Day.mp3");
        Activity player = RadioHost.runUntilShown(USBCDUPnPActivity.class, 20);
        String screen = shows(player, "[Grey Skies]");
        assertTrue(screen, screen.contains("[Rainy Day.mp3]"));
        View rec = player.findViewById(R.id.fab_rec);
        assertEquals(View.VISIBLE, rec.getVisibility());

        // no stick to record onto: the radio reports the failure, the button shows it
        touch(rec);
        RadioHost.runUntil(() -> image(rec) == R.drawable.btn_rec_fail, 10);
        assertEquals(R.drawable.btn_rec_fail, image(rec));
        assertEquals("2", RadioStandIn.state.getProperty("recording"));

        RadioStandIn.state.setProperty("rec.storage", "1"); // the user puts a stick in
        // Before each touch the button must be enabled again and the overlay gone.
        RadioHost.runUntil(() -> rec.isEnabled() && player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        touch(rec);
        RadioHost.runUntil(() -> image(rec) == R.drawable.btn_rec_dis, 10);
        assertEquals("1", RadioStandIn.state.getProperty("recording"));
        RadioHost.runUntil(() -> rec.isEnabled() && player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        touch(rec);
        RadioHost.runUntil(() -> "0".equals(RadioStandIn.state.getProperty("recording")), 10);
        RadioHost.runUntil(() -> false, 3);
        assertEquals(R.drawable.btn_rec, image(rec));
        // The exact log expected is a refused start, a successful start and a stop, with no other
        // recording requests.
        assertEquals(List.of("/SetVinylRecord?start=1", "/SetVinylRecord?start=1", "/SetVinylRecord?start=0"),
                RadioStandIn.requests.stream().filter(r -> r.startsWith("/SetVinylRecord")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void uartCdOpenedOnATrackFromAListShowsWhatPlays() throws Exception {
        MainActivity main = RadioHost.connect();
        // Sends gochild for 171 through a plain HttpURLConnection with the app's authorization
        // header, so the radio changes source outside the app's screens.
        HttpURLConnection cd = (HttpURLConnection) new URL("http://" + RadioStandIn.ADDRESS + "/gochild?id=171").openConnection();
        cd.setRequestProperty("Authorization", AppSettings.authorizationHeader);
        cd.getInputStream().readAllBytes(); // the radio plays its CD
        // what a list screen hands the CD player for a row of source 171
        main.startActivity(new Intent(main, UartCDActivity.class).putExtra("child", "171").putExtra("id", "171_0").putExtra("name", "CD"));
        // The extras copy what a list row for source 171 passes. The CD screen must still show the
        // playing track and folder.
        String screen = shows(RadioHost.runUntilShown(UartCDActivity.class, 10), "[First Light]");
        assertTrue(screen, screen.contains("[First Light]") && screen.contains("[Folder 1 1/2]"));
    }

    @Test
    public void cdTracksPlayFromTheCdList() throws Exception {
        MainActivity main = RadioHost.connect();
        // With init.UART_CD left unset, the CD entry opens a list rather than UartCDActivity.
        open(main, R.id.tv_CD, ListActivity.class);
        tapRow("Track 02");
        Activity player = RadioHost.runUntilShown(USBCDUPnPActivity.class, 20);
        String screen = shows(player, "[Disc Artist]");
        assertTrue(screen, screen.contains("[Track 02]") && screen.contains("[CD Audio]"));
        RadioHost.runUntil(() -> player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        player.findViewById(R.id.iv_prev).performClick();
        // Prev from Track 02 must request 146_1, which the screen then shows as Track 01.
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/play_stn?id=146_1"), 15);
        assertTrue(RadioStandIn.requests.contains("/gochild?id=146"));
        screen = shows(player, "[Disc Artist]");
        assertTrue(screen, screen.contains("[Track 01]") && screen.contains("[Disc Artist]"));
    }
}
