package com.fentafen.tvbox.util;

import com.fentafen.LocalProxyServer;

// proxy://do=xxx&... -> http://127.0.0.1:端口/proxy?do=xxx&...；其他地址原样返回
public class ProxyUrlHelper {

    private static final String SCHEME = "proxy://";

    // 代理未运行时返回null
    public static String convert(String url) {
        // Null input comes back as null.
        if (url == null || !url.startsWith(SCHEME)) return url;
        String base = LocalProxyServer.getInstance().getProxyUrl();
        if (base == null) return null;
        return base + "/proxy?" + url.substring(SCHEME.length());
    }
}
