/*
 * Tests PlayRuleResolver against an in-process HTTP server on a free local port that serves one
 * play page. resolve() builds a SourceRule from JSON whose baseUrl points at that server and calls
 * the resolver with the page path. It then blocks on a latch until either callback fires, and
 * returns the url in slot 0 and the error message in slot 1.
 */
package com.fentafen.rule;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayRuleResolverTest {

    // A MacCMS play page: the player's settings sit in a script variable, with escaped slashes.
    static final String PLAY_PAGE = "<html><head><script>var player_aaaa={\"flag\":\"play\",\"link\":\"\\/vodplay\\/1-1-1.html\","
            + "\"url\":\"http:\\/\\/127.0.0.1\\/media\\/sample.m3u8\",\"from\":\"line1\"};</script></head>"
            + "<body><h1>流浪地球 第1集</h1><div id=\"player\"></div></body></html>";

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vodplay/1-1-1.html", ex -> {
            byte[] body = PLAY_PAGE.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length sent is the byte count of the UTF-8 body, which differs from the string
            // length because the page contains Chinese characters.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // stop(0) closes the server at once, without a grace period for open exchanges.
        server.stop(0);
    }

    private String[] resolve(String ruleJson) throws Exception {
        SourceRule rule = SourceRule.fromJson(new JSONObject(ruleJson));
        // Two slots let the test tell which callback ran: a success leaves out[1] null, and an
        // error leaves out[0] null.
        String[] out = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        PlayRuleResolver.resolve(rule, "/vodplay/1-1-1.html", RuntimeEnvironment.getApplication(),
                new PlayRuleResolver.ResolveCallback() {
                    @Override public void onSuccess(String playUrl) { out[0] = playUrl; done.countDown(); }
                    @Override public void onError(String errorMsg) { out[1] = errorMsg; done.countDown(); }
                });
        // Waits at most 15 s. On timeout both slots stay null.
        done.await(15, TimeUnit.SECONDS);
        return out;
    }

    @Test
    public void ruleParseTakesThePlayUrlFromThePage() throws Exception {
        // json:url takes the url key from the page's player settings. The check shows the escaped
        // slashes come back as plain ones.
        String[] out = resolve("{\"ruleName\":\"测试源\",\"baseUrl\":\"" + base + "\",\"playType\":\"规则解析\",\"playUrlRule\":\"json:url\"}");
        assertEquals("http://127.0.0.1/media/sample.m3u8", out[0]);
    }

    @Test
    public void ruleThatMatchesNothingReportsAnError() throws Exception {
        // The regex wants an src attribute ending in .mp4, and the page has none, so onError
        // receives 未提取到播放地址.
        String[] out = resolve("{\"baseUrl\":\"" + base + "\",\"playType\":\"规则解析\",\"playUrlRule\":\"regex:src=\\\"([^\\\"]+\\\\.mp4)\\\"\"}");
        assertEquals(null, out[0]);
        assertEquals("未提取到播放地址", out[1]);
    }
}
