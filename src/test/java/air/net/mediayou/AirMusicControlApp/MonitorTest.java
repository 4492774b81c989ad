package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;

import radio.RadioStandIn;
import web.WebStandIn;

/** Spotify Connect and the Spotify link on FM, Alexa, the background monitor, the notification and quitting. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    private static boolean requested(String request) {
        return RadioStandIn.requests.contains(request);
    }

    /** The outside app's screen the app opened last (Android shows it; the app stays). */
    private static Intent outsideScreen() {
        // Pops the queue of started intents: each call returns the next one, and returns null if
        // nothing more was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The phone has an app for this intent (the store, the browser): with checkActivities only those open. */
    private static void phoneHas(Intent intent) {
        // The package and activity names are made up. With checkActivities(true), Robolectric
        // rejects started intents that resolve to no activity, so each outside screen a test opens
        // must be registered here first.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "outside.app";
        info.activityInfo.name = "outside.app.Screen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void spotifyConnectOpensTheStoreOrTheAppMoreShowsThePageBackReconnects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phoneHas(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
        phoneHas(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com/connect/")));
        MainActivity main = RadioHost.connect();
        // Spotify is not installed yet, so the flow offers to get it.
        main.findViewById(R.id.tv_Spotify).performClick();
        Activity flow = RadioHost.runUntilShown(SpotifyFlowActivity.class, 10);
        assertTrue(RadioHost.screen(flow), RadioHost.screen(flow).contains("[Get Spotify]"));
        flow.findViewById(R.id.tv_open).performClick(); // not installed: the store page
        Intent store = outsideScreen();
        assertEquals("market://details?id=com.spotify.music", store.getDataString());
        // Handing off to the store also makes the app let go of the radio with /exit.
        RadioHost.runUntil(() -> requested("/exit"), 10);
        assertTrue(RadioStandIn.requests.toString(), requested("/exit"));
        flow.findViewById(R.id.tv_more).performClick();
        assertEquals("https://www.spotify.com/connect/", outsideScreen().getDataString());

        RadioStandIn.state.setProperty("pin", "4321"); // meanwhile the radio was given a PIN
        flow.onBackPressed(); // reconnects to the radio: it asks for its PIN
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
        android.app.Dialog pin = ShadowDialog.getLatestDialog();
        pin.findViewById(R.id.tv_ok).performClick(); // nothing entered
        // Confirming an empty PIN is refused with a toast and the dialog stays open for a second
        // try.
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) pin.findViewById(R.id.edit_pin)).setText("4321");
        pin.findViewById(R.id.tv_ok).performClick();
        Activity home = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity, 20);
        // The accepted PIN is sent in /init with the app's language.
        assertTrue(RadioHost.screen(home), home instanceof MainActivity && requested("/init?language=en&PIN=4321"));

        // Installing a package with an exported activity makes the app see Spotify as present. The
        // wait below lets the main screen show its button again before it is clicked.
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        spotify.applicationInfo = new android.content.pm.ApplicationInfo();
        spotify.applicationInfo.packageName = spotify.packageName;
        android.content.pm.ActivityInfo screen = new android.content.pm.ActivityInfo();
        screen.packageName = spotify.packageName;
        screen.name = "com.spotify.music.MainActivity";
        screen.exported = true;
        screen.applicationInfo = spotify.applicationInfo;
        spotify.activities = new android.content.pm.ActivityInfo[] {screen};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(spotify);
        RadioHost.runUntil(() -> home.findViewById(R.id.tv_Spotify).getVisibility() == View.VISIBLE, 10);
        home.findViewById(R.id.tv_Spotify).performClick();
        Activity again = RadioHost.runUntilShown(SpotifyFlowActivity.class, 10);
        assertTrue(RadioHost.screen(again), RadioHost.screen(again).contains("[Open Spotify]"));
        again.findViewById(R.id.tv_open).performClick(); // installed: the app itself
        assertEquals("com.spotify.music.MainActivity", outsideScreen().getComponent().getClassName());
        // the user stays in the other app; Android stops the screen and later ends it: the app quits and lets the radio go
        RadioHost.runUntil(() -> false, 2);
        // Counted after a settling pass, so only an /exit caused by the destroy below is compared.
        int exits = count("/exit");
        android.app.Instrumentation android = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The lifecycle is driven by hand in the order Android uses when it ends a stopped screen:
        // pause, stop, destroy.
        android.callActivityOnPause(again);
        android.callActivityOnStop(again);
        android.callActivityOnDestroy(again);
        RadioHost.runUntil(() -> count("/exit") > exits, 10);
        // Exactly one more /exit must follow, and the notification with id 1 must be gone.
        assertEquals(exits + 1, count("/exit"));
        assertEquals(null, notification());
    }

    @Test
    public void fmShowsTheSpotifyLinkOfTheTrackThatPlays() throws Exception {
        FMActivity fm = (FMActivity) TunerTest.openSource(R.id.tv_FM, FMActivity.class);
        View link = fm.findViewById(R.id.tv_spotify);
        RadioHost.runUntil(() -> shows(fm, R.id.mt_song, "Summer Road") && link.getVisibility() == View.VISIBLE, 30);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.contains("accounts.spotify.com POST /api/token grant_type=client_credentials"));
        link.performClick();
        assertEquals("spotify:track:standin0summerroad01", outsideScreen().getDataString());

        // the station's next track (another artist's song of the same words is passed over)
        RadioHost.runUntil(() -> shows(fm, R.id.mt_song, "Night Drive"), 60);
        // The search for the new track's words must be sent before the link can change; the pass
        // after it lets the screen refresh.
        RadioHost.runUntil(() -> WebStandIn.requests.stream().anyMatch(r -> r.startsWith("api.spotify.com GET /v1/search?q=night")), 20);
        RadioHost.runUntil(() -> false, 3); // the search answered, the screen's next refresh
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        assertEquals("spotify:track:standin0nightdrive01", outsideScreen().getDataString());
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The main screen after a reconnect, once it has asked the radio for its Alexa sign-in data. */
    private static MainActivity mainAfterAlexaRequest(int requestsBefore) throws InterruptedException {
        // requestsBefore makes the wait need an /Alexa_login_req newer than any counted earlier,
        // so a request from a previous connect does not satisfy it.
        Activity main = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity && count("/Alexa_login_req") > requestsBefore, 30);
        RadioHost.runUntil(() -> false, 1);
        // isReady is a static flag on MainActivity that the test waits on before touching the
        // screen.
        RadioHost.runUntil(() -> MainActivity.isReady, 10); // the screen's gate open for taps
        assertTrue(RadioHost.screen(main) + RadioStandIn.requests, main instanceof MainActivity);
        return (MainActivity) main;
    }

    @Test
    public void alexaSignInCancelledThenLinkedTheButtonSpeaksThenUnlinkedInSettings() throws Exception {
        // With this value in the init answer, the main screen shows the Alexa button.
        RadioStandIn.state.setProperty("init.ALEXA", "1");
        MainActivity main = RadioHost.connect();
        main = mainAfterAlexaRequest(0);
        View alexa = main.findViewById(R.id.fab_alexa);
        assertEquals(View.VISIBLE, alexa.getVisibility());
        touch(alexa);
        Activity signIn = RadioHost.runUntilShown(AlexaFlowActivity.class, 10);
        assertTrue(RadioHost.screen(signIn), RadioHost.screen(signIn).contains("[Sign in]"));
        AuthorizationManager.cancelNext = true; // the user cancels the sign-in page
        signIn.findViewById(R.id.tv_sign).performClick();
        RadioHost.runUntil(() -> false, 3);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.ll_load).getVisibility()); // the code only records the error
        assertTrue(RadioStandIn.requests.toString(), count("/Alexa_login_resp") == 0 && "0".equals(RadioStandIn.state.getProperty("alexa.linked")));

        int asked = count("/Alexa_login_req");
        signIn.onBackPressed(); // reconnects with the PIN, back to the main screen
        main = mainAfterAlexaRequest(asked);
        touch(main.findViewById(R.id.fab_alexa));
        signIn = RadioHost.runUntilShown(AlexaFlowActivity.class, 10);
        signIn.findViewById(R.id.tv_sign).performClick();
        Activity signOut = RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("[Sign out]"), 20);
        assertTrue(RadioHost.screen(signOut), RadioHost.screen(signOut).contains("[Sign out]"));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals("1", RadioStandIn.state.getProperty("alexa.linked"));
        assertEquals("client." + pkg, RadioStandIn.state.getProperty("alexa.client"));
        assertEquals("amzn://" + pkg, RadioStandIn.state.getProperty("alexa.redirect"));

        asked = count("/Alexa_login_req");
        signOut.onBackPressed();
        main = mainAfterAlexaRequest(asked);
        // alexaAuthState is a static field that turns to "Y" once the radio reports the link.
        // Until then, the button still opens the sign-in flow.
        RadioHost.runUntil(() -> "Y".equals(app2.AppSettings.alexaAuthState), 10); // the radio's answer: linked
        touch(main.findViewById(R.id.fab_alexa)); // linked: the button is the radio's talk key
        RadioHost.runUntil(() -> requested("/Sendkey?key=176"), 10);
        // The message includes the auth state and the ready flag, so a failed key send shows which
        // gate was closed.
        assertEquals(app2.AppSettings.alexaAuthState + MainActivity.isReady, "176", RadioStandIn.state.getProperty("keys"));
        RadioHost.runUntil(() -> false, 2);

        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        Activity settings = RadioHost.runUntil(() -> RadioHost.current() instanceof ConfigurationActivity
                && SetupJobsTest.preference(RadioHost.current(), "pf_alexa") != null, 20);
        assertEquals("Sign out", String.valueOf(SetupJobsTest.preference(settings, "pf_alexa").getSummary()));
        RadioHost.runUntil(() -> false, 2);
        SetupJobsTest.preference(settings, "pf_alexa").performClick();
        signOut = RadioHost.runUntilShown(AlexaFlowActivity.class, 10);
        signOut.findViewById(R.id.tv_sign).performClick();
        Activity signedOut = RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("[Sign in]"), 20);
        assertTrue(RadioHost.screen(signedOut), requested("/Alexa_logout_req") && "0".equals(RadioStandIn.state.getProperty("alexa.linked")));
    }

    /** A USB file played from its list, then home as soon as the player takes taps: the main screen's bar shows it while the monitor polls. */
    private static MainActivity usbFileThenHome() throws Exception {
        MainActivity main = RadioHost.connect();
        DrivesTest.open(main, R.id.tv_USB, ListActivity.class);
        // Opens the USB source and taps the file row through DrivesTest's helpers.
        DrivesTest.tapRow("Morning Song.mp3");
        Activity player = RadioHost.runUntilShown(USBCDUPnPActivity.class, 20);
        // Home is pressed only once the player's loading view is gone, so the player has taken the
        // file.
        RadioHost.runUntil(() -> player.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE, 10);
        player.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_home));
        Activity home = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity
                && RadioHost.current().findViewById(R.id.ll_player).getVisibility() == View.VISIBLE, 30);
        assertTrue(RadioHost.screen(home), RadioHost.screen(home).contains("[Morning Song.mp3]"));
        return (MainActivity) home;
    }

    /** Volume and mute set on the radio itself show on the main screen's bar. */
    private static void followsVolumeAndMute(MainActivity home) throws InterruptedException {
        RadioStandIn.state.setProperty("vol", "25");
        RadioStandIn.state.setProperty("mute", "1");
        android.widget.SeekBar volume = home.findViewById(R.id.sb);
        RadioHost.runUntil(() -> volume.getProgress() == 25 && home.findViewById(R.id.ib_mute).getVisibility() == View.VISIBLE, 10);
        assertEquals(25, volume.getProgress());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ib_mute).getVisibility());
    }

    /** The monitor a job by the firmware's date (ServiceStarter, job 3388200). */
    private static String monitor(Activity home) {
        // getPendingJob returns null when no job has this id, which fails here with a
        // NullPointerException. The monitor is told apart by the job's service class.
        return ((android.app.job.JobScheduler) home.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)).getPendingJob(3388200)
                .getService().getClassName();
    }

    @Test
    public void backgroundMonitorHandsTheRadioTheNextFileAndFollowsTheVolumeSetOnTheRadio() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20181105"); // before 2019-12-24: BackgroundJobService
        MainActivity home = usbFileThenHome();
        assertEquals(BackgroundJobService.class.getName(), monitor(home));
        // the 4 s file ends: the monitor hands the radio the next file, the bar shows it
        RadioHost.runUntil(() -> count("/play_background?url=http://127.0.0.1/usb/evening-tune.mp3") > 0
                && RadioHost.screen(home).contains("[Evening Tune.mp3]"), 40);
        assertTrue(RadioStandIn.requests.toString(), count("/play_background?url=http://127.0.0.1/usb/evening-tune.mp3") == 1 && requested("/background_play_status"));
        assertEquals("122_3", RadioStandIn.state.getProperty("drives.file"));
        assertTrue(RadioHost.screen(home), RadioHost.screen(home).contains("[Evening Tune.mp3]"));
        followsVolumeAndMute(home);
    }

    @Test
    public void newerFirmwareGetsTheMonitorOfPort3388() throws Exception {
        MainActivity home = usbFileThenHome();
        assertEquals(BackgroundPortJobService.class.getName(), monitor(home));
        RadioHost.runUntil(() -> RadioHost.screen(home).contains("[Evening Tune.mp3]"), 30); // the next file (the radio goes on to it)
        assertTrue(RadioStandIn.requests.toString(), requested("/background_play_status") && "122_3".equals(RadioStandIn.state.getProperty("drives.file")));
        followsVolumeAndMute(home);
    }

    @Test
    public void firmwareThatGoesOnByItselfHasTheBarFollowTheNextFile() throws Exception {
        // On this firmware the radio moves to the next file itself.
        RadioStandIn.state.setProperty("ptver", "20210420"); // 2020-07-17 or later: the radio plays the next file and reports it
        MainActivity home = usbFileThenHome();
        RadioHost.runUntil(() -> "122_3".equals(RadioStandIn.state.getProperty("drives.file"))
                && ((TextView) home.findViewById(R.id.tv_play_background)).getText().toString().equals("Evening Tune.mp3"), 30);
        assertEquals("Evening Tune.mp3", ((TextView) home.findViewById(R.id.tv_play_background)).getText().toString());
        // Counted by prefix, so a /play_background request with any URL would fail this.
        assertEquals(RadioStandIn.requests.toString(), 0, count("/play_background"));
    }

    private static android.app.Notification notification() {
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The app's playback notification is looked up by id 1; it is null when not posted.
        return shadowOf(manager).getNotification(1);
    }

    private static String notificationTitle() {
        android.app.Notification shown = notification();
        // The title is read from the notification's extras; a missing notification gives null
        // instead of an exception.
        return shown == null ? null : String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationShowsWhatPlaysOpensTheAppAndQuits() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20170101"); // a firmware before 2017-08-22 is also told /stop on quit
        MainActivity main = RadioHost.connect();
        main.findViewById(R.id.iv_p2).performClick();
        // The notification's title follows the preset that plays, first from the main screen, then
        // from the player.
        RadioHost.runUntil(() -> "World News Radio".equals(notificationTitle()), 20);
        assertEquals("World News Radio", notificationTitle());
        Activity player = RadioHost.current();
        player.findViewById(R.id.iv_p1).performClick(); // another preset from the player
        RadioHost.runUntil(() -> "Smooth Jazz 24".equals(notificationTitle()), 20);
        assertEquals("Smooth Jazz 24", notificationTitle());

        android.app.Notification shown = notification();
        // The second action, index 1, is Quit.
        assertEquals("Quit", String.valueOf(shown.actions[1].title));
        shown.contentIntent.send(); // Open
        // The condition never holds, so this waits out the bound and returns whatever activity is
        // current then.
        Activity front = RadioHost.runUntil(() -> false, 3); // the app comes to the front where it was
        assertTrue(RadioHost.screen(front), front instanceof IRActivity && RadioHost.screen(front).contains("[Smooth Jazz 24]"));
        int exits = count("/exit");
        shown.actions[1].actionIntent.send(); // Quit
        RadioHost.runUntil(() -> count("/exit") > exits, 10);
        // On this older ptver, Quit sends /stop as well as /exit, removes the notification and
        // cancels every pending job.
        assertTrue(RadioStandIn.requests.toString(), count("/exit") > exits && requested("/stop"));
        assertEquals(null, notification());
        assertTrue(((android.app.job.JobScheduler) main.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    /** After a quit: the radio was let go (/exit), the monitor's jobs and the notification are gone, the screen closed. */
    private static void quitted(Activity main, int exitsBefore) throws InterruptedException {
        RadioHost.runUntil(() -> count("/exit") > exitsBefore, 10);
        assertTrue(RadioStandIn.requests.toString(), count("/exit") > exitsBefore);
        // A settling pass before the checks, since the screen may finish after /exit is sent.
        RadioHost.runUntil(() -> false, 1);
        assertTrue(main.isFinishing());
        assertEquals(null, notification());
        assertTrue(((android.app.job.JobScheduler) main.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    @Test
    public void quitWhenThePhoneShutsDownByBackTwiceAndFromTheDrawer() throws Exception {
        RadioHost.connect();
        // The shutdown broadcast alone makes the app send /exit, once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        RadioHost.runUntil(() -> count("/exit") > 0, 10);
        assertEquals(1, count("/exit"));

        MainActivity main = RadioHost.connect();
        RadioHost.runUntil(() -> notification() != null, 5);
        main.onBackPressed();
        // The first back only shows a toast. After a pass the screen is still open and no new
        // /exit was sent.
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        RadioHost.runUntil(() -> false, 1);
        assertTrue(!main.isFinishing() && count("/exit") == 1);
        main.onBackPressed();
        // The exit counts add up across this test, so each quit is measured against the total
        // before it.
        quitted(main, 1);

        MainActivity again = RadioHost.connect();
        ((com.google.android.material.navigation.NavigationView) again.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        quitted(again, 2);
    }

    private static boolean shows(Activity activity, int id, String text) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString().equals(text);
    }

    private static int count(String request) {
        // Streams under the list's own lock, so the count is not taken while another holder of
        // that lock changes the list. startsWith counts a path with any query after it.
        synchronized (RadioStandIn.requests) {
            return (int) RadioStandIn.requests.stream().filter(r -> r.startsWith(request)).count();
        }
    }
}
