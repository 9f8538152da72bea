/*
 * Exercises the controls of a VideoPlayerView placed straight into a plain activity, with episode
 * 201-1 from the local server loaded before each test. Each test clicks a private control
 * container read by reflection. sheet() then runs the main looper so the bottom sheet fragment is
 * shown, and returns its dialog's root view so rows can be found by text. Results are checked on
 * the ExoPlayer, shared preferences, laid-out view sizes or whether the activity is finishing.
 */
package com.fentafen.player;

import static com.fentafen.player.PlayerTestKit.exo;
import static com.fentafen.player.PlayerTestKit.field;
import static com.fentafen.player.PlayerTestKit.find;
import static com.fentafen.player.PlayerTestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fentafen.VideoPlayerView;
import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.StandInServer;

/** The player's own controls: speed sheet, settings sheet (ad filter, scale, sleep timer), lock. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private AppCompatActivity activity;
    private VideoPlayerView player;

    @Before
    public void openPlayer() throws Exception {
        StandInServer.startOnce();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        player = new VideoPlayerView(activity);
        activity.setContentView(player);
        player.setVideoUrl("http://127.0.0.1/media/201-1.m3u8");
        // Runs what setVideoUrl posted, so the ExoPlayer is in place before the tests read it.
        idle();
    }

    @Test
    public void speedSheetSetsThePlaybackSpeed() throws Exception {
        ((View) field(player, "speedContainer")).performClick();
        // The speed row is found by its text 1.50x. The float check uses zero tolerance because
        // 1.5 is exact in binary.
        find(sheet("speed_bottom_sheet"), "1.50x").performClick();
        assertEquals(1.5f, exo(player).getPlaybackParameters().speed, 0f);
    }

    @Test
    public void settingsSheetStoresAdFilterAndAppliesScale() throws Exception {
        ((View) field(player, "moreContainer")).performClick();
        View sheet = sheet("setting_bottom_sheet");
        // 广告过滤开关：写入播放器启动时读取的偏好，并即时作用于 AdFilter
        ((ViewGroup) find(sheet, "广告过滤").getParent()).getChildAt(1).performClick();
        // Passing true as the default means a missing key also fails the check: the switch must
        // have written false.
        assertFalse(activity.getSharedPreferences("player_settings", Context.MODE_PRIVATE)
                .getBoolean("ad_filter_enabled", true));
        assertFalse(AdFilter.isEnabled());
        // 4:3：画面在 16:9 的播放区里排成 4:3
        find(sheet, "4:3").performClick();
        // The play area is 1600 × 900, which is 16:9. A 4:3 picture fills the 900 px height, so
        // its width is 900 × 4 / 3 = 1200.
        player.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        player.layout(0, 0, 1600, 900);
        // The first child of the core's renderContainer is the video surface whose laid-out size
        // is checked.
        View surface = ((ViewGroup) field(field(player, "player"), "renderContainer")).getChildAt(0);
        assertEquals(1200, surface.getWidth());
        assertEquals(900, surface.getHeight());
    }

    @Test
    public void sleepTimerFromTheSheetClosesThePlayer() throws Exception {
        ((View) field(player, "moreContainer")).performClick();
        View start = find(sheet("setting_bottom_sheet"), "启动定时");
        ViewGroup section = (ViewGroup) start.getParent();
        ((Slider) section.getChildAt(section.indexOfChild(start) - 1)).setValue(1);
        start.performClick();
        // At 59 s the activity is still open. Two more seconds take the clock past 60 s, and the
        // timer finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockHidesControlsAndBlocksTheirSheets() throws Exception {
        View lock = (View) field(player, "lockContainer");
        View speed = (View) field(player, "speedContainer");
        // Locking hides the speed control, and a click on it then opens no sheet. A second click
        // on lock shows the control again.
        lock.performClick();
        assertEquals(View.GONE, speed.getVisibility());
        speed.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("speed_bottom_sheet"));
        lock.performClick();
        assertEquals(View.VISIBLE, speed.getVisibility());
    }

    /**
     * Runs the main looper so the committed DialogFragment is shown, then finds it by its tag and
     * returns the root view of its dialog window.
     */
    private View sheet(String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getDialog().getWindow().getDecorView();
    }
}
