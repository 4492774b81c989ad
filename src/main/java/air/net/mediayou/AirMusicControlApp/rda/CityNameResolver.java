package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONObject;

import app2.AppSettings;

/**
 * The name of a city id, looked up in the directory's city table (AppSettings.trackJsonList, entries
 * {city_id, name}); "" for an id it does not hold.
 */
public class CityNameResolver {

    public String getName(String id) {
        JSONArray table = AppSettings.trackJsonList;
        for (int i = 0; i < table.length(); i++) {
            JSONObject entry = table.optJSONObject(i);
            if (entry != null && entry.optString("city_id").equals(id)) {
                return entry.optString("name").trim();
            }
        }
        return "";
    }

    public String resolve(String id) {
        return getName(id);
    }
}
