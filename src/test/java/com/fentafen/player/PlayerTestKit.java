package com.fentafen.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentafen.VideoPlayerView;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the player tests: private fields, views by their text, waiting on background work. */
final class PlayerTestKit {
    private PlayerTestKit() {}

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The ExoPlayer inside a VideoPlayerView (null once an error has released it). */
    static SimpleExoPlayer exo(Object videoPlayerView) throws Exception {
        return (SimpleExoPlayer) field(field(videoPlayerView, "player"), "exoPlayer");
    }

    static List<View> findAll(View v, String text) {
        List<View> hits = new ArrayList<>();
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) hits.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) hits.addAll(findAll(((ViewGroup) v).getChildAt(i), text));
        }
        return hits;
    }

    static View find(View v, String text) {
        return findAll(v, text).get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads (HTTP, spiders) finish and runs what they post to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Text the danmaku renderer draws once its clock (started at 0 when the comments load) reaches ms. */
    static List<String> drawnAt(VideoPlayerView player, long ms) {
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
