/*
 * Stand-in for the vendor's location list (http service.vendor.example/embedded/loc_list_SF_M8i.php)
 * that the app's local-radio setup walks: no id gives the continents, cont_id= a continent's
 * countries, c_id= a country's provinces, p_id= a province's cities, one "id,name" a line (data:
 * stubs/web/locations/locations.txt). A place with nothing below it ends the walk: "{{IR:}}".
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class LocationList implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebStandIn.form(exchange);
        if (!exchange.getRequestURI().getPath().equals("/embedded/loc_list_SF_M8i.php")) {
            WebStandIn.reply(exchange, 404, "no such page");
            return;
        }
        String level = "continent";
        String parent = "";
        String[][] below = {{"cont_id", "country"}, {"c_id", "province"}, {"p_id", "city"}, {"city_id", ""}};
        for (String[] key : below) {
            if (form.containsKey(key[0])) {
                level = key[1];
                parent = form.get(key[0]);
            }
        }
        StringBuilder reply = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(WebStandIn.DIR, "locations", "locations.txt"), StandardCharsets.UTF_8)) {
            String[] place = line.split("\\|");
            if (!line.startsWith("#") && place.length == 4 && place[0].equals(level) && place[2].equals(parent)) {
                reply.append(place[1]).append(',').append(place[3]).append('\n');
            }
        }
        WebStandIn.reply(exchange, 200, reply.length() == 0 ? "{{IR:}}" : reply.toString());
    }
}
