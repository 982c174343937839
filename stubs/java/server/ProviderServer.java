/*
 * Stand-in for the provider's server (registration, activation, playlist, programme guide and
 * server messages), which can't be had here. It runs on 127.0.0.1 on a free port with the JDK's
 * HTTP server; the app reaches it through the ngplayer.admin.url, ngplayer.playlist.url and
 * ngplayer.epg.url settings. Its data is read from stubs/server/ (relative to the working
 * directory): playlist.m3u, the provider's playlist, where {base} stands for this server's
 * address, and guide.txt, the guide's programmes as minutes|category|title, laid back to back
 * around the current time for each channel id of the playlist. The files of stubs/server/files/
 * are served under files/. The streams under live/ are not served.
 * Its state changes only through its Java methods; nothing else activates a device.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {

    private static final File DATA = new File("stubs/server");

    private static final Pattern CHANNEL_ID = Pattern.compile(";\\s*id=(\\d+)");

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> activated = new HashSet<>();
    private final Set<String> banned = new HashSet<>();
    private final Set<String> unsupportedModels = new HashSet<>();
    private final List<Message> messages = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int minimumVersion;
    private int currentVersion;
    private HttpServer httpServer;

    private static class Device {
        private String serial;
        private List<String> macs;
        private String model;
        private int version;
    }

    private static class Message {
        private int id;
        private String serial;
        private int type;
        private String title;
        private String body;
        private boolean seen;
    }

    /**
     * Returns the base address, such as http://127.0.0.1:40123/.
     */
    public String start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 400, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        httpServer.start();
        return getBaseUrl();
    }

    public void stop() {
        httpServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
    }

    public synchronized void activate(String serial) {
        activated.add(serial);
    }

    public synchronized void ban(String serial) {
        banned.add(serial);
    }

    public synchronized void unsupportModel(String model) {
        unsupportedModels.add(model);
    }

    /**
     * Version codes: below the minimum, auth answers 6; below the current one, 4.
     */
    public synchronized void setVersions(int minimum, int current) {
        minimumVersion = minimum;
        currentVersion = current;
    }

    /**
     * Type 0 is a warning and 1 an error. Returns the message's id.
     */
    public synchronized int queueMessage(String serial, int type, String title, String body) {
        Message message = new Message();
        message.id = messages.size() + 1;
        message.serial = serial;
        message.type = type;
        message.title = title;
        message.body = body;
        messages.add(message);
        return message.id;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        // The device is the serial after the last '|' of the User-Agent.
        String serial = userAgent == null || userAgent.indexOf('|') < 0 ? null
                : userAgent.substring(userAgent.lastIndexOf('|') + 1);

        switch (path) {
            case "/stb/register":
                register(exchange, form);
                break;
            case "/stb/auth":
                int code = check(serial, true);
                sendJson(exchange, 200, code == 0 ? success(serial) : error(code));
                break;
            case "/v1/playlist/get":
            case "/v1/epg/get":
                int access = check(serial, false);
                if (access != 0) {
                    sendJson(exchange, 403, error(access));
                } else if (path.equals("/v1/epg/get")) {
                    sendJson(exchange, 200, buildGuide());
                } else {
                    send(exchange, 200, "audio/x-mpegurl; charset=utf-8", readPlaylist());
                }
                break;
            case "/stb/msg":
                JsonArray list = new JsonArray();
                for (Message message : messages) {
                    if (message.serial.equals(serial) && !message.seen) {
                        JsonObject item = new JsonObject();
                        item.addProperty("id", message.id);
                        item.addProperty("type", message.type);
                        item.addProperty("title", message.title);
                        item.addProperty("body", message.body);
                        list.add(item);
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("msg", list);
                sendJson(exchange, 200, reply);
                break;
            case "/stb/msg_seen":
                int id = Integer.parseInt(first(form, "id"));
                for (Message message : messages) {
                    if (message.id == id && message.serial.equals(serial)) {
                        message.seen = true;
                        sendJson(exchange, 200, success(String.valueOf(id)));
                        return;
                    }
                }
                sendJson(exchange, 404, new JsonObject());
                break;
            default:
                File file = new File(DATA, path.substring(1));
                if (path.startsWith("/files/") && file.isFile()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    sendJson(exchange, 404, new JsonObject());
                }
                break;
        }
    }

    /**
     * Same macs give the serial issued before; new macs a new one.
     */
    private void register(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String model = first(form, "model");
        if (unsupportedModels.contains(model)) {
            sendJson(exchange, 200, error(5));
            return;
        }
        List<String> macs = form.containsKey("macs[]") ? form.get("macs[]") : Collections.<String>emptyList();
        Device device = null;
        for (Device known : devices.values()) {
            if (known.macs.equals(macs)) {
                device = known;
                break;
            }
        }
        if (device == null) {
            device = new Device();
            do {
                device.serial = String.format("%016X", random.nextLong());
            } while (devices.containsKey(device.serial));
            device.macs = macs;
            devices.put(device.serial, device);
        }
        device.model = model;
        device.version = Integer.parseInt(first(form, "version"));
        sendJson(exchange, 200, success(device.serial));
    }

    /**
     * 0 when the device may go on. The version registered last is the one checked. An outdated
     * version is only a warning (4) for auth; content is then served as for the current one.
     */
    private int check(String serial, boolean warnOutdated) {
        Device device = serial != null ? devices.get(serial) : null;
        if (device == null) {
            return 2;
        } else if (banned.contains(serial)) {
            return 3;
        } else if (unsupportedModels.contains(device.model)) {
            return 5;
        } else if (device.version < minimumVersion) {
            return 6;
        } else if (warnOutdated && device.version < currentVersion) {
            return 4;
        }
        return activated.contains(serial) ? 0 : 1;
    }

    private String readPlaylist() throws IOException {
        String playlist = new String(Files.readAllBytes(new File(DATA, "playlist.m3u").toPath()), StandardCharsets.UTF_8);
        return playlist.replace("{base}", getBaseUrl());
    }

    /**
     * Each channel starts the list of programmes at its own place, three hours before the current
     * hour, and runs back to back until six hours after now. Times are epoch seconds.
     */
    private JsonArray buildGuide() throws IOException {
        List<String[]> shows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DATA, "guide.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                shows.add(line.split("\\|", 3));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        long from = now - now % 3600 - 3 * 3600;
        JsonArray guide = new JsonArray();
        Matcher matcher = CHANNEL_ID.matcher(readPlaylist());
        for (int channel = 0; matcher.find(); channel++) {
            int channelId = Integer.parseInt(matcher.group(1));
            JsonArray programs = new JsonArray();
            for (long start = from; start < now + 6 * 3600; ) {
                String[] show = shows.get((channel + programs.size()) % shows.size());
                long stop = start + Long.parseLong(show[0].trim()) * 60;
                JsonObject program = new JsonObject();
                program.addProperty("id", channelId * 1000 + programs.size());
                program.addProperty("title", show[2].trim());
                program.addProperty("category", show[1].trim());
                program.addProperty("start_at", start);
                program.addProperty("stop_at", stop);
                programs.add(program);
                start = stop;
            }
            JsonObject epg = new JsonObject();
            epg.addProperty("channel_id", channelId);
            epg.add("list", programs);
            guide.add(epg);
        }
        return guide;
    }

    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] parts = pair.split("=", 2);
                String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key) {
        return form.containsKey(key) ? form.get(key).get(0) : null;
    }

    private static JsonObject success(String value) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", value);
        return reply;
    }

    private static JsonObject error(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", code);
        return reply;
    }

    private static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
