/*
 * Stand-in for the app's server (ShareUrlConstants.SERVER, api.sharehost.example), which cannot be
 * had here. It is not that server: a small replacement, run with the JDK alone, that answers the
 * endpoints the app calls from a data folder (data.json plus the image and video files in media/),
 * computing each answer from the request and that data.
 *
 *   java stubs/server/StandInServer.java DATA_DIR PORT     (PORT 0 = a free port; prints the port)
 *
 * data.json: latestVersion, minVersion, clientParse; users [{id, username, fullName, avatar (file),
 * bio, followers, following, private}]; posts [{id, code (shortcode), owner (username), date
 * (seconds), likes, caption, media [{image (file), video (file, for a video)}]}]. Picture sizes are
 * read from the image files. stubs/server/data is a sample.
 *
 * Tests start it in-process with stubs.StandInServer.start(dataDir, 0) and read what the stat
 * endpoints received from StandInServer.RECEIVED. Package "stubs"; the file sits in stubs/server,
 * which the build adds as a test source root.
 *
 * Endpoints (answers are JSON; media URLs point back at this server, by the request's Host header):
 *   /popular                        posts of public users, most likes first, at most 10
 *   /user?username=&userId=&cursor= a user by userId (when not 0) or username, and a page of 3 posts,
 *                                   newest first; cursor = index of the page's first post ("" = 0);
 *                                   private user: no posts; unknown user: 404 {"error"}
 *   /tag?tag=                       public posts whose caption holds #tag, newest first
 *   /media?app=plus&link=...        the post whose shortcode is in the link, or {"message"} why not
 *   /defaults?appVersion=           latest version, client-parse flag, importantUpdate when
 *                                   appVersion is below minVersion
 *   /repost?videoUrl=&watermark=    {"url"} at which it serves the video. It burns NO watermark:
 *                                   /prepared/NAME serves the same file unchanged.
 *   /register /activePrefs /purchaseFound /purchaseNotFound /videoFailed
 *                                   stats: recorded in RECEIVED as "PATH?QUERY BODY", answer {"status":"ok"}
 *   /files/NAME                     the files in DATA_DIR/media
 *   /trends/ /trends/COUNTRY/       a trend page (the app's trends site, setting elvaren.trends): the
 *                                   world's or a country's trend names from DATA_DIR/trends.json
 *                                   ({"world": [...], "united-states": [...]}) as the items of one
 *                                   HTML <ol>; a country not listed: 404
 *   /v1/campaign                    the promotion campaign server (ShareUrlConstants.CAMPAIGN).
 *                                   POST form userId, mediaId, purchaseToken, productId: recorded in
 *                                   RECEIVED; {"success": true} and the user's campaign registered
 *                                   when mediaId is a post of that user and the token was not used
 *                                   before, else {"success": false}. GET ?userId=: {"message":
 *                                   {mediaId, beforeStart, time, views, viewsLeft}} for the user's
 *                                   last campaign (starts at once: beforeStart 0; time = its start
 *                                   in seconds; nothing here shows it: views 0, viewsLeft
 *                                   CAMPAIGN_VIEWS), or {"message": "..."} when there is none
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    private static final int PAGE_SIZE = 3;
    private static final int POPULAR_SIZE = 10;
    private static final List<String> STATS = Arrays.asList("/register", "/activePrefs", "/purchaseFound", "/purchaseNotFound", "/videoFailed");
    private static final Pattern SHORTCODE = Pattern.compile("instagram\\.com/(?:[A-Za-z0-9_.]+/)?(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)");
    private static final Pattern TAG = Pattern.compile("#(\\w+)");

    private static final int CAMPAIGN_VIEWS = 1000;
    private static final Map<Long, Map<String, Object>> CAMPAIGNS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Set<String> CAMPAIGN_TOKENS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static HttpServer server;
    private static File mediaDir;
    private static Map<String, Object> data;

    public static void main(String[] args) throws IOException {
        System.out.println(start(new File(args[0]), Integer.parseInt(args[1])));
    }

    /**
     * Listens on 127.0.0.1:port (0 = a free port) and returns the port.
     */
    public static synchronized int start(File dataDir, int port) throws IOException {
        data = map(new Json(new String(Files.readAllBytes(new File(dataDir, "data.json").toPath()), StandardCharsets.UTF_8)).value());
        mediaDir = new File(dataDir, "media");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        // Daemon workers: after stop() nothing of the server keeps the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
            if (path.startsWith("/files/") || path.startsWith("/prepared/")) {
                serveFile(ex, path.substring(path.indexOf('/', 1) + 1));
            } else if (STATS.contains(path)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                RECEIVED.add(path + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "") + (body.isEmpty() ? "" : " " + body));
                send(ex, 200, obj("status", "ok"));
            } else if (path.equals("/popular")) {
                List<Map<String, Object>> posts = publicPosts();
                posts.sort(Comparator.comparingLong((Map<String, Object> p) -> num(p.get("likes"))).reversed());
                send(ex, 200, obj("posts", postsJson(posts.subList(0, Math.min(POPULAR_SIZE, posts.size())), base)));
            } else if (path.equals("/user")) {
                user(ex, q, base);
            } else if (path.equals("/tag")) {
                String tag = q.getOrDefault("tag", "").replace("#", "").toLowerCase();
                List<Map<String, Object>> posts = new ArrayList<>();
                for (Map<String, Object> p : publicPosts()) {
                    if (tags((String) p.get("caption")).contains(tag)) posts.add(p);
                }
                posts.sort(newestFirst());
                send(ex, 200, obj("tag", tag, "posts", postsJson(posts, base)));
            } else if (path.startsWith("/trends/")) {
                trends(ex, path.substring("/trends/".length()).replace("/", ""));
            } else if (path.equals("/media")) {
                media(ex, q, base);
            } else if (path.equals("/defaults")) {
                long appVersion = q.containsKey("appVersion") ? Long.parseLong(q.get("appVersion")) : 0;
                send(ex, 200, obj("latestVersion", data.get("latestVersion"), "clientParse", data.get("clientParse"),
                        "importantUpdate", appVersion < num(data.get("minVersion"))));
            } else if (path.equals("/repost")) {
                String videoUrl = q.getOrDefault("videoUrl", "");
                String name = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
                if (!videoUrl.startsWith(base + "/files/") || !isVideo(name)) {
                    send(ex, 404, obj("error", "not a video this server serves: " + videoUrl));
                } else {
                    send(ex, 200, obj("url", base + "/prepared/" + name + "?watermark=" + URLEncoder.encode(q.getOrDefault("watermark", ""), StandardCharsets.UTF_8)));
                }
            } else if (path.equals("/v1/campaign")) {
                campaign(ex, q);
            } else {
                send(ex, 404, obj("error", "no such endpoint: " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 400, obj("error", String.valueOf(e)));
        }
    }

    private static void user(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        long userId = q.containsKey("userId") ? Long.parseLong(q.get("userId")) : 0;
        String username = q.getOrDefault("username", "").replace("@", "").toLowerCase();
        Map<String, Object> user = null;
        for (Object o : list(data.get("users"))) {
            Map<String, Object> u = map(o);
            if (userId != 0 ? num(u.get("id")) == userId : u.get("username").equals(username)) user = u;
        }
        if (user == null) {
            send(ex, 404, obj("error", "user not found: " + (userId != 0 ? String.valueOf(userId) : username)));
            return;
        }
        List<Map<String, Object>> posts = postsOf(user);
        posts.sort(newestFirst());
        boolean isPrivate = Boolean.TRUE.equals(user.get("private"));
        String cursor = q.getOrDefault("cursor", "");
        int from = isPrivate ? posts.size() : Math.min(cursor.isEmpty() ? 0 : Integer.parseInt(cursor), posts.size());
        int to = Math.min(from + PAGE_SIZE, posts.size());
        Map<String, Object> userJson = obj("id", user.get("id"), "username", user.get("username"), "fullName", user.get("fullName"),
                "avatar", base + "/files/" + user.get("avatar"), "bio", user.get("bio"), "isPrivate", isPrivate,
                "postCount", posts.size(), "followerCount", user.get("followers"), "followingCount", user.get("following"));
        send(ex, 200, obj("user", userJson, "posts", postsJson(posts.subList(from, to), base),
                "nextCursor", to < posts.size() ? String.valueOf(to) : "", "moreAvailable", to < posts.size()));
    }

    private static void media(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        Matcher m = SHORTCODE.matcher(q.getOrDefault("link", ""));
        if (!m.find()) {
            send(ex, 200, obj("message", "This is not a link to a post."));
            return;
        }
        for (Object o : list(data.get("posts"))) {
            Map<String, Object> p = map(o);
            if (p.get("code").equals(m.group(1))) {
                if (Boolean.TRUE.equals(owner(p).get("private"))) {
                    send(ex, 200, obj("message", "This post is from a private account."));
                } else {
                    send(ex, 200, obj("post", postJson(p, base)));
                }
                return;
            }
        }
        send(ex, 200, obj("message", "No post found for this link. It may have been deleted."));
    }

    private static void trends(HttpExchange ex, String country) throws IOException {
        File file = new File(mediaDir.getParentFile(), "trends.json");
        Object names = map(new Json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).value())
                .get(country.isEmpty() ? "world" : country);
        if (names == null) {
            send(ex, 404, obj("error", "no trends for " + country));
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><ol>");
        for (Object name : list(names)) {
            page.append("<li>").append(((String) name).replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
        }
        byte[] bytes = page.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void campaign(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            Map<String, Object> campaign = CAMPAIGNS.get(Long.parseLong(q.getOrDefault("userId", "0")));
            send(ex, 200, obj("message", campaign != null ? campaign : "No campaign for this user."));
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        RECEIVED.add(ex.getRequestURI().getPath() + " " + body);
        Map<String, String> form = query(body);
        long userId = Long.parseLong(form.getOrDefault("userId", "0"));
        String mediaId = form.getOrDefault("mediaId", ""), token = form.getOrDefault("purchaseToken", "");
        boolean ok = false;
        for (Object o : list(data.get("posts"))) {
            Map<String, Object> owner = owner(map(o));
            if (mediaId.equals(map(o).get("id") + "_" + owner.get("id")) && num(owner.get("id")) == userId) {
                ok = !token.isEmpty() && CAMPAIGN_TOKENS.add(token);
            }
        }
        if (ok) {
            CAMPAIGNS.put(userId, obj("mediaId", mediaId, "beforeStart", 0.0, "time", System.currentTimeMillis() / 1000, "views", 0, "viewsLeft", CAMPAIGN_VIEWS));
        }
        send(ex, 200, obj("success", ok));
    }

    // --- data ---

    private static List<Map<String, Object>> publicPosts() {
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Object o : list(data.get("posts"))) {
            if (!Boolean.TRUE.equals(owner(map(o)).get("private"))) posts.add(map(o));
        }
        return posts;
    }

    private static List<Map<String, Object>> postsOf(Map<String, Object> user) {
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Object o : list(data.get("posts"))) {
            if (map(o).get("owner").equals(user.get("username"))) posts.add(map(o));
        }
        return posts;
    }

    private static Map<String, Object> owner(Map<String, Object> post) {
        for (Object o : list(data.get("users"))) {
            if (map(o).get("username").equals(post.get("owner"))) return map(o);
        }
        throw new IllegalStateException("post " + post.get("code") + " has no owner in data.json");
    }

    private static Comparator<Map<String, Object>> newestFirst() {
        return Comparator.comparingLong((Map<String, Object> p) -> num(p.get("date"))).reversed();
    }

    private static List<String> tags(String caption) {
        List<String> tags = new ArrayList<>();
        Matcher m = TAG.matcher(caption == null ? "" : caption);
        while (m.find()) tags.add(m.group(1).toLowerCase());
        return tags;
    }

    private static List<Object> postsJson(List<Map<String, Object>> posts, String base) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : posts) out.add(postJson(p, base));
        return out;
    }

    private static Map<String, Object> postJson(Map<String, Object> p, String base) {
        Map<String, Object> owner = owner(p);
        List<Object> media = new ArrayList<>();
        for (Object o : list(p.get("media"))) {
            Map<String, Object> m = map(o);
            Map<String, Object> item = obj("imageUrl", base + "/files/" + m.get("image"), "isVideo", m.containsKey("video"));
            if (m.containsKey("video")) item.put("videoUrl", base + "/files/" + m.get("video"));
            try {
                BufferedImage image = ImageIO.read(new File(mediaDir, (String) m.get("image")));
                item.put("width", image.getWidth());
                item.put("height", image.getHeight());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + m.get("image"), e);
            }
            media.add(item);
        }
        return obj("id", p.get("id") + "_" + owner.get("id"), "code", p.get("code"),
                "url", "https://www.instagram.com/p/" + p.get("code") + "/", "username", owner.get("username"),
                "fullName", owner.get("fullName"), "avatar", base + "/files/" + owner.get("avatar"),
                "caption", p.get("caption"), "date", p.get("date"), "likes", p.get("likes"), "media", media);
    }

    // --- HTTP ---

    private static boolean isVideo(String name) {
        return name.endsWith(".mp4") && new File(mediaDir, name).isFile();
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File(mediaDir, name);
        if (name.contains("/") || !file.isFile()) {
            send(ex, 404, obj("error", "no such file: " + name));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static long num(Object o) {
        return ((Number) o).longValue();
    }

    /**
     * Just enough JSON: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double.
     */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object v : (List<?>) o) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(v));
                }
                return b.append(']').toString();
            }
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            return String.valueOf(o);
        }
    }
}
