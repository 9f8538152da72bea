/*
 * Checks that comments loaded from a comment URL are drawn at their due time by a bare
 * VideoPlayerView. Before each test the local server is started and a new player is set as the
 * content of a plain activity. The test sets the URL, waits for the comments to load, then
 * advances the clock and reads what the renderer drew.
 */
package com.fentafen.player;

import static com.fentafen.player.PlayerTestKit.await;
import static com.fentafen.player.PlayerTestKit.drawnAt;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.fentafen.VideoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.StandInServer;

/** Danmaku reach the renderer from a comment URL (stand-in api.dandanplay.net); PlayActivityTest has the search an episode starts. */
@RunWith(RobolectricTestRunner.class)
public class DanmakuTest {
    private VideoPlayerView player;

    @Before
    public void openPlayer() throws Exception {
        StandInServer.startOnce();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        player = new VideoPlayerView(activity);
        activity.setContentView(player);
    }

    // 弹幕 id 2010001 = 作品 201 第 1 集；首条在 2.5 s，下一条在 9.75 s
    @Test
    public void commentsFromAUrlAreDrawnWhenDue() throws Exception {
        player.setDanmakuUrl("https://api.dandanplay.net/api/v2/comment/2010001");
        // Loading happens on a worker thread, so await polls until the core holds at least one
        // comment.
        await(() -> player.getDanmakuCore().getTotalDanmakuCount() > 0);
        // 2600 ms is just past the first comment at 2.5 s and long before the next one at 9.75 s,
        // so exactly one text is drawn.
        assertEquals(List.of("《山河故人记》第1集 打卡"), drawnAt(player, 2_600));
    }
}
