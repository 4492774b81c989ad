package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * Orders a pick list ({id, name} entries, or a directory table) by name, as the user reads it.
 */
public class JsonListSorter {

    public JSONArray sort(JSONArray list) throws JSONException {
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            entries.add(list.getJSONObject(i));
        }
        Collator collator = Collator.getInstance();
        entries.sort((a, b) -> collator.compare(a.optString("name").trim(), b.optString("name").trim()));
        return new JSONArray(entries);
    }
}
