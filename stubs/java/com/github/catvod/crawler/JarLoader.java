// Stand-in for the catvod JarLoader (library not served), written from TvBoxConfig's calls: loads a
// spider jar (a JVM jar here, through URLClassLoader), makes spiders of its
// com.github.catvod.spider.<Name> classes for "csp_<Name>" sites, caches them by site key, and hands
// local proxy requests and JSON parse requests on.
package com.github.catvod.crawler;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JarLoader {

    private final Context context;
    private final Map<String, Spider> spiders = new ConcurrentHashMap<>();
    private volatile ClassLoader classLoader;

    public JarLoader(Context context) {
        this.context = context;
    }

    public boolean load(String jarPath) {
        File file = new File(jarPath);
        try (JarFile jar = new JarFile(file)) {
            if (!jar.entries().hasMoreElements()) return false;
        } catch (Exception e) {
            return false;
        }
        try {
            // No com.github.catvod.spider.Init class is run after loading, unlike the real
            // JarLoader, which calls its init with the context.
            classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()}, JarLoader.class.getClassLoader());
            spiders.clear();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Spider getSpider(String key, String api, String ext) {
        Spider cached = spiders.get(key);
        if (cached != null) return cached;
        String cls = api != null && api.startsWith("csp_") ? api : key;
        if (classLoader == null || cls == null || !cls.startsWith("csp_")) return new SpiderNull();
        try {
            Spider spider = (Spider) classLoader.loadClass("com.github.catvod.spider." + cls.substring(4))
                    .getDeclaredConstructor().newInstance();
            spider.init(context, ext == null ? "" : ext);
            spiders.put(key, spider);
            return spider;
        } catch (Throwable e) {
            return new SpiderNull();
        }
    }

    public Spider getCachedSpider(String key) {
        return spiders.get(key);
    }

    public void cacheSpider(String key, Spider spider) {
        if (key != null && spider != null) spiders.put(key, spider);
    }

    public String getConfig(Spider spider) {
        try {
            String config = spider.getConfig();
            return config != null ? config : "";
        } catch (Throwable e) {
            return "";
        }
    }

    // JSON解析接口：jxs为 名称 -> 接口前缀，依次请求 前缀+url，取第一个带url的应答
    public JSONObject jsonExt(String key, LinkedHashMap<String, String> jxs, String url) {
        // Unlike the real JarLoader, which hands jxs and url to the jar's
        // com.github.catvod.parser.Json<key> class, this never touches the jar.
        List<String> apis = new ArrayList<>();
        if (jxs != null) {
            if (jxs.containsKey(key)) apis.add(jxs.get(key));
            for (Map.Entry<String, String> e : jxs.entrySet()) {
                if (!e.getKey().equals(key)) apis.add(e.getValue());
            }
        }
        return firstParsed(apis, url);
    }

    // 同上，jxs为 名称 -> {"url": 接口前缀, ...}，先试name指定的接口
    public JSONObject jsonExtMix(String flag, String key, String name, LinkedHashMap<String, HashMap<String, String>> jxs, String url) {
        List<String> apis = new ArrayList<>();
        if (jxs != null) {
            if (jxs.containsKey(name)) apis.add(jxs.get(name).get("url"));
            for (Map.Entry<String, HashMap<String, String>> e : jxs.entrySet()) {
                if (!e.getKey().equals(name)) apis.add(e.getValue().get("url"));
            }
        }
        return firstParsed(apis, url);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

    private JSONObject firstParsed(List<String> apis, String url) {
        for (String api : apis) {
            if (api == null || api.isEmpty()) continue;
            try (Response response = CLIENT.newCall(new Request.Builder().url(api + url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) continue;
                JSONObject json = new JSONObject(response.body().string());
                if (!json.optString("url").isEmpty()) return json;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    // 本地代理 /proxy?do=...：交给第一个应答的spider，结果为 {code, mime, body}
    public Object[] proxyInvoke(Map<String, String> params) {
        // The real JarLoader calls the jar's com.github.catvod.spider.Proxy class; here only
        // spiders already cached are asked, in no set order.
        for (Spider spider : spiders.values()) {
            try {
                Object[] result = spider.proxyLocal(params);
                if (result != null) return result;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
