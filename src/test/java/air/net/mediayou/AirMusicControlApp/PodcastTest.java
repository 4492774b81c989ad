/*
 * Robolectric tests that drive the podcast screens from the main screen and check both what the
 * screens show and what the app sent. Each test starts RadioHost fresh, reaches its screen through
 * the static helpers openPodcast or openPlayer, then taps views and polls with RadioHost.runUntil
 * until the expected text appears. Results are checked three ways: through shows on the current
 * screen, through the request logs of RadioStandIn and WebStandIn, and through RadioStandIn.state.
 * Tests also seed that property set before navigating, to describe what the radio already holds.
 */
package air.net.mediayou.AirMusicControlApp;

import static air.net.mediayou.AirMusicControlApp.CloudPodcastTest.clickRow;
import static air.net.mediayou.AirMusicControlApp.CloudPodcastTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import radio.RadioStandIn;
import web.WebStandIn;

/** Podcasts: episodes, player, download, presets, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the lists show all their rows
public class PodcastTest {

    /**
     * Runs before each test, so every test begins with a freshly started host and the ptver
     * property set before any screen connects.
     */
    @Before
    public void startHost() throws Exception {
        RadioHost.start();
        RadioStandIn.state.setProperty("ptver", "20200717"); // a radio whose lists open the podcast screens
    }

    /**
     * JUnit runs this after each test whether it passed or failed.
     */
    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /** Main screen → Podcasts → the podcast: its header and its episodes. */
    static Activity openPodcast(String podcast, String... episodes) throws Exception {
        // The main screen returned here is what the polling below compares against to know when
        // the app has left it.
        MainActivity main = RadioHost.connect();
        // While the main screen is current, the condition clicks the Podcasts entry and then
        // yields false through && false, so the click repeats on each poll until the screen
        // changes. It only becomes true on a ListActivity that shows the podcast.
        Activity list = RadioHost.runUntil(() -> RadioHost.current() == main ? main.findViewById(R.id.tv_POD).performClick() && false
                : RadioHost.current() instanceof ListActivity && shows("[" + podcast + "]"), 30);
        // Waits up to 10 seconds for the list to have asked the radio for its preset slots.
        RadioHost.runUntil(() -> asked("/PodHotKeyList"), 10);
        RadioHost.runUntil(() -> false, 2); // the list loads its preset row (shared reply field) before a row is tapped
        clickRow(list, podcast);
        // Returns the activity runUntil yields once every given episode is shown; callers pass
        // episodes in the bracketed form that shows expects.
        return RadioHost.runUntil(() -> shows(episodes), 30);
    }

    static boolean asked(String request) {
        // This is a prefix match, so anything after the given text is ignored:
        // asked("/list?id=301") is true for "/list?id=301" and also for "/list?id=3012".
        return RadioStandIn.requests.stream().anyMatch(r -> r.startsWith(request));
    }

    @Test
    public void episodesShowUnderThePodcastsHeaderAndOneOpensThePlayer() throws Exception {
        Activity podcast = openPodcast("Garden Hour", "[Tomatoes in Spring]", "[Pruning Roses]", "[Winter Beds]");
        // The podcast's header lines, its three episodes and the total must all be on screen at
        // once; screen(podcast) becomes the failure message.
        assertTrue(RadioHost.screen(podcast), shows("[Garden Hour]", "[Green Patch Media]", "[United Kingdom]", "[English]",
                "[Tomatoes in Spring]", "[Pruning Roses]", "[Winter Beds]", "Total : 3"));
        assertTrue(RadioHost.screen(podcast), shows("A weekly hour in the garden"));
        // Opening the podcast reaches the radio twice: gochild for the row 191_1, then list for
        // the podcast 301 whose episodes are numbered 301_1 upward.
        assertTrue(RadioStandIn.requests.toString(), asked("/gochild?id=191_1") && asked("/list?id=301"));
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.stream().anyMatch(r -> r.contains("login.php prodid=YOUR_PRODUCT_ID&MAC=YOUR_DEVICE_MAC")));
        // The query is matched only up to date=, so any date value passes.
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.stream().anyMatch(r -> r.contains("api_json.php op=podcasts&id=pod-garden&date=")));
        // An episode of the other podcast must not appear in this list.
        assertFalse(shows("[Comets]"));
        ImageView cover = podcast.findViewById(R.id.iv_image); // the podcast's cover from the directory
        // The cover arrives asynchronously, so the test waits up to 10 seconds for a bitmap before
        // reading it.
        RadioHost.runUntil(() -> cover.getDrawable() instanceof BitmapDrawable, 10);
        Bitmap art = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // Only the centre pixel is compared, so any scaling of the cover passes as long as its
        // middle keeps this colour.
        assertEquals(Color.rgb(60, 160, 70), art.getPixel(art.getWidth() / 2, art.getHeight() / 2));

        clickRow(podcast, "Pruning Roses");
        // Waits for the player with the episode's title and duration; runUntil returns the
        // activity current at that moment.
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof PodcastActivity && shows("[Pruning Roses]", "[00:25:00]"), 30);
        assertTrue(RadioHost.screen(player), player instanceof PodcastActivity && shows("[Pruning Roses]", "[00:25:00]"));
        // Episode ids are the podcast id and a 1-based position: Pruning Roses, the second row, is
        // 301_2.
        assertTrue(RadioStandIn.requests.toString(), asked("/play_stn?id=301_2"));
        assertEquals("301_2", RadioStandIn.state.getProperty("podcast.playing"));
    }

    /** Main screen → Podcasts → Garden Hour → Pruning Roses: the player of the episode. */
    static Activity openPlayer() throws Exception {
        clickRow(openPodcast("Garden Hour", "[Tomatoes in Spring]", "[Pruning Roses]", "[Winter Beds]"), "Pruning Roses");
        // Unlike the first test, this also waits for Playing, so callers start with playback
        // running.
        return RadioHost.runUntil(() -> RadioHost.current() instanceof PodcastActivity && shows("[Pruning Roses]", "[00:25:00]", "[Playing]"), 30);
    }

    /** Taps the view (a click, or a finger's down and up where it reads touches), runs until the condition holds, then a second more. */
    static void tap(View view, BooleanSupplier until) throws InterruptedException {
        // A view with a click listener gets a click; any other view gets a synthesised touch, for
        // views that only handle touches.
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            // Down and up share one timestamp at point (1, 1), so the pair reads as an instant tap
            // near the view's corner.
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
                view.dispatchTouchEvent(event);
                // Returns the event to MotionEvent's pool once dispatched; it is not used after
                // this.
                event.recycle();
            }
        }
        // Waits at most 20 seconds, and a condition that never holds does not fail here, so
        // callers assert afterwards.
        RadioHost.runUntil(until, 20);
        // The extra second lets work that follows the awaited change settle before the caller
        // asserts or taps again.
        RadioHost.runUntil(() -> false, 1);
    }

    static String played(Activity player) {
        // Callers compare this text with String.compareTo, which orders zero-padded hh:mm:ss texts
        // of equal width correctly, e.g. "00:00:45" is greater than "00:00:30".
        return ((TextView) player.findViewById(R.id.tv_time_left)).getText().toString();
    }

    @Test
    public void thePlayerShowsTheEpisodeAndSteersTheRadio() throws Exception {
        Activity player = openPlayer();
        assertTrue(RadioHost.screen(player), shows("[Pruning Roses]", "[00:25:00]", "[Playing]", "When and how far to cut back roses."));

        // Pause and play are separate views; after pausing, the play button must be the visible
        // one.
        tap(player.findViewById(R.id.iv_pause), () -> shows("[Paused]"));
        assertTrue(RadioHost.screen(player), asked("/PlayOP?cmd=PlayPause") && shows("[Paused]"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_play).getVisibility());
        tap(player.findViewById(R.id.iv_play), () -> shows("[Playing]"));
        assertTrue(RadioHost.screen(player), shows("[Playing]"));

        // Forward sends a relative seek of 30 seconds (abs=0), so the elapsed label must reach at
        // least 00:00:30.
        tap(player.findViewById(R.id.iv_forward), () -> played(player).compareTo("00:00:30") >= 0);
        assertTrue(played(player), asked("/UARTCD_PlayOP?seek=30&abs=0") && played(player).compareTo("00:00:30") >= 0);
        String before = played(player);
        // Rewind seeks 15 seconds back; the new time only needs to be below the one recorded just
        // before.
        tap(player.findViewById(R.id.iv_rewind), () -> played(player).compareTo(before) < 0);
        assertTrue(played(player), asked("/UARTCD_PlayOP?seek=-15&abs=0") && played(player).compareTo(before) < 0);

        // Volume up changes the radio's own vol property, so the result is read there rather than
        // on screen.
        tap(player.findViewById(R.id.iv_vol_up), () -> "13".equals(RadioStandIn.state.getProperty("vol")));
        assertEquals("13", RadioStandIn.state.getProperty("vol"));

        // Next is cmd=3, and exactly one such request must have been sent to reach Winter Beds.
        tap(player.findViewById(R.id.iv_next), () -> shows("[Winter Beds]", "[00:20:00]"));
        assertTrue(RadioHost.screen(player), shows("[Winter Beds]", "[00:20:00]", "Covering beds"));
        assertEquals(RadioStandIn.requests.toString(), 1, RadioStandIn.requests.stream().filter(r -> r.equals("/UARTCD_PlayOP?cmd=3")).count());
        // the last episode has no next: the radio refuses, the episode plays on
        tap(player.findViewById(R.id.iv_next), () -> RadioStandIn.requests.stream().filter(r -> r.equals("/UARTCD_PlayOP?cmd=3")).count() == 2);
        // The second next is detected by the request count reaching 2, since the screen does not
        // change; the player must still show Winter Beds playing.
        assertTrue(RadioHost.screen(player), shows("[Winter Beds]", "[Playing]"));
        // Previous is cmd=4 and returns to the second episode, so the radio's playing id is 301_2
        // again.
        tap(player.findViewById(R.id.iv_prev), () -> shows("[Pruning Roses]", "[00:25:00]"));
        assertTrue(RadioHost.screen(player), asked("/UARTCD_PlayOP?cmd=4") && shows("[Pruning Roses]"));
        assertEquals("301_2", RadioStandIn.state.getProperty("podcast.playing"));
    }

    /** The download button of the episode's row. */
    static View downloadButton(Activity podcast, String episode) {
        // Searches the whole window, starting at the decor view rather than the content view.
        View row = row(podcast.getWindow().getDecorView(), episode);
        if (row == null) {
            // Fails with a dump of the screen instead of returning null, so a missing row shows
            // what was displayed.
            throw new AssertionError("no row " + episode + " in " + RadioHost.screen(podcast));
        }
        // This is the row's iv_more button; the presets test reuses the helper for a preset row's
        // action button.
        return row.findViewById(R.id.iv_more);
    }

    private static View row(View view, String episode) {
        // Only a shown ListView is matched, and only its attached children are checked, so a row
        // scrolled out of view is not found; the tall-screen qualifier keeps every row attached.
        if (view instanceof ListView && view.isShown()) {
            for (int i = 0; i < ((ListView) view).getChildCount(); i++) {
                TextView text = ((ListView) view).getChildAt(i).findViewById(R.id.tv_item);
                // The whole tv_item text must match exactly: "Roses" would not find "Pruning
                // Roses".
                if (text != null && text.getText().toString().equals(episode)) {
                    return ((ListView) view).getChildAt(i);
                }
            }
        }
        // The search is depth-first over every ViewGroup, ListViews included, and the first match
        // in child order wins.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = row(((android.view.ViewGroup) view).getChildAt(i), episode);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void anEpisodeDownloadsToTheRadioAnotherIsCancelledAndOneFailsForSpace() throws Exception {
        Activity podcast = openPodcast("Garden Hour", "[Tomatoes in Spring]", "[Pruning Roses]", "[Winter Beds]");
        // The download panel turning GONE marks the end of a download.
        View download = podcast.findViewById(R.id.ll_download);
        downloadButton(podcast, "Tomatoes in Spring").performClick();
        // Progress appears as a percentage text, and the wait ends once any such text is on
        // screen.
        RadioHost.runUntil(() -> shows(" %]"), 20);
        assertTrue(RadioHost.screen(podcast), asked("/PodDownload?id=301_1&action=start") && shows("[Tomatoes in Spring]", " %]"));
        // Completion needs two signals together: the panel hidden and the row's download button
        // disabled.
        RadioHost.runUntil(() -> download.getVisibility() == View.GONE && !downloadButton(podcast, "Tomatoes in Spring").isEnabled(), 30);
        assertEquals("1", RadioStandIn.state.getProperty("podcast.downloaded.301_1"));
        assertFalse(RadioHost.screen(podcast), downloadButton(podcast, "Tomatoes in Spring").isEnabled()); // shown as downloaded
        // The list still holds all three episodes after a download; the list is found through a
        // row's parent.
        assertEquals(RadioHost.screen(podcast), 3, ((ListView) row(podcast.getWindow().getDecorView(), "Winter Beds").getParent()).getAdapter().getCount());

        RadioHost.runUntil(() -> false, 1);
        downloadButton(podcast, "Pruning Roses").performClick();
        // Waits for cancel to become enabled before clicking it.
        RadioHost.runUntil(() -> podcast.findViewById(R.id.tv_cancel).isEnabled(), 20);
        podcast.findViewById(R.id.tv_cancel).performClick();
        // Cancelling needs a confirming OK, which is looked up inside the download panel.
        download.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> asked("/PodDownload?id=301_2&action=cancel") && download.getVisibility() == View.GONE, 20);
        assertTrue(RadioStandIn.requests.toString(), asked("/PodDownload?id=301_2&action=cancel") && download.getVisibility() == View.GONE);
        // A cancelled download leaves no downloaded marker on the radio.
        assertFalse(RadioStandIn.state.containsKey("podcast.downloaded.301_2"));

        // 20 MB more with 10 MB left: the radio reports the download failed
        RadioHost.runUntil(() -> false, 1);
        downloadButton(podcast, "Winter Beds").performClick();
        // The failure shows only as an Error toast, so the wait polls the latest toast text.
        RadioHost.runUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertFalse(RadioStandIn.state.containsKey("podcast.downloaded.301_3"));
        // The failed episode's button stays enabled, unlike the downloaded one's.
        assertTrue(downloadButton(podcast, "Winter Beds").isEnabled());
    }

    static long count(String request) {
        // Counts requests by prefix, as asked matches them; used to prove a request was never
        // sent.
        return RadioStandIn.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void aPodcastIsSavedToAPresetSlotTheSlotsAreListedAndOnePlays() throws Exception {
        RadioStandIn.state.setProperty("podcast.preset.1", "191_2"); // saved on the radio before: slot 2
        clickRow(openPodcast("Garden Hour", "[Tomatoes in Spring]", "[Winter Beds]"), "Tomatoes in Spring");
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof PodcastActivity && shows("[Tomatoes in Spring]", "[Playing]"), 30);
        assertTrue(RadioStandIn.requests.toString(), asked("/PodHotKeyList"));
        // Preset buttons follow the radio's slots: state key podcast.preset.1 is slot 2 (slot =
        // key index + 1), so only iv_p2 is enabled.
        assertTrue(player.findViewById(R.id.iv_p2).isEnabled());
        assertFalse(player.findViewById(R.id.iv_p1).isEnabled());

        // slot 2 holds a podcast: the app asks before replacing it, closed without saving
        tap(player.findViewById(R.id.iv_add), () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The slots dialog is the latest dialog shown, and its labels give each slot's podcast or
        // Empty.
        Dialog slots = ShadowDialog.getLatestDialog();
        assertEquals("Night Sky Stories", ((TextView) slots.findViewById(R.id.tv_p2)).getText().toString());
        assertEquals("Empty", ((TextView) slots.findViewById(R.id.tv_p1)).getText().toString());
        slots.findViewById(R.id.tv_p2).performClick();
        // Picking an occupied slot opens a second dialog; waiting for the latest dialog to change
        // catches it.
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != slots, 5);
        Dialog replace = ShadowDialog.getLatestDialog();
        assertEquals("This preset is in use. Replace it?", ((TextView) replace.findViewById(R.id.tv_alert_msg)).getText().toString());
        tap(replace.findViewById(R.id.iv_close), () -> !replace.isShowing());
        // Closing the question must send nothing to the radio.
        assertEquals(0, count("/setfav"));

        // Waits for a dialog newer than the closed question.
        tap(player.findViewById(R.id.iv_add), () -> ShadowDialog.getLatestDialog() != replace);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_p1), () -> "Added to presets.".equals(ShadowToast.getTextOfLatestToast()));
        // Saving Garden Hour (191_1) to slot 1 sends id=191 with item=1 and favpos=1, and the
        // radio stores it under podcast.preset.0, one below the slot number.
        assertTrue(RadioStandIn.requests.toString(), asked("/setfav?id=191&item=1&favpos=1"));
        assertEquals("Added to presets.", ShadowToast.getTextOfLatestToast());
        assertEquals("191_1", RadioStandIn.state.getProperty("podcast.preset.0"));

        // the presets list (the player's menu), then the second preset's podcast and one episode
        shadowOf(player).clickMenuItem(R.id.action_fav);
        // The presets list names each row by its slot number and the podcast's name.
        Activity presets = RadioHost.runUntil(() -> RadioHost.current() != player && shows("[(1) Garden Hour]", "[(2) Night Sky Stories]"), 30);
        assertTrue(RadioHost.screen(presets), asked("/gochild?id=192") && shows("[Presets]", "[(1) Garden Hour]", "[(2) Night Sky Stories]"));
        clickRow(presets, "(2) Night Sky Stories");
        RadioHost.runUntil(() -> shows("[The Moon Up Close]", "[Comets]", "[Stargazers Club]"), 30);
        clickRow(RadioHost.current(), "Comets");
        Activity comets = RadioHost.runUntil(() -> RadioHost.current() instanceof PodcastActivity && shows("[Comets]", "[Playing]"), 30);
        // Comets is the second episode of the second podcast, so its id is 302_2.
        assertTrue(RadioHost.screen(comets), asked("/play_stn?id=302_2") && shows("[Comets]", "[00:10:00]"));
        // Both slots are now filled, so both preset buttons are enabled.
        assertTrue(comets.findViewById(R.id.iv_p1).isEnabled() && comets.findViewById(R.id.iv_p2).isEnabled());

        // preset 1 opens Garden Hour's episodes
        tap(comets.findViewById(R.id.iv_p1), () -> RadioHost.current() != comets && shows("[Tomatoes in Spring]", "[Green Patch Media]"));
        assertTrue(RadioHost.screen(RadioHost.current()), shows("[Tomatoes in Spring]", "[Pruning Roses]", "[Green Patch Media]"));
        // Preset 1 opens as 192_0, the slot's zero-based index under the presets node 192.
        assertTrue(RadioStandIn.requests.toString(), asked("/gochild?id=192_0"));
    }

    @Test
    public void aPresetInSlotThreeIsListedAndRemovedAsSlotThree() throws Exception {
        RadioStandIn.state.setProperty("podcast.preset.2", "191_2"); // saved on the radio before: slot 3, slots 1 and 2 empty
        clickRow(openPodcast("Garden Hour", "[Tomatoes in Spring]"), "Tomatoes in Spring");
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof PodcastActivity && shows("[Tomatoes in Spring]", "[Playing]"), 30);
        shadowOf(player).clickMenuItem(R.id.action_fav);
        Activity presets = RadioHost.runUntil(() -> RadioHost.current() != player && shows("[(3) Night Sky Stories]"), 30);
        // Empty slots are listed too, so the third slot keeps its number (3).
        assertTrue(RadioHost.screen(presets), shows("[(1) Empty]", "[(2) Empty]", "[(3) Night Sky Stories]"));
        downloadButton(presets, "(3) Night Sky Stories").performClick(); // the row's action button: remove
        // Chooses the dialog's first action.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_act1).performClick();
        RadioHost.runUntil(() -> shows("[(3) Empty]"), 20);
        // Removal sends item=2, the zero-based index of slot 3, and the radio drops
        // podcast.preset.2.
        assertTrue(RadioHost.screen(presets) + RadioStandIn.requests, asked("/delfav?item=2") && shows("[(3) Empty]"));
        assertFalse(RadioStandIn.state.containsKey("podcast.preset.2"));
    }

    @Test
    public void anExpiredDirectorySessionIsSignedInAgain() throws Exception {
        Activity list = openPodcast("Garden Hour", "[Tomatoes in Spring]", "[Green Patch Media]");
        WebStandIn.stop();
        WebStandIn.start(); // the directory restarted: the app's session cookie is no longer known

        // back to the podcasts, the next one: the directory answers NG^, the app signs in again
        list.onBackPressed();
        // Back takes the same activity back to the podcasts; waiting for the episode to vanish
        // makes sure that level is shown.
        RadioHost.runUntil(() -> shows("[Night Sky Stories]") && !shows("[Tomatoes in Spring]"), 30);
        // Two seconds for the list to settle before tapping, as in openPodcast.
        RadioHost.runUntil(() -> false, 2);
        clickRow(list, "Night Sky Stories");
        RadioHost.runUntil(() -> shows("[The Moon Up Close]", "[Comets]", "[Stargazers Club]"), 30);
        assertTrue(RadioHost.screen(list), shows("[Night Sky Stories]", "[Stargazers Club]", "[Ireland]", "[The Moon Up Close]", "[Comets]"));
        String asked = WebStandIn.requests.toString();
        // The regex fixes the order: the episode query is first sent to the primary host, then the
        // app signs in on the backup host and repeats the query there.
        assertTrue(asked, asked.matches(".*primary.podcast.example POST /podcast/api_json.php op=podcasts&id=pod-sky.*"
                + "backup.podcast.example POST /podcast/login.php prodid=YOUR_PRODUCT_ID&MAC=YOUR_DEVICE_MAC.*"
                + "backup.podcast.example POST /podcast/api_json.php op=podcasts&id=pod-sky.*"));
    }
}
