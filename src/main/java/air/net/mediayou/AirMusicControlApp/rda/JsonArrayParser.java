package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns every entry of a list into a JSONObject: an entry held as JSON text is parsed, an object is
 * kept. The result has the input's length and order, so callers index it by the input's length.
 */
public class JsonArrayParser {

    public JSONArray parse(JSONArray list) throws JSONException {
        JSONArray parsed = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            Object entry = list.get(i);
            parsed.put(entry instanceof JSONObject ? entry : new JSONObject(entry.toString()));
        }
        return parsed;
    }
}
