/*
 * Runs a race between two episode resolves of one play line under Robolectric. A spider built in
 * the test holds the ep1 resolve on a latch. The test picks episode 0 and then episode 1, waits
 * for ep2's URL, releases ep1 and waits for it. It then checks that each URL sits in its own cache
 * slot and that the current URL is ep2's.
 */
package com.fentafen.tvbox.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.fentafen.R;
import com.fentafen.VideoPlayerView;
import com.github.catvod.crawler.Spider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TvBoxPlayerManagerTest {

    // 第1集还在解析时又点了第2集：各自的地址须缓存在各自的集数下，播的是后点的第2集
    @Test
    public void aSlowResolveIsCachedUnderItsOwnEpisode() throws Exception {
        // Keeps ep1's resolve running until ep2 is cached, so the first request finishes last
        // whatever the thread timing.
        CountDownLatch firstMayReturn = new CountDownLatch(1);
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TvBoxPlayerManager manager = new TvBoxPlayerManager(ctx, new VideoPlayerView(ctx));
        manager.setSpider(new Spider() {
            @Override
            public String playerContent(String flag, String id, List<String> vipFlags) {
                if (id.equals("ep1")) {
                    // The 10 s bound lets the spider still answer if the latch is never released.
                    try { firstMayReturn.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                }
                return "{\"parse\":0,\"url\":\"http://127.0.0.1/media/" + id + ".m3u8\"}";
            }
        });
        TvBoxPlayerManager.PlayLine line = new TvBoxPlayerManager.PlayLine("line1");
        line.episodes.add(new TvBoxPlayerManager.Episode("第1集", "ep1"));
        line.episodes.add(new TvBoxPlayerManager.Episode("第2集", "ep2"));
        manager.setPlayData(Collections.singletonList(line));

        manager.playEpisode(0);
        manager.playEpisode(1);
        awaitCached(manager, 1);
        // Released only now, so ep1's late answer must land in slot 0 without replacing slot 1 or
        // the current URL.
        firstMayReturn.countDown();
        awaitCached(manager, 0);

        assertEquals("http://127.0.0.1/media/ep1.m3u8", manager.getCachedUrl(0));
        assertEquals("http://127.0.0.1/media/ep2.m3u8", manager.getCachedUrl(1));
        assertEquals("http://127.0.0.1/media/ep2.m3u8", manager.getCurrentPlayUrl());
    }

    private static void awaitCached(TvBoxPlayerManager manager, int index) throws InterruptedException {
        // At most 100 polls of 50 ms, about 5 s; on timeout it returns quietly and the assertions
        // then report the missing URL.
        for (int i = 0; i < 100 && manager.getCachedUrl(index) == null; i++) {
            Thread.sleep(50);
            // Runs whatever has been posted to the main looper between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
