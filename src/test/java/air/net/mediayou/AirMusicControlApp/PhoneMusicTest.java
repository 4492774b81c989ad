/*
 * Drives the app under Robolectric with RadioHost started, checking the phone-music screens,
 * playback on the radio, the lyrics link, grouping of further radios and the intercom.
 * MediaLibrary answers the app's media-store queries from the static songs list that addSong
 * fills, and each song's WAV file is written to the cache directory where the app reads it.
 * Helpers such as openFromMenu, tap and back act on the UI and then let the app run through
 * RadioHost until the expected text shows, while played and count read the requests RadioStandIn
 * recorded. Extra radios run as separate JVM processes and are asked over HTTP, and the Microphone
 * source hands out recorded sound by the app's clock. startHost runs before each test, and the two
 * @After methods stop RadioHost and end the second radio process.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import app2.AppSettings;
import radio.RadioStandIn;
import web.WebStandIn;

/** Phone music: the media library browser, playing a phone file on the radio, lyrics link, multi-room, intercom. */
@RunWith(RobolectricTestRunner.class)
public class PhoneMusicTest {

    /**
     * The phone's media library (the host's part): songs as WAV files the test wrote, a genre and
     * a playlist, answered for MediaStore's authority from the selection the app sends.
     */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Rows the provider answers from, one map per song keyed by media-store column; static, so
         * it outlives a single test and startHost must clear it.
         */
        static final List<Map<String, Object>> songs = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments(); // external, audio, media|genres|playlists[, id, members]
            List<Map<String, Object>> rows = new ArrayList<>();
            // A media path lists every song, a bare genres or playlists path lists the distinct
            // names, and a longer path lists one folder's members.
            if (path.get(2).equals("media")) {
                rows.addAll(songs);
            } else if (path.size() == 3) {
                String kind = path.get(2).equals("genres") ? "genre" : "playlist";
                for (Map<String, Object> song : songs) {
                    // A song's genre or playlist field may hold several comma-separated names;
                    // empty names are skipped and each name is listed once, at its first song.
                    for (String name : ((String) song.get(kind)).split(",")) {
                        if (!name.isEmpty() && rows.stream().noneMatch(r -> r.get("name").equals(name))) {
                            // The id is 100 times the length of the path segment plus the row's
                            // index, so genres get 600, 601 and playlists 900, 901; with
                            // startHost's songs Jazz is 600, Rock 601 and Evening 900.
                            rows.add(Map.of("_id", String.valueOf(100 * (path.get(2).length()) + rows.size()), "name", name));
                        }
                    }
                }
            } else {
                // For a members path the folder id is turned back into its name by querying the
                // folder list again and scanning it for that id.
                Cursor folders = query(Uri.parse("content://media/external/audio/" + path.get(2)), null, null, null, null);
                String name = "";
                while (folders.moveToNext()) {
                    if (folders.getString(folders.getColumnIndex("_id")).equals(path.get(3))) {
                        name = folders.getString(folders.getColumnIndex("name"));
                    }
                }
                String kind = path.get(2).equals("genres") ? "genre" : "playlist";
                for (Map<String, Object> song : songs) {
                    // Membership is an exact match against one of the song's comma-separated
                    // entries, so Evening yields Morning Tune and Night Piece.
                    if (Arrays.asList(((String) song.get(kind)).split(",")).contains(name)) {
                        rows.add(song);
                    }
                }
            }
            // each "column=?" of the selection takes the next argument; a row matches one of the values given per column
            Map<String, List<String>> wanted = new LinkedHashMap<>();
            // Only placeholders of the form column=? are read; operators, literals and other
            // clauses are ignored, so a null selection keeps every row.
            Matcher column = Pattern.compile("(\\w+)\\s*=\\s*\\?").matcher(selection == null ? "" : selection);
            for (int i = 0; column.find(); i++) {
                // args must hold at least one value per match, or the lookup throws
                // ArrayIndexOutOfBoundsException.
                wanted.computeIfAbsent(column.group(1), c -> new ArrayList<>()).add(args[i]);
            }
            // A row is dropped when any asked column's value, as text, is not among its wanted
            // values; a column the row lacks reads as "null" and fails.
            rows.removeIf(row -> wanted.entrySet().stream().anyMatch(w -> !w.getValue().contains(String.valueOf(row.get(w.getKey())))));
            if (sortOrder != null) {
                // Values compare as text and the whole sortOrder is the key, so only a bare column
                // name sorts; an order like "title ASC" finds no key and the stable sort keeps the
                // order as it was.
                rows.sort(Comparator.comparing(row -> String.valueOf(row.get(sortOrder))));
            }
            // Without a projection the columns are the first row's keys in addSong's insertion
            // order, or just _id when nothing matched, so an empty cursor still has a column.
            String[] columns = projection != null ? projection : rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // A projected column the row lacks is filled with null.
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: each write method returns null or zero.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A mono 8 kHz 8-bit WAV file of the given seconds (a tone), as a recorder would write it. */
    static byte[] wav(int seconds) {
        // One byte per sample at 8000 samples a second, so 4 seconds is 32000 data bytes and a
        // 32044-byte file.
        int data = 8000 * seconds;
        ByteBuffer file = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 plus data, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, 8000 bytes a second, block align 1, 8 bits, then the data chunk size.
        file.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        for (int i = 0; i < data; i++) {
            // Samples swing 60 either way around the unsigned midpoint 128, staying within 68 to
            // 188, inside the unsigned range 8-bit WAV uses.
            file.put((byte) (128 + 60 * Math.sin(i / 4.0)));
        }
        return file.array();
    }

    /** Adds a song to the phone: its WAV file written, listed in the media library. */
    static void addSong(String id, String title, String artist, String album, String genre, String playlist, int seconds) throws Exception {
        // The file is named after the title, so two songs with the same title share one file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav(seconds));
        }
        Map<String, Object> song = new LinkedHashMap<>();
        song.put("_id", id);
        song.put("_display_name", title + ".wav");
        song.put("title", title);
        song.put("artist", artist);
        // Ids are the name's hash cut to 16 bits, so songs with the same artist or album get the
        // same id.
        song.put("artist_id", String.valueOf(artist.hashCode() & 0xffff));
        song.put("album", album);
        song.put("album_id", String.valueOf(album.hashCode() & 0xffff));
        song.put("mime_type", "audio/x-wav");
        // Duration is milliseconds as text: 4 seconds gives "4000".
        song.put("duration", String.valueOf(seconds * 1000));
        // Size is measured from the written file, 44 plus 8000 times seconds bytes.
        song.put("_size", String.valueOf(file.length()));
        // _data holds the absolute path the app opens to read the song.
        song.put("_data", file.getAbsolutePath());
        song.put("genre", genre);
        song.put("playlist", playlist);
        MediaLibrary.songs.add(song);
    }

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
        // the user rated the app before: no rating dialog over the main screen
        RuntimeEnvironment.getApplication().getSharedPreferences("rank", 0).edit().putBoolean("ranked", true).commit();
        // The previous test's songs are removed before these three are added.
        MediaLibrary.songs.clear();
        // Two songs share artist, album and genre, two share the Evening playlist, and Noon Song
        // has no playlist, which the category test relies on.
        addSong("11", "Morning Tune", "Ann Artist", "Blue Album", "Jazz", "Evening", 4);
        addSong("12", "Noon Song", "Ann Artist", "Blue Album", "Jazz", "", 2);
        addSong("13", "Night Piece", "Bob Band", "Red Tape", "Rock", "Evening", 2);
        // Registered under the authority media, the one MediaStore content URIs use, so the app's
        // queries reach this provider.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /** The start path, then the main screen's menu item (tapped again while the screen is still loading). */
    static Activity openFromMenu(int item, Class<? extends Activity> screen) throws Exception {
        return openFromMenu(RadioHost.connect(), item, screen);
    }

    /**
     * Taps the item up to 20 times, each followed by up to one second of app time, until the
     * wanted screen is current; the current screen is returned even if it never appeared, so
     * callers find out from their next wait.
     */
    static Activity openFromMenu(Activity main, int item, Class<? extends Activity> screen) throws Exception {
        for (int tries = 0; tries < 20 && !screen.isInstance(RadioHost.current()); tries++) {
            main.onOptionsItemSelected(new RoboMenuItem(item));
            RadioHost.runUntilShown(screen, 1);
        }
        return RadioHost.current();
    }

    /** From the main screen's menu to the phone music list (categories). */
    static Activity openPhoneMusic() throws Exception {
        openFromMenu(R.id.action_lf, LocalListActivity.class);
        // The list screen may show before its categories load; waiting for Albums lets tap find
        // the category list.
        return RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Albums"), 20);
    }

    /**
     * Returns the last non-empty visible ListView in a depth-first walk of the window; throws
     * IndexOutOfBoundsException when there is none.
     */
    static ListView list(Activity screen) {
        List<View> lists = new ArrayList<>();
        collectLists(screen.getWindow().getDecorView(), lists);
        return (ListView) lists.get(lists.size() - 1);
    }

    private static void collectLists(View view, List<View> lists) {
        // An invisible view hides its whole subtree, so lists inside it are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Lists whose adapter is missing or empty are skipped, so a list still waiting for data is
        // not picked.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0) {
            lists.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** Taps the row showing the text in the list shown last, then lets the app run until the text appears. */
    static Activity tap(Activity screen, String row, String thenShown) throws Exception {
        ListView list = list(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows match by substring of the item's string form and the first match wins, so "Blue
            // Album" would also match a row holding "Blue Album 2".
            if (String.valueOf(list.getAdapter().getItem(i)).contains(row)) {
                shadowOf(list).performItemClick(i);
                // The result of runUntil is the screen to use next, since the tap may open a new
                // activity.
                return RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains(thenShown), 20);
            }
        }
        throw new AssertionError("no row " + row + " in " + RadioHost.screen(screen));
    }

    static long count(String request) {
        // Counts requests beginning with the prefix, so "/LocalPlay" covers every play whatever
        // its query.
        return RadioStandIn.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    static List<String> played() {
        List<String> names = new ArrayList<>();
        // The requests are copied first so entries the app appends meanwhile don't disturb the
        // loop.
        for (String request : new ArrayList<>(RadioStandIn.requests)) {
            // Only plays served from port 8888 count; intercom plays from port 8889 are left out.
            if (request.startsWith("/LocalPlay?url=http://127.0.0.1:8888/local&name=")) {
                // Pluses become spaces and .wav is dropped: "&name=Noon+Song.wav" gives "Noon
                // Song".
                names.add(request.substring(request.indexOf("&name=") + 6).replace("+", " ").replace(".wav", ""));
            }
        }
        return names;
    }

    static Activity back(Activity screen, String thenShown) throws Exception {
        // The back key goes straight to the activity with a null event.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // endsWith rather than contains, so the wait holds out until the wanted text is the last
        // on the screen.
        return RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).endsWith(thenShown), 10);
    }

    @Test
    public void browsesThePhonesMusicByCategory() throws Exception {
        Activity screen = openPhoneMusic();
        String shown = RadioHost.screen(screen);
        // The five categories must appear in this order, each bracketed as RadioHost.screen
        // renders text.
        assertTrue(shown, shown.contains("[Albums] [Artists] [Genres] [Playlists] [All]"));

        // All lists the three songs by file name with their artists; the assertion fixes the
        // alphabetical order Morning, Night, Noon.
        screen = tap(screen, "All", "Night Piece");
        shown = RadioHost.screen(screen);
        assertTrue(shown, shown.contains("[Total : 3]") && shown.contains("[Morning Tune.wav] [Ann Artist] [Night Piece.wav] [Bob Band] [Noon Song.wav]"));

        screen = back(screen, "[All]");
        // Evening is the only playlist; its members are Morning Tune and Night Piece, so Noon Song
        // must be absent.
        screen = tap(screen, "Playlists", "Evening");
        screen = tap(screen, "Evening", "Night Piece");
        shown = RadioHost.screen(screen);
        assertTrue(shown, shown.contains("[Total : 2]") && shown.contains("[Morning Tune.wav] [Ann Artist] [Night Piece.wav] [Bob Band]"));
        assertTrue(shown, !shown.contains("Noon Song"));

        screen = back(screen, "[Evening]");
        screen = back(screen, "[All]");
        // Waiting for Red Tape shows both albums are listed before Blue Album is opened.
        screen = tap(screen, "Albums", "Red Tape");
        screen = tap(screen, "Blue Album", "Noon Song");
        shown = RadioHost.screen(screen);
        assertTrue(shown, shown.contains("[Total : 2]") && shown.contains("[Morning Tune.wav] [Ann Artist] [Noon Song.wav] [Ann Artist]"));
        assertTrue(shown, !shown.contains("Night Piece"));
    }

    @Test
    public void playsASongOnTheRadioAndTheNextOneUnderEachPlayMode() throws Exception {
        Activity screen = openPhoneMusic();
        screen = tap(screen, "Albums", "Blue Album");
        screen = tap(screen, "Blue Album", "Noon Song");
        // Tapping a song opens the player, which shows the next song of the album it was opened
        // from.
        screen = tap(screen, "Morning Tune", "Playing");
        String shown = RadioHost.screen(screen);
        assertTrue(shown, screen instanceof LocalActivity && shown.contains("[Morning Tune.wav] [Blue Album] [Ann Artist] [Playing]"));
        assertTrue(shown, shown.contains("[Next : ] [Noon Song.wav]"));
        // The radio received the whole file, 44 + 8000 × 4 = 32044 bytes, and its phone.wav
        // property reads 4, the song's seconds.
        assertEquals("32044", RadioStandIn.state.getProperty("phone.bytes"));
        assertEquals("4", RadioStandIn.state.getProperty("phone.wav"));

        screen.findViewById(R.id.iv_vol_up).performClick();
        // A single press must bring the radio to 13, sent with mute=0.
        RadioHost.runUntil(() -> "13".equals(RadioStandIn.state.getProperty("vol")), 10);
        assertTrue(RadioStandIn.requests.contains("/setvol?vol=13&mute=0"));

        // stop at the end (mode 0): the next song, then the end of the list stops
        RadioHost.runUntil(() -> played().size() == 2 && RadioHost.screen(RadioHost.current()).contains("[Stop]"), 30);
        assertEquals(Arrays.asList("Morning Tune", "Noon Song"), played());

        // previous: back to the first song, then repeat all plays both and starts over
        RadioHost.current().findViewById(R.id.iv_prev).performClick();
        // Previous makes Morning Tune the third play.
        RadioHost.runUntil(() -> played().size() == 3, 20);
        // The mode button cycles; this press turns on repeat all, which plays Noon Song and then
        // wraps to Morning Tune, plays four and five.
        RadioHost.current().findViewById(R.id.ib_play_mode).performClick();
        RadioHost.runUntil(() -> played().size() == 5, 30);

        // repeat one, then shuffle (which picks the other song of two)
        RadioHost.current().findViewById(R.id.ib_play_mode).performClick();
        // Repeat one replays the current Morning Tune as play six.
        RadioHost.runUntil(() -> played().size() == 6, 30);
        RadioHost.current().findViewById(R.id.ib_play_mode).performClick();
        RadioHost.runUntil(() -> played().size() == 7, 30);
        // The seven plays are fully determined, since shuffle between two songs has only one other
        // choice.
        assertEquals(Arrays.asList("Morning Tune", "Noon Song", "Morning Tune", "Noon Song", "Morning Tune", "Morning Tune", "Noon Song"), played());

        // stop, then play again: the song this screen was opened with
        RadioHost.current().findViewById(R.id.iv_stop).performClick();
        String lastPlay = "/LocalPlay?url=http://127.0.0.1:8888/local&name=Noon+Song.wav";
        // The stop must come after the last Noon Song play, so an earlier /stop in the log doesn't
        // count.
        RadioHost.runUntil(() -> RadioStandIn.requests.lastIndexOf("/stop") > RadioStandIn.requests.lastIndexOf(lastPlay), 20);
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.lastIndexOf("/stop") > RadioStandIn.requests.lastIndexOf(lastPlay));
        assertTrue(RadioHost.screen(RadioHost.current()), RadioHost.screen(RadioHost.current()).contains("[Stop]"));
        View play = RadioHost.current().findViewById(R.id.iv_play);
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        RadioHost.runUntil(() -> played().size() == 8, 20);
        assertEquals("Morning Tune", played().get(played().size() - 1));
    }

    @Test
    public void showsTheLyricsLinkOfThePlayingSong() throws Exception {
        Activity screen = openPhoneMusic();
        screen = tap(screen, "Albums", "Blue Album");
        screen = tap(screen, "Blue Album", "Noon Song");
        screen = tap(screen, "Morning Tune", "Playing");
        Activity player = screen;
        // The link shows some time after playback starts, so the test waits on its visibility.
        RadioHost.runUntil(() -> player.findViewById(R.id.tv_genius).getVisibility() == View.VISIBLE, 20);
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_genius).getVisibility());
        // The search query is album, a dash and artist, lowercased with + for each space.
        assertTrue(WebStandIn.requests.toString(), WebStandIn.requests.contains("api.genius.com GET /search?q=blue+album+-+ann+artist"));

        player.findViewById(R.id.tv_genius).performClick();
        // Robolectric records the started ACTION_VIEW intent instead of opening a browser, so its
        // action and URL can be checked.
        android.content.Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://genius.example/ann-artist-blue-album-lyrics", browse.getDataString());
    }

    /** The second stand-in radio's address: the first one's plus one (127.0.0.3 beside 127.0.0.2). */
    static String secondAddress() throws Exception {
        byte[] address = java.net.InetAddress.getByName(RadioStandIn.ADDRESS).getAddress();
        // Only the last byte changes; at 255 the byte would overflow to 0.
        address[3]++;
        return java.net.InetAddress.getByAddress(address).getHostAddress();
    }

    /** Runs the stand-in radio a second time, as its own process, with its own name and MAC; its log goes to the file. */
    static Process startSecondRadio(String address, File log, String name, String mac) throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("radio2");
        // Every plain file of stubs/radio, relative to the working directory, is copied into a
        // fresh temp directory so the two radios keep separate files.
        for (File file : new File("stubs/radio").listFiles(File::isFile)) {
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            if (file.getName().equals("radio.properties")) {
                // Only radio.properties is changed, and only where it holds exactly these name and
                // MAC lines.
                text = text.replace("name=Kitchen Radio", "name=" + name).replace("mac=00:22:61:4A:10:7C", "mac=" + mac);
            }
            java.nio.file.Files.write(dir.resolve(file.getName()), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // A new JVM with this test's classpath, given its address and directory as system
        // properties; stdout and stderr both go to the log.
        Process radio = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dstandin.radio=" + address, "-Dradio.dir=" + dir, "radio.RadioStandIn").redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms for about 10 seconds for the startup line; on timeout it
        // carries on and the alive check decides.
        for (int i = 0; i < 100 && !new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("Stand-in radio on"); i++) {
            Thread.sleep(100);
        }
        // The log text is the failure message, showing why the process ended.
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())), radio.isAlive());
        return radio;
    }

    static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8; a failed connection throws, which waitFor treats
        // as not yet.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Lets the app run until the condition (a question to a radio) holds. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, int seconds) throws Exception {
        // Exceptions while a radio is unreachable count as false, so the wait goes on.
        RadioHost.runUntil(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                return false;
            }
        }, seconds);
        // The condition is asked once more for the result, and here an exception reaches the
        // caller.
        return condition.call();
    }

    /**
     * Set by connectWithTwoRadios; JUnit makes a new instance per test, so it is null in tests
     * that don't call it.
     */
    private Process secondRadio;

    @After
    public void stopSecondRadio() throws InterruptedException {
        if (secondRadio != null) {
            // Waits up to 10 seconds for the process to end before the next test runs.
            secondRadio.destroy();
            secondRadio.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** The start path with a second radio on the network: both listed, the user picks the kitchen radio; returns the main screen. */
    Activity connectWithTwoRadios(String second, File log) throws Exception {
        // The second radio is started, added to RadioStandIn.peers and the privacy-policy flag
        // set, all before launch, so they are in place when the app starts.
        secondRadio = startSecondRadio(second, log, "Living Room Radio", "00:22:61:4A:10:7D");
        RadioStandIn.peers.add(second);
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        RadioHost.launch();
        // Waits up to 30 seconds for the device list to show the second radio as well.
        Activity screen = RadioHost.runUntil(() -> RadioHost.current() instanceof DeviceActivity
                && RadioHost.screen(RadioHost.current()).contains("Living Room Radio"), 30);
        // Picking the kitchen radio leads to the main screen, recognised by its Internet Radio
        // entry.
        return tap(screen, "Kitchen Radio", "Internet Radio");
    }

    /** Menu → the multi-room device dialog (the menu answers once the screen is ready: the user taps again until it opens). */
    static android.app.AlertDialog deviceDialog(Activity screen) throws InterruptedException {
        // Stops at the first AlertDialog Robolectric has seen, after at most 20 menu taps with a
        // second of app time each; returns null if none appeared.
        for (int tries = 0; tries < 20 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog); tries++) {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_multi));
            // A condition that never holds makes runUntil run the app for the full second.
            RadioHost.runUntil(() -> false, 1);
        }
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void groupsASecondRadioThatPlaysTheSongToo() throws Exception {
        String second = secondAddress();
        File log = File.createTempFile("radio2", ".log");
        // A 60-second song, so it is still playing while the second radio joins.
        addSong("14", "Long Story", "Cat Choir", "Green Hour", "", "", 60);
        openFromMenu(connectWithTwoRadios(second, log), R.id.action_lf, LocalListActivity.class);
        Activity screen = RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Albums"), 20);
        screen = tap(screen, "Albums", "Green Hour");
        screen = tap(screen, "Green Hour", "Long Story");
        screen = tap(screen, "Long Story", "Playing");

        // menu -> the device dialog: the other radio listed, checked, OK
        android.app.AlertDialog devices = deviceDialog(screen);
        // Row 1 is the other radio, out of two rows in all.
        assertEquals("Living Room Radio", String.valueOf(devices.getListView().getAdapter().getItem(1)));
        assertEquals(2, devices.getListView().getAdapter().getCount());
        shadowOf(devices.getListView()).performItemClick(1);
        devices.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // the phone serves the song to the second radio, which fetches and plays it
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())), waitFor(() -> get("http://" + second + "/playinfo").contains("<sid>6</sid>"), 30));
        String got = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        // The second radio's log must show the whole file, 44 + 8000 × 60 = 480044 bytes, fetched
        // from a phone port in 5800 to 5899.
        assertTrue(got, got.matches("(?s).*got 480044 bytes from http://127\\.0\\.0\\.1:58\\d\\d/local \\(Long Story\\.wav\\).*"));
        // the port the phone served it on is let go once the radio has connected
        new java.net.ServerSocket(Integer.parseInt(got.replaceAll("(?s).*127\\.0\\.0\\.1:(58\\d\\d)/local.*", "$1"))).close();
        assertTrue(get("http://" + second + "/playinfo"), get("http://" + second + "/playinfo").contains("<name>Long Story.wav</name>"));
        RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Playing"), 20);

        // group volume and stop reach both radios (a button pressed while the screen is busy is pressed again)
        for (int tries = 0; tries < 10 && !"13".equals(RadioStandIn.state.getProperty("vol")); tries++) {
            RadioHost.current().findViewById(R.id.iv_vol_up).performClick();
            RadioHost.runUntil(() -> "13".equals(RadioStandIn.state.getProperty("vol")), 3);
        }
        // The second radio must follow to 13 within 20 seconds.
        assertTrue(waitFor(() -> get("http://" + second + "/playinfo").contains("<vol>13</vol>"), 20));
        assertEquals("13", RadioStandIn.state.getProperty("vol"));
        RadioHost.runUntil(() -> false, 2);
        RadioHost.current().findViewById(R.id.iv_stop).performClick();
        // Stopped means the second radio's playinfo no longer holds a sid element.
        assertTrue(waitFor(() -> !get("http://" + second + "/playinfo").contains("<sid>"), 20));
        assertTrue(RadioHost.screen(RadioHost.current()).contains("[Stop]"));
    }

    @Test
    public void groupVolumeAndStopStillReachARadioAfterAnotherGroupedOneIsSwitchedOff() throws Exception {
        String second = secondAddress();
        byte[] address = java.net.InetAddress.getByName(second).getAddress();
        address[2] += 2;
        String third = java.net.InetAddress.getByAddress(address).getHostAddress();
        // Started here rather than by connectWithTwoRadios, so the finally block ends it; the
        // @After method ends only secondRadio.
        Process thirdRadio = startSecondRadio(third, File.createTempFile("radio3", ".log"), "Bedroom Radio", "00:22:61:4A:10:7E");
        try {
            // Added to peers before connecting, as connectWithTwoRadios does for the second radio.
            RadioStandIn.peers.add(third);
            addSong("14", "Long Story", "Cat Choir", "Green Hour", "", "", 60);
            openFromMenu(connectWithTwoRadios(second, File.createTempFile("radio2", ".log")), R.id.action_lf, LocalListActivity.class);
            Activity screen = RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Albums"), 20);
            screen = tap(tap(tap(screen, "Albums", "Green Hour"), "Green Hour", "Long Story"), "Long Story", "Playing");
            android.app.AlertDialog devices = deviceDialog(screen);
            // Three rows: the two extra radios are items 1 and 2, and both are checked.
            assertEquals(3, devices.getListView().getAdapter().getCount());
            shadowOf(devices.getListView()).performItemClick(1);
            shadowOf(devices.getListView()).performItemClick(2);
            devices.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> get("http://" + second + "/playinfo").contains("<sid>6</sid>") && get("http://" + third + "/playinfo").contains("<sid>6</sid>"), 30));

            // the grouped radio asked first is switched off; the other one still follows the group
            boolean secondFirst = app2.AppSettings.foundDevices.toString().indexOf(second + "\"") < app2.AppSettings.foundDevices.toString().indexOf(third + "\"");
            // on is the radio left running, which must still follow volume and stop.
            String on = secondFirst ? third : second;
            if (secondFirst) {
                secondRadio.destroy();
                // waitFor without a timeout blocks until the process has ended.
                secondRadio.waitFor();
            } else {
                thirdRadio.destroy();
                thirdRadio.waitFor();
            }
            for (int tries = 0; tries < 10 && !"13".equals(RadioStandIn.state.getProperty("vol")); tries++) {
                RadioHost.current().findViewById(R.id.iv_vol_up).performClick();
                RadioHost.runUntil(() -> "13".equals(RadioStandIn.state.getProperty("vol")), 3);
            }
            assertTrue(waitFor(() -> get("http://" + on + "/playinfo").contains("<vol>13</vol>"), 20));
            RadioHost.runUntil(() -> false, 2);
            RadioHost.current().findViewById(R.id.iv_stop).performClick();
            assertTrue(waitFor(() -> !get("http://" + on + "/playinfo").contains("<sid>"), 20));
        } finally {
            thirdRadio.destroy();
        }
    }

    /** The phone's microphone (the host's part): a tone, 16-bit samples delivered as the app's clock runs (22050 Hz mono). */
    static final class Microphone implements org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
        /**
         * App-clock time of the first read, -1 until then.
         */
        private long start = -1;
        /**
         * Bytes handed out so far across all reads.
         */
        private long given;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            long now = android.os.SystemClock.uptimeMillis();
            start = start < 0 ? now : start;
            // Bytes owed are the time since the first read at 44100 a second less those given,
            // capped at size and rounded down to even so no sample is split: 100 ms in, nothing
            // given, size 8192 gives 4410.
            int count = (int) Math.min(size, Math.max(0, (now - start) * 44100 / 1000 - given)) & ~1;
            // Nothing owed yet: the read pauses 5 ms and returns 0, and an interrupt returns 0 at
            // once.
            if (count == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            for (int i = 0; i < count; i += 2) {
                // The sample index is the byte position halved; a 440 Hz sine at 22050 samples a
                // second with amplitude 8000.
                short sample = (short) (8000 * Math.sin((given + i) / 2 * 2 * Math.PI * 440 / 22050));
                // Low byte first, since 16-bit PCM WAV data is little-endian.
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
            }
            given += count;
            return count;
        }
    }

    /** Holds the talk button for the given seconds of the app's clock, then lets go. */
    static void holdTalkButton(Activity screen, int seconds) throws Exception {
        View talk = screen.findViewById(R.id.ib_intercom);
        // Both events carry the app clock's time, so the gap between down and up is the seconds
        // run.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        RadioHost.runUntil(() -> false, seconds);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The phone's recording, msg.wav in the app's files (external ones when mounted). */
    static File recording(Activity screen) {
        File external = new File(screen.getExternalFilesDir(null), "msg.wav");
        return external.exists() ? external : new File(screen.getFilesDir(), "msg.wav");
    }

    /** The seconds of sound in the WAV file the phone recorded (its data chunk over 44100 bytes a second). */
    static int recordedSeconds(Activity screen) throws Exception {
        byte[] wav = java.nio.file.Files.readAllBytes(recording(screen).toPath());
        // Offset 40 is the data size in a 44-byte header; 22050 samples of 2 bytes is 44100 a
        // second, so 176400 bytes rounds to 4.
        return Math.round(ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(40) / 44100f);
    }

    @Test
    public void intercomAndVoiceMessageSendWhatTheMicrophoneRecorded() throws Exception {
        RadioStandIn.state.setProperty("init.push_talk", "1");
        RadioStandIn.state.setProperty("init.leave_msg", "1");
        // Keyed by object identity: one Microphone per AudioRecord, so each new recording starts
        // its own clock with nothing given.
        Map<android.media.AudioRecord, Microphone> microphones = new java.util.IdentityHashMap<>();
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
        String second = secondAddress();
        Activity screen = openFromMenu(connectWithTwoRadios(second, File.createTempFile("radio2", ".log")), R.id.action_mic, BroadcastActivity.class);
        // Waits for the Intercom text, not only the activity class.
        screen = RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Intercom"), 10);

        // let go too early: nothing is sent, the hint shows again
        holdTalkButton(screen, 1);
        // Two more seconds for any late request before checking none was sent.
        RadioHost.runUntil(() -> false, 2);
        assertEquals(0, count("/LocalPlay"));
        assertTrue(RadioHost.screen(screen), RadioHost.screen(screen).contains(screen.getString(R.string.rec_msg)));

        // hold for a few seconds: the radio fetches the recording and plays it, then the app goes back
        holdTalkButton(screen, 4);
        // Read right after release; the 4-second hold is checked loosely, 3 to 5 seconds.
        int recorded = recordedSeconds(screen);
        RadioHost.runUntil(() -> RadioStandIn.state.getProperty("phone.wav") != null, 20);
        // The recording is served on port 8889 under the name Intercom, apart from songs on 8888.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/LocalPlay?url=http://127.0.0.1:8889/msg.wav&name=Intercom"));
        assertTrue("recorded " + recorded, recorded >= 3 && recorded <= 5);
        assertEquals(String.valueOf(recorded), RadioStandIn.state.getProperty("phone.wav"));
        // The radio must have fetched every byte of the file.
        assertEquals(String.valueOf(recording(screen).length()), RadioStandIn.state.getProperty("phone.bytes"));
        Activity main = RadioHost.runUntilShown(MainActivity.class, 30);
        assertTrue(RadioHost.screen(main), main instanceof MainActivity);

        // a voice message: saved on the radio
        screen = openFromMenu(main, R.id.action_record, BroadcastActivity.class);
        RadioHost.runUntil(() -> false, 1);
        holdTalkButton(screen, 3);
        int message = recordedSeconds(screen);
        RadioHost.runUntil(() -> RadioStandIn.state.getProperty("message.bytes") != null, 20);
        // save=1 stands where the intercom play gave a name.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/LocalPlay?url=http://127.0.0.1:8889/msg.wav&save=1"));
        assertEquals(String.valueOf(message), RadioStandIn.state.getProperty("phone.wav"));
        assertEquals(String.valueOf(recording(screen).length()), RadioStandIn.state.getProperty("message.bytes"));
    
        // switch the intercom to the other radio: the app leaves the kitchen radio and connects to the living room radio
        main = RadioHost.runUntilShown(MainActivity.class, 30);
        screen = openFromMenu(main, R.id.action_mic, BroadcastActivity.class);
        Activity intercom = screen;
        // Repeats the swap menu item, up to 10 tries, until a dialog holding the rg group shows.
        for (int tries = 0; tries < 10 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.rg) != null); tries++) {
            intercom.onOptionsItemSelected(new RoboMenuItem(R.id.action_swap));
            RadioHost.runUntil(() -> false, 1);
        }
        android.app.Dialog choice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.RadioGroup radios = choice.findViewById(R.id.rg);
        // Child 1 of the group is the other radio.
        assertEquals("Living Room Radio", ((android.widget.RadioButton) radios.getChildAt(1)).getText().toString());
        radios.check(1);
        choice.findViewById(R.id.tv_ok).performClick();
        // After the switch the main screen shows Internet Radio again, now for the new radio.
        main = RadioHost.runUntil(() -> RadioHost.current() instanceof MainActivity && RadioHost.screen(RadioHost.current()).contains("Internet Radio"), 30);
        assertTrue(RadioHost.screen(main), main instanceof MainActivity);
        assertEquals(second, AppSettings.serverAddress);
        // The kitchen radio got /exit when the app left it.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/exit"));
    }
}
