package com.fentafen.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;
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
}
