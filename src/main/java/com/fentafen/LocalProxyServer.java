/*
 * Runs a small HTTP/1.1 server on the loopback interface at a port the system picks, with one
 * request per connection, handled on a fixed thread pool. Each connection's request line and
 * headers are read, and the path chooses the route. /proxy passes the query parameters and the
 * headers as JSON to a registered callback and writes its status, type and body, with a built-in
 * danmaku lookup for do=autodanmu when the callback gives nothing. /media returns the video info
 * last set by setVideoInfo, and /ping answers pong. The danmaku lookup searches each configured
 * source in turn for the current title and episode, then fetches comments for the first match. One
 * shared instance comes from getInstance, and start must run before getProxyUrl returns a URL.
 */
package com.fentafen;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalProxyServer {
    /**
     * The accept loop holds one pool thread for as long as the server runs, so at most seven
     * client requests run at once.
     */
    private static final int MAX_THREADS = 8;
    private static final String TAG = "LocalProxyServer";
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile LocalProxyServer instance;

    /**
     * Copied into danmakuSources by the constructor, in this order, which is also the order the
     * fallback tries them.
     */
    public static final String[] DEFAULT_DANMAKU_SOURCES = {
        "https://danmaku-one.example/YOUR_TOKEN",
        "https://danmaku-two.example/YOUR_TOKEN",
        "https://api.dandanplay.net"
    };

    /**
     * Tried in insertion order; addDanmakuSource skips null, empty and duplicate entries.
     */
    private final List<String> danmakuSources = new ArrayList<>();
    /**
     * Volatile and replaceable, because a pool that stop has shut down cannot take new tasks and
     * start must build a fresh one.
     */
    private volatile ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS);

    private ServerSocket serverSocket;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * 0 until the first bind; it keeps its last value after stop, which is why getProxyUrl also
     * checks running.
     */
    private int port = 0;

    /**
     * These three fields are never null, because setVideoInfo maps null to an empty string; the
     * danmaku fallback relies on that when it calls isEmpty.
     */
    private String currentVideoTitle = "";
    private String currentVideoEpisode = "";
    private String currentVideoType = "";

    public interface ProxyCallback {
        /**
         * The returned array is read by sendProxyResult; returning null or throwing makes /proxy
         * use its own fallback.
         */
        Object[] proxyInvoke(Map<String, String> params);
    }

    private ProxyCallback proxyCallback;

    public static LocalProxyServer getInstance() {
        if (instance == null) {
            synchronized (LocalProxyServer.class) {
                if (instance == null) instance = new LocalProxyServer();
            }
        }
        return instance;
    }

    private LocalProxyServer() {
        for (String ds : DEFAULT_DANMAKU_SOURCES) {
            danmakuSources.add(ds);
        }
    }

    public String getProxyUrl() {
        if (!running.get() || port <= 0) return null;
        return "http://127.0.0.1:" + port;
    }

    public List<String> getDanmakuSources() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(danmakuSources);
    }

    public void addDanmakuSource(String source) {
        if (source != null && !source.isEmpty() && !danmakuSources.contains(source)) {
            danmakuSources.add(source);
        }
    }

    public void setProxyCallback(ProxyCallback callback) {
        this.proxyCallback = callback;
    }

    public void setVideoInfo(String title, String episode, String type) {
        this.currentVideoTitle = title != null ? title : "";
        this.currentVideoEpisode = episode != null ? episode : "";
        this.currentVideoType = type != null ? type : "";
    }

    public int getPort() { return port; }
    public boolean isRunning() { return running.get(); }

    public void start() {
        if (running.get()) return;
        // Makes start work again after stop.
        if (executor.isShutdown()) executor = Executors.newFixedThreadPool(MAX_THREADS);
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
            port = serverSocket.getLocalPort();
            running.set(true);
            executor.submit(() -> {
                while (running.get()) {
                    try {
                        // accept blocks; stop closes the socket, which makes accept throw, and the
                        // loop then ends because running is already false.
                        Socket client = serverSocket.accept();
                        executor.submit(() -> handleClient(client));
                    } catch (Exception e) {
                        if (running.get()) {}
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public void stop() {
        // Cleared before the socket is closed so the accept loop sees false as soon as accept
        // throws.
        running.set(false);
        try {
            if (serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
        } catch (Exception e) {}
        // shutdown lets handlers that are already running finish but accepts no new tasks.
        executor.shutdown();
    }

    private void handleClient(Socket client) {
        try {
            // A client that sends nothing for 30 s makes readLine throw, and the catch then closes
            // the socket.
            client.setSoTimeout(30000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
                sendResponse(out, 400, "text/plain", "Bad Request");
                client.close();
                return;
            }
            // For example, "GET /ping HTTP/1.1" gives method GET and path /ping.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendResponse(out, 400, "text/plain", "Bad Request");
                client.close();
                return;
            }
            String method = parts[0];
            String path = parts[1];
            String line;
            Map<String, String> headers = new HashMap<>();
            // Headers are read up to the blank line, and any request body is never read; a
            // repeated header name keeps its last value.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int idx = line.indexOf(':');
                if (idx > 0) {
                    // Names are lowercased and values trimmed, so "Range: bytes=0-" is stored as
                    // "range" → "bytes=0-".
                    headers.put(line.substring(0, idx).trim().toLowerCase(),
                               line.substring(idx + 1).trim());
                }
            }
            if (method.equals("GET") || method.equals("HEAD")) {
                handleGet(path, out, headers);
            } else {
                sendResponse(out, 405, "text/plain", "Method Not Allowed");
            }
            client.close();
        } catch (Exception e) {
            try { client.close(); } catch (Exception ign) {}
        }
    }

    private void handleGet(String path, OutputStream out, Map<String, String> headers) throws Exception {
        Map<String, String> params = new HashMap<>();
        int queryIdx = path.indexOf('?');
        if (queryIdx >= 0) {
            String queryStr = path.substring(queryIdx + 1);
            path = path.substring(0, queryIdx);
            // Pieces without '=' or with an empty name are dropped, and repeated keys keep the
            // last value; for example, "do=autodanmu&x" gives only do → autodanmu.
            for (String param : queryStr.split("&")) {
                int eq = param.indexOf('=');
                if (eq > 0) {
                    String key = URLDecoder.decode(param.substring(0, eq), "UTF-8");
                    String value = URLDecoder.decode(param.substring(eq + 1), "UTF-8");
                    params.put(key, value);
                }
            }
        }
        if ("/proxy".equals(path)) {
            JSONObject headersJson = new JSONObject(headers);
            // Overwrites any query parameter that is also named request-headers.
            params.put("request-headers", headersJson.toString());
            String doParam = params.get("do");
            if (doParam == null || doParam.isEmpty()) {
                sendResponse(out, 400, "text/plain", "Missing 'do' parameter");
                return;
            }
            // The callback is tried first for every do value; only when it yields null is
            // autodanmu answered locally.
            Object[] jarResult = invokeJarProxy(params);
            if (jarResult != null) {
                sendProxyResult(out, jarResult);
                return;
            }
            if ("autodanmu".equals(doParam)) {
                handleAutoDanmuFallback(out);
            } else {
                sendResponse(out, 500, "text/plain", "Plugin proxy unavailable: do=" + doParam);
            }
        } else if ("/media".equals(path)) {
            // The JSON is built by hand, so each value goes through escapeJson to keep quotes and
            // newlines from breaking it.
            sendResponse(out, 200, "application/json; charset=utf-8",
                "{\"title\":\"" + escapeJson(currentVideoTitle) + "\",\"artist\":\"" + escapeJson(currentVideoEpisode) + "\",\"type\":\"" + escapeJson(currentVideoType) + "\"}");
        } else if ("/ping".equals(path)) {
            sendResponse(out, 200, "text/plain", "pong");
        } else {
            sendResponse(out, 404, "text/plain", "Not Found: " + path);
        }
    }

    private Object[] invokeJarProxy(Map<String, String> params) {
        // A missing callback and a failing one both return null, which sends handleGet to its
        // fallback.
        if (proxyCallback == null) return null;
        try {
            return proxyCallback.proxyInvoke(params);
        } catch (Exception e) {
            return null;
        }
    }

    // Result layout: [0] status code, [1] content type, [2] body (stream, bytes, string or other object).
    private void sendProxyResult(OutputStream out, Object[] result) throws Exception {
        // Arrays with fewer than three entries write nothing, and the connection then closes with
        // no response.
        if (result == null || result.length < 3) return;
        // Entries of the wrong type fall back to status 200 and application/octet-stream.
        int code = result[0] instanceof Integer ? (int) result[0] : 200;
        String type = result[1] instanceof String ? (String) result[1] : "application/octet-stream";
        Object body = result[2];
        // The stream is read fully into memory so the Content-Length header can be known, and it
        // is closed even if a read fails.
        if (body instanceof InputStream) {
            InputStream is = (InputStream) body;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            try {
                while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
            } finally {
                is.close();
            }
            byte[] data = bos.toByteArray();
            sendBytesResponse(out, code, type, data);
        } else if (body instanceof byte[]) {
            sendBytesResponse(out, code, type, (byte[]) body);
        } else if (body instanceof String) {
            sendResponse(out, code, type, (String) body);
        } else if (body != null) {
            sendResponse(out, code, type, body.toString());
        }
    }

    // Tries each danmaku source in order and returns the first non-empty comment list.
    private void handleAutoDanmuFallback(OutputStream out) throws Exception {
        // Copies the fields once, so every source in the loop is searched with the same title and
        // episode.
        String title = currentVideoTitle;
        String episode = currentVideoEpisode;
        // With no title set, an empty comment list goes back at once, without any network call.
        if (title.isEmpty()) {
            sendResponse(out, 200, "application/json; charset=utf-8", "{\"count\":0,\"comments\":[]}");
            return;
        }
        for (int di = 0; di < danmakuSources.size(); di++) {
            String dmUrl = danmakuSources.get(di);
            getSourceName(dmUrl);
            try {
                String result = fetchDanmakuFromSource(dmUrl, title, episode);
                if (result != null) {
                    JSONObject resJson = new JSONObject(result);
                    JSONArray comments = resJson.optJSONArray("comments");
                    // A source that fails or returns no comments is skipped; if every source does,
                    // the empty list is sent, still with status 200.
                    if (comments != null && comments.length() > 0) {
                        sendResponse(out, 200, "application/json; charset=utf-8", result);
                        return;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        sendResponse(out, 200, "application/json; charset=utf-8", "{\"count\":0,\"comments\":[]}");
    }

    private String fetchDanmakuFromSource(String source, String title, String episode) {
        try {
            String encodedTitle = URLEncoder.encode(title, "UTF-8");
            String searchUrl = source + "/api/v2/search/episodes?anime=" + encodedTitle;
            if (!episode.isEmpty()) {
                searchUrl += "&episode=" + URLEncoder.encode(episode, "UTF-8");
            }
            String searchResult = httpGet(searchUrl);
            if (searchResult == null || searchResult.isEmpty()) return null;

            JSONObject resJson = new JSONObject(searchResult);
            JSONArray animes = resJson.optJSONArray("animes");
            if (animes == null || animes.length() == 0) return null;

            JSONArray episodes = animes.getJSONObject(0).optJSONArray("episodes");
            if (episodes == null || episodes.length() == 0) return null;

            // A missing episodeId defaults to 0, which counts as no match.
            long episodeId = episodes.getJSONObject(0).optLong("episodeId", 0);
            if (episodeId == 0) return null;

            String commentUrl = source + "/api/v2/comment/" + episodeId + "?withRelated=true";
            String comments = httpGet(commentUrl);
            return comments;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives fixed labels for three known source hosts, otherwise the URL's host, or the raw string
     * if it cannot be parsed.
     */
    private String getSourceName(String url) {
        if (url.contains("danmaku-one.example")) return "LogVar v1.19";
        if (url.contains("danmaku-two.example")) return "LogVar v1.14";
        if (url.contains("dandanplay")) return "DandanPlay";
        try {
            URL u = new URL(url);
            return u.getHost();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Returns the body as UTF-8 text for a 200 status and follows 301 or 302 through the Location
     * header by calling itself again; any other status or error gives null.
     */
    private String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept", "application/json");
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
                is.close();
                return new String(bos.toByteArray(), "UTF-8");
            } else if (responseCode == 302 || responseCode == 301) {
                String redirect = conn.getHeaderField("Location");
                // The connection is dropped before following the redirect, and the finally block
                // disconnects it again.
                conn.disconnect();
                if (redirect != null) return httpGet(redirect);
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void sendResponse(OutputStream out, int code, String contentType, String body) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        sendBytesResponse(out, code, contentType, data);
    }

    /**
     * Every response gets a Content-Length, a wildcard CORS header and Connection: close, which
     * matches handleClient closing the socket after one response.
     */
    private void sendBytesResponse(OutputStream out, int code, String contentType, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(" ").append(getStatusText(code)).append("\r\n");
        sb.append("Content-Type: ").append(contentType).append("\r\n");
        sb.append("Content-Length: ").append(data.length).append("\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.flush();
    }

    private String getStatusText(int code) {
        switch (code) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            // Codes not listed give an empty reason phrase, for example "HTTP/1.1 206 ".
            default: return "";
        }
    }

    private String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are escaped first so the ones added for quotes and control characters are
        // not doubled; for example, a"b becomes a\"b.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
