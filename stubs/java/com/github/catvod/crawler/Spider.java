// Stand-in for the catvod crawler Spider base class (library not served), written from the app's callers:
// a site source answering home/category/detail/search/play requests with JSON strings.
package com.github.catvod.crawler;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Spider {

    public void init(Context context, String extend) {
    }

    public String homeContent(boolean filter) {
        return "";
    }

    public String homeVideoContent() {
        return "";
    }

    public String categoryContent(String tid, String pg, boolean filter, HashMap<String, String> extend) {
        return "";
    }

    public String detailContent(List<String> ids) {
        return "";
    }

    public String searchContent(String key, boolean quick) {
        return "";
    }

    public String playerContent(String flag, String id, List<String> vipFlags) {
        return "";
    }

    // 站点配置（如广告规则等），无则为空串
    public String getConfig() {
        return "";
    }

    // 本地代理请求 (/proxy?do=...)：返回 {code, mime, body}，不处理时返回null
    public Object[] proxyLocal(Map<String, String> params) {
        return null;
    }
}
