// Stand-in of the photo-sharing service's private API, for runs and tests: answers are computed from a JSON data file.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import static java.nio.charset.StandardCharsets.UTF_8;

/** HTTP server on 127.0.0.1 imitating the endpoints the app uses; rereads its data file whenever it changes. */
public class ServiceStandIn {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final Path data, mediaDir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Sessions exist only in this map, so stopping the server ends every login.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session token -> user pk
    private final SecureRandom random = new SecureRandom();
    private JsonObject db;
    private FileTime loadedTime;
    private final long startedSec = System.currentTimeMillis() / 1000; // items' taken_at counts back from here

    private ServiceStandIn(Path dataPath) throws IOException {
        data = dataPath.toAbsolutePath().normalize();
        mediaDir = data.getParent().resolve("media");
        db(); // fail early on a missing or broken file
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static ServiceStandIn start(String dataPath) throws IOException { return new ServiceStandIn(Paths.get(dataPath)); }

    public static ServiceStandIn start() throws IOException { return start(System.getProperty("standin.data", "stubs/standin/data.json")); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    private synchronized JsonObject db() throws IOException {
        FileTime t = Files.getLastModifiedTime(data);
        if (!t.equals(loadedTime)) {
            try {
                db = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
                loadedTime = t;
            } catch (RuntimeException e) { // half-written file: keep the previous data, retry on the next request
                if (db == null) throw new IOException("bad data file " + data, e);
            }
        }
        return db;
    }

    private void handle(HttpExchange ex) {
        try {
            new Call(ex).route();
        } catch (Exception e) {
            try { new Call(ex).send(500, fail(String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** A JSON object from key, value pairs (values: String, Number, Boolean, JsonElement or null). */
    private static JsonObject obj(Object... kv) { return obj(new JsonObject(), kv); }

    private static JsonObject obj(JsonObject o, Object... kv) { // adds the pairs to o
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject fail(String message) { return obj("status", "fail", "message", message); }

    private static String str(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

    private static boolean bool(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    private static int num(JsonObject o, String k, int dflt) { return o.has(k) ? o.get(k).getAsInt() : dflt; }

    /** The elements of array o[k] as strings or objects (empty when missing). */
    private static <T> List<T> list(JsonObject o, String k, Function<JsonElement, T> f) {
        List<T> out = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) out.add(f.apply(e));
        return out;
    }

    private static List<JsonObject> objs(JsonObject o, String k) { return list(o, k, JsonElement::getAsJsonObject); }

    private static List<String> strs(JsonObject o, String k) { return list(o, k, JsonElement::getAsString); }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return m;
    }

    /** One request, with a snapshot of the users and the session user (me). */
    private final class Call {
        final HttpExchange ex;
        final List<JsonObject> users;
        final String host;
        JsonObject me;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            users = objs(db(), "users");
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + server.getAddress().getPort();
        }

        void route() throws IOException {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) { media(path.substring(7)); return; }
            if (!path.endsWith("/")) path += "/";
            String token = cookie("sessionid");
            me = token == null ? null : user(sessions.get(token));
            if (path.equals("/")) html("<h1>Stand-in home</h1><p>" + (me == null ? "Not logged in" : "Logged in as " + str(me, "username")));
            else if (path.equals("/accounts/login/")) html("<form method=\"post\" action=\"/accounts/login/ajax/\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form>");
            else if (path.equals("/accounts/login/ajax/")) login();
            else if (!path.startsWith("/api/v1/")) send(404, fail("not_found"));
            else if (me == null) send(403, fail("login_required"));
            else {
                JsonObject r = api(path.substring(8), form(ex.getRequestURI().getRawQuery()));
                if (r == null) send(404, fail("not_found"));
                else send(200, obj(r, "status", "ok"));
            }
        }

        void login() throws IOException {
            if (!"POST".equals(ex.getRequestMethod())) { send(405, fail("method_not_allowed")); return; }
            Map<String, String> f = form(body());
            for (JsonObject u : users) {
                if (!str(u, "username").equals(f.get("username")) || !str(u, "password").equals(f.get("password"))) continue;
                String token = token(), pk = str(u, "pk");
                sessions.put(token, pk);
                for (String c : List.of("sessionid=" + token + "; HttpOnly", "ds_user_id=" + pk, "csrftoken=" + token()))
                    ex.getResponseHeaders().add("Set-Cookie", c + "; Path=/");
                send(200, obj("authenticated", true, "userId", pk, "status", "ok"));
                return;
            }
            send(200, obj("authenticated", false, "status", "ok"));
        }

        /** Answers an /api/v1/ path (given without that prefix); null means 404. */
        JsonObject api(String p, Map<String, String> q) throws IOException {
            String[] s = p.split("/");
            JsonArray out = new JsonArray();
            if (p.equals("accounts/current_user/")) return obj("user", userJson(me));
            if (p.matches("users/[^/]+/info/")) return user(s[1]) == null ? null : obj("user", userJson(user(s[1])));
            if (p.matches("feed/user/[^/]+/story/")) return user(s[2]) == null ? null : obj("reel", reelFor(s[2]));
            if (p.equals("feed/reels_tray/")) {
                for (String pk : strs(me, "following")) add(out, reelFor(pk));
                return obj("tray", out);
            }
            if (p.equals("feed/reels_media/")) { // user_ids: a JSON array string such as ["1002","highlight:17"]
                q.putAll(form(body()));
                JsonObject reels = new JsonObject();
                if (q.getOrDefault("user_ids", "").startsWith("["))
                    for (JsonElement id : JsonParser.parseString(q.get("user_ids")).getAsJsonArray()) {
                        JsonObject reel = reelFor(id.getAsString());
                        if (reel != null) reels.add(id.getAsString(), reel);
                    }
                return obj("reels", reels);
            }
            if (p.matches("highlights/[^/]+/highlights_tray/")) {
                JsonObject u = user(s[1]);
                if (u == null) return null;
                if (visible(u)) for (JsonObject h : objs(u, "highlights")) {
                    List<JsonObject> items = objs(h, "items");
                    String cover = items.isEmpty() ? mediaUrl(str(u, "profile_pic")) : imageUrl(u, items.get(0));
                    out.add(obj("id", "highlight:" + str(h, "id"), "title", str(h, "title"), "media_count", items.size(),
                            "cover_media", obj("cropped_image_version", obj("url", cover)), "user", smallUser(u)));
                }
                return obj("tray", out);
            }
            boolean flat = p.equals("fbsearch/topsearch_flat/");
            if (flat || p.equals("users/search/")) {
                String needle = q.getOrDefault(flat ? "query" : "q", "").toLowerCase(Locale.ROOT);
                int max = q.getOrDefault("count", "").matches("\\d{1,9}") ? Integer.parseInt(q.get("count")) : 50;
                for (JsonObject u : users)
                    if (out.size() < max && !u.equals(me) && (str(u, "username").toLowerCase(Locale.ROOT).contains(needle)
                            || str(u, "full_name").toLowerCase(Locale.ROOT).contains(needle)))
                        out.add(flat ? obj("position", out.size(), "user", searchUser(u)) : searchUser(u));
                return obj(flat ? "list" : "users", out);
            }
            if (p.equals("fbsearch/suggested_searches/")) {
                for (JsonObject u : users) if (!u.equals(me) && !follows(me, u)) out.add(obj("user", searchUser(u)));
                return obj("suggested", out);
            }
            if (p.equals("fbsearch/recent_searches/")) {
                for (String pk : strs(me, "recent_searches")) if (user(pk) != null) out.add(obj("user", searchUser(user(pk))));
                return obj("recent", out);
            }
            return null;
        }

        /** The story reel of a user pk or of a "highlight:<id>"; null when unknown, hidden from me, or empty. */
        JsonObject reelFor(String id) {
            for (JsonObject u : users) {
                if (!visible(u)) continue;
                if (str(u, "pk").equals(id) && !objs(u, "stories").isEmpty()) return reel(u, id, objs(u, "stories"), null);
                for (JsonObject h : objs(u, "highlights"))
                    if (id.equals("highlight:" + str(h, "id")) && !objs(h, "items").isEmpty()) return reel(u, id, objs(h, "items"), str(h, "title"));
            }
            return null;
        }

        JsonObject reel(JsonObject u, String id, List<JsonObject> items, String title) {
            JsonArray list = new JsonArray();
            for (JsonObject it : items) list.add(item(u, it));
            JsonObject r = obj("id", id, "user", smallUser(u), "items", list, "media_count", list.size());
            return title == null ? r : obj(r, "title", title);
        }

        JsonObject item(JsonObject u, JsonObject it) {
            String pk = str(it, "pk");
            int type = num(it, "media_type", 1), w = num(it, "width", 8), h = num(it, "height", 8);
            // taken_at is derived, not stored: it is the server start less age_minutes times 60,
            // so age_minutes 5 gives 300 seconds before startedSec.
            JsonObject o = obj("pk", pk, "id", pk + "_" + str(u, "pk"),
                    "taken_at", startedSec - num(it, "age_minutes", 0) * 60L, "media_type", type,
                    "image_versions2", obj("candidates", version(imageUrl(u, it), w, h)),
                    "user", obj("pk", str(u, "pk"), "username", str(u, "username")));
            if (type == 2) {
                o.add("video_versions", version(mediaUrl(str(it, "media")), w, h));
                if (it.has("dash_manifest")) // "{media}" in the manifest becomes this server's media url
                    obj(o, "is_dash_eligible", 1, "video_dash_manifest", str(it, "dash_manifest").replace("{media}", mediaUrl("")));
            }
            return o;
        }

        JsonArray add(JsonArray a, JsonObject o) {
            if (o != null) a.add(o);
            return a;
        }

        JsonArray version(String url, int w, int h) { return add(new JsonArray(), obj("url", url, "width", w, "height", h)); }

        /** An item's picture: the image itself, or a video's "thumbnail" (else the owner's profile picture). */
        String imageUrl(JsonObject u, JsonObject it) {
            if (num(it, "media_type", 1) != 2) return mediaUrl(str(it, "media"));
            return mediaUrl(it.has("thumbnail") ? str(it, "thumbnail") : str(u, "profile_pic"));
        }

        String mediaUrl(String file) { return "http://" + host + "/media/" + file; }

        JsonObject smallUser(JsonObject u) {
            return obj("pk", str(u, "pk"), "username", str(u, "username"), "full_name", str(u, "full_name"),
                    "profile_pic_url", mediaUrl(str(u, "profile_pic")), "is_private", bool(u, "is_private"));
        }

        JsonObject searchUser(JsonObject u) {
            return obj(smallUser(u), "friendship_status", obj("following", follows(me, u), "is_private", bool(u, "is_private")));
        }

        JsonObject userJson(JsonObject u) {
            int media = objs(u, "stories").size(), followers = 0;
            for (JsonObject h : objs(u, "highlights")) media += objs(h, "items").size();
            for (JsonObject other : users) if (follows(other, u)) followers++;
            JsonObject o = searchUser(u);
            obj(o, "hd_profile_pic_url_info", obj("url", mediaUrl(str(u, "profile_pic"))), "media_count", media,
                    "follower_count", followers, "following_count", strs(u, "following").size());
            return o;
        }

        JsonObject user(String pk) {
            for (JsonObject u : users) if (str(u, "pk").equals(pk)) return u;
            return null;
        }

        boolean follows(JsonObject a, JsonObject b) { return strs(a, "following").contains(str(b, "pk")); }

        boolean visible(JsonObject u) { return !bool(u, "is_private") || u.equals(me) || follows(me, u); }

        void media(String name) throws IOException {
            Path f = mediaDir.resolve(name).normalize();
            if (!mediaDir.equals(f.getParent()) || !Files.isRegularFile(f)) { send(404, fail("not_found")); return; } // no escape
            String type = name.endsWith(".mp4") ? "video/mp4" : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
            bytes(200, type, Files.readAllBytes(f));
        }

        String cookie(String name) {
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : header.split(";"))
                    if (c.trim().startsWith(name + "=")) return c.trim().substring(name.length() + 1);
            return null;
        }

        String token() {
            byte[] b = new byte[16];
            random.nextBytes(b);
            return HexFormat.of().formatHex(b);
        }

        String body() throws IOException { return new String(ex.getRequestBody().readAllBytes(), UTF_8); }

        void html(String body) throws IOException { bytes(200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(UTF_8)); }

        void send(int code, JsonObject o) throws IOException { bytes(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8)); }

        void bytes(int code, String type, byte[] b) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        }
    }
}
