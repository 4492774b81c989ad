package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * Orders a station list for display. The directory sends stations most-listened first: in a list of
 * more than ten, the first five stay on top (the screens badge them as top stations) and the rest
 * follow by name; a shorter list goes wholly by name.
 */
public class RadioListSorter {
    private static final int TOP_COUNT = 5;
    private static final int LONG_LIST = 10;

    public JSONArray sort(JSONArray stations) throws JSONException {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            entries.add(stations.getJSONObject(i));
        }
        int top = entries.size() > LONG_LIST ? TOP_COUNT : 0;
        Collator collator = Collator.getInstance();
        entries.subList(top, entries.size()).sort((a, b) -> collator.compare(a.optString("rad_name").trim(), b.optString("rad_name").trim()));
        return new JSONArray(entries);
    }
}
