/*
 * Runs PlayActivity against the configuration from the local server. openTitle clears the
 * TvBoxConfig singleton, loads the config and waits for it, and gives Robolectric the binder of a
 * real MediaPlaybackService. It then opens title 201 and waits until the core player's currentUrl
 * is episode 1. Each test then drives the page, the media session callback or the player itself.
 * Results are checked through awaitUrl, the history and favourite files, or the danmaku drawn.
 * Private state is read by reflection through PlayerTestKit.field, so renaming those fields breaks
 * these tests.
 */
package com.fentafen.player;

import static com.fentafen.player.PlayerTestKit.await;
import static com.fentafen.player.PlayerTestKit.drawnAt;
import static com.fentafen.player.PlayerTestKit.exo;
import static com.fentafen.player.PlayerTestKit.field;
import static com.fentafen.player.PlayerTestKit.find;
import static com.fentafen.player.PlayerTestKit.findAll;
import static com.fentafen.player.PlayerTestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.fentafen.DownloadTest;
import com.fentafen.MediaPlaybackService;
import com.fentafen.PlayActivity;
import com.fentafen.VideoPlayerView;
import com.fentafen.tvbox.TvBoxConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

/** PlayActivity on the stand-in's TVBox site: title 201 (24 episodes; lines 高清 = m3u8, 备用 = mp4). */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Episode urls on line 高清, the line with index 0, which a title opens on.
     */
    private static final String EP1 = "http://127.0.0.1/media/201-1.m3u8";
    private static final String EP2 = "http://127.0.0.1/media/201-2.m3u8";

    private MediaPlaybackService service;
    private PlayActivity activity;
    private VideoPlayerView player;

    @Before
    public void openTitle() throws Exception {
        StandInServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        // Nulls the static instance, so getInstance(app) below does not return a config left over
        // from an earlier test.
        Field instance = TvBoxConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // onError also counts down, so a failed load cannot hang the setup. The assertion only
        // checks that the latch was released within 10 s, not that loading succeeded.
        CountDownLatch loaded = new CountDownLatch(1);
        TvBoxConfig.getInstance(app).loadConfigAsync("http://127.0.0.1/tvbox/config.json", new TvBoxConfig.LoadConfigCallback() {
            @Override public void onSuccess() { loaded.countDown(); }
            @Override public void onError(String message) { loaded.countDown(); }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Robolectric binds a service only to a binder it is given: the activity gets this one.
        service = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
        // detailUrl 201 and sourceName local_json pick the title. The title extra is the name the
        // history and favourite entries are later checked for.
        activity = Robolectric.buildActivity(PlayActivity.class, new Intent(app, PlayActivity.class)
                .putExtra("detailUrl", "201").putExtra("sourceName", "local_json").putExtra("title", "山河故人记"))
                .setup().get();
        player = (VideoPlayerView) field(activity, "videoPlayerView");
        // Playback starts only after background work that setup() does not wait for, so every test
        // begins here with the player already on episode 1.
        awaitUrl(EP1);
    }

    @Test
    public void openingATitlePlaysItsFirstEpisodeAndLinesSwitch() throws Exception {
        // The uri of the item ExoPlayer was actually given, checked alongside the core's
        // currentUrl.
        assertEquals(EP1, exo(player).getCurrentMediaItem().playbackProperties.uri.toString());
        ((View) field(activity, "lineStateCard")).performClick();
        idle();
        // The line list opens as a dialog, taken here as the latest dialog Robolectric recorded.
        View lineList = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) find(lineList, "备用（24集）").getParent().getParent()).performClick();
        // Switching to 备用 keeps the episode, so playback moves from 201-1.m3u8 to 201-1.mp4.
        awaitUrl("http://127.0.0.1/media/201-1.mp4");
    }

    /** Taps the view that handles clicks for the page's text, as a finger on it would. */
    private void tap(String text) {
        DownloadTest.click(find(activity.getWindow().getDecorView(), text));
    }

    @Test
    public void leavingSavesTheHistoryAndFavouriteTogglesItsEntry() throws Exception {
        // Files PlayActivity writes for history and favourites. They are deleted before the test
        // and in finally, so entries from other runs never reach the JSON arrays read here.
        File dir = new File("/storage/emulated/0/CH工具箱/电影/");
        File history = new File(dir, "jlww.txt"), favourites = new File(dir, "favorite.txt");
        history.delete();
        favourites.delete();
        try {
            tap("第2集");
            awaitUrl(EP2);
            // Progress is saved once the player knows the duration.
            await(() -> player.getDuration() > 0);
            // The 12000 ms set here is the pos expected later in the history entry.
            player.seekTo(12_000);

            // Each toggle rewrites favorite.txt at once, so the file is read straight after the
            // tap. Episode 1 is the zero-based index of 第2集.
            tap("收藏");
            JSONObject favourite = new JSONArray(Files.readString(favourites.toPath())).getJSONObject(0);
            assertEquals("山河故人记", favourite.getString("name"));
            assertEquals("local_json", favourite.getString("sourceName"));
            assertEquals(1, favourite.getInt("episode"));
            // After the first tap the button reads 已收藏. Tapping it removes the entry and leaves an
            // empty array in the file.
            tap("已收藏");
            assertEquals(0, new JSONArray(Files.readString(favourites.toPath())).length());

            // Back writes the history entry. lineIndex 0 and lineName 高清 are the line the title
            // opened on, because this test never switches lines.
            activity.getOnBackPressedDispatcher().onBackPressed();
            JSONObject saved = new JSONArray(Files.readString(history.toPath())).getJSONObject(0);
            assertEquals("山河故人记", saved.getString("name"));
            assertEquals(1, saved.getInt("episode"));
            assertEquals(0, saved.getInt("lineIndex"));
            assertEquals("高清", saved.getString("lineName"));
            assertEquals(12_000, saved.getLong("pos"));
            assertEquals("201", saved.getString("detailUrl"));
        } finally {
            history.delete();
            favourites.delete();
        }
    }

    @Test
    public void eachEpisodePlayedFromTheListGetsItsOwnDanmaku() throws Exception {
        // Episode 1's comments load after the page opens. At 2600 ms its first comment is on
        // screen.
        await(() -> player.getDanmakuCore().getTotalDanmakuCount() > 0);
        assertEquals(List.of("《山河故人记》第1集 打卡"), drawnAt(player, 2_600));
        // Choosing 第2集 must load a new comment set: the draw at 3600 ms shows only that episode's
        // text.
        tap("第2集");
        awaitUrl(EP2);
        await(() -> player.getDanmakuCore().getTotalDanmakuCount() > 0);
        assertEquals(List.of("《山河故人记》第2集 打卡"), drawnAt(player, 3_600));
    }

    @Test
    public void notificationControlsReachThePlayer() throws Exception {
        // Calls go straight into the session callback, as notification or headset buttons would,
        // without touching the page.
        MediaSessionCompat.Callback buttons = sessionCallback();
        buttons.onPause();
        // idle() runs what the callback posted before play-when-ready is read.
        idle();
        assertFalse(exo(player).getPlayWhenReady());
        buttons.onPlay();
        idle();
        assertTrue(exo(player).getPlayWhenReady());
        // Next and previous move by one episode, which shows as a change of currentUrl.
        buttons.onSkipToNext();
        awaitUrl(EP2);
        buttons.onSkipToPrevious();
        awaitUrl(EP1);
    }

    @Test
    public void skipIntroAndOutroSetFromTheSheet() throws Exception {
        // With the position at 10 s, the first 设为当前位置 button sets the intro end there.
        player.seekTo(10_000);
        ((View) field(player, "moreContainer")).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("setting_bottom_sheet");
        List<View> setHere = findAll(sheet.getDialog().getWindow().getDecorView(), "设为当前位置");
        setHere.get(0).performClick();                 // 片头到 10 s 结束
        // 2 s lies inside the intro, so within one second the player jumps on to 10 s.
        player.seekTo(2_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10_000, player.getCurrentPosition());
        // At 25 s of a 30 s episode, the second button makes the outro the last 30 − 25 = 5 s.
        // Playback is already inside it, so it moves on to episode 2.
        player.seekTo(25_000);
        setHere.get(1).performClick();                 // 片尾为最后 5 s（时长 30 s）
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitUrl(EP2);
    }

    private void awaitUrl(String url) throws Exception {
        // The player object wrapped by VideoPlayerView. Its currentUrl is the url last handed to
        // playback.
        Object core = field(player, "player");
        // await gives up without failing after 200 rounds of 25 ms (about 5 s), so the
        // assertEquals below is what fails a test whose url never arrives.
        await(() -> {
            try {
                return url.equals(field(core, "currentUrl"));
            } catch (Exception e) {
                // field() throws checked exceptions, which a BooleanSupplier cannot. They are
                // rethrown as AssertionError so the test fails.
                throw new AssertionError(e);
            }
        });
        assertEquals(url, field(core, "currentUrl"));
    }

    /** The callback the media session (notification, headset buttons) calls. */
    private MediaSessionCompat.Callback sessionCallback() throws Exception {
        // mImpl is MediaSessionCompat's implementation object. getCallback can be declared on a
        // superclass of its runtime class, so the loop climbs the hierarchy until
        // getDeclaredMethod finds it.
        Object impl = field(field(service, "mediaSession"), "mImpl");
        for (Class<?> c = impl.getClass(); ; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getCallback");
                m.setAccessible(true);
                return (MediaSessionCompat.Callback) m.invoke(impl);
            } catch (NoSuchMethodException ignored) {
            }
        }
    }
}
