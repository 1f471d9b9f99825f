// A stand-in for the news portal (http://newsportal.example/export), which cannot be reached from
// here. It serves the app's export API computed from stubs/portal/data.json and images from
// stubs/portal/images/. The app reaches it as an HTTP proxy, so requests arrive with absolute URIs
// (any host) and are routed by path alone.
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PortalServer {
    /** News per page of a "more" list. */
    static final int PAGE_SIZE = 5;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonArray regions;
    private final File imagesDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private PortalServer(HttpServer server, File dataFile) throws IOException {
        this.server = server;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            regions = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("regions");
        }
        imagesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on 127.0.0.1 at the port (0 = a free one). The data file is the system property
     * portal.data, else stubs/portal/data.json under the working directory; images are read from
     * the "images" folder beside it.
     */
    public static PortalServer start(int port) throws IOException {
        File data = new File(System.getProperty("portal.data", "stubs/portal/data.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            return new PortalServer(server, data);
        } catch (IOException | RuntimeException e) {
            server.stop(0);
            throw e;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(portal.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String[] p = path.replaceAll("^/+|/+$", "").split("/+");
            if (p.length == 2 && p[0].equals("images") && p[1].matches("[\\w.-]+") && !p[1].startsWith(".")) {
                File image = new File(imagesDir, p[1]);
                if (image.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                    return;
                }
            } else if (p.length >= 3 && p[0].equals("export")) {
                JsonElement answer = answer(p, query);
                if (answer != null) {
                    send(exchange, 200, "application/json; charset=utf-8",
                            gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain; charset=utf-8", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The JSON answer of an export path (split at slashes), or null for 404. */
    private JsonElement answer(String[] p, String query) {
        String api = p[0] + "/" + p[1] + "/" + p[2];
        if (api.equals("export/win_phone/regions") && p.length == 3) {
            JsonArray list = new JsonArray();
            for (JsonElement r : regions) {
                JsonObject region = new JsonObject();
                for (String key : new String[] {"id", "title", "Latitude", "Longitude"}) {
                    region.add(key, r.getAsJsonObject().get(key));
                }
                list.add(region);
            }
            return list;
        }
        if (api.equals("export/win_phone/region") && p.length == 4) {
            JsonObject region = region(p[3]);
            if (region == null) return null;
            JsonObject data = new JsonObject();
            data.addProperty("RegionTitle", region.get("title").getAsString());
            data.add("News", shortForms(filter(region, "all", null, null), Integer.MAX_VALUE));
            for (String key : new String[] {"Banners", "Categories", "Subjects", "Chat"}) {
                data.add(key, region.get(key));
            }
            return data;
        }
        if (api.equals("export/win_phone/more") && (p.length == 5 || p.length == 6)) {
            JsonObject region = region(p[3]);
            if (region == null) return null;
            Long lastTime = null;
            if (query != null) {
                for (String param : query.split("&")) {
                    if (param.startsWith("lasttime=")) lastTime = Long.parseLong(param.substring(9));
                }
            }
            List<JsonObject> news = filter(region, p[4], p.length == 6 ? p[5] : null, lastTime);
            return news == null ? null : newsJson(shortForms(news, PAGE_SIZE));
        }
        if (api.equals("export/android/news") && p.length == 4) {
            for (JsonElement r : regions) {
                for (JsonElement n : r.getAsJsonObject().getAsJsonArray("News")) {
                    if (n.getAsJsonObject().get("id").getAsString().equals(p[3])) {
                        JsonArray one = new JsonArray();
                        one.add(n);
                        return newsJson(one);
                    }
                }
            }
        }
        return null;
    }

    private JsonObject region(String id) {
        for (JsonElement r : regions) {
            if (r.getAsJsonObject().get("id").getAsString().equals(id)) return r.getAsJsonObject();
        }
        return null;
    }

    /**
     * The region's news of a "more" type (category/subject by id, photo, video; "all" for the
     * region data), older than lastTime when given, newest first; null for an unknown type.
     */
    private static List<JsonObject> filter(JsonObject region, String type, String id, Long lastTime) {
        boolean needsId = type.equals("category") || type.equals("subject");
        if (needsId != (id != null) || !type.matches("all|category|subject|photo|video")) return null;
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : region.getAsJsonArray("News")) {
            JsonObject n = e.getAsJsonObject();
            boolean match;
            switch (type) {
                case "category": match = n.get("CategoryId").getAsString().equals(id); break;
                case "subject": match = n.get("SubjectId").getAsString().equals(id); break;
                case "photo": match = n.has("IsPhotos") && n.get("IsPhotos").getAsBoolean(); break;
                case "video": match = n.has("Video") && !n.get("Video").isJsonNull(); break;
                default: match = true;
            }
            if (match && (lastTime == null || pubDate(n) < lastTime)) result.add(n);
        }
        result.sort((a, b) -> Long.compare(pubDate(b), pubDate(a)));
        return result;
    }

    private static long pubDate(JsonObject news) {
        return Long.parseLong(news.get("PubDate").getAsString());
    }

    /** The list form of news: without the article text and the image gallery. */
    private static JsonArray shortForms(List<JsonObject> news, int limit) {
        JsonArray list = new JsonArray();
        for (JsonObject n : news.subList(0, Math.min(limit, news.size()))) {
            JsonObject s = n.deepCopy();
            s.remove("Content");
            s.remove("Images");
            list.add(s);
        }
        return list;
    }

    private static JsonObject newsJson(JsonArray news) {
        JsonObject o = new JsonObject();
        o.add("News", news);
        return o;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
