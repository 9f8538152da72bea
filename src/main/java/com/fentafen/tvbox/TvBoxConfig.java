package com.fentafen.tvbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.fentafen.player.AdFilter;
import com.github.catvod.crawler.AbsJsonSpider;
import com.github.catvod.crawler.AbsXmlSpider;
import com.github.catvod.crawler.JarLoader;
import com.github.catvod.crawler.Spider;
import com.github.catvod.crawler.SpiderNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvBoxConfig {
    
    private static volatile TvBoxConfig instance;
    private Context appContext;
    
    private String spiderJarUrl;
    private String spiderJarMd5 = "";
    private volatile String loadedJarUrl;
    private volatile String loadingJarUrl;
    private JarLoader jarLoader;
    private LinkedHashMap<String, TvBoxSite> siteMap;
    private List<TvBoxSite> siteList;
    
    private volatile boolean jarLoaded;
    private volatile boolean jarLoading;
    
    private TvBoxConfig(Context context) {
        this.appContext = context.getApplicationContext();
        this.siteMap = new LinkedHashMap<>();
        this.siteList = new ArrayList<>();
        this.spiderJarUrl = "";
        this.loadedJarUrl = "";
        this.jarLoaded = false;
        this.jarLoading = false;
        this.jarLoader = new JarLoader(appContext);
    }
    
    public void resetJarState() {
        this.jarLoaded = false;
        this.jarLoading = false;
        this.loadedJarUrl = "";
    }
    
    public static TvBoxConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (TvBoxConfig.class) {
                if (instance == null) {
                    instance = new TvBoxConfig(context);
                }
            }
        }
        return instance;
    }
    
    public static TvBoxConfig getInstance() {
        return instance;
    }
    
    public JarLoader getJarLoader() {
        return jarLoader;
    }
    
    public List<TvBoxSite> getSiteList() {
        return siteList;
    }
    
    public LinkedHashMap<String, TvBoxSite> getSiteMap() {
        return siteMap;
    }
    
    public boolean isJarLoaded() {
        return jarLoaded;
    }
    
    public boolean isJarLoading() {
        return jarLoading;
    }
    
    public String getJarUrl() {
        return spiderJarUrl;
    }
    
    // 去除JSON中的注释，支持//和/**/两种风格，字符串内的内容保持不变
    private String removeJsonComments(String content) {
        if (TextUtils.isEmpty(content)) return content;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int len = content.length();
        boolean inString = false;
        boolean escapeNext = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;
        
        while (i < len) {
            char c = content.charAt(i);
            
            if (inString) {
                if (escapeNext) {
                    sb.append(c);
                    escapeNext = false;
                    i++;
                } else if (c == '\\') {
                    sb.append(c);
                    escapeNext = true;
                    i++;
                } else if (c == '"') {
                    sb.append(c);
                    inString = false;
                    i++;
                } else {
                    sb.append(c);
                    i++;
                }
            } else {
                if (c == '"') {
                    sb.append(c);
                    inString = true;
                    i++;
                } else if (!inBlockComment && c == '/' && i + 1 < len && content.charAt(i + 1) == '/') {
                    inLineComment = true;
                    i += 2;
                    while (i < len) {
                        char nc = content.charAt(i);
                        if (nc == '\n' || nc == '\r') {
                            sb.append(nc);
                            if (nc == '\r' && i + 1 < len && content.charAt(i + 1) == '\n') {
                                sb.append(content.charAt(i + 1));
                                i += 2;
                            } else {
                                i++;
                            }
                            inLineComment = false;
                            break;
                        }
                        i++;
                    }
                } else if (!inLineComment && c == '/' && i + 1 < len && content.charAt(i + 1) == '*') {
                    inBlockComment = true;
                    i += 2;
                    while (i < len) {
                        if (i + 1 < len && content.charAt(i) == '*' && content.charAt(i + 1) == '/') {
                            i += 2;
                            inBlockComment = false;
                            break;
                        }
                        i++;
                    }
                } else if (!inLineComment && !inBlockComment) {
                    sb.append(c);
                    i++;
                } else {
                    i++;
                }
            }
        }
        return sb.toString();
    }
    
    // 尝试Base64解码配置（如果内容是Base64编码的JSON）
    private String tryDecodeBase64(String content) {
        if (TextUtils.isEmpty(content)) return content;
        String trimmed = content.trim();
        
        // 如果已经是JSON格式（以{或[开头），直接返回
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return content;
        }
        
        // 尝试Base64解码
        try {
            // 清理可能的非Base64字符
            StringBuilder sb = new StringBuilder();
            for (int idx = 0; idx < trimmed.length(); idx++) {
                char cc = trimmed.charAt(idx);
                if ((cc >= 'A' && cc <= 'Z') || (cc >= 'a' && cc <= 'z') 
                    || (cc >= '0' && cc <= '9') || cc == '+' || cc == '/' || cc == '=') {
                    sb.append(cc);
                }
            }
            String cleaned = sb.toString();
            if (cleaned.length() >= 20) {
                byte[] bytes = Base64.decode(cleaned, Base64.DEFAULT);
                String decoded = new String(bytes, "UTF-8");
                
                // 检查解码后是否是JSON
                String decodedTrimmed = decoded.trim();
                if (decodedTrimmed.startsWith("{") || decodedTrimmed.startsWith("[")) {
                    return decoded;
                }
            }
        } catch (Exception ignored) {
        }
        
        return content;
    }
    
    /** Returns false when the text is no config, such as an HTML page; the lists then stay as far as they got. */
    public boolean parseConfig(String json) {
        if (json != null) {
            json = tryDecodeBase64(json);
            json = removeJsonComments(json);
        }
        
        siteMap.clear();
        siteList.clear();
        spiderJarUrl = "";
        spiderJarMd5 = "";
        
        try {
            JSONObject root = new JSONObject(json);
            
            // 解析spider JAR URL (格式: "url;md5;...")
            if (root.has("spider")) {
                String spider = root.optString("spider", "");
                
                // 去掉";md5;"及其后面的部分，md5值单独保存
                if (spider.contains(";md5;")) {
                    String[] parts = spider.split(";md5;");
                    spider = parts[0];
                    spiderJarMd5 = parts.length > 1 ? parts[1].trim() : "";
                }
                
                spiderJarUrl = spider;
            }
            
            // 解析sites
            JSONArray sitesArray = root.optJSONArray("sites");
            if (sitesArray != null) {
                for (int idx = 0; idx < sitesArray.length(); idx++) {
                    JSONObject siteObj = sitesArray.getJSONObject(idx);
                    
                    TvBoxSite site = new TvBoxSite();
                    site.key = siteObj.optString("key", "");
                    site.name = siteObj.optString("name", "");
                    site.type = siteObj.optInt("type", 3);
                    site.api = siteObj.optString("api", "");
                    site.searchable = siteObj.optInt("searchable", 0) == 1;
                    site.quickSearch = siteObj.optInt("quickSearch", 0) == 1;
                    site.filterable = siteObj.optInt("filterable", 0) == 1;
                    site.playerUrl = siteObj.optString("playerUrl", siteObj.optString("playUrl", siteObj.optString("playurl", "")));
                    site.jar = siteObj.optString("jar", "");
                    
                    if (siteObj.has("categories")) {
                        JSONArray catsArray = siteObj.optJSONArray("categories");
                        if (catsArray != null) {
                            site.categories = new ArrayList<>();
                            for (int catIdx = 0; catIdx < catsArray.length(); catIdx++) {
                                site.categories.add(catsArray.optString(catIdx));
                            }
                        }
                    }
                    
                    if (siteObj.has("ext")) {
                        Object extObj = siteObj.get("ext");
                        if (extObj instanceof JSONObject) {
                            site.ext = siteObj.getJSONObject("ext");
                        } else if (extObj instanceof String) {
                            site.extStr = siteObj.getString("ext");
                        }
                    }
                    
                    if (!site.key.isEmpty() && !site.name.isEmpty()) {
                        siteMap.put(site.key, site);
                        siteList.add(site);
                    }
                }
            }
            
            // 解析广告域名列表
            if (root.has("ads")) {
                JSONArray adsArray = root.optJSONArray("ads");
                if (adsArray != null) {
                    for (int adIdx = 0; adIdx < adsArray.length(); adIdx++) {
                        String adUrl = adsArray.optString(adIdx, "");
                        if (!TextUtils.isEmpty(adUrl)) {
                            AdFilter.addAdHost(adUrl);
                        }
                    }
                }
            }
            return true;
            
        } catch (Exception ignored) {
            return false;
        }
    }
    
    public interface LoadConfigCallback {
        void onSuccess();
        void onError(String message);
    }
    
    public void loadConfigAsync(String url, LoadConfigCallback callback) {
        final java.util.concurrent.atomic.AtomicBoolean callbackCalled = 
            new java.util.concurrent.atomic.AtomicBoolean(false);
        
        final android.os.Handler timeoutHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (callbackCalled.compareAndSet(false, true)) {
                    if (callback != null) {
                        callback.onError("配置加载超时，请检查网络或URL地址");
                    }
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 30000);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                File cacheFile = getCacheFile(url);
                
                // 本地配置先读缓存；网络配置每次重新拉取，拉取失败时才读缓存
                if (cacheFile.exists() && (url.startsWith("file://") || url.startsWith("content://"))) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append('\n');
                        }
                        reader.close();
                        
                        if (!parseConfig(sb.toString())) throw new Exception("配置格式错误");
                        
                        if (callbackCalled.compareAndSet(false, true)) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            if (callback != null) callback.onSuccess();
                        }
                        return;
                    } catch (Exception ignored) {}
                }
                
                // 支持本地文件URL (file:// 或 content://)
                if (url.startsWith("file://") || url.startsWith("content://")) {
                    try {
                        InputStream is = null;
                        if (url.startsWith("file://")) {
                            // 处理file:// URL
                            String path = url.startsWith("file:///") 
                                ? url.substring(7)  // file:///path
                                : url.substring(6); // file://path
                            java.io.File file = new java.io.File(path).getCanonicalFile();
                            if (!file.exists()) {
                                if (callbackCalled.compareAndSet(false, true)) {
                                    timeoutHandler.removeCallbacks(timeoutRunnable);
                                    if (callback != null) callback.onError("本地配置文件不存在: " + path);
                                }
                                return;
                            }
                            is = new java.io.FileInputStream(file);
                        } else {
                            // 处理content:// URI
                            is = appContext.getContentResolver().openInputStream(android.net.Uri.parse(url));
                            if (is == null) {
                                if (callbackCalled.compareAndSet(false, true)) {
                                    timeoutHandler.removeCallbacks(timeoutRunnable);
                                    if (callback != null) callback.onError("本地配置文件不可读: " + url);
                                }
                                return;
                            }
                        }
                        
                        java.io.BufferedReader localReader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(is, "UTF-8"));
                        StringBuilder localSb = new StringBuilder();
                        String localLine;
                        while ((localLine = localReader.readLine()) != null) {
                            localSb.append(localLine).append('\n');
                        }
                        localReader.close();
                        
                        String jsonContent = localSb.toString();
                        if (!parseConfig(jsonContent)) throw new Exception("配置格式错误");
                        
                        // 缓存到应用目录
                        try {
                            File cacheDir = cacheFile.getParentFile();
                            if (!cacheDir.exists()) cacheDir.mkdirs();
                            if (cacheFile.exists()) cacheFile.delete();
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            fos.write(jsonContent.getBytes("UTF-8"));
                            fos.flush();
                            fos.close();
                        } catch (Exception ignored) {}
                        
                        if (callbackCalled.compareAndSet(false, true)) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            if (callback != null) callback.onSuccess();
                        }
                        return;
                    } catch (Exception localEx) {
                        if (callbackCalled.compareAndSet(false, true)) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            if (callback != null) callback.onError("本地配置加载异常: " + localEx.getMessage());
                        }
                        return;
                    }
                }
                
                HttpURLConnection conn = null;
                try {
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
                    conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                    conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                    
                    int code = conn.getResponseCode();
                    
                    if (code == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[8192];
                        int len;
                        while ((len = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, len);
                        }
                        reader.close();
                        
                        String jsonContent = sb.toString();
                        
                        if (TextUtils.isEmpty(jsonContent.trim())) {
                            if (callbackCalled.compareAndSet(false, true)) {
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                if (callback != null) callback.onError("配置内容为空");
                            }
                            return;
                        }
                        
                        if (!parseConfig(jsonContent)) throw new Exception("配置格式错误");
                        
                        try {
                            File cacheDir = cacheFile.getParentFile();
                            if (!cacheDir.exists()) cacheDir.mkdirs();
                            if (cacheFile.exists()) cacheFile.delete();
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            fos.write(jsonContent.getBytes("UTF-8"));
                            fos.flush();
                            fos.close();
                        } catch (Exception ignored) {}
                        
                        if (callbackCalled.compareAndSet(false, true)) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            if (callback != null) callback.onSuccess();
                        }
                    } else {
                        if (cacheFile.exists()) throw new Exception("HTTP " + code);
                        if (callbackCalled.compareAndSet(false, true)) {
                            timeoutHandler.removeCallbacks(timeoutRunnable);
                            if (callback != null) callback.onError("HTTP " + code);
                        }
                    }
                    
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    
                    if (cacheFile.exists()) {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append('\n');
                            }
                            reader.close();
                            
                            if (!parseConfig(sb.toString())) throw new Exception("配置格式错误");
                            
                            if (callbackCalled.compareAndSet(false, true)) {
                                timeoutHandler.removeCallbacks(timeoutRunnable);
                                if (callback != null) callback.onSuccess();
                            }
                            return;
                        } catch (Exception ignored) {}
                    }
                    
                    if (callbackCalled.compareAndSet(false, true)) {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        if (callback != null) callback.onError("加载配置失败: " + errorMsg);
                    }
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignored) {}
                    }
                }
            }
        }).start();
    }
    
    public File getCacheFile(String url) {
        String md5 = md5Encode(url);
        return new File(appContext.getFilesDir(), "tvbox_config_" + md5 + ".json");
    }
    
    private String md5Encode(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());
        }
    }
    
    private String fileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
    private boolean matchesMd5(File file, String expected) {
        if (TextUtils.isEmpty(expected)) return true;
        return expected.equalsIgnoreCase(fileMd5(file));
    }
    
    public synchronized void loadJarAsync(boolean useCache, LoadConfigCallback callback) {
        if (spiderJarUrl.isEmpty()) {
            if (callback != null) callback.onSuccess();
            return;
        }
        
        boolean needReload = !spiderJarUrl.equals(loadedJarUrl);
        
        if (needReload && !(jarLoading && spiderJarUrl.equals(loadingJarUrl))) {
            jarLoaded = false;
            jarLoading = false;
        }
        
        if (jarLoading) {
            int waitCount = 0;
            while (jarLoading && waitCount < 300) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
                waitCount++;
            }
            if (callback != null) {
                if (jarLoaded) {
                    callback.onSuccess();
                } else {
                    callback.onError("JAR加载超时");
                }
            }
            return;
        }
        
        if (jarLoaded) {
            if (callback != null) callback.onSuccess();
            return;
        }
        
        jarLoading = true;
        loadingJarUrl = spiderJarUrl;
        
        File jarFile = getJarCacheFile(spiderJarUrl);
        
        if (useCache && jarFile.exists() && matchesMd5(jarFile, spiderJarMd5)) {
            boolean loadResult = jarLoader.load(jarFile.getAbsolutePath());
            jarLoaded = loadResult;
            jarLoading = false;
            if (loadResult) {
                loadedJarUrl = spiderJarUrl;
            }
            if (loadResult) {
                if (callback != null) callback.onSuccess();
                return;
            }
        }
        
        downloadJar(jarFile, callback);
    }
    
    private File getJarCacheFile(String url) {
        String md5 = md5Encode(url);
        return new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "csp_" + md5 + ".jar");
    }
    
    private void downloadJar(final File jarFile, final LoadConfigCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 支持本地文件URL (file:// 或 content://)
                if (spiderJarUrl.startsWith("file://") || spiderJarUrl.startsWith("content://")) {
                    try {
                        InputStream is = null;
                        String localPath = "";
                        
                        if (spiderJarUrl.startsWith("file://")) {
                            String path = spiderJarUrl.startsWith("file:///") 
                                ? spiderJarUrl.substring(7)  // file:///path
                                : spiderJarUrl.substring(6); // file://path
                            java.io.File localFile = new java.io.File(path);
                            if (!localFile.exists() || !localFile.isFile()) {
                                jarLoading = false;
                                if (callback != null) {
                                    callback.onError("本地JAR文件不存在: " + path);
                                }
                                return;
                            }
                            is = new java.io.FileInputStream(localFile);
                            localPath = path;
                        } else {
                            is = appContext.getContentResolver().openInputStream(android.net.Uri.parse(spiderJarUrl));
                            localPath = spiderJarUrl;
                        }
                        
                        if (is == null) {
                            jarLoading = false;
                            if (callback != null) {
                                callback.onError("本地JAR不可读: " + localPath);
                            }
                            return;
                        }
                        
                        File parentDir = jarFile.getParentFile();
                        if (!parentDir.exists()) parentDir.mkdirs();
                        if (jarFile.exists()) jarFile.delete();
                        
                        FileOutputStream fos = new FileOutputStream(jarFile);
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        is.close();
                        fos.flush();
                        fos.close();
                        
                        if (!matchesMd5(jarFile, spiderJarMd5)) {
                            jarFile.delete();
                            jarLoading = false;
                            if (callback != null) callback.onError("本地JAR校验失败");
                            return;
                        }
                        
                        boolean loadResult = jarLoader.load(jarFile.getAbsolutePath());
                        jarLoaded = loadResult;
                        jarLoading = false;
                        
                        if (loadResult) {
                            loadedJarUrl = spiderJarUrl;
                            if (callback != null) callback.onSuccess();
                        } else {
                            if (callback != null) callback.onError("本地JAR加载失败");
                        }
                    } catch (Exception e) {
                        jarLoading = false;
                        if (callback != null) {
                            callback.onError("本地JAR加载异常: " + e.getMessage());
                        }
                    }
                    return;
                }
                
                HttpURLConnection conn = null;
                try {
                    URL urlObj = new URL(spiderJarUrl);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");

                    int code = conn.getResponseCode();
                    
                    if (code == 200) {
                        File parentDir = jarFile.getParentFile();
                        if (!parentDir.exists()) parentDir.mkdirs();
                        if (jarFile.exists()) jarFile.delete();
                        
                        FileOutputStream fos = new FileOutputStream(jarFile);
                        byte[] buffer = new byte[8192];
                        int len;
                        try {
                            InputStream is = conn.getInputStream();
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.flush();
                            fos.close();
                            is.close();
                        } catch (Exception e) {
                            try { fos.close(); } catch (Exception ignored) {}
                            jarFile.delete();
                            throw e;
                        }
                        
                        if (!matchesMd5(jarFile, spiderJarMd5)) {
                            jarFile.delete();
                            jarLoading = false;
                            if (callback != null) callback.onError("JAR校验失败");
                            return;
                        }
                        
                        boolean loadResult = jarLoader.load(jarFile.getAbsolutePath());
                        jarLoaded = loadResult;
                        jarLoading = false;
                        
                        if (loadResult) {
                            loadedJarUrl = spiderJarUrl;
                            if (callback != null) callback.onSuccess();
                        } else {
                            if (callback != null) callback.onError("JAR加载失败");
                        }
                    } else {
                        jarLoading = false;
                        if (callback != null) {
                            callback.onError("JAR下载失败 HTTP " + code);
                        }
                    }
                } catch (Exception e) {
                    jarLoading = false;
                    if (callback != null) {
                        callback.onError("JAR下载异常: " + e.getMessage());
                    }
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignored) {}
                    }
                }
            }
        }).start();
    }
    
    public Spider getCSP(TvBoxSite site) {
        return getCSPInternal(site);
    }
    
    private Spider getCSPInternal(TvBoxSite site) {
        if (jarLoader == null) {
            return new SpiderNull();
        }
        
        if (site.type == 0 || site.type == 1) {
            // type=0 是XML类型，type=1 是JSON类型
            String siteUrl = site.api;
            
            Spider spider;
            if (site.type == 1) {
                spider = new AbsJsonSpider();
            } else {
                spider = new AbsXmlSpider();
            }
            
            // 传递站点URL和playerUrl（格式：url|||playerUrl）
            String initParam = siteUrl;
            if (!TextUtils.isEmpty(site.playerUrl)) {
                initParam = site.api + "|||" + site.playerUrl;
            }
            spider.init(appContext, initParam);
            
            // 缓存spider实例
            jarLoader.cacheSpider(site.key, spider);
            return spider;
        }
        
        String extStr = site.extStr;
        if (TextUtils.isEmpty(extStr) && site.ext != null) {
            extStr = site.ext.toString();
        }
        
        // 尝试解码base64编码的ext
        extStr = decodeExtIfNeeded(extStr);
        
        String jarUrl = "";
        if (!TextUtils.isEmpty(site.jar)) {
            jarUrl = site.jar;
        }
        
        // 如果有自定义jar地址，使用新的逻辑获取spider
        if (!TextUtils.isEmpty(jarUrl)) {
            return getSpiderFromSiteJar(site, jarUrl, extStr);
        }
        
        return jarLoader.getSpider(site.key, site.api, extStr);
    }
    
    // 尝试解码base64编码的ext
    private String decodeExtIfNeeded(String ext) {
        if (TextUtils.isEmpty(ext)) return ext;
        
        String trimmed = ext.trim();
        // 如果已经是JSON或URL，直接返回
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("http")) {
            return ext;
        }
        
        try {
            // 尝试base64解码
            String decoded = new String(Base64.decode(trimmed, Base64.DEFAULT), "UTF-8");
            // 解码成功，检查是否是JSON或URL
            if (decoded.startsWith("{") || decoded.startsWith("http")) {
                return decoded;
            }
            if (decoded.startsWith("https")) {
                return decoded;
            }
        } catch (Exception ignored) {
        }
        
        return ext;
    }
    
    private Spider getSpiderFromSiteJar(TvBoxSite site, String jarUrl, String ext) {
        // 先检查缓存
        Spider cached = jarLoader.getCachedSpider(site.key);
        if (cached != null) {
            return cached;
        }
        
        // 检查是否和主JAR相同
        String md5UrlForCheck = this.spiderJarUrl;
        if (!TextUtils.isEmpty(md5UrlForCheck) && jarUrl.equals(md5UrlForCheck)) {
            // 和主JAR相同，直接使用jarLoader
            return jarLoader.getSpider(site.key, site.api, ext);
        }
        
        // 和主JAR不同，需要单独加载site jar
        String md5Url = jarUrl;
        String siteJarMd5 = "";
        if (jarUrl.contains(";md5;")) {
            String[] parts = jarUrl.split(";md5;");
            md5Url = parts[0];
            siteJarMd5 = parts.length > 1 ? parts[1].trim() : "";
        }
        
        // 检查本地是否已缓存
        File jarFile = getJarCacheFile(md5Url);
        if (jarFile.exists() && matchesMd5(jarFile, siteJarMd5)) {
            // 加载本地jar
            JarLoader tmpLoader = new JarLoader(appContext);
            if (tmpLoader.load(jarFile.getAbsolutePath())) {
                Spider spider = tmpLoader.getSpider(site.key, site.api, ext);
                if (spider != null && !(spider instanceof SpiderNull)) {
                    jarLoader.cacheSpider(site.key, spider);
                }
                return spider;
            }
        }
        
        // 本地没有可用的site jar
        return new SpiderNull();
    }
    
    public String getSiteConfig(TvBoxSite site) {
        if (jarLoader == null) {
            return "";
        }
        Spider spider = getCSP(site);
        if (spider != null && !(spider instanceof SpiderNull)) {
            return jarLoader.getConfig(spider);
        }
        return "";
    }
    
    public int getSearchableSiteCount() {
        int count = 0;
        for (TvBoxSite site : siteList) {
            if (site.searchable) {
                count++;
            }
        }
        return count;
    }
    
    public JSONObject jsonExt(String key, LinkedHashMap<String, String> jxs, String url) {
        if (jarLoader == null) return null;
        return jarLoader.jsonExt(key, jxs, url);
    }
    
    public JSONObject jsonExtMix(String flag, String key, String name, LinkedHashMap<String, HashMap<String, String>> jxs, String url) {
        if (jarLoader == null) return null;
        return jarLoader.jsonExtMix(flag, key, name, jxs, url);
    }
    
    public Object[] proxyInvoke(Map<String, String> params) {
        if (jarLoader == null) return null;
        return jarLoader.proxyInvoke(params);
    }
}
