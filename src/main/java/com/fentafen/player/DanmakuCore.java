/*
 * Drives a danmaku overlay view: it configures a rendering context from persisted settings, loads
 * comment data from a raw string, a URL, a TVBox-supplied value or a search across a fixed list of
 * comment APIs, and turns parsed comments into drawn items. Parsing runs on worker threads and
 * produces parallel lists of float[] {timeSeconds, type, fontSize, color} and text. The main
 * thread caches these lists and calls prepare on the view, and the engine's prepared() callback
 * adds the cached items and starts playback. The TVBox URL path polls every 3 seconds using a
 * retry counter; clear() and release() set that counter to its maximum to stop polling. Settings
 * setters clamp their value, reapply the context config and save to SharedPreferences.
 */
package com.fentafen.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 弹幕核心管理器 - 基于 DanmakuFlameMaster (bilibili开源弹幕引擎)
 *
 * 功能:
 * - 完整弹幕渲染（滚动/顶部/底部）
 * - 弹幕样式配置（字号/速度/透明度/行数/描边）
 * - TVBox弹幕接口支持（XML/JSON自动识别）
 * - 用户自配弹幕源（DandanPlay/LogVar API）
 * - 关键词过滤 + 防重叠
 * - 播放进度同步
 */
public class DanmakuCore {

    // ==================== 用户弹幕源 ====================
    private static final String[] USER_SOURCES = {
        "https://api.dandanplay.net",
        "https://danmaku-a.example/API_TOKEN",
        "https://danmaku-b.example/api"
    };
    /**
     * Parallel to USER_SOURCES by index: searchUserSources reads both arrays with the same index,
     * so they must keep the same length and order.
     */
    private static final String[] USER_SOURCE_NAMES = {
        "DandanPlay", "LogVar v1.19", "LogVar v1.14"
    };

    // ==================== 基础字段 ====================
    private final Context context;
    /**
     * Bound to the main looper. Worker threads post engine calls, cache updates and listener calls
     * through it, so the view and the cached lists are touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ==================== 弹幕引擎 ====================
    private IDanmakuView danmakuView;
    /**
     * Created in createDanmakuView and null before it. Until then applyDanmakuConfig returns
     * early, so setters only store and persist their values.
     */
    private DanmakuContext danmakuContext;

    // ==================== 弹幕配置 ====================
    private float textSize = 32f;          // 默认字号 32
    /**
     * Applied as the inverse scroll factor, so speed 2 gives scrollSpeedFactor 0.5 and speed 0.5
     * gives 2.
     */
    private float speed = 1f;              // 弹幕速度 1x
    private int maxLines = 6;              // 最大屏行数
    private float alpha = 1f;              // 透明度 1.0
    private int strokeWidth = 5;           // 描边宽度 5
    private boolean preventOverlap = true; // 防重叠
    private boolean isEnabled = true;      // 弹幕开关
    private final List<String> filterKeywords = new ArrayList<>(); // 关键词过滤

    // ==================== 数据源 ====================
    private String dataSourceUrl = "";
    private String dataSourceName = "";
    /**
     * Holds the number of items actually added by addCachedDanmaku. It is reset to 0 before each
     * prepare, so prepared() starts playback only if that batch produced items.
     */
    private int totalDanmakuCount = 0;
    private String danmakuStatus = "未加载";

    // ==================== 状态 ====================
    private boolean isPrepared = false;
    /**
     * Tracks start/pause calls made through this class; isRunning also requires the view to exist
     * and be prepared.
     */
    private boolean isDanmakuRunning = false;
    private ProgressProvider progressProvider;
    private DanmakuInitCallback initCallback;

    // ==================== 弹幕原始数据缓存 ====================
    // 解析结果暂存，待 prepared() 回调时再创建弹幕
    private final List<float[]> cachedRawParams = new ArrayList<>(); // [timeSeconds, type, fontSize, color]
    /**
     * Index i here pairs with index i of cachedRawParams. Every path that clears or fills one list
     * does the same to the other, and addSampleRealDanmaku reads both at the same index.
     */
    private final List<String> cachedRawTexts = new ArrayList<>();

    // ==================== TVBox URL 轮询 ====================
    private static final long TVBOX_URL_RETRY_DELAY_MS = 3000; // 重试间隔 3 秒
    private static final int TVBOX_URL_MAX_RETRIES = 8;         // 最大重试次数
    /**
     * Counts consecutive polls that failed or returned unchanged data. Reaching
     * TVBOX_URL_MAX_RETRIES ends polling, and clear() and release() set it to that maximum to
     * cancel pending polls.
     */
    private int tvboxUrlRetryCount = 0;
    /**
     * Each successful poll is compared with this value, and only content that differs is reloaded.
     */
    private String tvboxUrlLastData = "";   // 上次成功的数据，用于变化检测

    // ==================== 回调接口 ====================
    public interface DanmakuLoadCallback {
        /**
         * Delivered on the main thread through the handler in every path except the plugin-data
         * branch of loadFromTvBox, which calls it directly on the caller's thread.
         */
        void onDanmakuLoaded(String danmakuData, String sourceUrl, String sourceName);
        void onDanmakuError(String error);
    }

    public interface ProgressProvider {
        long getCurrentPosition();
    }

    public interface DanmakuInitCallback {
        /**
         * Receives the count actually added. It is fired only from prepared() when that count is
         * above 0, while onInitError is posted when parsing yields nothing or throws.
         */
        void onInitSuccess(int danmakuCount);
        void onInitError(String error);
    }

    // ==================== 构造函数 ====================
    public DanmakuCore(Context context) {
        this.context = context;
        // Loaded here so the fields already hold persisted values when createDanmakuView applies
        // them to the new context.
        loadSettings();
    }

    public void setProgressProvider(ProgressProvider provider) {
        this.progressProvider = provider;
    }

    // ==================== 初始化 ====================
    public View createDanmakuView() {
        // Must run before anything can render: it builds the context, installs the engine
        // callback, and prepares the view for any data that was cached before the view existed.
        DanmakuView view = new DanmakuView(context);
        view.setClickable(false); // 不拦截点击，让点击穿透到视频播放器
        view.setFocusable(false);
        danmakuView = view;
        danmakuContext = DanmakuContext.create();
        applyDanmakuConfig();

        danmakuView.setCallback(new DrawHandler.Callback() {
            @Override
            public void updateTimer(DanmakuTimer timer) {}

            @Override
            public void drawingFinished() {}

            @Override
            public void danmakuShown(BaseDanmaku d) {}

            @Override
            public void prepared() {
                isPrepared = true;
                // Cached items are added only now because addDanmakuBatch returns 0 unless
                // danmakuView.isPrepared() is true.
                if (!cachedRawParams.isEmpty()) {
                    addCachedDanmaku();
                }
                if (danmakuView != null) {
                    ((View) danmakuView).setVisibility(View.VISIBLE);
                }
                // 弹幕引擎准备好后自动启动播放
                if (totalDanmakuCount > 0 && danmakuView != null) {
                    // A successful load overrides a disabled switch. isEnabled is set back to true
                    // in memory only, because saveSettings is not called here.
                    if (!isEnabled) {
                        // 有弹幕时自动重新开启并显示
                        isEnabled = true;
                        ((View) danmakuView).setVisibility(View.VISIBLE);
                    }
                    // Comment times are offsets from 0 (baseTimeMs 0 in addCachedDanmaku), so the
                    // engine clock is reset to 0; syncProgress later moves it to the player
                    // position.
                    danmakuView.seekTo(0L);  // 重置时间到 0，让弹幕从起点开始参与绘制
                    danmakuView.start();
                    isDanmakuRunning = true;
                    danmakuStatus = "弹幕运行中 (" + totalDanmakuCount + " 条)";
                    if (initCallback != null) {
                        initCallback.onInitSuccess(totalDanmakuCount);
                    }
                } else {
                    danmakuStatus = "无弹幕";
                }
            }
        });

        // 视图创建前已缓存的数据：在此 prepare，prepared() 回调时创建弹幕
        if (!cachedRawParams.isEmpty()) {
            // Reset so that the count reported by prepared() reflects only this cached batch.
            totalDanmakuCount = 0;
            // The parser returns an empty collection; the real items come from the cache once
            // prepared() fires.
            danmakuView.prepare(new BaseDanmakuParser() {
                @Override
                protected IDanmakus parse() {
                    return new Danmakus();
                }
            }, danmakuContext);
        }

        return (View) danmakuView;
    }

    private void applyDanmakuConfig() {
        if (danmakuContext == null) return;
        // The line limit applies only to right-to-left scrolling items. Overlap prevention covers
        // scrolling and top items, but not bottom items.
        Map<Integer, Integer> maxLines2 = new HashMap<>();
        maxLines2.put(BaseDanmaku.TYPE_SCROLL_RL, maxLines);
        Map<Integer, Boolean> overlap = new HashMap<>();
        overlap.put(BaseDanmaku.TYPE_SCROLL_RL, preventOverlap);
        overlap.put(BaseDanmaku.TYPE_FIX_TOP, preventOverlap);
        // 滚动速度系数取速度的倒数：scrollSpeedFactor = 1 / speed
        float scrollSpeedFactor = (speed > 0f) ? (1f / speed) : 1f;

        // Duplicate merging is off, so identical texts each appear. The text scale is textSize/25,
        // so the default 32 gives 1.28 and 20 gives 0.8.
        danmakuContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, strokeWidth)
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(scrollSpeedFactor)
                .setScaleTextSize(textSize / 25f) // 缩放系数：font/25 让实际字号随 textSize 变化
                .setMaximumLines(maxLines2)
                .preventOverlapping(overlap)
                .setDanmakuTransparency(alpha);
    }

    /**
     * 创建 BaseDanmaku，返回添加成功的数量
     */
    private int addDanmakuBatch(List<float[]> rawParams, List<String> rawTexts, long baseTimeMs) {
        // Returns 0 when the view is missing or not prepared. addCachedDanmaku stores this 0 as
        // the total and still empties the cache.
        if (danmakuView == null || !danmakuView.isPrepared() || danmakuContext == null) {
            return 0;
        }
        int cnt = 0;
        for (int i = 0; i < rawParams.size(); i++) {
            float[] p = rawParams.get(i);
            String text = rawTexts.get(i);
            // p[1] (type) gives top (5) or bottom (4) entries; every other type becomes a
            // right-to-left scroller.
            int type = (int) p[1];
            int drawType = (type == BaseDanmaku.TYPE_FIX_TOP || type == BaseDanmaku.TYPE_FIX_BOTTOM)
                    ? type : BaseDanmaku.TYPE_SCROLL_RL;
            BaseDanmaku item = danmakuContext.mDanmakuFactory.createDanmaku(drawType);
            if (item == null) continue;
            // Converts seconds to engine milliseconds: p[0] = 12.5 with base 0 gives 12500 ms.
            item.setTime(baseTimeMs + (long) (p[0] * 1000f));
            // Per-comment size straight from the data (25 for dandan entries); the context's scale
            // factor from applyDanmakuConfig is applied on top.
            item.textSize = p[2];
            item.textColor = (int) p[3];
            item.text = text;
            item.textShadowColor = 0xFF000000; // 黑色阴影，增强可读性
            // Copies the context's global flag values so the item follows the context's current
            // settings.
            item.flags = danmakuContext.mGlobalFlagValues;
            danmakuView.addDanmaku(item);
            cnt++;
        }
        return cnt;
    }

    // ==================== 数据加载 ====================

    /**
     * 从原始字符串加载弹幕数据（XML 或 Dandan JSON）
     * 在后台线程解析，完成后回到主线程缓存结果并重新 prepare，
     * 弹幕在 prepared() 回调中创建
     */
    public void loadFromData(String data, String sourceName) {
        // Null or empty data only updates the status; no init callback fires.
        if (data == null || data.isEmpty()) {
            danmakuStatus = "无弹幕数据";
            return;
        }
        // Both the name and the URL fields get the label, because no URL is known for raw data.
        dataSourceName = sourceName != null ? sourceName : "弹幕数据";
        dataSourceUrl = sourceName != null ? sourceName : "弹幕数据";
        danmakuStatus = "加载中...";

        // Parses on a worker thread into local lists that only the main-thread post below
        // publishes to the shared cache.
        new Thread(() -> {
            try {
                List<float[]> rawParams = new ArrayList<>();
                List<String> rawTexts = new ArrayList<>();
                parseRawDataToParams(data, rawParams, rawTexts);

                // Every entry may have been dropped by filtering or by failed p parsing; this case
                // reports an error instead of preparing.
                if (rawParams.size() == 0) {
                    danmakuStatus = "无弹幕";
                    handler.post(() -> {
                        if (initCallback != null) initCallback.onInitError("无弹幕数据");
                    });
                    return;
                }

                handler.post(() -> {
                    // With no view yet the data is only cached; createDanmakuView later prepares
                    // the view and prepared() adds the items.
                    if (danmakuView == null || danmakuContext == null) {
                        cachedRawParams.clear(); cachedRawParams.addAll(rawParams);
                        cachedRawTexts.clear(); cachedRawTexts.addAll(rawTexts);
                        return;
                    }
                    // 暂存数据参数（prepared() 回调时用这些数据创建弹幕）
                    cachedRawParams.clear(); cachedRawParams.addAll(rawParams);
                    cachedRawTexts.clear(); cachedRawTexts.addAll(rawTexts);
                    totalDanmakuCount = 0;

                    // A view that was prepared before is stopped so that prepare can restart it
                    // with the new batch.
                    if (danmakuView.isPrepared()) {
                        danmakuView.stop();
                    }

                    // 重新 prepare，完成后通过 prepared() 回调启动
                    danmakuView.prepare(new BaseDanmakuParser() {
                        @Override
                        protected IDanmakus parse() {
                            // 数据已在后台线程解析，这里只返回空集合
                            // prepared() 回调时会用缓存数据创建弹幕
                            return new Danmakus();
                        }
                    }, danmakuContext);
                });

            } catch (Exception e) {
                // The exception message can be null, and it is passed on as it is.
                handler.post(() -> {
                    if (initCallback != null) {
                        initCallback.onInitError(e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * 将缓存的参数列表创建为 BaseDanmaku（在 prepared() 回调中调用）
     */
    private void addCachedDanmaku() {
        if (cachedRawParams.isEmpty()) return;
        int cnt = addDanmakuBatch(cachedRawParams, cachedRawTexts, 0L);
        // Replaces the total instead of adding to it, so each load reports only its own batch.
        totalDanmakuCount = cnt;
        // After this the cache is empty, so addSampleRealDanmaku finds samples only while a load
        // is still waiting for prepared().
        cachedRawParams.clear();
        cachedRawTexts.clear();
    }

    private void parseRawDataToParams(String data, List<float[]> paramList, List<String> textList) throws Exception {
        // The format is chosen by the first non-space character: '<' means XML, and anything else
        // is parsed as a JSON object. Text that is not JSON throws, and loadFromData turns that
        // into onInitError.
        String trimmed = data.trim();
        if (trimmed.startsWith("<")) {
            parseXmlDataToParams(trimmed, paramList, textList);
        } else {
            parseJsonDataToParams(trimmed, paramList, textList);
        }
    }

    /**
     * XML弹幕解析（B站格式） → float[] 参数对
     */
    private void parseXmlDataToParams(String xml, List<float[]> paramList, List<String> textList) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Each d element supplies a p attribute with comma-separated parameters plus its text
            // content.
            if (eventType == XmlPullParser.START_TAG && "d".equals(parser.getName())) {
                String pAttr = parser.getAttributeValue(null, "p");
                String text = null;
                // Advances one event to reach the text. A self-closed or empty element yields
                // END_TAG, so text stays null and the entry is skipped.
                int next = parser.next();
                if (next == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                if (text == null && parser.getEventType() == XmlPullParser.TEXT) {
                    text = parser.getText();
                }
                // Entries without p, with blank text, or containing a filter keyword are dropped;
                // stored text is trimmed.
                if (pAttr != null && text != null && !text.trim().isEmpty() && !isFiltered(text)) {
                    float[] params = parseBilibiliP(pAttr);
                    if (params != null) {
                        paramList.add(params);
                        textList.add(text.trim());
                    }
                }
            }
            // The outer loop advances past whatever event the inner read stopped on.
            eventType = parser.next();
        }
    }

    /**
     * JSON弹幕解析（弹弹play格式） → float[] 参数对
     */
    private void parseJsonDataToParams(String json, List<float[]> paramList, List<String> textList) throws Exception {
        JSONObject root = new JSONObject(json);
        // A missing or non-array "comments" field yields no entries, which loadFromData reports as
        // no data.
        JSONArray comments = root.optJSONArray("comments");
        if (comments == null) return;
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            String message = c.optString("m", "");
            if (message.isEmpty() || isFiltered(message)) continue;
            float[] params;
            String p = c.optString("p", "");
            // A "p" string is preferred. Otherwise separate t, type and c fields are read with the
            // font size fixed at 25, defaulting to time 0, type 1 and white.
            if (!p.isEmpty()) {
                params = parseDandanP(p);
            } else {
                float time = (float) c.optDouble("t", 0);
                float type = c.optInt("type", 1);
                String color = c.optString("c", "ffffff");
                params = new float[]{time, type, 25f, parseColor(color)};
            }
            if (params != null) {
                paramList.add(params);
                textList.add(message);
            }
        }
    }

    /**
     * Reads time,type,fontSize,color with a decimal color. Fewer than 4 fields or any parse
     * failure gives null and drops the entry; type outside 1..8 becomes 1 and size outside 10..100
     * becomes 25. Example: "3.0,5,30,255" gives {3.0, 5, 30, 0xFF0000FF as float}.
     */
    private float[] parseBilibiliP(String pAttr) {
        try {
            String[] parts = pAttr.split(",");
            if (parts.length < 4) return null;
            float timeSeconds = Float.parseFloat(parts[0]);
            int type = Integer.parseInt(parts[1]);
            if (type < 1 || type > 8) type = 1;
            float fontSize = Float.parseFloat(parts[2]);
            if (fontSize < 10 || fontSize > 100) fontSize = 25f;
            int color = Integer.parseInt(parts[3]);
            // Values up to 0xFFFFFF are treated as plain RGB and made opaque by adding alpha FF.
            if (color <= 0xFFFFFF) color |= 0xFF000000;
            return new float[]{timeSeconds, (float) type, fontSize, (float) color};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析弹弹play格式的 p 字段: time,type,color
     * @return float[]{timeSeconds, type, fontSize, color} 或 null
     */
    private float[] parseDandanP(String pAttr) {
        // Types other than 1, 4 and 5 become 1, and the font size is always 25. Example:
        // "8.2,4,16711680" gives {8.2, 4, 25, 0xFFFF0000 as float}.
        try {
            String[] parts = pAttr.split(",");
            if (parts.length < 3) return null;
            float timeSeconds = Float.parseFloat(parts[0]);
            int type = Integer.parseInt(parts[1]);
            if (type != 1 && type != 4 && type != 5) type = 1;
            int color = Integer.parseInt(parts[2]);
            if (color <= 0xFFFFFF) color |= 0xFF000000;
            return new float[]{timeSeconds, (float) type, 25f, (float) color};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses hex with an optional leading '#' and forces alpha to FF, so "#00ff00" gives
     * 0xFF00FF00; unparsable text gives opaque white.
     */
    private int parseColor(String color) {
        try {
            String c = color.startsWith("#") ? color.substring(1) : color;
            int rgb = Integer.parseInt(c, 16);
            return rgb | 0xFF000000;
        } catch (Exception e) {
            return 0xFFFFFFFF;
        }
    }

    public void loadFromUrl(String url, String sourceName) {
        loadFromUrl(url, sourceName, null);
    }

    /**
     * Fetches the body on a worker thread and hands it to loadFromData. onDanmakuLoaded fires once
     * the body is read, whether or not parsing later yields any items.
     */
    public void loadFromUrl(String url, String sourceName, DanmakuLoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            danmakuStatus = "无弹幕地址";
            if (callback != null) handler.post(() -> callback.onDanmakuError("无弹幕地址"));
            return;
        }
        dataSourceUrl = url;
        dataSourceName = sourceName != null ? sourceName : url;
        danmakuStatus = "加载中...";

        new Thread(() -> {
            try {
                // No status check is made here: an error response makes getInputStream throw,
                // which ends in the "加载失败" status and onDanmakuError.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (url.contains("bilibili.com")) {
                    conn.setRequestProperty("Referer", "https://www.bilibili.com");
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int len;
                while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
                in.close(); conn.disconnect();
                String data = new String(bos.toByteArray(), "UTF-8");
                // Called from the worker thread, but loadFromData starts its own thread and posts
                // cache updates to the main thread.
                loadFromData(data, sourceName);
                if (callback != null) handler.post(() -> callback.onDanmakuLoaded(data, url, sourceName));
            } catch (Exception e) {
                danmakuStatus = "加载失败: " + e.getMessage();
                if (callback != null) handler.post(() -> callback.onDanmakuError(e.getMessage()));
            }
        }).start();
    }

    /**
     * 从TVBox XBPlayer传入的弹幕接口加载
     * - URL：自动轮询（每3秒，连续8次失败后降级）
     * - 插件直接返回弹幕数据：直接解析
     * - 空/无效：降级到用户源
     */
    public void loadFromTvBox(String tvboxDanmaku, String videoTitle, String episodeName,
                               DanmakuLoadCallback callback) {
        // Routes the value four ways: empty or placeholder values go to the user sources, http(s)
        // URLs are polled, and anything else is parsed as comment data.
        if (TextUtils.isEmpty(tvboxDanmaku)) {
            // TVBox 未提供弹幕地址，降级到用户源
            searchUserSources(videoTitle, episodeName, callback);
            return;
        }

        String trimmed = tvboxDanmaku.trim();

        // 非空但无效值（null、undefined、0、none 等），降级到用户源
        if (isInvalidPlaceholder(trimmed)) {
            searchUserSources(videoTitle, episodeName, callback);
            return;
        }

        // URL：自动轮询加载
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            // A new polling session starts fresh, which also undoes the maximum count left by a
            // previous clear() or release().
            tvboxUrlRetryCount = 0;
            tvboxUrlLastData = "";
            loadTvBoxUrlWithRetry(trimmed, videoTitle, episodeName, callback);
            return;
        }

        // 直接弹幕数据（插件内置弹幕），直接解析加载
        loadFromData(trimmed, "TVBox弹幕(插件)");
        if (callback != null) {
            // Called synchronously on the caller's thread, before loadFromData has finished
            // parsing.
            callback.onDanmakuLoaded(trimmed, "TVBox弹幕(插件)", "TVBox弹幕(插件)");
        }
    }

    /** 判断值是否为常见的无效占位值 */
    private boolean isInvalidPlaceholder(String val) {
        if (val == null) return true;
        // Trimmed and lower-cased first, so " NULL " or "N/A" counts as a placeholder.
        String lower = val.trim().toLowerCase(Locale.ROOT);
        return lower.equals("null") || lower.equals("undefined")
                || lower.equals("none")  || lower.equals("nil")
                || lower.equals("n/a")   || lower.equals("na")
                || lower.equals("")      || lower.equals("0");
    }

    /**
     * TVBox URL弹幕 - 带轮询重试加载
     * 每 3 秒请求一次 URL：
     *   - 返回空/无效 → 停止轮询，降级到用户源
     *   - 内容没变化 → 继续轮询
     *   - 内容变了   → 重新加载
     * 连续 8 次失败 → 降级到用户源
     */
    private void loadTvBoxUrlWithRetry(String url, String videoTitle, String episodeName,
                                        DanmakuLoadCallback callback) {
        // Each poll runs on a new thread. Follow-up polls are scheduled through the main handler
        // with a 3 second delay.
        new Thread(() -> {
            boolean shouldRetry = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (url.contains("bilibili.com")) {
                    conn.setRequestProperty("Referer", "https://www.bilibili.com");
                }

                int code = conn.getResponseCode();
                // Any status other than 200 counts as a failed attempt. When the counter is
                // exhausted, the user sources are searched.
                if (code != 200) {
                    conn.disconnect();
                    // HTTP 失败，视为请求错误 → 重试
                    shouldRetry = scheduleTvBoxUrlRetry(url, videoTitle, episodeName, callback, false);
                    if (!shouldRetry) {
                        fallbackToUserSources(videoTitle, episodeName, callback);
                    }
                    return;
                }

                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int len;
                while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
                in.close(); conn.disconnect();
                String data = new String(bos.toByteArray(), "UTF-8");

                // 检查返回的是否为真实弹幕数据
                if (isDataEmpty(data)) {
                    // 接口可达但内容为空 → 停止重试，降级到用户源
                    fallbackToUserSources(videoTitle, episodeName, callback);
                    return;
                }

                // 数据有效：检查是否变化
                boolean changed = !data.equals(tvboxUrlLastData);
                if (changed) {
                    tvboxUrlLastData = data;
                    final String finalData = data;
                    // Reloading is posted to the main thread, and the counter check there discards
                    // the result if polling was cancelled meanwhile.
                    handler.post(() -> {
                        // clear()/release() 已终止轮询时丢弃这次结果
                        if (tvboxUrlRetryCount >= TVBOX_URL_MAX_RETRIES) return;
                        loadFromData(finalData, "TVBox弹幕");
                        if (callback != null) {
                            callback.onDanmakuLoaded(finalData, url, "TVBox弹幕");
                        }
                    });
                }

                // 接口可达且有数据 → 仅在有变化时重置重试计数，继续按间隔轮询
                handler.post(() -> {
                    if (tvboxUrlRetryCount < TVBOX_URL_MAX_RETRIES) {
                        scheduleTvBoxUrlRetry(url, videoTitle, episodeName, callback, changed);
                    }
                });

            } catch (Exception e) {
                // 请求异常 → 重试
                if (!scheduleTvBoxUrlRetry(url, videoTitle, episodeName, callback, false)) {
                    fallbackToUserSources(videoTitle, episodeName, callback);
                }
            }
        }).start();
    }

    /**
     * 检查弹幕数据是否为空
     * 支持 XML 弹幕和 JSON(Dandan) 弹幕格式判断
     */
    private boolean isDataEmpty(String data) {
        if (data == null || data.trim().isEmpty()) return true;
        String trimmed = data.trim();
        if (trimmed.startsWith("<")) {
            // XML 弹幕格式：检查是否包含弹幕条目
            return !trimmed.contains("<d ");
        }
        // JSON 格式（弹弹play/Dandan）：检查 comments 数组
        try {
            JSONObject obj = new JSONObject(trimmed);
            JSONArray comments = obj.optJSONArray("comments");
            // An object counts as non-empty only if "comments", the array the parser reads, is a
            // non-empty array. Text that is not valid JSON counts as empty.
            return comments == null || comments.length() == 0;
        } catch (Exception e) {
            return true;
        }
    }

    /** 降级到用户自配弹幕源（在主线程执行） */
    private void fallbackToUserSources(String videoTitle, String episodeName, DanmakuLoadCallback callback) {
        // Posted so that searchUserSources, which calls clear(), runs on the main thread.
        handler.post(() -> searchUserSources(videoTitle, episodeName, callback));
    }

    /**
     * 调度下一次 TVBox URL 重试
     * @param resetCount true=重置计数器，false=递增计数器（请求失败或数据无变化）
     * @return true=已调度继续重试，false=已达最大重试次数
     */
    private boolean scheduleTvBoxUrlRetry(String url, String videoTitle, String episodeName,
                                           DanmakuLoadCallback callback, boolean resetCount) {
        if (resetCount) {
            tvboxUrlRetryCount = 0;
        } else {
            tvboxUrlRetryCount++;
        }
        // Example: a counter at 7 plus another failure reaches 8, so nothing is scheduled and
        // false is returned.
        if (tvboxUrlRetryCount < TVBOX_URL_MAX_RETRIES) {
            handler.postDelayed(() -> {
                // clear()/release() 会把计数置满以终止轮询
                if (tvboxUrlRetryCount < TVBOX_URL_MAX_RETRIES) {
                    loadTvBoxUrlWithRetry(url, videoTitle, episodeName, callback);
                }
            }, TVBOX_URL_RETRY_DELAY_MS);
            return true;
        }
        return false; // 已达最大重试
    }

    public void loadFromTvBox(String tvboxDanmaku, String videoTitle, String episodeName) {
        loadFromTvBox(tvboxDanmaku, videoTitle, episodeName, null);
    }

    // ==================== 用户自配弹幕源搜索（兜底） ====================
    public void searchUserSources(String videoTitle, String episodeName, DanmakuLoadCallback callback) {
        // A missing title reports an error without clearing the current comments.
        if (videoTitle == null || videoTitle.isEmpty()) {
            if (callback != null) handler.post(() -> callback.onDanmakuError("无标题"));
            return;
        }
        // Stops TVBox polling and wipes shown items and the cache before the search begins.
        clear();
        dataSourceUrl = "";
        dataSourceName = "";
        danmakuStatus = "搜索中...";
        final String searchTitle = cleanTitle(videoTitle);
        new Thread(() -> {
            // Sources are tried in array order, and the first one with at least one comment wins.
            // The data is handed to the callback, whose caller passes it to loadFromData; with no
            // callback (loadFromTvBox's fallback) it is loaded here.
            for (int i = 0; i < USER_SOURCES.length; i++) {
                String apiUrl = USER_SOURCES[i];
                String sourceName = USER_SOURCE_NAMES[i];
                try {
                    // Errors from one source are swallowed so the next source is tried.
                    String data = fetchDanmaku(apiUrl, searchTitle, episodeName);
                    if (data != null && !data.isEmpty()) {
                        // 校验数据是否包含真实弹幕内容
                        String trimmed = data.trim();
                        boolean hasContent = false;
                        // Accepts XML containing "<d " or JSON starting with '{' whose comments
                        // array is non-empty; anything else moves on to the next source.
                        if (trimmed.startsWith("<")) {
                            hasContent = trimmed.contains("<d ");
                        } else if (trimmed.startsWith("{")) {
                            try {
                                JSONObject obj = new JSONObject(data);
                                JSONArray comments = obj.optJSONArray("comments");
                                hasContent = comments != null && comments.length() > 0;
                            } catch (Exception ignored) {}
                        }
                        if (hasContent) {
                            final String finalData = data;
                            final String finalUrl = apiUrl;
                            final String finalName = sourceName;
                            if (callback != null) {
                                handler.post(() -> callback.onDanmakuLoaded(finalData, finalUrl, finalName));
                            } else {
                                handler.post(() -> loadFromData(finalData, finalName));
                            }
                            return;
                        }
                    }
                } catch (Exception ignored) {}
            }
            // 所有源均无弹幕
            danmakuStatus = "无弹幕";
            dataSourceName = "无弹幕";
            if (callback != null) handler.post(() -> callback.onDanmakuError("所有源均无结果"));
        }).start();
    }

    /**
     * Same search as searchUserSources, under another name.
     */
    public void searchDandanPlay(String animeName, String episodeName, DanmakuLoadCallback callback) {
        searchUserSources(animeName, episodeName, callback);
    }

    private String fetchDanmaku(String apiUrl, String videoTitle, String episodeName) throws Exception {
        // The number after E/EP/Episode or inside 第..集 is used, else the first run of digits once
        // resolution tags are removed; leading zeros are stripped. Example: "第012集" gives "12", and
        // "S01E05" gives "5". If the number is too long for an int, the digit string is kept as
        // it is.
        String episodeInfo = extractEpisodeNumber(episodeName);
        if (episodeInfo == null) {
            // 提取不到数字时沿用原始剧集名
            episodeInfo = episodeName != null ? episodeName : "";
        }
        String searchUrl = apiUrl + "/api/v2/search/episodes?anime="
                + URLEncoder.encode(videoTitle, "UTF-8");
        // The episode parameter is added only when a number or a non-empty episode name is
        // present.
        if (!episodeInfo.isEmpty()) {
            searchUrl += "&episode=" + URLEncoder.encode(episodeInfo, "UTF-8");
        }
        String searchResult = httpGet(searchUrl, 10000, 15000);
        if (searchResult == null || searchResult.isEmpty()) return null;
        JSONObject searchJson = new JSONObject(searchResult);
        JSONArray animes = searchJson.optJSONArray("animes");
        if (animes == null || animes.length() == 0) return null;
        // The first anime and its first episode in the search result are used, with no further
        // matching.
        JSONObject firstAnime = animes.getJSONObject(0);
        JSONArray episodes = firstAnime.optJSONArray("episodes");
        if (episodes == null || episodes.length() == 0) return null;
        JSONObject firstEpisode = episodes.getJSONObject(0);
        long episodeId = firstEpisode.optLong("episodeId", 0);
        // A missing episodeId reads as 0 and ends this source.
        if (episodeId == 0) return null;
        String danmakuUrl = apiUrl + "/api/v2/comment/" + episodeId + "?withRelated=true";
        // Comment download with a 30 s read timeout, longer than the search request.
        return httpGet(danmakuUrl, 10000, 30000);
    }

    private String extractEpisodeNumber(String episodeName) {
        if (episodeName == null) return null;
        // Matches "ep", "episode" or "e" not preceded by a letter, followed by digits, or 第 digits
        // 集/话/話. Example: "Title.E07" gives "07", which becomes "7".
        Matcher m = Pattern.compile("(?i)(?<![a-z])(?:ep(?:isode)?|e)\\s*(\\d+)|第\\s*(\\d+)\\s*[集话話]")
                .matcher(episodeName);
        String num = null;
        if (m.find()) num = m.group(1) != null ? m.group(1) : m.group(2);
        if (num == null) {
            // Resolution tags such as 1080p, 720p or 4k are removed before the first digit run is
            // taken, so "1080p 03" gives "3" instead of "1080".
            m = Pattern.compile("\\d+").matcher(episodeName.replaceAll("(?i)\\d{3,4}p|[248]k", ""));
            if (m.find()) num = m.group();
        }
        if (num == null) return null;
        try { num = String.valueOf(Integer.parseInt(num)); } catch (NumberFormatException e) {}
        return num;
    }

    private String httpGet(String url) { return httpGet(url, 10000, 15000); }

    /**
     * Returns the body of a 200 response and follows a 301 or 302 through its Location header. Any
     * other status or any exception gives null, and the connection is always disconnected.
     */
    private String httpGet(String url, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept", "application/json, text/xml, */*");
            int code = conn.getResponseCode();
            if (code == 302 || code == 301) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                return location != null ? httpGet(location, connectTimeout, readTimeout) : null;
            }
            if (code != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int len;
            while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }

    /**
     * Removes "全集", season markers such as 第2季, bracketed parts (ASCII and full-width parentheses,
     * square brackets and 【】), everything from a backslash on, trailing "- 05" or "- 第..." parts
     * and all whitespace. Example: "Show 第2季 [1080P] - 05" gives "Show". Removing whitespace also
     * joins words: "My Show" becomes "MyShow".
     */
    private String cleanTitle(String title) {
        if (title == null || title.isEmpty()) return title;
        return title.replaceAll("全集", "")
                .replaceAll("第[一二三四五六七八九十\\d]+季", "")
                .replaceAll("\\(.*?\\)", "")
                .replaceAll("（.*?）", "")
                .replaceAll("\\[.*?\\]", "")
                .replaceAll("【.*?】", "")
                .replaceAll("\\\\.*$", "")
                .replaceAll("\\s*-\\s*\\d+$", "")
                .replaceAll("\\s*-\\s*第.*$", "")
                .replaceAll("\\s+", "")
                .trim();
    }

    // ==================== 弹幕播放控制 ====================
    public void start() {
        // Does nothing unless enabled and prepared. A paused engine is resumed and any other one
        // is started, then the view is shown.
        if (danmakuView != null && isEnabled && danmakuView.isPrepared()) {
            if (danmakuView.isPaused()) {
                danmakuView.resume();
            } else {
                danmakuView.start();
            }
            danmakuView.show();
            isDanmakuRunning = true;
        }
    }

    public void pause() {
        if (danmakuView != null && danmakuView.isPrepared()) {
            danmakuView.pause();
            isDanmakuRunning = false;
        }
    }

    public void resume() {
        if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
            danmakuView.resume();
            isDanmakuRunning = true;
        }
    }

    /**
     * Clears the running flag even when no view exists.
     */
    public void stop() {
        if (danmakuView != null) {
            danmakuView.stop();
        }
        isDanmakuRunning = false;
    }

    public void clear() {
        // Setting the counter to its maximum cancels pending polls and makes in-flight poll
        // results be discarded.
        tvboxUrlRetryCount = TVBOX_URL_MAX_RETRIES;
        tvboxUrlLastData = "";
        if (danmakuView != null && danmakuView instanceof DanmakuView) {
            ((DanmakuView) danmakuView).clear();
        }
        cachedRawParams.clear();
        cachedRawTexts.clear();
        // Zeroed together with the cache, so the count matches the now empty view.
        totalDanmakuCount = 0;
        danmakuStatus = "已清空";
        isDanmakuRunning = false;
    }

    /**
     * Adds a red, size 30, scrolling item 200 ms after the engine's current time; it works only
     * once the engine is prepared.
     */
    public void addTestDanmaku() {
        if (danmakuView != null && danmakuView.isPrepared() && danmakuContext != null) {
            BaseDanmaku item = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            if (item != null) {
                // The suffix is the current milliseconds mod 10000, so consecutive test items
                // usually differ.
                item.text = "【测试弹幕】" + (System.currentTimeMillis() % 10000);
                item.textSize = 30f;
                item.textColor = 0xFFFF0000;
                item.textShadowColor = 0xFF000000;
                item.setTime(danmakuView.getCurrentTime() + 200);
                item.flags = danmakuContext.mGlobalFlagValues;
                danmakuView.addDanmaku(item);
                Toast.makeText(context, "已发送测试弹幕", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 从已缓存的弹幕数据中取前几条，添加到当前时间点之后
     */
    public void addSampleRealDanmaku() {
        if (danmakuView == null || !danmakuView.isPrepared() || danmakuContext == null) return;

        if (cachedRawParams.isEmpty()) {
            Toast.makeText(context, "没有弹幕样本", Toast.LENGTH_SHORT).show();
            return;
        }

        // Takes up to 5 cached entries, each shown as a scrolling item whatever its stored type.
        int sampleCount = Math.min(5, cachedRawParams.size());
        long baseTime = danmakuView.getCurrentTime();

        for (int i = 0; i < sampleCount; i++) {
            float[] p = cachedRawParams.get(i);
            String text = cachedRawTexts.get(i);
            BaseDanmaku item = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
            if (item != null) {
                item.text = text;
                item.textSize = p[2];
                item.textColor = (int) p[3];
                item.textShadowColor = 0xFF000000;
                // Staggered 200 ms apart: at engine time 10000 the items land at 10200, 10400,
                // 10600, 10800 and 11000.
                item.setTime(baseTime + 200 + i * 200L);
                item.flags = danmakuContext.mGlobalFlagValues;
                danmakuView.addDanmaku(item);
            }
        }
        Toast.makeText(context, "已添加 " + sampleCount + " 条弹幕样本", Toast.LENGTH_SHORT).show();
    }

    public void release() {
        // Cancels polling and frees the engine. The view field becomes null, so createDanmakuView
        // must run again before reuse, while danmakuContext is kept.
        tvboxUrlRetryCount = TVBOX_URL_MAX_RETRIES;
        tvboxUrlLastData = "";
        if (danmakuView != null) {
            danmakuView.release();
            danmakuView = null;
        }
        isPrepared = false;
        isDanmakuRunning = false;
    }

    // ==================== 进度同步 ====================
    public void syncProgress(long positionMs) {
        if (danmakuView == null) return;
        // Positions are in milliseconds and comment times count from 0, so seeking to 60000 shows
        // the comments around the 60 s mark.
        danmakuView.seekTo(positionMs);
        ((View) danmakuView).postInvalidate();
    }

    // ==================== 状态查询 ====================
    public void setVisibility(int visibility) {
        if (danmakuView != null) {
            ((View) danmakuView).setVisibility(visibility);
        }
    }

    public View getDanmakuView() {
        return (View) danmakuView;
    }

    public boolean isRunning() {
        return isDanmakuRunning && danmakuView != null && danmakuView.isPrepared();
    }

    public boolean isPausedState() {
        return danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused();
    }

    public boolean isEnabled() { return isEnabled; }

    /**
     * Disabling hides the view with GONE and pauses it. Enabling only makes it visible again;
     * start() is needed to resume. The new value is persisted.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        if (danmakuView != null) {
            ((View) danmakuView).setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (!enabled) danmakuView.pause();
        }
        saveSettings();
    }

    // ==================== 配置读写 ====================
    public float getTextSize() { return textSize; }
    public void setTextSize(float size) {
        // Clamped to 20..56, so 60 becomes 56; the scale applied is the clamped value / 25.
        this.textSize = Math.max(20f, Math.min(56f, size));
        applyDanmakuConfig();
        saveSettings();
    }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) {
        // Clamped to 0.5..3, giving scroll factors from 2 down to about 0.33.
        this.speed = Math.max(0.5f, Math.min(3f, speed));
        applyDanmakuConfig();
        saveSettings();
    }

    public int getMaxLines() { return maxLines; }
    public void setMaxLines(int lines) {
        // Clamped to 1..12 lines for scrolling items.
        this.maxLines = Math.max(1, Math.min(12, lines));
        applyDanmakuConfig();
        saveSettings();
    }

    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) {
        // Clamped to 0.1..1, so the overlay never becomes fully invisible this way.
        this.alpha = Math.max(0.1f, Math.min(1f, alpha));
        applyDanmakuConfig();
        saveSettings();
    }

    public int getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(int width) {
        // Clamped to 0..10 and passed as the stroke style's width.
        this.strokeWidth = Math.max(0, Math.min(10, width));
        applyDanmakuConfig();
        saveSettings();
    }

    public boolean isPreventOverlap() { return preventOverlap; }
    public void setPreventOverlap(boolean prevent) {
        this.preventOverlap = prevent;
        applyDanmakuConfig();
        saveSettings();
    }

    // ==================== 数据源 ====================
    public String getDataSourceUrl() { return dataSourceUrl; }
    public String getDataSourceName() { return dataSourceName; }
    public void setDataSourceUrl(String url) { this.dataSourceUrl = url != null ? url : ""; }
    public void setDataSourceName(String name) { this.dataSourceName = name != null ? name : ""; }
    public int getTotalDanmakuCount() { return totalDanmakuCount; }
    public String getDanmakuStatus() { return danmakuStatus; }

    // ==================== 关键词过滤 ====================
    public List<String> getFilterKeywords() { return new ArrayList<>(filterKeywords); }

    /**
     * Replaces the keywords as given, with no removal of duplicates or empty entries; isFiltered
     * ignores empty keywords.
     */
    public void setFilterKeywords(List<String> keywords) {
        filterKeywords.clear();
        if (keywords != null) filterKeywords.addAll(keywords);
        saveSettings();
    }

    public void addFilterKeyword(String keyword) {
        // Null, empty and duplicate keywords are ignored without saving.
        if (keyword != null && !keyword.isEmpty() && !filterKeywords.contains(keyword)) {
            filterKeywords.add(keyword);
            saveSettings();
        }
    }

    public void removeFilterKeyword(String keyword) {
        filterKeywords.remove(keyword);
        saveSettings();
    }

    /**
     * Case-sensitive substring match. It runs at parse time, so keyword changes affect only later
     * loads.
     */
    private boolean isFiltered(String text) {
        if (text == null) return true;
        for (String kw : filterKeywords) {
            if (!kw.isEmpty() && text.contains(kw)) return true;
        }
        return false;
    }

    public int getMarginBottom() { return 0; }
    public void setMarginBottom(int margin) {}
    public int getMarginTop() { return 0; }
    public void setMarginTop(int margin) {}

    public void setInitCallback(DanmakuInitCallback callback) {
        this.initCallback = callback;
    }

    // ==================== 持久化 ====================
    private static final String PREF_NAME = "danmaku_settings";

    /**
     * Any failure is swallowed, leaving the current field values. The defaults below match the
     * field initializers.
     */
    private void loadSettings() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            textSize = prefs.getFloat("danmaku_text_size", 32f);
            speed = prefs.getFloat("danmaku_speed", 1f);
            maxLines = prefs.getInt("danmaku_max_lines", 6);
            alpha = prefs.getFloat("danmaku_alpha", 1f);
            strokeWidth = prefs.getInt("danmaku_stroke_width", 5);
            preventOverlap = prefs.getBoolean("danmaku_prevent_overlap", true);
            isEnabled = prefs.getBoolean("danmaku_enabled", true);
            String keywordsStr = prefs.getString("danmaku_filter_keywords", "");
            filterKeywords.clear();
            // Keywords are stored by saveSettings as one comma-joined string and split on commas
            // here.
            if (!keywordsStr.isEmpty()) filterKeywords.addAll(Arrays.asList(keywordsStr.split(",")));
        } catch (Exception e) {}
    }

    /**
     * apply() writes asynchronously; failures are swallowed.
     */
    public void saveSettings() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putFloat("danmaku_text_size", textSize)
                    .putFloat("danmaku_speed", speed)
                    .putInt("danmaku_max_lines", maxLines)
                    .putFloat("danmaku_alpha", alpha)
                    .putInt("danmaku_stroke_width", strokeWidth)
                    .putBoolean("danmaku_prevent_overlap", preventOverlap)
                    .putBoolean("danmaku_enabled", isEnabled)
                    .putString("danmaku_filter_keywords", join(filterKeywords, ","))
                    .apply();
        } catch (Exception e) {}
    }

    private String join(List<String> list, String delimiter) {
        // A null or empty list gives "", which loadSettings reads back as no keywords.
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(delimiter);
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
