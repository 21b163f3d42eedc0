// Stand-in for the store's web API (which can't be had here): a small HTTP server on loopback that
// answers the app's API calls from its own data (seeded from stubs/server/data.json), and serves the
// images, audio and plain web pages its answers point at. Start: StubServer.main([port]).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP side of the stand-in: reads each request's params the way the app sends them (query,
 * form or JSON body, merged), finds the fan its Bearer token belongs to, and routes it to the
 * handlers FanRoutes and StoreRoutes register. Errors go out in the API's error shape.
 */
public class StubServer {

    /** A handler; it returns a JsonElement (sent as JSON) or a Page. */
    interface Route {
        Object answer(Req req) throws Fail;
    }

    /** A non-JSON answer: an HTML page, media bytes or a redirect. */
    record Page(int status, String contentType, byte[] body, String location) {
        static Page html(String html) {
            return new Page(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
        }

        static Page redirect(String location) {
            return new Page(302, "text/plain", new byte[0], location);
        }
    }

    /** An error answer: {"error":true,"error_message","error_code","validation_errors"}. */
    static class Fail extends Exception {
        final int status;
        final String code;
        final List<String[]> validation = new ArrayList<>();

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Fail field(String field, String error) {
            validation.add(new String[]{field, error});
            return this;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("error", true);
            json.addProperty("error_message", getMessage());
            json.addProperty("error_code", code);
            if (!validation.isEmpty()) {
                JsonArray errors = new JsonArray();
                for (String[] v : validation) {
                    JsonObject e = new JsonObject();
                    e.addProperty("field", v[0]);
                    e.addProperty("error", v[1]);
                    errors.add(e);
                }
                json.add("validation_errors", errors);
            }
            return json;
        }
    }

    static Fail notFound(String what) {
        return new Fail(404, "not_found", "no such " + what);
    }

    static Fail invalid(String field, String error) {
        return new Fail(400, "invalid", field + " " + error).field(field, error);
    }

    /** One request: method, path, merged params, raw body and the fan it is logged in as. */
    static final class Req {
        final String method;
        final String path;
        final JsonObject params;
        final byte[] body;
        final String contentType;
        final StubData.Fan fan;
        final Map<String, String> cookies;
        /** A Bearer token was sent but is unknown or expired. */
        boolean badToken;

        Req(String method, String path, JsonObject params, byte[] body, String contentType, StubData.Fan fan, Map<String, String> cookies) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.contentType = contentType;
            this.fan = fan;
            this.cookies = cookies;
        }

        JsonElement get(String key) {
            JsonElement e = params.get(key);
            return e == null || e.isJsonNull() ? null : e;
        }

        String str(String key) {
            JsonElement e = get(key);
            return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        boolean has(String key) {
            String s = str(key);
            return s != null && !s.isEmpty();
        }

        long lng(String key, long def) {
            String s = str(key);
            try {
                return s == null || s.isEmpty() ? def : (long) Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long needLong(String key) throws Fail {
            long v = lng(key, Long.MIN_VALUE);
            if (v == Long.MIN_VALUE) {
                throw invalid(key, has(key) ? "invalid" : "required");
            }
            return v;
        }

        boolean bool(String key) {
            String s = str(key);
            return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
        }

        /** An object param, sent as a JSON object or as JSON text. */
        JsonObject obj(String key) {
            JsonElement e = parsed(key);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }

        /** A list param, sent as a JSON array, JSON text or comma-separated text. */
        JsonArray arr(String key) {
            JsonElement e = parsed(key);
            if (e != null && e.isJsonArray()) {
                return e.getAsJsonArray();
            }
            JsonArray list = new JsonArray();
            String s = str(key);
            if (s != null && !s.isEmpty()) {
                for (String part : s.split(",")) {
                    list.add(part.trim());
                }
            }
            return list;
        }

        private JsonElement parsed(String key) {
            JsonElement e = get(key);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String s = e.getAsString().trim();
                if (s.startsWith("[") || s.startsWith("{")) {
                    try {
                        return JsonParser.parseString(s);
                    } catch (RuntimeException ignored) {
                        return e;
                    }
                }
            }
            return e;
        }

        /** The logged-in fan; a "not logged in" error without one. */
        StubData.Fan needFan() throws Fail {
            if (fan == null) {
                throw badToken ? new Fail(401, "invalid_token", "the login token is unknown or has expired")
                        : new Fail(401, "not_logged_in", "not logged in");
            }
            return fan;
        }
    }

    static final Gson GSON = new Gson();

    private final int requestedPort;
    final StubData data;
    /** The fan-side routes; the artist-app sync answers their server info too. */
    final FanRoutes fanRoutes;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private boolean verbose;

    public StubServer(int port) {
        this(port, defaultDataFile());
    }

    StubServer(int port, Path dataFile) {
        this.requestedPort = port;
        try {
            this.data = new StubData(Files.readString(dataFile));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stub data " + dataFile.toAbsolutePath(), e);
        }
        fanRoutes = new FanRoutes(this, data);
        fanRoutes.register();
        new StoreRoutes(this, data).register();
    }

    /** stubs/server/data.json under the working directory, or the stubserver.data property. */
    static Path defaultDataFile() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) {
            return Paths.get(configured);
        }
        Path here = Paths.get("stubs", "server", "data.json");
        return Files.exists(here) ? here : Paths.get("..", "main", "stubs", "server", "data.json");
    }

    void on(String path, Route route) {
        routes.put(path, route);
    }

    void onPrefix(String prefix, Route route) {
        prefixRoutes.put(prefix, route);
    }

    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, requestedPort), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        data.setBaseUrl("http://" + loopback.getHostAddress() + ":" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = new StubServer(port);
        stub.verbose = true;
        stub.start();
        System.out.println("stub server listening on " + stub.data.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        String path = exchange.getRequestURI().getRawPath();
        try {
            Req req = readRequest(exchange);
            Route route = routes.get(req.path);
            if (route == null) {
                for (Map.Entry<String, Route> prefix : prefixRoutes.entrySet()) {
                    if (req.path.startsWith(prefix.getKey())) {
                        route = prefix.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                throw notFound("endpoint " + req.path);
            }
            synchronized (data) {
                answer = route.answer(req);
            }
        } catch (Fail fail) {
            answer = fail;
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new Fail(500, "server_error", String.valueOf(e));
        }
        int status;
        String type;
        byte[] body;
        if (answer instanceof Page page) {
            status = page.status();
            type = page.contentType();
            body = page.body();
            if (page.location() != null) {
                exchange.getResponseHeaders().set("Location", page.location());
            }
        } else {
            JsonElement json = answer instanceof Fail fail ? fail.toJson() : (JsonElement) answer;
            status = answer instanceof Fail fail ? fail.status : 200;
            type = "application/json; charset=utf-8";
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private Req readRequest(HttpExchange exchange) throws IOException, Fail {
        String path = exchange.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        JsonObject params = new JsonObject();
        addForm(params, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addForm(params, text);
        } else if ((contentType == null || contentType.contains("json")) && text.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    params.add(e.getKey(), e.getValue());
                }
            } catch (RuntimeException e) {
                throw new Fail(400, "bad_request", "unreadable JSON body");
            }
        }
        Map<String, String> cookies = new LinkedHashMap<>();
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String c : cookieHeader.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    cookies.put(c.substring(0, eq).trim(), URLDecoder.decode(c.substring(eq + 1).trim(), StandardCharsets.UTF_8));
                }
            }
        }
        StubData.Fan fan = null;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : cookies.get("bc_webapp3");
        if (token != null) {
            // web pages opened by the app carry the login token as a cookie
            fan = data.fanForToken(token);
        }
        // store staff may make a request as another fan (the admin screen's impersonation)
        JsonElement impersonate = params.get("admin_impersonate_fan");
        if (fan != null && fan.staff && impersonate != null && impersonate.isJsonPrimitive()) {
            try {
                StubData.Fan other = data.fans.get(Long.parseLong(impersonate.getAsString().trim()));
                if (other != null && !other.deleted) {
                    fan = other;
                }
            } catch (NumberFormatException e) {
                throw invalid("admin_impersonate_fan", "invalid");
            }
        }
        Req req = new Req(exchange.getRequestMethod(), path, params, body, contentType, fan, cookies);
        req.badToken = token != null && fan == null;
        return req;
    }

    private static void addForm(JsonObject params, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.add(key, new JsonPrimitive(value));
        }
    }
}
