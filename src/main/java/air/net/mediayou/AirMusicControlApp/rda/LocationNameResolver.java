package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONObject;

import app2.AppSettings;

/**
 * The name of a location (country) id, looked up in the directory's location (country) table (AppSettings.genreJsonList, entries
 * {loc_id, name}); "" for an id it does not hold.
 */
public class LocationNameResolver {

    public String getName(String id) {
        JSONArray table = AppSettings.genreJsonList;
        for (int i = 0; i < table.length(); i++) {
            JSONObject entry = table.optJSONObject(i);
            if (entry != null && entry.optString("loc_id").equals(id)) {
                return entry.optString("name").trim();
            }
        }
        return "";
    }

    public String resolve(String id) {
        return getName(id);
    }
}
