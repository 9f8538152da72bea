/*
 * Stand-in server for the outside hosts the app calls, none of which can be reached here. One
 * JDK HttpServer (127.0.0.1:80) and HttpsServer (127.0.0.1:443) answer every name, told apart by
 * the Host header, from the small catalogue in stubs/data; each answer is computed from the
 * request (ids looked up, keywords and filters applied, pages cut):
 *   www.baofeng.com     /po/v10/config/channelhome           HomePage banners and 热门精选
 *   api.52vmy.cn        /api/query/bilibili/upd              HomePage 今日更新动漫
 *   v.baidu.com         /commonapi/{movie,tvplay,comic,tvshow}2level/   CategoryPage default lists
 *   api.icofun.cn       /API/qimao_duanju.php                DramaApi: name&page (pages wrap), id, video_id&quality
 *   api.dandanplay.net  /api/v2/search/episodes, /api/v2/comment/{id}   DanmakuCore, LocalProxyServer
 *   api.bilibili.com    /x/player/playurl                    TvBoxPlayerManager (proxy://…do=bili)
 *   updates.example     /release/update.json                 UpdateVersionChecker; -Dstubs.update.version sets the version
 *   rules-host.example  /source-rules/raw/master/tv          SourceRulesUpdater
 *   127.0.0.1           /tvbox/config.json (and /)           a TVBox config: a type 1 JSON and a type 0 XML site
 *                       /cms/json/api.php, /cms/xml/api.php  video-CMS API (ac=list|detail, t, pg, ids, wd, h)
 *                       /jar/spider.jar                      a spider jar holding no spiders
 *                       /cover/<name>.png                    plain one-colour placeholder covers
 *                       /media/<name>.m3u8 (+ segments), /media/<name>.mp4   media (bytes nothing decodes)
 * The names reach it through -Djdk.net.hosts.file=stubs/hosts; https uses the keystore the build
 * makes with keytool (stubs-keystore.p12 in the build dir), which the test JVM also trusts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The catalogue lists and class map are filled only in the constructor and only read afterwards,
 * while handle() runs on pooled threads of both servers at once; each answer is rebuilt from them
 * per request, so nothing a request does carries over to the next one.
 */
public final class StandInServer {

    private static final String LOCAL = "http://127.0.0.1";
    /**
     * Default row count for the v.baidu.com lists (rn overrides it) and the fixed page size of the
     * CMS API in both JSON and XML; the drama search pages by 10 instead.
     */
    private static final int PAGE = 20;
    private static final String[] CHANNELS = {"movie", "tvplay", "comic", "tvshow"};
    /**
     * Quality codes best first, paired by index with BILI_DESC; biliPlayUrl serves the first code
     * not above the one asked for, so the order must stay descending.
     */
    private static final int[] BILI_QN = {80, 64, 32, 16};
    private static final String[] BILI_DESC = {"高清 1080P", "高清 720P", "清晰 480P", "流畅 360P"};

    private final Path dir;
    private final JSONObject catalogue;
    private final List<JSONObject> videos = new ArrayList<>();
    private final List<JSONObject> dramas = new ArrayList<>();
    /**
     * Keyed by type_id; top(), baofeng() and cms() dereference the lookup, so every video's
     * type_id and every top class 1 to 4 must appear among the catalogue's classes.
     */
    private final Map<Integer, JSONObject> classes = new HashMap<>();

    /**
     * catalogue.json must hold the videos, dramas and classes arrays: optJSONArray gives null for
     * a missing one and length() then throws, so startOnce fails with IllegalStateException.
     */
    private StandInServer(Path dir) throws Exception {
        this.dir = dir;
        catalogue = new JSONObject(read("catalogue.json"));
        JSONArray v = catalogue.optJSONArray("videos"), d = catalogue.optJSONArray("dramas"), c = catalogue.optJSONArray("classes");
        for (int i = 0; i < v.length(); i++) videos.add(v.optJSONObject(i));
        for (int i = 0; i < d.length(); i++) dramas.add(d.optJSONObject(i));
        for (int i = 0; i < c.length(); i++) classes.put(c.optJSONObject(i).optInt("type_id"), c.optJSONObject(i));
    }

    /** Starts the server once per JVM (a system property marks it, as test sandboxes reload this class). */
    public static synchronized void startOnce() {
        // System properties are shared by the whole JVM, so a second copy of this class loaded by
        // a sandbox still sees the mark and does not try to bind ports 80 and 443 again.
        if (System.getProperty("stubs.server.running") != null) return;
        try {
            start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        // The mark is set only after start() returned, so after a failure a later call tries
        // again.
        System.setProperty("stubs.server.running", "true");
    }

    private static void start() throws Exception {
        // A relative data path resolves against the working directory of the JVM.
        StandInServer s = new StandInServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
        // Falls back to the JVM's trust store settings because the test JVM trusts the same
        // keystore the server presents.
        String store = System.getProperty("stubs.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stubs-keystore.p12"));
        char[] pass = System.getProperty("stubs.keystore.password", System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
        // The JDK's own TLS. Its tables are set up once per JVM from the first security provider
        // that offers "EC" parameters, which must be the JDK's: a provider a test sandbox puts
        // first (Robolectric's Conscrypt) rejects some curves and leaves the JDK's TLS broken.
        List<Provider> before = new ArrayList<>();
        // Every provider ahead of SUN is taken out and remembered in order; if no provider is
        // named SUN, all of them are removed here and restored below.
        for (Provider p : Security.getProviders()) {
            if (p.getName().equals("SUN")) break;
            before.add(p);
            Security.removeProvider(p.getName());
        }
        try {
            // Creating an engine forces the JSSE tables to be built now, while SUN leads the list;
            // by the time real connections arrive they already exist.
            SSLContext tables = SSLContext.getInstance("TLS", "SunJSSE");
            tables.init(null, null, null);
            tables.createSSLEngine();
        } finally {
            // Inserting the i-th remembered provider at position i + 1 restores the old order: two
            // removed providers go back to positions 1 and 2, ahead of SUN again.
            for (int i = 0; i < before.size(); i++) Security.insertProviderAt(before.get(i), i + 1);
        }
        // Naming SUN and SunJSSE here keeps a provider put back in front from serving the keystore
        // or key managers.
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Plain HTTP and HTTPS share one handler and one catalogue; each server gets its own
        // cached pool of daemon threads, so neither keeps the JVM running by itself.
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", s::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("stand-in server on 127.0.0.1:80 and :443 (data " + System.getProperty("stubs.data", "stubs/data") + ")");
        // Joining the current thread blocks for good, which keeps main alive while only daemon
        // server threads do the work.
        Thread.currentThread().join();
    }

    /**
     * A route that returns null instead of a Reply becomes a 404 in handle().
     */
    private record Reply(int code, String type, byte[] body) {
        static Reply json(Object o) {
            return text("application/json; charset=utf-8", o.toString());
        }

        static Reply text(String type, String s) {
            return new Reply(200, type, s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // The port is cut off, so "api.bilibili.com:443" routes as "api.bilibili.com"; a
            // request without Host yields the text "null", which matches no host and gets a 404.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            // Each pair splits at its first '=' and both sides are URL-decoded: "a=1&b&=x" gives a
            // to "1" and b to "", drops the empty key, and a repeated key keeps its last value.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) q.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
            }
            reply = route(host, ex.getRequestURI().getPath(), q);
        } catch (Throwable e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        byte[] body = reply.body();
        int code = reply.code();
        // Byte ranges, as downloaders resume with them.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        // Only one "bytes=from-to" range on a 200 is honoured; a start at or past the end sends
        // the whole body as 200. For a 100-byte body, "bytes=90-" gives bytes 90 to 99, "bytes
        // 90-99/100" and 10 bytes with 206, and "bytes=10-500" is clamped to end at 99.
        if (code == 200 && range.matches() && Integer.parseInt(range.group(1)) < body.length) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, from, to + 1);
            code = 206;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // HEAD sets Content-Length itself because passing -1 below tells the JDK server that no
        // body follows.
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        // An empty body also passes -1, since 0 would make the JDK server send a chunked body.
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Unknown hosts and unknown paths on a known host both return null, which handle() turns into
     * 404.
     */
    private Reply route(String host, String path, Map<String, String> q) throws Exception {
        Matcher m;
        switch (host) {
            case "www.baofeng.com":
                return path.startsWith("/po/v10/config/channelhome") ? Reply.json(baofeng(q)) : null;
            case "api.52vmy.cn":
                return path.equals("/api/query/bilibili/upd") ? Reply.json(bangumi(q)) : null;
            case "v.baidu.com":
                m = Pattern.compile("/commonapi/(movie|tvplay|comic|tvshow)2level/?").matcher(path);
                // The channel's position plus one is its top class: movie 1, tvplay 2, comic 3,
                // tvshow 4, as top() numbers them.
                return m.matches() ? Reply.json(baidu(Arrays.asList(CHANNELS).indexOf(m.group(1)) + 1, q)) : null;
            case "api.icofun.cn":
                return path.equals("/API/qimao_duanju.php") ? Reply.json(qimao(q)) : null;
            case "api.dandanplay.net":
                if (path.equals("/api/v2/search/episodes")) return Reply.json(dandanSearch(q));
                m = Pattern.compile("/api/v2/comment/(\\d+)").matcher(path);
                return m.matches() ? Reply.json(dandanComments(Long.parseLong(m.group(1)))) : null;
            case "api.bilibili.com":
                return path.equals("/x/player/playurl") ? Reply.json(biliPlayUrl(q)) : null;
            case "updates.example":
                if (path.equals("/release/update.json")) return Reply.json(update());
                // Any apk name under /release/ is served, so the link update() builds for whatever
                // version is set resolves here.
                return path.matches("/release/[\\w.-]+\\.apk") ? new Reply(200, "application/vnd.android.package-archive", media(path, 4096)) : null;
            case "rules-host.example":
                return path.equals("/source-rules/raw/master/tv") ? Reply.text("text/plain; charset=utf-8", read("source_rules.json")) : null;
            case "127.0.0.1":
            case "localhost":
                return local(path, q);
            default:
                return null;
        }
    }

    private Reply local(String path, Map<String, String> q) throws Exception {
        Matcher m;
        if (path.equals("/") || path.equals("/tvbox/config.json")) return Reply.text("application/json; charset=utf-8", read("tvbox.json"));
        if (path.equals("/cms/json/api.php")) return Reply.json(cms(q));
        if (path.equals("/cms/xml/api.php")) return Reply.text("text/xml; charset=utf-8", xml(cms(q)));
        // A jar that holds only a manifest, built afresh for each request.
        if (path.equals("/jar/spider.jar")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Manifest mf = new Manifest();
            mf.getMainAttributes().putValue("Manifest-Version", "1.0");
            new JarOutputStream(out, mf).close();
            return new Reply(200, "application/java-archive", out.toByteArray());
        }
        if ((m = Pattern.compile("/cover/([\\w.-]+)\\.png").matcher(path)).matches()) {
            BufferedImage img = new BufferedImage(270, 380, BufferedImage.TYPE_INT_RGB);
            // The low 16 bits of the name's hash pick the hue, so one name always gets the same
            // colour and different names usually differ.
            int rgb = Color.HSBtoRGB((m.group(1).hashCode() & 0xffff) / 65535f, 0.45f, 0.75f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
        if ((m = Pattern.compile("/media/([\\w.-]+)\\.m3u8").matcher(path)).matches()) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) sb.append("#EXTINF:10.0,\n").append(m.group(1)).append("/seg").append(i).append(".ts\n");
            return Reply.text("application/vnd.apple.mpegurl", sb.append("#EXT-X-ENDLIST\n").toString());
        }
        if (path.matches("/media/[\\w.-]+/seg\\d+\\.ts")) {
            // Twenty 188-byte packets; only each packet's first four bytes are set and the rest
            // stay zero.
            byte[] ts = new byte[188 * 20];
            // MPEG-TS null packets: sync byte, PID 0x1FFF
            for (int i = 0; i < ts.length; i += 188) {
                ts[i] = 0x47;
                ts[i + 1] = 0x1F;
                ts[i + 2] = (byte) 0xFF;
                ts[i + 3] = 0x10;
            }
            return new Reply(200, "video/mp2t", ts);
        }
        if (path.matches("/media/[\\w.-]+\\.mp4")) return new Reply(200, "video/mp4", media(path, 64 * 1024));
        return null;
    }

    // ---------- catalogue helpers ----------

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Null throws inside the try and falls back to the default like non-numeric text; surrounding
     * spaces are trimmed first.
     */
    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static boolean has(String s) {
        return s != null && !s.isEmpty();
    }

    /** The top class (电影 1, 电视剧 2, 动漫 3, 综艺 4) a video belongs to. */
    private int top(JSONObject v) {
        JSONObject c = classes.get(v.optInt("type_id"));
        // A type_pid of 0 marks a top class; otherwise the parent is taken, so classes nest only
        // one level deep.
        return c.optInt("type_pid") == 0 ? c.optInt("type_id") : c.optInt("type_pid");
    }

    private static String cover(Object id) {
        return LOCAL + "/cover/" + id + ".png";
    }

    /**
     * A single-episode video has one entry named 正片; the others are numbered from 第1集.
     */
    private static String episodeName(JSONObject v, int n) {
        return v.optInt("episodes") == 1 ? "正片" : "第" + n + "集";
    }

    private static String vodTime(JSONObject v) {
        // The update time is now minus the video's "updated" days, so it moves with the clock.
        return LocalDateTime.now().minusDays(v.optInt("updated")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private JSONObject video(int id) {
        for (JSONObject v : videos) if (v.optInt("id") == id) return v;
        return null;
    }

    private List<JSONObject> select(List<JSONObject> from, Predicate<JSONObject> keep, Comparator<JSONObject> order) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : from) if (keep.test(o)) out.add(o);
        // List.sort is stable, so entries that compare equal keep their catalogue order.
        out.sort(order);
        return out;
    }

    /**
     * Pages are 1-based and pg of 0 or less gives the first page: pg 3 with size 20 returns items
     * 40 to 59, fewer at the end, or an empty list past it. The result is a subList view of all.
     */
    private static <T> List<T> page(List<T> all, int pg, int size) {
        int from = Math.max(0, (pg - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }

    /** A fixed-size body that names what was asked for (nothing decodes it here). */
    private static byte[] media(String path, int size) {
        byte[] body = new byte[size];
        byte[] name = ("stand-in media " + path + "\n").getBytes(StandardCharsets.UTF_8);
        // The name bytes repeat cyclically until the body reaches the size asked for.
        for (int i = 0; i < size; i++) body[i] = name[i % name.length];
        return body;
    }

    // ---------- www.baofeng.com ----------

    private JSONObject baofeng(Map<String, String> q) throws Exception {
        // A channel home lists its blocks whole, so pg=1 holds the whole catalogue.
        List<JSONObject> hot = select(videos, v -> true, Comparator.comparingInt(v -> -v.optInt("hot")));
        JSONArray blocks = new JSONArray();
        for (int t = 1; t <= 4; t++) {
            JSONArray contents = new JSONArray();
            for (JSONObject v : hot) {
                if (top(v) != t) continue;
                // aword is the text of content up to its first full-width comma or full stop.
                contents.put(new JSONObject().put("name", v.optString("name"))
                        .put("aword", v.optString("content").split("[，。]")[0]).put("actor", v.optString("actor"))
                        .put("category", v.optString("genres")).put("update", v.optString("remarks"))
                        .put("score", v.optString("score")).put("poster", cover(v.opt("id"))).put("still", cover(v.opt("id"))));
            }
            // A top class without videos gets no block at all rather than an empty one.
            if (contents.length() > 0) blocks.put(new JSONObject().put("title", "热门" + classes.get(t).optString("type_name")).put("contents", contents));
        }
        return new JSONObject().put("status", 1).put("nav_id", q.getOrDefault("nav_id", "")).put("blocks", blocks);
    }

    // ---------- api.52vmy.cn: the last week's anime updates, by weekday ----------

    private JSONObject bangumi(Map<String, String> q) throws Exception {
        // type=4 keeps videos whose area is 国产; any other type keeps all others.
        boolean domestic = "4".equals(q.get("type"));
        JSONArray days = new JSONArray();
        // Seven days, oldest first and today last; a video belongs to a day when its weekday
        // matches the ISO day number, Monday 1 to Sunday 7.
        for (int back = 6; back >= 0; back--) {
            LocalDate date = LocalDate.now().minusDays(back);
            JSONArray text = new JSONArray();
            for (JSONObject v : videos) {
                if (top(v) != 3 || "国产".equals(v.optString("area")) != domestic || v.optInt("weekday") != date.getDayOfWeek().getValue()) continue;
                text.put(new JSONObject().put("title", v.optString("name")).put("cover", cover(v.opt("id")))
                        .put("ep_cover", cover(v.opt("id") + "-ep" + v.optInt("episodes")))
                        .put("link", "https://www.bilibili.com/bangumi/play/ss" + v.opt("id"))
                        .put("pub_index", "第" + v.optInt("episodes") + "话").put("pub_time", v.optString("pub_time")));
            }
            // Month and day are unpadded, such as 3-7, and days with no matching video are left
            // out.
            if (text.length() > 0) days.put(new JSONObject().put("date_time", date.getMonthValue() + "-" + date.getDayOfMonth()).put("text", text));
        }
        return new JSONObject().put("code", 200).put("msg", "获取成功").put("data", days);
    }

    // ---------- v.baidu.com commonapi: channel lists with type/area/year filters, order, pages ----------

    private JSONObject baidu(int top, Map<String, String> q) throws Exception {
        String type = q.get("type"), area = q.get("area"), start = q.get("start"), order = q.getOrDefault("order", "hot");
        // rating sorts by score, highest first; pubtime by updated days ascending, newest first;
        // any other order by hot, highest first.
        Comparator<JSONObject> by = "rating".equals(order) ? Comparator.comparingDouble(v -> -v.optDouble("score"))
                : "pubtime".equals(order) ? Comparator.comparingInt(v -> v.optInt("updated"))
                : Comparator.comparingInt(v -> -v.optInt("hot"));
        // type must equal one of the comma-separated genres exactly, area must equal the video's
        // area and start its year; an empty or absent filter is skipped.
        List<JSONObject> hits = select(videos, v -> top(v) == top
                && (!has(type) || Arrays.asList(v.optString("genres").split(",")).contains(type))
                && (!has(area) || area.equals(v.optString("area")))
                && (!has(start) || start.equals(String.valueOf(v.optInt("year")))), by);
        JSONArray list = new JSONArray();
        for (JSONObject v : page(hits, num(q.get("pn"), 1), num(q.get("rn"), PAGE))) {
            list.put(new JSONObject().put("id", String.valueOf(v.opt("id"))).put("title", v.optString("name"))
                    .put("imgv_url", cover(v.opt("id"))).put("imgh_url", cover(v.opt("id")))
                    .put("date", v.optString("remarks")).put("rating", v.optString("score"))
                    .put("year", String.valueOf(v.opt("year"))).put("area", v.optString("area")).put("lang", v.optString("lang"))
                    .put("actor", v.optString("actor")).put("director", v.optString("director"))
                    .put("type", v.optString("genres")).put("desc", v.optString("content")));
        }
        // video_num counts every match before paging, so a client can work out how many pages
        // exist.
        return new JSONObject().put("videoshow", new JSONObject().put("videos", list).put("video_num", hits.size()))
                .put("pn", num(q.get("pn"), 1));
    }

    // ---------- api.icofun.cn qimao_duanju: search list, episodes by id, play URL by video_id ----------

    private JSONObject qimao(Map<String, String> q) throws Exception {
        if (q.containsKey("video_id")) {
            // A video_id is drama id times 1000 plus episode: 42007 is episode 7 of drama 42, and
            // episode 0 or one past the drama's count gets the 404 answer.
            int vid = num(q.get("video_id"), 0);
            JSONObject d = drama(vid / 1000);
            if (d == null || vid % 1000 < 1 || vid % 1000 > d.optInt("episodes")) return new JSONObject().put("code", 404).put("msg", "视频不存在");
            // The quality only goes into the answer and the file name; every quality serves the
            // same kind of body.
            String quality = q.getOrDefault("quality", "720p");
            return new JSONObject().put("code", 200).put("data", new JSONObject().put("video_id", String.valueOf(vid))
                    .put("quality", quality).put("url", LOCAL + "/media/drama-" + vid + "-" + quality + ".mp4"));
        }
        if (q.containsKey("id")) {
            JSONObject d = drama(num(q.get("id"), 0));
            if (d == null) return new JSONObject().put("code", 404).put("msg", "短剧不存在");
            JSONArray plays = new JSONArray();
            for (int n = 1; n <= d.optInt("episodes"); n++) {
                int vid = d.optInt("id") * 1000 + n;
                plays.put(new JSONObject().put("video_id", String.valueOf(vid)).put("sort", String.valueOf(n))
                        .put("first_img", cover("d" + vid)).put("video_url", LOCAL + "/media/drama-" + vid + ".mp4"));
            }
            return new JSONObject().put("code", 200).put("data", new JSONObject().put("id", d.optInt("id"))
                    .put("title", d.optString("title")).put("intro", d.optString("intro")).put("image_link", cover("d" + d.optInt("id")))
                    .put("creator", d.optString("creator")).put("tags", d.optString("tags"))
                    .put("total_episode_num", String.valueOf(d.optInt("episodes"))).put("play_list", plays));
        }
        String name = q.getOrDefault("name", "");
        // Title, tags and keywords are joined and searched as one string; an empty or absent name
        // matches every drama.
        List<JSONObject> hits = select(dramas, d -> (d.optString("title") + "," + d.optString("tags") + "," + d.optString("keywords")).contains(name),
                Comparator.comparingInt(d -> -d.optInt("hot")));
        // The real host pages deep into a large catalogue (the app asks for random pages up to 30);
        // this small one wraps pages past its end round to the start.
        int pages = Math.max(1, (hits.size() + 9) / 10);
        JSONArray list = new JSONArray();
        for (JSONObject d : page(hits, (Math.max(1, num(q.get("page"), 1)) - 1) % pages + 1, 10)) {
            list.put(new JSONObject().put("id", d.optInt("id")).put("title", d.optString("title"))
                    .put("image_link", cover("d" + d.optInt("id"))).put("sub_title", d.optString("tags"))
                    .put("total_num", String.valueOf(d.optInt("episodes"))).put("hot_value", String.valueOf(d.optInt("hot"))));
        }
        // The answer echoes the page asked for, not the wrapped page actually served.
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("page", num(q.get("page"), 1))
                .put("total", hits.size()).put("list", list));
    }

    private JSONObject drama(int id) {
        for (JSONObject d : dramas) if (d.optInt("id") == id) return d;
        return null;
    }

    // ---------- api.dandanplay.net: episodeId = video id * 10000 + episode ----------

    private JSONObject dandanSearch(Map<String, String> q) throws Exception {
        // Whitespace is removed from the title; a video matches when either name contains the
        // other, and an empty title matches nothing. The episode filter accepts the number or the
        // episode's name.
        String anime = q.getOrDefault("anime", "").replaceAll("\\s", ""), ep = q.getOrDefault("episode", "");
        JSONArray animes = new JSONArray();
        for (JSONObject v : videos) {
            String name = v.optString("name");
            if (anime.isEmpty() || !(name.contains(anime) || anime.contains(name))) continue;
            JSONArray eps = new JSONArray();
            for (int n = 1; n <= v.optInt("episodes"); n++) {
                if (has(ep) && !ep.equals(String.valueOf(n)) && !ep.equals(episodeName(v, n))) continue;
                // Video 12, episode 3 gets episodeId 120003, which dandanComments splits back
                // apart.
                eps.put(new JSONObject().put("episodeId", v.optLong("id") * 10000 + n).put("episodeTitle", episodeName(v, n)));
            }
            if (eps.length() > 0) animes.put(new JSONObject().put("animeId", v.optInt("id")).put("animeTitle", name)
                    .put("type", v.optInt("episodes") == 1 ? "movie" : "tvseries").put("episodes", eps));
        }
        return new JSONObject().put("hasMore", false).put("animes", animes).put("errorCode", 0).put("success", true).put("errorMessage", "");
    }

    private JSONObject dandanComments(long episodeId) throws Exception {
        // Division and remainder by 10000 undo dandanSearch's encoding; an unknown video or an
        // out-of-range episode yields an empty comment list with count 0.
        JSONObject v = video((int) (episodeId / 10000));
        int n = (int) (episodeId % 10000);
        JSONArray comments = new JSONArray();
        if (v != null && n >= 1 && n <= v.optInt("episodes")) {
            JSONObject pool = new JSONObject(read("danmaku.json"));
            JSONArray lines = pool.optJSONArray("lines"), colors = pool.optJSONArray("colors");
            List<String> texts = new ArrayList<>();
            texts.add("《" + v.optString("name") + "》" + episodeName(v, n) + " 打卡");
            // The pool lines are rotated by the episode number, so each episode starts at a
            // different line and gets every line once.
            for (int i = 0; i < lines.length(); i++) texts.add(lines.optString((i + n) % lines.length()));
            for (int i = 0; i < texts.size(); i++) {
                int mode = i % 6 == 5 ? 5 : i % 6 == 4 ? 4 : 1;
                String p = String.format(Locale.ROOT, "%.2f,%d,%d,%d", 1.5 + i * 7.25 + n, mode, colors.optInt(i % colors.length()), 1000 + i);
                // cid is episodeId times 100 plus the line index, distinct within an episode while
                // there are fewer than 100 lines.
                comments.put(new JSONObject().put("cid", episodeId * 100 + i).put("p", p).put("m", texts.get(i)));
            }
        }
        return new JSONObject().put("count", comments.length()).put("comments", comments);
    }

    // ---------- api.bilibili.com playurl: avid = video id, cid = episode ----------

    private JSONObject biliPlayUrl(Map<String, String> q) throws Exception {
        // avid wins over aid; when both are missing the id is 0, which matches no video and gets
        // the -404 answer.
        JSONObject v = video(num(q.getOrDefault("avid", q.getOrDefault("aid", "")), 0));
        int cid = num(q.getOrDefault("cid", ""), 0);
        if (v == null || cid < 1 || cid > v.optInt("episodes")) return new JSONObject().put("code", -404).put("message", "啥都木有").put("ttl", 1);
        int asked = num(q.getOrDefault("qn", ""), 32), quality = BILI_QN[BILI_QN.length - 1];
        // The first code not above the one asked for is served: qn 70 gives 64, qn 10 falls back
        // to the lowest, 16, and no qn asks for 32.
        for (int qn : BILI_QN) if (qn <= asked) { quality = qn; break; }
        String url = LOCAL + "/media/bili-" + v.opt("id") + "-" + cid + "-" + quality + ".mp4";
        JSONObject data = new JSONObject().put("quality", quality).put("format", "mp4")
                .put("accept_description", new JSONArray(BILI_DESC)).put("accept_quality", new JSONArray(BILI_QN))
                .put("durl", new JSONArray().put(new JSONObject().put("order", 1).put("length", 600000).put("url", url)));
        return new JSONObject().put("code", 0).put("message", "0").put("ttl", 1).put("data", data);
    }

    // ---------- updates.example ----------

    private JSONObject update() throws Exception {
        JSONObject u = new JSONObject(read("update.json"));
        // The version from update.json is used unless the system property overrides it, and the
        // download link is rebuilt from whichever is chosen.
        String version = System.getProperty("stubs.update.version", u.optString("version"));
        u.put("version", version).put("lj", "https://updates.example/release/fentafen-" + version + ".apk");
        return new JSONObject().put("update", u);
    }

    // ---------- 127.0.0.1 video-CMS API (MacCMS form) ----------

    private JSONObject cms(Map<String, String> q) throws Exception {
        // An absent ac or "list" gives the short list form; any other value gives details.
        boolean detail = !"list".equals(q.getOrDefault("ac", "list"));
        String t = q.get("t"), wd = q.get("wd"), ids = q.get("ids");
        int hours = num(q.getOrDefault("h", ""), 0);
        // ids is a comma list of exact ids; t matches either a video's own class or its top class;
        // wd is a substring of the name; h keeps videos updated within that many hours, counted as
        // days times 24, so h=48 keeps 0, 1 and 2 days.
        List<JSONObject> hits = select(videos, v -> (!has(ids) || Arrays.asList(ids.split(",")).contains(String.valueOf(v.opt("id"))))
                && (!has(t) || t.equals(String.valueOf(v.opt("type_id"))) || t.equals(String.valueOf(top(v))))
                && (!has(wd) || v.optString("name").contains(wd))
                && (hours <= 0 || v.optInt("updated") * 24 <= hours),
                Comparator.<JSONObject>comparingInt(v -> v.optInt("updated")).thenComparingInt(v -> v.optInt("id")));
        int pg = Math.max(1, num(q.getOrDefault("pg", ""), 1));
        JSONArray list = new JSONArray();
        for (JSONObject v : page(hits, pg, PAGE)) {
            int id = v.optInt("id");
            StringBuilder m3u8 = new StringBuilder(), mp4 = new StringBuilder();
            for (int n = 1; n <= v.optInt("episodes"); n++) {
                String sep = n > 1 ? "#" : "", name = episodeName(v, n);
                // Episodes are joined by '#' as name$url; the m3u8 and mp4 groups are then joined
                // by $$$ in the same order as vod_play_from, which xml() relies on to pair flags
                // with URLs.
                m3u8.append(sep).append(name).append('$').append(LOCAL).append("/media/").append(id).append('-').append(n).append(".m3u8");
                mp4.append(sep).append(name).append('$').append(LOCAL).append("/media/").append(id).append('-').append(n).append(".mp4");
            }
            JSONObject item = new JSONObject().put("vod_id", id).put("vod_name", v.optString("name"))
                    .put("type_id", v.optInt("type_id")).put("type_name", classes.get(v.optInt("type_id")).optString("type_name"))
                    .put("vod_time", vodTime(v)).put("vod_remarks", v.optString("remarks")).put("vod_play_from", "高清$$$备用");
            // List answers leave out the picture, people, text and play URLs, so xml() emits those
            // tags only for detail answers.
            if (detail) {
                item.put("vod_pic", cover(id)).put("vod_year", String.valueOf(v.optInt("year"))).put("vod_area", v.optString("area"))
                        .put("vod_lang", v.optString("lang")).put("vod_class", v.optString("genres")).put("vod_actor", v.optString("actor"))
                        .put("vod_director", v.optString("director")).put("vod_score", v.optString("score"))
                        .put("vod_content", v.optString("content")).put("vod_play_url", m3u8 + "$$$" + mp4);
            }
            list.put(item);
        }
        JSONObject out = new JSONObject().put("code", 1).put("msg", "数据列表").put("page", pg)
                .put("pagecount", Math.max(1, (hits.size() + PAGE - 1) / PAGE)).put("limit", String.valueOf(PAGE))
                .put("total", hits.size()).put("list", list);
        // Only list answers carry the class table, which xml() emits as its class block.
        if (!detail) out.put("class", catalogue.optJSONArray("classes"));
        return out;
    }

    /**
     * XML tag names paired with their JSON keys, in the order xml() writes them; a key missing
     * from an entry produces no tag.
     */
    private static final String[][] XML_FIELDS = {{"last", "vod_time"}, {"id", "vod_id"}, {"tid", "type_id"},
            {"name", "vod_name"}, {"type", "type_name"}, {"pic", "vod_pic"}, {"lang", "vod_lang"}, {"area", "vod_area"},
            {"year", "vod_year"}, {"note", "vod_remarks"}, {"actor", "vod_actor"}, {"director", "vod_director"}, {"des", "vod_content"}};

    /** The same answer in the CMS XML form. */
    private static String xml(JSONObject r) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"5.1\">");
        sb.append("<list page=\"").append(r.optInt("page")).append("\" pagecount=\"").append(r.optInt("pagecount"))
                .append("\" pagesize=\"").append(PAGE).append("\" recordcount=\"").append(r.optInt("total")).append("\">");
        JSONArray list = r.optJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.optJSONObject(i);
            sb.append("<video>");
            for (String[] f : XML_FIELDS) {
                if (v.has(f[1])) sb.append('<').append(f[0]).append('>').append(esc(v.get(f[1]).toString())).append("</").append(f[0]).append('>');
            }
            if (v.has("vod_play_url")) {
                // Flags and URL groups are paired by index, so both strings need the same number
                // of $$$ parts.
                String[] from = v.optString("vod_play_from").split("\\$\\$\\$"), urls = v.optString("vod_play_url").split("\\$\\$\\$");
                sb.append("<dl>");
                for (int j = 0; j < from.length; j++) sb.append("<dd flag=\"").append(esc(from[j])).append("\">").append(esc(urls[j])).append("</dd>");
                sb.append("</dl>");
            }
            sb.append("</video>");
        }
        sb.append("</list>");
        // Null for detail answers, so the class block is skipped there.
        JSONArray classes = r.optJSONArray("class");
        if (classes != null) {
            sb.append("<class>");
            for (int i = 0; i < classes.length(); i++) {
                sb.append("<ty id=\"").append(classes.optJSONObject(i).optInt("type_id")).append("\">")
                        .append(esc(classes.optJSONObject(i).optString("type_name"))).append("</ty>");
            }
            sb.append("</class>");
        }
        return sb.append("</rss>").toString();
    }

    private static String esc(String s) {
        // The ampersand is replaced first; replacing it later would turn the "&lt;" made here into
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
