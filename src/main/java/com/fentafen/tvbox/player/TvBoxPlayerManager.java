package com.fentafen.tvbox.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fentafen.VideoPlayerView;
import com.fentafen.tvbox.api.ApiConfig;
import com.fentafen.tvbox.server.ControlManager;
import com.fentafen.tvbox.util.ProxyUrlHelper;
import com.github.catvod.crawler.Spider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvBoxPlayerManager {

    private static final String TAG = "TvBoxPlayerManager";
    private static final String SYNC_TAG = "ProgressSync";

    /**
     * Every result from a worker thread, and every WebView step, is posted through this Handler;
     * release empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final VideoPlayerView videoPlayer;

    /**
     * Filled only by copying in setPlayData. currentLineIndex and currentEpisode index into this
     * list and into the chosen line's episodes.
     */
    private List<PlayLine> lines;
    private int currentLineIndex;
    private int currentEpisode;

    /**
     * The playEpisode worker replaces this list when the spider returns a quality array.
     * updateBiliQualitiesFromResponse clears and refills it on the main thread.
     * getCurrentQualities hands out the live list, not a copy.
     */
    private List<QualityOption> currentQualities;
    private int currentQualityIndex;

    private PlayerCallback callback;

    /**
     * savedPlayUrl is the last address given to the player and is returned by getCurrentPlayUrl.
     * The sniff paths read savedPlayTitle as the title passed to startPlayback.
     */
    private String savedPlayUrl;
    private String savedPlayTitle;
    private String currentTitle;

    /**
     * playEpisode clears this map before resolving an episode. It is then refilled from the
     * spider's header field or from preloadedHeaders, and it is sent with every setVideoPlayerUrl
     * call.
     */
    private HashMap<String, String> playHeaders;

    private Spider tvBoxSpider;
    /**
     * Holds at most one sniffing WebView; starting a new sniff destroys the previous one first.
     */
    private WebView currentWebView;

    private boolean isPreparing;                    // 是否正在准备播放
    /**
     * Raised by each playEpisode call that passes its bounds checks, and by release. Posted
     * results compare it with the id they captured and return on a mismatch.
     */
    private int playRequestId;                      // 当前播放请求序号
    /**
     * A value of -1 means no seek is pending. Only values above zero are applied, once, when the
     * player reports state 3.
     */
    private long pendingSeek = -1;                  // 待跳转位置（用于画质切换）
    private PlayerProgressCallback progressCallback; // 进度回调

    // ==================== 内部类 ====================

    public static class QualityOption {
        public String label;
        public String url;
    }

    /**
     * The name is passed as the flag argument to the spider's playerContent, together with the
     * episode url.
     */
    public static class PlayLine {
        public String name;
        public List<Episode> episodes;
        public String url;

        public PlayLine() {
            this.episodes = new ArrayList<>();
        }

        public PlayLine(String name) {
            this.name = name;
            this.episodes = new ArrayList<>();
        }
    }

    public static class Episode {
        public String name;
        public String url;

        public Episode() {
        }

        public Episode(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Maps an episode index in the current line to its resolved address. Keys carry no line, so
     * setPlayData, setCurrentLine, switchLine and release all clear the map.
     */
    private final ConcurrentHashMap<Integer, String> preloadedUrls = new ConcurrentHashMap<>();

    /**
     * Headers supplied by the spider for each resolved URL, keyed by that URL.
     */
    private final ConcurrentHashMap<String, HashMap<String, String>> preloadedHeaders = new ConcurrentHashMap<>();

    private String biliAid = "";
    private String biliCid = "";
    private String biliType = "mpd";

    /**
     * Holds "title|episodeName" for the last episode whose danmaku was loaded; setPlayData resets
     * it to empty.
     */
    private String lastDanmakuEpisodeKey = "";

    /**
     * Most calls arrive on the main thread through mainHandler. playEpisode and playEpisodeWithUrl
     * also call onEpisodeChanged, onLoadingShow and onPlayStart directly on the caller's thread.
     */
    public interface PlayerCallback {
        void onPlayStart(String url, String title);
        void onPlayError(Exception e);
        void onEpisodeChanged(int episodeIndex);
        void onLineChanged(int lineIndex);
        void onQualityChanged(int qualityIndex);
        void onShowToast(String message);
        void onLoadingShow();
        void onLoadingHide();
        void onNeedLogin(String message);
        void onPrepared();  // 播放器准备就绪
    }

    // ==================== 进度回调接口 ====================

    public interface PlayerProgressCallback {
        void onProgressUpdate(long currentMs, long duration);//进度回调
        void onPlayStateChanged(int state);//播放状态回调
    }

    /**
     * Resets all state, hooks the player listeners, initialises ApiConfig with the application
     * context and then tries to start the ControlManager server.
     */
    public TvBoxPlayerManager(Context context, VideoPlayerView videoPlayer) {
        this.context = context;
        this.videoPlayer = videoPlayer;

        lines = new ArrayList<>();
        currentLineIndex = 0;
        currentEpisode = 0;
        currentQualities = new ArrayList<>();
        currentQualityIndex = 0;
        preloadedUrls.clear();
        playHeaders = new HashMap<>();
        currentTitle = "";
        savedPlayUrl = "";
        savedPlayTitle = "";
        isPreparing = false;
        pendingSeek = -1;

        setupVideoPlayerCallbacks();

        ApiConfig.init(context.getApplicationContext());

        // Any Throwable from ControlManager setup is swallowed, so the manager is still built when
        // the server cannot start.
        try {
            ControlManager.init(context.getApplicationContext());
            ControlManager.get().startServer();
        } catch (Throwable ignored) {}
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setPlayerProgressCallback(PlayerProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setSpider(Spider spider) {
        this.tvBoxSpider = spider;
    }

    /**
     * Hooks player errors, next-episode requests and progress/state events. The state hook is
     * where a pending seek is applied after a restart.
     */
    private void setupVideoPlayerCallbacks() {
        videoPlayer.setOnPlayErrorListener(exception -> {
            if (callback != null) {
                callback.onLoadingHide();
            }
            handlePlayError(exception);
        });

        videoPlayer.setOnNextEpisodeListener(new VideoPlayerView.OnNextEpisodeListener() {
            @Override
            public void onNextEpisode() {
                playNextEpisode();
            }

            @Override
            public boolean hasNextEpisode() {
                return TvBoxPlayerManager.this.hasNextEpisode();
            }
        });

        // ✅ 设置进度监听
        videoPlayer.setOnProgressListener(new VideoPlayerView.OnProgressListener() {
            @Override
            public void onProgressUpdate(long currentMs, long duration) {
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(currentMs, duration);
                }
            }

            @Override
            public void onPlayStateChanged(int state) {
                // ✅ 播放器状态变化时，通知外部并隐藏缓冲（3 表示播放器就绪）
                if (state == 3) {
                    if (callback != null) {
                        callback.onPrepared();
                        callback.onLoadingHide();
                    }

                    // ✅ 检查是否有待跳转位置（画质切换时恢复进度）
                    if (pendingSeek > 0) {
                        long seekPos = pendingSeek;
                        pendingSeek = -1;
                        videoPlayer.seekTo(seekPos);
                    }
                }
                // Every state, not only 3, is forwarded to the progress callback.
                if (progressCallback != null) {
                    progressCallback.onPlayStateChanged(state);
                }
            }
        });
    }

    /**
     * Copies the given list, so later changes to the caller's list do not show here. A null
     * argument leaves the list empty. Position, qualities, the index cache, pendingSeek and the
     * danmaku key are reset; playHeaders and preloadedHeaders are left as they are.
     */
    public void setPlayData(List<PlayLine> playLines) {
        this.lines.clear();
        if (playLines != null) {
            this.lines.addAll(playLines);
        }
        this.currentLineIndex = 0;
        this.currentEpisode = 0;
        this.currentQualities.clear();
        this.currentQualityIndex = 0;
        this.preloadedUrls.clear();
        this.pendingSeek = -1;
        this.lastDanmakuEpisodeKey = "";
    }

    /**
     * An index out of range is ignored. Unlike switchLine, this neither notifies the callback nor
     * starts playback.
     */
    public void setCurrentLine(int lineIndex) {
        if (lineIndex >= 0 && lineIndex < lines.size()) {
            this.currentLineIndex = lineIndex;
            this.currentEpisode = 0;
            this.preloadedUrls.clear();
            this.currentQualities.clear();
            this.currentQualityIndex = 0;
            this.pendingSeek = -1;
        }
    }

    /**
     * Only the lower bound is checked. An index past the end makes getCurrentEpisodeData return
     * null and hasNextEpisode return false.
     */
    public void setCurrentEpisode(int episodeIndex) {
        if (episodeIndex >= 0) {
            this.currentEpisode = episodeIndex;
        }
    }

    public void setCurrentTitle(String title) {
        this.currentTitle = title != null ? title : "";
    }

    // ✅ 设置初始跳转位置（从外部传入）
    public void setInitialSeek(long position) {
        if (position > 0) {
            this.pendingSeek = position;
        }
    }

    public List<PlayLine> getLines() {
        return lines;
    }

    public int getCurrentLineIndex() {
        return currentLineIndex;
    }

    public int getCurrentEpisode() {
        return currentEpisode;
    }

    public PlayLine getCurrentLine() {
        if (lines.isEmpty() || currentLineIndex >= lines.size()) {
            return null;
        }
        return lines.get(currentLineIndex);
    }

    /**
     * Returns null when there is no current line or when currentEpisode is past the end of its
     * episodes.
     */
    public Episode getCurrentEpisodeData() {
        PlayLine line = getCurrentLine();
        if (line != null && currentEpisode < line.episodes.size()) {
            return line.episodes.get(currentEpisode);
        }
        return null;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public String getCurrentPlayUrl() {
        return savedPlayUrl;
    }

    public int getTotalLines() {
        return lines.size();
    }

    public int getTotalEpisodes() {
        PlayLine line = getCurrentLine();
        return line != null ? line.episodes.size() : 0;
    }

    public List<QualityOption> getCurrentQualities() {
        return currentQualities;
    }

    public int getCurrentQualityIndex() {
        return currentQualityIndex;
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    public String getCachedUrl(int episodeIndex) {
        return preloadedUrls.get(episodeIndex);
    }

    /**
     * Empty or null addresses are not cached, so getCachedUrl keeps returning null for that index.
     */
    public void cacheUrl(int episodeIndex, String url) {
        if (!android.text.TextUtils.isEmpty(url)) {
            preloadedUrls.put(episodeIndex, url);
        }
    }

    public void clearCache() {
        preloadedUrls.clear();
    }

    /**
     * Indices outside the current line are ignored without any callback. Local paths play at once.
     * A cached address plays without the spider. Otherwise a worker thread asks the spider and
     * posts the outcome. requestId is taken before any branch, so a local-file play also makes
     * older workers' results stale.
     */
    public void playEpisode(int index) {
        if (lines.isEmpty() || currentLineIndex >= lines.size()) {
            return;
        }

        PlayLine line = lines.get(currentLineIndex);
        if (index < 0 || index >= line.episodes.size()) {
            return;
        }

        currentEpisode = index;
        final int requestId = ++playRequestId;
        Episode episode = line.episodes.get(index);

        // Local paths play with no headers, and the quality list is not reset. isPreparing is set
        // to false here even though this branch never sets it to true.
        if (episode.url != null && (episode.url.startsWith("/storage/") || episode.url.startsWith("file://"))) {
            String fullTitle = currentTitle + " - " + episode.name;
            mainHandler.post(() -> {
                videoPlayer.setVideoTitle(fullTitle);
                videoPlayer.setSkipTitle(currentTitle);
                videoPlayer.setVideoUrl(episode.url);
                videoPlayer.start();

                savedPlayUrl = episode.url;
                savedPlayTitle = fullTitle;

                if (callback != null) {
                    callback.onEpisodeChanged(index);
                    callback.onPlayStart(episode.url, fullTitle);
                    callback.onLoadingHide();
                }
                isPreparing = false;
            });
            return;
        }

        // Quality list and headers are cleared before resolving, so options and headers from the
        // previous episode do not carry over.
        currentQualities.clear();
        currentQualityIndex = 0;
        playHeaders.clear();

        isPreparing = true;

        if (callback != null) {
            callback.onEpisodeChanged(index);
            callback.onLoadingShow();
        }

        // A cache hit also restores the headers stored under that address, so the replay sends the
        // same headers the spider supplied.
        String cachedUrl = preloadedUrls.get(index);
        if (!android.text.TextUtils.isEmpty(cachedUrl)) {
            HashMap<String, String> cachedHeaders = preloadedHeaders.get(cachedUrl);
            if (cachedHeaders != null) playHeaders.putAll(cachedHeaders);
            String fullTitle = currentTitle + " - " + episode.name;
            videoPlayer.setVideoTitle(fullTitle);
            videoPlayer.setSkipTitle(currentTitle);
            videoPlayer.showLoading();

            if (callback != null) {
                callback.onPlayStart(cachedUrl, fullTitle);
            }

            mainHandler.post(() -> {
                savedPlayUrl = cachedUrl;
                savedPlayTitle = fullTitle;
                setVideoPlayerUrl(cachedUrl);
                videoPlayer.start();
                isPreparing = false;
            });
            return;
        }

        // Without a spider nothing can be resolved, so loading is hidden and the call ends.
        if (tvBoxSpider == null) {
            showToast("播放器未初始化");
            isPreparing = false;
            if (callback != null) callback.onLoadingHide();
            return;
        }

        // Copied into finals so the worker lambda does not read the episode after the lists
        // change.
        final String lineName = line.name;
        final String episodeUrl = episode.url;
        final String episodeName = episode.name;

        new Thread(() -> {
            HashMap<String, String> workerHeaders = new HashMap<>();
            try {
                List<String> flags = new ArrayList<>();
                // The flags list is passed in empty. playerContent runs on this thread because it
                // may block.
                String playerContent = tvBoxSpider.playerContent(lineName, episodeUrl, flags);

                if (android.text.TextUtils.isEmpty(playerContent)) {
                    mainHandler.post(() -> {
                        showToast("解析播放地址失败");
                        isPreparing = false;
                        if (callback != null) callback.onLoadingHide();
                    });
                    return;
                }

                // Fields read from the reply: msg, list, url, playUrl (prefix), header (a JSON
                // object string), parse, jx, and danmaku with danmu as fallback. Missing fields
                // default to "" or 0.
                JSONObject jsonObj = new JSONObject(playerContent);
                String msg = jsonObj.optString("msg", "");
                JSONArray list = jsonObj.optJSONArray("list");
                String rawUrl = jsonObj.optString("url", "");
                String playUrlPrefix = jsonObj.optString("playUrl", "");
                String headerStr = jsonObj.optString("header", "");
                int parse = jsonObj.optInt("parse", 0);
                int jx = jsonObj.optInt("jx", 0);

                // ✅ 解析 danmaku 字段
                String danmaku = jsonObj.optString("danmaku", jsonObj.optString("danmu", ""));

                // The list array counts as an address here, but the play path below reads only url
                // and playUrl.
                boolean hasUrl = android.text.TextUtils.isEmpty(rawUrl) == false
                    || android.text.TextUtils.isEmpty(playUrlPrefix) == false
                    || (list != null && list.length() > 0);

                // A message with no address at all is reported through onNeedLogin. Without a
                // callback it becomes a toast.
                if (android.text.TextUtils.isEmpty(msg) == false && !hasUrl) {
                    mainHandler.post(() -> {
                        isPreparing = false;
                        if (callback != null) {
                            callback.onLoadingHide();
                            callback.onNeedLogin(msg);
                        } else {
                            showToast(msg);
                        }
                    });
                    return;
                }

                // If a message is present together with an address, the message still wins and
                // nothing is played.
                if (android.text.TextUtils.isEmpty(msg) == false) {
                    mainHandler.post(() -> {
                        showToast(msg);
                        isPreparing = false;
                        if (callback != null) callback.onLoadingHide();
                    });
                    return;
                }

                // A header string that fails to parse is dropped silently. Pairs read before the
                // failure stay in workerHeaders.
                if (android.text.TextUtils.isEmpty(headerStr) == false) {
                    try {
                        JSONObject headerObj = new JSONObject(headerStr);
                        Iterator<String> keys = headerObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = headerObj.getString(key);
                            workerHeaders.put(key, value);
                        }
                    } catch (Exception e) {
                    }
                }

                String finalUrl = android.text.TextUtils.isEmpty(playUrlPrefix) == false ? playUrlPrefix + rawUrl : rawUrl;

                String trimmedUrl = rawUrl != null ? rawUrl.trim() : "";
                // When url holds JSON array text, the first parsed option becomes the address and
                // any playUrl prefix is dropped. If no pair is valid, finalUrl keeps the prefixed
                // raw text.
                if (trimmedUrl.startsWith("[") && trimmedUrl.endsWith("]")) {
                    List<QualityOption> qualities = parseQualityList(trimmedUrl);
                    if (qualities.isEmpty() == false) {
                        currentQualities = qualities;
                        currentQualityIndex = 0;
                        mainHandler.post(() -> {
                            if (callback != null) {
                                callback.onQualityChanged(0);
                            }
                        });
                        finalUrl = currentQualities.get(0).url;
                    }
                }

                if (finalUrl != null && finalUrl.startsWith("proxy://") && finalUrl.contains("do=bili")) {
                    String biliUrl = resolveBiliProxy(finalUrl, workerHeaders);
                    if (android.text.TextUtils.isEmpty(biliUrl) == false) {
                        finalUrl = biliUrl;
                    }
                }

                // WebView work must run on the main thread, so the sniff is posted there.
                // isPreparing stays true until startPlayback clears it.
                if (parse == 1 || jx == 1) {
                    final String sniffUrl = finalUrl;
                    mainHandler.post(() -> {
                        if (requestId != playRequestId) return;
                        playHeaders.putAll(workerHeaders);
                        if (callback != null) {
                            callback.onLoadingHide();
                        }
                        String fullTitle = currentTitle + " - " + episodeName;
                        startWebViewSniff(sniffUrl, fullTitle);
                        
                        // ✅ 异步嗅探场景：在启动 WebView 后独立加载弹幕
                        loadDanmakuIfEpisodeChanged(danmaku, episodeName);
                    });
                    return;
                }

                final String playableUrl = finalUrl;
                final String fullTitle = currentTitle + " - " + episodeName;

                // The literal text "null", in any case, is treated the same as an empty address.
                if (android.text.TextUtils.isEmpty(playableUrl) || "null".equalsIgnoreCase(playableUrl)) {
                    mainHandler.post(() -> {
                        showToast("无法获取有效播放地址");
                        isPreparing = false;
                        if (callback != null) callback.onLoadingHide();
                    });
                    return;
                }

                // ✅ 主线程启动播放，然后独立加载弹幕
                mainHandler.post(() -> {
                    // Caching here lets a replay of this episode skip the spider, even when a
                    // newer episode has been chosen since; only the newest one plays.
                    cacheUrl(index, playableUrl);
                    preloadedHeaders.put(playableUrl, new HashMap<>(workerHeaders));
                    // The cache and header writes above happen even for stale results; everything
                    // from here on applies only to the newest request.
                    if (requestId != playRequestId) return;
                    playHeaders.putAll(workerHeaders);
                    savedPlayUrl = playableUrl;
                    savedPlayTitle = fullTitle;
                    videoPlayer.setVideoTitle(fullTitle);
                    videoPlayer.setSkipTitle(currentTitle);
                    videoPlayer.showLoading();
                    if (callback != null) {
                        callback.onPlayStart(playableUrl, fullTitle);
                    }

                    // 延后一帧再启动播放，确保 UI 更新完成
                    mainHandler.post(() -> {
                        // Checked again because another playEpisode may have run between the two
                        // posts.
                        if (requestId != playRequestId) return;
                        setVideoPlayerUrl(playableUrl);
                        videoPlayer.start();

                        // ✅ 播放启动完毕后独立加载弹幕
                        mainHandler.post(() -> {
                            loadDanmakuIfEpisodeChanged(danmaku, episodeName);
                            isPreparing = false;
                        });
                    });
                });

            } catch (Exception e) {
                mainHandler.post(() -> {
                    showToast("解析播放地址异常: " + e.getMessage());
                    isPreparing = false;
                    if (callback != null) callback.onLoadingHide();
                });
            }
        }).start();
    }

    public void playEpisodeWithUrl(int index, String url, String title) {
        if (android.text.TextUtils.isEmpty(url)) {
            return;
        }

        // ✅ 关键：检查是否是 B站代理格式，需要重新解析
        if (url.startsWith("proxy://") && url.contains("aid=") && url.contains("cid=")) {
            // B站格式，需要重新解析获取最新CDN地址
            currentEpisode = index;
            savedPlayTitle = title;
            isPreparing = true;

            if (callback != null) {
                callback.onLoadingShow();
            }

            new Thread(() -> {
                // The current playHeaders are sent as request headers on this worker thread.
                String realUrl = resolveBiliProxy(url, playHeaders);
                if (!android.text.TextUtils.isEmpty(realUrl)) {
                    mainHandler.post(() -> {
                        savedPlayUrl = realUrl;
                        savedPlayTitle = title;

                        videoPlayer.setVideoTitle(title);
                        videoPlayer.setSkipTitle(currentTitle);

                        if (callback != null) {
                            callback.onPlayStart(realUrl, title);
                        }
                        setVideoPlayerUrl(realUrl);
                        videoPlayer.start();
                        isPreparing = false;
                    });
                } else {
                    mainHandler.post(() -> {
                        showToast("B站视频解析失败");
                        isPreparing = false;
                        if (callback != null) callback.onLoadingHide();
                    });
                }
            }).start();
            return;
        }

        // ✅ 如果是动态生成的代理链接，且当前线路支持，则重新解析
        if (isProxyOrPanUrl(url) && tvBoxSpider != null) {
            PlayLine line = getCurrentLine();
            if (line != null && index >= 0 && index < line.episodes.size()) {
                playEpisode(index);  // 走重新解析流程
                return;
            }
        }

        // 普通URL，直接播放
        currentEpisode = index;
        savedPlayTitle = title;
        isPreparing = true;

        if (callback != null) {
            callback.onLoadingShow();
        }

        savedPlayUrl = url;
        savedPlayTitle = title;
        videoPlayer.setVideoTitle(title);
        videoPlayer.setSkipTitle(currentTitle);

        if (callback != null) {
            callback.onPlayStart(url, title);
        }

        // Setting the address and starting are posted so they run after the callbacks above.
        mainHandler.post(() -> {
            setVideoPlayerUrl(url);
            videoPlayer.start();
            isPreparing = false;
        });
    }

    private boolean isProxyOrPanUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;

        // 1. 自定义代理协议
        if (url.startsWith("proxy://")) return true;

        // 2. 本地代理 HTTP 地址
        if (url.contains("127.0.0.1:") || url.contains("localhost:")) {
            // 网盘代理常见路径
            if (url.contains("/proxy")) return true;
            if (url.contains("/kaiser")) return true;
            if (url.contains("url=") || url.contains("url%3D")) return true;
        }

        return false;
    }

    /**
     * Blocking network call; callers run it on worker threads. It returns the first durl url or,
     * failing that, the first dash video base_url; in every other case it returns null. On success
     * it also stores aid/cid/type and posts a new quality list.
     */
    private String resolveBiliProxy(String proxyUrl, HashMap<String, String> headers) {
        if (TextUtils.isEmpty(proxyUrl) || !proxyUrl.startsWith("proxy://")) {
            return null;
        }

        try {
            String content = proxyUrl.replace("proxy://", "");
            String[] params = content.split("&");

            String aid = "";
            String cid = "";
            String qn = "32";
            String type = "mpd";

            for (String param : params) {
                if (param.startsWith("aid=")) {
                    aid = param.substring(4);
                } else if (param.startsWith("cid=")) {
                    cid = param.substring(4);
                } else if (param.startsWith("qn=")) {
                    qn = param.substring(3);
                } else if (param.startsWith("type=")) {
                    type = param.substring(5);
                }
            }

            if (TextUtils.isEmpty(aid) || TextUtils.isEmpty(cid)) {
                return null;
            }

            // ✅ 构建完整的 API URL
            String apiUrl = "https://api.bilibili.com/x/player/playurl?avid=" + aid +
                    "&cid=" + cid +
                    "&qn=" + qn +
                    "&type=" + type;

            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);

            // Caller headers are set first, so the fixed User-Agent and Referer below overwrite
            // any headers of the same name.
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36");
            connection.setRequestProperty("Referer", "https://www.bilibili.com");

            // Any status other than 200 ends with null.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                connection.disconnect();
            }

            String jsonStr = response.toString();
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optInt returns 0 when code is missing, so a reply without code counts as success.
            int code = jsonObj.optInt("code");

            if (code != 0) {
                return null;
            }

            JSONObject data = jsonObj.optJSONObject("data");
            if (data == null) {
                return null;
            }

            // ✅ 保存参数供画质切换使用
            storeBiliParams(aid, cid, type);

            // ✅ 根据响应更新画质列表
            updateBiliQualitiesFromResponse(data);

            // durl, a single-file stream, is preferred over dash. In each case only the first
            // entry is used.
            JSONArray durl = data.optJSONArray("durl");
            if (durl != null && durl.length() > 0) {
                JSONObject durlObj = durl.getJSONObject(0);
                String redirectUrl = durlObj.optString("url");
                if (TextUtils.isEmpty(redirectUrl) == false) {
                    return redirectUrl;
                }
            }

            JSONObject dash = data.optJSONObject("dash");
            if (dash != null) {
                JSONArray videoList = dash.optJSONArray("video");
                if (videoList != null && videoList.length() > 0) {
                    JSONObject videoItem = videoList.getJSONObject(0);
                    String baseUrl = videoItem.optString("base_url");
                    if (TextUtils.isEmpty(baseUrl)) {
                        return null;
                    }
                    return baseUrl;
                }
            }

        } catch (Exception e) {
        }
        return null;
    }

    private void storeBiliParams(String aid, String cid, String type) {
        biliAid = aid;
        biliCid = cid;
        biliType = type;
    }

    /**
     * Example: accept_quality [80,64,32] with quality 64 selects index 1. If no entry matches
     * quality, index 0 is selected. Mismatched array lengths leave the current list untouched.
     */
    private void updateBiliQualitiesFromResponse(JSONObject data) {
        // ✅ 每个画质构建为 B站代理地址，切换时再重新解析
        try {
            JSONArray acceptDescription = data.optJSONArray("accept_description");
            JSONArray acceptQuality = data.optJSONArray("accept_quality");
            int currentQuality = data.optInt("quality", -1);  // 当前实际在用的画质

            if (acceptDescription == null || acceptQuality == null ||
                acceptDescription.length() != acceptQuality.length()) {
                return;
            }

            List<QualityOption> newQualities = new ArrayList<>();
            int newSelectedIndex = 0;  // 默认选择第一个画质

            for (int i = 0; i < acceptDescription.length(); i++) {
                String description = acceptDescription.optString(i);
                int qn = acceptQuality.optInt(i);

                TvBoxPlayerManager.QualityOption option = new TvBoxPlayerManager.QualityOption();
                option.label = description;
                option.url = "proxy://do=bili&aid=" + biliAid +
                           "&cid=" + biliCid +
                           "&qn=" + qn +
                           "&type=" + biliType;
                newQualities.add(option);

                // ✅ 如果这是当前实际播放的画质，记录下来
                if (qn == currentQuality) {
                    newSelectedIndex = i;
                }
            }

            // ✅ 线程安全：在主线程更新成员变量和通知 UI
            final List<QualityOption> finalQualities = newQualities;
            final int finalSelectedIndex = newSelectedIndex;

            // The list is replaced in place on the main thread, so any list reference taken from
            // getCurrentQualities sees the new options.
            mainHandler.post(() -> {
                currentQualities.clear();
                currentQualities.addAll(finalQualities);
                currentQualityIndex = finalSelectedIndex;

                if (callback != null) {
                    callback.onQualityChanged(currentQualityIndex);
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * At the last episode a toast is shown instead of playing.
     */
    public void playNextEpisode() {
        PlayLine line = getCurrentLine();
        if (line == null) return;

        int nextIndex = currentEpisode + 1;
        if (nextIndex < line.episodes.size()) {
            playEpisode(nextIndex);
        } else {
            showToast("已经是最后一集");
        }
    }

    public boolean hasNextEpisode() {
        PlayLine line = getCurrentLine();
        if (line == null) return false;
        return currentEpisode + 1 < line.episodes.size();
    }

    /**
     * Passing -1 as the seek means no pending seek is set.
     */
    public void switchLine(int lineIndex) {
        switchLine(lineIndex, 0, -1);  // ✅ 兼容旧调用，保持 episodeIndex=0
    }

    // ✅ 带进度参数的线路切换
    public void switchLine(int lineIndex, long seekPos) {
        switchLine(lineIndex, 0, seekPos);  // ✅ 默认集数从 0 开始
    }

    // ✅ 完整参数的线路切换（用于外部精确控制集数+进度）
    public void switchLine(int lineIndex, int episodeIndex, long seekPos) {
        // Choosing the current line again does nothing, so it cannot be used to replay.
        if (lineIndex == currentLineIndex || lineIndex < 0 || lineIndex >= lines.size()) {
            return;
        }

        currentLineIndex = lineIndex;
        PlayLine line = lines.get(lineIndex);
        
        // ✅ 1. 集数控制：只有调用方明确指定有效集数时才切换
        if (episodeIndex >= 0 && episodeIndex < line.episodes.size()) {
            // 合法集数，保留跳转位置
            if (seekPos > 0) {
                pendingSeek = seekPos;
            }
        } else {
            // 非法集数：重置为第0集，并清除待跳转位置
            episodeIndex = 0;
            pendingSeek = -1;
        }
        
        currentEpisode = episodeIndex;
        currentQualities.clear();
        currentQualityIndex = 0;
        // The index cache is cleared because its keys would now point to the new line's episodes.
        preloadedUrls.clear();

        if (callback != null) {
            callback.onLineChanged(lineIndex);
        }

        // ✅ 线路有剧集时开始播放
        if (!line.episodes.isEmpty()) {
            playEpisode(currentEpisode);
        }
    }

    /**
     * Example: title "Show" and episode "EP1" give the key "Show|EP1". A second call with the same
     * key is skipped, so a replay or quality change does not reload danmaku.
     */
    private void loadDanmakuIfEpisodeChanged(String danmaku, String episodeName) {
        // ✅ 生成集唯一标识：详情页+集名称
        String currentKey = (currentTitle != null ? currentTitle : "") + "|" + (episodeName != null ? episodeName : "");
        
        // ✅ 相同集不重复加载
        if (lastDanmakuEpisodeKey.equals(currentKey) && !lastDanmakuEpisodeKey.isEmpty()) {
            return;
        }
        
        // ✅ 更新当前集标识，并加载新集弹幕
        lastDanmakuEpisodeKey = currentKey;
        videoPlayer.setTvBoxDanmaku(danmaku, currentTitle, episodeName);
    }

    /**
     * Only the upper bound of qualityIndex is checked. currentQualityIndex is updated before the
     * address is known to work. The position is captured now and restored through pendingSeek once
     * the new stream reports ready.
     */
    public void switchQuality(int qualityIndex) {
        if (currentQualities == null || qualityIndex >= currentQualities.size()) {
            return;
        }

        currentQualityIndex = qualityIndex;
        QualityOption quality = currentQualities.get(qualityIndex);
        String url = quality.url;

        if (android.text.TextUtils.isEmpty(url)) {
            return;
        }

        long currentPos = videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;

        // Proxy options need a blocking API call, so they resolve on a worker thread. On failure
        // loading is hidden, the old stream keeps playing and onQualityChanged still reports the
        // new index.
        if (url.startsWith("proxy://") && url.contains("do=bili")) {
            if (callback != null) {
                callback.onLoadingShow();
            }

            new Thread(() -> {
                String realUrl = resolveBiliProxy(url, playHeaders);

                mainHandler.post(() -> {
                    if (android.text.TextUtils.isEmpty(realUrl) == false) {
                        pendingSeek = currentPos;
                        setVideoPlayerUrl(realUrl);
                        videoPlayer.start();
                    } else {
                        if (callback != null) callback.onLoadingHide();
                    }
                    if (callback != null) {
                        callback.onQualityChanged(qualityIndex);
                    }
                });
            }).start();
        } else {
            // Other options are converted here, and setVideoPlayerUrl converts the result again.
            String convertedUrl = safeConvert(url);
            pendingSeek = currentPos;
            mainHandler.post(() -> {
                setVideoPlayerUrl(convertedUrl);
                videoPlayer.start();
                if (callback != null) {
                    callback.onQualityChanged(qualityIndex);
                }
            });
        }
    }

    // ✅ 跳转到指定位置
    public void seekTo(long positionMs) {
        if (videoPlayer != null) {
            videoPlayer.seekTo(positionMs);
        }
    }

    // ✅ 获取当前播放位置
    public long getCurrentPosition() {
        return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
    }

    // ✅ 获取总时长
    public long getDuration() {
        return videoPlayer != null ? videoPlayer.getDuration() : 0;
    }

    // ✅ 暂停播放
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    // ✅ 恢复播放
    public void resume() {
        if (videoPlayer != null) {
            videoPlayer.resume();
        }
    }

    // ✅ 重置播放
    public void reset() {
        if (videoPlayer != null) {
            videoPlayer.reset();
        }
        isPreparing = false;
        pendingSeek = -1;
    }

    private List<QualityOption> parseQualityList(String qualityStr) {
        List<QualityOption> qualities = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(qualityStr);
            for (int i = 0; i < array.length(); i += 2) {
                String label = array.optString(i);
                String url = (i + 1) < array.length() ? array.optString(i + 1) : "";
                if (android.text.TextUtils.isEmpty(label) == false && android.text.TextUtils.isEmpty(url) == false) {
                    QualityOption option = new QualityOption();
                    option.label = label;
                    if (url.startsWith("proxy://") && url.contains("do=bili")) {
                        option.url = url;
                    } else {
                        option.url = ProxyUrlHelper.convert(url);
                    }
                    qualities.add(option);
                }
            }
        } catch (Exception e) {
        }
        return qualities;
    }

    /**
     * Falls back to the input when ProxyUrlHelper returns null; empty input is returned unchanged.
     */
    private String safeConvert(String url) {
        if (android.text.TextUtils.isEmpty(url)) return url;
        String converted = ProxyUrlHelper.convert(url);
        return converted != null ? converted : url;
    }

    private void setVideoPlayerUrl(String url) {
        String safeUrl = safeConvert(url);
        // An empty header map is passed as null rather than as an empty map.
        videoPlayer.setVideoUrl(safeUrl, playHeaders.isEmpty() ? null : playHeaders);
    }

    /**
     * Used by the sniff paths. It clears isPreparing first, so even a rejected address ends the
     * preparing state.
     */
    private void startPlayback(String url, String title) {
        isPreparing = false;
        if (android.text.TextUtils.isEmpty(url) || "null".equalsIgnoreCase(url)) {
            showToast("无法获取有效播放地址");
            if (callback != null) callback.onLoadingHide();
            return;
        }

        savedPlayUrl = safeConvert(url);
        savedPlayTitle = title;

        videoPlayer.setVideoTitle(title);
        videoPlayer.setSkipTitle(currentTitle);
        setVideoPlayerUrl(savedPlayUrl);
        videoPlayer.start();

        if (callback != null) {
            callback.onPlayStart(savedPlayUrl, savedPlayTitle);
        }
    }

    /**
     * Has two detection routes: a script run when the page finishes, and navigations caught in
     * shouldOverrideUrlLoading. A five-second timer falls back to jumpUrl. Must be called on the
     * main thread, because it creates a WebView.
     */
    public void startWebViewSniff(String jumpUrl, String title) {
        if (currentWebView != null) {
            currentWebView.destroy();
            currentWebView = null;
        }

        currentWebView = new WebView(context);
        WebSettings settings = currentWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36");
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowFileAccess(false);

        // A one-element array so the callback lambdas can set the flag.
        final boolean[] foundVideo = {false};

        this.savedPlayTitle = title;

        currentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Collects the src of every video and source element; evaluateJavascript hands the
                // array back as JSON text.
                String js = "(function() {" +
                    "  var videos = document.querySelectorAll('video');" +
                    "  var sources = document.querySelectorAll('source');" +
                    "  var result = [];" +
                    "  videos.forEach(function(v) { if (v.src) result.push(v.src); });" +
                    "  sources.forEach(function(s) { if (s.src) result.push(s.src); });" +
                    "  return result;" +
                    "})();";

                view.evaluateJavascript(js, result -> {
                    // An empty page result arrives as the text "null" or "[]", and both are
                    // skipped.
                    if (android.text.TextUtils.isEmpty(result) == false && !"null".equals(result) && !"[]".equals(result)) {
                        try {
                            JSONArray arr = new JSONArray(result);
                            for (int i = 0; i < arr.length(); i++) {
                                String videoUrl = arr.optString(i);
                                // Matching is by substring, so ".ts" also matches an address that
                                // merely contains it. Only the first match is played.
                                if (android.text.TextUtils.isEmpty(videoUrl) == false &&
                                    (videoUrl.contains(".mp4") || videoUrl.contains(".m3u8") ||
                                     videoUrl.contains(".ts") || videoUrl.contains(".flv"))) {
                                    foundVideo[0] = true;
                                    mainHandler.post(() -> {
                                        showToast("嗅探到视频地址");
                                        startPlayback(videoUrl, savedPlayTitle);
                                    });
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                // 5 秒内未嗅探到视频地址时，直接播放原地址
                mainHandler.postDelayed(() -> {
                    if (foundVideo[0] || view != currentWebView) return;
                    mainHandler.post(() -> startPlayback(jumpUrl, savedPlayTitle));
                    if (currentWebView != null) {
                        currentWebView.destroy();
                        currentWebView = null;
                    }
                }, 5000);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(".mp4") || url.contains(".m3u8") || url.contains(".ts") ||
                    url.contains(".flv") || url.contains("video") || url.contains("play")) {
                    foundVideo[0] = true;
                    mainHandler.post(() -> {
                        startPlayback(url, savedPlayTitle);
                        if (currentWebView != null) {
                            currentWebView.destroy();
                            currentWebView = null;
                        }
                    });
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        currentWebView.loadUrl(jumpUrl);
    }

    /**
     * Loading is hidden by the player listener before this forwards the error.
     */
    private void handlePlayError(Exception e) {
        if (callback != null) {
            callback.onPlayError(e);
        }
    }

    /**
     * Posted so worker threads can call it. Without a callback a system Toast is shown using the
     * stored context.
     */
    private void showToast(String msg) {
        if (android.text.TextUtils.isEmpty(msg)) return;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onShowToast(msg);
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tasks already posted are removed, and results of playEpisode workers still running are
     * dropped.
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        // Makes every captured requestId stale. After this, callback is null, so later showToast
        // calls fall back to a system Toast.
        playRequestId++;
        if (currentWebView != null) {
            currentWebView.stopLoading();
            currentWebView.destroy();
            currentWebView = null;
        }
        // ✅ 清理 pendingSeek，避免残留状态影响下一集
        pendingSeek = -1;
        callback = null;
        preloadedUrls.clear();
    }
}
