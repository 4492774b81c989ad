/*
 * Robolectric tests for the station directory screens ("Global radio"), reached from the main
 * screen with RadioHost started and the radio property init.RDA set before each test. The helpers
 * work on the innermost fragment stacked in R.id.fl. rows draws every adapter row through getView
 * and flattens its visible texts, one row a line, marking badged rows with [top]. position, row,
 * pick and back find rows by that text and wait until a different list is shown. The tests compare
 * those row strings, the requests recorded by WebStandIn and RadioStandIn, and the table files
 * saved under AppSettings.musicDir with what the directory and the radio should have received.
 */
package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app2.AppSettings;
import radio.RadioStandIn;
import web.StationDirectory;
import web.WebStandIn;

/** The station directory ("Global radio"): sign-in and sync, browse, search and recommend, play, presets. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
        // Set after start and before any test connects, so every test here runs with this
        // property.
        RadioStandIn.state.setProperty("init.RDA", "1");
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /**
     * Connects with the directory on, then taps "Global radio" on the main screen (again while the
     * main screen is still busy and ignores the tap, as a user would).
     */
    static Activity openGlobalRadio() throws Exception {
        MainActivity main = RadioHost.connect();
        // Clicks tv_GR on every pass while the main screen is current, because a busy main screen
        // ignores the tap. The wait ends when a ListActivity shows "Highlights".
        return RadioHost.runUntil(() -> {
            if (RadioHost.current() == main) {
                main.findViewById(R.id.tv_GR).performClick();
            }
            return RadioHost.current() instanceof ListActivity && RadioHost.screen(RadioHost.current()).contains("Highlights");
        }, 20);
    }

    /** The innermost Global radio screen shown (they stack in R.id.fl). */
    static Fragment shown() {
        // Starts at the activity's fragment in R.id.content and follows each child fragment
        // manager's R.id.fl until a fragment holds no child there.
        Fragment shown = ((FragmentActivity) RadioHost.current()).getSupportFragmentManager().findFragmentById(R.id.content);
        while (shown.getChildFragmentManager().findFragmentById(R.id.fl) != null) {
            shown = shown.getChildFragmentManager().findFragmentById(R.id.fl);
        }
        return shown;
    }

    static ListView shownList() {
        // Resolved afresh on each call, so pick and back can compare a new result with the list
        // they captured before.
        return shown().getView().findViewById(R.id.lv);
    }

    /** The shown list's rows as the adapter draws them, one a line; "[top]" marks a badged row. */
    static String rows() {
        ListView list = shownList();
        StringBuilder text = new StringBuilder();
        // Each row is drawn with no convertView, so every adapter row is covered, not just the
        // ones on screen, and nothing is reused. A list with no adapter gives "".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), text);
            text.append("\n");
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view adds nothing, and neither do its children, so a hidden badge
        // leaves no [top].
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.iv_top) {
            text.append("[top]");
        }
        // Empty texts are skipped, and a space goes between texts in a row but not at its start.
        // "Paris Pop", "Paris, Ile-de-France, France" and "Pop" give "Paris Pop Paris,
        // Ile-de-France, France Pop"; after "[top]" the space gives "[top] Alpine Wave".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() == 0 || text.charAt(text.length() - 1) == '\n' ? "" : " ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The position of the row that shows the text. */
    static int position(String text) {
        ListView list = shownList();
        // Matches by substring, so the first row that contains the text wins, even when a later
        // row matches it exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder shown = new StringBuilder();
            collect(list.getAdapter().getView(i, null, list), shown);
            if (shown.toString().contains(text)) {
                return i;
            }
        }
        // The message lists every row so the mismatch can be seen.
        throw new AssertionError("no row " + text + " in\n" + rows());
    }

    /** The row that shows the text, as the adapter draws it. */
    static View row(String text) {
        ListView list = shownList();
        // Returns a freshly drawn view, not the one in the list, so clicking it fires only the
        // listeners that the adapter set on it.
        return list.getAdapter().getView(position(text), null, list);
    }

    /** Taps the row showing the text, then runs the app until a new list shows; returns its rows. */
    static String pick(String text) throws InterruptedException {
        ListView list = shownList();
        int position = position(text);
        View view = list.getAdapter().getView(position, null, list);
        // A row with its own click listener is clicked directly. Otherwise the ListView's item
        // click fires with the row's position and id 0.
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            list.performItemClick(view, position, 0);
        }
        // Waits for a different list with at least one row; the rows are read when the wait ends,
        // whether or not that came about. A refused sign-in gives a single error row this way.
        RadioHost.runUntil(() -> shownList() != list && shownList().getAdapter() != null && shownList().getAdapter().getCount() > 0, 20);
        return rows();
    }

    /** The back key, then the app runs until the shown list changes. */
    static String back() throws InterruptedException {
        ListView list = shownList();
        RadioHost.current().onBackPressed();
        // Unlike pick, an empty new list is enough, as long as it has an adapter.
        RadioHost.runUntil(() -> shownList() != list && shownList().getAdapter() != null, 10);
        return rows();
    }

    static String text(int id) {
        // Resolves through the current activity's resources, so the expected texts follow the
        // app's strings.
        return RadioHost.current().getString(id);
    }

    @Test
    public void signsInSyncsTheTablesAndOpensGlobalRadio() throws Exception {
        openGlobalRadio();
        assertEquals("Top stations\nGenre\nLocation\nHighlights\n", rows());
        // The first login goes by POST to the first host, with the version set to
        // AppSettings.serverPort.
        assertTrue(WebStandIn.requests.contains("update.radio-sync.example POST /dsp/dsplogin_N9XX_RDA.php PID=YOUR_PRODUCT_ID&version="
                + AppSettings.serverPort));
        // the six tables, each saved where AppSetup reads it (the stand-in answers only a signed-in cookie)
        String[][] tables = {{"GENRE", "gen_eng.json", "Jazz"}, {"LOCATION", "loc_eng.json", "Germany"}, {"PROVINCE", "prov_eng.json", "Bavaria"},
            {"CITY", "city_eng.json", "Munich"}, {"TOP", "top.json", "Paris Pop"}, {"HIGHLIGHT", "highlight.json", "Seine Jazz"}};
        for (String[] table : tables) {
            // Each table is requested with its name as the final tb parameter and saved as a JSON
            // array that holds a known entry.
            assertTrue(table[0], WebStandIn.requests.stream().anyMatch(r -> r.contains("dspSyncGZ_App.php") && r.endsWith("&tb=" + table[0])));
            String saved = new String(Files.readAllBytes(new File(AppSettings.musicDir, table[1]).toPath()));
            assertTrue(table[1] + ": " + saved, saved.startsWith("[") && saved.contains(table[2]));
        }
        assertFalse(new File(AppSettings.musicDir, "sleep.json").exists());
    }

    @Test
    public void aRefusedSignInTriesEachHostAndSyncsNothing() throws Exception {
        // With a different pid on the directory side, the login is refused. The app still sends
        // the same body to each of the three hosts in turn.
        StationDirectory.settings.setProperty("pid", "ANOTHER_PRODUCT");
        openGlobalRadio();
        for (String host : new String[] {"update.radio-sync.example", "data2.radio-sync.example", "backup2.radio-service.example"}) {
            assertTrue(host, WebStandIn.requests.contains(host + " POST /dsp/dsplogin_N9XX_RDA.php PID=YOUR_PRODUCT_ID&version=" + AppSettings.serverPort));
        }
        assertFalse(WebStandIn.requests.toString().contains("dspSyncGZ_App.php"));
        // The Top stations list shows only the error text row.
        assertEquals(text(R.string.error) + "\n", pick("Top stations"));
    }

    @Test
    public void browsesTopGenreLocationAndHighlight() throws Exception {
        openGlobalRadio();
        // Top: the directory's order kept for the first five of a long list, the rest by name; logos from the logo host
        String top = pick("Top stations");
        // Of the seven rows checked, the first five keep the directory's order and the rest go by
        // name, so Berlin Beats comes before Franconia Jazz.
        assertTrue(top, top.startsWith("Paris Pop Paris, Ile-de-France, France Pop\nCoast Rock Los Angeles, California, United States Rock\n"
                + "Spree News Berlin, Germany News\nShibuya Jazz Tokyo, Japan Jazz\nAlpine Wave Munich, Bavaria, Germany Pop\n"
                + "Berlin Beats Berlin, Germany Pop / Rock\nFranconia Jazz"));
        RadioHost.runUntil(() -> WebStandIn.requests.contains("update.logo-host.example GET /logo/radio/4002.png"), 10);
        ImageView logo = row("Coast Rock").findViewById(R.id.img_logo);
        // assertNotSame compares object identity: the row's logo bitmap must not be the default
        // artwork instance.
        assertNotSame(AppSettings.defaultArtwork, ((BitmapDrawable) logo.getDrawable()).getBitmap());
        back();
        // Genre -> the countries the directory has for it -> that genre's stations there, the first five badged
        assertTrue(pick("Genre").startsWith("Jazz\nNews\nPop\nRock\nOther"));
        // A genre leads first to the countries that have it.
        assertEquals("Germany\nFrance\n", pick("Pop"));
        assertTrue(WebStandIn.requests.contains("update.stationdata.example POST /embedded/Genre_Country_GZ.php lan=eng&os=N9XX_RDA&id=1"));
        String pop = pick("Germany");
        assertEquals(11, pop.split("\n").length);
        assertTrue(pop, pop.startsWith("[top] Alpine Wave Munich, Bavaria, Germany\n[top] Berlin Beats Berlin, Germany\n[top] Mountain Radio"));
        // Splitting with limit -1 gives one piece more than there are markers, so five [top]
        // badges make six pieces.
        assertEquals(5, pop.split("\\[top]", -1).length - 1);
        assertFalse(pop.contains("Isar Rock") || pop.contains("Seine Jazz"));
        // Back shows the country list again with the same rows; two more backs reach the home
        // list.
        assertEquals("Germany\nFrance\n", back());
        back();
        back();
        // Location: continent -> country -> province -> city -> stations
        pick("Location");
        assertEquals("France\nGermany\n", pick("Europe"));
        // Each region list opens with an "All" row before the provinces or cities.
        assertEquals("All\nBavaria\nBerlin\n", pick("Germany"));
        assertEquals("All\nMunich\nNuremberg\n", pick("Bavaria"));
        String munich = pick("Munich");
        assertTrue(munich, munich.startsWith("Alpenwelle Bavaria, Germany Pop\nDonau Pop"));
        assertTrue(munich.contains("Isar Rock") && !munich.contains("Frankenjazz") && !munich.contains("Hitwelle"));
        assertTrue(WebStandIn.requests.stream().anyMatch(r -> r.endsWith("&tb=RADIO&type=Country&id=81&lan=eng&version=" + AppSettings.serverPort)));
        // From the stations, four backs pass the city, province, country and continent lists; the
        // fifth, below, reaches home.
        for (int i = 0; i < 4; i++) {
            back();
        }
        assertEquals("Top stations\nGenre\nLocation\nHighlights\n", back());
        assertTrue(pick("Highlights").startsWith("Seine Jazz Paris, Ile-de-France, France Jazz\nTokyo Rock Tokyo, Japan Rock\n"));
    }

    @Test
    public void searchesByKeywordAndRecommendsAStation() throws Exception {
        Activity list = openGlobalRadio();
        EditText search = list.findViewById(R.id.et_search);
        // an empty keyword is not sent
        search.setText("  ");
        // A whitespace-only keyword gives the input_enter toast.
        list.findViewById(R.id.iv_send).performClick();
        assertEquals(text(R.string.input_enter), ShadowToast.getTextOfLatestToast());
        search.setText("pop");
        list.findViewById(R.id.iv_send).performClick();
        RadioHost.runUntil(() -> shown() instanceof SearchFragment && shownList().getAdapter() != null, 20);
        // The keyword is sent as the final kw parameter.
        assertTrue(WebStandIn.requests.stream().anyMatch(r -> r.startsWith("update.search-host.example POST /embedded/SearchGZ_App.php") && r.endsWith("&kw=pop")));
        String found = rows();
        assertTrue(found, found.contains("Paris Pop") && found.contains("Donau Pop") && found.contains("Viktualien Pop"));
        assertFalse(found, found.contains("Jazz") || found.contains("Rock"));
        assertTrue(found, found.contains("Donau Pop Munich, Bavaria, Germany Pop\n")); // its place, then its genres, as the directory's other lists
        // a second keyword from the results screen's own box
        EditText again = shown().getView().findViewById(R.id.et_search);
        again.setText("jazz");
        // Sends the keyboard's search action as a user's Enter would, with no button.
        again.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        RadioHost.runUntil(() -> rows().contains("Seine Jazz"), 20);
        assertTrue(rows().contains("Shibuya Jazz") && !rows().contains("Paris Pop"));

        // recommend: a too short website is refused before anything is sent, then the full form goes out
        shown().getView().findViewById(R.id.ll_recommend).performClick();
        // The form is the latest dialog, opened at once by the click.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edit_station)).setText("Harbour FM");
        ((EditText) form.findViewById(R.id.edit_website)).setText("harbour");
        form.findViewById(R.id.tv_submit).performClick();
        // A website without a scheme keeps the form open.
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(R.id.edit_website)).setText("http://harbour.example");
        ((EditText) form.findViewById(R.id.edit_url)).setText("http://harbour.example/live.mp3");
        form.findViewById(R.id.tv_submit).performClick();
        // Waits until the directory has recorded the recommendation and the toast confirms it.
        RadioHost.runUntil(() -> !StationDirectory.recommended.isEmpty() && ShadowToast.getTextOfLatestToast().startsWith(text(R.string.rc_submit)), 10);
        assertEquals("Harbour FM", StationDirectory.recommended.get(0).get("radio"));
        assertEquals("http://harbour.example/live.mp3", StationDirectory.recommended.get(0).get("url"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.rc_submit)));
    }

    /** Runs until the directory player shows the text. */
    static Activity playerShows(String text) throws InterruptedException {
        // Returns the current activity once the RDAActivity screen shows the text.
        return RadioHost.runUntil(() -> RadioHost.current() instanceof RDAActivity && RadioHost.screen(RadioHost.current()).contains(text), 20);
    }

    /** The back key on the player (again while it is busy, as a user would) until the Global radio home shows. */
    static Activity leavePlayer() throws InterruptedException {
        return RadioHost.runUntil(() -> {
            // Sends a back key-down on every pass while the player is current, because a busy
            // player ignores it. The wait ends when the home list shows "Highlights".
            if (RadioHost.current() instanceof RDAActivity) {
                RadioHost.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            return RadioHost.current() instanceof ListActivity && RadioHost.screen(RadioHost.current()).contains("Highlights");
        }, 20);
    }

    @Test
    public void playsAStationThenAnotherWithVolumeAndBack() throws Exception {
        openGlobalRadio();
        pick("Top stations");
        row("Coast Rock").performClick();
        Activity player = playerShows("Playing");
        String screen = RadioHost.screen(player);
        assertTrue(screen, screen.contains("Coast Rock") && screen.contains("MP3 128kbps"));
        // The station name is sent with + for its space.
        assertTrue(RadioStandIn.requests.contains("/PlayGlobeIR?sid=4001&name=Coast+Rock"));
        assertTrue(RadioStandIn.requests.contains("/playinfo"));
        // volume one step up
        player.findViewById(R.id.iv_vol_up).performClick();
        RadioHost.runUntil(() -> "13".equals(RadioStandIn.state.getProperty("vol")), 10);
        assertEquals("13", RadioStandIn.state.getProperty("vol"));
        // back: the Global radio home with the player bar naming the station; a second station from Highlights
        Activity home = leavePlayer();
        // The home's player bar names the station left playing.
        assertTrue(RadioHost.screen(home), RadioHost.screen(home).contains("Coast Rock"));
        pick("Highlights");
        row("Tokyo Rock").performClick();
        player = playerShows("Tokyo Rock");
        RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Playing"), 10);
        assertTrue(RadioHost.screen(player), RadioHost.screen(player).contains("Playing"));
        assertTrue(RadioStandIn.requests.contains("/PlayGlobeIR?sid=3001&name=Tokyo+Rock"));
        // stop from the home's player bar
        home = leavePlayer();
        assertTrue(RadioHost.screen(home), RadioHost.screen(home).contains("Tokyo Rock"));
        // The stop button sits on the home fragment's view, not on the player.
        shown().getView().findViewById(R.id.ib_stop).performClick();
        RadioHost.runUntil(() -> RadioStandIn.requests.contains("/stop"), 10);
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/stop"));
    }

    @Test
    public void savesAStationToAPresetSlotAndPlaysItFromThePresets() throws Exception {
        openGlobalRadio();
        pick("Top stations");
        row("Paris Pop").performClick();
        Activity player = playerShows("Playing");
        // into slot 3, the first empty one
        player.findViewById(R.id.iv_add).performClick();
        Dialog slots = ShadowDialog.getLatestDialog();
        // The slot's label reads "Empty" before the save.
        assertEquals("Empty", ((TextView) slots.findViewById(R.id.tv_p3)).getText().toString());
        slots.findViewById(R.id.tv_p3).performClick();
        RadioHost.runUntil(() -> text(R.string.preset_add).equals(ShadowToast.getTextOfLatestToast()), 10);
        // This save request encodes the space as %20, while the play request uses +.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.stream().anyMatch(r -> r.equals("/SaveGlobeIR?sid=2002&name=Paris%20Pop&pos=3")));
        assertEquals(text(R.string.preset_add), ShadowToast.getTextOfLatestToast());
        // the same station again: the radio has it already
        player.findViewById(R.id.iv_add).performClick();
        // The second time, the dialog's tv_add is used instead of a numbered slot.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add).performClick();
        RadioHost.runUntil(() -> text(R.string.preset_exist).equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals(text(R.string.preset_exist), ShadowToast.getTextOfLatestToast());
        // another station plays; then the preset button plays the saved one
        leavePlayer();
        pick("Highlights");
        row("Seine Jazz").performClick();
        playerShows("Seine Jazz");
        Activity home = leavePlayer();
        View presets = shown().getView();
        // Slot 3 now holds a station and its button is enabled, while slot 4 stays disabled.
        assertTrue(presets.findViewById(R.id.iv_p3).isEnabled() && !presets.findViewById(R.id.iv_p4).isEnabled());
        presets.findViewById(R.id.iv_p3).performClick();
        player = playerShows("Paris Pop");
        RadioHost.runUntil(() -> RadioHost.screen(RadioHost.current()).contains("Playing"), 10);
        assertTrue(RadioHost.screen(player), RadioHost.screen(player).contains("Playing"));
        // The preset button plays through play_stn, not through PlayGlobeIR.
        assertTrue(RadioStandIn.requests.contains("/play_stn?id=75_2"));
    }
}
