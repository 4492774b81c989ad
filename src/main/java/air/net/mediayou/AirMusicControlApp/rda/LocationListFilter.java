package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the locations that can be listed: those with a name. The order stays as given.
 */
public class LocationListFilter {

    public JSONArray filter(JSONArray locations) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            if (!location.optString("name").trim().isEmpty()) {
                kept.put(location);
            }
        }
        return kept;
    }
}
