/*
 * Robolectric tests for VideoLinkExtractor's rule parse against a small HttpServer on a free local
 * port. The server serves two episode pages: one with a video element and one without. extract
 * runs the extractor and polls the main looper until either callback fills its slot.
 */
package com.fentafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fentafen.rule.SourceRule;
import com.fentafen.tvbox.player.TvBoxPlayerManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VideoLinkExtractorTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port. base is read from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page("/vodplay/2-1-1.html", "<html><body><h1>三体 第1集</h1><video id=\"player\" src=\"/media/sample.mp4\"></video></body></html>");
        page("/vodplay/2-1-2.html", "<html><body><h1>三体 第2集</h1><p>资源已下架</p></body></html>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void page(String path, String html) {
        // Each context always answers 200 with the page's exact byte length. Closing the exchange
        // ends the response.
        server.createContext(path, ex -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String[] extract(String episodeUrl) throws Exception {
        SourceRule rule = new SourceRule();
        // The rule is expected to take the src of the video element with id player. The page with
        // no such element should fail.
        rule.playUrlRule = "video#player@src";
        // Slot 0 holds the success URL and slot 1 holds the failure message. Exactly one of them
        // is expected to be set.
        String[] out = new String[2];
        new VideoLinkExtractor(RuntimeEnvironment.getApplication()).extract(
                new TvBoxPlayerManager.Episode("第1集", episodeUrl), rule, "规则解析", base,
                new VideoLinkExtractor.ExtractCallback() {
                    @Override public void onSuccess(String videoUrl) { out[0] = videoUrl; }
                    @Override public void onFailed(String errorMsg) { out[1] = errorMsg; }
                });
        // The result is posted to the main thread from a worker.
        for (int i = 0; i < 300 && out[0] == null && out[1] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return out;
    }

    @Test
    public void ruleParseGivesTheVideoUrlMadeAbsolute() throws Exception {
        String[] out = extract("/vodplay/2-1-1.html");
        // The page's src is relative, so the extractor is expected to resolve it against base.
        assertEquals(base + "/media/sample.mp4", out[0]);
    }

    @Test
    public void pageWithoutVideoFails() throws Exception {
        String[] out = extract("/vodplay/2-1-2.html");
        assertEquals(null, out[0]);
        // The page has no video element, so the failure callback must carry this message and
        // success must stay unset.
        assertEquals("未解析到视频地址", out[1]);
    }
}
