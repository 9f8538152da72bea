package com.fentafen.tvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TvBoxConfigTest {

    static final String COMMENTED = "{\n"
            + "  // 站点列表\n"
            + "  \"spider\": \"http://127.0.0.1/jar/spider.jar;md5;0123abcd\",\n"
            + "  \"sites\": [\n"
            + "    /* JSON 站 */ {\"key\": \"j\", \"name\": \"J\", \"type\": 1, \"api\": \"http://127.0.0.1/cms/json/api.php\"},\n"
            + "    {\"key\": \"x\", \"name\": \"X // Y\", \"type\": 0, \"api\": \"http://127.0.0.1/cms/xml/api.php\"} // XML 站\n"
            + "  ]\n"
            + "}\n";

    private TvBoxConfig config;

    @Before
    public void freshConfig() throws Exception {
        Field f = TvBoxConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        config = TvBoxConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void parsesCommentedAndBase64Configs() {
        config.parseConfig(COMMENTED);
        assertEquals(2, config.getSiteList().size());
        assertEquals("X // Y", config.getSiteMap().get("x").name);
        assertEquals("http://127.0.0.1/cms/xml/api.php", config.getSiteMap().get("x").api);
        assertEquals("http://127.0.0.1/jar/spider.jar", config.getJarUrl());

        config.parseConfig(Base64.getEncoder().encodeToString(
                "{\"sites\":[{\"key\":\"b\",\"name\":\"B\",\"type\":1,\"api\":\"http://h/api\",\"searchable\":1}]}"
                        .getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, config.getSiteList().size());
        assertTrue(config.getSiteMap().get("b").searchable);
        assertEquals("", config.getJarUrl());
    }

    // 本地配置和之后每次启动读的缓存都按行读入：换行须保留，否则第一个//注释吞掉其后全部内容
    @Test
    public void commentedConfigKeepsItsSitesFromTheCacheToo() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = new File(ctx.getCacheDir(), "tvbox.json");
        Files.write(file.toPath(), COMMENTED.getBytes(StandardCharsets.UTF_8));
        String url = "file://" + file.getAbsolutePath();
        for (int start = 0; start < 2; start++) {
            load(url);
            assertEquals(2, config.getSiteList().size());
            assertTrue(config.getCacheFile(url).exists());
        }
    }

    // 配置地址给的不是配置（如网页）：报错，不当作加载成功
    @Test
    public void aPageThatIsNoConfigIsReportedAsAnError() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        Files.write(file.toPath(), "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
        String[] error = {null};
        CountDownLatch done = new CountDownLatch(1);
        config.loadConfigAsync("file://" + file.getAbsolutePath(), new TvBoxConfig.LoadConfigCallback() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onError(String message) { error[0] = message; done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("本地配置加载异常: 配置格式错误", error[0]);
    }

    private void load(String url) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        config.loadConfigAsync(url, new TvBoxConfig.LoadConfigCallback() {
            @Override public void onSuccess() { done.countDown(); }
            @Override public void onError(String message) { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    // 网络配置每次加载都重新拉取；拉到的不是配置或服务出错时，缓存里的上一份照旧可用
    @Test
    public void aNetworkConfigIsFetchedAgainOnEachLoad() throws Exception {
        String[] body = {COMMENTED};
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status[0], bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
            load(url);
            assertEquals(2, config.getSiteList().size());
            body[0] = "{\"sites\":[{\"key\":\"b\",\"name\":\"B\",\"type\":1,\"api\":\"http://h/api\"}]}";
            load(url);
            assertEquals(1, config.getSiteList().size());
            body[0] = "<html><body>404</body></html>";
            load(url);
            assertEquals("B", config.getSiteList().get(0).name);
            status[0] = 503;
            config.parseConfig(COMMENTED);
            load(url);
            assertEquals("B", config.getSiteList().get(0).name);
        } finally {
            server.stop(0);
        }
    }

    // getCSP hands a site's playerUrl to its spider, which sends pages that need parsing there
    @Test
    public void aSitesPlayerUrlReachesItsSpider() throws Exception {
        TvBoxSite site = new TvBoxSite();
        site.key = "jx";
        site.type = 1;
        site.api = "http://127.0.0.1/cms/json/api.php";
        site.playerUrl = "http://127.0.0.1/jx/?url=";
        JSONObject play = new JSONObject(config.getCSP(site).playerContent("line1", "https://v.example/play/1.html", new ArrayList<>()));
        assertEquals(1, play.getInt("parse"));
        assertEquals("http://127.0.0.1/jx/?url=", play.getString("playUrl"));
    }
}
