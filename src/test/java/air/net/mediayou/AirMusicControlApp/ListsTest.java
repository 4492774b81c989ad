package air.net.mediayou.AirMusicControlApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import radio.RadioStandIn;

/** The radio's lists: browsing and playing, adding a station, searching; both list screens. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void startHost() throws Exception {
        RadioHost.start();
    }

    @After
    public void stopHost() {
        RadioHost.stop();
    }

    /** The list the screen shows now (the last list view laid out), once it holds the given row. */
    static ListView listShowing(String row) throws InterruptedException {
        // The poll gives up after its bound instead of failing. The assertion below re-tests the
        // same condition, so a missing row fails here, with the screen and the requests, rather
        // than returning a list without it.
        RadioHost.runUntil(() -> rows(list()).contains(row), 30);
        ListView list = list();
        assertTrue(RadioHost.screen(RadioHost.current()) + RadioStandIn.requests, rows(list).contains(row));
        return list;
    }

    static ListView list() {
        // A one-element array lets the recursive search record its latest match. It stays null
        // when no visible list has an adapter, which rows() accepts.
        ListView[] found = new ListView[1];
        find(RadioHost.current().getWindow().getDecorView(), found);
        return found[0];
    }

    /**
     * Walks depth-first in child order and skips any subtree that is not VISIBLE. Later matches
     * overwrite earlier ones, so the result is the last visible ListView with an adapter in that
     * order, which on stacked pages is the one on top.
     */
    private static void find(View view, ListView[] found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ListView without an adapter is passed over, but its children are still searched.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            found[0] = (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The names of a list's rows, in order. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // A null list or adapter yields an empty list, so polling conditions can call rows(list())
        // before any list exists.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Only HashMap items are named; other items are skipped. A map without a "name" key
            // gives the string "null" through String.valueOf.
            if (row instanceof HashMap) {
                names.add(String.valueOf(((HashMap<?, ?>) row).get("name")));
            }
        }
        return names;
    }

    static void click(String row) throws InterruptedException {
        // Waits for the row first, so the click goes to a list that holds it; indexOf picks the
        // first row with that name.
        ListView list = listShowing(row);
        shadowOf(list).performItemClick(rows(list).indexOf(row));
    }

    /** A drag upwards on the list's pull layout, as a finger does at the end of a list. */
    static void dragUp(ListView list) {
        // The cast requires the list to sit directly inside a RefreshLayout. The three events
        // share one down time: down at y=300, a move to y=200 after 50 ms and the release after
        // 100 ms, so the finger drags 100 pixels upward at x=100.
        RefreshLayout pull = (RefreshLayout) list.getParent();
        long now = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    /** Clicks a station row: the player opens for it and the radio is told to play it (/play_stn). */
    static void play(String station, String id) throws InterruptedException {
        click(station);
        Activity player = RadioHost.runUntil(() -> RadioHost.current() instanceof IRActivity
                && RadioHost.screen(RadioHost.current()).contains(station) && RadioStandIn.requests.contains("/play_stn?id=" + id), 30);
        assertTrue(RadioHost.screen(player) + RadioStandIn.requests, player instanceof IRActivity
                && RadioHost.screen(player).contains(station) && RadioStandIn.requests.contains("/play_stn?id=" + id));
    }

    /** Internet radio: the long list (300 stations, pages of 250), back, the Jazz folder, a station plays. */
    private static void browseAndPlay(boolean loadMore) throws Exception {
        MainActivity main = RadioHost.connect();
        main.findViewById(R.id.tv_IR).performClick();
        click("All stations");
        ListView first = listShowing("Amsterdam Jazz");
        // On the newer state the first page holds exactly 250 rows. Selecting position 249, the
        // last one, and waiting until it is the last visible row puts the list at its end, so the
        // drag asks for the next page.
        if (loadMore) {
            assertEquals(250, rows(first).size());
            first.setSelection(249);
            RadioHost.runUntil(() -> first.getLastVisiblePosition() == 249, 5);
            dragUp(first);
        }
        // Without a drag, on the older state, the full 300 rows are expected to arrive unprompted.
        RadioHost.runUntil(() -> rows(list()).size() == 300, 30);
        assertEquals(RadioStandIn.requests.toString(), 300, rows(list()).size());
        assertEquals("Quebec Oldies", rows(list()).get(299));
        // a row of the next page keeps its plain label and its actions button
        View added = list().getAdapter().getView(250, null, list());
        assertEquals("Bristol Chill", ((TextView) added.findViewById(R.id.tv_item)).getText().toString());
        assertEquals(View.VISIBLE, added.findViewById(R.id.iv_more).getVisibility());
        // Start is 1-based: the first page covers items 1 to 250 and the second request starts at
        // 251.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/list?id=61&start=251&count=250"));
        RadioHost.current().onBackPressed();
        click("Jazz");
        play("Late Night Jazz", "78_2");
        // containsAll checks only that each request was logged, not the order in which it was
        // logged.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.containsAll(Arrays.asList(
                "/gochild?id=52_3", "/back", "/gochild?id=52_1", "/list?id=78&start=1&count=250")));
    }

    @Test
    public void browseAndPlayOnOlderFirmware() throws Exception {
        browseAndPlay(false);
    }

    @Test
    public void browseAndPlayOnNewerFirmware() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20200801");
        browseAndPlay(true);
    }

    /** Adds a station through list item 14's form: name and URL, Save; returns the toast shown. */
    private static String addStation(String name, String url) throws InterruptedException {
        click("Add new station");
        // The form counts as open only once a showing dialog holds the URL field, so an older
        // dialog is not mistaken for it.
        RadioHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit_url) != null, 10);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.edit_radio)).setText(name);
        ((EditText) form.findViewById(R.id.edit_url)).setText(url);
        form.findViewById(R.id.tv_ok).performClick();
        // The condition never holds, so this runs the loop for the whole bound and lets Save's
        // reply and toast arrive. If Save shows no toast, the text returned is the latest earlier
        // one.
        RadioHost.runUntil(() -> false, 1);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Add station: an empty name is refused; two stations added are kept and listed with the favourites (list 75). */
    private static void addTwoStations() throws Exception {
        RadioHost.connect().findViewById(R.id.tv_IR).performClick();
        // An empty name is refused with a toast. The form is closed by hand, and no
        // /AddRadioStation request may have been logged.
        assertEquals("Please enter \"Station name\".", addStation("", "http://127.0.0.1/stream/harbour.mp3"));
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        assertTrue(RadioStandIn.requests.stream().noneMatch(r -> r.startsWith("/AddRadioStation")));

        addStation("Harbour FM", "http://127.0.0.1/stream/harbour.mp3");
        listShowing("Harbour FM");
        RadioHost.current().onBackPressed();
        addStation("Canal Jazz", "http://127.0.0.1/stream/canal-jazz.mp3");
        ListView favourites = listShowing("Canal Jazz");
        // The seven rows are the two preset stations, three "Empty" slots, then the added stations
        // in the order they were added.
        assertEquals(Arrays.asList("Smooth Jazz 24", "World News Radio", "Empty", "Empty", "Empty", "Harbour FM", "Canal Jazz"), rows(favourites));
        // The logged request carries the name form-encoded, with its space as "+", and the URL as
        // typed.
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.contains("/AddRadioStation?name=Harbour+FM&url=http://127.0.0.1/stream/harbour.mp3"));
        assertEquals("Canal Jazz|http://127.0.0.1/stream/canal-jazz.mp3", RadioStandIn.state.getProperty("added.2"));
        // The id's suffix 6 matches Canal Jazz's zero-based position among the seven rows above.
        play("Canal Jazz", "75_6");
    }

    @Test
    public void addStationOnOlderFirmware() throws Exception {
        addTwoStations();
    }

    @Test
    public void addStationOnNewerFirmware() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20200801");
        addTwoStations();
    }

    /** The list's search bar: words typed and sent (the bar's send button). */
    private static void searchInList(String words) {
        View page = list().getRootView();
        EditText field = null;
        // Several pages can each hold a search field. The loop keeps the last one that is shown,
        // and a NullPointerException follows below if none is shown.
        for (View view : page.getTouchables()) {
            if (view.getId() == R.id.et_search && view.isShown()) {
                field = (EditText) view; // the last shown: the page on top
            }
        }
        field.setText(words);
        ((View) field.getParent()).findViewById(R.id.iv_send).performClick();
    }

    /** The list page's empty answer ("Empty") shows. */
    private static boolean emptyShown() {
        ArrayList<View> shown = new ArrayList<>();
        // Other views can carry the text "Empty", such as empty preset rows. Filtering on the
        // tv_empty id and isShown keeps only the list page's own empty answer.
        RadioHost.current().getWindow().getDecorView().findViewsWithText(shown, "Empty", View.FIND_VIEWS_WITH_TEXT);
        return shown.stream().anyMatch(view -> view.getId() == R.id.tv_empty && view.isShown());
    }

    @Test
    public void searchFromTheMainScreenListsAndPlays() throws Exception {
        MainActivity main = RadioHost.connect();
        EditText box = main.findViewById(R.id.et_search);
        box.setText("late night");
        // The search is triggered through the IME search action on the field, not through a
        // button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        play("Late Night Jazz", "100_1");
        assertTrue(RadioStandIn.requests.toString(), RadioStandIn.requests.containsAll(Arrays.asList(
                "/searchstn?str=late@SPACE@night", "/gochild?id=100", "/list?id=100&start=1&count=250")));
    }

    /** The list's search item asks for words; words found list their stations; none found shows the empty answer. */
    private static void searchInTheList() throws Exception {
        RadioHost.connect().findViewById(R.id.tv_IR).performClick();
        click("Search");
        // Clicking the Search row before any words are typed shows a toast rather than sending a
        // request.
        RadioHost.runUntil(() -> false, 1);
        assertEquals("Please enter a search word", ShadowToast.getTextOfLatestToast());

        searchInList("oslo");
        ListView found = listShowing("Oslo Jazz");
        // The words "oslo" give exactly 15 rows.
        assertEquals(15, rows(found).size());
        searchInList("polka");
        // The empty answer alone could be left over from the screen. Requiring the last list-100
        // request to come after the polka search ties it to the new search.
        RadioHost.runUntil(() -> emptyShown() && RadioStandIn.requests.lastIndexOf("/list?id=100&start=1&count=250")
                > RadioStandIn.requests.indexOf("/searchstn?str=polka"), 20);
        assertTrue(RadioHost.screen(RadioHost.current()) + RadioStandIn.requests, emptyShown()
                && RadioStandIn.requests.lastIndexOf("/list?id=100&start=1&count=250") > RadioStandIn.requests.indexOf("/searchstn?str=polka"));
    }

    @Test
    public void searchInTheListOnOlderFirmware() throws Exception {
        searchInTheList();
    }

    @Test
    public void searchInTheListOnNewerFirmware() throws Exception {
        RadioStandIn.state.setProperty("ptver", "20200801");
        searchInTheList();
    }
}
