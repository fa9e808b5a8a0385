// Stand-in for the tracking server, which can't be had here: a small HTTP server on 127.0.0.1
// that answers the app's four requests (tracks, zones, events, stat objects) from a JSON data
// file, in the shapes that the app's parsers read. Start: main(port, dataFile), or start(0) in
// process for any free port.
package com.app.rtt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TrackingServer {

    private final JsonObject data;
    private HttpServer server;

    public TrackingServer(File dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Listens on 127.0.0.1 at port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/api/tracks.php", this::tracks);
        handle("/api/alarm.php", this::alarm);
        handle("/api/events.php", this::events);
        handle("/api/statobjects.php", this::statObjects);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, (HttpExchange exchange) -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = answer.apply(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The user whose login and password MD5 the form carries, or null. */
    private JsonObject user(Map<String, String> form) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("login").getAsString().equals(form.get("username"))
                    && md5(user.get("password").getAsString()).equals(form.get("passmd"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject device(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("devices")) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Date and time texts compare as text; a bare date bound covers the whole day. */
    private static boolean inPeriod(String date, String time, String from, String to) {
        String at = date + " " + time;
        String end = to.length() == 10 ? to + " 23:59:59" : to;
        return at.compareTo(from) >= 0 && at.compareTo(end) <= 0;
    }

    private String tracks(Map<String, String> form) {
        if (user(form) == null) {
            return "{\"result\":\"002\"}";
        }
        JsonArray points = new JsonArray();
        JsonObject device = device("code", form.getOrDefault("code", ""));
        if (device != null) {
            for (JsonElement e : device.getAsJsonArray("points")) {
                JsonObject p = e.getAsJsonObject();
                if (inPeriod(p.get("date").getAsString(), p.get("time").getAsString(), form.get("from"), form.get("to"))) {
                    points.add(p);
                }
            }
        }
        return points.toString();
    }

    private String alarm(Map<String, String> form) {
        if (user(form) == null) {
            return "[{\"result\":\"002\"}]";
        }
        JsonObject device = device("code", form.getOrDefault("code", ""));
        if (device == null || !device.has("zones")) {
            return "[{\"result\":\"003\"}]";
        }
        JsonObject answer = device.getAsJsonObject("zones").deepCopy();
        answer.addProperty("result", "001");
        return answer.toString();
    }

    private String events(Map<String, String> form) {
        JsonArray answer = new JsonArray();
        JsonObject status = new JsonObject();
        answer.add(status);
        if (user(form) == null) {
            status.addProperty("result", 1001);
            return answer.toString();
        }
        status.addProperty("result", 1000);
        List<String> imeis = Arrays.asList(form.getOrDefault("imei", "").split(","));
        List<String> codes = Arrays.asList(form.getOrDefault("code", "").split(","));
        String eventId = form.getOrDefault("event", "0");
        for (JsonElement d : data.getAsJsonArray("devices")) {
            JsonObject device = d.getAsJsonObject();
            if (!imeis.contains(device.get("imei").getAsString()) && !codes.contains(device.get("code").getAsString())) {
                continue;
            }
            for (JsonElement e : device.getAsJsonArray("events")) {
                JsonObject event = e.getAsJsonObject();
                String type = event.get("type").getAsString();
                if (!inPeriod(event.get("date").getAsString(), event.get("time").getAsString(), form.get("from"), form.get("to"))
                        || (!eventId.equals("0") && !eventId.equals(type))) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.addProperty("imei", device.get("imei").getAsString());
                row.addProperty("device", device.get("name").getAsString() + "," + device.get("model").getAsString());
                row.addProperty("d", event.get("date").getAsString());
                row.addProperty("t", event.get("time").getAsString());
                row.addProperty("dEvent", event.get("date").getAsString());
                row.addProperty("tEvent", event.get("time").getAsString());
                row.addProperty("text", event.get("text").getAsString());
                row.addProperty("eventtype", type);
                row.addProperty("position", event.get("lat").getAsString() + "," + event.get("lon").getAsString());
                answer.add(row);
            }
        }
        return answer.toString();
    }

    private String statObjects(Map<String, String> form) {
        JsonObject user = user(form);
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("result", 1001);
        } else if (!"get".equals(form.get("action"))) {
            answer.addProperty("result", 1002);
        } else {
            JsonArray objects = user.getAsJsonArray("statObjects");
            answer.addProperty("result", 1000);
            answer.addProperty("count", objects.size());
            answer.add("objects", objects);
        }
        return answer.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the server until the process is stopped: TrackingServer PORT DATA_FILE. */
    public static void main(String[] args) throws IOException {
        int port = new TrackingServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Tracking server on http://127.0.0.1:" + port);
    }
}
