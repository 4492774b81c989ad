/*
 * Stand-in for the privacy policy hosts (https policy-primary.example and policy-backup.example):
 * serves the pages in stubs/web/policy/<host>/ (primary: web/policy/<language>.html, backup:
 * policy/<language>.html); 404 for a page a host does not have.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PolicySite implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        WebStandIn.form(exchange);
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Path root = Paths.get(WebStandIn.DIR, "policy", host).normalize();
        Path page = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (page.startsWith(root) && Files.isRegularFile(page)) {
            WebStandIn.reply(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
        } else {
            WebStandIn.reply(exchange, 404, "no such page");
        }
    }
}
