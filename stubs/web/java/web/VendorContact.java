/*
 * Stand-in for the vendor's contact form (www.vendor.example and www.device-vendor.example,
 * POST /embedded/GetContact_Android.php): checks the form's fields and keeps each message it
 * accepts; 200 (status text "OK") when accepted, 400 when a field is missing or wrong.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VendorContact implements HttpHandler {
    /** Every message accepted: its form fields. */
    public static final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<>());

    public VendorContact() {
        messages.clear(); // a new start of the stand-in holds no messages
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = WebStandIn.form(exchange);
        if (!exchange.getRequestURI().getPath().equals("/embedded/GetContact_Android.php") || !"POST".equals(exchange.getRequestMethod())) {
            WebStandIn.reply(exchange, 404, "no such page");
            return;
        }
        for (String field : new String[] {"lan", "user", "email", "cont_info", "cont_type"}) {
            if (form.getOrDefault(field, "").trim().isEmpty()) {
                WebStandIn.reply(exchange, 400, "NG: no " + field);
                return;
            }
        }
        if (!form.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            WebStandIn.reply(exchange, 400, "NG: email");
            return;
        }
        messages.add(form);
        WebStandIn.reply(exchange, 200, "OK");
    }
}
