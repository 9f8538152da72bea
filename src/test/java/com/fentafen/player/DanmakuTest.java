package com.fentafen.player;

import static com.fentafen.player.PlayerTestKit.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fentafen.VideoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/** Danmaku reach the renderer: from a comment URL and from a dandanplay search (stand-in api.dandanplay.net). */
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
        await(() -> player.getDanmakuCore().getTotalDanmakuCount() > 0);
        assertEquals(List.of("《山河故人记》第1集 打卡"), drawnAt(2_600));
    }

    @Test
    public void dandanplaySearchFindsTheEpisodesComments() throws Exception {
        player.loadDanmakuFromSources("山河故人记 - 第3集", "3");
        await(() -> player.getDanmakuCore().getTotalDanmakuCount() > 0);
        assertEquals(List.of("《山河故人记》第3集 打卡"), drawnAt(4_600));
    }

    /** Text the renderer draws once its clock (started at 0 when the comments load) reaches ms. */
    private List<String> drawnAt(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View renderer = player.getDanmakuCore().getDanmakuView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888));
        renderer.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) texts.add(drawn.getDrawnTextEvent(i).text);
        return texts;
    }
}
