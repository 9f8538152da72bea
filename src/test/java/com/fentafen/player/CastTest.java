/*
 * Drives the cast screen end to end under Robolectric. open() calls CastActivity.start, builds the
 * activity from the intent that call recorded, then starts the MyUpnpService the activity asked
 * for and runs the main looper so a renderer shows up in the device list. The tests tap views
 * found by their visible text, then check the renderer's AVTransport state and the screen's status
 * text. serviceController is shared between open() and tearDown, which destroys the service after
 * each test.
 */
package com.fentafen.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private static final String RESOLVED = "http://127.0.0.1/media/ep1.m3u8";
    /**
     * Episode list given to the cast screen. Index 0 matches the index argument of start(), and
     * the second entry's url is what tapping 第2集 must send unchanged.
     */
    private static final String EPISODES = "[{\"name\":\"第1集\",\"url\":\"http://127.0.0.1/play/1\"},"
            + "{\"name\":\"第2集\",\"url\":\"http://127.0.0.1/media/ep2.mp4\"}]";
    /**
     * Set only by open(). It stays null in a test that fails before the service is built, which is
     * why tearDown checks it.
     */
    private ServiceController<MyUpnpService> serviceController;

    // Opens the cast screen as PlayActivity does and runs the service it asks for.
    private CastActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        CastActivity.start(app, RESOLVED, "测试影片", "", EPISODES, 0, "tvbox", "");
        // Robolectric records the intent that start() fired instead of launching anything, so the
        // screen is built here from that same intent.
        Intent screen = shadowOf(app).getNextStartedActivity();
        CastActivity activity = Robolectric.buildActivity(CastActivity.class, screen).setup().get();
        // The activity asked for the service while setup() ran its lifecycle. This assertion pins
        // that the next recorded service start is MyUpnpService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyUpnpService.class.getName(), service.getComponent().getClassName());
        serviceController = Robolectric.buildService(MyUpnpService.class, service).create().startCommand(0, 1);
        // Runs 600 ms of main-looper time so work posted by the service and the activity
        // completes, putting the renderer in the device list before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    @After
    public void tearDown() {
        if (serviceController != null) serviceController.destroy();
    }

    @Test
    public void scanCastAndControlTheRenderer() {
        CastActivity activity = open();
        View root = activity.getWindow().getDecorView();
        MyUpnpService upnp = MyUpnpService.getInstance();
        // The first device's AVTransport service is where the test reads what the screen sent:
        // current URI, transport state and position.
        Service renderer = upnp.getDeviceList().get(0).findService(new UDAServiceId("AVTransport"));

        // The stand-in renderer was found; tapping it casts the episode the player was on.
        find(root, "客厅电视 (DLNA)").performClick();
        assertEquals(RESOLVED, renderer.getCurrentURI());
        assertTrue(text(root, "播放中 · 客厅电视 (DLNA)"));

        // The screen polls once a second; the poll 5.5 s after the cast shows 00:00:05.
        idle(5500);
        assertTrue(text(root, "00:00:05 / 00:24:00"));

        find(root, "暂停").performClick();
        idle(3000);
        assertEquals("PAUSED_PLAYBACK", renderer.getTransportState().name());
        // Pausing leaves the displayed position where the last poll put it, so 3 s later the text
        // still reads 00:00:05.
        assertTrue(text(root, "00:00:05 / 00:24:00"));

        // A tap in the middle of the bar seeks to about half of the 24 minutes.
        Slider slider = findSlider(root);
        // Centre of the slider in its own coordinates. The bar spans 24 × 60 = 1440 s, so half of
        // it is 720 s, and the check allows 60 s either way.
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap, not a drag. Both events go
        // straight to the slider.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(Math.abs(renderer.getPosition() - 720) < 60);

        find(root, "播放").performClick();
        assertEquals("PLAYING", renderer.getTransportState().name());

        find(root, "停止").performClick();
        // Stop puts the renderer back at position 0, and the status line switches from 播放中 to 已停止.
        assertEquals(0, renderer.getPosition());
        assertTrue(text(root, "已停止 · 客厅电视 (DLNA)"));

        // Another episode goes out with the url the episode list holds.
        find(root, "第2集").performClick();
        assertEquals("http://127.0.0.1/media/ep2.mp4", renderer.getCurrentURI());
        assertEquals("PLAYING", renderer.getTransportState().name());
    }

    @Test
    public void playWithoutADeviceSaysNoneIsSelected() {
        CastActivity activity = open();
        find(activity.getWindow().getDecorView(), "播放").performClick();
        assertEquals("未选择设备", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then, so the once-a-second
     * polling runs without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean text(View root, String s) {
        return find(root, s) != null;
    }

    /**
     * Depth-first search that returns the first TextView whose characters equal s, or null.
     * contentEquals compares the CharSequence directly, so styled text also matches.
     */
    private static View find(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Slider findSlider(View v) {
        if (v instanceof Slider) return (Slider) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Slider f = findSlider(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
