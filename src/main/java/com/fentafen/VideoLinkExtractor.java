/*
 * Resolves an episode's playable video address according to a play-type string. It either returns
 * the link as is, fetches and parses the page with Jsoup on a thread pool, watches the requests
 * made by a hidden WebView, or reads a JavaScript variable from a loaded page. Asynchronous
 * results reach the callback on the main thread through postToMain, and each one is checked
 * against the volatile isDestroyed flag that release sets. The two WebView paths run on the main
 * thread and share the single currentWebView slot, so starting either one first destroys the
 * WebView held before.
 */
package com.fentafen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentafen.rule.SourceRule;
import com.fentafen.tvbox.player.TvBoxPlayerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 视频地址提取器：按播放类型通过 JSoup 或 WebView 异步解析播放地址，结果回调到主线程。
 */
public class VideoLinkExtractor {

    /**
     * A cached pool creates threads on demand. Only the Jsoup fetches use it, and release
     * interrupts them with shutdownNow.
     */
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final Context appContext;
    /**
     * Volatile because pool threads and WebView threads read it while release writes it.
     */
    private volatile boolean isDestroyed = false;
    // 当前活跃的 WebView（仅网页嗅探 / 变量提取使用）
    private WebView currentWebView;

    /**
     * For the direct-link and unsupported-type cases the callback runs synchronously on the
     * caller's thread. Every other path invokes it on the main thread.
     */
    public interface ExtractCallback {
        void onSuccess(String videoUrl);
        void onFailed(String errorMsg);
    }

    public VideoLinkExtractor(Context context) {
        // WebViews are later built from the application context, so this object keeps no reference
        // to the context that was passed in.
        this.appContext = context.getApplicationContext();
        this.executor = Executors.newCachedThreadPool();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ===================== 主入口 =====================

    public void extract(TvBoxPlayerManager.Episode episode, SourceRule rule,
                        String playType, String websiteUrl, ExtractCallback callback) {
        // With no callback, or after release, the call returns silently and nothing is reported.
        if (callback == null || isDestroyed) return;

        // 直链：直接返回
        if ("直链".equals(playType)) {
            String url = episode.url;
            if (!url.startsWith("http") && !TextUtils.isEmpty(websiteUrl)) {
                url = makeFullUrl(websiteUrl, url);
            }
            callback.onSuccess(url);
            return;
        }

        // 规则解析 / 聚合解析：JSoup 轻量解析
        if ("规则解析".equals(playType) || "聚合解析".equals(playType)) {
            final String pageUrl = episode.url;
            final String baseUrl = websiteUrl;
            final String fullUrl = (!pageUrl.startsWith("http") && !TextUtils.isEmpty(baseUrl))
                    ? makeFullUrl(baseUrl, pageUrl) : pageUrl;

            executor.execute(() -> {
                if (isDestroyed) return;
                try {
                    // Blocking GET with a 15-second timeout, run on a pool thread so the main
                    // thread never waits on the network.
                    Document doc = Jsoup.connect(fullUrl)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .timeout(15000)
                            .get();
                    String videoUrl = "";

                    // 先尝试 playUrlRule，再尝试 episodeUrlRule
                    if (!TextUtils.isEmpty(rule.playUrlRule)) {
                        // playUrlRule is tried first, and episodeUrlRule is used only when the
                        // first rule yields an empty string.
                        videoUrl = extractByRule(doc.body(), rule.playUrlRule, baseUrl);
                    }
                    if (TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(rule.episodeUrlRule)) {
                        videoUrl = extractByRule(doc.body(), rule.episodeUrlRule, baseUrl);
                    }
                    // 兜底：从页面源码提取视频 URL
                    if (TextUtils.isEmpty(videoUrl)) {
                        Matcher m = Pattern.compile("https?://[^\\s\"']+\\.(m3u8|mp4)[^\\s\"']*")
                                .matcher(doc.html());
                        if (m.find()) {
                            videoUrl = m.group();
                            if (!videoUrl.startsWith("http")) {
                                videoUrl = fullUrlWithBase(baseUrl, videoUrl);
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(videoUrl)) {
                        String result = videoUrl;
                        // isDestroyed is checked again on the main thread, because release may
                        // have run while the fetch was in flight.
                        postToMain(() -> {
                            if (!isDestroyed) callback.onSuccess(result);
                        });
                    } else {
                        postToMain(() -> {
                            if (!isDestroyed) callback.onFailed("未解析到视频地址");
                        });
                    }
                } catch (Exception e) {
                    // Timeouts, HTTP status errors and parse errors all arrive here as onFailed
                    // with the exception message.
                    postToMain(() -> {
                        if (!isDestroyed) callback.onFailed("解析失败: " + e.getMessage());
                    });
                }
            });
            return;
        }

        // 网页嗅探：WebView 拦截请求
        if ("网页嗅探".equals(playType)) {
            startWebSniff(episode.url, websiteUrl, rule.filterRule, rule.keyWordRule, callback);
            return;
        }

        // 变量提取：WebView 执行 JS
        if ("变量提取".equals(playType)) {
            extractByVariable(episode.url, websiteUrl, rule.jsVariableName, callback);
            return;
        }

        // 未知类型：返回错误
        callback.onFailed("不支持的播放类型: " + playType);
    }

    // ===================== WebView 嗅探 =====================

    private void startWebSniff(String url, String websiteUrl, String filterRule,
                               String keyWordRule, ExtractCallback callback) {
        // WebView must be created and driven on the main thread. postToMain runs the task inline
        // when the caller is already there.
        postToMain(() -> {
            if (isDestroyed) return;
            // Tears down any earlier sniff or variable WebView so that only one page loads at a
            // time.
            destroyWebView();
            final String fullUrl = makeFullUrl(websiteUrl, url);
            WebView wv = new WebView(appContext);
            currentWebView = wv;
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setUserAgentString("Mozilla/5.0");
            // Atomic flag shared with the client's callback threads; only the first matching
            // request reaches onSuccess.
            final AtomicBoolean found = new AtomicBoolean(false);
            // Both rules are comma lists that become a regex alternation. The default
            // ".m3u8,.mp4,video" becomes ".*(.m3u8|.mp4|video).*", and the unescaped dots match
            // any character.
            final String filterKey = TextUtils.isEmpty(filterRule) ? "" : filterRule;
            final String keyKey = TextUtils.isEmpty(keyWordRule) ? ".m3u8,.mp4,video" : keyWordRule;

            wv.setWebViewClient(new WebViewClient() {
                // Runs on a WebView worker thread for every resource request and always returns
                // the default response, so loading is never altered. The filter is checked first,
                // so a URL that matches both the filter and a keyword is ignored.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String req) {
                    if (isDestroyed) return super.shouldInterceptRequest(view, req);
                    if (!TextUtils.isEmpty(filterKey) && req.matches(".*(" + filterKey.replace(",", "|") + ").*"))
                        return super.shouldInterceptRequest(view, req);
                    // compareAndSet lets only the first matching request win even when several
                    // worker threads match at once.
                    if (req.matches(".*(" + keyKey.replace(",", "|") + ").*") && found.compareAndSet(false, true)) {
                        postToMain(() -> {
                            if (!isDestroyed) callback.onSuccess(req);
                            destroyWebView();
                        });
                    }
                    return super.shouldInterceptRequest(view, req);
                }

                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    super.onPageFinished(view, loadedUrl);
                    // Each page-finished event arms an 8-second timeout. The identity check
                    // ignores timers belonging to a WebView that was destroyed or replaced, and
                    // the shared flag ensures that at most one timeout reports failure.
                    mainHandler.postDelayed(() -> {
                        if (currentWebView == view && !isDestroyed && found.compareAndSet(false, true)) {
                            callback.onFailed("嗅探超时，未找到视频地址");
                            destroyWebView();
                        }
                    }, 8000);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String desc, String failingUrl) {
                    super.onReceivedError(view, errorCode, desc, failingUrl);
                    // Reports only while nothing has matched. Because destroyWebView nulls
                    // currentWebView, a pending timeout for this view no longer passes its
                    // identity check.
                    if (!found.get() && !isDestroyed) {
                        callback.onFailed("页面加载失败: " + desc);
                        destroyWebView();
                    }
                }
            });
            wv.loadUrl(fullUrl);
        });
    }

    // ===================== WebView 变量提取 =====================

    private void extractByVariable(String url, String websiteUrl,
                                   String varName, ExtractCallback callback) {
        postToMain(() -> {
            if (isDestroyed) return;
            destroyWebView();
            if (TextUtils.isEmpty(varName)) {
                callback.onFailed("未配置JS变量名");
                return;
            }
            final String fullUrl = makeFullUrl(websiteUrl, url);
            WebView wv = new WebView(appContext);
            currentWebView = wv;
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setUserAgentString("Mozilla/5.0");
            // A one-element array serves as a mutable flag captured by the client and its lambdas.
            // The client methods and evaluateJavascript callbacks all run on the main thread.
            final boolean[] done = {false};

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String loadedUrl) {
                    // onPageFinished can fire more than once, for example after redirects, so work
                    // stops once a result has been delivered.
                    if (done[0] || isDestroyed) return;
                    // 第一次尝试：按名提取
                    String js1 = "(function() { return typeof " + varName + " !== 'undefined' ? " + varName + " : ''; })();";
                    // varName is inserted verbatim into the script, so any JavaScript expression
                    // valid after typeof is evaluated. An undefined name yields an empty string.
                    view.evaluateJavascript(js1, value -> {
                        if (done[0] || isDestroyed) return;
                        // evaluateJavascript hands back a JSON-encoded value, which parseJsResult
                        // turns into plain text.
                        String v = parseJsResult(value);
                        if (!TextUtils.isEmpty(v)) {
                            done[0] = true;
                            postToMain(() -> {
                                if (!isDestroyed) callback.onSuccess(v);
                                destroyWebView();
                            });
                            return;
                        }
                        // 第二次尝试：模糊查找包含 .m3u8/.mp4 的变量
                        String js2 = "(function() { for(var k in window) { try { var v = window[k];"
                                + " if (typeof v === 'string' && (v.indexOf('.m3u8')!==-1 || v.indexOf('.mp4')!==-1)) return v;"
                                + " } catch(e) {} } return ''; })();";
                        // The second attempt scans window's enumerable properties and returns the
                        // first string containing .m3u8 or .mp4. After it, done is set whether or
                        // not a value was found.
                        view.evaluateJavascript(js2, value2 -> {
                            if (done[0] || isDestroyed) return;
                            String v2 = parseJsResult(value2);
                            done[0] = true;
                            if (!TextUtils.isEmpty(v2)) {
                                postToMain(() -> {
                                    if (!isDestroyed) callback.onSuccess(v2);
                                    destroyWebView();
                                });
                            } else {
                                postToMain(() -> {
                                    if (!isDestroyed) callback.onFailed("未提取到视频地址");
                                    destroyWebView();
                                });
                            }
                        });
                    });
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String desc, String failingUrl) {
                    // A load error counts only while neither script has finished.
                    if (!done[0] && !isDestroyed) {
                        done[0] = true;
                        postToMain(() -> {
                            if (!isDestroyed) callback.onFailed("页面加载失败");
                            destroyWebView();
                        });
                    }
                }
            });
            wv.loadUrl(fullUrl);
        });
    }

    private String parseJsResult(String value) {
        if (value == null || "null".equals(value)) return "";
        String v = value.trim();
        if (v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length() - 1).replace("\\\"", "\"");
        return v;
    }

    // ===================== 规则解析 =====================

    private String extractByRule(Element root, String selector, String baseUrl) {
        if (TextUtils.isEmpty(selector)) return "";
        try {
            String value;
            // The form is "css@attr". "video source@src" reads src from the first match, "@text"
            // reads the root's text, and an empty css part uses the root itself. Only the first
            // two pieces split on @ are used.
            if (selector.contains("@")) {
                String[] parts = selector.split("@");
                String css = parts[0].trim();
                String attr = parts[1].trim();
                Element el = css.isEmpty() ? root : root.selectFirst(css);
                if (el == null) return "";
                value = "text".equals(attr) ? el.text() : el.attr(attr);
            } else {
                // Without @, the rule reads the trimmed text of the first element matching the
                // selector.
                Element el = root.selectFirst(selector);
                value = el != null ? el.text().trim() : "";
            }
            // Relative values are joined to the base. An empty value stays "".
            return makeFullUrl(baseUrl, value.trim());
        } catch (Exception e) {
            return "";
        }
    }

    private String makeFullUrl(String base, String url) {
        if (TextUtils.isEmpty(url)) return "";
        if (url.startsWith("http")) return url;
        if (TextUtils.isEmpty(base)) return url;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return (url.startsWith("/") ? base : base + "/") + url;
    }

    private String fullUrlWithBase(String baseUrl, String url) {
        return makeFullUrl(baseUrl, url);
    }

    // ===================== 工具 =====================

    private void postToMain(Runnable task) {
        // Runs inline on the main thread to keep ordering with the caller, and queues the task
        // otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * The field is cleared before teardown so that timers and callbacks comparing against
     * currentWebView see the WebView as gone. This must run on the main thread.
     */
    private void destroyWebView() {
        WebView wv = currentWebView;
        if (wv != null) {
            currentWebView = null;
            wv.stopLoading();
            wv.destroy();
        }
    }

    /** 全量释放：停止后台任务、销毁 WebView 并清除待执行的回调 */
    public void release() {
        // The flag is set first so that in-flight work drops its results. shutdownNow interrupts
        // pool threads, and removeCallbacksAndMessages(null) drops every queued main-thread task,
        // including pending sniff timeouts.
        isDestroyed = true;
        executor.shutdownNow();
        destroyWebView();
        mainHandler.removeCallbacksAndMessages(null);
    }
}
