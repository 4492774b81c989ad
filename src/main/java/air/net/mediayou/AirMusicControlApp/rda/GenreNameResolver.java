package air.net.mediayou.AirMusicControlApp.rda;

import org.json.JSONArray;
import org.json.JSONObject;

import app2.AppSettings;

/**
 * The name of a genre id, looked up in the directory's genre table (AppSettings.artistJsonList, entries
 * {gen_id, name}); "" for an id it does not hold.
 */
public class GenreNameResolver {

    public String getName(String id) {
        JSONArray table = AppSettings.artistJsonList;
        for (int i = 0; i < table.length(); i++) {
            JSONObject entry = table.optJSONObject(i);
            if (entry != null && entry.optString("gen_id").equals(id)) {
                return entry.optString("name").trim();
            }
        }
        return "";
    }
}
