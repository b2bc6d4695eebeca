// Stand-in for the music backend (the REST host RestDataDomain calls): a JDK HTTP server on 127.0.0.1 that
// serves playlists, assets, schedule items, campaigns, media files and the app's update manifest from a data
// folder and keeps each zone's message queue, recorded flashes and play reports in memory.
package backend;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Data folder: playlists/ASSET_ID.json (a JSON array of playlists), assets/ASSET_ID.json (a V1 asset),
 * schedules/SCHEDULE_ID.json (an array of schedule items), campaigns/CAMPAIGN_ID.json,
 * queues/ZONE_UUID.json (the zone's starting queue, an array), media/ (the files under their storage keys)
 * and update.json (the app's update manifest).
 */
public class BackendServer {
    private final File dir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, JsonArray> queues = new HashMap<>();
    private final Map<String, JsonArray> flashes = new HashMap<>();
    private final JsonArray plays = new JsonArray();

    public BackendServer(File dir, int port) throws IOException {
        this.dir = dir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: BackendServer DATA_DIR [PORT]");
            System.exit(2);
        }
        BackendServer server = new BackendServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("backend serving " + server.dir + " at " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        boolean post = "POST".equals(ex.getRequestMethod());
        try {
            if (!post && p[0].equals("media") && p.length > 1) {
                sendFile(ex, file(ex.getRequestURI().getPath()));
            } else if (!post && p.length == 4 && p[0].equals("optisound") && p[2].equals("playlists")) {
                sendFile(ex, file("playlists/" + p[3] + ".json"));
            } else if (!post && p.length == 3 && p[0].equals("background-music") && p[1].equals("assets")) {
                sendFile(ex, file("assets/" + p[2] + ".json"));
            } else if (!post && p.length == 3 && p[0].equals("schedules") && p[2].equals("items")) {
                sendFile(ex, file("schedules/" + p[1] + ".json"));
            } else if (!post && p.length == 2 && p[0].equals("campaigns")) {
                sendFile(ex, file("campaigns/" + p[1] + ".json"));
            } else if (!post && p.length == 1 && p[0].equals("update.json")) {
                sendFile(ex, file("update.json"));
            } else if (p[0].equals("plays") && p.length == 1) {
                send(ex, 200, post ? addPlays(body(ex)) : copy(plays));
            } else if (p[0].equals("zones") && p.length >= 3) {
                zone(ex, p, post);
            } else {
                send(ex, 404, null);
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e)));
        }
    }

    private void zone(HttpExchange ex, String[] p, boolean post) throws IOException {
        String uuid = p[1];
        String call = String.join("/", Arrays.copyOfRange(p, 2, p.length)) + (post ? " POST" : " GET");
        synchronized (this) {
            JsonArray queue = queue(uuid);
            switch (call) {
                case "queue GET":
                    send(ex, 200, queueResponse(queue));
                    return;
                case "queue POST": {
                    JsonObject req = body(ex);
                    JsonArray added = stamped(req.getAsJsonArray("assets"));
                    boolean priority = req.has("priority") && req.get("priority").getAsBoolean();
                    // Priority items go to the head in their order, the rest to the tail.
                    JsonArray next = new JsonArray();
                    if (priority) next.addAll(added);
                    next.addAll(queue);
                    if (!priority) next.addAll(added);
                    queues.put(uuid, next);
                    send(ex, 200, queueResponse(next));
                    return;
                }
                case "queue/pop POST": {
                    JsonObject req = body(ex);
                    for (int i = 0; i < queue.size(); i++) {
                        JsonObject item = queue.get(i).getAsJsonObject();
                        if (Objects.equals(item.get("assetId"), req.get("assetId"))
                                && Objects.equals(item.get("queuedAt"), req.get("queuedAt"))) {
                            queue.remove(i);
                            send(ex, 200, queueResponse(queue));
                            return;
                        }
                    }
                    send(ex, 404, error("no such queue item"));
                    return;
                }
                case "flash POST": {
                    JsonObject req = body(ex);
                    JsonArray recorded = flashes.computeIfAbsent(uuid, k -> new JsonArray());
                    JsonArray assets = stamped(req.getAsJsonArray("assets"));
                    recorded.addAll(assets);
                    JsonObject res = new JsonObject();
                    res.add("flashAsset", assets.isEmpty() ? null : assets.get(assets.size() - 1));
                    res.add("skipEmission", req.get("skipEmission"));
                    send(ex, 200, res);
                    return;
                }
                case "flash GET":
                    send(ex, 200, copy(flashes.getOrDefault(uuid, new JsonArray())));
                    return;
                default:
                    send(ex, 404, null);
            }
        }
    }

    private JsonArray queue(String uuid) throws IOException {
        JsonArray queue = queues.get(uuid);
        if (queue == null) {
            File start = file("queues/" + uuid + ".json");
            queue = start != null && start.isFile() ? stamped(JsonParser.parseString(read(start)).getAsJsonArray()) : new JsonArray();
            queues.put(uuid, queue);
        }
        return queue;
    }

    private synchronized JsonObject addPlays(JsonObject req) {
        plays.addAll(req.getAsJsonArray("plays"));
        JsonObject res = new JsonObject();
        res.addProperty("received", req.getAsJsonArray("plays").size());
        return res;
    }

    private static JsonObject queueResponse(JsonArray queue) {
        JsonObject res = new JsonObject();
        res.add("assetQueue", queue.deepCopy());
        return res;
    }

    /** The assets, each stamped with queuedAt (now, UTC) where it has none. */
    private static JsonArray stamped(JsonArray assets) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray out = new JsonArray();
        for (JsonElement e : assets) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (!item.has("queuedAt") || item.get("queuedAt").isJsonNull()) {
                item.addProperty("queuedAt", iso.format(new Date()));
            }
            out.add(item);
        }
        return out;
    }

    private synchronized JsonArray copy(JsonArray array) {
        return array.deepCopy();
    }

    private static JsonObject error(String message) {
        JsonObject res = new JsonObject();
        res.addProperty("error", message);
        return res;
    }

    /** A file under the data folder; a path leading out of it names no file. */
    private File file(String relative) throws IOException {
        File f = new File(dir, relative).getCanonicalFile();
        return f.toPath().startsWith(dir.toPath()) ? f : null;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".json")
                ? "application/json; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
