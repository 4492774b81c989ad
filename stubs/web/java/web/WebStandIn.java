/*
 * Stand-in for the outside servers the app names (the vendor's, directory, podcast and cloud
 * hosts, the policy pages, the Spotify and Genius APIs): one small HTTP server on 127.0.0.1 port
 * 80 and HTTPS on 443 (certificate stubs/web/server.p12, trusted only by the tests' trust store
 * stubs/web/trust.p12), telling the sites apart by the Host header. Each site is a handler class
 * in this package listed in stubs/web/sites.properties (host=class); its data are plain files
 * beside it. Tests run it in-process with start() and stop().
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {
    public static final String ADDRESS = System.getProperty("standin.web", "127.0.0.1");
    public static final String DIR = System.getProperty("web.dir", "stubs/web");
    /** Every request received: host, method, path and query, and the body of a POST. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final List<HttpServer> servers = new ArrayList<>();
    private static final Map<String, HttpHandler> sites = new HashMap<>();

    public static synchronized void start() throws Exception {
        stop();
        requests.clear();
        sites.clear();
        Properties list = new Properties();
        try (InputStream in = new FileInputStream(DIR + "/sites.properties")) {
            list.load(in);
        }
        for (String host : list.stringPropertyNames()) {
            sites.put(host, (HttpHandler) Class.forName("web." + list.getProperty(host)).getDeclaredConstructor().newInstance());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 80), 16);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 443), 16);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/server.p12")) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", WebStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler site = sites.get(host);
        if (site == null) {
            requests.add(host + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            reply(exchange, 404, "no such site");
            return;
        }
        site.handle(exchange);
    }

    /** The request's form: the query's and, for a POST, the url-encoded body's fields; logs the request. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        String body = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(bytes);
            body = bytes.toString(StandardCharsets.UTF_8);
            parse(body, fields);
        }
        requests.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        return fields;
    }

    private static void parse(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    public static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
