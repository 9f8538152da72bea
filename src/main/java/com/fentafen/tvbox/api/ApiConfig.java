package com.fentafen.tvbox.api;

import android.content.Context;

import com.fentafen.tvbox.TvBoxConfig;

// TVBox配置入口：保证TvBoxConfig（站点、JAR、代理回调所用）已就绪
public class ApiConfig {

    /**
     * Calls TvBoxConfig.getInstance only for its effect and discards the returned instance.
     */
    public static void init(Context context) {
        TvBoxConfig.getInstance(context);
    }
}
