// Stand-in support for the catvod built-in spiders (library not served): the shared work of
// AbsJsonSpider (type 1) and AbsXmlSpider (type 0) against a standard video-CMS API
// (ac=list classes, ac=detail by t/pg, by ids, by wd), HTTP through OkHttp. Subclasses only turn
// the site's answer into the JSON API's envelope ({"page","pagecount","limit","total","class","list"}).
package com.github.catvod.crawler;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class CmsSpider extends Spider {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private static final String[][] UPDATE_WITHIN = {{"一天内", "24"}, {"三天内", "72"}, {"一周内", "168"}};

    protected String api = "";
    protected String playerUrl = "";

    // 站点原始应答 -> JSON接口格式的对象
    protected abstract JSONObject parse(String body) throws Exception;

    @Override
    public void init(Context context, String extend) {
        if (extend == null) return;
        String[] parts = extend.split("\\|\\|\\|", 2);
        api = parts[0].trim();
        playerUrl = parts.length > 1 ? parts[1].trim() : "";
    }

    private JSONObject query(String params) throws Exception {
        String url = api + (api.contains("?") ? "&" : "?") + params;
        Request request = new Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("HTTP " + response.code());
            }
            return parse(response.body().string());
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    // 有type_pid的站点只列顶级分类，子分类作为该分类的"类型"筛选(key=t)
    @Override
    public String homeContent(boolean filter) {
        try {
            JSONArray all = query("ac=list").optJSONArray("class");
            JSONArray classes = new JSONArray();
            JSONObject filters = new JSONObject();
            if (all != null) {
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    if (c.optInt("type_pid", 0) != 0) continue;
                    String id = c.optString("type_id");
                    classes.put(new JSONObject().put("type_id", id).put("type_name", c.optString("type_name")));
                    if (!filter) continue;
                    JSONArray rows = new JSONArray();
                    JSONArray subs = new JSONArray().put(value("全部", ""));
                    for (int j = 0; j < all.length(); j++) {
                        JSONObject s = all.getJSONObject(j);
                        if (id.equals(s.optString("type_pid"))) subs.put(value(s.optString("type_name"), s.optString("type_id")));
                    }
                    if (subs.length() > 1) rows.put(new JSONObject().put("key", "t").put("name", "类型").put("value", subs));
                    JSONArray within = new JSONArray().put(value("全部", ""));
                    for (String[] w : UPDATE_WITHIN) within.put(value(w[0], w[1]));
                    rows.put(new JSONObject().put("key", "h").put("name", "更新").put("value", within));
                    filters.put(id, rows);
                }
            }
            JSONObject result = new JSONObject().put("class", classes);
            if (filter) result.put("filters", filters);
            result.put("list", latest());
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject value(String n, String v) throws Exception {
        return new JSONObject().put("n", n).put("v", v);
    }

    private JSONArray latest() throws Exception {
        JSONArray list = query("ac=detail&pg=1").optJSONArray("list");
        return list != null ? list : new JSONArray();
    }

    @Override
    public String homeVideoContent() {
        try {
            return new JSONObject().put("list", latest()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    // tid可以是分类id，也可以是站点配置categories里的分类名
    @Override
    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) {
        try {
            String type = extend != null && extend.get("t") != null && !extend.get("t").isEmpty() ? extend.get("t") : tid;
            if (!type.matches("\\d+")) {
                JSONArray all = query("ac=list").optJSONArray("class");
                for (int i = 0; all != null && i < all.length(); i++) {
                    if (type.equals(all.getJSONObject(i).optString("type_name"))) {
                        type = all.getJSONObject(i).optString("type_id");
                        break;
                    }
                }
            }
            StringBuilder params = new StringBuilder("ac=detail&pg=").append(enc(pg));
            params.append("&t=").append(enc(type));
            if (extend != null) {
                for (Map.Entry<String, String> e : extend.entrySet()) {
                    if (!"t".equals(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                        params.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                    }
                }
            }
            JSONObject page = query(params.toString());
            page.remove("class");
            if (!page.has("list")) page.put("list", new JSONArray());
            return page.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String detailContent(List<String> ids) {
        try {
            StringBuilder joined = new StringBuilder();
            for (String id : ids) {
                if (joined.length() > 0) joined.append(',');
                joined.append(id);
            }
            JSONArray list = query("ac=detail&ids=" + enc(joined.toString())).optJSONArray("list");
            return new JSONObject().put("list", list != null ? list : new JSONArray()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String searchContent(String key, boolean quick) {
        try {
            JSONArray list = query("ac=detail&wd=" + enc(key)).optJSONArray("list");
            return new JSONObject().put("list", list != null ? list : new JSONArray()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    // 直链媒体直接播放；其余地址交给站点的playerUrl解析（无则嗅探页面本身）
    @Override
    public String playerContent(String flag, String id, List<String> vipFlags) {
        try {
            JSONObject result = new JSONObject();
            if (isMedia(id)) {
                result.put("parse", 0).put("playUrl", "").put("url", id);
            } else {
                result.put("parse", 1).put("playUrl", playerUrl).put("url", id);
            }
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isMedia(String url) {
        String path = url.toLowerCase();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        for (String ext : new String[]{".m3u8", ".mp4", ".flv", ".mkv", ".avi", ".mov", ".ts", ".mp3", ".m4a"}) {
            if (path.endsWith(ext)) return true;
        }
        return false;
    }
}
