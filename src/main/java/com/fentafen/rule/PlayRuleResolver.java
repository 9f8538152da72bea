/*
 * Turns an episode link from a source rule into a playable address and hands it to a
 * ResolveCallback. resolve dispatches on the rule's playType. Direct and aggregate types answer at
 * once on the caller's thread. Rule and custom parsing fetch the page with Jsoup on a shared
 * cached thread pool, while sniffing and variable extraction load the page in an off-screen
 * WebView and read its requests or JavaScript values. Helpers build absolute URLs, apply selector,
 * regex or JSON rules and pick a User-Agent from the rule's playHeader JSON, and testPlay reposts
 * results to the main thread before showing a dialog that can start PlayActivity or copy the
 * address.
 */
package com.fentafen.rule;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fentafen.PlayActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 播放规则解析引擎
 * 支持：直链 / 规则解析 / 变量提取(需要JS执行) / 聚合解析 / 自定义解析 / 网页嗅探
 */
public class PlayRuleResolver {

    // 播放类型常量
    public static final String TYPE_RULE_PARSE   = "规则解析";
    /**
     * Needs a JavaScript-capable WebView, so only the asynchronous resolve handles it; resolveSync
     * returns null for this type.
     */
    public static final String TYPE_VAR_EXTRACT  = "变量提取";
    /**
     * Also used by resolve when playType is empty, and in that case rawUrl is passed back
     * unchanged.
     */
    public static final String TYPE_DIRECT       = "直链";
    /**
     * Only concatenates parseRule and rawUrl with no network request, which is why resolveSync can
     * also serve it.
     */
    public static final String TYPE_AGGREGATE    = "聚合解析";
    public static final String TYPE_CUSTOM       = "自定义解析";
    public static final String TYPE_SNIFF        = "网页嗅探";

    // 解析结果回调
    public interface ResolveCallback {
        /**
         * Rule and custom parsing call this from a pool thread, direct and aggregate from the
         * caller's thread, and the WebView paths from the main thread, so UI work must be posted
         * to the main thread, as testPlay does.
         */
        void onSuccess(String playUrl);
        void onError(String errorMsg);
    }

    // ---------- 主入口：解析播放地址 ----------

    /**
     * 根据规则配置解析可播放的地址
     *
     * @param rule         当前播放的源规则
     * @param rawUrl       集数链接
     * @param context      用于创建WebView等
     * @param callback     解析结果回调
     */
    public static void resolve(SourceRule rule, String rawUrl,
                               Context context, ResolveCallback callback) {
        // Past this guard callback must be non-null, because every branch below calls it directly.
        if (rule == null || TextUtils.isEmpty(rawUrl)) {
            if (callback != null) callback.onError("规则或集数链接为空");
            return;
        }

        String type = rule.playType;
        if (TextUtils.isEmpty(type)) type = TYPE_DIRECT; // 默认为直链

        // The match is exact string equality on the constants above, so a value with stray spaces
        // or other text falls to the default error.
        switch (type) {
            case TYPE_DIRECT:
                callback.onSuccess(rawUrl);
                break;

            case TYPE_RULE_PARSE:
                resolveRuleParse(rule, rawUrl, callback);
                break;

            case TYPE_VAR_EXTRACT:
                extractByVariable(rule, rawUrl, context, callback);
                break;

            case TYPE_AGGREGATE:
                resolveAggregate(rule, rawUrl, callback);
                break;

            case TYPE_CUSTOM:
                resolveCustom(rule, rawUrl, context, callback);
                break;

            case TYPE_SNIFF:
                startWebSniff(rule, rawUrl, context, callback);
                break;

            default:
                callback.onError("不支持的播放类型：" + type);
                break;
        }
    }

    /**
     * 同步快速解析（仅直链和规则解析，适合集数页直连场景）
     * 注意：变量提取、嗅探等需要异步，不能调用此方法
     */
    public static String resolveSync(SourceRule rule, String rawUrl) {
        if (rule == null || TextUtils.isEmpty(rawUrl)) return null;
        String type = rule.playType;

        // Unlike resolve, an empty playType is not treated as direct here and ends at the final
        // null.
        if (TYPE_DIRECT.equals(type)) {
            return rawUrl;
        }
        // Both types give parseRule + rawUrl; for example parseRule "P?url=" and rawUrl "abc" give
        // "P?url=abc".
        if (TYPE_RULE_PARSE.equals(type) || TYPE_AGGREGATE.equals(type)) {
            // 规则解析：parseRule作为前缀地址，rawUrl是跳转参数
            if (!TextUtils.isEmpty(rule.parseRule)) {
                return rule.parseRule + rawUrl;
            }
        }
        // Null means the caller must fall back to the asynchronous resolve, or that aggregate or
        // rule parsing has no parseRule.
        return null;
    }

    // ---------- 规则解析 ----------
    private static void resolveRuleParse(SourceRule rule, String rawUrl,
                                         ResolveCallback callback) {
        // parseRule 是解析地址前缀
        // rawUrl 是集数页的跳转路径
        String fullUrl = getFullUrl(rule.baseUrl, rawUrl);

        // 在子线程请求解析
        executor.execute(() -> {
            try {
                // Runs on a pool thread. The Referer is the rule's baseUrl and the UA comes from
                // getUserAgent. A timeout after 10 s, an HTTP error or a bad URL throws, and the
                // catch below reports it.
                org.jsoup.nodes.Document doc = Jsoup.connect(fullUrl)
                        .userAgent(getUserAgent(rule))
                        .header("Referer", rule.baseUrl)
                        .timeout(10000)
                        .get();

                String finalUrl = null;

                // 用 playUrlRule 提取m3u8直链
                if (!TextUtils.isEmpty(rule.playUrlRule)) {
                    // playUrlRule uses the formats extractUrlByRule accepts (regex:, json:,
                    // selector@attr or a bare selector) and is applied to the serialized page
                    // HTML.
                    finalUrl = extractUrlByRule(doc.html(), rule.playUrlRule);
                }

                // 兜底：如果提取不到，把解析前缀拼上原始链接作为播放地址
                if (TextUtils.isEmpty(finalUrl) && !TextUtils.isEmpty(rule.parseRule)) {
                    // The fallback ignores the fetched page and gives the same result resolveSync
                    // would.
                    finalUrl = rule.parseRule + rawUrl;
                }

                if (!TextUtils.isEmpty(finalUrl)) {
                    callback.onSuccess(finalUrl);
                } else {
                    callback.onError("未提取到播放地址");
                }
            } catch (Exception e) {
                // e.getMessage() can be null, in which case the message ends in "null".
                callback.onError("解析失败: " + e.getMessage());
            }
        });
    }

    // ---------- 聚合解析 ----------
    private static void resolveAggregate(SourceRule rule, String rawUrl,
                                         ResolveCallback callback) {
        // 聚合解析：将原始链接作为参数拼接到聚合接口
        if (!TextUtils.isEmpty(rule.parseRule)) {
            callback.onSuccess(rule.parseRule + rawUrl);
        } else {
            callback.onError("未配置聚合解析地址");
        }
    }

    // ---------- 自定义解析 ----------
    private static void resolveCustom(SourceRule rule, String rawUrl,
                                      Context context, ResolveCallback callback) {
        // 自定义解析：请求集数页，用 crawlerRule 提取真实播放地址
        String fullUrl = getFullUrl(rule.baseUrl, rawUrl);

        // Shown on the caller's thread before the work moves to the pool, because a Toast needs a
        // thread with a Looper.
        Toast.makeText(context, "正在解析播放地址...", Toast.LENGTH_SHORT).show();

        executor.execute(() -> {
            try {
                org.jsoup.nodes.Document doc = Jsoup.connect(fullUrl)
                        .userAgent(getUserAgent(rule))
                        .header("Referer", rule.baseUrl)
                        .timeout(10000)
                        .get();

                String playUrl = null;

                // crawlerRule 用于从网页源码提取播放地址
                if (!TextUtils.isEmpty(rule.crawlerRule)) {
                    // crawlerRule is tried first; a match that is empty, or any failure inside
                    // extractUrlByRule, yields "" and lets the keyword scan run.
                    playUrl = extractUrlByRule(doc.html(), rule.crawlerRule);
                }

                // 如果crawlerRule没有，尝试找keyWordRule
                if (TextUtils.isEmpty(playUrl) && !TextUtils.isEmpty(rule.keyWordRule)) {
                    // The keyword scan is line-based and returns the first http(s) URL on the
                    // first matching line that passes the filter.
                    playUrl = sniffUrlFromHtml(doc.html(), rule.keyWordRule, rule.filterRule);
                }

                if (!TextUtils.isEmpty(playUrl)) {
                    callback.onSuccess(playUrl);
                } else {
                    callback.onError("未提取到播放地址");
                }
            } catch (Exception e) {
                callback.onError("解析失败: " + e.getMessage());
            }
        });
    }

    // ---------- 网页嗅探（WebView拦截） ----------
    private static void startWebSniff(SourceRule rule, String rawUrl,
                                      Context context, ResolveCallback callback) {
        String fullUrl = getFullUrl(rule.baseUrl, rawUrl);

        // The WebView is never attached to a window; it is destroyed on whichever path first sets
        // found.
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0");
        // Allows the page to load http media on an https page, so sniffed requests are not blocked
        // before they reach shouldInterceptRequest.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // found is shared by the timeout, the request interceptor, the JS result and the error
        // handler; each sets it inside a synchronized block so that only the first one reports and
        // destroys the WebView.
        final boolean[] found = {false};
        final String filterWords = rule.filterRule;   // 过滤关键词
        final String keyWords = rule.keyWordRule;      // 嗅探关键词

        // 超时5秒
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        Runnable timeoutRunnable = new Runnable() {
            @Override public void run() {
                boolean timedOut;
                synchronized (found) {
                    // Marks found even when it already was set, so a late request or JS result
                    // cannot report after a timeout.
                    timedOut = !found[0];
                    found[0] = true;
                }
                if (timedOut) {
                    callback.onError("嗅探超时，未找到视频地址");
                    webView.destroy();
                }
            }
        };
        // If nothing matches within 5000 ms the runnable reports a timeout; each success path
        // removes it first.
        timeoutHandler.postDelayed(timeoutRunnable, 5000);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // An unlocked quick exit; the synchronized check below is what keeps results from
                // being reported twice.
                if (found[0]) return super.shouldInterceptRequest(view, url);

                // 过滤关键词
                if (!TextUtils.isEmpty(filterWords)) {
                    // Comma-separated filter words become a regex alternation that must match the
                    // whole URL, so "ad,track" becomes ".*(ad|track).*". A filtered URL is let
                    // through and never reported, even when it also holds a keyword.
                    if (url.matches(".*(" + filterWords.replace(",", "|") + ").*")) {
                        return super.shouldInterceptRequest(view, url);
                    }
                }

                // 匹配嗅探关键词
                if (!TextUtils.isEmpty(keyWords)) {
                    // Keywords are inserted as raw regex, so "." matches any character; for
                    // example "m3u8,mp4" gives ".*(m3u8|mp4).*".
                    if (url.matches(".*(" + keyWords.replace(",", "|") + ").*")) {
                        synchronized (found) {
                            if (found[0]) return super.shouldInterceptRequest(view, url);
                            found[0] = true;
                        }
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        // shouldInterceptRequest runs off the UI thread, so reporting and destroy
                        // are posted to the main thread.
                        mainHandler.post(() -> {
                            callback.onSuccess(url);
                            webView.destroy();
                        });
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can run more than once per load, and the flag stops the scan once
                // a result exists.
                if (found[0]) return;

                // 注入JS读取video标签
                view.evaluateJavascript(
                        "(function() { " +
                                "  var videos = document.querySelectorAll('video');" +
                                "  for(var i=0;i<videos.length;i++) {" +
                                "    if(videos[i].src && videos[i].src.length>0) return videos[i].src;" +
                                "    if(videos[i].currentSrc && videos[i].currentSrc.length>0) return videos[i].currentSrc;" +
                                "  }" +
                                "  return '';" +
                                "})();",
                        result -> {
                            // evaluateJavascript returns a JSON value, so the script's empty
                            // string arrives as "\"\"" and a missing value as "null"; both are
                            // skipped.
                            if (!found[0] && result != null && !result.equals("null") && !result.equals("\"\"")) {
                                String videoUrl = parseJsResult(result);
                                if (!TextUtils.isEmpty(videoUrl)) {
                                    // The JS callback can race with the interceptor thread, so
                                    // found is checked again under the lock before claiming the
                                    // result.
                                    synchronized (found) {
                                        if (found[0]) return;
                                        found[0] = true;
                                    }
                                    timeoutHandler.removeCallbacks(timeoutRunnable);
                                    mainHandler.post(() -> {
                                        callback.onSuccess(videoUrl);
                                        webView.destroy();
                                    });
                                }
                            }
                        }
                );
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                boolean first;
                synchronized (found) {
                    // Only the first terminal event reports. An error after a success or timeout
                    // just sets the flag again and does nothing else.
                    first = !found[0];
                    found[0] = true;
                }
                if (first) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    callback.onError("页面加载失败：" + description);
                    webView.destroy();
                }
            }
        });

        // 加载URL
        // 如果需要添加请求头
        if (!TextUtils.isEmpty(rule.playHeader)) {
            // Only Referer and User-Agent are copied from the header JSON; other keys are ignored,
            // and invalid JSON falls back to loading without extra headers.
            try {
                JSONObject headerJson = new JSONObject(rule.playHeader);
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                if (headerJson.has("Referer")) headers.put("Referer", headerJson.getString("Referer"));
                if (headerJson.has("User-Agent")) headers.put("User-Agent", headerJson.getString("User-Agent"));
                webView.loadUrl(fullUrl, headers);
            } catch (Exception e) {
                webView.loadUrl(fullUrl);
            }
        } else {
            webView.loadUrl(fullUrl);
        }
    }

    // ---------- 变量提取 ----------
    private static void extractByVariable(SourceRule rule, String rawUrl,
                                          Context context, ResolveCallback callback) {
        String fullUrl = getFullUrl(rule.baseUrl, rawUrl);

        // No timeout guards this WebView; it is destroyed only after a JS result or a load error.
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0");

        webView.setWebViewClient(new WebViewClient() {
            private boolean extracted = false;

            // extracted is only touched from WebView callbacks on the main thread, so it needs no
            // lock.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (extracted) return;
                // Set before the scripts start, so later onPageFinished calls on this WebView do
                // not run them again.
                extracted = true;

                // 执行JS读取指定变量
                String js = "(function() { return typeof " + rule.jsVariableName
                        + " !== 'undefined' ? " + rule.jsVariableName + " : ''; })();";

                // jsVariableName is spliced into the script as written, so it may be any JS
                // expression; an undeclared name yields '' through the typeof check.
                view.evaluateJavascript(js, result -> {
                    String videoUrl = parseJsResult(result);
                    if (!TextUtils.isEmpty(videoUrl)) {
                        callback.onSuccess(videoUrl);
                        // The WebView is destroyed inside its own evaluateJavascript callback,
                        // which is why the fallback scan runs only in the else branch.
                        webView.destroy();
                    } else {
                        // 如果变量没找到，尝试扫描所有全局变量中的m3u8/mp4
                        String scanJs = "(function() { "
                                + "  for(var k in window) {"
                                + "    try {"
                                + "      var v = window[k];"
                                + "      if (typeof v === 'string' && (v.indexOf('.m3u8') !== -1 || v.indexOf('.mp4') !== -1)) return v;"
                                + "    } catch(e) {}"
                                + "  } return ''; })();";
                        // The scan returns the first string global, in window enumeration order,
                        // that contains ".m3u8" or ".mp4"; property reads that throw are skipped.
                        view.evaluateJavascript(scanJs, result2 -> {
                            String url2 = parseJsResult(result2);
                            if (!TextUtils.isEmpty(url2)) {
                                callback.onSuccess(url2);
                            } else {
                                callback.onError("未提取到播放地址");
                            }
                            // Destroyed whether or not the scan succeeded, so each load ends in
                            // exactly one of success or error from this branch.
                            webView.destroy();
                        });
                    }
                });
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // An error after extraction started is not reported, since the JS callbacks will
                // report, but the WebView is still destroyed.
                if (!extracted) {
                    callback.onError("页面加载失败：" + description);
                }
                webView.destroy();
            }
        });

        webView.loadUrl(fullUrl);
    }

    // ---------- 工具方法 ----------

    /** 补全相对路径为绝对路径 */
    private static String getFullUrl(String baseUrl, String url) {
        // Returns url unchanged when either part is empty, so a null rawUrl stays null.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(url)) return url;
        // Any url starting with "http" (http or https) is taken as absolute; other schemes are
        // joined to baseUrl.
        if (url.startsWith("http")) return url;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // Exactly one slash joins the parts: base "B/" with "p/1.html" or "/p/1.html" both give
        // "B/p/1.html".
        return url.startsWith("/") ? baseUrl + url : baseUrl + "/" + url;
    }

    /** 解析JS返回值（可能带引号） */
    private static String parseJsResult(String jsResult) {
        // Maps JS null and null input to "" so callers can test with TextUtils.isEmpty.
        if (jsResult == null || "null".equals(jsResult)) return "";
        // Strips only the outer JSON quotes and does not unescape, so a result like "\"a\\/b\""
        // becomes a\/b.
        if (jsResult.startsWith("\"") && jsResult.endsWith("\"")) {
            return jsResult.substring(1, jsResult.length() - 1);
        }
        return jsResult;
    }

    /**
     * 按规则从HTML中提取内容
     * 支持格式：
     * - 正则: "regex:表达式"，取第一个分组
     * - JSON: "json:data.url"，从脚本中的 var xxx = {...}; 按路径取值
     * - CSS选择器 + 属性: "video#player@src"，属性为 text 时取文本
     * - CSS选择器直接提取文本
     */
    private static String extractUrlByRule(String html, String rule) {
        if (TextUtils.isEmpty(rule)) return "";
        rule = rule.trim();

        try {
            // group(1) needs a capture group in the regex; without one it throws and the catch
            // returns "".
            if (rule.startsWith("regex:")) {
                // 正则模式
                String regex = rule.substring(6);
                Matcher m = Pattern.compile(regex).matcher(html);
                if (m.find()) return m.group(1);
            } else if (rule.startsWith("json:")) {
                // JSON提取模式
                String jsonPath = rule.substring(5);
                // 尝试从script中提取JSON
                Matcher m = Pattern.compile("var\\s+\\w+\\s*=\\s*(\\{.*?\\});", Pattern.DOTALL).matcher(html);
                if (m.find()) {
                    String jsonStr = m.group(1);
                    JSONObject json = new JSONObject(jsonStr);
                    // 按路径导航如 "data.url"，遇到第一个非对象值即返回
                    String[] paths = jsonPath.split("\\.");
                    // For "data.url" against {"data":{"url":"u"}} this returns "u"; if every
                    // segment resolves to an object the loop ends and "" is returned.
                    for (String p : paths) {
                        if (!json.has(p)) {
                            return "";
                        }
                        Object node = json.get(p);
                        // The first non-object value ends the walk even if path segments remain,
                        // so "data.url.x" on the same JSON also returns "u".
                        if (!(node instanceof JSONObject)) {
                            return node.toString();
                        }
                        json = (JSONObject) node;
                    }
                }
            } else if (rule.contains("@")) {
                // CSS 选择器 + 属性
                String[] parts = rule.split("@");
                // Only the first two parts are used; a rule ending in "@" has no second part,
                // throws, and yields "".
                String selector = parts[0].trim();
                String attr = parts[1].trim();

                org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html);
                org.jsoup.select.Elements elements = doc.select(selector);
                if (!elements.isEmpty()) {
                    if ("text".equals(attr)) {
                        // "text" is a reserved attribute name meaning the first element's trimmed
                        // text.
                        return elements.first().text().trim();
                    } else {
                        return elements.first().attr(attr).trim();
                    }
                }
            } else {
                // 直接选择器（提取文本）
                org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html);
                // A bare selector returns the first match's text; an invalid selector throws and
                // yields "".
                org.jsoup.select.Elements elements = doc.select(rule);
                if (!elements.isEmpty()) {
                    return elements.first().text().trim();
                }
            }
        } catch (Exception ignored) {}

        return "";
    }

    /** 按 "选择器@属性" 或 "选择器" 规则从已解析的文档中提取内容 */
    private static String extractByRuleHtml(Document doc, String rule) {
        // Same selector@attr rules as extractUrlByRule, but on a Document that is already parsed,
        // with no regex or json modes.
        if (TextUtils.isEmpty(rule)) return "";
        try {
            // Any "@" switches to attribute mode, so a selector that itself contains "@" cannot be
            // used here.
            if (rule.contains("@")) {
                String[] parts = rule.split("@");
                String selector = parts[0].trim();
                String attr = parts[1].trim();
                Elements elements = doc.select(selector);
                if (elements.isEmpty()) return "";
                if ("text".equals(attr)) {
                    return elements.first().text().trim();
                }
                return elements.first().attr(attr).trim();
            }
            Elements elements = doc.select(rule);
            if (elements.isEmpty()) return "";
            return elements.first().text().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** 从HTML中嗅探包含关键词的URL */
    private static String sniffUrlFromHtml(String html, String keywords, String filter) {
        if (TextUtils.isEmpty(keywords)) return "";
        String[] keyArr = keywords.split(",");
        // No filter means an empty array, so the filter loop below is skipped.
        String[] filterArr = TextUtils.isEmpty(filter) ? new String[0] : filter.split(",");

        // 逐行查找包含关键词的URL
        String[] lines = html.split("\n");
        // Lines are scanned in page order and keywords in rule order within each line, so the
        // earliest matching line wins.
        for (String line : lines) {
            for (String keyword : keyArr) {
                keyword = keyword.trim();
                if (TextUtils.isEmpty(keyword)) continue;
                if (line.contains(keyword)) {
                    // The URL taken is the first http(s) URL on the line, which may differ from
                    // the text that held the keyword.
                    String url = extractUrlFromText(line);
                    if (TextUtils.isEmpty(url)) continue;
                    // 过滤
                    boolean skip = false;
                    // Filter words are plain substrings here, unlike the regex used by the WebView
                    // sniffer.
                    for (String f : filterArr) {
                        if (!TextUtils.isEmpty(f) && url.contains(f.trim())) {
                            skip = true;
                            break;
                        }
                    }
                    // A filtered URL does not stop the search; the next keyword and later lines
                    // are still tried.
                    if (!skip) return url;
                }
            }
        }
        return "";
    }

    /** 从一行文本中提取URL */
    private static String extractUrlFromText(String text) {
        // 寻找 http://... 或 https://...
        Matcher m = Pattern.compile("https?://[^\\s\"'<>]+").matcher(text);
        if (m.find()) {
            return m.group();
        }
        return "";
    }

    /** 获取User-Agent */
    private static String getUserAgent(SourceRule rule) {
        // 可以从playHeader中解析UA
        if (!TextUtils.isEmpty(rule.playHeader)) {
            // Invalid playHeader JSON is ignored and the default desktop UA below is used.
            try {
                JSONObject headers = new JSONObject(rule.playHeader);
                if (headers.has("User-Agent")) {
                    return headers.getString("User-Agent");
                }
            } catch (Exception ignored) {}
        }
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
    }

    // 线程池
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The executor is a cached pool that creates threads as needed, and both fields are static and
     * shared by every call; mainHandler puts results from pool and interceptor threads back on the
     * UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------- 测试播放地址 ----------
    public static void testPlay(AppCompatActivity activity, SourceRule rule, String rawUrl,
                                String episodeName, String title, String cover) {
        // Without a rule the dialog is shown directly, because this runs on the activity's thread.
        if (rule == null) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                    .setTitle("提示").setMessage("未选中源规则").setPositiveButton("确定", null).show();
            return;
        }

        // The activity doubles as the Context for the Toast and the WebViews, so this must be
        // called on the main thread.
        resolve(rule, rawUrl, activity, new ResolveCallback() {
            @Override public void onSuccess(String playUrl) {
                // onSuccess may arrive on a pool thread, so the dialog is always built through
                // mainHandler.
                mainHandler.post(() -> {
                    new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                            .setTitle("解析到播放地址")
                            .setMessage(playUrl)
                            .setPositiveButton("播放", (d, w) -> {
                                // 跳转播放
                                Intent intent = new Intent(activity, PlayActivity.class);
                                intent.putExtra("title", title);
                                intent.putExtra("cover", cover);
                                // The list extra is "name$url" with a single entry, which is why
                                // the episode index below is 0.
                                intent.putExtra("m3u8List", episodeName + "$" + playUrl);
                                intent.putExtra("episode", 0);
                                activity.startActivity(intent);
                            })
                            .setNeutralButton("复制地址", (d, w) -> {
                                ClipboardManager clipboard = (ClipboardManager)
                                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The copied text is the resolved address, not the raw episode
                                // link.
                                clipboard.setPrimaryClip(ClipData.newPlainText("播放地址", playUrl));
                                Toast.makeText(activity, "地址已复制", Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton("取消", null)
                            .show();
                });
            }

            @Override public void onError(String errorMsg) {
                // Error messages are posted for the same reason as success, because rule and
                // custom parsing report from pool threads.
                mainHandler.post(() -> {
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
