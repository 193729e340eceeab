// Stand-in for the server's live hub (SignalR, path SignalR/Mobile): enough of the SignalR JSON
// protocol over long polling for the served Java client: negotiate, handshake, the app's
// invocations (Enter with the SignalR token, SendUserPosition) and the server's own
// (UpdateZone, MoveZone, Notify, TrackerDelete) through send().
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Hub {

    /** Ends each message of the protocol. */
    private static final char SEPARATOR = '\u001e';

    /** One client connection: what waits for its next poll, and whether it has entered. */
    private static final class Connection {
        final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile boolean polled;
        volatile boolean entered;
        volatile boolean closed;
    }

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    static Hub register(StubServer s, Map<?, String> signalrTokens) {
        Hub hub = new Hub();
        s.open("POST SignalR/Mobile/negotiate", call -> {
            String token = UUID.randomUUID().toString();
            hub.connections.put(token, new Connection());
            JsonObject transport = new JsonObject();
            transport.addProperty("transport", "LongPolling");
            JsonArray formats = new JsonArray();
            formats.add("Text");
            transport.add("transferFormats", formats);
            JsonArray transports = new JsonArray();
            transports.add(transport);
            JsonObject reply = new JsonObject();
            reply.addProperty("connectionId", token);
            reply.addProperty("connectionToken", token);
            reply.addProperty("negotiateVersion", 1);
            reply.add("availableTransports", transports);
            return s.json(reply);
        });
        // a poll: the first answers at once, later ones wait for messages, or send a ping
        s.open("GET SignalR/Mobile", call -> {
            Connection connection = hub.connections.get(call.query.get("id"));
            if (connection == null || connection.closed) {
                return new StubServer.Reply(204, "text/plain", new byte[0]);
            }
            StringBuilder out = new StringBuilder();
            if (connection.polled) {
                try {
                    String first = connection.outbox.poll(5, TimeUnit.SECONDS);
                    out.append(first == null ? "{\"type\":6}" + SEPARATOR : first);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (String next; (next = connection.outbox.poll()) != null; ) {
                    out.append(next);
                }
            }
            connection.polled = true;
            return new StubServer.Reply(connection.closed ? 204 : 200, "text/plain", out.toString().getBytes(StandardCharsets.UTF_8));
        });
        s.open("POST SignalR/Mobile", call -> {
            Connection connection = hub.connections.get(call.query.get("id"));
            if (connection == null || connection.closed) {
                return StubServer.error(404, "No such connection");
            }
            for (String text : call.body.split(String.valueOf(SEPARATOR))) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                if (message.has("protocol")) {
                    connection.outbox.add("{}" + SEPARATOR);
                } else if (message.get("type").getAsInt() == 1) {
                    String target = message.get("target").getAsString();
                    JsonArray arguments = message.getAsJsonArray("arguments");
                    JsonElement result;
                    if ("Enter".equals(target)) {
                        connection.entered = signalrTokens.containsValue(arguments.get(0).getAsString());
                        result = JsonParser.parseString(String.valueOf(connection.entered));
                    } else if ("SendUserPosition".equals(target) && connection.entered) {
                        result = new JsonObject();
                    } else {
                        result = null;
                    }
                    if (connection.entered) {
                        s.record("HUB " + target, arguments.toString());
                    }
                    if (message.has("invocationId")) {
                        JsonObject completion = new JsonObject();
                        completion.addProperty("type", 3);
                        completion.add("invocationId", message.get("invocationId"));
                        if (result == null) {
                            completion.addProperty("error", "Not allowed: " + target);
                        } else {
                            completion.add("result", result);
                        }
                        connection.outbox.add(completion + String.valueOf(SEPARATOR));
                    }
                }
            }
            return new StubServer.Reply(200, "text/plain", new byte[0]);
        });
        s.open("DELETE SignalR/Mobile", call -> {
            Connection connection = hub.connections.get(call.query.get("id"));
            if (connection != null) {
                connection.closed = true;
                connection.outbox.add("");
            }
            return new StubServer.Reply(202, "text/plain", new byte[0]);
        });
        return hub;
    }

    /** The server invokes a method on every app that has entered; false if none has. */
    boolean send(String target, JsonElement... arguments) {
        JsonObject message = new JsonObject();
        message.addProperty("type", 1);
        message.addProperty("target", target);
        JsonArray args = new JsonArray();
        for (JsonElement argument : arguments) {
            args.add(argument);
        }
        message.add("arguments", args);
        boolean sent = false;
        for (Connection connection : connections.values()) {
            if (connection.entered && !connection.closed) {
                connection.outbox.add(message + String.valueOf(SEPARATOR));
                sent = true;
            }
        }
        return sent;
    }
}
