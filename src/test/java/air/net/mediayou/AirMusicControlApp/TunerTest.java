/*
 * Tests the FM, DAB and AUX-in screens reached from MainActivity. openSource connects and taps a
 * source until its screen shows; each test then taps views, menu items and dialog buttons and
 * waits with RadioHost.runUntil for the screen text or RadioStandIn.state to change. Assertions
 * check the UI, the exact request paths RadioStandIn logged, and state properties such as
 * fm.presets or dab.hotkeys. The helpers text, shows, rowText, dab and dabRows read the current
 * screen; all but text return an empty value instead of throwing, so wait conditions can poll them
 * before the views exist.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app2.AppSettings;
import radio.RadioStandIn;

/** The radio's tuners and input from the main screen: FM, DAB, AUX in. */
@RunWith(RobolectricTestRunner.class)
public class TunerTest {

    @Before
    public void startHost() throws Exception {
        // The host starts first; the static AppSettings fields are then cleared so presets,
        // recents, artwork or share links left by an earlier test do not show.
        RadioHost.start();
        // a new app process: no presets read yet, nothing playing
        AppSettings.favoriteItems = new JSONArray();
        AppSettings.recentItems = new JSONArray();
        AppSettings.artworkUrl = "";
        AppSettings.shareUrl = "";
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /**
     * Casts the view to TextView, so an id that is missing or not a TextView throws rather than
     * returning text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the current activity, not one the caller holds, so it stays correct after the screen
     * changes; a missing view gives false.
     */
    private static boolean shows(int id, String text) {
        TextView view = RadioHost.current().findViewById(id);
        return view != null && view.getText().toString().equals(text);
    }

    /**
     * getLatestDialog is null before any dialog has shown, so calling this too early throws a
     * NullPointerException.
     */
    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Taps a source of the main screen (again while the main screen is still busy) until its screen shows. */
    static Activity openSource(int source, Class<? extends Activity> screen) throws Exception {
        MainActivity main;
        try {
            // A failure is retried once; a second RuntimeException or AssertionError propagates to
            // the test.
            main = RadioHost.connect();
        } catch (RuntimeException | AssertionError slowScan) {
            main = RadioHost.connect(); // a busy machine can outlast the device scan once
        }
        // At most 10 taps, each followed by a wait bounded by 3; if the screen never shows,
        // whatever is current is returned and the caller's checks fail.
        for (int i = 0; i < 10 && !screen.isInstance(RadioHost.current()); i++) {
            main.findViewById(source).performClick();
            RadioHost.runUntilShown(screen, 3);
        }
        return RadioHost.current();
    }

    /**
     * Waits for the radio's starting FM state (98.10, RDS "Hits 98", preset 1 at 94.70), so every
     * FM test begins from these values.
     */
    private static FMActivity openFm() throws Exception {
        openSource(R.id.tv_FM, FMActivity.class);
        Activity fm = RadioHost.runUntil(() -> RadioHost.current() instanceof FMActivity && shows(R.id.tv_frequency, "98.10")
                && shows(R.id.mt_rds, "Hits 98") && shows(R.id.tv_fm1, "94.70"), 30);
        assertTrue(RadioHost.screen(fm), shows(R.id.tv_frequency, "98.10") && shows(R.id.tv_fm1, "94.70"));
        return (FMActivity) fm;
    }

    @Test
    public void fmShowsTheStationThenStepsSeeksAndSwitchesToMono() throws Exception {
        FMActivity fm = openFm();
        // Opening FM sends /gochild?id=5 to the radio.
        assertTrue(RadioStandIn.requests.contains("/gochild?id=5"));
        assertEquals("Summer Road", text(fm, R.id.mt_song));
        assertEquals("Pop", text(fm, R.id.mt_info));
        // the station playing is preset 2 (marked, not offered); slot 3 is empty
        assertTrue(fm.findViewById(R.id.tv_fm1).isEnabled());
        assertFalse(fm.findViewById(R.id.tv_fm2).isEnabled());
        assertEquals("Empty", text(fm, R.id.tv_fm3));
        assertFalse(fm.findViewById(R.id.tv_fm3).isEnabled());
        assertEquals(View.VISIBLE, fm.findViewById(R.id.ib_auto).getVisibility());

        // Next steps 98.10 up to 98.15, sent as freqhigh=98 and freqlow=15, the two digits after
        // the point.
        fm.findViewById(R.id.iv_next).performClick();
        RadioHost.runUntil(() -> shows(R.id.tv_frequency, "98.15"), 20);
        assertTrue(RadioStandIn.requests.contains("/SetFMFreq?freqhigh=98&freqlow=15"));
        assertEquals("98.15", RadioStandIn.state.getProperty("fm.freq"));
        // The RDS line clears on the new frequency.
        assertEquals("", text(fm, R.id.mt_rds));
        // stored in the empty slot 3
        RadioHost.runUntil(() -> fm.findViewById(R.id.iv_add).isEnabled(), 10);
        fm.findViewById(R.id.iv_add).performClick();
        // tv_p3 picks slot 3; fm.presets then lists all five slots, with null for the empty ones.
        clickInDialog(R.id.tv_p3);
        RadioHost.runUntil(() -> shows(R.id.tv_fm3, "98.15"), 20);
        assertTrue(RadioStandIn.requests.contains("/SetFMFAV?fav=3&freqhigh=98&freqlow=15"));
        assertEquals("94.70,98.10,98.15,null,null", RadioStandIn.state.getProperty("fm.presets"));

        // Seeking forward lands on 103.40 "Valley Radio", and seeking back returns to 98.10 "Hits
        // 98".
        fm.findViewById(R.id.iv_forward).performClick();
        RadioHost.runUntil(() -> shows(R.id.tv_frequency, "103.40") && shows(R.id.mt_rds, "Valley Radio"), 20);
        assertTrue(RadioStandIn.requests.contains("/SetFMManualsearch?direction=forword"));
        fm.findViewById(R.id.iv_rewind).performClick();
        RadioHost.runUntil(() -> shows(R.id.tv_frequency, "98.10") && shows(R.id.mt_rds, "Hits 98"), 20);
        assertEquals("98.10", RadioStandIn.state.getProperty("fm.freq"));
        // The album line's visibility is awaited along with its text, since it can show later than
        // the text is set.
        RadioHost.runUntil(() -> shows(R.id.mt_album, "Road Songs") && fm.findViewById(R.id.mt_album).getVisibility() == View.VISIBLE, 20);
        assertEquals(View.VISIBLE, fm.findViewById(R.id.mt_album).getVisibility());
        // the station's next track: the album line of the last one goes
        RadioHost.runUntil(() -> shows(R.id.mt_song, "Night Drive"), 90);
        RadioHost.runUntil(() -> false, 2);
        assertEquals("Mia Stone", text(fm, R.id.mt_artist));
        assertEquals(View.GONE, fm.findViewById(R.id.mt_album).getVisibility());

        // ib_auto confirmed with tv_ok switches to mono; the later wait of 3 shows that ib_mono
        // stays visible afterwards.
        fm.findViewById(R.id.ib_auto).performClick();
        clickInDialog(R.id.tv_ok);
        RadioHost.runUntil(() -> fm.findViewById(R.id.ib_mono).getVisibility() == View.VISIBLE
                && "mono".equals(RadioStandIn.state.getProperty("fm.mode")), 20);
        assertTrue(RadioStandIn.requests.contains("/SetFMMode?mode=mono"));
        RadioHost.runUntil(() -> false, 3);
        assertEquals(View.VISIBLE, fm.findViewById(R.id.ib_mono).getVisibility());
    }

    @Test
    public void fmAfterHomeFromTheUpnpPlayerStopsTheFileAndKeepsFm() throws Exception {
        // A UPnP file plays first, and the load view is awaited so Home leaves a player that is no
        // longer busy.
        openSource(R.id.tv_UPnP, ListActivity.class);
        DrivesTest.tapRow("Rainy Day.mp3");
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof USBCDUPnPActivity && shows(R.id.mt_artist, "Grey Skies"), 30);
        RadioHost.runUntil(() -> player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        shadowOf(player).clickMenuItem(R.id.action_home);
        MainActivity main = (MainActivity) RadioHost.runUntilShown(MainActivity.class, 20);
        DrivesTest.open(main, R.id.tv_FM, FMActivity.class);
        RadioHost.runUntil(() -> false, 20); // a job left running takes the stop for the file's end and plays the next
        assertTrue(RadioHost.screen(RadioHost.current()), shows(R.id.tv_frequency, "98.10") && shows(R.id.mt_rds, "Hits 98"));
        // Switching to FM must send /stop, and no /play_stn?id=8_2 may follow; the full log is the
        // failure message.
        assertTrue(RadioStandIn.requests.contains("/stop"));
        assertFalse(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/play_stn?id=8_2"));
    }

    @Test
    public void fmStepsTheFrequencyWhereTheLocaleWritesADecimalComma() throws Exception {
        FMActivity fm = openFm();
        Locale before = Locale.getDefault();
        // Germany's locale writes decimals with a comma, yet the step down from 98.10 must still
        // send freqlow=05; the old default is restored in finally so later tests keep their
        // locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            fm.findViewById(R.id.iv_prev).performClick();
            RadioHost.runUntil(() -> shows(R.id.tv_frequency, "98.05"), 20);
        } finally {
            Locale.setDefault(before);
        }
        assertTrue(RadioStandIn.requests.contains("/SetFMFreq?freqhigh=98&freqlow=05"));
        assertEquals("98.05", RadioStandIn.state.getProperty("fm.freq"));
    }

    @Test
    public void fmAutoSearchFillsThePresetsWhichTheListPlaysAndRemoves() throws Exception {
        FMActivity fm = openFm();
        // The load view shows while /SetFMAutosearch runs. The search then adds 88.20 in slot 1
        // and tunes it, moving 94.70, 98.10 and 103.40 to slots 2 to 4 and leaving slot 5 null.
        shadowOf(fm).clickMenuItem(R.id.action_rescan);
        clickInDialog(R.id.tv_ok);
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/SetFMAutosearch"), 10);
        assertEquals(View.VISIBLE, fm.findViewById(R.id.ll_load).getVisibility());
        RadioHost.runUntil(() -> shows(R.id.tv_fm1, "88.20") && shows(R.id.tv_frequency, "88.20"), 40);
        assertEquals("88.20,94.70,98.10,103.40,null", RadioStandIn.state.getProperty("fm.presets"));
        assertEquals("103.40", text(fm, R.id.tv_fm4));
        assertEquals("Empty", text(fm, R.id.tv_fm5));
        assertEquals("Classic 88", text(fm, R.id.mt_rds));

        // The preset list has one row per slot, written as "(n) frequency" or "(n) Empty"; the
        // wait holds until all 5 rows exist.
        shadowOf(fm).clickMenuItem(R.id.action_fav);
        Activity list = RadioHost.runUntil(() -> RadioHost.current() instanceof FMListActivity
                && ((ListView) RadioHost.current().findViewById(R.id.lv)).getCount() == 5, 20);
        ListView rows = list.findViewById(R.id.lv);
        assertEquals("(4) 103.40", rowText(rows, 3));
        assertEquals("(5) Empty", rowText(rows, 4));
        // an empty slot plays nothing
        shadowOf(rows).performItemClick(4);
        // After the tap on an empty row and a wait of 2, the list must still be showing.
        RadioHost.runUntil(() -> false, 2);
        assertTrue(RadioHost.current() instanceof FMListActivity);

        // getView builds a fresh view for row 3 (slot 4); its iv_more opens a dialog whose tv_act2
        // deletes, sent with the 1-based item=4.
        rows.getAdapter().getView(3, null, rows).findViewById(R.id.iv_more).performClick();
        clickInDialog(R.id.tv_act2);
        RadioHost.runUntil(() -> "(4) Empty".equals(rowText((ListView) list.findViewById(R.id.lv), 3)), 20);
        assertTrue(RadioStandIn.requests.contains("/delFMpreset?item=4"));
        assertEquals("88.20,94.70,98.10,null,null", RadioStandIn.state.getProperty("fm.presets"));

        // Row 1 is slot 2, so the tap sends /GotoFMfav?fav=2 and returns to FMActivity on 94.70
        // "City Talk".
        shadowOf((ListView) list.findViewById(R.id.lv)).performItemClick(1);
        Activity tuned = RadioHost.runUntil(() -> RadioHost.current() instanceof FMActivity
                && shows(R.id.tv_frequency, "94.70") && shows(R.id.mt_rds, "City Talk"), 30);
        assertTrue(RadioHost.screen(tuned), shows(R.id.mt_rds, "City Talk"));
        assertTrue(RadioStandIn.requests.contains("/GotoFMfav?fav=2"));
        assertEquals("94.70", RadioStandIn.state.getProperty("fm.freq"));
    }

    private static String rowText(ListView rows, int row) {
        // Past the last row this gives "", so wait conditions can compare before the list fills;
        // rows are built through the adapter, so off-screen rows are read too.
        return row < rows.getCount() ? ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.tv_item)).getText().toString() : "";
    }

    /** A view of the DAB list that ListActivity shows now (its fragment in R.id.content). */
    private static View dab(int id) {
        // Null while another activity is current, so wait conditions can call this during screen
        // changes.
        if (!(RadioHost.current() instanceof ListActivity)) {
            return null;
        }
        // The fragment, or its view, can be missing while it is being replaced; both cases give
        // null.
        Fragment shown = ((ListActivity) RadioHost.current()).getSupportFragmentManager().findFragmentById(R.id.content);
        return shown == null || shown.getView() == null ? null : shown.getView().findViewById(id);
    }

    private static int dabRows() {
        // A missing list or adapter counts as 0 rows.
        ListView rows = (ListView) dab(R.id.lv);
        return rows == null || rows.getAdapter() == null ? 0 : rows.getCount();
    }

    @Test
    public void dabListsStationsAddsAHotKeyAndPlaysAStationThenAHotKey() throws Exception {
        openSource(R.id.tv_DAB, ListActivity.class);
        // Waits for the three stations and the hot key bar; hot key 1 is set and hot key 2 empty
        // at the start.
        RadioHost.runUntil(() -> dabRows() == 3 && dab(R.id.ll_presets).getVisibility() == View.VISIBLE, 30);
        assertTrue(dab(R.id.iv_p1).isEnabled());
        ListView rows = (ListView) dab(R.id.lv);
        assertEquals("Capital Jazz", rowText(rows, 0));
        assertEquals("Rock One", rowText(rows, 2));
        assertFalse(dab(R.id.iv_p2).isEnabled());

        // Row 2, "Rock One", is added as a hot key with tv_act2 and sent as item=3; dab.hotkeys
        // shows it stored in slot 2 after "Morning News".
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.iv_more).performClick();
        clickInDialog(R.id.tv_act2);
        RadioHost.runUntil(() -> dab(R.id.iv_p2).isEnabled(), 20);
        assertTrue(dab(R.id.iv_p2).isEnabled());
        assertTrue(RadioStandIn.requests.contains("/setDABpreset?item=3&pos=0"));
        assertEquals("Morning News,Rock One,null,null,null", RadioStandIn.state.getProperty("dab.hotkeys"));
        // a station that already is a hot key is refused
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.iv_more).performClick();
        clickInDialog(R.id.tv_act2);
        // The refusal comes back after the request, once the load view hides, as a toast with the
        // preset_exist string.
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/setDABpreset?item=2&pos=0")
                && dab(R.id.ll_load).getVisibility() != View.VISIBLE, 20);
        assertEquals(RadioHost.current().getString(R.string.preset_exist), ShadowToast.getTextOfLatestToast());

        // Playing row 0 sends /play_stn?id=91_1 and opens DABActivity, which shows the station's
        // text, artist, track and ensemble.
        shadowOf(rows).performItemClick(0);
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof DABActivity
                && shows(R.id.tv_text, "Jazz all night") && shows(R.id.mt_artist, "Nina Lane"), 30);
        assertTrue(RadioHost.screen(player), shows(R.id.mt_song, "Late Tram") && shows(R.id.tv_info, "City Mux"));
        assertTrue(RadioStandIn.requests.contains("/play_stn?id=91_1"));
        // DABService plays it in the foreground, its notification naming the station
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes if any posted notification has "Capital Jazz" as its title.
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Capital Jazz".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        // the track ends on the radio: the next one shows
        RadioHost.runUntil(() -> shows(R.id.mt_song, "Harbour Lights"), 90);
        // Up to 90 for the radio to move to the next track.
        assertEquals("Otto Brass", text(player, R.id.mt_artist));

        // Back returns to the DAB list; hot key 2 then opens a new DABActivity, told apart from
        // the old player by identity, and sends /playDABhotkey?key=2.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        RadioHost.runUntil(() -> dab(R.id.iv_p2) != null && dab(R.id.iv_p2).isEnabled() && dabRows() == 3, 30);
        dab(R.id.iv_p2).performClick();
        Activity hotKey = RadioHost.runUntil(() -> RadioHost.current() instanceof DABActivity && RadioHost.current() != player
                && shows(R.id.tv_text, "Rock around the clock"), 30);
        assertTrue(RadioHost.screen(hotKey), shows(R.id.mt_title, "Rock One"));
        assertTrue(RadioStandIn.requests.contains("/playDABhotkey?key=2"));
    }

    /** Taps the DAB player's record button once the player is no longer busy. */
    private static void tapRecord(Activity player) throws InterruptedException {
        // Waits up to 10 for fab_rec to be enabled and the load view hidden, so each tap reaches a
        // player that is ready.
        RadioHost.runUntil(() -> player.findViewById(R.id.fab_rec).isEnabled() && player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        player.findViewById(R.id.fab_rec).performClick();
    }

    @Test
    public void dabRecordingFailsWithoutAStickThenStartsAndStops() throws Exception {
        RadioStandIn.state.setProperty("init.CommREC", "1");
        // With rec.storage at 0 the first record attempt fails; the test sets it to 1 before the
        // second.
        RadioStandIn.state.setProperty("rec.storage", "0");
        openSource(R.id.tv_DAB, ListActivity.class);
        RadioHost.runUntil(() -> dabRows() == 3, 30);
        shadowOf((ListView) dab(R.id.lv)).performItemClick(0);
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof DABActivity && shows(R.id.mt_artist, "Nina Lane"), 30);
        View rec = player.findViewById(R.id.fab_rec);
        // no stick to record onto: the radio reports the failure, the button shows it
        tapRecord(player);
        // The failed attempt shows as btn_rec_fail on the button.
        RadioHost.runUntil(() -> DrivesTest.image(rec) == R.drawable.btn_rec_fail, 10);
        assertEquals(R.drawable.btn_rec_fail, DrivesTest.image(rec));
        RadioStandIn.state.setProperty("rec.storage", "1"); // the user puts a stick in
        tapRecord(player);
        RadioHost.runUntil(() -> DrivesTest.image(rec) == R.drawable.btn_rec_dis, 10); // recording: the button blinks
        assertEquals("1", RadioStandIn.state.getProperty("recording"));
        tapRecord(player);
        RadioHost.runUntil(() -> "0".equals(RadioStandIn.state.getProperty("recording")), 10);
        RadioHost.runUntil(() -> false, 3);
        assertEquals(R.drawable.btn_rec, DrivesTest.image(rec));
        // Exactly three record requests, in order: the failed start, the good start and the stop;
        // any extra request breaks the list.
        assertEquals(java.util.List.of("/SetVinylRecord?start=1", "/SetVinylRecord?start=1", "/SetVinylRecord?start=0"),
                RadioStandIn.requests.stream().filter(r -> r.startsWith("/SetVinylRecord")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void dabRescanWithoutAntennaShowsNoSignalThenFindsTheStationsAgain() throws Exception {
        Activity list = openSource(R.id.tv_DAB, ListActivity.class);
        RadioHost.runUntil(() -> dabRows() == 3, 30);
        // With the antenna off, the rescan confirmed by tv_ok sends delDB=1 and ends with "No
        // signal" and dab.stations at 0.
        RadioStandIn.state.setProperty("dab.antenna", "0");
        shadowOf(list).clickMenuItem(R.id.action_rescan);
        clickInDialog(R.id.tv_ok);
        RadioHost.runUntil(() -> dab(R.id.tv_empty).getVisibility() == View.VISIBLE, 30);
        assertEquals("No signal", ((TextView) dab(R.id.tv_empty)).getText().toString());
        assertTrue(RadioStandIn.requests.contains("/SearchDABList?delDB=1&newsearch=1"));
        assertEquals("0", RadioStandIn.state.getProperty("dab.stations"));

        RadioStandIn.state.setProperty("dab.antenna", "1");
        // The second rescan is confirmed with tv_op and sends delDB=0; with the antenna back, the
        // three stations return and tv_empty hides.
        shadowOf(list).clickMenuItem(R.id.action_rescan);
        clickInDialog(R.id.tv_op);
        RadioHost.runUntil(() -> dabRows() == 3 && dab(R.id.tv_empty).getVisibility() != View.VISIBLE, 30);
        assertTrue(RadioStandIn.requests.contains("/SearchDABList?delDB=0&newsearch=1"));
        assertEquals("Capital Jazz", rowText((ListView) dab(R.id.lv), 0));
        assertTrue(dab(R.id.tv_empty).getVisibility() != View.VISIBLE);
    }

    @Test
    public void dabBackDuringARescanWaitsForTheListThenLeavesDab() throws Exception {
        Activity list = openSource(R.id.tv_DAB, ListActivity.class);
        RadioHost.runUntil(() -> dabRows() == 3, 30);
        shadowOf(list).clickMenuItem(R.id.action_rescan);
        clickInDialog(R.id.tv_ok);
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/SearchDABList?delDB=1&newsearch=1"), 10);
        // Back during the rescan does not leave DAB: the test waits for the second /DABhotkeylist
        // request and the reloaded rows, and only the second Back reaches MainActivity.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        RadioHost.runUntil(() -> RadioStandIn.requests.stream().filter("/DABhotkeylist"::equals).count() == 2, 60);
        RadioHost.runUntil(() -> dabRows() == 3, 10);
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Activity shown = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity, 30);
        assertTrue(RadioHost.screen(shown), shown instanceof MainActivity);
    }

    private static long setvols() {
        // Counts setvol requests so that a tap which sends nothing can be detected.
        return RadioStandIn.requests.stream().filter(r -> r.startsWith("/setvol")).count();
    }

    @Test
    public void auxInShowsTheVolumeThenTurnsItUpToTheMaximumAndMutes() throws Exception {
        // The volume starts at 31; one step gives 32, and a further tap leaves the setvol count
        // unchanged, showing that 32 is the radio's top.
        RadioStandIn.state.setProperty("vol", "31");
        Activity aux = openSource(R.id.tv_AI, AuxInActivity.class);
        SeekBar volume = aux.findViewById(R.id.sb);
        RadioHost.runUntil(() -> aux.findViewById(R.id.ll_aux).getVisibility() == View.VISIBLE
                && RadioStandIn.requests.contains("/playinfo") && volume.getProgress() == 31, 30);
        // Opening AUX in sends /gochild?id=47, and the screen shows the radio's volume on the seek
        // bar.
        assertTrue(RadioStandIn.requests.contains("/gochild?id=47"));
        assertEquals("AUX", text(aux, R.id.tv_aux));
        assertEquals(31, volume.getProgress());
        assertEquals(View.VISIBLE, aux.findViewById(R.id.iv_volume).getVisibility());

        aux.findViewById(R.id.iv_vol_up).performClick();
        RadioHost.runUntil(() -> "32".equals(RadioStandIn.state.getProperty("vol")) && aux.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 20);
        RadioHost.runUntil(() -> false, 2);
        assertEquals(32, volume.getProgress());
        // at the radio's maximum a further step sends nothing
        long sent = setvols();
        aux.findViewById(R.id.iv_vol_up).performClick();
        RadioHost.runUntil(() -> false, 3);
        assertEquals(sent, setvols());
        assertEquals(32, volume.getProgress());

        View speaker = aux.findViewById(R.id.iv_volume);
        // Mute is driven by a touch down and up on the speaker icon; it sends the current volume
        // with mute=1 and swaps iv_volume for iv_mute.
        speaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        speaker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        RadioHost.runUntil(() -> "1".equals(RadioStandIn.state.getProperty("mute")), 20);
        RadioHost.runUntil(() -> false, 3);
        assertTrue(RadioStandIn.requests.contains("/setvol?vol=32&mute=1"));
        assertEquals(View.VISIBLE, aux.findViewById(R.id.iv_mute).getVisibility());
        assertEquals(View.GONE, aux.findViewById(R.id.iv_volume).getVisibility());
    }
}
