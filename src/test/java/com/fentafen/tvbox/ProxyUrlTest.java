package com.fentafen.tvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentafen.tvbox.server.ControlManager;
import com.fentafen.tvbox.util.ProxyUrlHelper;
import com.github.catvod.crawler.Spider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProxyUrlTest {

    @Test
    public void proxyUrlReachesTheSpiderThroughTheLocalServer() throws Exception {
        TvBoxConfig.getInstance(RuntimeEnvironment.getApplication()).getJarLoader().cacheSpider("echo", new Spider() {
            @Override
            public Object[] proxyLocal(Map<String, String> params) {
                // Returning null for any other action is what makes the do=none request below end
                // with status 500.
                if (!"echo".equals(params.get("do"))) return null;
                return new Object[]{200, "text/plain", "echo:" + params.get("url")};
            }
        });
        ControlManager.init(RuntimeEnvironment.getApplication());
        ControlManager.get().startServer();

        String url = ProxyUrlHelper.convert("proxy://do=echo&url=http%3A%2F%2Fa.example%2Fv.m3u8");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            assertEquals(200, conn.getResponseCode());
            assertEquals("echo:http://a.example/v.m3u8", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        HttpURLConnection other = (HttpURLConnection) new URL(ProxyUrlHelper.convert("proxy://do=none")).openConnection();
        assertEquals(500, other.getResponseCode());
    }
}
