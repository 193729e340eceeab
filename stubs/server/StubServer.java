// Stand-in for the app's server (not to be had here): a small working HTTP server on this machine
// that answers the app's requests from a data folder and keeps what the app sends.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Start: {@code mvn -q exec:java -Dexec.mainClass=server.StubServer -Dexec.args="stubs/server/data 8080"}.
 * Data folder: users.json (e-mail, password, projects), projects.json (name, admin e-mail,
 * reporting interval, zones with their KML file under kml/ and attachment under attachments/),
 * rules.json, terms.txt.
 */
public class StubServer {

    /** An answer: HTTP code, content type and body. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** One route's work, given the request and, where the route needs one, the caller's session. */
    interface Route {
        Reply handle(Call call) throws IOException;
    }

    /** A request as a route sees it. */
    final class Call {
        final String method;
        final String[] path;
        final Map<String, String> query;
        final String body;
        /** The body as sent, for uploads (multipart/form-data). */
        final byte[] raw;
        final Session session;

        Call(String method, String[] path, Map<String, String> query, byte[] raw, Session session) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
            this.session = session;
        }

        JsonElement json() {
            return JsonParser.parseString(body.isEmpty() ? "null" : body);
        }
    }

    /** Who a bearer token belongs to. */
    static final class Session {
        final JsonObject user;
        final int projectId;

        Session(JsonObject user, int projectId) {
            this.user = user;
            this.projectId = projectId;
        }
    }

    final Gson gson = new Gson();
    final File data;
    final JsonArray users;
    final JsonArray projects;
    private final HttpServer http;
    private final Map<String, Route> open = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    /** Each session's SignalR token, which the app enters the hub with. */
    final Map<Session, String> signalr = new ConcurrentHashMap<>();
    private final Hub hub;

    public StubServer(File data, int port) throws IOException {
        this.data = data;
        users = read("users.json").getAsJsonArray();
        projects = read("projects.json").getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        // the hub's polls wait for messages, so requests are served side by side
        http.setExecutor(Executors.newCachedThreadPool());
        Geofencing.register(this);
        Messaging.register(this);
        hub = Hub.register(this, signalr);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("stand-in server on " + server.url());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL the app is pointed at (system property "veltevex.server"). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * The bodies the app sent to a route, in order, e.g. received("POST alerts"); the arguments of
     * the hub invocations it accepted as "HUB" and the method, e.g. received("HUB SendUserPosition").
     */
    public List<String> received(String route) {
        return received.getOrDefault(route, Collections.emptyList());
    }

    /**
     * The server calls a hub method on the connected apps, e.g. hubSend("UpdateZone", zones);
     * false when no app has entered the hub.
     */
    public boolean hubSend(String target, String... jsonArguments) {
        JsonElement[] arguments = new JsonElement[jsonArguments.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = JsonParser.parseString(jsonArguments[i]);
        }
        return hub.send(target, arguments);
    }

    void record(String route, String body) {
        received.computeIfAbsent(route, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
    }

    /** Routes that answer without a token; the others need a valid bearer token. */
    void open(String route, Route handler) {
        open.put(route, handler);
    }

    void route(String route, Route handler) {
        routes.put(route, handler);
    }

    JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    JsonObject project(int id) {
        for (JsonElement project : projects) {
            if (project.getAsJsonObject().get("Id").getAsInt() == id) {
                return project.getAsJsonObject();
            }
        }
        return null;
    }

    static Reply json(Object body, Gson gson) {
        return new Reply(200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    Reply json(Object body) {
        return json(body, gson);
    }

    static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        return new Reply(code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Finds the route: the method and the path with numeric parts written as {id}
     * ("GET KmlFiles/{id}"), then the open routes, then those behind the token.
     */
    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String[] parts = path.split("/");
            StringBuilder key = new StringBuilder(exchange.getRequestMethod()).append(' ');
            for (int i = 0; i < parts.length; i++) {
                key.append(i > 0 ? "/" : "").append(parts[i].matches("-?\\d+") ? "{id}" : parts[i]);
            }
            String route = key.toString();
            byte[] rawBody = exchange.getRequestBody().readAllBytes();
            String body = new String(rawBody, StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            Route handler = open.get(route);
            Session session = null;
            if (handler == null) {
                handler = routes.get(route);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                session = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
            }
            if (handler == null) {
                reply = error(404, "No route " + route);
            } else if (session == null && !open.containsKey(route)) {
                reply = error(401, "Your session has expired");
            } else {
                record(route, body);
                reply = handler.handle(new Call(exchange.getRequestMethod(), parts, query, rawBody, session));
            }
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A new token for the user in the project. */
    String login(JsonObject user, int projectId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, projectId));
        return token;
    }
}
