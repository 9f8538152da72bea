/*
 * Exercises downloads end to end in Robolectric: episodes picked in the play page's download
 * sheet, files fetched from local HTTP servers into DownloadService's folder and record file, then
 * pause, resume, local playback and deletion from the cache manager and the storage sheet.
 * Downloads run on real threads, so await polls a condition while sleeping and advancing the main
 * looper, and the record helpers read DownloadService's record file afresh on each call.
 * removeFiles runs before and after every test so nothing left by one test is seen by the next.
 */
package com.fentafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.player.TvBoxPlayerManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String TITLE = "下载测试片";
    /**
     * Download folders are named title_source under ROOT_DIR: FOLDER for downloads started with
     * source 站A, FOLDER_204 for item 204 of the local_json site.
     */
    private static final File FOLDER = new File(DownloadService.ROOT_DIR, TITLE + "_站A");
    private static final String TITLE_204 = "侦探档案";
    private static final File FOLDER_204 = new File(DownloadService.ROOT_DIR, TITLE_204 + "_local_json");

    @Before
    @After
    public void removeFiles() {
        // The record file and the folders are shared by every test, so they are cleared both
        // before and after each one.
        new File(DownloadService.RECORD_FILE_PATH).delete();
        new File(DownloadService.ROOT_DIR, "jlww.txt").delete();
        for (File dir : new File[]{FOLDER, FOLDER_204}) {
            // listFiles gives null for a folder that does not exist; files go first because
            // File.delete removes only an empty directory.
            for (File f : dir.listFiles() != null ? dir.listFiles() : new File[0]) f.delete();
            dir.delete();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms real sleep, letting download threads run, and 100 ms of
        // main-looper time for posted callbacks; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    // 记录文件正被改写时读到的可能缺条目，每次只读一回
    static String status(DownloadService.DownloadItem item) {
        // A missing record gives an empty status, so the completed and paused checks simply stay
        // false until it appears.
        return item == null ? "" : item.status;
    }

    static DownloadService.DownloadItem record(String episodeName) {
        return record(TITLE, episodeName);
    }

    static DownloadService.DownloadItem record204(String episodeName) {
        return record(TITLE_204, episodeName);
    }

    static DownloadService.DownloadItem record(String title, String episodeName) {
        // Scans a fresh read of the records and returns the first whose name and episode both
        // match; null means no such record, which the deletion check relies on.
        for (DownloadService.DownloadItem item : DownloadService.readDownloadRecords()) {
            if (title.equals(item.name) && episodeName.equals(item.episodeName)) return item;
        }
        return null;
    }

    static void clickText(View root, String text) {
        View v = MainActivityTest.findText(root, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 播放页绑定的媒体通知服务，如设备上由系统连上
    static PlayActivity play(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Registers the created service's binder for bindService on MediaPlaybackService, so a
        // bind the activity makes to that component is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.onBind(intent));
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    // 服务器给出的内容；m3u8即其各分片依次相接
    static byte[] served(String url) throws IOException {
        byte[] body;
        try (InputStream in = new URL(url).openStream()) { body = in.readAllBytes(); }
        if (!url.endsWith(".m3u8")) return body;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String line : new String(body, StandardCharsets.UTF_8).split("\n"))
            if (!line.isEmpty() && !line.startsWith("#")) all.write(served(URI.create(url).resolve(line).toString()));
        return all.toByteArray();
    }

    static View sheetRoot(AppCompatActivity activity) {
        // The sheet is looked up by the tag download and its views are read from its dialog's
        // decor view.
        DownloadBottomSheet sheet = (DownloadBottomSheet) activity.getSupportFragmentManager().findFragmentByTag("download");
        return sheet.getDialog().getWindow().getDecorView();
    }

    // 选一集下载：播放页的下载弹窗解析真实地址，DownloadService把m3u8（线路“高清”）和mp4（线路“备用”）
    // 从替身服务器下到文件和记录里；缓存管理的已完成页长按删掉一集，点开另一集以本地模式交给播放器
    @Test
    public void sheetDownloadsBothLinesAndTheCacheManagerPlaysThemLocally() throws Exception {
        stubs.StandInServer.startOnce();
        // The latch is released on error as well as on success so the wait cannot hang; a failed
        // load then shows up as the 高清 line never appearing.
        CountDownLatch loaded = new CountDownLatch(1);
        TvBoxConfig.getInstance(RuntimeEnvironment.getApplication()).loadConfigAsync("http://127.0.0.1/tvbox/config.json", new TvBoxConfig.LoadConfigCallback() {
            @Override public void onSuccess() { loaded.countDown(); }
            @Override public void onError(String message) { loaded.countDown(); }
        });
        loaded.await();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("detailUrl", "204").putExtra("sourceName", "local_json").putExtra("title", TITLE_204);
        AppCompatActivity play = play(open);
        View page = play.getWindow().getDecorView();
        // The detail page is ready once the line button reads 高清（10集）.
        await(() -> MainActivityTest.findText(page, "高清（10集）") != null);

        // Each pick is a line and an episode: null keeps the current line 高清 for 第1集, and 备用 is
        // chosen from the line dialog for 第2集, so one episode is downloaded per line.
        for (String[] pick : new String[][]{{null, "第1集"}, {"备用（10集）", "第2集"}}) {
            if (pick[0] != null) {
                click(MainActivityTest.findText(page, "高清（10集）"));
                click(MainActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pick[0]));
                // The wait ends when the page shows the chosen line's label.
                await(() -> MainActivityTest.findText(page, pick[0]) != null);
            }
            click(MainActivityTest.findText(page, "下载"));
            View sheet = sheetRoot(play);
            click(MainActivityTest.findText(sheet, pick[1]));
            // The button's count shows the episode is selected before the download is started.
            await(() -> MainActivityTest.findText(sheet, "下载选中（1）") != null);
            click(MainActivityTest.findText(sheet, "下载选中（1）"));
        }
        await(() -> "completed".equals(status(record204("第1集"))) && "completed".equals(status(record204("第2集"))));

        // The m3u8 episode is saved as the concatenation of its segments, the mp4 one byte for
        // byte, both as .mp4 files in FOLDER_204.
        assertArrayEquals(served("http://127.0.0.1/media/204-1.m3u8"), Files.readAllBytes(new File(FOLDER_204, "第1集.mp4").toPath()));
        assertArrayEquals(served("http://127.0.0.1/media/204-2.mp4"), Files.readAllBytes(new File(FOLDER_204, "第2集.mp4").toPath()));

        AppCompatActivity manager = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        View screen = manager.getWindow().getDecorView();
        ((View) MainActivityTest.findText(screen, "已完成").getParent()).performClick();
        // Switching to the 已完成 tab lists the finished title.
        await(() -> MainActivityTest.findText(screen, TITLE_204) != null);
        // The title's row is two parents above its text; its last child is tapped, after which the
        // episodes are listed.
        ViewGroup top = (ViewGroup) MainActivityTest.findText(screen, TITLE_204).getParent().getParent();
        click(top.getChildAt(top.getChildCount() - 1));
        await(() -> MainActivityTest.findText(screen, "第2集") != null);
        click(MainActivityTest.findText(screen, "第2集"));
        // Tapping a finished episode starts playback with localMode set.
        Intent local = shadowOf(manager).getNextStartedActivity();
        assertTrue(local.getBooleanExtra("localMode", false));

        ((View) MainActivityTest.findText(screen, "第1集").getParent()).performLongClick();
        // A long press on the 第1集 row opens a confirm dialog; its positive button must remove both
        // the file and the record.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(FOLDER_204, "第1集.mp4").exists());
        assertEquals(null, record204("第1集"));

        // The intent from the cache manager is replayed; the private playerManager is read by
        // reflection to check that the player was given the local file path.
        PlayActivity player = play(local);
        Field field = PlayActivity.class.getDeclaredField("playerManager");
        field.setAccessible(true);
        TvBoxPlayerManager playerManager = (TvBoxPlayerManager) field.get(player);
        await(() -> playerManager.getCurrentPlayUrl() != null);
        assertEquals(new File(FOLDER_204, "第2集.mp4").getAbsolutePath(), playerManager.getCurrentPlayUrl());
    }

    // 暂停、继续按播放地址找任务：剧集页地址与播放地址不同时，暂停须真停下，
    // 重启后（任务表清空）从记录继续的任务也须收到进度直到完成
    @Test
    public void pauseAndResumeFromTheCacheManagerFollowThePlayUrl() throws Exception {
        // 200,000 bytes with a fixed pattern, (byte)(i * 31), so any gap, repeat or shift in the
        // resumed file changes its bytes.
        byte[] video = new byte[200_000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 31);
        CountDownLatch firstHalfSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets a later request be served while the first handler is blocked on
        // release.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String r = ex.getRequestHeaders().getFirst("Range");
            // A Range header such as bytes=100000- becomes 100000 once every non-digit is removed;
            // with no header the reply starts at 0. The reply is 206 for a partial range and
            // carries the remaining length.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            ex.sendResponseHeaders(from > 0 ? 206 : 200, video.length - from);
            OutputStream out = ex.getResponseBody();
            try {
                // A request from the start gets the first half, signals, then blocks until the
                // test has paused the task; after release it writes the rest from 100,000, and
                // write errors on a closed connection are ignored.
                if (from == 0) {
                    out.write(video, 0, 100_000);
                    out.flush();
                    firstHalfSent.countDown();
                    release.await();
                    from = 100_000;
                }
                out.write(video, from, video.length - from);
                ex.close();
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            String playUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/1.mp4";
            // Starts 第1集 from the page URL vod/1/page with playUrl as the address actually
            // fetched; the test then waits until the first half is in flight.
            DownloadService.startDownload(ctx, TITLE, "", "站A", 0, "第1集", "vod/1/page", null, 0, "tvbox", "1", "", "", "线路1", playUrl);
            firstHalfSent.await();
            // 同一播放地址下载中：不再重复加入
            DownloadService.startDownload(ctx, TITLE, "", "站A", 0, "第1集", "vod/1/page", null, 0, "tvbox", "1", "", "", "线路1", playUrl);
            // The toast is posted to the main looper, so it is idled before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("该任务已在下载队列中", ShadowToast.getTextOfLatestToast());

            AppCompatActivity activity = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // The cache manager lists the running task with a 暂停 button.
            await(() -> MainActivityTest.findText(root, "暂停") != null);
            clickText(root, "暂停");
            // The server is released only after the pause, so the record must still end as paused.
            release.countDown();
            await(() -> "paused".equals(status(record("第1集"))) && MainActivityTest.findText(root, "继续") != null);

            // 进程重启：任务表清空，只剩记录
            Field map = DownloadService.class.getDeclaredField("taskMap");
            map.setAccessible(true);
            ((Map<?, ?>) map.get(null)).clear();
            // Resuming must fetch the rest and report progress until the record is completed.
            clickText(root, "继续");
            await(() -> "completed".equals(status(record("第1集"))));

            DownloadService.DownloadItem done = record("第1集");
            // The finished file lies in FOLDER as 第1集.mp4 and matches the whole 200,000-byte body.
            assertEquals(new File(FOLDER, "第1集.mp4").getAbsolutePath(), done.filePath);
            assertArrayEquals(video, Files.readAllBytes(new File(done.filePath).toPath()));
        } finally {
            server.stop(0);
        }
    }

    // 储存管理：已下载目录按大小列出，点开确认后整目录删除，总计随之更新
    @Test
    @Config(qualifiers = "h1600dp")
    public void storageSheetListsTheDownloadFolderAndDeletesIt() throws Exception {
        // A folder with one 2048-byte file, which the sheet reports as 2.0KB, 2048 / 1024.
        FOLDER.mkdirs();
        Files.write(new File(FOLDER, "第1集.mp4").toPath(), new byte[2048]);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Theme.init runs before the sheet is shown, as in HomePageTest.host.
        Theme.init(activity);
        CacheStorageBottomSheet sheet = new CacheStorageBottomSheet();
        sheet.show(activity.getSupportFragmentManager(), "storage");
        shadowOf(Looper.getMainLooper()).idle();
        View root = sheet.getDialog().getWindow().getDecorView();
        // Each folder row is labeled 已下载: plus the folder name, with its kind and size in a
        // sibling text.
        View row = MainActivityTest.findText(root, "已下载: " + FOLDER.getName());
        assertNotNull(row);
        assertNotNull(MainActivityTest.findText((View) row.getParent(), "目录 · 2.0KB"));

        ((View) row.getParent().getParent().getParent()).performClick();
        // Tapping the row, three parents above its label, opens a confirm dialog; accepting
        // deletes the whole folder, toasts its label and drops the row.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FOLDER.exists());
        assertEquals("已删除: 已下载: " + FOLDER.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals(null, MainActivityTest.findText(root, "已下载: " + FOLDER.getName()));
    }
}
