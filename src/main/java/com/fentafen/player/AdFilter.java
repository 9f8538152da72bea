/*
 * Keeps a process-wide list of lowercase ad host fragments and answers whether a URL contains any
 * of them, with a global switch that turns matching off. Hosts come from addAdHost directly or
 * from two config formats. One is a JSON object whose "ads" array lists hosts; the other is a JSON
 * array of key/value items whose "ad_hosts" or "ad_domains" value is comma-separated.
 * createEmptyResource builds an empty WebResourceResponse, a form a WebView request interceptor
 * can return in place of the real resource.
 */
package com.fentafen.player;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.github.catvod.crawler.Spider;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdFilter {

    private static final List<String> AD_HOSTS = new ArrayList<>();
    private static Context appContext = null;
    private static boolean enabled = true;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void addAdHost(String host) {
        if (host != null && !host.isEmpty()) {
            // Lowercased on entry so isAd can compare against the lowercased URL; a duplicate host
            // is appended again.
            AD_HOSTS.add(host.toLowerCase());
        }
    }

    public static boolean isAd(String url) {
        if (!enabled || url == null) {
            return false;
        }

        String lowerUrl = url.toLowerCase();
        for (String host : AD_HOSTS) {
            if (lowerUrl.contains(host)) {
                return true;
            }
        }
        return false;
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse(
            "text/plain",
            "utf-8",
            new ByteArrayInputStream("".getBytes())
        );
    }

    public static void initFromTvBoxConfig(String config) {
        if (config == null || config.isEmpty()) {
            return;
        }

        try {
            JSONObject root = new JSONObject(config);
            // A missing or non-array "ads" entry is ignored, and invalid JSON is swallowed,
            // keeping any hosts already added.
            JSONArray ads = root.optJSONArray("ads");
            if (ads != null) {
                for (int i = 0; i < ads.length(); i++) {
                    String host = ads.optString(i, "");
                    if (!host.isEmpty()) {
                        addAdHost(host);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void initFromSpider(Spider spider) {
        if (spider == null) {
            return;
        }
        try {
            String config = spider.getConfig();
            if (config != null && !config.isEmpty()) {
                initFromSpiderConfig(config);
            }
        } catch (Exception e) {
        }
    }

    public static void initFromSpiderConfig(String japiConfig) {
        if (japiConfig == null || japiConfig.isEmpty()) {
            return;
        }

        try {
            JSONArray array = new JSONArray(japiConfig);
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on a non-object entry; the catch then ends the loop, and
                // hosts from earlier items stay added.
                JSONObject item = array.getJSONObject(i);
                String key = item.optString("key", "");
                String value = item.optString("value", "");

                if ("ad_hosts".equals(key) || "ad_domains".equals(key)) {
                    // Each comma-separated entry is trimmed, and addAdHost drops the blank ones;
                    // for example, "a.com, ,b.com" adds a.com and b.com.
                    String[] hosts = value.split(",");
                    for (String host : hosts) {
                        addAdHost(host.trim());
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
