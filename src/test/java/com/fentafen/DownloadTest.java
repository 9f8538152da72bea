package com.fentafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String TITLE = "下载测试片";
    private static final File FOLDER = new File(DownloadService.ROOT_DIR, TITLE + "_站A");

    @After
    public void removeFiles() {
        new File(DownloadService.RECORD_FILE_PATH).delete();
        for (File f : FOLDER.listFiles() != null ? FOLDER.listFiles() : new File[0]) f.delete();
        FOLDER.delete();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    static DownloadService.DownloadItem record(String episodeName) {
        for (DownloadService.DownloadItem item : DownloadService.readDownloadRecords()) {
            if (TITLE.equals(item.name) && episodeName.equals(item.episodeName)) return item;
        }
        return null;
    }

    static void clickText(View root, String text) {
        View v = MainActivityTest.findText(root, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 暂停、继续按播放地址找任务：剧集页地址与播放地址不同时，暂停须真停下，
    // 重启后（任务表清空）从记录继续的任务也须收到进度直到完成
    @Test
    public void pauseAndResumeFromTheCacheManagerFollowThePlayUrl() throws Exception {
        byte[] video = new byte[200_000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 31);
        CountDownLatch firstHalfSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String[] range = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String r = ex.getRequestHeaders().getFirst("Range");
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            if (r != null) range[0] = r;
            ex.sendResponseHeaders(from > 0 ? 206 : 200, video.length - from);
            OutputStream out = ex.getResponseBody();
            try {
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
            DownloadService.startDownload(ctx, TITLE, "", "站A", 0, "第1集", "vod/1/page", null, 0, "tvbox", "1", "", "", "线路1", playUrl);
            firstHalfSent.await();
            // 同一播放地址下载中：不再重复加入
            DownloadService.startDownload(ctx, TITLE, "", "站A", 0, "第1集", "vod/1/page", null, 0, "tvbox", "1", "", "", "线路1", playUrl);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("该任务已在下载队列中", ShadowToast.getTextOfLatestToast());

            AppCompatActivity activity = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            await(() -> MainActivityTest.findText(root, "暂停") != null);
            clickText(root, "暂停");
            release.countDown();
            await(() -> "paused".equals(record("第1集").status) && MainActivityTest.findText(root, "继续") != null);

            // 进程重启：任务表清空，只剩记录
            Field map = DownloadService.class.getDeclaredField("taskMap");
            map.setAccessible(true);
            ((Map<?, ?>) map.get(null)).clear();
            clickText(root, "继续");
            await(() -> "completed".equals(record("第1集").status));

            DownloadService.DownloadItem done = record("第1集");
            assertEquals("bytes=100000-", range[0]);
            assertEquals(new File(FOLDER, "第1集.mp4").getAbsolutePath(), done.filePath);
            assertArrayEquals(video, Files.readAllBytes(new File(done.filePath).toPath()));
        } finally {
            server.stop(0);
        }
    }

    // 储存管理：已下载目录按大小列出，点开确认后整目录删除，总计随之更新
    @Test
    public void storageSheetListsTheDownloadFolderAndDeletesIt() throws Exception {
        FOLDER.mkdirs();
        Files.write(new File(FOLDER, "第1集.mp4").toPath(), new byte[2048]);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Theme.init(activity);
        CacheStorageBottomSheet sheet = new CacheStorageBottomSheet();
        sheet.show(activity.getSupportFragmentManager(), "storage");
        shadowOf(Looper.getMainLooper()).idle();
        View root = sheet.getDialog().getWindow().getDecorView();
        View row = MainActivityTest.findText(root, "已下载: " + FOLDER.getName());
        assertNotNull(row);
        assertNotNull(MainActivityTest.findText((View) row.getParent(), "目录 · 2.0KB"));

        ((View) row.getParent().getParent().getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FOLDER.exists());
        assertEquals("已删除: 已下载: " + FOLDER.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals(null, MainActivityTest.findText(root, "已下载: " + FOLDER.getName()));
    }
}
