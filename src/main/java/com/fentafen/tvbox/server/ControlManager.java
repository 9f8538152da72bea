/*
 * Keeps one application Context in a lazily made singleton so startServer can reach TvBoxConfig.
 * startServer points the shared LocalProxyServer's proxy callback at proxyInvoke and starts it.
 * get returns null until init has run.
 */
package com.fentafen.tvbox.server;

import android.content.Context;

import com.fentafen.LocalProxyServer;
import com.fentafen.tvbox.TvBoxConfig;

// 本地代理服务管理：启动LocalProxyServer，/proxy?do=... 交给spider的代理处理
public class ControlManager {

    private static volatile ControlManager instance;
    private final Context appContext;

    private ControlManager(Context context) {
        // The application Context is kept, so no Activity is held for the life of the singleton.
        this.appContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        if (instance == null) {
            synchronized (ControlManager.class) {
                // Double-checked under the class lock on a volatile field; later init calls keep
                // the first context.
                if (instance == null) instance = new ControlManager(context);
            }
        }
    }

    public static ControlManager get() {
        return instance;
    }

    public void startServer() {
        LocalProxyServer server = LocalProxyServer.getInstance();
        // The callback is set before start, so no request reaches the server without it.
        server.setProxyCallback(params -> TvBoxConfig.getInstance(appContext).proxyInvoke(params));
        server.start();
    }
}
