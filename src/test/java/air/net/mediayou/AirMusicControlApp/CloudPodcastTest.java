/*
 * Robolectric tests that drive the app's cloud music screens from the main screen, tapping rows
 * and controls the way a finger would. Each test then runs the app until the screen text, or the
 * requests recorded by RadioStandIn and WebStandIn, show the expected outcome. The helpers find
 * views by their visible text: collect flattens a view tree into bracketed TextView texts,
 * findList and clickRow pick the shown list that holds a row, and shows matches against
 * RadioHost.screen of the current activity. openCloud and openTracks chain these steps into the
 * navigation the tests share. tap waits for a control to be enabled, clicks it, then waits for a
 * given condition.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import radio.RadioStandIn;
import web.WebStandIn;

/** Cloud music (browse, play, next track) and podcasts (episodes, player, download, presets), from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall phone: the lists show all their rows
public class CloudPodcastTest {

    /**
     * Runs before each test; the helpers rely on RadioHost.connect, current and screen working
     * afterwards.
     */
    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /** Clicks the row of the screen's list that shows the text, as a finger does. */
    static void clickRow(Activity screen, String text) {
        // Searches the whole decor view, so a list nested at any depth is found. The match needs
        // the text in brackets, so "Jazz" matches only a TextView whose whole text is "Jazz" and
        // not a row reading "Seine Jazz".
        ListView list = findList(screen.getWindow().getDecorView(), text);
        if (list == null) {
            // Fails at once when no shown list holds the text, putting the screen's text in the
            // message.
            throw new AssertionError("no row " + text + " in " + RadioHost.screen(screen));
        }
        // Only laid-out child rows are scanned, so a row scrolled out of view is not found; the
        // tall-screen @Config keeps every row laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            if (row.toString().contains("[" + text + "]")) {
                // With an item click listener, the shadow's item click gets the adapter position:
                // the first visible position plus the child index, so child 2 with first visible 3
                // gives 5. Otherwise the row view's own click listener fires.
                if (list.getOnItemClickListener() != null) {
                    shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
                } else {
                    list.getChildAt(i).performClick();
                }
                return;
            }
        }
    }

    private static ListView findList(View view, String text) {
        // Only a shown ListView counts, so a list on a hidden screen with the same text is
        // skipped. The depth-first walk returns the first match.
        if (view instanceof ListView && view.isShown()) {
            StringBuilder rows = new StringBuilder();
            collect(view, rows);
            if (rows.toString().contains("[" + text + "]")) {
                return (ListView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        // Every TextView, buttons and edit texts included, adds its text wrapped in brackets.
        // Visibility is not checked, and children are visited in order, so a row with texts "A"
        // then "B" gives "[A][B]".
        if (view instanceof TextView) {
            text.append("[").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** An upward drag on the view, the gesture that asks a list for its next page. */
    static void pullUp(View view) {
        // All three events share one down time, as one gesture. At x 100 the y coordinate falls
        // from 400 to 200, a 200-pixel upward drag.
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            MotionEvent event = MotionEvent.obtain(now, now, step[0], 100, step[1], 0);
            // Each obtained event is recycled once it has been dispatched.
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * True only if every given text occurs in the current screen's text, and true for no texts at
     * all. "[Text]" asks for a whole TextView text, while a bare string such as "Total : 5" also
     * matches inside a longer one.
     */
    static boolean shows(String... texts) {
        String screen = RadioHost.screen(RadioHost.current());
        for (String text : texts) {
            if (!screen.contains(text)) {
                return false;
            }
        }
        return true;
    }

    static Dialog dialogShowing() {
        // Only the latest dialog is checked, so a dismissed latest dialog gives null even while an
        // earlier one still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Main screen → Internet Radio → Cloud Music: the services of the cloud root. */
    static Activity openCloud() throws Exception {
        // In the wait below, the "&& false" keeps the click branch false, so tv_IR is clicked on
        // every pass while the main screen is current. The wait ends only once a ListActivity
        // shows the Cloud Music row.
        MainActivity main = RadioHost.connect();
        // the main screen takes taps once it has loaded its presets: tapped again until the list opens
        Activity list = RadioHost.runUntil(() -> RadioHost.current() == main ? main.findViewById(R.id.tv_IR).performClick() && false
                : RadioHost.current() instanceof ListActivity && shows("[Cloud Music]"), 30);
        clickRow(list, "Cloud Music");
        // Waits until both cloud services show, and returns the activity that runUntil hands back
        // as the cloud screen.
        return RadioHost.runUntil(() -> shows("[Tune Shelf]", "[Sound Vault]"), 30);
    }

    @Test
    public void browseServicesFoldersTracksPagesAndSignIn() throws Exception {
        Activity cloud = openCloud();
        assertTrue(RadioHost.screen(cloud), shows("[Tune Shelf]", "[Sound Vault]"));
        // asked could not be used here: this check needs contains on RadioStandIn's list, that is,
        // an exact request.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/gochild?id=159"));

        clickRow(cloud, "Tune Shelf");
        RadioHost.runUntil(() -> shows("[New albums]", "[Moods]"), 30);
        assertTrue(RadioHost.screen(cloud), shows("[New albums]", "[Moods]"));
        // the first page asked without a session was refused; the app signed in with the secret from /init
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.stream().anyMatch(r -> r.contains("/authentication?device=")));

        clickRow(cloud, "New albums");
        RadioHost.runUntil(() -> shows("[Morning Light]", "[Paper Boats]"), 30);
        // The first page loads three rows while the total reads five, so the fourth row, Night
        // Train, is still absent.
        assertTrue(RadioHost.screen(cloud), shows("[Morning Light]", "[Harbour Song]", "[Paper Boats]", "Total : 5"));
        assertFalse(shows("[Night Train]"));

        ListView tracks = findList(cloud.getWindow().getDecorView(), "Morning Light");
        // The drag goes to the list's parent, which handles the pull. Page 2 brings the rows from
        // three to five, with footer views left out of the count.
        pullUp((View) tracks.getParent());
        RadioHost.runUntil(() -> tracks.getCount() - tracks.getFooterViewsCount() == 5, 30);
        assertEquals(5, tracks.getCount() - tracks.getFooterViewsCount());
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.stream().anyMatch(r -> r.contains("/tuneshelf/new?page=2")));

        cloud.onBackPressed(); // back: the radio leaves the cloud folder for the list it is in
        RadioHost.runUntil(() -> shows("[Total : 6]"), 30);
        // The parent list is back with six entries, and the radio was sent a request starting with
        // "/back".
        assertTrue(RadioHost.screen(RadioHost.current()), shows("[Total : 6]", "[Jazz]", "[Cloud Music]") && asked("/back"));
    }

    @Test
    public void signInDialogRefusesAWrongPasswordThenOpensTheService() throws Exception {
        Activity cloud = openCloud();
        clickRow(cloud, "Sound Vault");
        // The second service opens the sign-in dialog rather than a folder list.
        RadioHost.runUntil(() -> dialogShowing() != null, 30);
        Dialog signIn = dialogShowing();
        assertTrue(((TextView) signIn.findViewById(R.id.tv_login_title)).getText().toString(), ((TextView) signIn.findViewById(R.id.tv_login_title)).getText().toString().contains("Sign in"));
        assertTrue(((TextView) signIn.findViewById(R.id.tv_id)).getText().toString().equals("E-mail"));

        ((EditText) signIn.findViewById(R.id.edit_id)).setText("anna@home.example");
        ((EditText) signIn.findViewById(R.id.edit_pw)).setText("wrong");
        signIn.findViewById(R.id.tv_ok).performClick();
        // Compares dialogs by identity, because dialogShowing reports only the latest one: the
        // wait ends when the refusal alert replaces the sign-in dialog.
        RadioHost.runUntil(() -> dialogShowing() != null && dialogShowing() != signIn, 30);
        Dialog refused = dialogShowing();
        assertTrue(((TextView) refused.findViewById(R.id.tv_alert_msg)).getText().toString().contains("Wrong e-mail or password"));

        refused.findViewById(R.id.tv_ok).performClick();
        // Pressing OK on the refusal brings up a new sign-in dialog.
        RadioHost.runUntil(() -> dialogShowing() != null && dialogShowing() != refused, 30);
        Dialog again = dialogShowing();
        ((EditText) again.findViewById(R.id.edit_id)).setText("anna@home.example");
        ((EditText) again.findViewById(R.id.edit_pw)).setText("river-42");
        again.findViewById(R.id.tv_ok).performClick();
        RadioHost.runUntil(() -> shows("[My favourites]"), 30);
        assertTrue(RadioHost.screen(RadioHost.current()), shows("[My favourites]"));
        // The login query sends the username percent-encoded, with the @ as %40.
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.stream().anyMatch(r -> r.contains("/soundvault/login?username=anna%40home.example&password=river-42")));
    }

    /** Cloud root → Tune Shelf → New albums: the first page of tracks. */
    static Activity openTracks() throws Exception {
        Activity cloud = openCloud();
        clickRow(cloud, "Tune Shelf");
        RadioHost.runUntil(() -> shows("[New albums]"), 30);
        clickRow(cloud, "New albums");
        return RadioHost.runUntil(() -> shows("[Morning Light]", "[Paper Boats]"), 30);
    }

    /** Clicks a view once the screen takes clicks again (after its last command), then lets the app run. */
    static void tap(Activity screen, int id, BooleanSupplier until) throws InterruptedException {
        // Hands the decor view to the View overload, which also serves dialogs through their own
        // window.
        tap(screen.getWindow().getDecorView(), id, until);
    }

    static boolean asked(String request) {
        // Matches by prefix, so "/back" also matches a recorded "/back_play_airable"; the
        // WebStandIn checks use contains instead.
        return RadioStandIn.requests.stream().anyMatch(r -> r.startsWith(request));
    }

    @Test
    public void playingATrackShowsItOnThePlayerAndSteersTheRadio() throws Exception {
        clickRow(openTracks(), "Harbour Song");
        // The wait also needs "[00:00:01]", so the player has ticked at least once; the assertion
        // below leaves it out.
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof CloudMusicActivity
                && shows("[Harbour Song]", "[The Lanterns]", "[First Light]", "[FLAC 44.1 kHz]", "[Playing]", "[00:01:00]", "[00:00:01]"), 30);
        assertTrue(RadioHost.screen(player), shows("[Harbour Song]", "[The Lanterns]", "[First Light]", "[FLAC 44.1 kHz]", "[Playing]", "[00:01:00]"));
        // song_N=2 because Harbour Song is the second of the loaded rows, after Morning Light and
        // before Paper Boats (song_N=3).
        assertTrue(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Harbour+Song&url=https://cloud.music-service.example/tuneshelf/play/102&song_N=2"));
        assertTrue(asked("/AirableAction?url=https://cloud.music-service.example/tuneshelf/event/102/start"));
        Bitmap cover = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.iv_track)).getDrawable()).getBitmap();
        // The cover is read from the player's ImageView bitmap, and its centre pixel must match
        // the served colour exactly.
        assertEquals(Color.rgb(40, 120, 200), cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));

        // The wait ends on either condition; the assertion after it still needs the PlayPause
        // request and "Paused" on screen.
        tap(player, R.id.iv_pause, () -> RadioStandIn.state.isEmpty() || shows("[Paused]"));
        assertTrue(RadioHost.screen(player), asked("/PlayOP?cmd=PlayPause") && shows("[Paused]"));
        tap(player, R.id.iv_play, () -> shows("[Playing]"));
        // The wait reads the radio's volume property directly, not the screen.
        tap(player, R.id.iv_vol_up, () -> "13".equals(RadioStandIn.state.getProperty("vol")));
        assertEquals("13", RadioStandIn.state.getProperty("vol"));

        // quality: the second stream of the track
        tap(player, R.id.iv_more, () -> dialogShowing() != null);
        Dialog quality = dialogShowing();
        // Clicks the second button (index 1), then taps OK through the dialog's own window.
        RadioGroup streams = quality.findViewById(R.id.rg);
        ((RadioButton) streams.getChildAt(1)).performClick();
        tap(quality.getWindow().getDecorView(), R.id.tv_ok, () -> shows("[MP3 320 kbps]"));
        // The new stream's play request carries the quality parameter in place of song_N.
        assertTrue(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Harbour+Song&url=https://cloud.music-service.example/tuneshelf/play/102?quality=mp3"));

        // A rating reaches both the web host and the radio, through AirableAction.
        tap(player, R.id.iv_thumb_up, () -> WebStandIn.requests.stream().anyMatch(r -> r.contains("/tuneshelf/rate/102/positive")));
        assertTrue(asked("/AirableAction?url=https://cloud.music-service.example/tuneshelf/rate/102/positive"));

        // next: Paper Boats ends the loaded page, so the player asks for page 2 first
        tap(player, R.id.iv_next, () -> playing(player).equals("Paper Boats") && shows("[Mira Holt]", "[Playing]"));
        // Checks that the radio was asked to list page 2 before it played the third track.
        assertTrue(RadioHost.screen(player), playing(player).equals("Paper Boats") && shows("[Playing]") && asked("/list_airable?url=https://cloud.music-service.example/tuneshelf/new?page=2"));
        assertTrue(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Paper+Boats&url=https://cloud.music-service.example/tuneshelf/play/103&song_N=3"));
        tap(player, R.id.iv_prev, () -> playing(player).equals("Harbour Song") && shows("[Playing]"));
        // Exactly two requests contain "play/102&song_N=2": the first row click and this prev. The
        // quality request has "?quality=mp3" in that place, so it does not count.
        assertTrue(RadioHost.screen(player), playing(player).equals("Harbour Song") && RadioStandIn.requests.stream().filter(r -> r.contains("play/102&song_N=2")).count() == 2);
    }

    @Test
    public void theNextTrackPlaysWhenOneEndsAndPlayStopsAfterTheLast() throws Exception {
        Activity tracks = openTracks();
        ListView list = findList(tracks.getWindow().getDecorView(), "Morning Light");
        // Loads page 2, so the rows for Night Train and Last Lantern exist before one is clicked.
        pullUp((View) list.getParent());
        RadioHost.runUntil(() -> shows("[Night Train]", "[Last Lantern]"), 30);
        clickRow(tracks, "Night Train");
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof CloudMusicActivity && shows("[Night Train]", "[Playing]"), 30);
        assertTrue(RadioHost.screen(player), shows("[Night Train]", "[Playing]"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        RadioHost.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10);
        // The first notification's title names the track that plays.
        assertEquals("Night Train", String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));

        // three seconds on, the radio reports the track ended (sid 7): the next entry plays
        RadioHost.runUntil(() -> playing(player).equals("Last Lantern") && shows("[Playing]"), 60);
        assertEquals("Last Lantern", playing(player));
        assertTrue(RadioHost.screen(player), shows("[The Lanterns]", "[Playing]"));
        assertTrue(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Last+Lantern&url=https://cloud.music-service.example/tuneshelf/play/105"));
        // The notification title moves on with the track.
        assertEquals("Last Lantern", String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        // the last entry ends: nothing more is played
        RadioHost.runUntil(() -> shows("[Stopped]"), 60);
        assertTrue(RadioHost.screen(player), shows("[Stopped]"));
        // A condition that never holds makes runUntil run the app for its whole limit. This lets
        // the app settle before polls are counted, and the next wait gives the span in which no
        // new /playinfo may appear.
        RadioHost.runUntil(() -> false, 5);
        long polls = RadioStandIn.requests.stream().filter(r -> r.equals("/playinfo")).count();
        RadioHost.runUntil(() -> false, 15);
        // and the job stopped asking what plays
        assertEquals(polls, RadioStandIn.requests.stream().filter(r -> r.equals("/playinfo")).count());
        // The last track was requested once only, and play did not wrap round to the first row.
        assertEquals(1, RadioStandIn.requests.stream().filter(r -> r.startsWith("/AirablePlay?name=Last+Lantern")).count());
        assertFalse(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Morning+Light"));
    }

    @Test
    public void thePlayerBarOpensTheTrackTheRadioPlaysAndStepsThroughItsListing() throws Exception {
        // the radio plays the second track of New albums since it was switched on
        RadioStandIn.state.setProperty("cloud.play", "https://cloud.music-service.example/tuneshelf/play/102");
        RadioStandIn.state.setProperty("cloud.song_N", "2");
        // Connects after the radio state is set, so the player bar opens the track already
        // playing.
        MainActivity main = RadioHost.connect();
        // As in openCloud, ib_back_play is clicked on every pass while the main screen is current,
        // until the cloud player shows the track and the next title.
        Activity player = RadioHost.runUntil(() -> RadioHost.current() == main ? main.findViewById(R.id.ib_back_play).performClick() && false
                : RadioHost.current() instanceof CloudMusicActivity && shows("[Harbour Song]", "[The Lanterns]", "[Playing]", "[Paper Boats]"), 30);
        assertTrue(RadioHost.screen(player), shows("[Harbour Song]", "[The Lanterns]", "[Playing]", "[Paper Boats]"));
        // The player rebuilds its state from these two requests; no play request is sent just for
        // opening it.
        assertTrue(RadioStandIn.requests.toString(), asked("/back_play_airable") && asked("/AirableGetPrevNextSong"));
        assertFalse(asked("/AirablePlay"));

        tap(player, R.id.iv_next, () -> shows("[Paper Boats]", "[Mira Holt]", "[Playing]", "[Night Train]"));
        assertTrue(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Paper+Boats&url=https://cloud.music-service.example/tuneshelf/play/103&song_N=3"));
        tap(player, R.id.iv_prev, () -> shows("[Harbour Song]", "[Playing]", "[Paper Boats]"));
        assertTrue(RadioStandIn.requests.toString(), asked("/AirablePlay?name=Harbour+Song&url=https://cloud.music-service.example/tuneshelf/play/102&song_N=2"));
        // There are three by the end: opening, next and prev add up to that total.
        assertEquals(3, RadioStandIn.requests.stream().filter(r -> r.equals("/AirableGetPrevNextSong")).count());
    }

    /** The title the player shows. */
    static String playing(Activity player) {
        // Reads the mt_playing TextView, which the tests treat as the current title.
        return ((TextView) player.findViewById(R.id.mt_playing)).getText().toString();
    }

    static void tap(View screen, int id, BooleanSupplier until) throws InterruptedException {
        RadioHost.runUntil(screen.findViewById(id)::isEnabled, 20); // a user taps only an enabled control
        // Failing here gives the screen text when the control never became enabled, instead of a
        // click on a disabled view.
        assertTrue(RadioHost.screen(RadioHost.current()), screen.findViewById(id).isEnabled());
        screen.findViewById(id).performClick();
        // The condition is waited for but not asserted; the callers assert what they need.
        RadioHost.runUntil(until, 20);
        RadioHost.runUntil(() -> false, 1); // the screen takes the next tap once the reply is in
    }
}
